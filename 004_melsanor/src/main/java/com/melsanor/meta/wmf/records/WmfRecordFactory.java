/*
 * Turns a record header's function number into the record object for that function. Each factory
 * creates one instance of every supported record type, and readRecord returns that same instance
 * every time the function recurs, so data read into it lasts only until the next record of that
 * function is read into it. Function 0 yields null, and any other unhandled function gets the
 * shared UnknownRecord after debug messages. A static table, switched on through setCaching,
 * collects those unhandled function numbers for getDebugTable, and recordName maps numbers to
 * names on its own.
 */
package com.melsanor.meta.wmf.records;

import com.melsanor.util.IntHashtable;
import com.melsanor.util.Messages;
import com.melsanor.util.IndexSuccession;

public class WmfRecordFactory
{
    private static final boolean debugEnabled = false;
    /**
     * Function 0 ends the record stream; readRecord returns null for it instead of a record.
     */
    public static final short terminator = 0;
    /**
     * The function constants below are the WMF function numbers that readRecord, warnUnsupported
     * and recordName switch on.
     */
    public static final short setBkColor = 0x201;
    public static final short setBkMode = 0x102;
    public static final short setMapMode = 0x103;
    public static final short setRop2 = 0x104;
    public static final short setRelabs = 0x105;
    public static final short setPolyFillMode = 0x106;
    public static final short setStretchBltMode = 0x107;
    public static final short setTextCharExtra = 0x108;
    public static final short setLayout = 0x149;
    public static final short setTextColor = 0x209;
    public static final short setTextJustification = 0x20A;
    public static final short setWindowOrg = 0x20b;
    public static final short setWindowExt = 0x20c;
    public static final short setViewportOrg = 0x20d;
    public static final short setViewportExt = 0x20e;
    public static final short offsetWindowOrg = 0x20f;
    public static final short scaleWindowExt = 0x410;
    public static final short offsetViewportOrg = 0x211;
    public static final short scaleViewportExt = 0x412;
    public static final short lineTo = 0x213;
    public static final short moveTo = 0x214;
    public static final short excludeClipRect = 0x415;
    public static final short intersectClipRect = 0x416;
    public static final short arc = 0x817;
    public static final short ellipse = 0x418;
    public static final short floodFill = 0x419;
    public static final short pie = 0x81a;
    public static final short rectangle = 0x41b;
    public static final short roundRect = 0x61c;
    public static final short patBlt = 0x61d;
    public static final short saveDc = 0x001e;
    public static final short setPixel = 0x041f;
    public static final short offsetClipRgn = 0x0220;
    public static final short textOut = 0x0521;
    public static final short bitBlt = 0x0922;
    public static final short stretchBlt = 0x0b23;
    public static final short polygon = 0x0324;
    public static final short polyline = 0x0325;
    public static final short escape = 0x0626;
    public static final short restoreDc = 0x0127;
    public static final short fillRegion = 0x0228;
    public static final short frameRegion = 0x0429;
    public static final short invertRegion = 0x012a;
    public static final short paintRegion = 0x012b;
    public static final short selectClipRegion = 0x012c;
    public static final short selectObject = 0x012d;
    public static final short setTextAlign = 0x012e;
    public static final short chord = 0x0830;
    public static final short setMapperFlags = 0x0231;
    public static final short extTextOut = 0x0A32;
    public static final short setDibToDev = 0x0d33;
    public static final short selectPalette = 0x0234;
    /**
     * realizePalette, setPalEntries, animatePalette, resizePalette and createPatternBrush have
     * names in recordName but no case in readRecord, so they get the generic record.
     */
    public static final short realizePalette = 0x0035;
    public static final short animatePalette = 0x0436;
    public static final short setPalEntries = 0x0037;
    public static final short polyPolygon = 0x0538;
    public static final short resizePalette = 0x0139;
    public static final short dibBitBlt = 0x0940;
    public static final short dibStretchBlt = 0x0b41;
    public static final short dibCreatePatternBrush = 0x0142;
    public static final short stretchDib = 0x0f43;
    public static final short extFloodFill = 0x0548;
    public static final short deleteObject = 0x01f0;
    public static final short createPalette = 0x00f7;
    public static final short createPatternBrush = 0x01f9;
    public static final short createPenIndirect = 0x02fa;
    public static final short createFontIndirect = 0x02fb;
    public static final short createBrushIndirect = 0x02fc;
    public static final short createRegion = 0x06ff;
    /**
     * One reusable instance per supported record type, created with the factory and never
     * replaced. The getters below, and readRecord through them, hand out these same objects.
     */
    private ArcRecord arcRecord = new ArcRecord();
    private CreateBrushIndirectRecord createBrushIndirectRecord = new CreateBrushIndirectRecord();
    private WmfCreateFontIndirect createFontIndirectRecord = new WmfCreateFontIndirect();
    private CreatePaletteRecord createPaletteRecord = new CreatePaletteRecord();
    private WmfCreatePenIndirect createPenIndirectRecord = new WmfCreatePenIndirect();
    private CreateRegionRecord createRegionRecord = new CreateRegionRecord();
    private DeleteObjectRecord deleteObjectRecord = new DeleteObjectRecord();
    private DibBitBltRecord dibBitBltRecord = new DibBitBltRecord();
    private DibCreatePatternBrushRecord dibCreatePatternBrushRecord = new DibCreatePatternBrushRecord();
    private DibStretchBltRecord dibStretchBltRecord = new DibStretchBltRecord();
    private WmfEllipse ellipseRecord = new WmfEllipse();
    private EscapeRecord escapeRecord = new EscapeRecord();
    private ExtTextOutRecord extTextOutRecord = new ExtTextOutRecord();
    private IntersectClipRectRecord intersectClipRectRecord = new IntersectClipRectRecord();
    private WmfLineTo lineToRecord = new WmfLineTo();
    private MoveToRecord moveToRecord = new MoveToRecord();
    private WmfOffsetWindowOrigin offsetWindowOriginRecord = new WmfOffsetWindowOrigin();
    private PatBltRecord patBltRecord = new PatBltRecord();
    private PieRecord pieRecord = new PieRecord();
    private PolygonRecord polygonRecord = new PolygonRecord();
    private WmfPolyline polylineRecord = new WmfPolyline();
    private WmfPolyPolygon polyPolygonRecord = new WmfPolyPolygon();
    private WmfRectangle rectangleRecord = new WmfRectangle();
    private WmfRestoreContext restoreContextRecord = new WmfRestoreContext();
    private RoundRectangleRecord roundRectangleRecord = new RoundRectangleRecord();
    private SaveContextRecord saveContextRecord = new SaveContextRecord();
    private SetPixelRecord setPixelRecord = new SetPixelRecord();
    private WmfScaleViewportExtents scaleViewportExtentsRecord = new WmfScaleViewportExtents();
    private ScaleWindowExtentsRecord scaleWindowExtentsRecord = new ScaleWindowExtentsRecord();
    private PaintRegionRecord paintRegionRecord = new PaintRegionRecord();
    private SelectClipRegionRecord selectClipRegionRecord = new SelectClipRegionRecord();
    private SelectObjectRecord selectObjectRecord = new SelectObjectRecord();
    private SelectPaletteRecord selectPaletteRecord = new SelectPaletteRecord();
    private WmfSetBackgroundColor setBackgroundColorRecord = new WmfSetBackgroundColor();
    private SetBackgroundModeRecord setBackgroundModeRecord = new SetBackgroundModeRecord();
    private SetMapModeRecord setMapModeRecord = new SetMapModeRecord();
    private SetPolyFillModeRecord setPolyFillModeRecord = new SetPolyFillModeRecord();
    private SetRopRecord setRopRecord = new SetRopRecord();
    private SetTextAlignRecord setTextAlignRecord = new SetTextAlignRecord();
    private WmfSetTextColor setTextColorRecord = new WmfSetTextColor();
    private WmfSetViewportExtents setViewportExtentsRecord = new WmfSetViewportExtents();
    private WmfSetViewportOrigin setViewportOriginRecord = new WmfSetViewportOrigin();
    private SetWindowExtentsRecord setWindowExtentsRecord = new SetWindowExtentsRecord();
    private WmfSetWindowOrigin setWindowOriginRecord = new WmfSetWindowOrigin();
    private StretchDibRecord stretchDibRecord = new StretchDibRecord();
    private WmfTextOut textOutRecord = new WmfTextOut();
    /**
     * Generic fallback shared by every function readRecord does not handle, so all such functions
     * receive this one object.
     */
    private UnknownRecord unknownRecord = new UnknownRecord();
    /**
     * Static, so the table of unhandled function numbers is shared by all factories in the JVM.
     * Keys are function numbers, and the stored value is only a placeholder.
     */
    private static IntHashtable cache = new IntHashtable ();
    /**
     * Serves only as the value stored for each key in cache, so a single shared object covers
     * every entry.
     */
    private static Object cacheLock = new Object ();
    /**
     * Starts false, so nothing is recorded until setCaching(true) is called.
     */
    private static boolean caching = false;

