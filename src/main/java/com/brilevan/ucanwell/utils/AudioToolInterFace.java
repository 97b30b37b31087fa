/*
 * Callback that receives each decibel reading from AudioRecordTool's recording thread.
 */
package com.brilevan.ucanwell.utils;

public interface AudioToolInterFace {
	public void notifyVoiceDB(double db);
}
