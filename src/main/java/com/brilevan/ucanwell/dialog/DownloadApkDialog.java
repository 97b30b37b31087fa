/*
 * Shows a non-cancelable progress dialog that downloads the app's update package as soon as it is
 * constructed and installs the package when the download finishes. The constructor inflates the
 * layout, wires the cancel button, reads whether the update is required and starts a
 * DownloadFileTask. The task reports through onProgress, onResult and onError. A user cancel, a
 * success and a failure all end in cancleDownload. It closes the dialog and then either finishes
 * every activity when the update is required, or after one second moves on from the welcome screen
 * to login or main.
 */
package com.brilevan.ucanwell.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.db.UserTable;
import com.brilevan.ucanwell.net.DownloadFileTask;
import com.brilevan.ucanwell.ui.WelcomeActivity;
import com.brilevan.ucanwell.utils.ActivityShowUtils;
import com.brilevan.ucanwell.utils.Activitystack;
import com.brilevan.ucanwell.utils.AppUtils;
import com.brilevan.ucanwell.utils.Debugger;
import com.brilevan.ucanwell.utils.FileUtil;
import com.brilevan.ucanwell.utils.ToastUtils;
import com.brilevan.ucanwell.view.ProgressView;

import java.io.File;

public class DownloadApkDialog extends Dialog implements View.OnClickListener,
		DownloadFileTask.OnDownListener {

	private static final String TAG = DownloadApkDialog.class.getSimpleName();

	private Button mBtCancel;

	private ProgressView mVProgressView;

	private DownloadFileTask downloadApkTask;

	private boolean isNeedUpdate = false;

	public DownloadApkDialog(Context context) {
		super(context, R.style.Theme_CustomDialog);

		// 去掉顶部的标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 获得一个LayoutInflater用于填充布局
		View contentView = LayoutInflater.from(context).inflate(R.layout.dialog_download, null);
		
		// The back key and outside taps cannot close the dialog; only the cancel button or a
		// download outcome closes it.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		setContentView(contentView);
		
		initViews(contentView);
		initEvents();
		initData();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			// Stops the running task, then takes the same closing path as a finished download.
			downloadApkTask.cancel();
			cancleDownload();
			break;
		default:
			break;
		}
	}

	private void cancleDownload() {
		cancel();
		// When the update is required, the app is ended instead of continuing on the old version.
		if (isNeedUpdate) {
			Activitystack.finishAll();
		} else {
			// If the welcome screen is not in the stack, nothing further happens after the dialog
			// closes.
			WelcomeActivity welcome = (WelcomeActivity) Activitystack.getWelcomeActivity();
			if (welcome != null) {
				startHomeActivity(welcome);
			}
		}
	}

	private void startHomeActivity(final WelcomeActivity welcome) {
		// Runs on the main thread after a delay of 1000 ms, whichever thread called it.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				UserTable currentUser = MyApp.getInstance().getCurrentUser();
				// With no logged-in user, the welcome screen is finished and login is opened. With
				// a user, main is opened and the welcome screen is left in place.
				if (currentUser == null) {
					welcome.finish();
					ActivityShowUtils.showLoginActivity(welcome);
				} else {
					ActivityShowUtils.showMainActivity(welcome);
				}
			}
		}, 1000);
	}

	protected void initViews(View contentView) {
		mVProgressView = (ProgressView) contentView
				.findViewById(R.id.progress);
		mBtCancel = (Button) contentView.findViewById(R.id.cancel);
	}

	protected void initEvents() {
		mBtCancel.setOnClickListener(this);
	}

	private void initData() {
		// Read before downloadApk starts, so the flag is already set when any outcome handler uses
		// it.
		isNeedUpdate = MyApp.getInstance().isNeedUpdate();
		downloadApk();
	}

	public boolean isNeedUpdate() {
		return isNeedUpdate;
	}

	public void setNeedUpdate(boolean isNeedUpdate) {
		this.isNeedUpdate = isNeedUpdate;
	}

	private void downloadApk() {
		downloadApkTask = new DownloadFileTask();
		String urlDirect = MyApp.getInstance().getUpdateUrlDirect();
		File dirFile = FileUtil.createFileDir("/ucanwell/download");
		File file = new File(dirFile, "ucanwell.apk");
		// Passes the download URL and the absolute target path as the task's two parameters.
		downloadApkTask.execute(urlDirect, file.getAbsolutePath());
		downloadApkTask.setListener(this);
	}

	@Override
	public void onResult(String saveFilePath) {
		// The installer is launched before the dialog closes and the app moves on.
		AppUtils.installApk(getContext(), saveFilePath);
		Debugger.logD(TAG, "success");
		cancleDownload();
	}

	@Override
	public void onError(int error) {
		Debugger.logD(TAG, "failed");
		// Tells the user that the download failed and asks them to check the network and download
		// again.
		ToastUtils.showToast("亲，下载失败，请检查网络，重新下载!");
		cancleDownload();
	}

	@Override
	public void onProgress(int progress) {
		mVProgressView.setProgress(progress);
	}

}
