package com.melsanor.vuelink.io;

/**
 * Base64 conversions of whole byte arrays and strings.
 */
public final class Base64 {

	private Base64() {
	}

	/** Returns the Base64 text of the bytes. */
	public static String encode(byte[] data) {
		// Standard alphabet with '=' padding and no line breaks.
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/** Returns the bytes of Base64 text; line breaks and other whitespace are skipped. */
	public static byte[] decode(String data) {
		// Characters outside the alphabet are ignored; bad padding throws
		// IllegalArgumentException.
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
