/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding, using the caller's
 * key and the same initialization vector in both directions. encrypt returns Base64 text without
 * line breaks, while decrypt takes and returns raw bytes. Both methods write byte dumps through
 * Logger only when its level field equals 2.
 */
package com.wellevik.lib.util;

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

public class AesCipher {

	/**
	 * Both methods build their IvParameterSpec from this one 16-byte array, which is what lets
	 * decrypt reverse encrypt.
	 */
	private static byte[] IV = { 0x43, 0x6D, 0x22, (byte) 0x9A, 0x22,
			(byte) 0xF8, (byte) 0xCF, (byte) 0xFE, 0x15,	0x21, 0x0B, 0x38, 0x01, (byte) 0xA7,
			(byte) 0xFC, 0x0E };

	public static String encrypt(byte[] src, byte[] key)
			throws UnsupportedEncodingException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException,
			BadPaddingException {
		IvParameterSpec iv = new IvParameterSpec(IV);

		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
		byte[] encode = cipher.doFinal(src);
		if (Logger.mLogLevel == 2) {
			for (byte b : encode )
				Logger.d(AesCipher.class, "Encode >>>" + formatByte(b));
			Logger.d(AesCipher.class, "Encode >>>" + Base64.encodeToString(encode, Base64.NO_WRAP));
		}

		return Base64.encodeToString(encode, Base64.NO_WRAP);
	}

	/**
	 * Formats one byte as 0x, two uppercase hex digits and a trailing space, so (byte) 0xA7 gives
	 * "0xA7 ".
	 */
	private static String formatByte(byte b) {
		String sOutput = "";
		sOutput += String.format("0x%02X ", b);
		return sOutput;
	}

	/**
	 * Expects the raw ciphertext, so a string from encrypt must be Base64-decoded before it is
	 * passed in.
	 */
	public static byte[] decrypt(byte[] src, byte[] key)
			throws UnsupportedEncodingException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException,
			InvalidAlgorithmParameterException, IllegalBlockSizeException,
			BadPaddingException {
		IvParameterSpec iv = new IvParameterSpec(IV);

		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");

		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);

		if (Logger.mLogLevel == 2) {
			int qq = 0;
			for (byte c : src)
				Logger.d(AesCipher.class, "" + qq++ + " : " + formatByte(c));
		}

		// A wrong key or corrupted input usually ends in BadPaddingException here, and an input
		// length not a multiple of 16 in IllegalBlockSizeException.
		return cipher.doFinal(src);
	}
}
