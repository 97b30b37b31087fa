/*
 * Saves, checks and clears a gesture lock as the SHA-1 digest of its cell sequence, kept in a file
 * under the app's files directory. Instances hold only the file path, so any number may be
 * created, and the file's length is what marks a pattern as set.
 */
package com.brilevan.ucanwell.view;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

/**
 * 手势密码：把手势（依次经过的格子编号 0~8，按行从左上角数起）的 SHA-1 摘要存在
 * 应用私有目录的文件里，不保存手势本身。
 */
public class LockPatternUtils {

	private static final String LOCK_PATTERN_FILE = "gesture.key";

	private final File mPatternFile;

	/**
	 * 手势保存在文件里，不持有状态，每次按当前应用的目录创建。
	 */
	public static LockPatternUtils getInstance(Context context) {
		return new LockPatternUtils(context);
	}

	private LockPatternUtils(Context context) {
		mPatternFile = new File(context.getFilesDir(), LOCK_PATTERN_FILE);
	}

	/**
	 * 是否设置了手势密码。
	 */
	public boolean savedPatternExists() {
		// A missing file has length 0, so this is false both before any save and after clearLock.
		return mPatternFile.length() > 0;
	}

	/**
	 * 保存手势；为空时清除手势密码。
	 */
	public boolean saveLockPattern(List<Integer> pattern) {
		if (pattern == null || pattern.isEmpty()) {
			mPatternFile.delete();
			return true;
		}
		try {
			FileOutputStream out = new FileOutputStream(mPatternFile);
			try {
				out.write(patternToHash(pattern));
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 画出的手势是否与保存的一致。
	 */
	public boolean checkPattern(List<Integer> pattern) {
		if (pattern == null || !savedPatternExists()) {
			return false;
		}
		// Reads the whole file, looping because read may return fewer bytes than asked; an early
		// end of stream counts as a mismatch.
		byte[] stored = new byte[(int) mPatternFile.length()];
		try {
			FileInputStream in = new FileInputStream(mPatternFile);
			try {
				int read = 0;
				while (read < stored.length) {
					int n = in.read(stored, read, stored.length - read);
					if (n < 0) {
						return false;
					}
					read += n;
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return false;
		}
		return Arrays.equals(stored, patternToHash(pattern));
	}

	/**
	 * 清除手势密码。
	 */
	public void clearLock() {
		saveLockPattern(null);
	}

	private static byte[] patternToHash(List<Integer> pattern) {
		byte[] bytes = new byte[pattern.size()];
		for (int i = 0; i < bytes.length; i++) {
			// Each cell index becomes one byte, so order matters: 0,1,2 and 2,1,0 give different
			// digests.
			bytes[i] = (byte) (int) pattern.get(i);
		}
		try {
			return MessageDigest.getInstance("SHA-1").digest(bytes);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
