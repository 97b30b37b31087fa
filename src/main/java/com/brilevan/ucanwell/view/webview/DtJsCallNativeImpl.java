/*
 * Acts as the native end of a JavaScript bridge. Each public method handles one page action: it
 * receives a task id, the action name and a list of string arguments, and answers through the
 * executor's onTaskFinished with a status code and an optional JSON payload. Page-chrome actions
 * post their work to the WebView's Handler and report 200 right after posting, so 200 means the
 * change was queued, not that it has run. Device, account, timer and firmware actions build a
 * command string or one of the net-package tasks and start it. Those tasks are handed the executor
 * and taskId, and these methods do not report for them. Shared state is read from MyApp's current
 * user and current control device.
 */
package com.brilevan.ucanwell.view.webview;

import android.content.Intent;

import com.brilevan.ucanwell.MyApp;
import com.brilevan.ucanwell.R;
import com.brilevan.ucanwell.business.ProductInfoBusiness;
import com.brilevan.ucanwell.dao.DeviceTimerDao;
import com.brilevan.ucanwell.db.DeviceTable;
import com.brilevan.ucanwell.db.DeviceTimerTable;
import com.brilevan.ucanwell.device.DeviceInfo;
import com.brilevan.ucanwell.device.DeviceInfoManager;
import com.brilevan.ucanwell.device.DeviceJsonHelper;
import com.brilevan.ucanwell.ui.DeviceWebViewActivity;
import com.brilevan.ucanwell.utils.StringUtils;
import com.brilevan.ucanwell.view.webview.net.DtCurtainWebCommandTask;
import com.brilevan.ucanwell.view.webview.net.DtDelDeviceBindUser;
import com.brilevan.ucanwell.view.webview.net.DtDeleteDeviceAccountTask;
import com.brilevan.ucanwell.view.webview.net.DtDeleteDeviceTimeTask;
import com.brilevan.ucanwell.view.webview.net.DtDeviceBindingTask;
import com.brilevan.ucanwell.view.webview.net.DtDeviceUserShareTask;
import com.brilevan.ucanwell.view.webview.net.DtDoorWebCommandTask;
import com.brilevan.ucanwell.view.webview.net.DtEditDeviceTimeTask;
import com.brilevan.ucanwell.view.webview.net.DtFirmwareUpgradeTask;
import com.brilevan.ucanwell.view.webview.net.DtGetDeviceAccountsTask;
import com.brilevan.ucanwell.view.webview.net.DtGetDeviceBindUser;
import com.brilevan.ucanwell.view.webview.net.DtGetDeviceTimeTask;
import com.brilevan.ucanwell.view.webview.net.DtLockWebCommandTask;
import com.brilevan.ucanwell.view.webview.net.DtSetDeviceTimeSwitchTask;
import com.brilevan.ucanwell.view.webview.net.DtWebCommandTask;
import com.bradavan.dtcloud.DeviceManager;
import com.bradavan.dtcloud.common.ProtocolType;
import com.bradavan.dtcloud.push.DTDeviceState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every action method has the same (taskId, actionName, args) signature, so a caller can select
 * one by action name alone. Of these methods, only send_command reads actionName.
 */
public class DtJsCallNativeImpl {
	/**
	 * This view supplies the Handler that runs UI work and the page callback that receives title,
	 * button, shake, speech, back and animation changes.
	 */
	private DtWebView mDtWebView;
	//获取网页到本地的执行器
	private DtJsCallNativeExecutor mDtJsCallNativeExecutor = null;
	
	/**
	 * Both references are stored as given, with no null check, and every action below dereferences
	 * them.
	 */
	public DtJsCallNativeImpl(DtWebView dtWebView, DtJsCallNativeExecutor dtJsCallNativeExecutor){
		mDtWebView = dtWebView;
		mDtJsCallNativeExecutor = dtJsCallNativeExecutor;
	}
	
	/**
	 * 网页设置标题
	 * @param taskId
	 * @param actionName
	 * @param args [title, titleColor]
	 */
    public void set_title(final String taskId, final String actionName, final ArrayList<String> args){
    	// A title and a colour are both required; with fewer than two arguments, 102 is reported
    	// and nothing is posted.
    	if(args == null || args.size() < 2){
			mDtJsCallNativeExecutor.onTaskFinished(taskId, 102, null);
    		return;
    	}
		
    	final String title = args.get(0);
    	final String color = args.get(1);
		// The values are captured in final locals because the runnable runs later on the Handler's
		// thread. The 200 below is sent without waiting for the callback.
		mDtWebView.getHandler().post(new Runnable() {
			@Override
			public void run() {
				mDtWebView.getDtWebPageCallback().onTitleChanged(title,color);
			}
		});
		mDtJsCallNativeExecutor.onTaskFinished(taskId, 200, null);
    }
    
	/**
	 * 显示右上角按钮
	 * @param taskId
	 * @param actionName
	 * @param args [type, textOrIconPath, selectedIconPath]
	 */
    public void show_right_top_button(final String taskId, final String actionName, final ArrayList<String> args){
    	// type and textOrIconPath are required, and a third argument, selectedIconPath, is
    	// optional.
    	if(args == null || args.size() < 2){
			mDtJsCallNativeExecutor.onTaskFinished(taskId, 102, null);
    		return;
    	}
    	final String type = args.get(0);
    	final String textOrIconPath = args.get(1);
		mDtWebView.getHandler().post(new Runnable() {
			@Override
			public void run() {
				String selectedIconPath = "";
				// The optional third argument is read inside the runnable from the same list, so
				// it reflects the list at run time; it defaults to "" when absent.
				if(args.size()>2){
					selectedIconPath = args.get(2);
				}
				mDtWebView.getDtWebPageCallback().onShowRightTopButton(type, textOrIconPath,selectedIconPath);
			}
		});
		mDtJsCallNativeExecutor.onTaskFinished(taskId, 200, null);
    }
    
