/*
 * Static entry point for the device side of the SDK. It registers app callbacks, runs Wi-Fi
 * provisioning through one of four link modules, binds the found device over HTTP and then
 * subscribes to it through MQTTService. It also unbinds devices, lists bound devices, sends
 * commands, handles accounts and firmware, and searches the LAN. Commands go by local TCP when
 * DeviceStateManager marks the device near-online, or by an MQTTService intent when it is only
 * remotely online. Account and firmware calls need near-online. Only one provisioning session and
 * one search are tracked at a time, in two static fields.
 */
package com.bradavan.dtcloud;

import android.content.Context;
import android.content.Intent;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bradavan.dtcloud.common.ProtocolType;
import com.bradavan.dtcloud.device.DeviceControlCenter;
import com.bradavan.dtcloud.device.DeviceStateManager;
import com.bradavan.dtcloud.device.link.IDeviceConnectListener;
import com.bradavan.dtcloud.device.link.LinkManipulator;
import com.bradavan.dtcloud.device.link.easylink.EasyLinkManipulator;
import com.bradavan.dtcloud.device.link.lexin.EsptouchManipulator;
import com.bradavan.dtcloud.device.link.marvellez.MarvellezLinkManipulator;
import com.bradavan.dtcloud.device.link.smartlink.HfLinkManipulator;
import com.bradavan.dtcloud.device.net.TcpClient;
import com.bradavan.dtcloud.device.net.TcpCmdSet;
import com.bradavan.dtcloud.device.net.TcpPacket;
import com.bradavan.dtcloud.device.receive.BroadcastDeviceInfo;
import com.bradavan.dtcloud.device.receive.DeviceDataHandle;
import com.bradavan.dtcloud.device.scan.DeviceSearchBroadcast;
import com.bradavan.dtcloud.device.scan.IDeviceSearchCallback;
import com.bradavan.dtcloud.push.DTAccountDeleteResult;
import com.bradavan.dtcloud.push.DTAccountListResult;
import com.bradavan.dtcloud.push.DTBindingDevice;
import com.bradavan.dtcloud.push.DTBindingDeviceList;
import com.bradavan.dtcloud.push.DTConnectedDevice;
import com.bradavan.dtcloud.push.DTDeviceState;
import com.bradavan.dtcloud.push.DTFirmwareUpgradeResult;
import com.bradavan.dtcloud.push.DTIDeviceConnectCallback;
import com.bradavan.dtcloud.push.DTIDeviceMessageCallback;
import com.bradavan.dtcloud.push.DTIDeviceStateCallback;
import com.bradavan.dtcloud.push.DTIFirmwareUpgradeCallback;
import com.bradavan.dtcloud.push.DTIOperateCallback;
import com.bradavan.dtcloud.push.DTRequestResult;
import com.bradavan.dtcloud.push.MQTTService;
import com.bradavan.dtcloud.utils.BinaryUtils;
import com.bradavan.dtcloud.utils.Constants;
import com.brilevan.ucanwell.net.http.PostDeviceBinding;
import com.brilevan.ucanwell.net.http.PostGetUserBindDevice;
import com.brilevan.ucanwell.net.http.PostRemoveBinding;
import com.brilevan.ucanwell.utils.StringUtils;
import com.brilevan.ucanwell.zigbee.device.DeviceState;
import com.google.gson.Gson;

import org.json.JSONObject;

/**
 * Every member is static. Starting a new provisioning session or search first stops the one stored
 * in the matching static field.
 */
public class DeviceManager {
	/**
	 * Module codes accepted by getWifiModular. Any other value maps to no manipulator.
	 */
	public static final int WIFI_HF = 1;
	public static final int WIFI_LX = 2;
	public static final int WIFI_QK = 3;
	public static final int WIFI_MWR = 4;
    
