/*
 * Keeps one process-wide holder of the latest title bar spacer height and broadcasts each update
 * to registered listeners. getInstance creates the singleton lazily with double-checked locking.
 * The listener list is copy-on-write, so listeners may be added or removed while an update is
 * being delivered.
 */
package com.brilevan.ucanwell.view;

import android.os.Build;

import java.util.concurrent.CopyOnWriteArrayList;

public class FitSystemWindowsHelper {
    private static FitSystemWindowsHelper mInstance = null;
    private CopyOnWriteArrayList<OnSystemWindowsListener> mListeners = null;
    
    private int mEmptyViewHeight = 0;
    private FitSystemWindowsHelper() {
        mListeners = new CopyOnWriteArrayList<OnSystemWindowsListener>();
    }
    
    public static FitSystemWindowsHelper getInstance() {
        if (mInstance == null) {
            synchronized (FitSystemWindowsHelper.class) {
                if (mInstance == null) {
                    mInstance = new FitSystemWindowsHelper();
                }
            }
        }
        return mInstance;
    }
    
    
    public interface OnSystemWindowsListener {
        void onUpdateTitleBarEmptyView(int emptyViewHeight);
    }
    
    public int getEmptyViewHeight(){
    	return mEmptyViewHeight;
    }
    
    public void addListener(OnSystemWindowsListener listener) {
        // Null and duplicates are ignored, so a listener is called at most once per update.
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }
    
    public void removeListener(OnSystemWindowsListener listener) {
        if (listener != null && mListeners.contains(listener)) {
            mListeners.remove(listener);
        }
    }
    
    public void onUpdateTitleBarEmptyView(int emptyViewHeight) {
    	mEmptyViewHeight = emptyViewHeight; //保留变量
        // The height is stored on every API level, but listeners are notified only from API 19 up.
        if (Build.VERSION.SDK_INT >= 19) {
            for (OnSystemWindowsListener listener : mListeners) {
                listener.onUpdateTitleBarEmptyView(emptyViewHeight);
            }
        }
    }
}