	/**
	 * 隐藏右上角按钮
	 * @param taskId
	 * @param actionName
	 * @param args
	 */
    public void hide_right_top_button(final String taskId, final String actionName, final ArrayList<String> args){
		// No arguments are read, so a null or empty list is accepted here.
		mDtWebView.getHandler().post(new Runnable() {
			@Override
			public void run() {
				mDtWebView.getDtWebPageCallback().onHideRightTopButton();
			}
		});
		mDtJsCallNativeExecutor.onTaskFinished(taskId, 200, null);
    }
    
    /**
     * 设置插座启动状态
     * @param taskId
     * @param actionName
     * @param args
     */
    public void dt_plug_start_up(final String taskId, final String actionName, final ArrayList<String> args){
    	// A null or empty list reports 102 and sends nothing to the device.
    	if(args == null || args.isEmpty()){
    		mDtJsCallNativeExecutor.onTaskFinished(taskId, 102, null);
    		return;
    	}
    	
		final String state = args.get(0);
		
	    // The command user of the current user is appended to every plug command as the k6 field.
	    final String username = MyApp.getInstance().getCurrentUser().getCmdUser();
	    
	    final String desState = "k2$" + state;
	    final String desUsername = "k6$" + username;
	    
	    short protocolType = 2;
	    // Example: state "1" and user "u1" give "k0$1&k2$1&k6$u1", sent with protocol type 2. The
	    // task receives the executor and taskId, so the page gets its result from the task, not
	    // from this method.
	    DtWebCommandTask dtWebTcpCommand = new DtWebCommandTask(mDtJsCallNativeExecutor, taskId, protocolType, "k0$1&"+desState+"&"+desUsername);
	    dtWebTcpCommand.execute();
    } 
    
    /**
     * 查询插座状态
     * @param taskId
     * @param actionName
     * @param args
     */
    public void dt_plug_query(final String taskId, final String actionName, final ArrayList<String> args){
	   // No arguments are needed. The string is "k0$3&k6$<user>" with protocol type 4, which is
	   // the same as query below.
	   final String username = MyApp.getInstance().getCurrentUser().getCmdUser();
	   final String desUsername = "k6$" + username;
	   
	   short protocolType = 4;
	   DtWebCommandTask dtWebTcpCommand = new DtWebCommandTask(mDtJsCallNativeExecutor, taskId, protocolType, "k0$3&"+desUsername);
	   dtWebTcpCommand.execute();
    }
    
    /**
     * 插座灯
     * @param taskId
     * @param actionName
     * @param args
     */
    public void dt_plug_light(final String taskId, final String actionName, final ArrayList<String> args){
    	// Unlike the other argument checks in this class, an empty list here reports 101 rather
    	// than 102.
    	if(args == null || args.isEmpty()){
    		mDtJsCallNativeExecutor.onTaskFinished(taskId, 101, null);
    		return;
    	}
    	
		final String state = args.get(0);
		
	    final String username = MyApp.getInstance().getCurrentUser().getCmdUser();
	    
	    final String desState = "k9$" + state; 
	    final String desUsername = "k6$" + username;
	    
	    short protocolType = 10;
	    // Example: state "0" and user "u1" give "k0$7&k9$0&k6$u1", sent with protocol type 10.
	    DtWebCommandTask dtWebTcpCommand = new DtWebCommandTask(mDtJsCallNativeExecutor, taskId, protocolType, "k0$7&"+desState+"&"+desUsername);
	    dtWebTcpCommand.execute();
    }
    
    /**
     * 泛设备命令
     * @param taskId
     * @param actionName
     * @param args
     */
    public void send_command(final String taskId, final String actionName, final ArrayList<String> args){
    	StringBuilder jsonString = new StringBuilder();
		//配置文件的路径
		String configFilePath = mDtWebView.getDtWebPageCallback().getProductFilesDir() + ProductInfoBusiness.getInstance().getDeviceConfigFilePath();
		// The config path is the product files dir joined directly to the config file path, with
		// no separator added. The general builder turns that file, the action name and args into
		// command data.
		String cmdData = DeviceJsonHelper.getCmdDataForGeneralDevice(configFilePath, actionName, args);
		
		DeviceTable currentDevice = MyApp.getInstance().getCurrentControlDevice();
		if(currentDevice != null){
			// For a current device of type 501, the general result is discarded and rebuilt with
			// getDesaiCmdDataForGeneralDevice from the same inputs. With no current device, the
			// general result is kept.
			if(currentDevice.getType() == 501){
				//获取德赛命令
				cmdData = DeviceJsonHelper.getDesaiCmdDataForGeneralDevice(configFilePath, actionName, args);
			}
		}
		
		//命令为空的情况
		if(StringUtils.isEmpty(cmdData)){
			// An empty or null command from either builder reports 105, and no task is started.
			mDtJsCallNativeExecutor.onTaskFinished(taskId, 105, null);
			return;
		}
	   
	    short protocolType = ProtocolType.DEVICE_COMMAND;
	    boolean isRetry = false;
	    // Retry is turned on only for the action DT_QUERY, matched after toUpperCase, so
	    // "dt_query" also qualifies. Every other action is sent once.
	    if(actionName.toUpperCase().equals("DT_QUERY")){
	    	isRetry = true;
	    }
	    
	    DtWebCommandTask dtWebCommandTask = new DtWebCommandTask(mDtJsCallNativeExecutor, taskId, protocolType, cmdData, isRetry);
	    dtWebCommandTask.execute();
    }
    
