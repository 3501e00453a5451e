package com.melsanor.cmf.model;

import com.melsanor.cmf.ReadObserver;
import com.melsanor.cmf.RecordProvider;
import com.melsanor.cmf.records.MetaRecord;
import com.melsanor.cmf.records.ReadContext;
import com.melsanor.cmf.records.RecordRegistry;
import com.melsanor.cmf.util.RecordList;
import com.melsanor.core.BandData;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.DataSource;
import com.melsanor.util.IntHashtable;
import com.melsanor.util.Messages;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Per-document store of attribute tables, records, the shared block and glyph tables. Blocks are
 * read under a single lock, so tables grow strictly in id order.
 */
public class RecordStore implements RecordProvider {
  /**
   * The number of entries that are allocated initially for each attribute list.
   */
  private static final int INITIAL_SIZE = 100;

  /**
   * Holds all of the StateRecord objects for this doc.
   */
  private RecordList recordStates = null;

  /**
   * Holds all of the Clip objects for this doc.
   */
  private RecordList clips = null;

  /**
   * Holds all of the ClipShape objects for this doc.
   */
  private RecordList clipShapes = null;

  /**
   * Holds all of the StyleRef objects for this doc.
   */
  private RecordList lineStyleSettings = null;

  /**
   * Holds all of the LineStyle objects for this doc.
   */
  private RecordList lineStyles = null;

  /**
   * Holds all of the ThickPoly objects for this doc.
   */
  private RecordList thickPolys = null;

  /**
   * Holds all of the AttributeModifier objects for this doc.
   */
  private RecordList attributeModifiers = null;

  /**
   * Holds all of the MultipleInserter objects for this doc.
   */
  private RecordList multipleInserters = null;

  /**
   * Holds all of the Thickness objects for this doc.
   */
  private RecordList thicknesses = null;

  /**
   * Holds all of the fillSetting objects for this doc.
   */
  private RecordList fillSettings = null;

  /**
   * Holds all of the transparencyMask objects for this doc.
   */
  private RecordList transparencyMasks = null;

  /**
   * This is a collection of all of the Record objects for the entire doc.
   */
  private final List records = new ArrayList();

  /**
   * Holds all of the MetaRecord objects that are shared among various Record s.
   */
  private SharedBlock sharedBlock = null;

  /**
   * Saves the number of records already read, if we are reading.
   */
  private volatile int recordCount = 0;

  /**
   * The source from which all other data is read in a random access manner.
   */
  private DataSource source;

  /**
   * The shared cache for the entire document.
   */
  private Map sharedCache;

  /**
   * This factory is for updating attributes that are shared among records.
   */
  private AttributeFactory factory = new AttributeFactory();

  /**
   * The list of GlyphTables for the SharedTTextGlyph table.
   */
  ArrayList sharedTTextGlyphs = null;

  /**
   * The list of GlyphTables for the SharedTextGlyph table.
   */
  ArrayList sharedTextGlyphs = null;

  /**
   * This holds temporary data for this.
   */
  GlyphData scratch = new GlyphData();

  /**
   * This is a list of records that have been used so far for this band.
   */
  private ArrayList usedIndices = null;

  /**
   * Guards readRecordBlock. It is exposed through getLock so callers can hold it across related
   * reads.
   */
  private final Object lock = new Object();

  public RecordStore(DataSource source, Map sharedCache) {

    this.source = source;
    this.sharedCache = sharedCache;

  }

