/*
 * Declares one visit overload per record class. Each accept override calls player.visit(this), and
 * Java picks the overload from the static type of this. A new record class therefore needs its own
 * method here and its own accept override, or it reaches its superclass's overload. Every method
 * may throw IOException or InterruptedException, and accept passes both on to its caller.
 */
package com.melsanor.meta.wmf.records;

import java.io.IOException;

/**
 * This is the generic visitor for the WMF records. Any visitor must implement
 * this class to visit all the records. This uses the visitor pattern.
 * 
 */
public interface RecordVisitor
{
    void visit(ArcRecord rec) throws IOException, InterruptedException;

    void visit(CreateBrushIndirectRecord rec) throws IOException, InterruptedException;

    void visit(WmfCreateFontIndirect rec) throws IOException, InterruptedException;

    void visit(CreatePaletteRecord rec) throws IOException, InterruptedException;

    void visit(WmfCreatePenIndirect rec) throws IOException, InterruptedException;

    void visit(CreateRegionRecord rec) throws IOException, InterruptedException;

    /**
     * DeleteObjectRecord, SelectObjectRecord and SelectClipRegionRecord all hold only an
     * ObjectIndexRecord index, but each has its own overload, so an implementer can tell deletion
     * from selection.
     */
    void visit(DeleteObjectRecord rec) throws IOException, InterruptedException;

    void visit(DibBitBltRecord rec) throws IOException, InterruptedException;

    void visit(DibCreatePatternBrushRecord rec) throws IOException, InterruptedException;

    void visit(DibStretchBltRecord rec) throws IOException, InterruptedException;

    void visit(WmfEllipse rec) throws IOException, InterruptedException;

    void visit(EscapeRecord rec) throws IOException, InterruptedException;

    /**
     * ExtTextOutRecord decodes its text on the first call to getChars, getCharCount or getSpaces,
     * using the encoding passed to that first call.
     */
    void visit(ExtTextOutRecord rec) throws IOException, InterruptedException;

    void visit(IntersectClipRectRecord rec) throws IOException, InterruptedException;

    void visit(WmfLineTo rec) throws IOException, InterruptedException;

    void visit(MoveToRecord rec) throws IOException, InterruptedException;

    void visit(WmfOffsetWindowOrigin rec) throws IOException, InterruptedException;

    /**
     * getRasterOp on the record gives only bits 16 to 23 of the raster value; getBounds() gives
     * the rectangle.
     */
    void visit(PatBltRecord rec) throws IOException, InterruptedException;

    /**
     * PieRecord extends ArcRecord but overrides accept, so pies arrive here and not at
     * visit(ArcRecord).
     */
    void visit(PieRecord rec) throws IOException, InterruptedException;

    void visit(PolygonRecord rec) throws IOException, InterruptedException;

    void visit(WmfPolyline rec) throws IOException, InterruptedException;

    void visit(WmfPolyPolygon rec) throws IOException, InterruptedException;

    void visit(WmfRectangle rec) throws IOException, InterruptedException;

    void visit(WmfRestoreContext rec) throws IOException, InterruptedException;

    void visit(RoundRectangleRecord rec) throws IOException, InterruptedException;

    void visit(SaveContextRecord rec) throws IOException, InterruptedException;

    void visit(PaintRegionRecord rec) throws IOException, InterruptedException;

    /**
     * The pixel's colour and mode come from getPixel and its position from getPoint.
     */
    void visit(SetPixelRecord rec) throws IOException, InterruptedException;

    void visit(WmfScaleViewportExtents rec) throws IOException, InterruptedException;

    void visit(ScaleWindowExtentsRecord rec) throws IOException, InterruptedException;

    void visit(SelectClipRegionRecord rec) throws IOException, InterruptedException;

    void visit(SelectObjectRecord rec) throws IOException, InterruptedException;

    void visit(SelectPaletteRecord rec) throws IOException, InterruptedException;

    void visit(WmfSetBackgroundColor rec) throws IOException, InterruptedException;

    void visit(SetBackgroundModeRecord rec) throws IOException, InterruptedException;

    /**
     * SetMapModeRecord, SetPolyFillModeRecord and SetTextAlignRecord share SetModeRecord's raw
     * getMode value. SetTextAlignRecord's static helpers reduce that value to alignment codes.
     */
    void visit(SetMapModeRecord rec) throws IOException, InterruptedException;

    void visit(SetPolyFillModeRecord rec) throws IOException, InterruptedException;

    void visit(SetRopRecord rec) throws IOException, InterruptedException;

    void visit(SetTextAlignRecord rec) throws IOException, InterruptedException;

    void visit(WmfSetTextColor rec) throws IOException, InterruptedException;

    void visit(WmfSetViewportExtents rec) throws IOException, InterruptedException;

    void visit(WmfSetViewportOrigin rec) throws IOException, InterruptedException;

    /**
     * SetWindowExtentsRecord is a PointRecord, so its extents come through getPoint, with the
     * first word read as y.
     */
    void visit(SetWindowExtentsRecord rec) throws IOException, InterruptedException;

    void visit(WmfSetWindowOrigin rec) throws IOException, InterruptedException;

    void visit(StretchDibRecord rec) throws IOException, InterruptedException;

    void visit(WmfTextOut rec) throws IOException, InterruptedException;

    /**
     * Records handled here had their parameters skipped during read, so getCount returns 0 for
     * them.
     */
    void visit(UnknownRecord rec) throws IOException, InterruptedException;
}
