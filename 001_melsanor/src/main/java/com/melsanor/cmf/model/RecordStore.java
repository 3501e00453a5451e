/*
 * Keeps a loaded metafile's data in band tables. load reads one chunk under the store's lock: ten
 * kinds of attribute lists, optional text runs, one block's contents and font glyphs. Attribute
 * tables are created on the first load of their kind, and the load* readers test the field
 * directly, so they return null for kinds not yet loaded. Readers fetch an attribute by id into a
 * caller-supplied object or, given null, into the shared AttributeSet2 instance. Glyphs are
 * grouped by font type 0 or 1, then by font index into FontTable objects.
 */
package com.melsanor.cmf.model;

import com.melsanor.cmf.util.BandCacheManager;
import com.melsanor.cmf.util.BandTable;
import com.melsanor.job.JobGroup;
import com.melsanor.util.Messages;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RecordStore
    implements com.melsanor.cmf.Metafile
{
    private static final int INITIAL_CAPACITY = 100;
    private BandTable recordStateList;
    private BandTable clipList;
    private BandTable clipShapeList;
    private BandTable lineStyleSettingList;
    private BandTable lineStyleList;
    private BandTable thickPolyList;
    private BandTable attributeModifierList;
    private BandTable multipleInserterList;
    private BandTable thicknessList;
    private BandTable fillSettingList;
    /**
     * Holds one ModelBlock per block index; load grows it so its size matches recordCount.
     */
    private final List records;
    private TextBandSet textBands;
    /**
     * Written by load while holding the lock and read without it by getRecordCount and getRecord.
     */
    private volatile int recordCount;
    /**
     * Shared cache manager bound to the owning job group; every band table and block the store
     * creates is given it.
     */
    private BandCacheManager context;
    /**
     * Shared per-kind instances used as read buffers by load and as the default results of the
     * load* readers.
     */
    private AttributeSet2 attributes;
    /**
     * Per font type, a list of FontTable objects indexed by font index, padded on demand by
     * addGlyphTo.
     */
    ArrayList fontLists1;
    ArrayList fontLists0;
    /**
     * One instance reused by readFonts for every glyph it reads from the stream.
     */
    ModelIndex scratchGlyph;
    private final Object lock;

    /**
     * Each band table starts null and is built the first time its list getter runs.
     */
    public RecordStore(JobGroup ownerJobGroup)
    {
        this.recordStateList = null;
        this.clipList = null;
        this.clipShapeList = null;
        this.lineStyleSettingList = null;
        this.lineStyleList = null;
        this.thickPolyList = null;
        this.attributeModifierList = null;
        this.multipleInserterList = null;
        this.thicknessList = null;
        this.fillSettingList = null;
        this.records = new ArrayList();
        this.textBands = null;
        this.recordCount = 0;
        this.attributes = new AttributeSet2();
        this.fontLists1 = new ArrayList();
        this.fontLists0 = new ArrayList();

        this.scratchGlyph = new ModelIndex();

        this.lock = new Object();

        this.context = new BandCacheManager(ownerJobGroup);
    }

    /**
     * Reads one chunk with a fixed layout: eleven list headers, then the body of each non-empty
     * list in the same order, then data for block paramInt1, then a glyph section. Every step
     * consumes stream bytes, so skipping or reordering any read shifts all later ones. The whole
     * method runs under the store lock.
     */
    public void load(int paramInt1, int paramInt2, int paramInt3, java.io.DataInput paramDataInput, boolean paramBoolean, com.melsanor.cmf.IntArrayListener paramIntArrayListener)
        throws IOException
    {
        synchronized (getLock())
        {
            // Each list header is a count, followed by the first id when the count is positive
            int i = paramDataInput.readInt();
            int i1 = -1;
            if (i > 0)
                i1 = paramDataInput.readInt();
            int i2 = paramDataInput.readInt();
            int i3 = -1;
            if (i2 > 0)
                i3 = paramDataInput.readInt();
            int i4 = paramDataInput.readInt();
            int i5 = -1;
            if (i4 > 0)
                i5 = paramDataInput.readInt();
            int i6 = paramDataInput.readInt();
            int i7 = -1;
            if (i6 > 0)
                i7 = paramDataInput.readInt();
            int i8 = paramDataInput.readInt();
            int i9 = -1;
            if (i8 > 0)
                i9 = paramDataInput.readInt();
            int i10 = paramDataInput.readInt();
            int i11 = -1;
            if (i10 > 0)
                i11 = paramDataInput.readInt();
            int i12 = paramDataInput.readInt();
            int i13 = -1;
            if (i12 > 0)
                i13 = paramDataInput.readInt();
            int i14 = paramDataInput.readInt();
            int i15 = -1;
            if (i14 > 0)
                i15 = paramDataInput.readInt();
            int i16 = paramDataInput.readInt();
            int i17 = -1;
            if (i16 > 0)
                i17 = paramDataInput.readInt();
            // This tenth header describes text runs rather than an attribute list; its count and
            // first id become the new band's length and start.
            int i18 = paramDataInput.readInt();
            int i19 = -1;
            if (i18 > 0)
                i19 = paramDataInput.readInt();
            int i20 = paramDataInput.readInt();
            int i21 = -1;
            if (i20 > 0)
                i21 = paramDataInput.readInt();
            // The bodies must be read in exactly the header order above; each list reuses its
            // kind's shared instance as a read buffer.
            AttributeSet2 localAttributeSet2 = getAttributes();
            if (i > 0)
                readAttributeList(paramDataInput, i1, i, getRecordStateList(), localAttributeSet2.getRecordState());
            if (i2 > 0)
                readAttributeList(paramDataInput, i3, i2, getClipList(), localAttributeSet2.getClip());
            if (i4 > 0)
                readAttributeList(paramDataInput, i5, i4, getClipShapeList(), localAttributeSet2.getClipShape());
            if (i6 > 0)
                readAttributeList(paramDataInput, i7, i6, getLineStyleSettingList(), localAttributeSet2.getLineStyleSetting());
            if (i8 > 0)
                readAttributeList(paramDataInput, i9, i8, getLineStyleList(), localAttributeSet2.getLineStyle());
            if (i10 > 0)
                readAttributeList(paramDataInput, i11, i10, getThickPolyList(), localAttributeSet2.getThickPoly());
            if (i12 > 0)
                readAttributeList(paramDataInput, i13, i12, getAttributeModifierList(), localAttributeSet2.getAttributeModifier());
            if (i14 > 0)
                readAttributeList(paramDataInput, i15, i14, getMultipleInserterList(), localAttributeSet2.getMultipleInserter());
            if (i16 > 0)
                readAttributeList(paramDataInput, i17, i16, getThicknessList(), localAttributeSet2.getThickness());
            // The TextBandSet is created on the first chunk that carries text, and each chunk with
            // text adds one band to it.
            if (i18 > 0)
            {
                if (this.textBands == null)
                    this.textBands = new TextBandSet();
                this.textBands.readBand(paramDataInput, paramBoolean, i18, i19, getContext());
            }
            if (i20 > 0)
                readAttributeList(paramDataInput, i21, i20, getFillSettingList(), localAttributeSet2.getFillSetting());
            // Grows the block list so index paramInt1 exists; for example, with 2 blocks and
            // paramInt1 = 4, blocks 2, 3 and 4 are created and recordCount becomes 5.
            int j = getRecordCount();
            if (j <= paramInt1)
            {
                int k = paramInt1 + 1;
                for (int m = j; m < k; ++m)
                    this.records.add(new ModelBlock(m, getContext()));
                // Set after the new blocks are added, so getRecord, which bounds by recordCount,
                // only admits indices whose blocks exist.
                this.recordCount = k;
            }
            ModelBlock localModelBlock = (ModelBlock)this.records.get(paramInt1);
            // initialize runs only while the block reports itself uninitialized; either way, read
            // then consumes this chunk's block data.
            if (!localModelBlock.isInitialized())
                localModelBlock.initialize(paramInt3);
            localModelBlock.read(paramInt2, paramDataInput, paramBoolean, paramIntArrayListener);
            // The glyph section always follows the block data, even when its count is zero.
            readFonts(paramDataInput);
        }
    }

    private ModelIndex getScratchGlyph()
    {
        return this.scratchGlyph;
    }

    /**
     * Reads a glyph count, then that many glyphs, each read into the one scratch instance and
     * routed by addGlyph; a count of zero or less reads nothing further.
     */
    private void readFonts(java.io.DataInput paramDataInput)
        throws IOException
    {
        int i = paramDataInput.readInt();
        for (int j = 0; j < i; ++j)
        {
            ModelIndex localModelIndex = getScratchGlyph();
            localModelIndex.read(paramDataInput);
            addGlyph(localModelIndex);
        }
    }

    /**
     * Detaches the cache manager before shutting it down, so getContext returns null from this
     * point on.
     */
    public void reset()
    {
        BandCacheManager localBandCacheManager = this.context;
        this.context = null;
        localBandCacheManager.shutdown();
    }

    /**
     * Inside the store, only load synchronizes on this monitor; the readers below run without
     * taking it.
     */
    public Object getLock()
    {
        return this.lock;
    }

    public final int getRecordCount()
    {
        return this.recordCount;
    }

    /**
     * Returns null for an index outside 0 to recordCount - 1 instead of throwing.
     */
    public final ModelBlock getRecord(int paramInt)
    {
        if ((paramInt < 0) || (paramInt >= getRecordCount()))
        {
            return null;
        }
        return (ModelBlock)this.records.get(paramInt);
    }

    public BandCacheManager getContext()
    {
        return this.context;
    }

    /**
     * Reads paramInt2 entries whose ids run upward from paramInt1, appending each only when its id
     * equals the table's current count, so ids stay equal to row positions. A mismatched entry is
     * still read, which keeps the stream aligned, but it is logged and dropped. For example, with
     * 3 rows and a first id of 2, id 2 is dropped and id 3 is appended as row 3.
     */
    private void readAttributeList(java.io.DataInput paramDataInput, int paramInt1, int paramInt2, BandTable paramBandTable, Attribute paramAttribute)
        throws IOException
    {
        for (int i = 0; i < paramInt2; ++i)
        {
            paramAttribute.read(paramDataInput);
            if (paramInt1 + i == paramBandTable.getCount())
                paramBandTable.append(paramAttribute);
            else
                Messages.error("Ignoring attribute " + paramAttribute + ", id = " + (paramInt1 + i) + " list size is already " + paramBandTable.getCount());
        }
    }

    /**
     * Built only on first use, which is why the load* readers test the field instead of calling
     * this getter; the list getters below follow the same pattern.
     */
    private BandTable getRecordStateList()
    {
        if (this.recordStateList == null)
            this.recordStateList = new BandTable(100, StyleRecord.recordSize(), getContext(), "Record State List");
        return this.recordStateList;
    }

    private BandTable getClipList()
    {
        if (this.clipList == null)
            this.clipList = new BandTable(100, PairRecord.recordSize(), getContext(), "Clip List");
        return this.clipList;
    }

    private BandTable getClipShapeList()
    {
        if (this.clipShapeList == null)
            this.clipShapeList = new BandTable(100, PolygonData.unsetValue(), getContext(), "Clip Shape List");
        return this.clipShapeList;
    }

    private BandTable getLineStyleSettingList()
    {
        if (this.lineStyleSettingList == null)
            this.lineStyleSettingList = new BandTable(100, ScaleSetting.recordSize(), getContext(), "Line Style Setting List");
        return this.lineStyleSettingList;
    }

    private BandTable getLineStyleList()
    {
        if (this.lineStyleList == null)
            this.lineStyleList = new BandTable(100, LineStyle.unsetValue(), getContext(), "Line Style List");
        return this.lineStyleList;
    }

    private BandTable getThickPolyList()
    {
        if (this.thickPolyList == null)
            this.thickPolyList = new BandTable(100, ThickPolygon.unsetValue(), getContext(), "Thick Poly List");
        return this.thickPolyList;
    }

    private BandTable getAttributeModifierList()
    {
        if (this.attributeModifierList == null)
            this.attributeModifierList = new BandTable(100, IntMapping.unsetValue(), getContext(), "Attribute Modifier List");
        return this.attributeModifierList;
    }

    private BandTable getMultipleInserterList()
    {
        if (this.multipleInserterList == null)
            this.multipleInserterList = new BandTable(100, PointGrid.recordSize(), getContext(), "Multiple Inserter List");
        return this.multipleInserterList;
    }

    private BandTable getThicknessList()
    {
        if (this.thicknessList == null)
            this.thicknessList = new BandTable(100, Thickness.recordSize(), getContext(), "Thickness List");
        return this.thicknessList;
    }

    private BandTable getFillSettingList()
    {
        if (this.fillSettingList == null)
            this.fillSettingList = new BandTable(100, FillSetting.unsetValue(), getContext(), "Fill Setting List");
        return this.fillSettingList;
    }

    private AttributeSet2 getAttributes()
    {
        return this.attributes;
    }

    /**
     * Looks up entry paramInt2 in block paramInt1 and builds a record from it; a missing block or
     * entry gives null rather than an exception.
     */
    public com.melsanor.cmf.records.MetaRecord getRecordElement(int paramInt1, int paramInt2, com.melsanor.cmf.records.RecordHeader paramRecordHeader, com.melsanor.cmf.records.RecordFactory paramRecordFactory)
        throws IOException
    {
        ModelBlock localModelBlock = getRecord(paramInt1);
        if (localModelBlock != null)
        {
            BlockEntry localBlockEntry = localModelBlock.getEntry(paramInt2);
            if (localBlockEntry != null)
                return localBlockEntry.createRecord(paramRecordHeader, paramRecordFactory);
        }
        return null;
    }

    /**
     * Always reads into the shared instance, so the returned object changes on the next read of
     * this kind.
     */
    public StyleRecord getRecordState(int paramInt)
    {
        return loadRecordState(paramInt, null);
    }

    /**
     * Reads row paramInt into the given object, or into the shared AttributeSet2 instance when it
     * is null. Returns null for a negative id, for a kind never loaded, or when the read throws
     * IOException; the sibling load methods below behave the same way.
     */
    public StyleRecord loadRecordState(int paramInt, StyleRecord paramStyleRecord)
    {
        if ((paramInt < 0) || (this.recordStateList == null))
            return null;
        if (paramStyleRecord == null)
            paramStyleRecord = getAttributes().getRecordState();
        try
        {
            this.recordStateList.readAt(paramInt, paramStyleRecord);
            return paramStyleRecord;
        }
        catch (IOException localIOException)
        {
        }
        return null;
    }

    public PairRecord getClip(int paramInt)
    {
        return loadClip(paramInt, null);
    }

    public PairRecord loadClip(int paramInt, PairRecord paramPairRecord)
    {
        if ((paramInt < 0) || (this.clipList == null))
            return null;
        if (paramPairRecord == null)
            paramPairRecord = getAttributes().getClip();
        try
        {
            this.clipList.readAt(paramInt, paramPairRecord);
            return paramPairRecord;
        }
        catch (IOException localIOException)
        {
        }
        return null;
    }

    public PolygonData getClipShape(int paramInt)
    {
        return loadClipShape(paramInt, null);
    }

    public PolygonData loadClipShape(int paramInt, PolygonData paramPolygonData)
    {
        if ((paramInt < 0) || (this.clipShapeList == null))
            return null;
        if (paramPolygonData == null)
            paramPolygonData = getAttributes().getClipShape();
        try
        {
            this.clipShapeList.readAt(paramInt, paramPolygonData);
            return paramPolygonData;
        }
        catch (IOException localIOException)
        {
        }
        return null;
    }

    public ScaleSetting getLineStyleSetting(int paramInt)
    {
        return loadLineStyleSetting(paramInt, null);
    }

    public ScaleSetting loadLineStyleSetting(int paramInt, ScaleSetting paramScaleSetting)
    {
        if ((paramInt < 0) || (this.lineStyleSettingList == null))
            return null;
        if (paramScaleSetting == null)
            paramScaleSetting = getAttributes().getLineStyleSetting();
        try
        {
            this.lineStyleSettingList.readAt(paramInt, paramScaleSetting);
            return paramScaleSetting;
        }
        catch (IOException localIOException)
        {
        }
        return null;
    }

    public LineStyle getLineStyle(int paramInt)
    {
        return loadLineStyle(paramInt, null);
    }

    public LineStyle loadLineStyle(int paramInt, LineStyle paramLineStyle)
    {
        if ((paramInt < 0) || (this.lineStyleList == null))
            return null;
        if (paramLineStyle == null)
            paramLineStyle = getAttributes().getLineStyle();
        try
        {
            this.lineStyleList.readAt(paramInt, paramLineStyle);
            return paramLineStyle;
        }
        catch (IOException localIOException)
        {
        }
        return null;
    }

    public ThickPolygon getThickPoly(int paramInt)
    {
        return loadThickPoly(paramInt, null);
    }

    /**
     * Also rejects ids at or past the table's count before reading, a check the other load methods
     * do not make.
     */
    public ThickPolygon loadThickPoly(int paramInt, ThickPolygon paramThickPolygon)
    {
        if ((paramInt < 0) || (this.thickPolyList == null) || (paramInt >= this.thickPolyList.getCount()))
            return null;
        if (paramThickPolygon == null)
            paramThickPolygon = getAttributes().getThickPoly();
        try
        {
            this.thickPolyList.readAt(paramInt, paramThickPolygon);
            return paramThickPolygon;
        }
        catch (IOException localIOException)
        {
        }
        return null;
    }

    public IntMapping getAttributeModifier(int paramInt)
    {
        return loadAttributeModifier(paramInt, null);
    }

    public IntMapping loadAttributeModifier(int paramInt, IntMapping paramIntMapping)
    {
        if ((paramInt < 0) || (this.attributeModifierList == null))
            return null;
        if (paramIntMapping == null)
            paramIntMapping = getAttributes().getAttributeModifier();
        try
        {
            this.attributeModifierList.readAt(paramInt, paramIntMapping);
            return paramIntMapping;
        }
        catch (IOException localIOException)
        {
        }
        return null;
    }

    public PointGrid getMultipleInserter(int paramInt)
    {
        return loadMultipleInserter(paramInt, null);
    }

    /**
     * Fetches the shared default through getAttribute(7), which yields the same PointGrid as
     * getMultipleInserter().
     */
    public PointGrid loadMultipleInserter(int paramInt, PointGrid paramPointGrid)
    {
        if ((paramInt < 0) || (this.multipleInserterList == null))
            return null;
        if (paramPointGrid == null)
            paramPointGrid = (PointGrid)getAttributes().getAttribute(7);
        try
        {
            this.multipleInserterList.readAt(paramInt, paramPointGrid);
            return paramPointGrid;
        }
        catch (IOException localIOException)
        {
        }
        return null;
    }

    public Thickness getThickness(int paramInt)
    {
        return loadThickness(paramInt, null);
    }

    /**
     * Copies the field into a local once, so the null test and the read use the same table.
     */
    public Thickness loadThickness(int paramInt, Thickness paramThickness)
    {
        BandTable localBandTable = this.thicknessList;
        if ((paramInt < 0) || (localBandTable == null))
            return null;
        if (paramThickness == null)
            paramThickness = getAttributes().getThickness();
        try
        {
            localBandTable.readAt(paramInt, paramThickness);
            return paramThickness;
        }
        catch (IOException localIOException)
        {
        }
        return null;
    }

    /**
     * Follows the same pattern as loadThickness, with the shared fill setting as the default
     * result.
     */
    public FillSetting loadFillSetting(int paramInt, FillSetting paramFillSetting)
    {
        BandTable localBandTable = this.fillSettingList;
        if ((paramInt < 0) || (localBandTable == null))
            return null;
        if (paramFillSetting == null)
            paramFillSetting = getAttributes().getFillSetting();
        try
        {
            localBandTable.readAt(paramInt, paramFillSetting);
            return paramFillSetting;
        }
        catch (IOException localIOException)
        {
        }
        return null;
    }

    /**
     * paramInt1 selects font type 0 or 1 (any other value gives null), paramInt2 the font index,
     * and paramInt3 the character code looked up in that font's table.
     */
    public ModelIndex readFontGlyph(int paramInt1, int paramInt2, int paramInt3, ModelIndex paramModelIndex)
        throws IOException
    {
        switch (paramInt1)
        {
        case 0:
            return readGlyphFrom(paramInt2, paramInt3, this.fontLists0, paramModelIndex);
        case 1:
            return readGlyphFrom(paramInt2, paramInt3, this.fontLists1, paramModelIndex);
        }
        return null;
    }

    /**
     * Routes by font type; a glyph whose type is neither 0 nor 1 is skipped without any message.
     */
    public void addGlyph(ModelIndex paramModelIndex)
        throws IOException
    {
        switch (paramModelIndex.getFontType())
        {
        case 0:
            addGlyphTo(paramModelIndex, this.fontLists0);
            break;
        case 1:
            addGlyphTo(paramModelIndex, this.fontLists1);
            break;
        }
    }

    /**
     * Ignores a negative font index. Otherwise it pads the list with empty FontTables up to that
     * index; for example, size 1 and index 3 add tables at 1, 2 and 3 before the glyph goes into
     * table 3.
     */
    public void addGlyphTo(ModelIndex paramModelIndex, ArrayList paramArrayList)
        throws IOException
    {
        int i = paramModelIndex.getFontIndex();
        if (i < 0)
            return;
        if (i >= paramArrayList.size())
            for (int j = paramArrayList.size(); j < i + 1; ++j)
                paramArrayList.add(j, new FontTable(this));
        FontTable localFontTable = (FontTable)paramArrayList.get(i);
        localFontTable.addGlyph(paramModelIndex);
    }

    /**
     * Logs and returns null for a font index that has no table; otherwise the table's own lookup
     * decides, and it also logs and returns null for an unknown character code.
     */
    public ModelIndex readGlyphFrom(int paramInt1, int paramInt2, ArrayList paramArrayList, ModelIndex paramModelIndex)
        throws IOException
    {
        if ((paramInt1 < 0) || (paramInt1 >= paramArrayList.size()))
        {
            Messages.error("Missing font list for font index = " + paramInt1);
            return null;
        }
        FontTable localFontTable = (FontTable)paramArrayList.get(paramInt1);
        return localFontTable.getGlyph(paramInt2, paramModelIndex);
    }

    /**
     * Iterates text record headers between two global text indices; textBands is created by load
     * only on the first chunk that carries text.
     */
    public final BlockRange getTextCursor(int paramInt1, int paramInt2, com.melsanor.cmf.records.RecordFactory paramRecordFactory)
    {
        return this.textBands.createCursor(paramInt1, paramInt2, paramRecordFactory);
    }

    /**
     * A negative index means no text record and gives null; any other index is resolved through
     * the band that contains it.
     */
    public final com.melsanor.cmf.records.MetaRecord getTextRecord(int paramInt, com.melsanor.cmf.records.RecordHeader paramRecordHeader, com.melsanor.cmf.records.RecordFactory paramRecordFactory)
        throws IOException
    {
        return (paramInt < 0) ? null : this.textBands.getRunRecord(paramInt, paramRecordHeader, paramRecordFactory);
    }

    /**
     * Same index rule as getTextRecord, but returns the header read at that position within its
     * run.
     */
    public final com.melsanor.cmf.records.RecordHeader getTextState(int paramInt, com.melsanor.cmf.records.RecordHeader paramRecordHeader)
        throws IOException
    {
        return (paramInt < 0) ? null : this.textBands.getRunState(paramInt, paramRecordHeader);
    }
}