  /**
   * Block layout: thirteen table headers, each a count followed by a first id only when the count
   * is positive. Then come the table bodies in that same order, one raw-state byte per record, and
   * the record itself. Any remaining bytes are glyph entries.
   */
  public void readRecordBlock(int recordNum, int i, int coords, BandData bandData, ReadObserver r) throws IOException {

    // The buffer to read the data from.
    ConvertedInputStream in = new ConvertedInputStream(new ByteArrayInputStream(bandData.getData()), true, true);
    boolean opt = in.isConverted();

    synchronized (getLock()) {
	  // Each table starts with its entry count, followed by the id of its first entry if it has any.
	  int count = in.readInt();
	  // -1 marks an absent table. Its body is skipped below because the count is not positive.
	  int offset;
	  if (count > 0)
	    offset = in.readInt();
	  else
	    offset = -1;
	  int clipCount = in.readInt();
	  int clipOffset;
	  if (clipCount > 0)
	    clipOffset = in.readInt();
	  else
	    clipOffset = -1;
	  int clipShapeCount = in.readInt();
	  int clipShapeOffset;
	  if (clipShapeCount > 0)
	    clipShapeOffset = in.readInt();
	  else
	    clipShapeOffset = -1;
	  int lineStyleSettingCount = in.readInt();
	  int lineStyleSettingOffset;
	  if (lineStyleSettingCount > 0)
	    lineStyleSettingOffset = in.readInt();
	  else
	    lineStyleSettingOffset = -1;
	  int lineStyleCount = in.readInt();
	  int lineStyleOffset;
	  if (lineStyleCount > 0)
	    lineStyleOffset = in.readInt();
	  else
	    lineStyleOffset = -1;
	  int thickPolyCount = in.readInt();
	  int thickPolyOffset;
	  if (thickPolyCount > 0)
	    thickPolyOffset = in.readInt();
	  else
	    thickPolyOffset = -1;
	  int attributeModifierCount = in.readInt();
	  int attributeModifierOffset;
	  if (attributeModifierCount > 0)
	    attributeModifierOffset = in.readInt();
	  else
	    attributeModifierOffset = -1;
	  int multipleInserterCount = in.readInt();
	  int multipleInserterOffset;
	  if (multipleInserterCount > 0)
	    multipleInserterOffset = in.readInt();
	  else
	    multipleInserterOffset = -1;
	  int thicknessCount = in.readInt();
	  int thicknessOffset;
	  if (thicknessCount > 0)
	    thicknessOffset = in.readInt();
	  else
	    thicknessOffset = -1;
	  int sharedCount = in.readInt();
	  int sharedOffset;
	  if (sharedCount > 0)
	    sharedOffset = in.readInt();
	  else
	    sharedOffset = -1;
	  int fillSettingCount = in.readInt();
	  int fillSettingOffset;
	  if (fillSettingCount > 0)
	    fillSettingOffset = in.readInt();
	  else
	    fillSettingOffset = -1;
	  int transparencyMaskCount = in.readInt();
	  int transparencyMaskOffset;
	  if (transparencyMaskCount > 0)
	    transparencyMaskOffset = in.readInt();
	  else
	    transparencyMaskOffset = -1;
	  int rawStateCount = in.readInt();
	  int rawStateOffset;
	  if (rawStateCount > 0)
	    rawStateOffset = in.readInt();
	  else
	    rawStateOffset = -1;

	  // Bodies must be read in exactly the order the counts were read. Changing either order
	  // misaligns the stream for every later table.
	  AttributeFactory factory = getFactory();

	  if (count > 0) {
	    // get records
	    readAttributes (in, offset, count, getRecordStates(), factory.createRecordState());
	  }
	  if (clipCount > 0)
	    readAttributes (in, clipOffset, clipCount, getClips(), factory.createClip());
	  if (clipShapeCount > 0)
	    readAttributes (in, clipShapeOffset, clipShapeCount, getClipShapes(),
			factory.createClipShape());
	  if (lineStyleSettingCount > 0)
	    readAttributes (in, lineStyleSettingOffset, lineStyleSettingCount,
			getLineStyleSettings(), factory.createLineStyleSetting());
	  if (lineStyleCount > 0)
	    readAttributes (in, lineStyleOffset, lineStyleCount, getLineStyles(),
			factory.createLineStyle());
	  if (thickPolyCount > 0)
	    readAttributes (in, thickPolyOffset, thickPolyCount, getThickPolys(),
			factory.createThickPoly ());
	  if (attributeModifierCount > 0)
	    readAttributes (in, attributeModifierOffset, attributeModifierCount, getAttributeModifiers(),
			factory.createAttributeModifier ());
	  if (multipleInserterCount > 0)
	    readAttributes (in, multipleInserterOffset, multipleInserterCount,
			getMultipleInserters(), factory.createMultipleInserter());
	  if (thicknessCount > 0)
	    readAttributes (in, thicknessOffset, thicknessCount, getThicknesses(),
			factory.createThickness());
	  if (sharedCount > 0) {
	    // Created on the first block that carries shared entries and reused afterwards. Later
	    // blocks read into the same shared block.
	    if (sharedBlock == null) {
	      sharedBlock = new SharedBlock();
	    }
	    sharedBlock.read(in, opt, sharedCount, sharedOffset, getSource());
	  }
	  if (fillSettingCount > 0)
	    readAttributes (in, fillSettingOffset, fillSettingCount, getFillSettings(),
			factory.createFillSetting());
	  if (transparencyMaskCount > 0)
	    readAttributes (in, transparencyMaskOffset, transparencyMaskCount,
			getTransparencyMasks(), factory.createTransparencyMask());

	  // Grows the record list so recordNum exists before raw states are applied and the record is
	  // fetched. With 3 records and recordNum 5, records 3, 4 and 5 are added and the count
	  // becomes 6.
	  int currentCount = getRecordCount();

	  if (currentCount <= recordNum) {
	    int newCount = recordNum + 1;

	    for (int j = currentCount; j < newCount; j++) {
	      records.add(new ModelRecord(j, getSource()));
	    }
	    recordCount = newCount;
	  }

	  int pos = 0;
	  if (rawStateCount > 0) {
	    for (int j = 0; j < rawStateCount; j++) {
	      byte revs = in.readByte();
	      // A raw state for an id beyond the current record count is logged and dropped, but its
	      // byte is still consumed.
	      ModelRecord rec = getRecord(rawStateOffset + j);

	      if (rec != null)
	        rec.setRawState(revs);
	      else
	        Messages.error("Ignoring raw state for record id = " + (rawStateOffset + j) +
	            ", record count is " + getRecordCount());
	    }
	  }

	  ModelRecord rec = (ModelRecord) records.get(recordNum);

	  rec.read(i, in, opt, bandData, r);

	  // Bytes left after the record are glyph entries, read only when present.
	  if (in.available() > 0) {
	    readEntries(in);
	  }
	}
  }

