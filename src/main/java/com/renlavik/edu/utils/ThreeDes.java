/*
 * Encrypts GB2312 text with triple DES in CBC mode, and renders bytes as lowercase hex, two digits
 * per byte.
 */
package com.renlavik.edu.utils;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * 3DES加密 (DESede/CBC/PKCS5Padding)，文本按GB2312编码
 */
public class ThreeDes {

	public static byte[] encryptMode(String iv, String key, String text) throws UnsupportedEncodingException {
		try {
			Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
			// The key must give at least 24 bytes and the IV exactly 8 bytes in GB2312; otherwise
			// the resulting security exception surfaces as IllegalStateException.
			cipher.init(Cipher.ENCRYPT_MODE,
					SecretKeyFactory.getInstance("DESede").generateSecret(new DESedeKeySpec(key.getBytes("GB2312"))),
					new IvParameterSpec(iv.getBytes("GB2312")));
			// Output is padded to whole 8-byte blocks: 5 text bytes give 8 bytes, and 8 text bytes
			// give 16.
			return cipher.doFinal(text.getBytes("GB2312"));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String encodeHex(byte[] data) {
		StringBuilder hex = new StringBuilder();
		for (byte b : data) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