    /**
     * Current LAN search. It is set by startSearchDevice and set back to null by stopSearchDevice.
     */
    private static DeviceSearchBroadcast mDeviceSearchBroadcast;
    /**
     * Last module chosen by startDeviceMatchingNetwork. stopDeviceMatchingNetwork stops it but
     * never clears it.
     */
    private static LinkManipulator mLinkManipulator;
    /**
     * 注册设备通知及回执回调接口
     * @param callback
     */
    public static void registerDeviceMessageCallback(DTIDeviceMessageCallback callback){
        // Init and package checks run before the callback is added. Unregistering does no checks.
        DtCloudManager.checkInit();
        DtCloudManager.checkPackageValid();
        DeviceControlCenter.registerDeviceMessageCallback(callback);
    }

    /**
     * 注销设备通知及回执回调接口
     * @param callback
     */
    public static void unregisterDeviceMessageCallback(DTIDeviceMessageCallback callback){
        DeviceControlCenter.unregisterDeviceMessageCallback(callback);
    }

    /**
     * 注册设备在线离线状态回调接口
     * @param callback
     */
    public static void registerDeviceStateCallback(DTIDeviceStateCallback callback){
    	// Unlike registerDeviceMessageCallback, no init or package check runs here or in the three
    	// methods that follow.
    	DeviceStateManager.getInstance().addDeviceStateCallbacks(callback);
    }

    /**
     * 注销设备在线离线状态回调接口
     * @param callback
     */
    public static void unregisterDeviceStateCallback(DTIDeviceStateCallback callback){
    	DeviceStateManager.getInstance().removeDeviceStateCallbacks(callback);
    }
    
    /**
     * 注册设备固件下载通知安装回调接口
     * @param callback
     */
    public static void registerFirmwareUpgradeCallback(DTIFirmwareUpgradeCallback callback){
    	DeviceDataHandle.getInstance().addFirmwareUpgradeCallback(callback);
    }
    
    /**
     * 注销设备固件下载安装通知回调接口
     * @param callback
     */
    public static void unregisterFirmwareUpgradeCallback(DTIFirmwareUpgradeCallback callback){
    	DeviceDataHandle.getInstance().removeFirmwareUpgradeCallback(callback);
    }
    
    /**
     * 获取设备状态
     * @param mac
     * @return
     */
    public static DTDeviceState getDevicesState(String mac){
    	DeviceState state = DeviceStateManager.getInstance().getDevicesState(mac);
    	// Returns null when DeviceStateManager has no state for this MAC. Otherwise the state is
    	// wrapped in DTDeviceState.instance.
    	return (state == null ? null : DTDeviceState.instance(state));
    }
    
    /**
     * 开始进行设备配网与绑定
     * @param ctx
     * @param module
     * @param deviveType
     * @param bindType
     * @param deviveName
     * @param ssid
     * @param pwd
     * @param callback
     */
    public static void startDeviceMatchingNetwork(final Context ctx, int module, final int deviveType, 
    		int bindType, final String deviveName, String ssid, String pwd, 
    		final DTIDeviceConnectCallback callback) {
    	if(callback == null){
    		// Thrown before the login check, so nothing is stopped or started when the callback is
    		// missing.
    		throw new RuntimeException("callback can not been null!");
    	}
    	UserManager.checkLogin();
    	// Stops the module stored from the previous session before the static field is
    	// overwritten.
    	stopDeviceMatchingNetwork();
    	// module must be one of the WIFI_ constants. getWifiModular returns null for any other
    	// value.
    	mLinkManipulator = getWifiModular(module);
    	// The call above stopped only the previously stored module. This stops the newly selected
    	// one before it is configured.
    	mLinkManipulator.stopConnection();
    	// The SSID and password go to the module with Constants.DEFAULT_USER as the user.
    	mLinkManipulator.setConnection(ctx, ssid, pwd, Constants.DEFAULT_USER);
        mLinkManipulator
                .setOnConnectedListener(new IDeviceConnectListener() {
                    @Override
                    public void onConnectTimeOut() {
                    	// 30100 is the timeout code. Binding failures use 30101.
                    	callback.onFail(30100, "连接超时");
                    }

                    @Override
                    public boolean onConnect(BroadcastDeviceInfo deviceBasicInfo) {
                        // Returns true only for a device whose reported type string equals
                        // deviveType in decimal. For example, deviveType 12 matches "12" but not
                        // "012" or an empty type. Any other device gets false, and no binding is
                        // attempted.
                        boolean valid = false;
                        String type = deviceBasicInfo.getType();
                        if(!StringUtils.isEmpty(type) && type.equals("" + deviveType)){
                        	valid = true;
                        	// bindType, not deviveType, is passed on and becomes the device type
                        	// sent in the binding request.
                        	bindDevice(deviceBasicInfo, bindType, deviveName, callback);
                        }
                        return valid;
                    }
                });
        // Started only after the listener is set, so an early connect or timeout still reaches the
        // callback.
        mLinkManipulator.startconnection();
    }
    