  /**
   * Reads the glyph entries that follow the record data and adds them to their glyph tables.
   *
   * @param in the stream to read the entries from
   */
  private void readEntries(DataInput in) throws IOException {
    // An int count is followed by that many glyph entries. The same scratch object receives each
    // entry, so each is added before the next read overwrites it.
    int num = in.readInt();

    for (int i = 0; i < num; i++) {
      GlyphData result = getScratch();

      result.read(in);
      addEntry(result);
    }
  }

  /**
   * Holds temporary data for this.
   */
  private GlyphData getScratch() {
    return scratch;
  }

  public Object getLock() {
    return lock;
  }

  /**
   * Gets the recordCount attribute of the RecordStore object
   *
   * @return The recordCount value
   */
  public final int getRecordCount() {
    // The field is volatile, so readers outside the lock see the latest count.
    return recordCount;
  }

  /**
   * Gets the record attribute of the RecordStore object
   *
   * @param index the index of the record
   * @return The record value, or null if the index is out of range
   */
  public final ModelRecord getRecord(int index) {
    ModelRecord result = null;

    // Bounded by the published record count rather than the list size. Negative or too-large
    // indexes give null.
    if (index >= 0 && index < getRecordCount())
      result = (ModelRecord) records.get(index);
    return result;
  }

  /**
   * The source from which all other data is read in a random access manner.
   */
  public DataSource getSource() {
    return source;
  }

  /**
   * The shared cache for the entire document.
   */
  public Map getSharedCache() {
    return sharedCache;
  }

  /**
   * One attribute object is reused for every entry. Each entry is read even when skipped, to keep
   * the stream aligned. Ids must equal the current list size: with size 4, offset 2 and count 3,
   * ids 2 and 3 are logged and skipped and id 4 is appended.
   */
  private void readAttributes(DataInput in, int offset, int count, RecordList list, Attribute attr)
      throws IOException {
    for (int i = 0; i < count; i++) {
      attr.read(in);

      if (offset + i == list.size())
        list.add(attr);
      else
        // out-of-sequence id, the attribute is skipped
        Messages.error("Ignoring attribute " + attr + ", id = " + (offset + i) + " list size is already " +
            list.size());
    }
  }

  /**
   * Gets the recordStates attribute of the RecordStore object
   *
   * @return The recordStates value
   */
  private RecordList getRecordStates() {
    // Created on first use with a fixed entry size per attribute type. Until then the matching
    // setter returns null.
    if (recordStates == null)
      recordStates = new RecordList(INITIAL_SIZE, StateRecord.recordSize(), getSource(),
          "Record State List");
    return recordStates;
  }

  /**
   * Gets the clips attribute of the RecordStore object
   *
   * @return The clips value
   */
  private RecordList getClips() {
    if (clips == null)
      clips = new RecordList(INITIAL_SIZE, Clip.recordSize(), getSource(),
          "Clip List");
    return clips;
  }

  /**
   * Gets the clipShapes attribute of the RecordStore object
   *
   * @return The clipShapes value
   */
  private RecordList getClipShapes() {
    if (clipShapes == null)
      clipShapes = new RecordList(INITIAL_SIZE, ClipShape.recordSize(), getSource(),
          "Clip Shape List");
    return clipShapes;
  }

