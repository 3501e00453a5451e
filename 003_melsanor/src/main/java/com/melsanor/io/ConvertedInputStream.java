package com.melsanor.io;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.util.Messages;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that can handle byte order conversions. A data reader of the appropriate
 * order is created to handle the data read from the stream to internal format.
 */
public class ConvertedInputStream extends FilterInputStream implements DataInput {
	/**
	 * The constants are the same two bytes in either order, so reading the first two bytes
	 * big-endian shows the byte order of the data.
	 */
	private static final short MAGIC_SWAPPED = (short) 0xA55A;
	private static final short MAGIC_NORMAL = (short) 0x5AA5;

	/** The byte order reader. */
	private final DataInput reader;

	/** Indicates if 3D points are read or not. */
	private boolean read3DPoints = true;

	/**
	 * The count of bytes consumed by this stream's read and skip methods.
	 */
	private long filePointer = 0L;

	/**
	 * Constructor that takes an ordinary input stream and constructs
	 * a stream that may do byte order conversion when data is read.
	 * Data will be converted to native format.
	 * 
	 * @param in the input stream
	 */
	public ConvertedInputStream(InputStream in) {
		this(in, true);
	}

	/**
	 * Constructor that takes an ordinary input stream and constructs
	 * a stream that may do byte order conversion when data is read.
	 * 
	 * @param in the input stream
	 * @param doConversion <code>true</code> if input is in network byte order and needs
	 *            to be converted to Intel format, <code>false</code> otherwise.
	 */
	public ConvertedInputStream(InputStream in, boolean doConversion) {
		this(in, doConversion, false);
	}

	/**
	 * Constructor that takes an ordinary input stream and constructs
	 * a stream that may do byte order conversion when data is read.
	 * 
	 * @param in the input stream
	 * @param doConversion <code>true</code> if input is in network byte order and needs
	 *            to be converted to Intel format, <code>false</code> otherwise.
	 * @param detectBytesOrder whether automatically detect byteOrder by reading first bytes
	 */
	public ConvertedInputStream(InputStream in, boolean doConversion, boolean detectBytesOrder) {
		super(in);
		if (detectBytesOrder) {
			try {
				if (in.markSupported()) {
					// Marking lets an unknown header be pushed back. Without mark support those
					// two bytes are lost even when the magic does not match.
					in.mark(4);
				}
				// A read() that returns -1 at end of stream adds into the value and gives a
				// mismatch, not an exception.
				short magic = (short) ((in.read() << 8) + in.read());
				if (magic == MAGIC_SWAPPED) {
					// A swapped magic means the data already matches DataInputStream's big-endian
					// order, so no conversion is needed.
					doConversion = false;
				} else if (magic == MAGIC_NORMAL) {
					doConversion = true;
				} else {
					Messages.debugMsg("Wrong magic number: found " + magic + " expected " + MAGIC_SWAPPED + " or "
							+ MAGIC_NORMAL);
					if (in.markSupported()) {
						in.reset();
					}
				}
			} catch (IOException e) {
				Messages.debugMsg("Can't process stream magic", e);
			}
		}
		if (doConversion) {
			// The reader wraps the raw stream, not this one, so every typed read must add its own
			// byte count to filePointer.
			reader = new SwappedDataInput(in);
		} else {
			reader = new DataInputStream(in);
		}
		// filePointer starts at 0 even when the two magic bytes were consumed, so positions count
		// from after the header.
		filePointer = 0;
	}

	/**
	 * Returns <code>true</code> if this input stream is in the process of converting data from network byte order to
	 * intel byte order.
	 * 
	 * @return <code>true</code> if this input stream is in the process of converting data from network byte order to
	 *         intel byte order; <code>false</code> otherwise.
	 */
	public boolean isConverted() {
		return reader instanceof SwappedDataInput;
	}

	/**
	 * Sets whether 3D points are read or not.
	 * 
	 * @param read3DPoints <code>true</code> if 3D points are read (default
	 *            option), <code>false</code> otherwise.
	 */
	public void setRead3DPoints(boolean read3DPoints) {
		this.read3DPoints = read3DPoints;
	}

	/**
	 * Returns <code>true</code> if 3D points are read, <code>false</code> otherwise.
	 * 
	 * @return <code>true</code> if 3D points are read, <code>false</code> otherwise.
	 */
	public boolean isRead3DPoints() {
		return read3DPoints;
	}

	/**
	 * Returns current file pointer
	 * 
	 * @return long File position
	 */
	public long getFilePointer() {
		return filePointer;
	}

