/*
 * Wraps a read-write RandomAccessFile as a DataInput/DataOutput cache in which every scalar read
 * and write goes straight to the file and shares its single file pointer. Bulk int and float
 * arrays move in batches instead. Writes encode values into an in-memory FileBuffer through a
 * DataOutputStream and flush each batch to the file. Reads pull a raw chunk into byteBuffer and
 * decode it through a DataInputStream over that same array. Both reads and writes start at the
 * current pointer, so callers seek before reading back what they wrote.
 */
package com.melsanor.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/** 
 * CacheFile is used internally to cache temporary model data.
 */
 
public class CacheFile implements DataInput, DataOutput, CacheStream {

	/**
	 * Capacity of the write batch; writeInts and writeFloats stop filling at BUFFER_SIZE - 4
	 * bytes, so the buffer never has to grow.
	 */
	static final int BUFFER_SIZE = 10 * 1024;
	/**
	 * Size of the raw read chunk, so CHUNK_SIZE / 4 = 2560 values are decoded per file read.
	 */
	static final int CHUNK_SIZE = 10 * 1024;

	/**
	 * The single underlying file, whose pointer is the position for every read, write and seek in
	 * this class.
	 */
	private RandomAccessFile file = null;
	private FileBuffer buffer = null;
	private DataOutputStream bufferOut = null;
	/**
	 * byteIn and dataIn both read from this array, so bytes that file.read places here are decoded
	 * by dataIn without copying.
	 */
	private byte[] byteBuffer = null;
	private ByteArrayInputStream byteIn = null;
	private DataInputStream dataIn = null;
	
	/**
	 * A cache file utility class. All methods defined in the DataInput and
	 * DataOutput interfaces behave same way.
	 */
	public CacheFile(File systemFile) throws IOException {
		file = new RandomAccessFile(systemFile, "rw");
		buffer = new FileBuffer(BUFFER_SIZE);
		// bufferOut encodes values big-endian into buffer, which flushTo later writes to the file
		// in one call.
		bufferOut = new DataOutputStream(buffer);
		byteBuffer = new byte[CHUNK_SIZE];
		byteIn = new ByteArrayInputStream(byteBuffer);
		dataIn = new DataInputStream(byteIn);
	}

	/**
	 * Close the stream (closes RandomAccessFile).
	 */
	public void close() throws IOException {
		file.close();
	}
	
	/**
	 * Return the current cursor offset from the beginning of the file.
	 */
	public long getPosition() throws IOException {
		return file.getFilePointer();
	}
	
	/**
	 * Return the length of the file.
	 */
	public long getLength() throws IOException {
		return file.length();
	}
	
	/**
	 * Set the cursor to the given byte offset from the beginning of the file.
	 */
	public void seek(long offset) throws IOException {
		file.seek(offset);
	}

	public void seek(int offset) throws IOException {
		file.seek(offset);
	}

	/**
	 * The array overloads delegate to the chunked readInts, readFloats, writeInts and writeFloats
	 * below.
	 */
	public void readArray(int[] values, int offset, int length) throws IOException {
		readInts(values, offset, length);
	}

	public void readArray(float[] values, int offset, int length) throws IOException {
		readFloats(values, offset, length);
	}

	public void writeArray(int[] values, int offset, int length) throws IOException {
		writeInts(values, offset, length);
	}

	public void writeArray(float[] values, int offset, int length) throws IOException {
		writeFloats(values, offset, length);
	}
	
	public int skipBytes(int n) throws IOException {
		return file.skipBytes(n);
	}

	public final byte readByte() throws IOException {
		return file.readByte();
	}
	
	public final int readUnsignedByte() throws IOException {
		return file.readUnsignedByte();
	}
	
	public final void readFully(byte b[]) throws IOException {
		file.readFully(b);
	}
	
	public final void readFully(byte b[], int off, int len) throws IOException {
		file.readFully(b, off, len);
	}
	
	public final boolean readBoolean() throws IOException {
		return file.readBoolean();
	}
	
	public final short readShort() throws IOException {
		return file.readShort();
	}
	
	public final int readUnsignedShort() throws IOException {
		return file.readUnsignedShort();
	}
	
	public final char readChar() throws IOException {
		return file.readChar();
	}
	
	public final long readLong() throws IOException {
		return file.readLong();
	}
	
	public final double readDouble() throws IOException {
		return file.readDouble();
	}
	
	public final String readLine() throws IOException {
		return file.readLine();
	}
	
	public final String readUTF() throws IOException {
		return file.readUTF();
	}

	public final int readInt() throws IOException {
		return file.readInt();
	}

	public final float readFloat() throws IOException {
		return file.readFloat();
	}