  /**
   * Gets the lineStyleSettings attribute of the RecordStore object
   *
   * @return The lineStyleSettings value
   */
  private RecordList getLineStyleSettings() {
    if (lineStyleSettings == null)
      lineStyleSettings = new RecordList(INITIAL_SIZE, StyleRef.recordSize(),
          getSource(), "Line Style Setting List");
    return lineStyleSettings;
  }

  /**
   * Gets the lineStyles attribute of the RecordStore object
   *
   * @return The lineStyles value
   */
  private RecordList getLineStyles() {
    if (lineStyles == null)
      lineStyles = new RecordList(INITIAL_SIZE, LineStyle.recordSize(),
          getSource(), "Line Style List");
    return lineStyles;
  }

  /**
   * Gets the thickPolys attribute of the RecordStore object
   *
   * @return The thickPolys value
   */
  private RecordList getThickPolys() {
    if (thickPolys == null)
      thickPolys = new RecordList(INITIAL_SIZE, ThickPoly.recordSize(), getSource(),
          "Thick Poly List");
    return thickPolys;
  }

  /**
   * Gets the attributeModifiers attribute of the RecordStore object
   *
   * @return The attributeModifiers value
   */
  private RecordList getAttributeModifiers() {
    if (attributeModifiers == null)
      attributeModifiers = new RecordList(INITIAL_SIZE, AttributeModifier.recordSize(),
          getSource(), "Attribute Modifier List");
    return attributeModifiers;
  }

  /**
   * Gets the multipleInserters attribute of the RecordStore object
   *
   * @return The multipleInserters value
   */
  private RecordList getMultipleInserters() {
    if (multipleInserters == null)
      multipleInserters = new RecordList(INITIAL_SIZE, TileDef.recordSize(),
          getSource(), "Multiple Inserter List");
    return multipleInserters;
  }

  /**
   * Gets the Thicknesses attribute of the RecordStore object
   *
   * @return The Thicknesses value
   */
  private RecordList getThicknesses() {
    if (thicknesses == null)
      thicknesses = new RecordList(INITIAL_SIZE, StateStyle.recordSize(),
          getSource(), "Thickness List");
    return thicknesses;
  }

  /**
   * Gets the fillSettings attribute of the RecordStore object.
   *
   * @return The fillSettings value.
   */
  private RecordList getFillSettings() {
    if (fillSettings == null)
      fillSettings = new RecordList(INITIAL_SIZE, FillSetting.recordSize(),
          getSource(), "Fill Setting List");
    return fillSettings;
  }

  /**
   * Gets the transparencyMasks attribute of the RecordStore object.
   *
   * @return The transparencyMasks value.
   */
  private RecordList getTransparencyMasks() {
    if (transparencyMasks == null)
      transparencyMasks = new RecordList(INITIAL_SIZE, TransparencyMask.recordSize(),
          getSource(), "Transparency Mask List");
    return transparencyMasks;
  }

  /**
   * This factory is for updating attributes that are shared among records.
   */
  private AttributeFactory getFactory() {
    return factory;
  }

  /**
   * Reads the shape at shapeOff of the record recNum.
   *
   * @param r The read context
   * @return the shape that was read, or null if the record or shape does not exist
   */
  public MetaRecord readShape(int recNum, int shapeOff, ReadContext r, RecordRegistry registry)
      throws IOException {
    ModelRecord record = getRecord(recNum);
    MetaRecord result = null;

    if (record != null) {
      RecordShape metaShape = record.getShape(shapeOff);

      if (metaShape != null)
        result = metaShape.read(r, registry);
    }
    return result;
  }

  /**
   * Gets the record state associated with recIndex.
   *
   * @param recIndex the record state index
   * @return the record state, or null if it can't be read
   */
  public StateRecord getRecordState(int recIndex) {
    return setRecordState(recIndex, null);
  }

  /**
   * Reads entry recIndex into state, or into a new object when state is null. Returns null for a
   * negative index, a table never created, or a read that throws.
   */
  public StateRecord setRecordState(int recIndex, StateRecord state) {
    if (recIndex >= 0 && recordStates != null) {
      if (state == null)
        state = getFactory().createRecordState();
      try {
        recordStates.read(recIndex, state);
        return state;
      } catch (IOException e) {
        // a failed read is treated as missing
      }
    }
    return null;
  }

