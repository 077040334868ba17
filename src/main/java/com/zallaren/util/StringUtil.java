package com.zallaren.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Text helpers, and the cipher of the socket frames and the log lines: AES-GCM, a fresh IV in
 * front of each cipher text, all of it Base64.
 */
public class StringUtil {

	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final SecretKeySpec KEY = new SecretKeySpec(
			Base64.getDecoder().decode("vUJgek9ebsj+FwZF4Ru59A=="), "AES");
	private static final SecureRandom RANDOM = new SecureRandom();

	public static boolean isEmpty(String str) {
		return str == null || str.trim().isEmpty();
	}

	/**
	 * @return true when the text parses as a JSON object
	 */
	public static boolean isJson(String str) {
		try {
			new JSONObject(str);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Takes line breaks out, so that one message stays one log line.
	 */
	public static String sanitize(String str) {
		if (str == null) {
			return null;
		}
		return str.replace('\r', ' ').replace('\n', ' ');
	}

	/**
	 * @return the Base64 cipher text, or null when the text is null or the cipher fails
	 */
	public static String encrypt(String plainText) {
		if (plainText == null) {
			return null;
		}
		try {
			byte[] iv = new byte[IV_LENGTH];
			RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, KEY, new GCMParameterSpec(TAG_BITS, iv));
			byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length)
					.put(iv).put(encrypted).array());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * @return the plain text, or null when the text is not cipher text of {@link #encrypt}
	 */
	public static String decrypt(String cipherText) {
		if (cipherText == null) {
			return null;
		}
		try {
			byte[] data = Base64.getDecoder().decode(cipherText.trim());
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, KEY, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
			return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Base64 decoding to UTF-8 text.
	 */
	public static String decode(String base64) {
		return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
	}

	/**
	 * The plain text of a stored value, as {@link #decrypt} gives it.
	 */
	public static String toPlainText(String cipherText) {
		return decrypt(cipherText);
	}

	public static String appendSuffix(String key, String suffix) {
		return key + suffix;
	}
}
