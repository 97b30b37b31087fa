/*
 * Reads command strings stored encrypted in JSON asset files, picks one by position and decrypts
 * it with AESUtil. Each per-type helper passes its fixed asset path to getCmdJson.
 */
package com.eltezo.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.JsonReader;

import com.brilevan.ucanwell.utils.Debugger;
import com.eltezo.ir.etutil.AESUtil;

import java.io.IOException;
import java.io.InputStreamReader;

public class CmdReadUtils {
    public static String getAirCmd(Context context, int position) {
    	return getCmdJson(context, "ir/data/BasicAirCondition.json", position);
    }

    public static String getTvCmd(Context context, int position) {
		return getCmdJson(context, "ir/data/BasicTelevision.json", position);
    }

    public static String getDvdCmd(Context context, int position) {
        return getCmdJson(context, "ir/data/BasicDvd.json", position);
    }

    /**
     * Returns the decrypted cmd at index. It returns an empty string when the index is negative or
     * past the last cmd, when the asset cannot be opened, when the JSON is not an array of
     * objects, or when decryption throws. Every Throwable is caught and printed.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static String getCmdJson(Context context, String fileName, int index) {
        JsonReader jr = null;
        try {
        	AssetManager am = context.getAssets();
            jr = new JsonReader(new InputStreamReader(am.open(fileName)));  
            // i counts cmd fields in document order, not objects. An object without cmd does not
            // advance it, so for [{"cmd":A},{"x":1},{"cmd":B}] index 1 returns B decrypted.
            int i = 0;
            jr.beginArray();//[  
            while(jr.hasNext())  
            {  
            	jr.beginObject();//{  
                while(jr.hasNext())  
                {  
                    String name = jr.nextName();//解析名字
                    if(name.equals("cmd")){
	                    String value = jr.nextString();//解析值 
	                    if(i == index){
	                    	String cmd = AESUtil.decrypt(value);
	                    	Debugger.logD("readJson", "i="+i+", name="+name+", value="+cmd);
	                    	return cmd;
	                    }
	                    i++;
                    } else {
                    	jr.skipValue();//忽略值
                    }
                }  
                jr.endObject();//}  
            }  
            jr.endArray();//]
            jr.close(); 
        } catch (Throwable e) {
        	e.printStackTrace();
        } finally {
            // Closing the JsonReader also closes the asset stream beneath it, on the early return
            // and on the failure paths alike.
            if (jr != null) {
                try {
                    jr.close();
                } catch (IOException ignored) {
                }
            }
        }
        return "";
    }
}