  /**
   * Gets the clip associated with clipIndex.
   *
   * @param clipIndex the clip index
   * @return the clip, or null if it can't be read
   */
  public Clip getClip(int clipIndex) {
    return setClip(clipIndex, null);
  }

  public Clip setClip(int clipIndex, Clip clip) {
    if (clipIndex >= 0 && clips != null) {
      if (clip == null)
        clip = getFactory().createClip();
      try {
        clips.read(clipIndex, clip);
        return clip;
      } catch (IOException e) {
        // a failed read is treated as missing
      }
    }
    return null;
  }

  /**
   * Gets the clipShape associated with clipShapeIndex.
   *
   * @param clipShapeIndex the clip shape index
   * @return the clipShape, or null if it can't be read
   */
  public ClipShape getClipShape(int clipShapeIndex) {
    return setClipShape(clipShapeIndex, null);
  }

  public ClipShape setClipShape(int clipShapeIndex, ClipShape clipShape) {
    if (clipShapeIndex >= 0 && clipShapes != null) {
      if (clipShape == null)
        clipShape = getFactory().createClipShape();
      try {
        clipShapes.read(clipShapeIndex, clipShape);
        return clipShape;
      } catch (IOException e) {
        // a failed read is treated as missing
      }
    }
    return null;
  }

  /**
   * Gets the lineStyleSetting associated with lineStyleSettingIndex.
   *
   * @param lineStyleSettingIndex the line style setting index
   * @return the lineStyleSetting, or null if it can't be read
   */
  public StyleRef getLineStyleSetting(int lineStyleSettingIndex) {
    return setLineStyleSetting(lineStyleSettingIndex, null);
  }

  public StyleRef setLineStyleSetting(int lineStyleSettingIndex, StyleRef lineStyleSetting) {
    if (lineStyleSettingIndex >= 0 && lineStyleSettings != null) {
      if (lineStyleSetting == null)
        lineStyleSetting = getFactory().createLineStyleSetting();
      try {
        lineStyleSettings.read(lineStyleSettingIndex, lineStyleSetting);
        return lineStyleSetting;
      } catch (IOException e) {
        // a failed read is treated as missing
      }
    }
    return null;
  }

  /**
   * Gets the lineStyle associated with lineStyleIndex.
   *
   * @param lineStyleIndex the line style index
   * @return the lineStyle, or null if it can't be read
   */
  public LineStyle getLineStyle(int lineStyleIndex) {
    return setLineStyle(lineStyleIndex, null);
  }

  public LineStyle setLineStyle(int lineStyleIndex, LineStyle lineStyle) {
    if (lineStyleIndex >= 0 && lineStyles != null) {
      if (lineStyle == null)
        lineStyle = getFactory().createLineStyle();
      try {
        lineStyles.read(lineStyleIndex, lineStyle);
        return lineStyle;
      } catch (IOException e) {
        // a failed read is treated as missing
      }
    }
    return null;
  }

  /**
   * Gets the thickPoly associated with thickPolyIndex.
   *
   * @param thickPolyIndex the thick poly index
   * @return the thickPoly, or null if it can't be read
   */
  public ThickPoly getThickPoly(int thickPolyIndex) {
    return setThickPoly(thickPolyIndex, null);
  }

  public ThickPoly setThickPoly(int thickPolyIndex, ThickPoly thickPoly) {
    // Unlike the other setters, this one also rejects indexes at or past the table size before
    // reading.
    if (thickPolyIndex >= 0 && thickPolys != null &&
        thickPolyIndex < thickPolys.size()) {
      if (thickPoly == null)
        thickPoly = getFactory().createThickPoly();
      try {
        thickPolys.read(thickPolyIndex, thickPoly);
        return thickPoly;
      } catch (IOException e) {
        // a failed read is treated as missing
      }
    }
    return null;
  }

  /**
   * Gets the attributeModifier associated with attributeModifierIndex.
   *
   * @param attributeModifierIndex the attribute modifier index
   * @return the attributeModifier, or null if it can't be read
   */
  public AttributeModifier getAttributeModifier(int attributeModifierIndex) {
    return setAttributeModifier(attributeModifierIndex, null);
  }

  public AttributeModifier setAttributeModifier(int attributeModifierIndex, AttributeModifier attributeModifier) {
    if (attributeModifierIndex >= 0 && attributeModifiers != null) {
      if (attributeModifier == null)
        attributeModifier = getFactory().createAttributeModifier();
      try {
        attributeModifiers.read(attributeModifierIndex, attributeModifier);
        return attributeModifier;
      } catch (IOException e) {
        // a failed read is treated as missing
      }
    }
    return null;
  }