    /**
     * The getters are protected final. A subclass that overrides readRecord still obtains these
     * same instances, but it cannot override a getter to return a different one.
     */
    protected final ArcRecord getArcRecord()
    {
        return arcRecord;
    }

    protected final CreateBrushIndirectRecord getCreateBrushIndirectRecord()
    {
        return createBrushIndirectRecord;
    }

    protected final WmfCreateFontIndirect getCreateFontIndirectRecord()
    {
        return createFontIndirectRecord;
    }

    protected final CreatePaletteRecord getCreatePaletteRecord()
    {
        return createPaletteRecord;
    }

    protected final WmfCreatePenIndirect getCreatePenIndirectRecord()
    {
        return createPenIndirectRecord;
    }

    protected final CreateRegionRecord getCreateRegionRecord()
    {
        return createRegionRecord;
    }

    protected final DeleteObjectRecord getDeleteObjectRecord()
    {
        return deleteObjectRecord;
    }

    protected final DibBitBltRecord getDibBitBltRecord ()
    {
        return dibBitBltRecord;
    }

    protected final DibCreatePatternBrushRecord getDibCreatePatternBrushRecord ()
    {
        return dibCreatePatternBrushRecord;
    }

    protected final DibStretchBltRecord getDibStretchBltRecord ()
    {
        return dibStretchBltRecord;
    }

