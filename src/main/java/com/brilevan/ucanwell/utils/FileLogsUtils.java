/*
 * Appends log lines to debug.log in a /ucanwell/log directory through a producer-consumer queue.
 * putLog formats a line and enqueues it from any thread. A single writer thread, started when the
 * singleton is built, takes lines from the queue, appends each one with CRLF and flushes it. If
 * the writer ends on an exception, the instance is cleared so the next getInstance builds a fresh
 * queue and thread.
 */
package com.brilevan.ucanwell.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 日志文件工具类
 */
public class FileLogsUtils {

	private static final String LOG_FILE_NAME = "debug.log";
	private static FileLogsUtils mInstance = null;
	private LinkedBlockingQueue<String> mLogQueue;
	private LogWriterThread mWriterThread;

	private FileLogsUtils() {
		mLogQueue = new LinkedBlockingQueue<String>();
		mWriterThread = new LogWriterThread();
		mWriterThread.start();
	}

	public static FileLogsUtils getInstance() {
		if (mInstance == null) {
			synchronized (FileLogsUtils.class) {
				if (mInstance == null) {
					mInstance = new FileLogsUtils();
				}
			}
		}
		return mInstance;
	}

	public void putLog(String tag, String msg) {
		try {
			// Produces lines such as "----------<time>----------TAG----------msg".
			String log = "----------" + DateUtil.getDataTimeString()
					+ "----------" + tag + "----------" + msg;
			// The queue is unbounded, so add never blocks the caller.
			mLogQueue.add(log);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	// 这个线程获取日志队列中的日志，并将日志写入日志文件
	private class LogWriterThread extends Thread {
		@Override
		public void run() {
			try {
				File dir = FileUtil.createFileDir("/ucanwell/log");
				String logPath = dir.getAbsolutePath() + File.separator
						+ LOG_FILE_NAME;
				File logFile = new File(logPath);
				if (!logFile.exists()) {
					logFile.createNewFile();
				}
				// Append mode keeps entries from earlier runs.
				FileWriter fw = new FileWriter(logFile, true);
				PrintWriter pw = new PrintWriter(fw);
				while (true) {
					// take blocks until a line arrives, so the thread idles while nothing is
					// logged.
					String log = mLogQueue.take();
					pw.print(log);
					pw.print("\r\n");
					// Flushing after each line keeps entries on disk if the process dies.
					pw.flush();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mInstance = null;
		}
	}
}
