/*
 * Samples the microphone at 8000 Hz, 16-bit PCM on a background thread and reports a decibel level
 * to an AudioToolInterFace about every 350 ms. startAudioRecord builds and checks the recorder and
 * sets isGetVoiceRun. The thread loops until stop() clears that flag or mAudioRecord no longer
 * refers to its recorder, then stops and releases the recorder itself.
 */
package com.brilevan.ucanwell.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

public class AudioRecordTool {

	private static final String TAG = "AudioRecord";

	AudioRecord mAudioRecord;
	boolean isGetVoiceRun;
	AudioToolInterFace audioToolInterFace;
	/**
	 * Used only as the object for the timed 350 ms wait between readings.
	 */
	Object mLock = new Object();

	/** 指定采样率 */
	static final int SAMPLE_RATE_IN_HZ = 8000;
	/** 指定缓冲区大小。调用AudioRecord类的getMinBufferSize方法可以获得。 */
	static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(
			SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_IN_DEFAULT,
			AudioFormat.ENCODING_PCM_16BIT);

	public AudioRecordTool(AudioToolInterFace audioToolInterFace) {
		this.audioToolInterFace = audioToolInterFace;
	}

	/**
	 * 开始测量分贝数值
	 */
	public void startAudioRecord() {
		// Refuses a second start while a loop is still running.
		if (isGetVoiceRun) {
			Log.e(TAG, "还在录着呢");
			return;
		}

		/** 创建AudioRecord对象 */
		mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
				SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_IN_DEFAULT,
				AudioFormat.ENCODING_PCM_16BIT, BUFFER_SIZE);

		if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
			Log.e("sound", "mAudioRecord初始化失败");
			mAudioRecord.release();
			mAudioRecord = null;
			return;
		}
		isGetVoiceRun = true;
		// Captured so the thread works on its own recorder and exits if the field is later
		// replaced.
		final AudioRecord record = mAudioRecord;

		new Thread(new Runnable() {

			@Override
			public void run() {
				record.startRecording();
				short[] buffer = new short[BUFFER_SIZE];
				while (isGetVoiceRun && mAudioRecord == record) {
					int r = record.read(buffer, 0, BUFFER_SIZE);
					long v = 0;
					/** 将 buffer 内容取出，进行平方和运算 */
					for (int i = 0; i < buffer.length; i++) {
						// Squares every buffer entry, including any beyond the r samples just
						// read; for example, a sample of 100 adds 10000.
						v += buffer[i] * buffer[i];
					}
					/** 平方和除以数据总长度，得到音量大小。 */
					double db = 10 * Math.log10(v / (double) r);
					// The callback runs on this recording thread, not the UI thread.
					audioToolInterFace.notifyVoiceDB(db);
					synchronized (mLock) {
						try {
							mLock.wait(350);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				record.stop();
				record.release();
				// Clears the field only if no newer recorder has taken it over.
				if (mAudioRecord == record) {
					mAudioRecord = null;
				}
			}
		}).start();

	}

	public void stop() {
		isGetVoiceRun = false;
	}
}
