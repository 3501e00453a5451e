package com.melsanor.vuelink.io;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Input stream of the bytes decoded from an input stream of Base64 text.
 */
public class Base64DecoderInputStream extends Base64Decoder {

	public Base64DecoderInputStream(InputStream in, int bufferSize) {
		// US-ASCII is enough for Base64 text; other bytes decode to replacement characters, which
		// valueOf skips.
		super(new InputStreamReader(in, StandardCharsets.US_ASCII), bufferSize);
	}
}
