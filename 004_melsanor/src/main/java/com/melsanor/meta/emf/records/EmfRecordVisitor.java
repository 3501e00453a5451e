/*
 * A record's accept passes itself to visit, and Java picks the overload from the static type of
 * this in that accept body. A subclass reaches its own method only if it overrides accept, as
 * ExtTextOutWRecord and PieRecord do. Otherwise it lands in its parent's method. An
 * InterruptedException thrown by a visit method propagates out of accept to its caller.
 * IgnoredRecord calls none of these methods.
 */
package com.melsanor.meta.emf.records;

/**
 * Visits each kind of EMF record; every record calls the visit method for its own class from accept.
 */
public interface EmfRecordVisitor {
    void visit(AbortPathRecord record) throws InterruptedException;

    void visit(AlphaBlendRecord record) throws InterruptedException;

    void visit(AngleArcRecord record) throws InterruptedException;

    /**
     * Also receives any ArcRecord subclass that keeps ArcRecord's accept; PieRecord overrides
     * accept and goes to its own method below.
     */
    void visit(ArcRecord record) throws InterruptedException;

    void visit(ArcToRecord record) throws InterruptedException;

    void visit(BeginPathRecord record) throws InterruptedException;

    void visit(BitBltRecord record) throws InterruptedException;

    void visit(ChordRecord record) throws InterruptedException;

    void visit(CloseFigureRecord record) throws InterruptedException;

    void visit(CreateBrushIndirectRecord record) throws InterruptedException;

    void visit(CreateDibPatternBrushPtRecord record) throws InterruptedException;

    void visit(CreateFontRecord record) throws InterruptedException;

    void visit(CreatePaletteRecord record) throws InterruptedException;

    void visit(CreatePenRecord record) throws InterruptedException;

    void visit(DeleteObjectRecord record) throws InterruptedException;

    void visit(EllipseRecord record) throws InterruptedException;

    /**
     * Receives EMR_RESIZEPALETTE and any EmfObjectHandleRecord subclass that keeps its accept; the
     * object handle is the only value read.
     */
    void visit(EmfObjectHandleRecord record) throws InterruptedException;

    /**
     * EMR_POLYLINE16; the bounds and polygon live in ScratchBuffers objects, so copy them if they
     * must outlive the next read.
     */
    void visit(EmfPolygonBaseRecord record) throws InterruptedException;

    void visit(EndPathRecord record) throws InterruptedException;

    /**
     * Only the palette entry count is kept; the offset after it is read and dropped.
     */
    void visit(EofRecord record) throws InterruptedException;

    void visit(ExcludeClipRectRecord record) throws InterruptedException;

    void visit(ExtCreatePenRecord record) throws InterruptedException;

    void visit(ExtFloodFillRecord record) throws InterruptedException;

    /**
     * getRegion is null when the record's data size was zero or less, so check it before use.
     */
    void visit(ExtSelectClipRgnRecord record) throws InterruptedException;

    /**
     * Text is decoded on demand by getChars, getCharCount and getDxOffsets with the encoding
     * passed in; getDxOffsets returns null when the advance offset is zero.
     */
    void visit(ExtTextOutRecord record) throws InterruptedException;

    /**
     * The string is decoded as UTF-16LE whatever encoding is passed, two bytes per character.
     */
    void visit(ExtTextOutWRecord record) throws InterruptedException;

    void visit(FillPathRecord record) throws InterruptedException;

    void visit(FillRgnRecord record) throws InterruptedException;

    /**
     * Only the data size is read, so the comment data itself is not available to a visitor.
     */
    void visit(GdiCommentRecord record) throws InterruptedException;

    void visit(IntersectClipRectRecord record) throws InterruptedException;

    /**
     * getLine().p1 is the current position taken from the context at read time; with no player
     * state set it keeps the value from the previous read.
     */
    void visit(LineToRecord record) throws InterruptedException;

    void visit(MaskBltRecord record) throws InterruptedException;

    void visit(MetafileHeaderRecord record) throws InterruptedException;