    protected final WmfEllipse getEllipseRecord()
    {
        return ellipseRecord;
    }

    protected final EscapeRecord getEscapeRecord()
    {
        return escapeRecord;
    }

    protected final ExtTextOutRecord getExtTextOutRecord()
    {
        return extTextOutRecord;
    }

    protected final IntersectClipRectRecord getIntersectClipRectRecord()
    {
        return intersectClipRectRecord;
    }

    protected final WmfLineTo getLineToRecord()
    {
        return lineToRecord;
    }

    protected final MoveToRecord getMoveToRecord()
    {
        return moveToRecord;
    }

    protected final WmfOffsetWindowOrigin getOffsetWindowOriginRecord()
    {
        return offsetWindowOriginRecord;
    }

    protected final PatBltRecord getPatBltRecord()
    {
        return patBltRecord;
    }

    protected final PieRecord getPieRecord()
    {
        return pieRecord;
    }

    protected final PolygonRecord getPolygonRecord()
    {
        return polygonRecord;
    }

    protected final WmfPolyline getPolylineRecord()
    {
        return polylineRecord;
    }

    protected final WmfPolyPolygon getPolyPolygonRecord()
    {
        return polyPolygonRecord;
    }

    protected final WmfRectangle getRectangleRecord()
    {
        return rectangleRecord;
    }

    protected final WmfRestoreContext getRestoreContextRecord()
    {
        return restoreContextRecord;
    }

    protected final RoundRectangleRecord getRoundRectangleRecord()
    {
        return roundRectangleRecord;
    }

    protected final SaveContextRecord getSaveContextRecord()
    {
        return saveContextRecord;
    }

    protected final SetPixelRecord getSetPixelRecord()
    {
        return setPixelRecord;
    }

    protected final WmfScaleViewportExtents getScaleViewportExtentsRecord()
    {
        return scaleViewportExtentsRecord;
    }

    protected final ScaleWindowExtentsRecord getScaleWindowExtentsRecord()
    {
        return scaleWindowExtentsRecord;
    }

    protected final PaintRegionRecord getPaintRegionRecord()
    {
        return paintRegionRecord;
    }

    protected final SelectClipRegionRecord getSelectClipRegionRecord()
    {
        return selectClipRegionRecord;
    }

    protected final SelectObjectRecord getSelectObjectRecord()
    {
        return selectObjectRecord;
    }

    protected final SelectPaletteRecord getSelectPaletteRecord()
    {
        return selectPaletteRecord;
    }

    protected final WmfSetBackgroundColor getSetBackgroundColorRecord()
    {
        return setBackgroundColorRecord;
    }

    protected final SetBackgroundModeRecord getSetBackgroundModeRecord()
    {
        return setBackgroundModeRecord;
    }

    protected final SetMapModeRecord getSetMapModeRecord()
    {
        return setMapModeRecord;
    }

    protected final SetPolyFillModeRecord getSetPolyFillModeRecord()
    {
        return setPolyFillModeRecord;
    }