    public static void stopDeviceMatchingNetwork(){
    	// Safe when nothing was started. The field stays set, so a later call stops the same
    	// module again.
    	if(mLinkManipulator != null){
    		mLinkManipulator.stopConnection();
    	}
    }
    
    private static LinkManipulator getWifiModular(int module){
    	LinkManipulator linkManipulator = null;
    	switch (module) {
		case WIFI_HF:
			linkManipulator = HfLinkManipulator
                    .getInstance();
			break;
		case WIFI_LX:
			linkManipulator = EsptouchManipulator
	                .getInstance();
			break;
		case WIFI_QK:
			linkManipulator = EasyLinkManipulator
	                .getInstance();
			break;
		case WIFI_MWR:
			linkManipulator = MarvellezLinkManipulator
	                .getInstance();
			break;
		default:
			break;
		}
    	return linkManipulator;
    }
    
	/**
	 * 订阅设备主题
	 * 
	 * @param deviceMac
	 *            设备MAC地址
	 */
	private static void subscribeDevice(String deviceMac) {
		DtCloudManager.checkInit();
        DtCloudManager.checkPackageValid();
		Intent service = new Intent(DtCloudManager.getApplicationContex(),
				MQTTService.class);
		// Action code 101 plus the MAC asks MQTTService to subscribe. 102 (unsubscribe) and 103
		// (clear) follow the same pattern.
		service.putExtra("extra_key_type", 101);
		service.putExtra("extra_key_mac", deviceMac);
		DtCloudManager.getApplicationContex().startService(service);
	}

	/**
	 * 取消订阅设备主题
	 * 
	 * @param deviceMac
	 *            设备MAC地址
	 */
	private static void unsubscribeDevice(String deviceMac) {
		DtCloudManager.checkInit();
        DtCloudManager.checkPackageValid();
		Intent service = new Intent(DtCloudManager.getApplicationContex(),
				MQTTService.class);
		service.putExtra("extra_key_type", 102);
		service.putExtra("extra_key_mac", deviceMac);
		DtCloudManager.getApplicationContex().startService(service);
	}
	
	/**
	 * 清除设备订阅
	 */
	private static void clearSubscribeDevice() {
		DtCloudManager.checkInit();
        DtCloudManager.checkPackageValid();
		Intent service = new Intent(DtCloudManager.getApplicationContex(),
				MQTTService.class);
		// Unlike 101 and 102, code 103 is sent without a MAC extra.
		service.putExtra("extra_key_type", 103);
		DtCloudManager.getApplicationContex().startService(service);
	}