	/**
	 * Skips over bytes of the underlying stream.
	 * 
	 * @param n the number of bytes to be skipped.
	 * @return the actual number of bytes skipped.
	 * @throws IOException if an I/O error occurs.
	 */
	@Override
	public long skip(long n) throws IOException {
		// The actual number skipped is counted, which may be less than n.
		long count = in.skip(n);
		filePointer += count;
		return count;
	}

	/**
	 * Reads bytes into the specified buffer.
	 * 
	 * @param b the buffer into which the data is read.
	 * @return the number of bytes read, or -1 at the end of the stream.
	 * @throws IOException if an I/O error occurs.
	 */
	@Override
	public int read(byte b[]) throws IOException {
		return read(b, 0, b.length);
	}

	/**
	 * Reads up to <code>len</code> bytes into the specified buffer.
	 * 
	 * @param b the buffer into which the data is read.
	 * @param off the start offset of the data.
	 * @param len the maximum number of bytes to read.
	 * @return the number of bytes read, or -1 at the end of the stream.
	 * @throws IOException if an I/O error occurs.
	 */
	@Override
	public int read(byte b[], int off, int len) throws IOException {
		// -1 at end of stream must not reduce the position, so only positive counts are added.
		int count = super.read(b, off, len);
		if (count > 0)
			filePointer += count;
		return count;
	}

	/**
	 * Reads the next byte of data.
	 * 
	 * @return the next byte of data, or -1 at the end of the stream.
	 * @throws IOException if an I/O error occurs.
	 */
	@Override
	public int read() throws IOException {
		int rc = super.read();
		if (rc >= 0)
			filePointer++;
		return rc;
	}

	/**
	 * See the general contract of the <code>readUnsignedByte</code> method of <code>DataInput</code>.
	 * 
	 * @return the next byte of this input stream as an unsigned byte.
	 * @throws IOException if an I/O error occurs.
	 * @see java.io.DataInput#readUnsignedByte()
	 */
	@Override
	public int readUnsignedByte() throws IOException {
		// The increment comes after the read, so a read that throws EOFException leaves the
		// position unchanged.
		int value = reader.readUnsignedByte();
		filePointer++;
		return value;
	}

	/**
	 * See the general contract of the <code>readByte</code> method of <code>DataInput</code>.
	 * 
	 * @return the next byte of this input stream as a signed byte.
	 * @throws IOException if an I/O error occurs.
	 * @see java.io.DataInput#readByte()
	 */
	@Override
	public byte readByte() throws IOException {
		byte value = reader.readByte();
		filePointer++;
		return value;
	}

	/**
	 * See the general contract of the <code>readShort</code> method of <code>DataInput</code>.
	 * 
	 * @return the next two bytes of this input stream as a signed 16-bit <code>short</code>.
	 * @throws IOException if an I/O error occurs.
	 * @see java.io.DataInput#readShort()
	 */
	@Override
	public short readShort() throws IOException {
		short value = reader.readShort();
		filePointer += 2;
		return value;
	}

	/**
	 * See the general contract of the <code>readUnsignedShort</code> method of <code>DataInput</code>.
	 * 
	 * @return the next two bytes of this input stream as an unsigned 16-bit <code>short</code>.
	 * @throws IOException if an I/O error occurs.
	 * @see java.io.DataInput#readUnsignedShort()
	 */
	@Override
	public int readUnsignedShort() throws IOException {
		int value = reader.readUnsignedShort();
		filePointer += 2;
		return value;
	}

	/**
	 * See the general contract of the <code>readInt</code> method of <code>DataInput</code>.
	 * 
	 * @return the next four bytes of this input stream as a signed 32-bit <code>int</code>.
	 * @throws IOException if an I/O error occurs.
	 * @see java.io.DataInput#readInt()
	 */
	@Override
	public final int readInt() throws IOException {
		int value = reader.readInt();
		filePointer += 4;
		return value;
	}

	/**
	 * See the general contract of the <code>readLong</code> method of <code>DataInput</code>.
	 * 
	 * @return the next eight bytes of this input stream as a signed 64-bit <code>long</code>.
	 * @throws IOException if an I/O error occurs.
	 * @see java.io.DataInput#readLong()
	 */
	@Override
	public long readLong() throws IOException {
		long value = reader.readLong();
		filePointer += 8;
		return value;
	}

	/**
	 * See the general contract of the <code>readFloat</code> method of <code>DataInput</code>.
	 * 
	 * @return the next four bytes of this input stream as a 32-bit <code>float</code>.
	 * @throws IOException if an I/O error occurs.
	 * @see java.io.DataInput#readFloat()
	 */
	@Override
	public float readFloat() throws IOException {
		float value = reader.readFloat();
		filePointer += 4;
		return value;
	}

