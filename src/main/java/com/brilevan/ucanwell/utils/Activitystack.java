/*
 * Keeps a process-wide list of live activities in the order they were added, so any code can close
 * some or all of them or find a particular one. All list access goes through static synchronized
 * methods. The loops that finish activities walk a copy of the list, so they can remove entries
 * while iterating. isNamed matches a name anywhere up the class hierarchy, and returnWelcome
 * combines finishAll with a fresh start of the welcome screen.
 */
package com.brilevan.ucanwell.utils;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * 打开的 Activity 栈。BaseActivity/BaseFragmentActivity 在 onCreate 加入、onDestroy 移除。
 * 按名字查找时，运行时类或其父类的 getSimpleName() 与名字相同即算匹配，所以
 * "LoginActivity" 与 "LoginActivity_" 都能认出 AndroidAnnotations 生成的 LoginActivity_。
 */
public class Activitystack {

	/**
	 * Index 0 is the earliest added activity still in the list, and getFirstActivity depends on
	 * this order.
	 */
	private static final List<Activity> mActivities = new ArrayList<Activity>();

	public static synchronized void addActivity(Activity activity) {
		mActivities.add(activity);
	}

	public static synchronized void removeActivity(Activity activity) {
		mActivities.remove(activity);
	}

	/**
	 * 关闭栈中所有 Activity，栈清空
	 */
	public static synchronized void finishAll() {
		// Looping over a copy lets the list change during the loop. Activities that are already
		// finishing are skipped.
		for (Activity activity : new ArrayList<Activity>(mActivities)) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		// The list is emptied at once, so later removeActivity calls from these activities find
		// nothing to remove.
		mActivities.clear();
	}

	/**
	 * 关闭除名为 name 的以外的所有 Activity
	 */
	public static synchronized void finishOther(String name) {
		for (Activity activity : new ArrayList<Activity>(mActivities)) {
			if (!isNamed(activity, name)) {
				// Removed before finish so the list reflects the change immediately.
				mActivities.remove(activity);
				activity.finish();
			}
		}
	}

	/**
	 * 关闭名为 name 的 Activity
	 */
	public static synchronized void finishActvtity(String name) {
		for (Activity activity : new ArrayList<Activity>(mActivities)) {
			if (isNamed(activity, name)) {
				mActivities.remove(activity);
				activity.finish();
			}
		}
	}

	private static boolean isNamed(Activity activity, String name) {
		// Climbs all the way to Object. A shared base class name such as BaseActivity therefore
		// matches every activity that extends it.
		for (Class<?> c = activity.getClass(); c != null; c = c.getSuperclass()) {
			if (c.getSimpleName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 最早打开、仍在栈中的 Activity；栈空时为 null
	 */
	public static synchronized Activity getFirstActivity() {
		return mActivities.isEmpty() ? null : mActivities.get(0);
	}

	/**
	 * 栈中的欢迎页（WelcomeActivity 或其生成类），没有时为 null
	 */
	public static synchronized Activity getWelcomeActivity() {
		for (Activity activity : mActivities) {
			if (isNamed(activity, "WelcomeActivity")) {
				return activity;
			}
		}
		return null;
	}

	/**
	 * 回到欢迎页：关闭所有 Activity 后重新打开欢迎页
	 */
	public static void returnWelcome(Activity activity) {
		finishAll();
		Intent intent = new Intent();
		// The welcome class is named as a string. The activity passed in is still used as the
		// context for startActivity, even though finishAll has already finished it.
		intent.setClassName(activity, "com.brilevan.ucanwell.ui.WelcomeActivity_");
		activity.startActivity(intent);
	}
}
