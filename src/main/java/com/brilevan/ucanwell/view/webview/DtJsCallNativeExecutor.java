package com.brilevan.ucanwell.view.webview;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 网页调用本地方法的执行器
 *
 * 网页通过加载形如 http://dt_jscall/method=<方法名>&action=<动作>&taskId=<任务id>&<参数>=<值>... 的URL调用本地方法：
 * method 对应 DtJsCallNativeImpl 中的同名方法，其余参数的值按出现的顺序组成参数列表（值原样传递，不做URL解码）。
 * 任务在后台线程中依次执行，结果通过 onTaskFinished 以 {"taskId":…,"state":状态码,"result":数据} 的形式回传给网页。
 * 状态码：200成功，400失败，401超时，402无网络，100异常，101/102参数不足，105命令为空
 */
public class DtJsCallNativeExecutor {

	public static final String JS_CALL_NATIVE_URL = "http://dt_jscall/";

	private static final String KEY_METHOD = "method";
	private static final String KEY_ACTION = "action";
	private static final String KEY_TASK_ID = "taskId";

	private DtWebView mDtWebView;

	private DtJsCallNativeImpl mDtJsCallNativeImpl;

	//任务队列，依次执行
	private ThreadPoolExecutor mTaskExecutor = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());

	public DtJsCallNativeExecutor(DtWebView dtWebView) {
		mDtWebView = dtWebView;
		mTaskExecutor.allowCoreThreadTimeOut(true);
		mDtJsCallNativeImpl = new DtJsCallNativeImpl(dtWebView, this);
	}

	public DtWebView getDtWebView() {
		return mDtWebView;
	}

	/**
	 * 是否是网页调用本地方法的URL
	 */
	public static boolean isJsCallNativeUrl(String url) {
		return url != null && url.startsWith(JS_CALL_NATIVE_URL);
	}

	/**
	 * 解析URL并加入任务队列
	 */
	public void execute(String url) {
		String query = url.substring(JS_CALL_NATIVE_URL.length());
		if (query.startsWith("?")) {
			query = query.substring(1);
		}

		String method = null;
		String action = null;
		String taskId = null;
		final ArrayList<String> args = new ArrayList<String>();
		for (String pair : query.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int index = pair.indexOf('=');
			String key = index < 0 ? pair : pair.substring(0, index);
			String value = index < 0 ? "" : pair.substring(index + 1);
			if (KEY_METHOD.equals(key)) {
				method = value;
			} else if (KEY_ACTION.equals(key)) {
				action = value;
			} else if (KEY_TASK_ID.equals(key)) {
				taskId = value;
			} else {
				args.add(value);
			}
		}

		final String methodName = method;
		final String actionName = action;
		final String id = taskId;
		mTaskExecutor.execute(new Runnable() {
			@Override
			public void run() {
				invoke(id, methodName, actionName, args);
			}
		});
	}

	private void invoke(String taskId, String methodName, String actionName, ArrayList<String> args) {
		try {
			Method method = DtJsCallNativeImpl.class.getMethod(methodName, String.class, String.class, ArrayList.class);
			method.invoke(mDtJsCallNativeImpl, taskId, actionName, args);
		} catch (Throwable e) {
			e.printStackTrace();
			onTaskFinished(taskId, 100, null);
		}
	}

	/**
	 * 任务完成，把结果回传给网页
	 * @param taskId 网页的任务id
	 * @param code 状态码
	 * @param data 数据（JSONObject、JSONArray或null）
	 */
	public void onTaskFinished(String taskId, int code, Object data) {
		try {
			JSONObject result = new JSONObject();
			result.put(KEY_TASK_ID, taskId);
			result.put("state", code);
			result.put("result", data);
			mDtWebView.dtNativeCallJs(result.toString());
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * 清除还没有执行的任务
	 */
	public void clearTask() {
		mTaskExecutor.getQueue().clear();
	}
}
