package com.melsanor.io;

import com.melsanor.core.PAN_CtlPoint;

import java.awt.Color;
import java.io.DataOutput;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UTFDataFormatException;

/**
 * ConvertedOutputStream is a stream that may do byte order conversion when data is written.
 */
public class ConvertedOutputStream extends FilterOutputStream implements DataOutput {
	/** If <code>true</code>, data is converted from Intel format to big endian format (network byte order). */
	private boolean converted = true;

	/** <code>true</code> if 3D points are written, <code>false</code> otherwise. */
	private boolean write3D = true;

	/**
	 * The count of bytes passed to the underlying stream, also returned by size().
	 */
	private long filePointer = 0;

	/**
	 * Constructor.
	 * 
	 * @param out the output stream
	 */
	public ConvertedOutputStream(OutputStream out) {
		super(out);
		filePointer = 0;
		converted = true;
		write3D = true;
	}

	/**
	 * Constructor.
	 * 
	 * @param out the output stream
	 * @param doConversion <code>true</code> if Intel format is to be converted to ordinary format, <code>false</code>
	 *            otherwise.
	 */
	public ConvertedOutputStream(OutputStream out, boolean doConversion) {
		super(out);
		converted = doConversion;
		filePointer = 0;
		write3D = true;
	}

	/**
	 * Returns <code>true</code> if this data output stream is in the process of converting data from intel byte order
	 * to network byte order.
	 * 
	 * @return <code>true</code> if this data output stream is in the process of converting data from intel byte order
	 *         to network byte order; <code>false</code> otherwise.
	 */
	public boolean getConversion() {
		return converted;
	}

	/**
	 * Decides if 3D points are written or not.
	 * 
	 * @param value <code>true</code> if 3D points are written (default option), <code>false</code> otherwise.
	 */
	public void write3DPoints(boolean value) {
		write3D = value;
	}

	/**
	 * Returns the cursor for the file location.
	 * 
	 * @return the cursor for the file location.
	 */
	public long getFilePointer() {
		return filePointer;
	}

	/**
	 * Writes the specified byte to the underlying output stream.
	 * 
	 * @param b the <code>byte</code> to be written.
	 * @exception IOException if an I/O error occurs.
	 * @see java.io.FilterOutputStream#out
	 */
	@Override
	public synchronized void write(int b) throws IOException {
		// The position is counted only after the write succeeds.
		out.write(b);
		filePointer++;
	}

	/**
	 * Writes <code>len</code> bytes from the specified byte array starting at offset <code>off</code> to the
	 * underlying output stream.
	 * 
	 * @param b the data.
	 * @param off the start offset in the data.
	 * @param len the number of bytes to write.
	 * @exception IOException if an I/O error occurs.
	 */
	@Override
	public synchronized void write(byte b[], int off, int len) throws IOException {
		out.write(b, off, len);
		filePointer += len;
	}

	/**
	 * Flushes this data output stream.
	 * 
	 * @exception IOException if an I/O error occurs.
	 * @see java.io.FilterOutputStream#out
	 */
	@Override
	public void flush() throws IOException {
		out.flush();
	}

	/**
	 * Writes a <code>boolean</code> to the underlying output stream as a 1-byte value. The value
	 * <code>true</code> is written as the value <code>(byte)1</code>; the value
	 * <code>false</code> is written as the value <code>(byte)0</code>. If no exception is thrown, the file
	 * pointer is incremented by <code>1</code>.
	 * 
	 * @param v a <code>boolean</code> value to be written.
	 * @exception IOException if an I/O error occurs.
	 * @see java.io.FilterOutputStream#out
	 */
	@Override
	public void writeBoolean(boolean v) throws IOException {
		out.write(v ? 1 : 0);
		filePointer++;
	}

	/**
	 * Writes out a <code>byte</code> to the underlying output stream as a 1-byte value. If no exception is thrown,
	 * the file pointer is incremented by <code>1</code>.
	 * 
	 * @param v a <code>byte</code> value to be written.
	 * @exception IOException if an I/O error occurs.
	 * @see java.io.FilterOutputStream#out
	 */
	@Override
	public void writeByte(int v) throws IOException {
		out.write(v);
		filePointer++;
	}