	/**
	 * See the general contract of the <code>readDouble</code> method of <code>DataInput</code>.
	 * 
	 * @return the next eight bytes of this input stream as a 64-bit <code>double</code>.
	 * @throws IOException if an I/O error occurs.
	 * @see java.io.DataInput#readDouble()
	 */
	@Override
	public double readDouble() throws IOException {
		double value = reader.readDouble();
		filePointer += 8;
		return value;
	}

	/**
	 * Returns a point.
	 * 
	 * @param result an instance of <code>PAN_CtlPoint</code> to return the result
	 * @return a point.
	 * @throws IOException if an I/O error occurs.
	 */
	public PAN_CtlPoint readPoint(PAN_CtlPoint result) throws IOException {
		if (result == null) {
			result = new PAN_CtlPoint();
		}
		result.x = readDouble();
		result.y = readDouble();
		// With 2D points turned off only x and y are read (16 bytes) and z is set to 0; the writer
		// must use the same setting.
		if (read3DPoints == true) {
			result.z = readDouble();
		} else {
			result.z = 0;
		}

		return result;
	}

	/**
	 * Returns a point.
	 * 
	 * @return a point
	 * @throws IOException if an I/O error occurs.
	 */
	public PAN_CtlPoint readPoint() throws IOException {
		return readPoint(null);
	}

	/**
	 * Returns a range.
	 * 
	 * @return a range
	 * @throws IOException if an I/O error occurs.
	 */
	public PAN_CtlRange readRange() throws IOException {
		PAN_CtlPoint low = readPoint();
		PAN_CtlPoint high = readPoint();
		// A range is two points in a row, 32 or 48 bytes depending on read3DPoints.
		return new PAN_CtlRange(low, high);
	}

	/**
	 * See the general contract of the <code>readBoolean</code> method of <code>DataInput</code>.
	 * 
	 * @return the next byte of this input stream as a boolean.
	 * @throws IOException if an I/O error occurs.
	 * @see java.io.DataInput#readBoolean()
	 */
	@Override
	public boolean readBoolean() throws IOException {
		// The position is counted before the read, so it still goes up by one when EOFException is
		// thrown.
		filePointer++;
		// This reads from the raw stream directly, bypassing the byte-order reader, which is fine
		// because a single byte has no order.
		int ch = in.read();
		if (ch < 0) {
			throw new EOFException();
		}
		return ch != 0;
	}

	/**
	 * See the general contract of the <code>readChar</code> method of <code>DataInput</code>.
	 * 
	 * @return the next two bytes of this input stream as a Unicode character.
	 * @throws IOException if an I/O error occurs.
	 * @see java.io.DataInput#readChar()
	 */
	@Override
	public char readChar() throws IOException {
		char value = reader.readChar();
		filePointer += 2;
		return value;
	}

	/**
	 * Line reading is not supported by this stream.
	 * 
	 * @return never returns normally.
	 * @throws IOException always.
	 */
	public String readLine() throws IOException {
		throw new IOException("Line reading not supported");
	}

	/**
	 * See the general contract of the <code>readUTF</code> method of <code>DataInput</code>.
	 * 
	 * @return a Unicode string.
	 * @throws IOException if an I/O error occurs.
	 * @see java.io.DataInputStream#readUTF(java.io.DataInput)
	 */
	public final String readUTF() throws IOException {
		// Passing this stream, not the reader, makes the length prefix use the selected byte order
		// and keeps filePointer updated.
		return DataInputStream.readUTF(this);
	}

	/**
	 * See the general contract of the <code>skipBytes</code> method of <code>DataInput</code>.
	 * 
	 * @param n the number of bytes to be skipped.
	 * @return the actual number of bytes skipped.
	 * @throws IOException if an I/O error occurs.
	 * @see java.io.DataInput#skipBytes(int)
	 */
	@Override
	public final int skipBytes(int n) throws IOException {
		int value = reader.skipBytes(n);
		filePointer += value;
		return value;
	}

	/**
	 * See the general contract of the <code>readFully</code> method of <code>DataInput</code>.
	 * 
	 * @param b the buffer into which the data is read.
	 * @exception IOException if an I/O error occurs.
	 * @see java.io.DataInput#readFully(byte[])
	 */
	@Override
	public final void readFully(byte b[]) throws IOException {
		readFully(b, 0, b.length);
	}

	/**
	 * See the general contract of the <code>readFully</code> method of <code>DataInput</code>.
	 * 
	 * @param b the buffer into which the data is read.
	 * @param off the start offset of the data.
	 * @param len the number of bytes to read.
	 * @throws IOException if an I/O error occurs.
	 * @see java.io.DataInput#readFully(byte[], int, int)
	 */
	@Override
	public final void readFully(byte b[], int off, int len) throws IOException {
		// Adding len is correct because readFully either fills all len bytes or throws.
		reader.readFully(b, off, len);
		filePointer += len;
	}
}
