package com.melsanor.markupbean.convert;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.markupbean.PlacementInfo;
import com.melsanor.util.Messages;

import java.awt.Color;
import java.io.IOException;
import java.util.Vector;

/**
*
* The <code>MarkupReader</code> class reads the header, base info, settings,
* palette and layer sections of an input stream containing Markup data.
*
*/
public class MarkupReader implements ConvertConstants {
  private Vector entities = new Vector();
  private MarkupHeader header = new MarkupHeader();
  private MarkupExtents baseInfo = new MarkupExtents();
  private MarkupAttributes settings = new MarkupAttributes();

  private ColorTable palette = new ColorTable();
  private LayerTable layers = new LayerTable ();

  public MarkupReader() {
  }

  /**
  *
  * This gets the entity count.
  *
  */
  public int getEntityCount() {
    // This returns the header version, not a count, and the layer reader receives it as such.
    if (header == null) return 0;
    else return header.getVersion();
  }

  /**
  *
  * This gets the color for a given index.
  *
  */
  public Color getColor(int n) {
    return palette.getColor(n);
  }

  /**
  *
  * This gets the markup images bounds.
  *
  */
  public PAN_CtlRange getBounds() {
    return baseInfo.getExtents();
  }

  /**
  *
  * This gets the titles associated with markup file.
  *
  */
  public String[] getFontNames() {
    // These are the base info titles, despite the method name.
    return baseInfo.getTitles();
  }

  /**
  *
  * This gets the descriptions associated with the markup file.
  *
  */
  public String[] getFaceNames() {
    // These are the base info descriptions, despite the method name.
    return baseInfo.getDescriptions();
  }

  /**
  *
  * This returns the base info associated with markup file.
  *
  */
  public PlacementInfo getBaseInfo() {
    return baseInfo;
  }

  /**
  *
  * This gets the entity offsets.
  *
  */
  public int[] getEntityOffsets() {
    return header.getExtraSectionOffsets();
  }

  /**
  *
  * This gets the layer count.
  *
  */
  public int getLayerCount() {
    return layers.getLayerCount();
  }

  /**
  *
  * This gets layer for a specific index.
  *
  */
  public PAN_LAYER getLayer(int n) {
    return layers.getLayer(n);
  }

  /**
  *
  * This gets the markup settings.
  *
  */
  public MarkupAttributes getSettings() { return settings; }

  /**
  *
  * This loads the markup file from a specified input stream.
  *
  */
  public void load (ConvertedInputStream inputStream ) throws IOException {
    if ( inputStream != null ) {
      // Earlier entities are cleared only when a stream is given; a null stream leaves everything
      // unchanged.
      entities.removeAllElements();
      readSections ( inputStream );
    }
  }

  /**
  *
  * This is the main routine for reading from a markup file.
  *
  */
  public void readSections( ConvertedInputStream iStream ) throws IOException {
    long pos;

    Messages.debugMsg(DEBUG_LEVEL, "reading headers");

    header.readHeader(iStream);

    Messages.debugMsg(DEBUG_LEVEL, "base pos = "+Long.toHexString(iStream.getFilePointer()));

    // Sections are read strictly forward, so each offset must lie at or after the current
    // position; a smaller offset throws rather than seeking back.
    pos = header.getInfoOffset() - iStream.getFilePointer();
    if (pos < 0) throw new IOException("Markup : Error in base info offset");
    iStream.skip(pos);
    baseInfo.read(iStream, header);

    Messages.debugMsg(DEBUG_LEVEL, "base end pos = "+Long.toHexString(iStream.getFilePointer()));

    // The settings section is optional and is skipped when its offset is zero or less.
    if (header.getSettingsOffset() > 0) {
      pos = header.getSettingsOffset() - iStream.getFilePointer();
      if (pos < 0) throw new IOException("Markup : Error in markup settings offset");
      iStream.skip(pos);
      Messages.debugMsg(DEBUG_LEVEL, "settings pos = "+Long.toHexString(iStream.getFilePointer()));
      settings.load(iStream);
      Messages.debugMsg(DEBUG_LEVEL, "settings end pos = "+Long.toHexString(iStream.getFilePointer()));
    }

    pos = header.getPaletteOffset() - iStream.getFilePointer();
    if (pos < 0) throw new IOException("Markup : Error in palette offset");
    iStream.skip(pos);
    Messages.debugMsg(DEBUG_LEVEL, "palette pos = "+Long.toHexString(iStream.getFilePointer()));
    palette.readColors(iStream);

    Messages.debugMsg(DEBUG_LEVEL, "palette end pos = "+Long.toHexString(iStream.getFilePointer()));
    // Unlike the earlier sections, the layer and entity offsets are not checked for going
    // backwards before skipping.
    iStream.skip(header.getLayerOffset() - iStream.getFilePointer());
    layers.readLayers(iStream, palette, getEntityCount());

    // This leaves the stream positioned at the first entity for the caller to read.
    iStream.skip(header.getEntityOffset() - iStream.getFilePointer());
    Messages.debugMsg(DEBUG_LEVEL, "entities pos = "+Long.toHexString(iStream.getFilePointer()));

  }

  /**
  *
  * This dumps the markup header etc to the debug log.
  *
  */
  public void dumpAll() {

    Messages.debugMsg("HEADER");
    header.logHeader();

    Messages.debugMsg("BASE INFO");
    baseInfo.dump();

  }
}