	/**
	 * Writes a <code>short</code> to the underlying output stream as two bytes in the byte order of this stream.
	 * The file pointer is incremented by <code>2</code>.
	 * 
	 * @param v a <code>short</code> to be written.
	 * @exception IOException if an I/O error occurs.
	 * @see java.io.FilterOutputStream#out
	 */
	@Override
	public void writeShort(int v) throws IOException {
		int numBytes = 2;
		// The position is counted before the write, so it goes up by 2 even if the write throws.
		filePointer += numBytes;
		// ByteOrderWriter puts the value in the order given by converted.
		ByteOrderWriter.write(out, v, numBytes, converted);
	}

	/**
	 * Writes out a <code>char</code> to the underlying output stream as a 2-byte value in the byte order of this
	 * stream. The file pointer is incremented by <code>2</code>.
	 * 
	 * @param v a <code>char</code> value to be written.
	 * @exception IOException if an I/O error occurs.
	 * @see java.io.FilterOutputStream#out
	 */
	@Override
	public void writeChar(int v) throws IOException {
		// Characters go through writeShort, so they follow the stream's byte order, unlike
		// writeChars.
		writeShort((short) v);
	}

	/**
	 * Writes an <code>int</code> to the underlying output stream as four bytes in the byte order of this stream.
	 * The file pointer is incremented by <code>4</code>.
	 * 
	 * @param v an <code>int</code> to be written.
	 * @exception IOException if an I/O error occurs.
	 * @see java.io.FilterOutputStream#out
	 */
	@Override
	public void writeInt(int v) throws IOException {
		int numBytes = 4;
		filePointer += numBytes;
		ByteOrderWriter.write(out, v, numBytes, converted);
	}

	/**
	 * Writes a <code>long</code> to the underlying output stream as eight bytes in the byte order of this stream.
	 * The file pointer is incremented by <code>8</code>.
	 * 
	 * @param v a <code>long</code> to be written.
	 * @exception IOException if an I/O error occurs.
	 * @see java.io.FilterOutputStream#out
	 */
	@Override
	public void writeLong(long v) throws IOException {
		int numBytes = 8;
		filePointer += numBytes;
		ByteOrderWriter.write(out, v, numBytes, converted);
	}

	/**
	 * Converts the float argument to an <code>int</code> using the <code>floatToIntBits</code> method in class
	 * <code>Float</code>, and then writes that <code>int</code> value to the underlying output stream as a 4-byte
	 * quantity. The file pointer is incremented by <code>4</code>.
	 * 
	 * @param v a <code>float</code> value to be written.
	 * @exception IOException if an I/O error occurs.
	 * @see java.lang.Float#floatToIntBits(float)
	 */
	@Override
	public void writeFloat(float v) throws IOException {
		writeInt(Float.floatToIntBits(v));
	}

	/**
	 * Converts the double argument to a <code>long</code> using the <code>doubleToLongBits</code> method in class
	 * <code>Double</code>, and then writes that <code>long</code> value to the underlying output stream as an 8-byte
	 * quantity. The file pointer is incremented by <code>8</code>.
	 * 
	 * @param v a <code>double</code> value to be written.
	 * @exception IOException if an I/O error occurs.
	 * @see java.lang.Double#doubleToLongBits(double)
	 */
	@Override
	public void writeDouble(double v) throws IOException {
		writeLong(Double.doubleToLongBits(v));
	}

	/**
	 * Writes point to the underlying output stream.
	 * 
	 * @param point the point to to written.
	 * @exception IOException if an I/O error occurs.
	 * @see java.io.FilterOutputStream#out
	 */
	public void writePoint(PAN_CtlPoint point) throws IOException {
		writeDouble(point.x);
		writeDouble(point.y);
		// When 3D output is turned off, z is dropped and each point is 16 bytes instead of 24.
		if (write3D == true) {
			writeDouble(point.z);
		}
	}

