/*
 * Keeps up to three input bytes in m_in and turns each full group into four alphabet characters.
 * The characters collect in m_chars and are written to the writer when it fills. flush empties
 * only the char buffer; a partial group waits for close, which pads it and then closes the writer.
 */
package com.melsanor.vuelink.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Output stream that writes the Base64 characters of the bytes written to it into a writer.
 * The last group and its '=' padding are written on close.
 */
public class Base64Encoder extends OutputStream {

	private static final int DEFAULT_BUFFER_SIZE = 1024;
	static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	private final Writer m_writer;
	private final char[] m_chars;
	private int m_charLen = 0;
	private final int[] m_in = new int[3];
	private int m_inLen = 0;
	private boolean m_closed = false;

	public Base64Encoder(Writer writer) {
		this(writer, DEFAULT_BUFFER_SIZE);
	}

	public Base64Encoder(Writer writer, int bufferSize) {
		m_writer = writer;
		m_chars = new char[Math.max(4, bufferSize)];
	}

	private void put(char c) throws IOException {
		if (m_charLen == m_chars.length) {
			m_writer.write(m_chars, 0, m_charLen);
			m_charLen = 0;
		}
		m_chars[m_charLen++] = c;
	}

	private void encodeGroup() throws IOException {
		// Missing bytes count as zero and their characters become '=': a single byte 77 gives
		// "TQ==".
		int bits = (m_in[0] << 16) | ((m_inLen > 1 ? m_in[1] : 0) << 8) | (m_inLen > 2 ? m_in[2] : 0);
		put(ALPHABET[(bits >> 18) & 0x3F]);
		put(ALPHABET[(bits >> 12) & 0x3F]);
		put(m_inLen > 1 ? ALPHABET[(bits >> 6) & 0x3F] : '=');
		put(m_inLen > 2 ? ALPHABET[bits & 0x3F] : '=');
		m_inLen = 0;
	}

	@Override
	public void write(int b) throws IOException {
		m_in[m_inLen++] = b & 0xFF;
		if (m_inLen == 3)
			encodeGroup();
	}

	@Override
	public void flush() throws IOException {
		m_writer.write(m_chars, 0, m_charLen);
		m_charLen = 0;
		m_writer.flush();
	}

	@Override
	public void close() throws IOException {
		// A repeated close does nothing, so the last group is padded and written only once.
		if (m_closed)
			return;
		m_closed = true;
		if (m_inLen > 0)
			encodeGroup();
		flush();
		m_writer.close();
	}
}