	/**
	 * 打开新的webview
	 * @param taskId
	 * @param actionName
	 * @param args [pagePath, urlType， animType， pageStyle]
	 */
    public void open_webview(final String taskId, final String actionName, final ArrayList<String> args){
    	// pagePath, urlType and animType are required; pageStyle is an optional fourth argument.
    	if(args == null || args.size() < 3){
			mDtJsCallNativeExecutor.onTaskFinished(taskId, 102, null);
    		return;
    	}
    	
    	final String pagePath = args.get(0);
    	final String urlType = args.get(1);
    	// animType is parsed before anything is posted. A non-numeric value throws
    	// NumberFormatException out of this method, and no result is reported for the task.
    	final int animType = Integer.valueOf(args.get(2));
    	
    	//设置当了的页面的打开样式：1-打开新的，0-在原来的页面加载URL
    	boolean isNewWebview = true;
    	// A pageStyle of "0" reloads the current view. Any other value, or a missing fourth
    	// argument, opens a new activity.
    	if(args.size() > 3){
    		final String pageStyle = args.get(3);
    		isNewWebview = pageStyle.equals("0")? false:true;
    	}
    			    	
    	Runnable runnable = null;
    	if(!isNewWebview){
    		runnable = new Runnable() {
				@Override
				public void run() {
					// In the same-view branch, urlType "1" goes through dtLoadLocalUrl. Any other
					// value hands pagePath to loadUrl unchanged.
					if(urlType.equals("1")){
						//加载本地的URL
						mDtWebView.dtLoadLocalUrl(pagePath);
					}
					else{
						mDtWebView.loadUrl(pagePath);
					}
				}
			};
    	}else{
    	    runnable = new Runnable() {
    			@Override
    			public void run() {
    				// Any Throwable raised while building the URL or starting the activity is
    				// swallowed. The page has already been told 200 by then.
    				try{
    		    		String webUrl;
    		    		
			    		//组装网页的URL
			    		String dtUrlProtocol = mDtWebView.getDtWebPageCallback().getProductFilesDir();
			    		if(dtUrlProtocol.startsWith("file:///android_asset")){
			    			webUrl = dtUrlProtocol + "/" + pagePath;
			    		}
			    		else{
			    			webUrl = "file://" + mDtWebView.getDtWebPageCallback().getProductFilesDir() + "/" + pagePath;
			    		}
    		    		
    		    		//remote: 网络上的链接
    		    		if(urlType.equals("2")){
    		    			// urlType "2" discards the local URL built above and uses pagePath
    		    			// exactly as given.
    		    			webUrl = pagePath;
    		    		}
    		    		
    		    		int inAnimationRes = R.anim.ui_enter_right_to_left;
    					int outAnimationRes = R.anim.ui_exit_right_to_left;
    					// animType 2 selects the fade pair, and every other value keeps the
    					// right-to-left slide. The same number is also passed to the new page.
    					if(animType == 2){
    						inAnimationRes = R.anim.ui_enter_fade_in;
    						outAnimationRes = R.anim.ui_exit_fade_out;
    					}
    					
    					//开启新的Activity
    			    	Intent intent = new Intent(mDtWebView.getContext(), DeviceWebViewActivity.class);
    			    	//把网页的url传给新的页面
	    		    	intent.putExtra("extra_web_url", webUrl);
	    		    	// The new activity reads the URL, raw page path, product dir, show-binding
	    		    	// flag and animation type under these extra keys, so a rename must match
	    		    	// on both sides.
	    		    	intent.putExtra("extra_page_path",pagePath);
	    				intent.putExtra("extra_product_files_dir", mDtWebView.getDtWebPageCallback().getProductFilesDir());
	    				intent.putExtra("extra_key_show_binding", false);
	    				intent.putExtra("extra_anim_type", animType);
    			    	
    			    	mDtWebView.getContext().startActivity(intent);
    			    	// overridePendingTransition is called right after startActivity so that
    			    	// the chosen pair applies to this transition.
    			    	mDtWebView.getDtWebPageCallback().getActivity().overridePendingTransition(inAnimationRes, outAnimationRes);
    				}
    				catch(Throwable e){
    				}
    			}
    		};
    	}
    	
		// Both branches run on the Handler, and 200 is reported as soon as the runnable is queued.
		mDtWebView.getHandler().post(runnable);
		mDtJsCallNativeExecutor.onTaskFinished(taskId, 200, null);
    }
    
    /**
     * 开启摇一摇功能
     * @param taskId
     * @param actionName
     * @param args
     */
    public void open_shake(final String taskId, final String actionName, final ArrayList<String> args){
    	// The shake and speech actions below read no arguments. Each forwards one call to the page
    	// callback and reports 200 right after posting it.
    	mDtWebView.getHandler().post(new Runnable() {
			@Override
			public void run() {
				mDtWebView.getDtWebPageCallback().onOpenShake();
			}
		});
		mDtJsCallNativeExecutor.onTaskFinished(taskId, 200, null);
    }
    
    /**
     * 关闭摇一摇功能
     * @param taskId
     * @param actionName
     * @param args
     */
    public void close_shake(final String taskId, final String actionName, final ArrayList<String> args){
    	mDtWebView.getHandler().post(new Runnable() {
			@Override
			public void run() {
				mDtWebView.getDtWebPageCallback().onCloseShake();
			}
		});
		mDtJsCallNativeExecutor.onTaskFinished(taskId, 200, null);
    }
    
    /**
     * 开启语音识别
     * @param taskId
     * @param actionName
     * @param args
     */
    public void open_speech(final String taskId, final String actionName, final ArrayList<String> args){
		mDtWebView.getHandler().post(new Runnable() {
			@Override
			public void run() {
				mDtWebView.getDtWebPageCallback().onOpenSpeech();
			}
		});
		mDtJsCallNativeExecutor.onTaskFinished(taskId, 200, null);
    }
    
    /**
     * 关闭语音识别
     * @param taskId
     * @param actionName
     * @param args
     */
    public void close_speech(final String taskId, final String actionName, final ArrayList<String> args){
		mDtWebView.getHandler().post(new Runnable() {
			@Override
			public void run() {
				mDtWebView.getDtWebPageCallback().onCloseSpeech();
			}
		});
		mDtJsCallNativeExecutor.onTaskFinished(taskId, 200, null);
    }
    