  /**
   * Gets the multipleInserter associated with multipleInserterIndex.
   *
   * @param multipleInserterIndex the multiple inserter index
   * @return the multipleInserter, or null if it can't be read
   */
  public TileDef getMultipleInserter(int multipleInserterIndex) {
    return setMultipleInserter(multipleInserterIndex, null);
  }

  public TileDef setMultipleInserter(int multipleInserterIndex, TileDef multipleInserter) {
    if (multipleInserterIndex >= 0 && multipleInserters != null) {
      if (multipleInserter == null)
        multipleInserter = (TileDef) getFactory().create(7);
      try {
        multipleInserters.read(multipleInserterIndex, multipleInserter);
        return multipleInserter;
      } catch (IOException e) {
        // a failed read is treated as missing
      }
    }
    return null;
  }

  /**
   * Gets the thickness associated with thicknessIndex.
   *
   * @param thicknessIndex the thickness index
   * @return the thickness, or null if it can't be read
   */
  public StateStyle getThickness(int thicknessIndex) {
    return setThickness(thicknessIndex, null);
  }

  public StateStyle setThickness(int thicknessIndex, StateStyle thickness) {
    // A local copy keeps the null check and the read on the same list reference.
    RecordList thicknesses2 = thicknesses;
    if (thicknessIndex >= 0 && thicknesses2 != null) {
      if (thickness == null)
        thickness = getFactory().createThickness();
      try {
        thicknesses2.read(thicknessIndex, thickness);
        return thickness;
      } catch (IOException e) {
        // a failed read is treated as missing
      }
    }
    return null;
  }

  /**
   * Reads the fillSetting associated with fillSettingIndex.
   *
   * @param fillSettingIndex the fill setting index.
   * @param fillSetting the object to read into, or null to create one.
   * @return The fillSetting associated with fillSettingIndex.
   */
  public FillSetting setFillSetting(int fillSettingIndex, FillSetting fillSetting) {
    RecordList fillSettings2 = fillSettings;
    if (fillSettingIndex >= 0 && fillSettings2 != null) {
      if (fillSetting == null)
        fillSetting = getFactory().createFillSetting();
      try {
        fillSettings2.read(fillSettingIndex, fillSetting);
        return fillSetting;
      } catch (IOException e) {
        // a failed read is treated as missing
      }
    }
    return null;
  }

  /**
   * Reads the transparencyMask associated with transparencyMaskIndex.
   *
   * @param transparencyMaskIndex the mask index.
   * @param transparencyMask the object to read into, or null to create one.
   * @return The transparencyMask associated with transparencyMaskIndex.
   */
  public TransparencyMask setTransparencyMask(int transparencyMaskIndex, TransparencyMask transparencyMask) {
    RecordList transparencyMasks2 = transparencyMasks;
    if (transparencyMaskIndex >= 0 && transparencyMasks2 != null) {
      if (transparencyMask == null)
        transparencyMask = getFactory().createTransparencyMask();
      try {
        transparencyMasks2.read(transparencyMaskIndex, transparencyMask);
        return transparencyMask;
      } catch (IOException e) {
        // a failed read is treated as missing
      }
    }
    return null;
  }

  private static final String SharedTextGlyph = "SharedTextGlyph";
  private static final String SharedTTextGlyph = "SharedTTextGlyph";

  /**
   * Gets the list of GlyphTables for the SharedTextGlyph table, shared through the shared cache.
   *
   * @return The ArrayList of the Glyph Data Table values
   */
  private ArrayList getSharedTextGlyphs() {
    // Looks in the shared cache first, so every store sharing that cache uses one list. The list
    // is registered only when none exists. With no cache the list stays private to this store.
    if (sharedTextGlyphs == null) {
      if (getSharedCache() != null)
        sharedTextGlyphs = (ArrayList) getSharedCache().get(SharedTextGlyph);

      if (sharedTextGlyphs == null) {
        sharedTextGlyphs = new ArrayList();

        if (getSharedCache() != null)
          getSharedCache().put(SharedTextGlyph, sharedTextGlyphs);
      }
    }
    return sharedTextGlyphs;
  }

