/*
 * Singleton that holds user-info change listeners and a flag recording whether the user info has
 * been updated. changeUserIcon tells each registered listener that the icon changed. The
 * copy-on-write list lets listeners be added or removed, even during a callback, without breaking
 * the dispatch in progress.
 */
package com.brilevan.ucanwell.business;

import java.util.concurrent.CopyOnWriteArrayList;

public class UserInfoManager {
	private CopyOnWriteArrayList<OnUserInfoChangeListener> mListeners;
	private static UserInfoManager mInstance;
	/**
	 * Only stored and returned here; other code sets and reads it.
	 */
	private boolean hasUpdateUserInfo = false;

	public static UserInfoManager getInstance() {
		if (mInstance == null) {
			synchronized (UserInfoManager.class) {
				if (mInstance == null) {
					mInstance = new UserInfoManager();
				}
			}
		}
		return mInstance;
	}

	private UserInfoManager() {
		mListeners = new CopyOnWriteArrayList<OnUserInfoChangeListener>();
	}

	public boolean isHasUpdateUserInfo() {
		return hasUpdateUserInfo;
	}

	public void setHasUpdateUserInfo(boolean hasUpdate) {
		hasUpdateUserInfo = hasUpdate;
	}

	public void changeUserIcon() {
		// Iterates a snapshot of the list, so a listener added or removed inside a callback only
		// affects the next call.
		for (OnUserInfoChangeListener mListener : mListeners) {
			mListener.onIconChange();
		}
	}

	/**
	 * 添加回调监听
	 */
	public void addUserInfoChangeListener(OnUserInfoChangeListener
										  userInfoChangeListener) {
		// The contains check keeps a listener from being registered twice, which would make it
		// receive each event twice.
		if (!mListeners.contains(userInfoChangeListener)) {
			mListeners.add(userInfoChangeListener);
		}
	}

	public void removeUserInfoChangeListener(OnUserInfoChangeListener
											 userInfoChangeListener) {
			mListeners.remove(userInfoChangeListener);
	}

	public interface OnUserInfoChangeListener {
		void onIconChange();
	}
}
