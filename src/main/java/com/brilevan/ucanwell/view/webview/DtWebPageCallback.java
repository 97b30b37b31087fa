package com.brilevan.ucanwell.view.webview;

import android.app.Activity;

/**
 * 网页所在页面的回调：网页通过DtJsCallNativeImpl改变标题栏、打开摇一摇和语音等
 */
public interface DtWebPageCallback {

	Activity getActivity();

	boolean isFinished();

	/**
	 * 产品包的目录（本地路径或file:///android_asset/...）
	 */
	String getProductFilesDir();

	/**
	 * 当前网页在产品包中的路径
	 */
	String getPagePath();

	void onTitleChanged(String title, String color);

	void onShowRightTopButton(String type, String textOrIconPath, String selectedIconPath);

	void onHideRightTopButton();

	void onOpenShake();

	void onCloseShake();

	void onOpenSpeech();

	void onCloseSpeech();

	void onTitleBarBackgroud(String type, String value);

	void onBackIcon(String normalIconPath, String selectedIconPath);

	void onBackText(String backText, String colors);

	void setFinishAnim(String finishAnim);

	/**
	 * 设置页面是否显示绑定按钮
	 */
	boolean showBind();
}