  /**
   * Gets the ArrayList of the Glyph Data Table values
   *
   * @return The ArrayList of the Glyph Data Table values
   */
  private ArrayList getSharedTTextGlyphList() {
    if (sharedTTextGlyphs == null) {
      if (getSharedCache() != null)
        sharedTTextGlyphs = (ArrayList) getSharedCache().get(SharedTTextGlyph);

      if (sharedTTextGlyphs == null) {
        sharedTTextGlyphs = new ArrayList();

        if (getSharedCache() != null)
          getSharedCache().put(SharedTTextGlyph, sharedTTextGlyphs);
      }
    }
    return sharedTTextGlyphs;
  }

  /**
   * Unlike getSharedTTextGlyphList, this assumes a non-null shared cache.
   */
  private ArrayList loadSharedTTextGlyphs() {
    if (sharedTTextGlyphs == null) {
      sharedTTextGlyphs = (ArrayList) getSharedCache().get(SharedTTextGlyph);
      if (sharedTTextGlyphs == null) {
        sharedTTextGlyphs = new ArrayList();
        getSharedCache().put(SharedTTextGlyph, sharedTTextGlyphs);
      }
    }
    return sharedTTextGlyphs;
  }

  /**
   * Read a glyph given the font table index and the glyph id.
   *
   * @param tableID the type of glyph record
   * @param fontIndex It is used to pick the Arraylist to read from.
   * @param fontGlyphID The glyph ID to read.
   * @return The GlyphData that was read in.
   */
  public GlyphData readGlyph(int tableID, int fontIndex, int fontGlyphID, GlyphData scratch)
      throws IOException {
    GlyphData result = null;

    // Only table ids 0 and 1 are known. Any other id returns null, and addEntry ignores it.
    switch (tableID) {
      case 0: // SharedTextGlyph
        result = readEntryFromList(fontIndex, fontGlyphID, getSharedTextGlyphs(), scratch);
        break;
      case 1: // SharedTTextGlyph
        result = readEntryFromList(fontIndex, fontGlyphID, getSharedTTextGlyphList(), scratch);
        break;
    }

    return result;
  }

  /**
   * Adds the entry into the right GlyphTable type for the passed in type.
   *
   * @param entry The entry to add to the list belonging to the the right GlyphTable type.
   * @exception IOException If the entry can't be added to the list for whatever reason.
   */
  public void addEntry(GlyphData entry) throws IOException {
    switch (entry.getTableId()) {
      case 0: // SharedTextGlyph
        addEntryToList(entry, getSharedTextGlyphs());
        break;
      case 1: // SharedTTextGlyph
        addEntryToList(entry, getSharedTTextGlyphList());
        break;
    }
  }

  /**
   * Adds the entry to the right ArrayList location (by the entry.fontIndex). Adds new GlyphTables
   * to the list if it has to to get to the right spot.
   *
   * @param entry The entry to add to the GlyphTable.
   * @param tables The list of GlyphTables.
   * @exception IOException If the entry can't be added to the table for whatever reason.
   */
  public void addEntryToList(GlyphData entry, ArrayList tables) throws IOException {
    // Entries with a negative font index are ignored.
    int fontIndex = entry.getFontIndex();

    if (fontIndex < 0)
      return;

    // Pads with empty tables up to fontIndex. With 2 tables and fontIndex 4, tables 2, 3 and 4 are
    // added.
    if (fontIndex >= tables.size()) {
      for (int i = tables.size(); i < fontIndex + 1; i++) {
        tables.add(i, new GlyphTable());
      }
    }
    ((GlyphTable) tables.get(fontIndex)).addGlyph(entry);
  }

  /**
   * Read a glyph given the font index/table and the glyph id.
   *
   * @param fontIndex tells us which font table to go to.
   * @param fontGlyphID The glyph ID to read.
   * @param list The list of GlyphTables that contains all of the glyphs.
   * @param scratch Temporary memory to read the glyph into.
   * @return The GlyphData that was read in.
   * @exception IOException for any reason the read can't take place
   */
  public GlyphData readEntryFromList(int fontIndex, int fontGlyphID, ArrayList list, GlyphData scratch)
      throws IOException {
    // A font index with no table is logged and yields null rather than throwing.
    if (fontIndex < 0 || fontIndex >= list.size()) {
      Messages.error("Missing font list for font index = " + fontIndex);
      return null;
    }
    return ((GlyphTable) list.get(fontIndex)).readGlyph(fontGlyphID, scratch);
  }

  /**
   * Returns the handler used to read the shared record with the integer index that was specified.
   *
   * @param handler the handler id
   * @param index the shared record index
   * @param registry the record registry
   * @return the handler for the shared record
   */
  public final RecordHandler readSharedEntry(int handler, int index, RecordRegistry registry) {
    // The shared block exists only after a block with shared entries has been read. Before that
    // this call throws NullPointerException.
    return sharedBlock.getHandler(handler, index, registry);
  }