	/**
	 * Writes fill color to the underlying output stream.
	 * 
	 * @param value the color value to be written.
	 * @throws IOException if an I/O error occurs.
	 */
	public void writeColor(Color value) throws IOException {
		writeByte(value.getRed());
		writeByte(value.getGreen());
		writeByte(value.getBlue());
		// The fourth byte is always 0, so every colour takes 4 bytes and alpha is never written.
		writeByte(0);
	}

	/**
	 * Writes out the string to the underlying output stream as a sequence of bytes. Uses only one byte per character.
	 * If no exception is thrown, the file pointer is incremented by the length of <code>s</code>.
	 * 
	 * @param s a <code>String</code> to be written.
	 * @exception IOException if an I/O error occurs.
	 * @see java.io.FilterOutputStream#out
	 */
	@Override
	public void writeBytes(String s) throws IOException {
		OutputStream os = out;
		int len = s.length();
		for (int i = 0; i < len; i++) {
			// The cast keeps only the low 8 bits of each char, so characters above 0xFF lose their
			// high byte.
			os.write((byte) s.charAt(i));
		}
		filePointer += len;
	}

	/**
	 * Writes the string to the underlying output stream as a sequence of characters. Each character is written as
	 * two bytes, high byte first. If no exception is thrown, the file pointer is incremented by twice the length of
	 * <code>s</code>.
	 * 
	 * @param s a <code>String</code> value to be written.
	 * @exception IOException if an I/O error occurs.
	 * @see java.io.FilterOutputStream#out
	 */
	@Override
	public void writeChars(String s) throws IOException {
		OutputStream os = out;
		int len = s.length();
		for (int i = 0; i < len; i++) {
			int v = s.charAt(i);
			// These bytes are always high byte first, whatever the conversion setting.
			os.write((v >>> 8) & 0xFF);
			os.write((v >>> 0) & 0xFF);
		}
		filePointer += len * 2;
	}

	/**
	 * Writes a string to the underlying output stream using UTF-8 encoding in a machine-independent manner.
	 * 
	 * @param str a string to be written.
	 * @exception IOException if an I/O error occurs.
	 */
	@Override
	public void writeUTF(String str) throws IOException {
		OutputStream os = out;
		int strlen = str.length();
		int utflen = 0;
		for (int i = 0; i < strlen; i++) {
			int c = str.charAt(i);
			// A NUL character falls through to the two-byte form, as modified UTF-8 requires.
			if ((c >= 0x0001) && (c <= 0x007F)) {
				utflen++;
			} else if (c > 0x07FF) {
				utflen += 3;
			} else {
				utflen += 2;
			}
		}
		// The length prefix is two bytes, so more than 65535 encoded bytes throws before anything
		// is written.
		if (utflen > 65535) {
			throw new UTFDataFormatException();
		}
		// The length prefix is always big-endian, whatever the conversion setting.
		os.write((utflen >>> 8) & 0xFF);
		os.write((utflen >>> 0) & 0xFF);
		for (int i = 0; i < strlen; i++) {
			int c = str.charAt(i);
			if ((c >= 0x0001) && (c <= 0x007F)) {
				os.write(c);
			} else if (c > 0x07FF) {
				os.write(0xE0 | ((c >> 12) & 0x0F));
				os.write(0x80 | ((c >> 6) & 0x3F));
				os.write(0x80 | ((c >> 0) & 0x3F));
				// Each character adds its extra bytes here; the final line adds one per character
				// plus 2 for the prefix. For "aé" that is 1 extra, plus 2, plus 2, giving 5.
				filePointer += 2;
			} else {
				os.write(0xC0 | ((c >> 6) & 0x1F));
				os.write(0x80 | ((c >> 0) & 0x3F));
				filePointer += 1;
			}
		}
		filePointer += strlen + 2;
	}

	/**
	 * Returns the number of bytes written so far.
	 * 
	 * @return the number of bytes written so far.
	 */
	public long size() {
		return filePointer;
	}
}
