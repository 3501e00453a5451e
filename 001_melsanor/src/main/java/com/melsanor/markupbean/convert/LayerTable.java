package com.melsanor.markupbean.convert;

import com.melsanor.core.PAN_LAYER;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.util.Messages;

import java.io.IOException;
import java.util.Vector;

/**
 * Stores the layer definitions for a markup.
 */
public class LayerTable
	implements ConvertConstants
{
	/**
	 * The list of layers.
	 */
	private Vector entries = null;

	/**
	 * Read the layer list from the input stream.
	 * @param in The input stream to read from
	 * @param colorTable The color table
	 * @param version Version of the markup
	 * @exception IOException If an I/O error occurs
	 */
	public void readLayers(ConvertedInputStream in, ColorTable colorTable, int version)
		throws IOException
	{
		entries = new Vector();
		short fillType = 0;
		short layerStyle = 0;
		int markerType = 0;

		short numEntries = 0;
		if (version < 3)
		{
			fillType = in.readShort();
			markerType = in.readInt();
			layerStyle = in.readShort();
			in.readShort();
			in.readShort();
			in.readShort();
			numEntries = 32;
		}
		else
		{
			numEntries = in.readShort();
		}

		Messages.debugMsg(50, "numEntries = " + numEntries);

		for (int i = 0; i < numEntries; i++)
		{
			short undoBlkSize = 0;
			long entryStart = 0;

			if (version >= 3)
			{
				undoBlkSize = in.readShort();
				entryStart = in.getFilePointer();
			}

			short nameLen = 0;
			if (version < 3)
			{
				nameLen = 33;

			}
			else
			{
				nameLen = in.readShort();
			}

			Messages.debugMsg(50, "name len = " + nameLen);

			if (nameLen < 0)
			{
				throw new IOException("Markup file : invalid layer name length");
			}

			byte nameBuf[] = new byte[nameLen];
			in.readFully(nameBuf);

			int lineColor = -1;
			if (version < 3)
			{
				in.readUnsignedByte();
			}
			else
			{
				lineColor = in.readInt();
			}

			in.readShort();
			in.readInt();
			in.readShort();
			int lineStyle = 0;
			if (version < 3)
			{
				lineStyle = in.readUnsignedByte();
			}
			else
			{
				lineStyle = in.readShort();
			}

			PAN_LAYER aLayer = new PAN_LAYER(i, EntityAttributes.decodeString(nameBuf, true), lineColor, lineStyle, 1);

			entries.addElement(aLayer);

			if (version >= 3)
			{
				in.skip(entryStart + undoBlkSize - in.getFilePointer());
			}
		}
	}

	/**
	 * Return the number of layers.
	 * @return int The number of layers
	 */
	public int getLayerCount()
	{
		return entries.size();
	}

	/**
	 * Gets the layer for the given index.
	 * @param index The layers index
	 * @return PAN_LAYER The layer at the passed index
	 */
	public PAN_LAYER getLayer(int index)
	{
		return (PAN_LAYER) entries.elementAt(index);
	}

	/**
	 * Log the layer list.
	 */
	public void logLayers()
	{
		for (int i = 0; i < entries.size(); i++)
		{
			Messages.debugMsg(50, "index " + i + " : " + entries.elementAt(i));
		}
		return;
	}
}
