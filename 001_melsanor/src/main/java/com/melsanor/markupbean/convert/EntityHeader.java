package com.melsanor.markupbean.convert;

import com.melsanor.io.ConvertedInputStream;
import com.melsanor.util.Messages;

import java.awt.Color;
import java.io.IOException;

/**
*
* The <code>EntityHeader</code> class reads the entity header from a Markup file.
*
*/
public class EntityHeader implements ConvertConstants {

  public short   type = 0;    /* entity type */
  public int     size = 0;    /* size in bytes of the entity */
  public short   flags = 0;   /* entity flags */
  public int[]   extent = new int[2];
  public short   layer = 0;   /* which layer this entity is on */
  public Color   color = null;     /* color of entity */
  public short   cIndex = -1; /* color table index of color */
  public short   page = 0;    /* page the entity is found on */

  public EntityHeader() {
  }

  /**
  *
  * Reads the header associated with an entity into memory.
  *
  */
  public boolean readFrom( ConvertedInputStream markupStream , int version) throws IOException {
    int r,g,b;

    Messages.debugMsg(DEBUG_LEVEL, "pos = "+Long.toHexString(markupStream.getFilePointer()));

    type = markupStream.readShort();

    size = markupStream.readInt();

    Messages.debugMsg(DEBUG_LEVEL, type + "," + size);

    // A non-positive size or a zero type marks the end of the entities, and nothing after the size
    // is read.
    if (size <= 0 | type == 0) return false;

    flags = markupStream.readShort();

    extent[0] = markupStream.readInt();
    extent[1] = markupStream.readInt();

    layer = markupStream.readShort();

    // Negative layer numbers are clamped to layer 0.
    if (layer < 0) {
      layer = 0;
    }

    // From version 3 on, the color is stored as RGB plus a fourth byte whose high bit marks
    // transparency; earlier versions store a color table index instead.
    if (version >= 3) {
      r = markupStream.readUnsignedByte();
      g = markupStream.readUnsignedByte();
      b = markupStream.readUnsignedByte();

      // A fourth byte above 0x7f leaves the color null, meaning transparent.
      if (markupStream.readUnsignedByte() > 0x7f) /* if transparent */
        color = null;
      else
        color = new Color(r, g, b);

      cIndex = (short)-1;
    }
    else {
      color = null;
      cIndex = markupStream.readShort();
    }

    page = markupStream.readShort();  /* the page we are located on */
    return true;
  }

  /**
  *
  *  Log the details of the header to the debug log.
  *
  */
  public void logFields() {
    Messages.debugMsg("type  = " + type);
    Messages.debugMsg("size  = " + size);
    Messages.debugMsg("flags = " + flags);
    Messages.debugMsg("layer = " + layer);
    Messages.debugMsg("color = " + color);
    Messages.debugMsg("colIdx= " + Integer.toHexString(cIndex));
    Messages.debugMsg("page  = " + page);
  }

}
