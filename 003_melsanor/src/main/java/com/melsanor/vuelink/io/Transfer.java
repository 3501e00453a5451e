package com.melsanor.vuelink.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies streams.
 */
public final class Transfer {

	private Transfer() {
	}

	/**
	 * Copies everything read from in to out through the given buffer; neither stream is closed.
	 * @return the number of bytes copied
	 */
	public static int copyTo(InputStream in, OutputStream out, byte[] buffer) throws IOException {
		int count = 0;
		int n;
		// Stops only at -1, so a read of 0 bytes goes round again instead of ending the copy.
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
			count += n;
		}
		return count;
	}
}
