package com.melsanor.markupbean.convert;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.util.Messages;

import java.io.IOException;
import java.util.Vector;

/**
 * Holds the header for a markup file.
 */
public class MarkupHeader
	implements ConvertConstants
{
	/**
	 * Magic number for markup file.
	 */
	private int magic = 0;

	/**
	 * Files version number.
	 */
	private int version = 0;

	/**
	 * Offsets of the various sections into
	 * the file.
	 */
	private int infoOffset = -1;
	private int settingsOffset = -1;
	private int paletteOffset = -1;
	private int layerOffset = -1;
	private int entityOffset = -1;

	/**
	 * Array of offsets to extra sections in the file.
	 */
	private int[] extraSectionOffsets = null;

	/**
	 * Return the offset of the Extents section.
	 * @return int The offset of the Extents section
	 */
	public int getInfoOffset()
	{
		return infoOffset;
	}

	/**
	 * Return the offset of the Settings section.
	 * @return int The offset of the Settings section
	 */
	public int getSettingsOffset()
	{
		return settingsOffset;
	}

	/**
	 * Return the offset of the Palette section.
	 * @return int The offset of the Palette section
	 */
	public int getPaletteOffset()
	{
		return paletteOffset;
	}

	/**
	 * Return the offset of the Layers section.
	 * @return int The offset of the Layers section
	 */
	public int getLayerOffset()
	{
		return layerOffset;
	}

	/**
	 * Return the offset of the Entities section.
	 * @return int The offset of the Entities section
	 */
	public int getEntityOffset()
	{
		return entityOffset;
	}

	/**
	 * Returns an array of the offsets to the extra sections.
	 * @return int[] Array of offsets
	 */
	public int[] getExtraSectionOffsets()
	{
		return extraSectionOffsets;
	}

	/**
	 * Read a 3D control point
	 * @param in The input stream to read from
	 * @return PAN_CtlPoint An object holding the 3 coordinates
	 * @exception IOException If an I/O error occurs
	 */
	public PAN_CtlPoint readCtlPoint(ConvertedInputStream in)
		throws IOException
	{
		PAN_CtlPoint result = new PAN_CtlPoint();
		result.x = in.readDouble();
		result.y = in.readDouble();
		if (version >= 3)
		{
			result.z = in.readDouble();
		}
		else
		{
			result.z = 0.0;
		}

		return(result);
	}

	/**
	 * Reads a short if the version number is higher
	 * than 2 and returns 0 if the version number is
	 * less than 3.
	 * @param in The input stream to read from
	 * @return short The value read from the file or 0
	 * @exception IOException If an I/O error occurs
	 */
	public short readOptionalShort(ConvertedInputStream in)
		throws IOException
	{
		short result = 0;
		if (version >= 3)
		{
			result = in.readShort();
		}

		return(result);
	}

	/**
	 * Read a vector of strings.
	 * @param in The input stream to read from
	 * @param defaultLen The length of each string when the file stores none
	 * @param clear True for UTF-16LE text, see EntityAttributes.decodeString
	 * @return Vector A list of strings
	 * @exception IOException If an I/O error occurs
	 */
	public Vector readStringVector(ConvertedInputStream in, int defaultLen, boolean clear)
		throws IOException
	{
		short numElem = 5;

		Vector result = new Vector(numElem);

		if (version >= 3)
		{
			numElem = in.readShort();
		}

		for (int i = 0; i < numElem; i++)
		{
			if (version >= 3)
			{
				defaultLen = in.readShort();
			}
			if (defaultLen < 0)
			{
				throw new IOException("Markup file : invalid string length");
			}
			byte textBuf[] = new byte[defaultLen];
			in.readFully(textBuf);
			result.addElement(
					EntityAttributes.decodeString(textBuf, clear)
					);
		}

		return(result);
	}

	/**
	 * Returns the version number for the markup file
	 * @return int The version number
	 */
	public int getVersion()
	{
		return version;
	}

	/**
	 * Read the file header
	 * @param in The input stream to read from
	 * @exception IOException If an I/O error occurs
	 */
	public void readHeader(ConvertedInputStream in)
		throws IOException
	{
		magic = in.readInt();

		if (magic != -1811672147)
		{
			throw new IOException("Markup file hreader : wrong magic number");
		}

		int codeNumber = in.readInt();
		if (codeNumber == CODE_TABLE[3])
		{
			version = 3;
		}
		else if (codeNumber == CODE_TABLE[4])
		{
			version = 4;
		}
		else
		{
			throw new IOException("Markup file header : support for version 15 and higher only");
		}

		infoOffset = in.readInt();

		settingsOffset = in.readInt();
		Messages.debugMsg(40, "current settings offset = " + settingsOffset);

		paletteOffset = in.readInt();
		layerOffset = in.readInt();
		entityOffset = in.readInt();

		if (infoOffset != in.getFilePointer())
		{
			byte signatureReadBack[] = new byte[8];
			in.read(signatureReadBack);
			boolean matchedSignature = true;
			for (int i = 0; i < 8; i++)
			{
				if (signatureReadBack[i] != SIGNATURE_BYTES[i])
				{
					matchedSignature = false;
					break;
				}
			}

			if (matchedSignature)
			{
				int howMany = in.readInt();
				if (howMany < 0)
				{
					throw new IOException("Markup file header : invalid extra section count");
				}
				Vector offsets = new Vector();
				for (int i = 0; i < howMany; i++)
				{
					int sectionOffset = in.readInt();
					offsets.addElement(Integer.valueOf(sectionOffset));
					Messages.debugMsg(40, "extra section offset #" + i + " " + sectionOffset);
				}
				extraSectionOffsets = new int[offsets.size()];
				for (int i = 0; i < extraSectionOffsets.length; i++)
				{
					extraSectionOffsets[i] = ((Integer) offsets.elementAt(i)).intValue();
				}
			}
		}
	}

	/**
	 * Log the header values.
	 */
	public void logHeader()
	{
		Messages.debugMsg(50, "magic   =" + Integer.toHexString(magic));
		Messages.debugMsg(50, "version =" + Integer.toHexString(version));
		Messages.debugMsg(50, "Offsets");
		Messages.debugMsg(50, "info    =" + Integer.toHexString(infoOffset));
		Messages.debugMsg(50, "palette =" + Integer.toHexString(paletteOffset));
		Messages.debugMsg(50, "layer   =" + Integer.toHexString(layerOffset));
		Messages.debugMsg(50, "entity  =" + Integer.toHexString(entityOffset));
		return;
	}
}
