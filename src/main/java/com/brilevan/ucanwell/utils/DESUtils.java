/*
 * Encrypts a string with DES in CBC mode under a fixed key and IV held in the class, and returns
 * Base64 text without line breaks.
 */
package com.brilevan.ucanwell.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * 本地保存密码用的 DES 加密（DES/CBC/PKCS5Padding，UTF-8，Base64 NO_WRAP 文本）
 */
public class DESUtils {

	static final byte[] KEY = "ucwlocal".getBytes();

	static final byte[] IV = "ucwl-iv8".getBytes();

	public static String encrypt(String str) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE,
				SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(KEY)),
				new IvParameterSpec(IV));
		// Padding fills to the next 8-byte block, so a 5-byte input becomes 8 bytes, or 12 Base64
		// characters.
		return Base64.encodeToString(cipher.doFinal(str.getBytes("UTF-8")), Base64.NO_WRAP);
	}
}
