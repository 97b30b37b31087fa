package com.brilevan.ucanwell.view.webview;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * 打开的网页（按打开的顺序），最后打开的是当前网页
 */
public class DtWebViewManager {

	private static DtWebViewManager mInstance;

	private final ArrayList<DtWebView> mWebViews = new ArrayList<DtWebView>();

	private Handler mMainHandler = new Handler(Looper.getMainLooper());

	private DtWebViewManager() {
	}

	public static synchronized DtWebViewManager getInstance() {
		if (mInstance == null) {
			mInstance = new DtWebViewManager();
		}
		return mInstance;
	}

	synchronized void addWebView(DtWebView webView) {
		mWebViews.add(webView);
	}

	synchronized void removeWebView(DtWebView webView) {
		mWebViews.remove(webView);
	}

	/**
	 * 当前的网页，没有时为null
	 */
	public synchronized DtWebView getCurrentWebView() {
		return mWebViews.isEmpty() ? null : mWebViews.get(mWebViews.size() - 1);
	}

	/**
	 * 关闭当前的网页
	 */
	public void finishCurrentWebView() {
		finish(getCurrentWebView());
	}

	/**
	 * 返回到指定页面：关闭在它之后打开的网页
	 * @param pagePath 页面在产品包中的路径
	 */
	public synchronized void returnPage(String pagePath) {
		for (int i = mWebViews.size() - 1; i >= 0; i--) {
			DtWebPageCallback callback = mWebViews.get(i).getDtWebPageCallback();
			if (callback != null && pagePath.equals(callback.getPagePath())) {
				for (int j = mWebViews.size() - 1; j > i; j--) {
					finish(mWebViews.get(j));
				}
				return;
			}
		}
	}

	private void finish(DtWebView webView) {
		if (webView == null || webView.getDtWebPageCallback() == null) {
			return;
		}
		final Activity activity = webView.getDtWebPageCallback().getActivity();
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				activity.finish();
			}
		});
	}
}
