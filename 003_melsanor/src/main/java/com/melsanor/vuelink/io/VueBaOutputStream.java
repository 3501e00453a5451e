package com.melsanor.vuelink.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Byte array output stream whose content can be read back without copying.
 */
public class VueBaOutputStream extends ByteArrayOutputStream {

	public VueBaOutputStream() {
		super();
	}

	/** Returns a stream reading the bytes written so far. */
	public InputStream getInputStream() {
		// Shares buf without copying, up to the count at the time of this call; writing after
		// reset overwrites what the stream reads.
		return new ByteArrayInputStream(buf, 0, count);
	}
}
