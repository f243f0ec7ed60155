package com.evriza.ermin.android.sdk;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checks the signature of an incoming Ermin message.
 * 
 * <p>
 * Scheme: the signature is the MD5 digest of the UTF-8 bytes of the payload followed by
 * {@link ErminUtils#API_ID}, written as 32 lower-case hexadecimal digits. A message without
 * payload or signature does not check.
 * </p>
 */
final class SignatureVerifier {

	private SignatureVerifier() {
	}

	static boolean verify(String payload, String signature) {
		if (payload == null || signature == null)
			return false;
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					(payload + ErminUtils.API_ID).getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
				hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			return hex.toString().equals(signature);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			// Will never happen: UTF-8 is builtin
			throw new RuntimeException(e);
		}
	}
}
