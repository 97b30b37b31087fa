/*
 * Tracks one device's connection state: MAC and IP, an on/off state, separate near and remote
 * online flags, timing values, a breathing-light flag, and a per-key map of JSON data for general
 * devices. Each access to the map locks on the map itself. Adding an entry whose "online" field is
 * 0 or 1 overwrites state, while setState prunes entries whose "online" value disagrees with the
 * new state. Near and remote flags start at -1 (unknown), so isOnline is false until one of them
 * is set to 1.
 */
package com.brilevan.ucanwell.zigbee.device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class DeviceState {
    public static final int STATE_ON = 1;
    public static final int STATE_OFF = 0;

    public static final int NEAR_STATE_ON = 1;
    public static final int NEAR_STATE_OFF = 0;
    public static final int NEAR_STATE_UNKNOWN = -1;

    public static final int REMOTE_STATE_ON = 1;
    public static final int REMOTE_STATE_OFF = 0;
    public static final int REMOTE_STATE_UNKNOWN = -1;
    public static final int BREATHING_LIGHT_ON = 1;
    public static final int BREATHING_LIGHT_OFF = 0;

    public static final int TIME_TYPE_ON = 1;
    public static final int TIME_TYPE_OFF = 0;

    private String mac;
    private int state;
    private int timeType;
    private long nearStateOnLastTime;
    private long time;
    /**
     * Starts unknown (-1) rather than off, so isRemoteOnline and isOnline stay false until a real
     * value arrives.
     */
    private int remoteState = REMOTE_STATE_UNKNOWN;
    private int nearState = NEAR_STATE_UNKNOWN;
    private String ip;

    private int breathingLight=BREATHING_LIGHT_OFF;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public int getState() {
        return state;
    }

    /**
     * Pruning runs after the assignment so it compares against the new value: e.g. setting 1
     * removes entries with "online" 0 and keeps entries that have no "online" field.
     */
    public void setState(int state) {
        this.state = state;
        //如果设备上线或者离线
        synGeneralDeviceData();
    }

    public int getTimeType() {
        return timeType;
    }

    public void setTimeType(int timeType) {
        this.timeType = timeType;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getRemoteState() {
        return remoteState;
    }

    public void setRemoteState(int remoteState) {
        this.remoteState = remoteState;
    }

    public int getNearState() {
        return nearState;
    }

    public void setNearState(int nearState) {
        this.nearState = nearState;
    }

    public boolean isNearOnline(){
        return nearState == NEAR_STATE_ON;
    }

    public boolean isRemoteOnline(){
        return remoteState == REMOTE_STATE_ON;
    }

    /**
     * Either path reporting 1 is enough; unknown (-1) counts the same as offline.
     */
    public boolean isOnline(){
        if(nearState == NEAR_STATE_ON || remoteState == REMOTE_STATE_ON){
            return true;
        }else{
            return false;
        }
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }


    public long getNearStateOnLastTime() {
        return nearStateOnLastTime;
    }

    public void setNearStateOnLastTime(long nearStateOnLastTime) {
        this.nearStateOnLastTime = nearStateOnLastTime;
    }

    public int getBreathingLight() {
        return breathingLight;
    }

    public void setBreathingLight(int breathingLight) {
        this.breathingLight = breathingLight;
    }

    //这里每个key代表一个模块及该模块的操作指令(比如开关门，窗帘的打开，暂停，关闭)
    //==================================下面代码区域代表通用设备的保存操作
    private HashMap<String,JSONObject> generalDeviceDataMap=new HashMap<>();

    /**
     * The lock covers only fetching the reference; the live map itself is returned, not a copy.
     */
    public HashMap<String, JSONObject> getGeneralDeviceDataMap() {
        synchronized (generalDeviceDataMap){
            return generalDeviceDataMap;
        }
    }

    /**
     * A null deviceData is ignored and an existing key is replaced. An "online" of 0 or 1 is
     * copied into state directly, without the pruning setState does, so other entries are left as
     * they are. Any other online value, e.g. -1, removes the entry just added. If reading "online"
     * throws, the stack trace is printed and the entry stays.
     */
    public void addGeneralDeviceData(String key, JSONObject deviceData) {
        synchronized (generalDeviceDataMap){
            if(deviceData!=null)
            {
               if(generalDeviceDataMap.containsKey(key)){
                   generalDeviceDataMap.remove(key);
               }
               generalDeviceDataMap.put(key,deviceData);

               try {
                   if(!deviceData.isNull("online"))
                   {
                       int onlineState= deviceData.getInt("online");
                       if(onlineState==1||onlineState==0){
                           state=onlineState;
                       }else{
                           generalDeviceDataMap.remove(key);
                       }
                   }
               }catch (Throwable e)
               {
                  e.printStackTrace();
               }

            }
        }
    }

    public void clearGeneralDeviceDataMap(){
        synchronized (generalDeviceDataMap){
             generalDeviceDataMap.clear();
        }
    }

    /**
     * Keys are collected first and removed after the loop, because removing from the map while
     * iterating its entry set would throw ConcurrentModificationException. Entries with no
     * "online" field, or whose value cannot be read, are kept.
     */
    private void synGeneralDeviceData(){
        synchronized (generalDeviceDataMap){
            Iterator<Map.Entry<String,JSONObject>> iter=generalDeviceDataMap.entrySet().iterator();
            ArrayList<String> removeKeyList=new ArrayList();
            while(iter.hasNext()){
                Map.Entry<String,JSONObject> entry=iter.next();
                String key=entry.getKey();
                JSONObject deviceData=entry.getValue();
                try {
                    if(!deviceData.isNull("online"))
                    {
                        int onlineState= deviceData.getInt("online");
                        if(onlineState!=this.state){
                            removeKeyList.add(key);
                        }
                    }
                }catch (Throwable e)
                {
                    e.printStackTrace();
                }

            }
            for(String key:removeKeyList){
                generalDeviceDataMap.remove(key);
            }
        }
    }

    private boolean hasOnlineDeviceData(){
        boolean hasOnlineState=false;
        synchronized (generalDeviceDataMap){
            Iterator<Map.Entry<String,JSONObject>> iter=generalDeviceDataMap.entrySet().iterator();
            ArrayList<String> removeKeyList=new ArrayList();
            while(iter.hasNext()){
                Map.Entry<String,JSONObject> entry=iter.next();
                String key=entry.getKey();
                JSONObject deviceData=entry.getValue();
                try {
                    if(deviceData.isNull("online"))
                    {
                        continue;
                    }
                    if(deviceData.getInt("online")==DeviceState.NEAR_STATE_UNKNOWN)
                    {
                        continue;
                    }
                }catch (Throwable e)
                {
                    e.printStackTrace();
                    continue;
                }
                hasOnlineState=true;
                break;
            }
        }
        return hasOnlineState;
    }
}