    protected final SetRopRecord getSetRopRecord()
    {
        return setRopRecord;
    }

    protected final SetTextAlignRecord getSetTextAlignRecord()
    {
        return setTextAlignRecord;
    }

    protected final WmfSetTextColor getSetTextColorRecord()
    {
        return setTextColorRecord;
    }

    protected final WmfSetViewportExtents getSetViewportExtentsRecord()
    {
        return setViewportExtentsRecord;
    }

    protected final WmfSetViewportOrigin getSetViewportOriginRecord()
    {
        return setViewportOriginRecord;
    }

    protected final SetWindowExtentsRecord getSetWindowExtentsRecord()
    {
        return setWindowExtentsRecord;
    }

    protected final WmfSetWindowOrigin getSetWindowOriginRecord()
    {
        return setWindowOriginRecord;
    }

    protected final StretchDibRecord getStretchDibRecord()
    {
        return stretchDibRecord;
    }

    protected final WmfTextOut getTextOutRecord()
    {
        return textOutRecord;
    }

    protected final UnknownRecord getUnknownRecord()
    {
        return unknownRecord;
    }

    /**
     * Returns a new header on each call, unlike readRecord, which reuses record instances.
     */
    public WmfRecordHeader createRecordHeader()
    {
        return new WmfRecordHeader();
    }

    /**
     * Only selects the record and reads no bytes, so the returned record still holds whatever its
     * last read left until read is called on it again.
     */
    public WmfRecord readRecord(WmfRecordHeader paramRecordHeader)
    {
        Object localObject = null;
        switch (paramRecordHeader.getFunction())
        {
            // Null here is how the end of the stream reaches the caller, so callers must test for
            // it before using the result.
            case terminator:
                return null;
            // saveDc maps to a record whose read consumes nothing.
            case saveDc:
                localObject = getSaveContextRecord();
                break;
            case createPalette:
                localObject = getCreatePaletteRecord();
                break;
            case setBkMode:
                localObject = getSetBackgroundModeRecord();
                break;
            case setMapMode:
                localObject = getSetMapModeRecord();
                break;
            // setRop2 maps to SetRopRecord, which reads a single unsigned code.
            case setRop2:
                localObject = getSetRopRecord();
                break;
            case setPolyFillMode:
                localObject = getSetPolyFillModeRecord();
                break;
            case restoreDc:
                localObject = getRestoreContextRecord();
                break;
            case paintRegion:
                localObject = getPaintRegionRecord();
                break;
            case selectClipRegion:
                localObject = getSelectClipRegionRecord();
                break;
            case selectObject:
                localObject = getSelectObjectRecord();
                break;
            case setTextAlign:
                localObject = getSetTextAlignRecord();
                break;
            case dibCreatePatternBrush:
                localObject = getDibCreatePatternBrushRecord();
                break;
            case deleteObject:
                localObject = getDeleteObjectRecord();
                break;
            case setBkColor:
                localObject = getSetBackgroundColorRecord();
                break;
            case setTextColor:
                localObject = getSetTextColorRecord();
                break;
            case setWindowOrg:
                localObject = getSetWindowOriginRecord();
                break;
            case setWindowExt:
                localObject = getSetWindowExtentsRecord();
                break;
            case setViewportOrg:
                localObject = getSetViewportOriginRecord();
                break;
            case setViewportExt:
                localObject = getSetViewportExtentsRecord();
                break;
            case offsetWindowOrg:
                localObject = getOffsetWindowOriginRecord();
                break;
            case lineTo:
                localObject = getLineToRecord();
                break;
            case moveTo:
                localObject = getMoveToRecord();
                break;
            case selectPalette:
                localObject = getSelectPaletteRecord();
                break;
            case createPenIndirect:
                localObject = getCreatePenIndirectRecord();
                break;
            case createFontIndirect:
                localObject = getCreateFontIndirectRecord();
                break;
            case createBrushIndirect:
                localObject = getCreateBrushIndirectRecord();
                break;
            // polygon gets PolygonRecord, which closes the outline, while polyline (0x0325) gets
            // the plain polyline record.
            case polygon:
                localObject = getPolygonRecord();
                break;
            case polyline:
                localObject = getPolylineRecord();
                break;
            case scaleWindowExt:
                localObject = getScaleWindowExtentsRecord();
                break;
            case scaleViewportExt:
                localObject = getScaleViewportExtentsRecord();
                break;
            case intersectClipRect:
                localObject = getIntersectClipRectRecord();
                break;
            case ellipse:
                localObject = getEllipseRecord();
                break;
            case rectangle:
                localObject = getRectangleRecord();
                break;
            case setPixel:
                localObject = getSetPixelRecord();
                break;
            case textOut:
                localObject = getTextOutRecord();
                break;
            case polyPolygon:
                localObject = getPolyPolygonRecord();
                break;
            case roundRect:
                localObject = getRoundRectangleRecord();
                break;
            case patBlt:
                localObject = getPatBltRecord();
                break;
            case escape:
                localObject = getEscapeRecord();
                break;
            // createRegion gets CreateRegionRecord, whose read validates the scan bands but keeps
            // only the fixed values.
            case createRegion:
                localObject = getCreateRegionRecord();
                break;
            case arc:
                localObject = getArcRecord();
                break;
            case pie:
                localObject = getPieRecord();
                break;
            case dibBitBlt:
                localObject = getDibBitBltRecord();
                break;
            case extTextOut:
                localObject = getExtTextOutRecord();
                break;
            case dibStretchBlt:
                localObject = getDibStretchBltRecord();
                break;
            // stretchDib gets StretchDibRecord, which reads palette indices or direct colours
            // depending on its colour-usage field.
            case stretchDib:
                localObject = getStretchDibRecord();
                break;
            default:
                // Unhandled functions fall back to the generic record
                WmfRecordFactory.warnUnsupported(paramRecordHeader.getFunction());
                // Recorded only while caching is on; otherwise this call does nothing.
                cacheRecordType(paramRecordHeader.getFunction());
                // Logged for every unhandled function, whether or not warnUnsupported had a note
                // for it. For example, 0x0037 gets only this message, while 0x0035 also gets the
                // realize-palette note.
                Messages.debugMsg(50, "Using generic for function 0x" + Integer.toHexString(paramRecordHeader.getFunction()) + ", length (shorts) = " + paramRecordHeader.getSize());
                localObject = getUnknownRecord();
        }
        return ((WmfRecord)localObject);
    }