	/**
	 * 绑定设备，成功后订阅设备主题
	 * @param deviceBasicInfo
	 * @param deviceType
	 */
	private static void bindDevice(final BroadcastDeviceInfo deviceBasicInfo,
			int deviceType, String deviceName, final DTIDeviceConnectCallback callback) {
		DtCloudManager.checkInit();
        DtCloudManager.checkPackageValid();
		final String deviceMac = deviceBasicInfo.getMac();
		// The session uid and token come from UserManager. The MAC comes from the device's
		// broadcast info, not from the caller.
		PostDeviceBinding post = new PostDeviceBinding(UserManager.getUid(),
				UserManager.getToken(), "" + deviceType, deviceMac, deviceName,
				"1");
		post.setErrorListener(new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Network errors and server-side rejections both report 30101. Only the message
				// text tells them apart.
				callback.onFail(30101, error.toString());
			}
		});

		post.setListener(new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					int errcode = response.getInt("errcode");
					// errcode 0 and 400010 are both handled as success, and both must carry
					// data.device_id and data.id.
					if (0 == errcode || 400010 == errcode) {
						JSONObject data = response.getJSONObject("data");
						String deviceId = data.getString("device_id");
						String dataId = data.getString("id");
						DTConnectedDevice scanDevice = new DTConnectedDevice();
						scanDevice.setMac(deviceBasicInfo.getMac());
						scanDevice.setDataId(dataId);
						scanDevice.setDeviceId(deviceId);
						scanDevice.setModuleIp(deviceBasicInfo.getModuleIp());
						scanDevice.setType(deviceBasicInfo.getType());
						// The subscribe intent is sent before onSuccess, so the caller only learns
						// of success after the MQTT subscription has been requested.
						subscribeDevice(deviceMac);
                        callback.onSuccess(scanDevice);
					} else {
						String errmsg = response.getString("errmsg");
						callback.onFail(30101, errmsg);
					}
				} catch (Throwable e) {
					// Any throw while reading the reply, such as a missing data field, ends in the
					// generic 30101 failure.
					e.printStackTrace();
					 callback.onFail(30101, "绑定失败");
				}
			}
		});
		post.execute();
	}
    
    /**
     * 解绑设备
     * @param deviceMac  设备MAC
     * @param dataId     设备绑定关系ID
     * @param callback
     */
    public static void unbindDevice(final String deviceMac, String dataId, DTIOperateCallback callback) {
    	DtCloudManager.checkInit();
        DtCloudManager.checkPackageValid();
        DtCloudManager.checkNullCallBack(callback);
        UserManager.checkLogin();
        PostRemoveBinding post = new PostRemoveBinding(UserManager.getUid(),
                UserManager.getToken(), dataId);
        post.setErrorListener(new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            	callback.onFail(error.toString(), 0, null);
            }
        });

        post.setListener(new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
            	DTRequestResult requestResult = new DTRequestResult();
            	try {
                	Gson gson = new Gson();
                	requestResult = gson.fromJson(response.toString(), DTRequestResult.class);
                	int errcode = requestResult.errcode;
                	// Only errcode 0 or 400011 drops the MQTT subscription. Other codes keep it,
                	// yet still reach onSuccess.
                	if((0 == errcode || 400011 == errcode)){
                		unsubscribeDevice(deviceMac);
                	}
                } catch (Throwable t) {
                	// A throw from unsubscribeDevice lands here too, so onFail can follow a reply
                	// in which the server did remove the binding.
                	requestResult = null;
                	callback.onFail(t.toString(), 0, null);
                }finally{
                	// onSuccess runs whatever the errcode, so callers must check
                	// requestResult.errcode. If parsing throws, onFail is called
                	// instead.
                	if(requestResult != null){
                		callback.onSuccess(requestResult, 0);
                	}
                }
            }
        });
        post.execute();
    }

    /**
     * 获取绑定设备，并更新设备远程在线状态
     * @param callback
     */
    public static void getBindDevices(DTIOperateCallback callback){
    	DtCloudManager.checkInit();
        DtCloudManager.checkPackageValid();
        DtCloudManager.checkNullCallBack(callback);
        UserManager.checkLogin();
    	PostGetUserBindDevice post = new PostGetUserBindDevice(UserManager.getUid(),
                UserManager.getToken(), "0");
        post.setErrorListener(new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            	callback.onFail(error.toString(), 0, null);
            }
        });

        post.setListener(new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
            	Gson gson = new Gson();
                DTBindingDeviceList devList = new DTBindingDeviceList();
                try{
                     devList = gson.fromJson(response.toString(), DTBindingDeviceList.class);
                     // On errcode 0, each listed device gets a DeviceState, created and stored if
                     // missing. Its remote state is then set from the server status, and it is
                     // subscribed. Devices absent from the list keep their old state.
                     if(0 == devList.errcode){
                    	 DTBindingDevice[] devices = devList.data;
                         // A null data array throws here and is reported through onFail instead of
                         // onSuccess.
                         for(DTBindingDevice device : devices){
                        	 DeviceState state = DeviceStateManager.getInstance().getDevicesState(device.getMac());
                        	 if(state == null){
                        		 state = new DeviceState();
                        		 state.setMac(device.getMac());
                        		 DeviceStateManager.getInstance().putDeviceState(device.getMac(), state);
                        	 }
                        	 state.setRemoteState(device.getStatus());
                        	 subscribeDevice(device.getMac());
                         }
                     }else if(400011 == devList.errcode){
                    	 DeviceStateManager.getInstance().allDeviceRemoteStateOff();
                    	 clearSubscribeDevice();
                     }
                }catch(Throwable t){
                	t.printStackTrace();
                	devList = null;
                	callback.onFail(t.toString(), 0, null);
                }finally{
                	 // Reports onSuccess with whatever was parsed, or onFail after an error
                	 // while handling the reply. Callers must read devList.errcode.
                	 if(devList != null){
                		 callback.onSuccess(devList, 0);
                	 }
                }
            }
        });
        post.execute();
    }

    

    /**
     * 发送设备旧的命令消息
     * @param mac      设备MAC
     * @param uid      发送消息用户id
     * @param type     消息类型
     * @param msg      消息内容
     * @param callback
     */
    public static void sendOldMessage(String mac, String uid, int type, byte[] msg,
            DTIOperateCallback callback){
    	DtCloudManager.checkInit();
        DtCloudManager.checkPackageValid();
        DtCloudManager.checkNullCallBack(callback);
        // Route choice: no state or offline gives onFail with -1. Near-online goes by TCP with the
        // reply as the result. Any other online state goes through MQTT.
        DeviceState deviceState = DeviceStateManager.getInstance().getDevicesState(mac);
    	if(deviceState != null && deviceState.isOnline()){
    		if(deviceState.isNearOnline()){
    			// The caller's type is passed through. Only ProtocolType.DEVICE_COMMAND gets the
    			// uid prefix added in sendNearMsg.
    			sendNearMsg(mac, uid, deviceState.getIp(), type, msg, callback);
    		}else{
    			// On the remote path the callback reports the hand-over to the MQTT channel.
    			sendRemoteMsg(mac, uid, type, msg);
    			// Called right after the intent is sent, with null data. The device's answer
    			// arrives later through the message callbacks.
    			callback.onSuccess(null, 0);
    		}
    	}else{
    		callback.onFail(null, -1, "设备不在线");
    	}
    }

    /**
     * 发送设备新的命令消息
     * @param mac       设备MAC
     * @param uid       发送消息用户id
     * @param msg       消息内容
     * @param callback
     */
    public static void sendMessage(String mac, String uid, byte[] msg,
            DTIOperateCallback callback){
    	DtCloudManager.checkInit();
        DtCloudManager.checkPackageValid();
        DtCloudManager.checkNullCallBack(callback);
        DeviceState deviceState = DeviceStateManager.getInstance().getDevicesState(mac);
    	if(deviceState != null && deviceState.isOnline()){
    		if(deviceState.isNearOnline()){
    			sendNearMsg(mac, uid, deviceState.getIp(), msg, callback);
    		}else{
    			// sendMessage always uses ProtocolType.DEVICE_COMMAND, so the uid prefix is added
    			// on both routes.
    			sendRemoteMsg(mac, uid, ProtocolType.DEVICE_COMMAND, msg);
    			callback.onSuccess(null, 0);
    		}
    	}else{
    		callback.onFail(null, -1, "设备不在线");
    	}
    }

    
    /**
     * Sends one framed TCP packet to the device's IP. For ProtocolType.DEVICE_COMMAND the body is
     * the uid parameter prefix followed by msg.
     */
    private static void sendNearMsg(String mac, String uid, String ip, int type, byte[] msg,
    		final DTIOperateCallback callback){
    	byte[] sendMsgBytes = msg;
		if(type == ProtocolType.DEVICE_COMMAND){
			byte[] uidBytes = uid.getBytes();
		    // Length field is the uid byte count plus 2, kept as two hex digits. Example: uid
		    // "abc" has 3 bytes, so l is 5, lengTotal is "005" and user_length is "05". For l of
		    // 256 or more only the last two digits stay, so 256 gives "00".
		    int l = uidBytes.length + 2;
		    String lengTotal = "00" + Integer.toHexString(l);
		    String user_length = lengTotal.substring(lengTotal.length() - 2);
		    String user_title = "01";
		    String userHex = BinaryUtils.bytesToHexString(uidBytes);
		    
		    // The prefix is hex text turned into bytes, not raw binary. For "abc" it is
		    // "0501616263", which is 10 bytes. In general it is 2n+4 bytes for an n-byte uid.
		    byte[] userParamByte = (user_length + user_title + userHex).getBytes();
		    int userParamLength = userParamByte.length;
		    byte[] all = new byte[msg.length + userParamLength];
		    System.arraycopy(userParamByte, 0, all, 0, userParamByte.length);
		    // msg follows the prefix unchanged, so the body is prefix then command.
		    System.arraycopy(msg, 0, all, userParamLength, msg.length);
		    sendMsgBytes = all;
		}
		TcpPacket packet = new TcpPacket();
		// The protocol type is narrowed to short for the packet header, so values above 32767
		// wrap.
		packet.mProtocolType = (short) type;
		packet.mBodyBytes = sendMsgBytes;
		byte[] contentBuff = packet.WrapPacketData();
		// The reply string becomes onSuccess data. A TcpClient error code becomes the onFail flag,
		// with no message.
		TcpClient.getInstance().send(mac, ip, contentBuff, 
				new TcpClient.SendListener() {
					@Override
					public void onReceiveData(String mac, String data) {
						callback.onSuccess(data, 0);
					}
					
					@Override
					public void onSendError(int error) {
						callback.onFail(null, error, null);
					}
				});
    }
    
    private static void sendNearMsg(String mac, String uid, String ip, byte[] msg,
    		final DTIOperateCallback callback){
    	// Overload that always sends as ProtocolType.DEVICE_COMMAND.
    	sendNearMsg(mac, uid, ip, ProtocolType.DEVICE_COMMAND, msg, callback);
    }
   
    private static void sendRemoteMsg(String mac, String uid, int type, byte[] msg){
    	// Builds the same uid prefix as sendNearMsg for ProtocolType.DEVICE_COMMAND. Other types
    	// are published unchanged. No callback is involved here.
    	byte[] sendMsgBytes = msg;
		if(type == ProtocolType.DEVICE_COMMAND){
			byte[] uidBytes = uid.getBytes();
		    int l = uidBytes.length + 2;
		    String lengTotal = "00" + Integer.toHexString(l);
		    String user_length = lengTotal.substring(lengTotal.length() - 2);
		    String user_title = "01";
		    String userHex = BinaryUtils.bytesToHexString(uidBytes);
		    
		    byte[] userParamByte = (user_length + user_title + userHex).getBytes();
		    int userParamLength = userParamByte.length;
		    byte[] all = new byte[msg.length + userParamLength];
		    System.arraycopy(userParamByte, 0, all, 0, userParamByte.length);
		    System.arraycopy(msg, 0, all, userParamLength, msg.length);
		    sendMsgBytes = all;
		}
		Intent service = new Intent(DtCloudManager.getApplicationContex(),
				MQTTService.class);
		// Type 104 is the code this method uses for publishing. The payload goes to MQTTService;
		// the device's answer comes back on its up topic to the message callbacks.
		service.putExtra("extra_key_type", 104);
		service.putExtra("extra_key_mac", mac);
		service.putExtra("extra_key_publish_data", sendMsgBytes);
		DtCloudManager.getApplicationContex().startService(service);
    }
    
    public static void getAccounts(String mac, String uid, DTIOperateCallback callback){
    	DtCloudManager.checkInit();
        DtCloudManager.checkPackageValid();
        DtCloudManager.checkNullCallBack(callback);
        // A null uid falls back to Constants.DEFAULT_USER before it goes into the account command.
        uid = (uid == null ? Constants.DEFAULT_USER : uid);
        DeviceState deviceState = DeviceStateManager.getInstance().getDevicesState(mac);
    	// Accounts are read only over local TCP. A remote-only device fails with -2 and is not
    	// tried through MQTT.
    	if(deviceState != null && deviceState.isNearOnline()){
    		String accountCmd = TcpCmdSet.getDeviceAccountCmd(uid);
    		// ProtocolType.GET_ACCOUNT is not DEVICE_COMMAND, so sendNearMsg adds no prefix. The
    		// uid travels inside the command built by TcpCmdSet.
    		sendNearMsg(mac, uid, deviceState.getIp(), ProtocolType.GET_ACCOUNT, accountCmd.toString().getBytes(), 
    				new DTIOperateCallback() {
    					
    					@Override
    					public void onSuccess(Object arg, int flag) {
    						// arg is the reply string from TcpClient, parsed into a
    						// DTAccountListResult before it reaches the caller.
    						DTAccountListResult result = DTAccountListResult.instance(arg.toString());
    						callback.onSuccess(result, 0);
    					}
    					
    					@Override
    					public void onFail(Object arg, int flag, String arg2) {
    						// The TcpClient error code is kept as the flag. The message is
    						// replaced with a fixed text.
    						callback.onFail(null, flag, "执行错误");
    					}
    				});
    	}else{
    		callback.onFail(null, -2, "设备近场不在线");
    	}
    }
    
    public static void deleteAccounts(String mac, String uid, String account, DTIOperateCallback callback){
    	DtCloudManager.checkInit();
        DtCloudManager.checkPackageValid();
        DtCloudManager.checkNullCallBack(callback);
        uid = (uid == null ? Constants.DEFAULT_USER : uid);
        DeviceState deviceState = DeviceStateManager.getInstance().getDevicesState(mac);
    	if(deviceState != null && deviceState.isNearOnline()){
    		String deleteAccountCmd = TcpCmdSet.getDeleteAccountCmd(uid, account);
    		// Same route as getAccounts, with ProtocolType.DELETE_ACCOUNT and a command carrying
    		// both uid and account.
    		sendNearMsg(mac, uid, deviceState.getIp(), ProtocolType.DELETE_ACCOUNT, deleteAccountCmd.toString().getBytes(), 
    				new DTIOperateCallback() {
    					
    					@Override
    					public void onSuccess(Object arg, int flag) {
    						// The reply string is parsed into a DTAccountDeleteResult for the
    						// caller.
    						DTAccountDeleteResult result = DTAccountDeleteResult.instance(arg.toString());
    						callback.onSuccess(result, 0);
    					}
    					
    					@Override
    					public void onFail(Object arg, int flag, String arg2) {
    						callback.onFail(null, flag, "执行错误");
    					}
    				});
    	}else{
    		callback.onFail(null, -2, "设备近场不在线");
    	}
    }
    
    /**
     * 发送固件版本检测报文（type 为 2 时发送固件升级报文）
     */
    public static void firmwareUpgrade(final String mac, String uid, int type, 
    		final DTIOperateCallback callback){
    	DtCloudManager.checkInit();
        DtCloudManager.checkPackageValid();
        DtCloudManager.checkNullCallBack(callback);
        uid = (uid == null ? Constants.DEFAULT_USER : uid);
        DeviceState deviceState = DeviceStateManager.getInstance().getDevicesState(mac);
        if(deviceState != null && deviceState.isNearOnline()){
    		String firmwareCmd = TcpCmdSet.getFirmwareCheckCmd(uid);
    		// Only type 2 selects the upgrade command and protocol. Any other value runs a version
    		// check.
    		if(type == 2){
    			firmwareCmd = TcpCmdSet.getFirmwareUpgradeCmd(uid);
    		}
    		int protocol = ProtocolType.FIRMWARE_CHECK;
    		if(type == 2){
    			protocol = ProtocolType.FIRMWARE_UPGRAD;
    		}
    		TcpPacket packet = new TcpPacket();
    		packet.mProtocolType = (short) protocol;
    		packet.mBodyBytes = firmwareCmd.toString().getBytes();
    		byte[] buff = packet.WrapPacketData();
    		// Built and sent directly rather than through sendNearMsg, so no uid prefix is added
    		// to the body.
    		TcpClient.getInstance().send(mac, deviceState.getIp(), buff, new TcpClient.SendListener() {
    			@Override
    			public void onSendError(int error) {
    				callback.onFail("执行错误", error, null);
    			}
    			@Override
    			public void onReceiveData(String mac, String data) {
    				// type is also passed to the parser, so the same reply is read according to
    				// the mode.
    				DTFirmwareUpgradeResult result = DTFirmwareUpgradeResult.instance(data, type);
    				if(type == 2){
						// 3、4 视为升级成功
						if(result.getResult() == 3
								|| result.getResult() == 4){
							callback.onSuccess(result, 0);
						}else{
							// Any other upgrade result is reported through onFail, with the result
							// value as the flag.
							callback.onFail("固件下载失败", result.getResult(), null);
						}
					}else{
    					// A version check reports onSuccess whatever result the device returns.
    					callback.onSuccess(result, 0);
    				}
    			}
    		});
    	}else{
    		// Unlike the account calls, this one puts the message in the first argument and leaves
    		// the third null.
    		callback.onFail("设备近场不在线", -2, null);
    	}
    }
    
    /**
     * 开始设备搜索
     */
    public static void startSearchDevice(final int deviveType, final DTIDeviceConnectCallback callback) {
    	// Stops and drops any earlier search first, so only the newest search's callback receives
    	// devices.
    	stopSearchDevice();
    	mDeviceSearchBroadcast = new DeviceSearchBroadcast("100");
    	mDeviceSearchBroadcast.setCallback(new IDeviceSearchCallback() {
			@Override
			public void onReceiveDevice(BroadcastDeviceInfo deviceBasicInfo) {
				String type = deviceBasicInfo.getType();
				System.out.println("onSearch type=" + type +", mac=" + deviceBasicInfo.getMac());
				// deviveType 0 accepts every device. Otherwise the type string must equal
				// deviveType in decimal. onSuccess fires for each matching broadcast this callback
				// receives.
				if(deviveType == 0 || (!StringUtils.isEmpty(type)
                        && type.equals("" + deviveType))){
					DTConnectedDevice scanDevice = new DTConnectedDevice();
					scanDevice.setMac(deviceBasicInfo.getMac());
					// No binding happens during a search, so dataId is "0" and no device id is
					// set.
					scanDevice.setDataId("0");
					scanDevice.setModuleIp(deviceBasicInfo.getModuleIp());
					scanDevice.setType(deviceBasicInfo.getType());
					callback.onSuccess(scanDevice);
				}
			}
		});
    	mDeviceSearchBroadcast.startSearchDevice();
    }
    
    public static void stopSearchDevice(){
    	if (mDeviceSearchBroadcast != null) {
    		mDeviceSearchBroadcast.stopSearchDevice();
    		// Cleared so that a repeated stop does nothing and a new search builds a fresh
    		// broadcaster.
    		mDeviceSearchBroadcast = null;
        }
    }
}
