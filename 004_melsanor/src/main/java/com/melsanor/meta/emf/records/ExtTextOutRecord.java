package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * EMR_EXTTEXTOUTA: bounds, graphics mode, x and y scales, then an EMRTEXT (reference point,
 * character count, offset of the string, options, clipping/opaquing rectangle, offset of the
 * character advances) and the data the offsets (from the start of the record) point into: the
 * 8-bit string and one advance (logical units) per character.
 */
public class ExtTextOutRecord extends BoundsRecordBase
{
	/** ETO_OPAQUE: the rectangle is filled with the background colour. */
	private static final int ETO_OPAQUE = 0x2;
	/** Size of the fixed part of the record, its 8-byte header included. */
	private static final int FIXED_SIZE = 76;

	private PAN_Rectangle bounds;
	private PAN_CtlPoint referencePoint = new PAN_CtlPoint();
	private PAN_Rectangle rectangle = new PAN_Rectangle();
	private int charCount;
	private int stringOffset;
	private int options;
	private int dxOffset;
	private byte[] data = new byte[0];
	private String decodedEncoding;
	private char[] chars = new char[0];
	private int[] dx = new int[0];

	public ExtTextOutRecord(ScratchBuffers scratch)
	{
		bounds = scratch.getBounds();
	}

	public final PAN_CtlPoint getReferencePoint()
	{
		return referencePoint;
	}

	/**
	 * @return the clipping or opaquing rectangle
	 */
	public final PAN_Rectangle getRectangle()
	{
		return rectangle;
	}

	public final boolean isOpaque()
	{
		return (options & ETO_OPAQUE) != 0;
	}

	@Override
	public void read(DataInput in, EmfReadContext context) throws IOException
	{
		readRectangle(in, bounds);
		in.readInt(); // graphics mode
		in.readFloat(); // x scale
		in.readFloat(); // y scale
		readPoint(in, referencePoint);
		charCount = in.readInt();
		stringOffset = in.readInt();
		options = in.readInt();
		readRectangle(in, rectangle);
		dxOffset = in.readInt();
		// The fixed part is 8 header + 16 bounds + 4 mode + 8 scales + 40 EMRTEXT = 76 bytes. For
		// example, a record size of 100 leaves 24 bytes for the string and the advances.
		int rest = context.getRecordSize() - FIXED_SIZE;
		// Offsets count from the record start. A non-empty string therefore cannot begin inside
		// the fixed part, and negative values would index before data.
		if (charCount < 0 || rest < 0 || stringOffset < 0 || dxOffset < 0
			|| (charCount > 0 && stringOffset < FIXED_SIZE))
		{
			throw new IOException("Invalid text record: " + charCount + " chars at " + stringOffset);
		}
		// The whole variable part is kept, so decoding can wait until the font's encoding is
		// known.
		data = new byte[rest];
		in.readFully(data);
		// Invalidates the decode cache, so the next getter decodes the new data.
		decodedEncoding = null;
	}

	/**
	 * @return the number of bytes a character takes in the string
	 */
	protected int getCharSize()
	{
		return 1;
	}

	/**
	 * Decodes the string with the encoding of the selected font (8-bit text).
	 */
	protected String decode(byte[] bytes, int offset, int length, String encoding)
		throws UnsupportedEncodingException
	{
		return new String(bytes, offset, length, encoding);
	}

	private void decode(String encoding)
	{
		// Skips work when the last decode used the same encoding. A null encoding never matches,
		// so it decodes again on every call.
		if (encoding != null && encoding.equals(decodedEncoding))
		{
			return;
		}
		// Converts the record offset into an index into data; stringOffset 76 gives index 0.
		int start = stringOffset - FIXED_SIZE;
		// Clamps to the bytes present. For example, 10 UTF-16 chars want 20 bytes, but only 12 are
		// taken if 12 remain. A start past the end gives 0.
		int length = Math.max(0, Math.min(charCount * getCharSize(), data.length - start));
		String text;
		try
		{
			// Length 0 bypasses decode, so a start index beyond data never reaches the String
			// constructor.
			text = length == 0 ? "" : decode(data, start, length, encoding == null ? "ISO-8859-1" : encoding);
		}
		catch (UnsupportedEncodingException e)
		{
			// An unknown encoding name falls back to one character per byte.
			text = new String(data, start, length, java.nio.charset.StandardCharsets.ISO_8859_1);
		}
		chars = text.toCharArray();
		// A dxOffset of 0 means no advances and a null result. The array is sized from the decoded
		// characters, not from charCount.
		dx = dxOffset == 0 ? null : new int[chars.length];
		int dxStart = dxOffset - FIXED_SIZE;
		// Stops at the end of data; advances past it stay 0.
		for (int i = 0; dx != null && i < chars.length && dxStart + 4 * i + 4 <= data.length; i++)
		{
			int p = dxStart + 4 * i;
			// Little-endian 32-bit value; for example, bytes 0x10 0x00 0x00 0x00 give 16.
			dx[i] = (data[p] & 0xFF) | (data[p + 1] & 0xFF) << 8 | (data[p + 2] & 0xFF) << 16
				| (data[p + 3] & 0xFF) << 24;
		}
		// Recorded only after decoding finished, so the cache never claims a decode that did not
		// happen.
		decodedEncoding = encoding;
	}

	public char[] getChars(String encoding)
	{
		decode(encoding);
		return chars;
	}

	public int getCharCount(String encoding)
	{
		decode(encoding);
		return chars.length;
	}

	/**
	 * @return the advance (logical units) after each character, or null when the record gives none
	 */
	public int[] getDxOffsets(String encoding)
	{
		decode(encoding);
		return dx;
	}

	@Override
	public void accept(EmfRecordVisitor visitor) throws InterruptedException
	{
		visitor.visit(this);
	}

	@Override
	public PAN_Rectangle computeBounds(PAN_Rectangle result)
	{
		result.setRectangle(bounds);
		return result;
	}

	@Override
	public String toString()
	{
		return "EMF ExtTextOut: " + referencePoint + " " + charCount + " chars, options 0x"
			+ Integer.toHexString(options);
	}
}
