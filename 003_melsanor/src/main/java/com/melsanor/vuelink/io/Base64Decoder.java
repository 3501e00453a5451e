/*
 * Decodes Base64 lazily. read pulls characters from the reader through a char buffer, fill turns
 * each group of four values into up to three bytes held in m_out, and read hands those out one at
 * a time. Once m_eof is set by '=' or by the reader's end, no more characters are read.
 */
package com.melsanor.vuelink.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Input stream of the bytes decoded from the Base64 characters of a reader. Characters outside
 * the Base64 alphabet (line breaks, spaces) are skipped; '=' ends the data.
 */
public class Base64Decoder extends InputStream {

	private static final int DEFAULT_BUFFER_SIZE = 1024;

	private final Reader m_reader;
	private final char[] m_chars;
	private int m_charPos = 0;
	private int m_charLen = 0;
	private final int[] m_out = new int[3];
	private int m_outPos = 0;
	private int m_outLen = 0;
	private boolean m_eof = false;

	public Base64Decoder(Reader reader) {
		this(reader, DEFAULT_BUFFER_SIZE);
	}

	public Base64Decoder(Reader reader, int bufferSize) {
		m_reader = reader;
		m_chars = new char[bufferSize];
	}

	static int valueOf(int c) {
		if (c >= 'A' && c <= 'Z') return c - 'A';
		if (c >= 'a' && c <= 'z') return c - 'a' + 26;
		if (c >= '0' && c <= '9') return c - '0' + 52;
		// Both the standard and the URL-safe characters are accepted for 62 and 63.
		if (c == '+' || c == '-') return 62;
		if (c == '/' || c == '_') return 63;
		return -1;
	}

	private int nextChar() throws IOException {
		if (m_charPos >= m_charLen) {
			m_charLen = m_reader.read(m_chars, 0, m_chars.length);
			m_charPos = 0;
			// A read of zero or fewer chars is taken as the end.
			if (m_charLen <= 0)
				return -1;
		}
		return m_chars[m_charPos++];
	}

	/** Decodes the next group of up to four characters into m_out. */
	private void fill() throws IOException {
		int bits = 0;
		int n = 0;
		while (n < 4 && !m_eof) {
			int c = nextChar();
			if (c == -1 || c == '=') {
				m_eof = true;
				break;
			}
			int v = valueOf(c);
			if (v < 0)
				continue;
			bits = (bits << 6) | v;
			n++;
		}
		m_outPos = 0;
		m_outLen = 0;
		if (n == 4) {
			m_out[0] = (bits >> 16) & 0xFF;
			m_out[1] = (bits >> 8) & 0xFF;
			m_out[2] = bits & 0xFF;
			m_outLen = 3;
		} else if (n == 3) {
			m_out[0] = (bits >> 10) & 0xFF;
			m_out[1] = (bits >> 2) & 0xFF;
			m_outLen = 2;
		} else if (n == 2) {
			m_out[0] = (bits >> 4) & 0xFF;
			m_outLen = 1;
		}
	}

	@Override
	public int read() throws IOException {
		if (m_outPos >= m_outLen) {
			if (m_eof)
				return -1;
			fill();
			if (m_outLen == 0)
				return -1;
		}
		return m_out[m_outPos++];
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0)
			return 0;
		int i = 0;
		while (i < len) {
			int c = read();
			if (c == -1)
				break;
			b[off + i++] = (byte) c;
		}
		// -1 only when no byte was read, as InputStream requires.
		return (i == 0) ? -1 : i;
	}

	@Override
	public void close() throws IOException {
		m_reader.close();
	}
}