    /**
	 * 动态设置标题栏的背景
	 * @param args [backgroudType,background]
	 */
    public void set_title_bar_background(final String taskId,final String actionName, final ArrayList<String> args){
    	// The background type and value are passed through unchanged; their meaning is left to
    	// onTitleBarBackgroud.
    	if(args == null || args.size() < 2){
			mDtJsCallNativeExecutor.onTaskFinished(taskId, 102, null);
    		return;
    	}
    	
    	final String type = args.get(0);
    	final String value = args.get(1);
    	
		mDtWebView.getHandler().post(new Runnable() {
			@Override
			public void run() {
				mDtWebView.getDtWebPageCallback().onTitleBarBackgroud(type,value);
			}
		});
		mDtJsCallNativeExecutor.onTaskFinished(taskId, 200, null);
    }

    /**
     * 动态设置返回按钮文字
	 * @param args [backTitle, titleColor]
	 */
    public void set_back_text(final String taskId, final String actionName, final ArrayList<String> args){
    	// The back text and colour are forwarded as raw strings, and both must be present.
    	if(args == null || args.size() < 2){
			mDtJsCallNativeExecutor.onTaskFinished(taskId, 102, null);
    		return;
    	}
    	
    	final String backText = args.get(0);
    	final String colors = args.get(1);
		mDtWebView.getHandler().post(new Runnable() {
			@Override
			public void run() {
				mDtWebView.getDtWebPageCallback().onBackText(backText,colors);
			}
		});
		mDtJsCallNativeExecutor.onTaskFinished(taskId, 200, null);
	}
    
    /**
	 * 动态设置返回按钮icon
	 * @param args [normalIconPath, selectedIconPath]
	 */
    public void set_back_icon(final String taskId, final String actionName, final ArrayList<String> args){
    	// Only the normal icon path is required; the selected icon path is optional.
    	if(args == null || args.isEmpty()){
			mDtJsCallNativeExecutor.onTaskFinished(taskId, 102, null);
    		return;
    	}
    	
    	final String normalIconPath = args.get(0);
		mDtWebView.getHandler().post(new Runnable() {
			@Override
			public void run() {
				String selectedIconPath = "";
				// The second argument is read at run time and falls back to "" when it is missing.
				if(args.size()>1){
					selectedIconPath = args.get(1);
				}
				mDtWebView.getDtWebPageCallback().onBackIcon(normalIconPath,selectedIconPath);
			}
		});
		mDtJsCallNativeExecutor.onTaskFinished(taskId, 200, null);
    }
    
    /**
     * 设备绑定
     * @param taskId
     * @param actionName
     * @param args
     */
    public void bind_device(final String taskId, final String actionName, final ArrayList<String> args){
    	// Binding and unbinding use the same task class; bind_device and unbind_device differ only
    	// in this mode value.
    	final int bindMode = 1;//1-绑定设备，2-解绑设备
		DtDeviceBindingTask dtDeviceBindingTask = new DtDeviceBindingTask(mDtJsCallNativeExecutor, taskId, bindMode);
		dtDeviceBindingTask.execute();
    }
    
    /**
     * 解绑设备
     * @param taskId
     * @param actionName
     * @param args
     */
    public void unbind_device(final String taskId, final String actionName, final ArrayList<String> args){
    	final int bindMode = 2;//1-绑定设备，2-解绑设备
		DtDeviceBindingTask dtDeviceBindingTask = new DtDeviceBindingTask(mDtJsCallNativeExecutor, taskId, bindMode);
		dtDeviceBindingTask.execute();
    }
    
