package com.brilevan.ucanwell.view.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/**
 * 显示产品包网页的WebView
 *
 * 网页加载 http://dt_jscall/... 的URL调用本地方法（见DtJsCallNativeExecutor）；
 * 本地通过调用网页的 dtNativeCallJs(json) 函数把任务结果和状态推送给网页，推送的格式为 {"action":…,"result":…}。
 */
public class DtWebView extends WebView {

	private DtWebPageCallback mDtWebPageCallback;

	private DtJsCallNativeExecutor mDtJsCallNativeExecutor;

	private Handler mMainHandler = new Handler(Looper.getMainLooper());

	public DtWebView(Context context) {
		super(context);
		init();
	}

	public DtWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void init() {
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return isJsCallNative(url);
			}
		});

		mDtJsCallNativeExecutor = new DtJsCallNativeExecutor(this);
		DtWebViewManager.getInstance().addWebView(this);
	}

	/**
	 * 网页任务在后台线程中执行，通过它回到主线程操作界面（没有显示在窗口上时也可用）
	 */
	@Override
	public Handler getHandler() {
		return mMainHandler;
	}

	public void setDtWebPageCallback(DtWebPageCallback dtWebPageCallback) {
		mDtWebPageCallback = dtWebPageCallback;
	}

	public DtWebPageCallback getDtWebPageCallback() {
		return mDtWebPageCallback;
	}

	/**
	 * 加载产品包中的页面
	 * @param pagePath 页面在产品包中的路径
	 */
	public void dtLoadLocalUrl(String pagePath) {
		String productFilesDir = mDtWebPageCallback.getProductFilesDir();
		if (productFilesDir.startsWith("file:///android_asset")) {
			loadUrl(productFilesDir + "/" + pagePath);
		} else {
			loadUrl("file://" + productFilesDir + "/" + pagePath);
		}
	}

	/**
	 * 网页调用本地方法
	 * @return 是本地方法调用的URL时返回true（由本地处理，不加载）
	 */
	public boolean isJsCallNative(String url) {
		if (!DtJsCallNativeExecutor.isJsCallNativeUrl(url)) {
			return false;
		}
		mDtJsCallNativeExecutor.execute(url);
		return true;
	}

	/**
	 * 本地调用网页：把JSON数据传给网页的 dtNativeCallJs 函数
	 */
	public void dtNativeCallJs(final String json) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				evaluateJavascript("dtNativeCallJs(" + json + ")", null);
			}
		});
	}

	/**
	 * 本地通知网页一个没有数据的动作
	 */
	public void dtNativeCallJsForEmptyData(String action) {
		try {
			JSONObject jsonData = new JSONObject();
			jsonData.put("action", action);
			jsonData.put("result", new JSONObject());
			dtNativeCallJs(jsonData.toString());
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