	/**
	 * Reads raw chunks of up to CHUNK_SIZE bytes and decodes them four bytes per float. No chunk
	 * asks for more bytes than the values still requested.
	 */
	public void readFloats(float[] ft, int offset, int longsToDo) throws IOException {
		while (longsToDo > 0) {
			// Rewinds byteIn to the start of byteBuffer, so each new chunk is decoded from byte 0.
			byteIn.reset();
			// Requests at most 2560 values' worth of bytes; for example, 3000 values are read as
			// 10240 bytes and then 1760 bytes.
			int bytesRead = file.read(byteBuffer, 0, Math.min(CHUNK_SIZE / 4, longsToDo) * 4);
			int got = bytesRead / 4;
			// A negative count means the end of the file came before all requested values were
			// read.
			if(bytesRead < 0) {
				throw new EOFException();
			} else {
				int k;
				for ( k=0; k<got; k++ ) {
					if ( longsToDo > 0 ) {
						ft[offset+k] = dataIn.readFloat();
						longsToDo--;
					} else {
						break;
					}
				}
				// Moves the destination index past the values decoded from this chunk.
				offset += got;
			}
		}
	}

	public void readInts(int[] longArray, int offset, int longsToDo) throws IOException {
		while (longsToDo > 0) {
			byteIn.reset();
			// Uses the same chunked scheme as readFloats, decoding big-endian ints.
			int bytesRead = file.read(byteBuffer, 0, Math.min(CHUNK_SIZE / 4, longsToDo) * 4);
			int got = bytesRead / 4;
			if(bytesRead < 0) {
				throw new EOFException();
			} else {
				int k;
				for ( k=0; k<got; k++ ) {
					if ( longsToDo > 0 ) {
						longArray[offset+k] = dataIn.readInt();
						longsToDo--;
					} else {
						break;
					}
				}
				offset += got;
			}
		}
	}

	public void write(int value) throws IOException {
		file.write(value);
	}
	
	public void write(byte[] b) throws IOException {
		file.write(b);
	}
	
	public void write(byte[] b, int off, int len) throws IOException {
		file.write(b, off, len);
	}
	
	public final void writeBoolean(boolean v) throws IOException {
		file.writeBoolean(v);
	}

	public final void writeByte(int val) throws IOException {
		file.writeByte(val);
	}
	
	public final void writeShort(int val) throws IOException {
		file.writeShort(val);
	}

	public final void writeChar(int val) throws IOException {
		file.writeChar(val);
	}

	public final void writeInt(int val) throws IOException {
		file.writeInt(val);
	}

	public final void writeLong(long val) throws IOException {
		file.writeLong(val);
	}
	
	public final void writeFloat(float val) throws IOException {
		file.writeFloat(val);
	}
	
	public final void writeDouble(double val) throws IOException {
		file.writeDouble(val);
	}
	
	public final void writeBytes(String s) throws IOException {
		file.writeBytes(s);
	}
	
	public final void writeChars(String s) throws IOException {
		file.writeChars(s);
	}
	
	public final void writeUTF(String str) throws IOException {
		file.writeUTF(str);
	}

	public void writeFloats(float[] ft, int offset, int longsToDo) throws IOException {
		int longsDone = offset;
		while (longsToDo > 0) {
			// Empties the batch so that the next flushTo writes only this batch's bytes.
			buffer.reset();
			// The size grows 0, 4, ..., 10236, so each batch holds 2559 values (10236 bytes)
			// before it is flushed.
			while (buffer.size() < BUFFER_SIZE - 4 && longsToDo > 0 ) {
				bufferOut.writeFloat(ft[longsDone]);
				longsDone++;
				longsToDo--;
			}
			// Writes the batch at the file's current pointer and advances the pointer past it.
			buffer.flushTo(file);
		}
	}

	public void writeInts(int[] longToSave, int offset, int longsToDo) throws IOException {
		int longsDone = offset;
		while (longsToDo > 0) {
			buffer.reset();
			while (buffer.size() < BUFFER_SIZE - 4 && longsToDo > 0 ) {
				bufferOut.writeInt(longToSave[longsDone]);
				longsDone++;
				longsToDo--;
			}
			buffer.flushTo(file);
		}
	}
	
	/**
	 * Exposes the inherited backing array, so a batch can be written to the file without the copy
	 * that toByteArray makes.
	 */
	private class FileBuffer extends ByteArrayOutputStream {
		FileBuffer(int size) {
			super(size);
		}
		public synchronized void flushTo(RandomAccessFile raf) 
											throws IOException {
			// buf and count are the inherited backing array and its fill level.
			raf.write(buf, 0, count);
		}
	}
}