    /**
     * Logs an explanatory debug line for a few listed functions and stays silent for the rest. For
     * example, 0x0105 logs "Unsupported 0x105 = META_SETRELABS is reserved…", since toHexString
     * drops leading zeros.
     */
    private static void warnUnsupported(int function)
    {
        String str = null;
        switch (function)
        {
            case realizePalette:
                str = "META_REALIZEPALETTE maps selected palette to system palette";
                break;
            case setRelabs:
                str = "META_SETRELABS is reserved and not supported according to WMF spec.";
                break;
            case setStretchBltMode:
                str = "META_SETSTRETCHBLTMODE defines the bitmap stretching mode -- first word is mode (3 is COLORONCOLOR)";
                break;
            case setTextCharExtra:
                str = "META_SETTEXTCHAREXTRA sets intercharacter spacing";
                break;
            case setLayout:
                str = "META_SETLAYOUT defines layout orientation options.";
                break;
            case setTextJustification:
                str = "META_SETTEXTJUSTIFICATION defines the amount of space to add to the break chars in a string of text.";
                break;
            case setPixel:
                str = "META_SETPIXEL sets pixel (x,y) to specified colour.";
                break;
            case createRegion:
                str = "META_CREATEREGION creates a region object in the object table.";
                break;
        }
        // Unlisted functions leave str null, so nothing is logged from this method.
        if (str != null)
            Messages.debugMsg(50, "Unsupported 0x" + Integer.toHexString(function) + " = " + str);
    }

