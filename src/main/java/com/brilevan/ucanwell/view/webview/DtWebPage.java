package com.brilevan.ucanwell.view.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 设备网页：包着一个DtWebView，随所在页面的生命周期暂停、恢复和销毁
 */
public class DtWebPage extends FrameLayout {

	private DtWebView mWebView;

	public DtWebPage(Context context) {
		super(context);
		init(context);
	}

	public DtWebPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mWebView = new DtWebView(context);
		addView(mWebView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public DtWebView getWebView() {
		return mWebView;
	}

	public void onResume() {
		mWebView.onResume();
	}

	public void onPause() {
		mWebView.onPause();
	}

	public void onDestroy() {
		DtWebViewManager.getInstance().removeWebView(mWebView);
		removeView(mWebView);
		mWebView.destroy();
	}
}