    /**
     * read reads the transform through the superclass first, then the mode.
     */
    void visit(ModifyWorldTransformRecord record) throws InterruptedException;

    void visit(MoveToExRecord record) throws InterruptedException;

    void visit(OffsetClipRgnRecord record) throws InterruptedException;

    void visit(PieRecord record) throws InterruptedException;

    void visit(PolyBezier16Record record) throws InterruptedException;

    void visit(PolyBezierRecord record) throws InterruptedException;

    void visit(PolyBezierTo16Record record) throws InterruptedException;

    void visit(PolyBezierToRecord record) throws InterruptedException;

    void visit(PolyDrawRecord record) throws InterruptedException;

    void visit(PolyPolygon16Record record) throws InterruptedException;

    void visit(PolyPolygonRecord record) throws InterruptedException;

    void visit(PolyPolyline16Record record) throws InterruptedException;

    void visit(PolyPolylineRecord record) throws InterruptedException;

    void visit(Polygon16Record record) throws InterruptedException;

    void visit(PolygonRecord record) throws InterruptedException;

    /**
     * EMR_POLYLINE with 32-bit points; its bounds and polygon are ScratchBuffers objects, as for
     * the 16-bit method above.
     */
    void visit(PolygonRecordBase record) throws InterruptedException;

    void visit(PolylineTo16Record record) throws InterruptedException;

    void visit(PolylineToRecord record) throws InterruptedException;

    void visit(RealizePaletteRecord record) throws InterruptedException;

    void visit(RectangleRecord record) throws InterruptedException;

    void visit(RestoreDcRecord record) throws InterruptedException;

    void visit(RoundRectRecord record) throws InterruptedException;

    void visit(SaveDcRecord record) throws InterruptedException;

    void visit(ScaleViewportExtExRecord record) throws InterruptedException;

    void visit(ScaleWindowExtExRecord record) throws InterruptedException;

    void visit(SelectClipPathRecord record) throws InterruptedException;

    void visit(SelectObjectRecord record) throws InterruptedException;

    void visit(SelectPaletteRecord record) throws InterruptedException;

    void visit(SetArcDirectionRecord record) throws InterruptedException;

    void visit(SetBkColorRecord record) throws InterruptedException;

    void visit(SetBkModeRecord record) throws InterruptedException;

    void visit(SetBrushOrgExRecord record) throws InterruptedException;

    void visit(SetDIBitsToDeviceRecord record) throws InterruptedException;

    void visit(SetMapModeRecord record) throws InterruptedException;

    void visit(SetMapperFlagsRecord record) throws InterruptedException;

    void visit(SetMetaRgnRecord record) throws InterruptedException;

    void visit(SetMiterLimitRecord record) throws InterruptedException;

    void visit(SetPaletteEntriesRecord record) throws InterruptedException;

    void visit(SetPixelVRecord record) throws InterruptedException;

    void visit(SetPolyFillModeRecord record) throws InterruptedException;

    void visit(SetRop2Record record) throws InterruptedException;

    void visit(SetStretchBltModeRecord record) throws InterruptedException;

    void visit(SetTextAlignRecord record) throws InterruptedException;

    void visit(SetTextColorRecord record) throws InterruptedException;

    void visit(SetViewportExtExRecord record) throws InterruptedException;

    void visit(SetViewportOrgExRecord record) throws InterruptedException;

    void visit(SetWindowExtExRecord record) throws InterruptedException;

    void visit(SetWindowOrgExRecord record) throws InterruptedException;

    void visit(SetWorldTransformRecord record) throws InterruptedException;

    void visit(StretchBltRecord record) throws InterruptedException;

    void visit(StretchDIBitsRecord record) throws InterruptedException;

    void visit(StrokeAndFillPathRecord record) throws InterruptedException;

    void visit(StrokePathRecord record) throws InterruptedException;

    /**
     * Every method here is abstract, so a new record type needs an overload here and an
     * implementation in each visitor.
     */
    void visit(TransparentBltRecord record) throws InterruptedException;
}
