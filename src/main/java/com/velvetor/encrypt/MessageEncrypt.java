package com.velvetor.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The SMS-call protocol's encoding: AES with a 128-bit key taken from the SHA-256 of the key text,
 * the cipher text written as upper-case hex so that it fits an SMS.
 */
public class MessageEncrypt {
	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	public String encryptString(String text, String key) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, keyFor(key));
		byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (byte b : encrypted) {
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}

	public String decryptString(String hex, String key) throws Exception {
		byte[] encrypted = new byte[hex.length() / 2];
		for (int i = 0; i < encrypted.length; i++) {
			encrypted[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, keyFor(key));
		return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
	}

	private SecretKeySpec keyFor(String key) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		return new SecretKeySpec(digest, 0, 16, "AES");
	}
}