  /**
   * Reads the shared record at the given index.
   *
   * @param index the index of the shared record
   * @param factory the read context for the shared record
   * @return the shared record at index, or null if index is negative
   */
  public final MetaRecord readSharedRecord(int index, ReadContext factory, RecordRegistry registry)
      throws IOException {
    MetaRecord fmt = null;

    // A negative index returns null without touching the shared block.
    if (index >= 0)
      fmt = sharedBlock.readRecord(index, factory, registry);
    return fmt;
  }

  /**
   * Gets the format for the shared record at the given index.
   *
   * @param index the index of the shared record to get the context for
   * @param factory the read context to read the format into
   * @return the format for a shared record at index, or null if index is negative
   */
  public final ReadContext readSharedFormat(int index, ReadContext factory)
      throws IOException {
    ReadContext fmt = null;

    if (index >= 0)
      fmt = sharedBlock.readFormat(index, factory);
    return fmt;
  }

  /**
   * This is a list of records that have been used so far for this band. When an index is seen
   * again, the records used after it are reset.
   */
  private void trackIndex(int index) {
    // The list is seeded with 0. A repeat index resets and removes every record used after it.
    // With [0, 3, 5, 7] and index 3, records 7 and then 5 are reset, leaving [0, 3].
    Integer indexInt = new Integer(index);

    if (usedIndices == null) {
      usedIndices = new ArrayList();
      usedIndices.add(new Integer(0));
    }

    int pos = usedIndices.indexOf(indexInt);

    if (pos == -1) {
      usedIndices.add(indexInt);
    } else {
      int j = usedIndices.size() - 1;

      while (j > pos) {
        indexInt = (Integer) usedIndices.remove(j--);
        ((ModelRecord) records.get(indexInt)).reset();
      }
    }
  }

  /**
   * Ensures that recordNum is in the record array, then resets that record.
   *
   * @param recordNum The number of the record that needs to exist.
   */
  public void ensureRecord(int recordNum) {
    ModelRecord record = null;

    // An existing record is reused. Otherwise the list is extended from the current count up to
    // recordNum. The record is reset in both cases.
    if (records.size() > recordNum)
      record = (ModelRecord) records.get(recordNum);

    if (record == null) {
      int currentCount = getRecordCount();
      int newCount = recordNum + 1;

      for (int i = currentCount; i < newCount; i++) {
        records.add(new ModelRecord(i, getSource()));
      }
      record = (ModelRecord) records.get(recordNum);
      recordCount = newCount;
    }

    record.reset();
  }

  /**
   * A GlyphTable. Glyphs are stored in the order they are added and looked up by character.
   */
  private class GlyphTable {
    /**
     * List of all of the glyphs (GlyphDatas) that make up the glyph table.
     */
    private RecordList glyphs;

    /**
     * The indices of all of the glyphs, keyed by character.
     */
    private IntHashtable indexByChar;

    /**
     * Constructor for the GlyphTable object
     */
    public GlyphTable() {
      // Glyphs are stored in the order added. Their positions are recorded by character code.
      glyphs = new RecordList(RecordStore.INITIAL_SIZE,
          GlyphData.recordSize(), getSource(), "Text Glyph List");
      indexByChar = new IntHashtable();
    }

    /**
     * Read a glyph given the glyph id.
     *
     * @param fontGlyphID The glyph ID to read.
     * @param scratch Temporary memory to read the glyph into.
     * @return The GlyphData that was read in, or null if the glyph is missing.
     * @exception IOException If the glyph can't be read.
     */
    public GlyphData readGlyph(int fontGlyphID, GlyphData scratch) throws IOException {
      Integer index = (Integer) indexByChar.a(fontGlyphID);

      if (index == null) {
        Messages.error("Missing glyph for index = " + fontGlyphID +
            ", character \"" + fontGlyphID + "\"!");
        return null;
      }
      return (GlyphData) glyphs.read(index.intValue(),
          scratch);
    }

    /**
     * Adds a glyph to the table and records its index by character.
     *
     * @param entry The glyph to add
     * @exception IOException If the glyph can't be added
     */
    public void addGlyph(GlyphData entry) throws IOException {
      // The index is taken before the add, so it is the new glyph's position: with 3 glyphs
      // stored, the new one gets index 3.
      int index = glyphs.size();

      glyphs.add(entry);
      indexByChar.a(entry.getCharCode(), new Integer(index));
    }
  }
}