    /**
     * 获取设备名
     * @param taskId
     * @param actionName
     * @param args
     */
    public void get_device_name(final String taskId, final String actionName, final ArrayList<String> args){
    	//获取当前的设备信息
    	DeviceTable device = MyApp.getInstance().getCurrentControlDevice();
    	
    	// The result has the shape {"text": <device name>}. A JSONException is only printed, and
    	// 200 is still sent with whatever the object holds.
    	JSONObject resultData = new JSONObject();
		try {
			resultData.put("text", device.getDeviceName());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		mDtJsCallNativeExecutor.onTaskFinished(taskId, 200, resultData);
    }
    
    /**
     * 网页动态设置返回时Activity动画效果
     * @param taskId
     * @param actionName
     * @param args
     */
    public void set_back_anim(final String taskId, final String actionName, final ArrayList<String> args){
    	if(args == null || args.isEmpty()){
			mDtJsCallNativeExecutor.onTaskFinished(taskId, 102, null);
    		return;
    	}
    	
    	// The animation value is stored through the page callback as the raw string; this method
    	// does not validate it.
    	final String finishAnim = args.get(0);
		mDtWebView.getHandler().post(new Runnable() {
			@Override
			public void run() {
				mDtWebView.getDtWebPageCallback().setFinishAnim(finishAnim);
			}
		});
		mDtJsCallNativeExecutor.onTaskFinished(taskId, 200, null);
    	
    }
    
    /**
     * 当前设备是否已绑定
     * @param taskId
     * @param actionName
     * @param args
     */
    public void is_bind(final String taskId, final String actionName, final ArrayList<String> args){
    	//获取当前的设备信息
    	DeviceTable device = MyApp.getInstance().getCurrentControlDevice();
    	
    	JSONObject resultData = new JSONObject();
		try {
			// Example: a stored bind value of 2 yields {"bind":1}, and every other stored value
			// yields {"bind":0}.
			int value = 0;//0没有绑定，1绑定了
			if(device.getBind() == 2){//2 - 绑定
				value = 1;
			}
			resultData.put("bind", value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
		mDtJsCallNativeExecutor.onTaskFinished(taskId, 200,resultData);
    }
    
    
    /**
     * 获取当前设备的在线状态
     * @param taskId
     * @param actionName
     * @param args
     */
    public void get_online(final String taskId, final String actionName, final ArrayList<String> args){
    	//获取当前的设备信息
    	DeviceTable device = MyApp.getInstance().getCurrentControlDevice();
    	
    	JSONObject resultData = new JSONObject();
		try {
			int value = -1;//-1不在线，1近程在线，2远程在线，-2没有权限
	    	// The live state is looked up by the current device's MAC. A null state counts as
	    	// offline.
	    	DTDeviceState deviceState = DeviceManager.getDevicesState(device.getMac());
	    	if(deviceState == null || !deviceState.isOnline()){
	    		value = -1;
	    	}
	    	else{
	    		// Near online is checked before remote online, so a device that is both reports 1.
	    		// A device online but neither near nor remote keeps -1.
	    		if(deviceState.isNearOnline()){
	    			value = 1;
	    		}
	    		else if(deviceState.isRemoteOnline()){
	    			value = 2;
	    		}
	    	}
	    	
	    	// An access value of 0 overrides any online result with -2, because this check runs
	    	// after the state checks.
	    	if(device.getAccess() == 0){//是否有权限
	    		value = -2;
	    	}
	    	
			resultData.put("online", value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
		mDtJsCallNativeExecutor.onTaskFinished(taskId, 200,resultData);
    }
    
    /**
     * 云端绑定用户列表(绑定用户，共享用户)
     * @param taskId
     * @param actionName
     * @param args
     */
    public void get_accounts(final String taskId, final String actionName, final ArrayList<String> args){
		// The current user returned here is not used. The task is started with only the executor
		// and taskId.
		MyApp.getInstance().getCurrentUser();
		
		DtGetDeviceAccountsTask dtDeviceLoginTask = new DtGetDeviceAccountsTask(mDtJsCallNativeExecutor, taskId);
		dtDeviceLoginTask.execute();
    }
    
    /**
     * 删除设备绑定用户
     * @param taskId
     * @param actionName
     * @param args
     */
    public void delete_account(final String taskId, final String actionName, final ArrayList<String> args){
    	if(args == null || args.isEmpty()){
			mDtJsCallNativeExecutor.onTaskFinished(taskId, 102, null);
    		return;
    	}
    	
    	// The first argument is the id of the user to remove, and any further arguments are
    	// ignored.
    	final String delUid = args.get(0);//要删除的用户
    	
		MyApp.getInstance().getCurrentUser();
		
		DtDeleteDeviceAccountTask dtDeviceAccountTask = new DtDeleteDeviceAccountTask(mDtJsCallNativeExecutor, taskId, delUid);
		dtDeviceAccountTask.execute();
    }
    
    
    /**
     * 返回到指定页面
     * @param taskId
     * @param actionName
     * @param args
     */
    public void return_page(final String taskId, final String actionName, final ArrayList<String> args){
    	// With no arguments, 102 is reported and the current web view is still closed.
    	if(args == null || args.isEmpty()){
			mDtJsCallNativeExecutor.onTaskFinished(taskId, 102, null);
			
			//直接关闭当前的页面
			DtWebViewManager.getInstance().finishCurrentWebView();
    		return;
    	}
    	
    	String pagePath = args.get(0);
		// An empty page path closes the current web view, and a non-empty one returns to that
		// page. Both cases report 200.
		if(StringUtils.isEmpty(pagePath))
		{
			//关闭
			DtWebViewManager.getInstance().finishCurrentWebView();
		}
		else{
			DtWebViewManager.getInstance().returnPage(pagePath);
		}
		mDtJsCallNativeExecutor.onTaskFinished(taskId, 200, null);
    }
    
    /**
     * 获取所有设备数据
     * @param taskId
     * @param actionName
     * @param args
     */
    public void get_device_data(final String taskId,final String actionName, final ArrayList<String> args){
    	//获取当前设备
    	JSONObject datas = new JSONObject();
    	
    	// With no current device, nothing is collected, and the page receives 200 with a null
    	// payload.
    	DeviceTable currentDevice = MyApp.getInstance().getCurrentControlDevice();
    	if(currentDevice != null){
    		DTDeviceState dtDeviceState = DeviceManager.getDevicesState(currentDevice.getMac());
    		//获取设备信息
    		DeviceInfo deviceInfo = DeviceInfoManager.getInstance().getDeviceInfo(currentDevice.getMac());
    		// Data is gathered only when device info exists and the live state is online. An
    		// offline device produces the same null payload as a missing one.
    		if(deviceInfo != null && dtDeviceState != null && dtDeviceState.isOnline()){//设备在线
    			HashMap<String,JSONObject> map = deviceInfo.getGeneralDeviceDataMap();
    			if (map.size() > 0) {
    	    		//获取设备参数的值
    				Object[] objs = map.values().toArray();
    				
					// Every key of every map value is copied into one flat object. A key present
					// in several entries keeps the value copied last, and HashMap iteration order
					// decides which entry that is.
					for (int i = 0; i < objs.length; i++) {
						JSONObject item = (JSONObject)objs[i];
						
						Iterator<String> keys = item.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							
							try {
								// A failure to copy one key is printed and skipped, and the
								// remaining keys are still copied.
								datas.put(key, item.get(key));
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
					}
				}
    		}
    	}
    	
    	System.out.println("get_device_data: " + datas.toString());
    	//拿到所有的参数数据
    	if(datas.length() < 1){
    		datas = null;
    	}
    	
		mDtJsCallNativeExecutor.onTaskFinished(taskId, 200,datas);
    }

    /**
     * 获取用户名
     * @param taskId
     * @param actionName
     * @param args
     */
    public void get_username(final String taskId,final String actionName, final ArrayList<String> args){
		// Any Throwable raised while reading the user or building the object reports 100 instead
		// of 200.
		try {
			JSONObject resultData = new JSONObject();
			String username = MyApp.getInstance().getCurrentUser().getCmdUser();
			
			resultData.put("username", username);
			mDtJsCallNativeExecutor.onTaskFinished(taskId, 200, resultData);
		} catch (Throwable e) {
			mDtJsCallNativeExecutor.onTaskFinished(taskId, 100, null);
		}
    }
    
    
    /**
     * 固件版本查询
     * @param taskId
     * @param actionName
     * @param args
     */
    public void firmware_check(final String taskId, final String actionName, final ArrayList<String> args){
    	// No arguments are read. The firmware task gets only the executor, taskId and its mode.
    	DtFirmwareUpgradeTask dtFirmwareUpgradeTask = new DtFirmwareUpgradeTask(mDtJsCallNativeExecutor, taskId, 1);//1-查询固件版本
    	dtFirmwareUpgradeTask.execute();
    }
    
    /**
     * 固件版本升级
     * @param taskId
     * @param actionName
     * @param args
     */
    public void firmware_upgrade(final String taskId, final String actionName, final ArrayList<String> args){
    	DtFirmwareUpgradeTask dtFirmwareUpgradeTask = new DtFirmwareUpgradeTask(mDtJsCallNativeExecutor, taskId, 2);//1-查询固件版本,2-固件版本升级
    	dtFirmwareUpgradeTask.execute();
    }

    /**
     * 是否显示绑定
     * @param taskId
     * @param actionName
     * @param args
     */
    public void show_bind(final String taskId, final String actionName, final ArrayList<String> args){
	   JSONObject resultData = new JSONObject();
	   
	   try {
		   int value = 0;
			// The page callback is reached through the executor's web view rather than through
			// mDtWebView. The result is {"bind":1} when showBind is true and {"bind":0} otherwise.
			if(mDtJsCallNativeExecutor.getDtWebView().getDtWebPageCallback().showBind()){
				value = 1;
			}
			
			resultData.put("bind", value);
	   } catch (Throwable e) {
			e.printStackTrace();
	   }
	   
		mDtJsCallNativeExecutor.onTaskFinished(taskId, 200, resultData);
    }
    
    /**
     * 智能锁远程开锁
     * @param taskId
     * @param actionName
     * @param args
     */
    public void lock_remote_open(final String taskId, final String actionName, final ArrayList<String> args){
    	// There is no argument check here; args is passed to the lock task as is, including null.
    	DtLockWebCommandTask dtWebCommandTask = new DtLockWebCommandTask(mDtJsCallNativeExecutor, taskId, 1,args);//1-远程开锁
    	dtWebCommandTask.execute();
    }
    
    /**
     * 智能锁添加用户
     * @param taskId
     * @param actionName
     * @param args
     */
    public void lock_add_user(final String taskId, final String actionName, final ArrayList<String> args){
    	// Adding a lock user requires at least three arguments, all of which go unchanged to the
    	// task.
    	if(args == null || args.size() < 3){
    		mDtJsCallNativeExecutor.onTaskFinished(taskId, 102, null);
    		return;
    	}
    	
    	DtLockWebCommandTask dtWebCommandTask = new DtLockWebCommandTask(mDtJsCallNativeExecutor, taskId, 2,args);//2-添加锁用户
    	dtWebCommandTask.execute();
    }
    
    /**
     * 删除智能锁用户
     * @param taskId
     * @param actionName
     * @param args
     */
    public void lock_delete_user(final String taskId, final String actionName, final ArrayList<String> args){
    	// Deleting a lock user requires at least one argument.
    	if(args == null || args.size() < 1){
    		mDtJsCallNativeExecutor.onTaskFinished(taskId, 102, null);
    		return;
    	}
    	
    	DtLockWebCommandTask dtWebCommandTask = new DtLockWebCommandTask(mDtJsCallNativeExecutor, taskId, 3,args);//3-删除锁用户
    	dtWebCommandTask.execute();
    }
    
    /**
     * 清空智能锁用户
     * @param taskId
     * @param actionName
     * @param args
     */
    public void lock_clear_user(final String taskId, final String actionName, final ArrayList<String> args){
    	// Clear, history and status run no argument check and pass args straight to the lock task.
    	DtLockWebCommandTask dtWebCommandTask = new DtLockWebCommandTask(mDtJsCallNativeExecutor, taskId, 4,args);//4-清空锁用户
    	dtWebCommandTask.execute();
    }
    
    /**
     * 查询智能锁历史记录
     * @param taskId
     * @param actionName
     * @param args
     */
    public void lock_query_history(final String taskId, final String actionName, final ArrayList<String> args){
    	DtLockWebCommandTask dtWebCommandTask = new DtLockWebCommandTask(mDtJsCallNativeExecutor, taskId, 5,args);//5-查询历史记录
    	dtWebCommandTask.execute();
    }
    
    /**
     * 查询智能锁状态
     * @param taskId
     * @param actionName
     * @param args
     */
    public void lock_query_status(final String taskId, final String actionName, final ArrayList<String> args){
    	DtLockWebCommandTask dtWebCommandTask = new DtLockWebCommandTask(mDtJsCallNativeExecutor, taskId, 6,args);//6-查询状态
    	dtWebCommandTask.execute();
    }
    
    /**
     * 获取授权的用户列表
     * @param taskId
     * @param actionName
     * @param args
     */
    public void user_get(final String taskId, final String actionName, final ArrayList<String> args){
		// The bound-user list task takes no arguments from the page.
		DtGetDeviceBindUser dtGetDeviceBindUser = new DtGetDeviceBindUser(mDtJsCallNativeExecutor, taskId);
		dtGetDeviceBindUser.execute();
    }
    

    /**
     * 共享用户
     * @param taskId
     * @param actionName
     * @param args
     */
    public void user_share(final String taskId, final String actionName, final ArrayList<String> args){
    	if(args == null || args.size() < 1){
    		mDtJsCallNativeExecutor.onTaskFinished(taskId, 102, null);
    		return;
    	}
    	
    	// The first argument is the mobile number to share with, and any further arguments are
    	// ignored.
    	String mobile = args.get(0);
    	
    	DtDeviceUserShareTask dtGetDeviceBindUser = new DtDeviceUserShareTask(mDtJsCallNativeExecutor, taskId, mobile);
		dtGetDeviceBindUser.execute();
    }
    
    /**
     * 删除授权用户
     * @param taskId
     * @param actionName
     * @param args
     */
    public void user_delete(final String taskId, final String actionName, final ArrayList<String> args){
    	if(args == null || args.size() < 1){
    		mDtJsCallNativeExecutor.onTaskFinished(taskId, 102, null);
    		return;
    	}
    	
    	String delUid = args.get(0);
    	DtDelDeviceBindUser dtGetDeviceBindUser = new DtDelDeviceBindUser(mDtJsCallNativeExecutor, taskId, delUid);
		dtGetDeviceBindUser.execute();
    }
    
    
    /**
     * 获取定时列表
     * @param taskId
     * @param actionName
     * @param args
     */
    public void get_timer(final String taskId, final String actionName, final ArrayList<String> args){
    	DtGetDeviceTimeTask dtGetDeviceTimeTask = new DtGetDeviceTimeTask(mDtJsCallNativeExecutor, taskId);
    	dtGetDeviceTimeTask.execute();
    }
    
    /**
     * 删除定时
     * @param taskId
     * @param actionName
     * @param args
     */
    public void delete_timer(final String taskId, final String actionName, final ArrayList<String> args){
    	// The timer actions share this rule: on missing arguments they report 102 and also close
    	// the current web view.
    	if(args == null || args.isEmpty()){
			mDtJsCallNativeExecutor.onTaskFinished(taskId, 102, null);
			
			//直接关闭当前的页面
			DtWebViewManager.getInstance().finishCurrentWebView();
    		return;
    	}
    	
    	String timerId = args.get(0);
    	DtDeleteDeviceTimeTask dtDeleteDeviceTimeTask = new DtDeleteDeviceTimeTask(mDtJsCallNativeExecutor, taskId, timerId);
    	dtDeleteDeviceTimeTask.execute();
    }
    
    
    /**
     * 编辑定时
     * @param taskId
     * @param actionName
     * @param args
     */
    public void edit_timer(final String taskId, final String actionName, final ArrayList<String> args){
    	// Six arguments are required, in the order timerId, openTime, openSwitch, closeTime,
    	// closeSwitch, days.
    	if(args == null || args.size() < 6){
			mDtJsCallNativeExecutor.onTaskFinished(taskId, 102, null);
			
			//直接关闭当前的页面
			DtWebViewManager.getInstance().finishCurrentWebView();
    		return;
    	}
    	
    	String timerId = args.get(0);
    	String openTime = args.get(1);
    	String openSwitch = args.get(2);
    	String closeTime = args.get(3);
    	String closeSwitch = args.get(4);
    	String days = args.get(5);
    	
    	// The current device type is turned into a string by concatenation; for example, 501
    	// becomes "501". The current device is not checked for null here.
    	String deviceType = "" + MyApp.getInstance().getCurrentControlDevice().getType();
    	DtEditDeviceTimeTask dtEditDeviceTimeTask = new DtEditDeviceTimeTask(mDtJsCallNativeExecutor, taskId, timerId,deviceType, openTime,openSwitch,closeTime,closeSwitch,days);
    	dtEditDeviceTimeTask.execute();
    }
    
    
    /**
     * 打开或关闭定时
     * @param taskId
     * @param actionName
     * @param args
     */
    public void switch_timer(final String taskId, final String actionName, final ArrayList<String> args){
    	// The two arguments are the timer id and the on/off value, both passed as strings.
    	if(args == null || args.size() < 2){
			mDtJsCallNativeExecutor.onTaskFinished(taskId, 102, null);
			
			//直接关闭当前的页面
			DtWebViewManager.getInstance().finishCurrentWebView();
    		return;
    	}
    	
    	String timerId = args.get(0);
    	String onOff = args.get(1);
    	
    	DtSetDeviceTimeSwitchTask setDeviceTimeSwitchTask = new DtSetDeviceTimeSwitchTask(mDtJsCallNativeExecutor, taskId, timerId,onOff);
    	setDeviceTimeSwitchTask.execute();
    }
    
    
    /**
     * 查询定时
     * @param taskId
     * @param actionName
     * @param args
     */
    public void query_timer(final String taskId, final String actionName, final ArrayList<String> args){
    	if(args == null || args.size() < 1){
			mDtJsCallNativeExecutor.onTaskFinished(taskId, 102, null);
			
			//直接关闭当前的页面
			DtWebViewManager.getInstance().finishCurrentWebView();
    		return;
    	}
    	
    	String timerId = args.get(0);
    	// This lookup reads the local timer DAO rather than starting a network task. When no timer
    	// matches, 200 is reported with a null payload.
    	DeviceTimerTable timingTable = DeviceTimerDao.getInstance().getDeviceTimerByTimingId(timerId);
    	JSONObject jsonObject = null;
    	if(timingTable != null){
			try {
				// Every field is turned into a string by concatenation, so a numeric id of 7 is
				// sent as "7" and a null field as "null".
				jsonObject = new JSONObject();
				
				//设备定时时间
				jsonObject.put("closeSwitch", "" + timingTable.getTimingCloseSwitch());
				jsonObject.put("id", "" + timingTable.getTimingId());
				jsonObject.put("utime", "" + timingTable.getUpdateTime());
				jsonObject.put("closeTime", "" + timingTable.getTimingCloseTime());
				jsonObject.put("days", "" + timingTable.getTimingDate());
				jsonObject.put("mainSwitch", "" + timingTable.getTimingSwitch());
				jsonObject.put("openSwitch", "" + timingTable.getTimingOpenSwitch());
				jsonObject.put("openTime", "" + timingTable.getTimingOpenTime());
				jsonObject.put("type", "" + timingTable.getDeviceType());
				jsonObject.put("ctime", "" + timingTable.getCreateTime());
			} catch (Throwable e) {
				e.printStackTrace();
			}
    	}
    	
		mDtJsCallNativeExecutor.onTaskFinished(taskId, 200, jsonObject);
    }
    
    /**
     * 打开设备
     * @param taskId
     * @param actionName
     * @param args
     */
    public void turn_on(final String taskId, final String actionName, final ArrayList<String> args){
	    // This builds the same command as dt_plug_start_up with a fixed state of "1":
	    // "k0$1&k2$1&k6$<user>" with protocol type 2.
	    String state = "1";//0-关，1-开
	    final String username = MyApp.getInstance().getCurrentUser().getCmdUser();
	    
	    final String desState = "k2$" + state;
	    final String desUsername = "k6$" + username;
	    
	    short protocolType = 2;
	    DtWebCommandTask dtWebTcpCommand = new DtWebCommandTask(mDtJsCallNativeExecutor, taskId, protocolType, "k0$1&"+desState+"&"+desUsername);
	    dtWebTcpCommand.execute();
    }
    
    /**
     * 关闭设备
     * @param taskId
     * @param actionName
     * @param args
     */
    public void turn_off(final String taskId, final String actionName, final ArrayList<String> args){
	    // This is the same as turn_on but with a fixed state of "0", giving "k0$1&k2$0&k6$<user>".
	    String state = "0";//0-关，1-开
	    final String username = MyApp.getInstance().getCurrentUser().getCmdUser();
	    
	    final String desState = "k2$" + state;
	    final String desUsername = "k6$" + username;
	    
	    short protocolType = 2;
	    DtWebCommandTask dtWebTcpCommand = new DtWebCommandTask(mDtJsCallNativeExecutor, taskId, protocolType, "k0$1&"+desState+"&"+desUsername);
	    dtWebTcpCommand.execute();
    }
    
    /**
     * 查询设备开关状态
     * @param taskId
     * @param actionName
     * @param args
     */
    public void query(final String taskId, final String actionName, final ArrayList<String> args){
	   // This sends the same string with the same protocol type as dt_plug_query.
	   final String username = MyApp.getInstance().getCurrentUser().getCmdUser();
	   final String desUsername = "k6$" + username;
	   
	   short protocolType = 4;
	   DtWebCommandTask dtWebTcpCommand = new DtWebCommandTask(mDtJsCallNativeExecutor, taskId, protocolType, "k0$3&"+desUsername);
	   dtWebTcpCommand.execute();
    }
    
    /*
     * 打开麦克风
     */
    public void open_microphone(final String taskId, final String actionName, final ArrayList<String> args){
 	    // The microphone is opened on the caller's thread, not posted to the Handler. The cast
 	    // requires the page's activity to be a DeviceWebViewActivity and throws ClassCastException
 	    // otherwise.
 	    final DeviceWebViewActivity activity = ((DeviceWebViewActivity)mDtJsCallNativeExecutor.getDtWebView().getDtWebPageCallback().getActivity());
 	    activity.onOpenMic();
 	    
 	    mDtJsCallNativeExecutor.onTaskFinished(taskId, 200, null);
    }
    
    /*
     * 关闭麦克风，并清除任务
     */
    public void close_microphone(final String taskId, final String actionName, final ArrayList<String> args){
 	    final DeviceWebViewActivity activity = ((DeviceWebViewActivity)mDtJsCallNativeExecutor.getDtWebView().getDtWebPageCallback().getActivity());
 	    activity.onCloseMic();
 	   
 	    // The executor's tasks are cleared before this task's own completion is reported.
 	    mDtJsCallNativeExecutor.clearTask();
 	    
 	    mDtJsCallNativeExecutor.onTaskFinished(taskId, 200, null);
    }
    
    /*
     * 查询窗帘状态
     */
    public void window_query_status(final String taskId, final String actionName, final ArrayList<String> args){
    	// The curtain actions differ only in their mode number, run no argument check and pass
    	// args through unchanged.
    	DtCurtainWebCommandTask dtCurtainWebCommandTask = new DtCurtainWebCommandTask(mDtJsCallNativeExecutor, taskId, 3,args);//3-查询状态
    	dtCurtainWebCommandTask.execute();
    }
    
    /*
     * 打开窗帘
     */
    public void window_open(final String taskId, final String actionName, final ArrayList<String> args){
    	DtCurtainWebCommandTask dtCurtainWebCommandTask = new DtCurtainWebCommandTask(mDtJsCallNativeExecutor, taskId, 1,args);//1-开启窗帘
    	dtCurtainWebCommandTask.execute();
    }
    
    /*
     * 关闭窗帘
     */
    public void window_close(final String taskId, final String actionName, final ArrayList<String> args){
    	DtCurtainWebCommandTask dtCurtainWebCommandTask = new DtCurtainWebCommandTask(mDtJsCallNativeExecutor, taskId, 0,args);//0-关闭窗帘
    	dtCurtainWebCommandTask.execute();
    }
    
    /*
     * 暂停窗帘
     */
    public void window_pause(final String taskId, final String actionName, final ArrayList<String> args){
    	DtCurtainWebCommandTask dtCurtainWebCommandTask = new DtCurtainWebCommandTask(mDtJsCallNativeExecutor, taskId, 2,args);//2-暂停窗帘
    	dtCurtainWebCommandTask.execute();
    }
    
    /*
     * 打开门锁
     */
    public void door_unlock(final String taskId, final String actionName, final ArrayList<String> args){
    	// The door actions follow the same pattern with modes 1 to 3, passing args through
    	// unchecked.
    	DtDoorWebCommandTask dtDoorWebCommandTask = new DtDoorWebCommandTask(mDtJsCallNativeExecutor, taskId, 1,args);//1-开锁
    	dtDoorWebCommandTask.execute();
    }
    
    /*
     * 关闭门锁
     */
    public void door_lock(final String taskId, final String actionName, final ArrayList<String> args){
    	DtDoorWebCommandTask dtDoorWebCommandTask = new DtDoorWebCommandTask(mDtJsCallNativeExecutor, taskId, 2,args);//2-关锁
    	dtDoorWebCommandTask.execute();
    }
    
    /*
     * 查询门锁
     */
    public void door_query_status(final String taskId, final String actionName, final ArrayList<String> args){
    	DtDoorWebCommandTask dtDoorWebCommandTask = new DtDoorWebCommandTask(mDtJsCallNativeExecutor, taskId, 3,args);//3-查询状态
    	dtDoorWebCommandTask.execute();
    }
    
}
