/*
 * Encrypts and decrypts short text fields with AES in CBC mode, using a fixed key and IV held in
 * the class. AES_Encode turns a string into UTF-8 bytes, encrypts them and Base64-encodes the
 * result. AES_Decode undoes those steps in reverse order.
 */
package com.brilevan.ucanwell.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 与云端约定的字段编码（用户名、密码、网关账号）：AES/CBC/PKCS5Padding，
 * 32 字节密钥、16 字节 IV，UTF-8 文本，Base64（NO_WRAP）输出。云端用同一密钥。
 */
public class AES256Cipher {

	/**
	 * AES accepts keys of 16, 24 or 32 bytes, and 32 bytes gives AES-256. Any other length makes
	 * cipher.init throw InvalidKeyException.
	 */
	static final byte[] KEY = "ucanwell-cloud-field-key-32bytes".getBytes();

	/**
	 * CBC needs an IV of exactly 16 bytes. Any other length makes init throw
	 * InvalidAlgorithmParameterException.
	 */
	static final byte[] IV = "ucanwell-iv-16by".getBytes();

	public static String AES_Encode(String str) throws UnsupportedEncodingException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException,
			IllegalBlockSizeException, BadPaddingException {
		// A new Cipher is created on each call, so the static methods share no cipher state
		// between callers.
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
		// PKCS5 padding rounds up to the next 16-byte block. A 5-byte input gives 16 bytes (24
		// Base64 characters), and a 16-byte input gives 32 bytes (44 characters).
		byte[] encrypted = cipher.doFinal(str.getBytes("UTF-8"));
		return Base64.encodeToString(encrypted, Base64.NO_WRAP);
	}

	public static String AES_Decode(String str) throws UnsupportedEncodingException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException,
			IllegalBlockSizeException, BadPaddingException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
		// The input must be the NO_WRAP Base64 of a whole number of 16-byte blocks, or doFinal
		// throws IllegalBlockSizeException. A wrong key or damaged data usually ends in
		// BadPaddingException.
		byte[] decoded = Base64.decode(str, Base64.NO_WRAP);
		return new String(cipher.doFinal(decoded), "UTF-8");
	}
}
