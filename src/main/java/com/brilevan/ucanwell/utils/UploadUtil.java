/*
 * Sends one file and optional text fields as a multipart/form-data POST, starting a new thread per
 * call. uploadFile checks that the file exists, then toUploadFile writes the text parts, the file
 * part and the closing boundary, and reads the reply. Progress and the result go to the one
 * listener held by the shared singleton, and the callbacks run on the upload thread, not the main
 * thread.
 */
package com.brilevan.ucanwell.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

/**
 * 以 multipart/form-data 上传一个文件和若干文本字段（后台线程），进度和结果经监听器回调。
 */
public class UploadUtil {

	/** 上传成功，message 为服务器应答正文 */
	public static final int UPLOAD_SUCCESS_CODE = 1;
	/** 文件不存在 */
	public static final int UPLOAD_FILE_NOT_EXISTS_CODE = 2;
	/** 上传失败（网络或服务器错误） */
	public static final int UPLOAD_SERVER_ERROR_CODE = 4;

	private static final String LINE_END = "\r\n";
	private static final String PREFIX = "--";

	private static UploadUtil uploadUtil;

	private OnUploadProcessListener onUploadProcessListener;

	/**
	 * onUploadDone receives one of the UPLOAD_* codes; initUpload gets the total file length
	 * before any file bytes are sent, then onUploadProcess gets the running byte count after each
	 * chunk.
	 */
	public interface OnUploadProcessListener {
		void onUploadDone(int responseCode, String message);

		void onUploadProcess(long uploadSize);

		void initUpload(long fileSize);
	}

	public static synchronized UploadUtil getInstance() {
		if (uploadUtil == null) {
			uploadUtil = new UploadUtil();
		}
		return uploadUtil;
	}

	public void setOnUploadProcessListener(OnUploadProcessListener listener) {
		this.onUploadProcessListener = listener;
	}

	public void uploadFile(final File file, final String fileKey, final String requestURL,
			final Map<String, String> param) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (file == null || !file.exists()) {
					sendMessage(UPLOAD_FILE_NOT_EXISTS_CODE, "文件不存在");
					return;
				}
				toUploadFile(file, fileKey, requestURL, param);
			}
		}).start();
	}

	private void toUploadFile(File file, String fileKey, String requestURL, Map<String, String> param) {
		// A random UUID is the boundary; the Content-Type header, every part and the terminator
		// must all use this same value.
		String boundary = UUID.randomUUID().toString();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(requestURL).openConnection();
			conn.setReadTimeout(30000);
			conn.setConnectTimeout(30000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Charset", "utf-8");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			if (param != null) {
				for (Map.Entry<String, String> entry : param.entrySet()) {
					StringBuilder sb = new StringBuilder();
					sb.append(PREFIX).append(boundary).append(LINE_END);
					sb.append("Content-Disposition: form-data; name=\"").append(entry.getKey()).append("\"")
							.append(LINE_END).append(LINE_END);
					sb.append(entry.getValue()).append(LINE_END);
					out.write(sb.toString().getBytes("UTF-8"));
				}
			}
			StringBuilder head = new StringBuilder();
			head.append(PREFIX).append(boundary).append(LINE_END);
			head.append("Content-Disposition: form-data; name=\"").append(fileKey).append("\"; filename=\"")
					.append(file.getName()).append("\"").append(LINE_END);
			head.append("Content-Type: application/octet-stream").append(LINE_END).append(LINE_END);
			out.write(head.toString().getBytes("UTF-8"));

			if (onUploadProcessListener != null) {
				onUploadProcessListener.initUpload(file.length());
			}
			InputStream is = new FileInputStream(file);
			byte[] bytes = new byte[1024];
			int len;
			long curLen = 0;
			try {
				// Example: a 2500-byte file yields progress callbacks of 1024, 2048 and 2500.
				while ((len = is.read(bytes)) != -1) {
					curLen += len;
					out.write(bytes, 0, len);
					if (onUploadProcessListener != null) {
						onUploadProcessListener.onUploadProcess(curLen);
					}
				}
			} finally {
				is.close();
			}
			// The CRLF ends the file part; the boundary followed by "--" marks the end of the
			// body.
			out.write(LINE_END.getBytes());
			out.write((PREFIX + boundary + PREFIX + LINE_END).getBytes());
			out.flush();

			// getResponseCode completes the request and blocks until the status arrives, bounded
			// by the 30 s timeouts.
			int res = conn.getResponseCode();
			// Only status 200 counts as success; any other code, including other 2xx codes, is
			// reported as a server error.
			if (res == 200) {
				InputStream input = conn.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				while ((len = input.read(bytes)) != -1) {
					body.write(bytes, 0, len);
				}
				input.close();
				sendMessage(UPLOAD_SUCCESS_CODE, body.toString("UTF-8"));
			} else {
				sendMessage(UPLOAD_SERVER_ERROR_CODE, "上传失败：code=" + res);
			}
		} catch (Exception e) {
			sendMessage(UPLOAD_SERVER_ERROR_CODE, "上传失败：error=" + e.getMessage());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void sendMessage(int responseCode, String message) {
		if (onUploadProcessListener != null) {
			onUploadProcessListener.onUploadDone(responseCode, message);
		}
	}
}