    /**
     * Pure lookup that covers more functions than readRecord handles, so records that fall back to
     * the generic type still get a name. For example, 0x0324 gives META_POLYGON.
     */
    public static String recordName(int paramInt)
    {
        switch (paramInt)
        {
            case saveDc:
                return "META_SAVEDC";
            case realizePalette:
                return "META_REALIZEPALETTE";
            case setPalEntries:
                return "META_SETPALENTRIES";
            case createPalette:
                return "META_CREATEPALETTE";
            case setBkMode:
                return "META_SETBKMODE";
            case setMapMode:
                return "META_SETMAPMODE";
            case setRop2:
                return "META_SETROP2";
            case setRelabs:
                return "META_SETRELABS";
            case setPolyFillMode:
                return "META_SETPOLYFILLMODE";
            case setStretchBltMode:
                return "META_SETSTRETCHBLTMODE";
            case setTextCharExtra:
                return "META_SETTEXTCHAREXTRA";
            case restoreDc:
                return "META_RESTOREDC";
            case invertRegion:
                return "META_INVERTREGION";
            case paintRegion:
                return "META_PAINTREGION";
            case selectClipRegion:
                return "META_SELECTCLIPREGION";
            case selectObject:
                return "META_SELECTOBJECT";
            case setTextAlign:
                return "META_SETTEXTALIGN";
            case resizePalette:
                return "META_RESIZEPALETTE";
            case dibCreatePatternBrush:
                return "META_DIBCREATEPATTERNBRUSH";
            case setLayout:
                return "META_SETLAYOUT";
            case deleteObject:
                return "META_DELETEOBJECT";
            case createPatternBrush:
                return "META_CREATEPATTERNBRUSH";
            case setBkColor:
                return "META_SETBKCOLOR";
            case setTextColor:
                return "META_SETTEXTCOLOR";
            case setTextJustification:
                return "META_SETTEXTJUSTIFICATION";
            case setWindowOrg:
                return "META_SETWINDOWORG";
            case setWindowExt:
                return "META_SETWINDOWEXT";
            case setViewportOrg:
                return "META_SETVIEWPORTORG";
            case setViewportExt:
                return "META_SETVIEWPORTEXT";
            case offsetWindowOrg:
                return "META_OFFSETWINDOWORG";
            case offsetViewportOrg:
                return "META_OFFSETVIEWPORTORG";
            case lineTo:
                return "META_LINETO";
            case moveTo:
                return "META_MOVETO";
            case offsetClipRgn:
                return "META_OFFSETCLIPRGN";
            case fillRegion:
                return "META_FILLREGION";
            case setMapperFlags:
                return "META_SETMAPPERFLAGS";
            case selectPalette:
                return "META_SELECTPALETTE";
            case createPenIndirect:
                return "META_CREATEPENINDIRECT";
            case createFontIndirect:
                return "META_CREATEFONTINDIRECT";
            case createBrushIndirect:
                return "META_CREATEBRUSHINDIRECT";
            case polygon:
                return "META_POLYGON";
            case polyline:
                return "META_POLYLINE";
            case scaleWindowExt:
                return "META_SCALEWINDOWEXT";
            case scaleViewportExt:
                return "META_SCALEVIEWPORTEXT";
            case excludeClipRect:
                return "META_EXCLUDECLIPRECT";
            case intersectClipRect:
                return "META_INTERSECTCLIPRECT";
            case ellipse:
                return "META_ELLIPSE";
            case floodFill:
                return "META_FLOODFILL";
            case rectangle:
                return "META_RECTANGLE";
            case setPixel:
                return "META_SETPIXEL";
            case frameRegion:
                return "META_FRAMEREGION";
            case animatePalette:
                return "META_ANIMATEPALETTE";
            case textOut:
                return "META_TEXTOUT";
            case polyPolygon:
                return "META_POLYPOLYGON";
            case extFloodFill:
                return "META_EXTFLOODFILL";
            case roundRect:
                return "META_ROUNDRECT";
            case patBlt:
                return "META_PATBLT";
            case escape:
                return "META_ESCAPE";
            case createRegion:
                return "META_CREATEREGION";
            case arc:
                return "META_ARC";
            case pie:
                return "META_PIE";
            case chord:
                return "META_CHORD";
            case bitBlt:
                return "META_BITBLT";
            case dibBitBlt:
                return "META_DIBBITBLT";
            case extTextOut:
                return "META_EXTTEXTOUT";
            case stretchBlt:
                return "META_STRETCHBLT";
            case dibStretchBlt:
                return "META_DIBSTRETCHBLT";
            case setDibToDev:
                return "META_SETDIBTODEV";
            case stretchDib:
                return "META_STRETCHDIB";
        }
        // Reached for any number without a case, including the terminator 0 and values such as
        // 0x0001.
        return "UNKNOWN";
    }

    /**
     * Adds the function only while caching is on, storing the shared placeholder as its value.
     */
    private static void cacheRecordType(int function)
    {
        if (caching)
            cache.put(function, cacheLock);
    }

    /**
     * Returns the keys of the static table, meaning the unhandled function numbers seen while
     * caching was on since the last setCaching call.
     */
    public static IndexSuccession getDebugTable()
    {
        return cache.keys();
    }

    /**
     * Switching either way also empties the table. setCaching(true) starts a fresh collection, and
     * setCaching(false) discards what was gathered.
     */
    public static void setCaching(boolean paramBoolean)
    {
        caching = paramBoolean;
        cache.clear();
    }
}
