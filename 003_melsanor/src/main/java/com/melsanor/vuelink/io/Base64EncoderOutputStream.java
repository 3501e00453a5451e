package com.melsanor.vuelink.io;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * Output stream that writes the Base64 text of the bytes written to it into another output stream.
 */
public class Base64EncoderOutputStream extends Base64Encoder {

	public Base64EncoderOutputStream(OutputStream out, int bufferSize) {
		// Base64 text is ASCII only, so each character becomes one byte, and close also closes
		// out.
		super(new OutputStreamWriter(out, StandardCharsets.US_ASCII), bufferSize);
	}
}
