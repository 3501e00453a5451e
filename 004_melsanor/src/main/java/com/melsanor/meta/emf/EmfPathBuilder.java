/*
 * Builds one general path from metafile records. Move-to, line-to, polygon, polyline-to and text
 * records add geometry to it, close-figure closes the current subpath, and end-path only raises a
 * flag. Create-pen, create-brush, create-font and select-object records are forwarded to the
 * delegate visitor, and every other record leaves both the path and the delegate untouched. A
 * caller reads the result through getPath and isPathEnded and calls reset before building the next
 * path. Text outlines are added only when the delegate is an EmfRenderer, which supplies the
 * encoding, font, render context and text alignment.
 */
package com.melsanor.meta.emf;

import com.melsanor.core.PAN_CtlDimensions;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.CGeneralPath;
import com.melsanor.graphics2d.CTextMetrics;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.meta.emf.records.MetafileHeaderRecord;
import com.melsanor.meta.emf.records.EofRecord;
import com.melsanor.meta.emf.records.SetBrushOrgExRecord;
import com.melsanor.meta.emf.records.SetPixelVRecord;
import com.melsanor.meta.emf.records.PolygonRecordBase;
import com.melsanor.meta.emf.records.SetMapperFlagsRecord;
import com.melsanor.meta.emf.records.SetRop2Record;
import com.melsanor.meta.emf.records.SetTextColorRecord;
import com.melsanor.meta.emf.records.SetBkColorRecord;
import com.melsanor.meta.emf.records.OffsetClipRgnRecord;
import com.melsanor.meta.emf.records.SetMetaRgnRecord;
import com.melsanor.meta.emf.records.ExcludeClipRectRecord;
import com.melsanor.meta.emf.records.IntersectClipRectRecord;
import com.melsanor.meta.emf.records.ScaleViewportExtExRecord;
import com.melsanor.meta.emf.records.SaveDcRecord;
import com.melsanor.meta.emf.records.RestoreDcRecord;
import com.melsanor.meta.emf.records.EmfPolygonBaseRecord;
import com.melsanor.meta.emf.records.SetWorldTransformRecord;
import com.melsanor.meta.emf.records.ModifyWorldTransformRecord;
import com.melsanor.meta.emf.records.DeleteObjectRecord;
import com.melsanor.meta.emf.records.CreateFontRecord;
import com.melsanor.meta.emf.records.EllipseRecord;
import com.melsanor.meta.emf.records.CreatePenRecord;
import com.melsanor.meta.emf.records.LineToRecord;
import com.melsanor.meta.emf.records.RoundRectRecord;
import com.melsanor.meta.emf.records.PieRecord;
import com.melsanor.meta.emf.records.BeginPathRecord;
import com.melsanor.meta.emf.records.SetViewportExtExRecord;
import com.melsanor.meta.emf.records.TransparentBltRecord;
import com.melsanor.meta.emf.records.ScaleWindowExtExRecord;
import com.melsanor.meta.emf.records.SetWindowOrgExRecord;
import com.melsanor.meta.emf.records.PolyDrawRecord;
import com.melsanor.meta.emf.records.EndPathRecord;
import com.melsanor.meta.emf.records.SetTextAlignRecord;
import com.melsanor.meta.emf.records.SetArcDirectionRecord;
import com.melsanor.meta.emf.records.PolylineToRecord;
import com.melsanor.meta.emf.records.RealizePaletteRecord;
import com.melsanor.meta.emf.records.CloseFigureRecord;
import com.melsanor.meta.emf.records.PolyPolyline16Record;
import com.melsanor.meta.emf.records.SetViewportOrgExRecord;
import com.melsanor.meta.emf.records.CreateDibPatternBrushPtRecord;
import com.melsanor.meta.emf.records.ArcRecord;
import com.melsanor.meta.emf.records.SetMiterLimitRecord;
import com.melsanor.meta.emf.records.PolyPolygonRecord;
import com.melsanor.meta.emf.records.AngleArcRecord;
import com.melsanor.meta.emf.records.PolylineTo16Record;
import com.melsanor.meta.emf.records.ArcToRecord;
import com.melsanor.meta.emf.records.EmfRecordVisitor;
import com.melsanor.meta.emf.records.SelectPaletteRecord;
import com.melsanor.meta.emf.records.CreatePaletteRecord;
import com.melsanor.meta.emf.records.ExtFloodFillRecord;
import com.melsanor.meta.emf.records.AbortPathRecord;
import com.melsanor.meta.emf.records.FillPathRecord;
import com.melsanor.meta.emf.records.StrokeAndFillPathRecord;
import com.melsanor.meta.emf.records.EmfObjectHandleRecord;
import com.melsanor.meta.emf.records.StrokePathRecord;
import com.melsanor.meta.emf.records.ExtTextOutRecord;
import com.melsanor.meta.emf.records.ExtTextOutWRecord;
import com.melsanor.meta.emf.records.GdiCommentRecord;
import com.melsanor.meta.emf.records.SetMapModeRecord;
import com.melsanor.meta.emf.records.SetDIBitsToDeviceRecord;
import com.melsanor.meta.emf.records.SetBkModeRecord;
import com.melsanor.meta.emf.records.PolyBezierToRecord;
import com.melsanor.meta.emf.records.SetStretchBltModeRecord;
import com.melsanor.meta.emf.records.SetWindowExtExRecord;
import com.melsanor.meta.emf.records.CreateBrushIndirectRecord;
import com.melsanor.meta.emf.records.PolyBezierRecord;
import com.melsanor.meta.emf.records.SetPaletteEntriesRecord;
import com.melsanor.meta.emf.records.MoveToExRecord;
import com.melsanor.meta.emf.records.Polygon16Record;
import com.melsanor.meta.emf.records.PolyPolylineRecord;
import com.melsanor.meta.emf.records.SelectObjectRecord;
import com.melsanor.meta.emf.records.AlphaBlendRecord;
import com.melsanor.meta.emf.records.PolyPolygon16Record;
import com.melsanor.meta.emf.records.SelectClipPathRecord;
import com.melsanor.meta.emf.records.PolyBezierTo16Record;
import com.melsanor.meta.emf.records.ChordRecord;
import com.melsanor.meta.emf.records.ExtCreatePenRecord;
import com.melsanor.meta.emf.records.SetPolyFillModeRecord;
import com.melsanor.meta.emf.records.MaskBltRecord;
import com.melsanor.meta.emf.records.PolygonRecord;
import com.melsanor.meta.emf.records.PolyBezier16Record;
import com.melsanor.meta.emf.records.RectangleRecord;

import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;

class EmfPathBuilder implements EmfRecordVisitor {
    /**
     * The single path every record writes into; it is final and cleared in place by reset(), so
     * getPath hands out the same object for the builder's whole life.
     */
    private final CGeneralPath path;
    // set once an end-path record has been seen, cleared by reset()
    private boolean pathEnded;
    /**
     * Receives the object-creation and selection records so it can keep the current pen, brush and
     * font; appendText also reads font state and alignment from it when it is an EmfRenderer.
     */
    private EmfRecordVisitor delegate;
    // reused buffer for text dimension queries
    private PAN_CtlDimensions dimensionsBuffer;
    
    /**
     * The delegate is not checked here; a null delegate makes the first forwarded create or select
     * record throw a NullPointerException.
     */
    public EmfPathBuilder(final EmfRecordVisitor delegate) {
        super();
        this.path = Graphics2DFactory.createGeneralPath(1);
        this.pathEnded = false;
        this.delegate = null;
        this.dimensionsBuffer = new PAN_CtlDimensions();
        this.delegate = delegate;
    }
    
    /**
     * Returns the live path rather than a copy, so later records and reset() act on the same
     * object the caller holds.
     */
    final CGeneralPath getPath() {
        return this.path;
    }
    
    /**
     * No visit method reads this flag, so records that arrive after end-path still add to the
     * path; the caller must check it.
     */
    final boolean isPathEnded() {
        return this.pathEnded;
    }
    
    /**
     * The path and the flag are cleared together so the next path does not start out already
     * marked as ended.
     */
    final void reset() {
        this.path.reset();
        this.pathEnded = false;
    }
    
    /**
     * This and every other empty visit ignores its record; transforms, mapping mode, clipping and
     * colors are not applied here, so coordinates reach the path exactly as stored in the records.
     */
    public void visit(final SetBrushOrgExRecord setBrushOrgExRecord) throws InterruptedException {
    }
    
    public void visit(final ExtFloodFillRecord extFloodFillRecord) throws InterruptedException {
    }
    
    public void visit(final MaskBltRecord maskBltRecord) throws InterruptedException {
    }
    
    public void visit(final SelectPaletteRecord selectPaletteRecord) throws InterruptedException {
    }
    
    public void visit(final SetDIBitsToDeviceRecord setDIBitsToDeviceRecord) throws InterruptedException {
    }
    
    public void visit(final FillPathRecord fillPathRecord) throws InterruptedException {
    }
    
    public void visit(final AlphaBlendRecord alphaBlendRecord) throws InterruptedException {
    }
    
    public void visit(final TransparentBltRecord transparentBltRecord) throws InterruptedException {
    }
    
    public void visit(final SetMetaRgnRecord setMetaRgnRecord) throws InterruptedException {
    }
    
    public void visit(final com.melsanor.meta.emf.records.BitBltRecord bitBltRecord) throws InterruptedException {
    }
    
    public void visit(final SetPixelVRecord setPixelVRecord) throws InterruptedException {
    }
    
    public void visit(final SetTextColorRecord setTextColorRecord) throws InterruptedException {
    }
    
    public void visit(final SelectClipPathRecord selectClipPathRecord) throws InterruptedException {
    }
    
    public void visit(final SetRop2Record setRop2Record) throws InterruptedException {
    }
    
    public void visit(final PolyBezierRecord polyBezierRecord) throws InterruptedException {
    }
    
    /**
     * Starts a new figure at the first point and lines through the rest, but does not close it;
     * only a close-figure record closes a subpath.
     */
    public void visit(final PolygonRecord polygonRecord) throws InterruptedException {
        this.appendPolygon(polygonRecord.getPolygon(), true);
    }
    
    /**
     * Handled the same way as a plain polygon: new figure, no closing.
     */
    public void visit(final PolygonRecordBase polygonRecordBase) throws InterruptedException {
        this.appendPolygon(polygonRecordBase.getPolygon(), true);
    }
    
    public void visit(final PolyBezierToRecord polyBezierToRecord) throws InterruptedException {
    }
    
    /**
     * Every point becomes a line-to, so the first segment runs from wherever the path currently
     * ends.
     */
    public void visit(final PolylineToRecord polylineToRecord) throws InterruptedException {
        this.appendPolygon(polylineToRecord.getPolygon(), false);
    }
    
    public void visit(final PolyPolylineRecord polyPolylineRecord) throws InterruptedException {
    }
    
    public void visit(final PolyPolygonRecord polyPolygonRecord) throws InterruptedException {
    }
    
    public void visit(final MetafileHeaderRecord headerRecord) throws InterruptedException {
    }
    
    public void visit(final AngleArcRecord angleArcRecord) throws InterruptedException {
    }
    
    public void visit(final PieRecord pieRecord) throws InterruptedException {
    }
    
    public void visit(final RectangleRecord rectangleRecord) throws InterruptedException {
    }
    
    public void visit(final ExcludeClipRectRecord excludeClipRectRecord) throws InterruptedException {
    }
    
    public void visit(final ArcRecord arcRecord) throws InterruptedException {
    }
    
    public void visit(final ChordRecord chordRecord) throws InterruptedException {
    }
    
    public void visit(final ScaleViewportExtExRecord scaleViewportExtExRecord) throws InterruptedException {
    }
    
    /**
     * Only the end point p2 is used; the segment starts from the point the path last reached.
     */
    public void visit(final LineToRecord lineToRecord) throws InterruptedException {
        final PAN_CtlPoint p2 = lineToRecord.getLine().p2;
        this.path.lineTo(p2.x, p2.y);
    }
    
    public void visit(final ArcToRecord arcToRecord) throws InterruptedException {
    }
    
    public void visit(final PolyDrawRecord polyDrawRecord) throws InterruptedException {
    }
    
    public void visit(final CreatePaletteRecord createPaletteRecord) throws InterruptedException {
    }
    
    public void visit(final com.melsanor.meta.emf.records.ExtSelectClipRgnRecord extSelectClipRgnRecord) throws InterruptedException {
    }
    
    public void visit(final EllipseRecord ellipseRecord) throws InterruptedException {
    }
    
    public void visit(final SetWorldTransformRecord setWorldTransformRecord) throws InterruptedException {
    }
    
    public void visit(final RoundRectRecord roundRectRecord) throws InterruptedException {
    }
    
    public void visit(final RestoreDcRecord restoreDcRecord) throws InterruptedException {
    }
    
    /**
     * Adds the glyph outlines of the text, or nothing when the delegate is not an EmfRenderer.
     */
    public void visit(final ExtTextOutRecord extTextOutRecord) throws InterruptedException {
        this.appendText(extTextOutRecord);
    }
    
    /**
     * Goes through the same appendText, which accepts this record as an ExtTextOutRecord.
     */
    public void visit(final ExtTextOutWRecord extTextOutWRecord) throws InterruptedException {
        this.appendText(extTextOutWRecord);
    }
    
    public void visit(final PolyBezier16Record polyBezier16Record) throws InterruptedException {
    }
    
    /**
     * The 16-bit polygon takes the same route as the 32-bit one: new figure, left open.
     */
    public void visit(final Polygon16Record polygon16Record) throws InterruptedException {
        this.appendPolygon(polygon16Record.getPolygon(), true);
    }
    
    /**
     * Same handling as the other polygon records.
     */
    public void visit(final EmfPolygonBaseRecord emfPolygonBaseRecord) throws InterruptedException {
        this.appendPolygon(emfPolygonBaseRecord.getPolygon(), true);
    }
    
    public void visit(final PolyBezierTo16Record polyBezierTo16Record) throws InterruptedException {
    }
    
    /**
     * Continues from the current point, like the 32-bit polyline-to.
     */
    public void visit(final PolylineTo16Record polylineTo16Record) throws InterruptedException {
        this.appendPolygon(polylineTo16Record.getPolygon(), false);
    }
    
    public void visit(final PolyPolyline16Record polyPolyline16Record) throws InterruptedException {
    }
    
    public void visit(final PolyPolygon16Record polyPolygon16Record) throws InterruptedException {
    }
    
    public void visit(final EofRecord eofRecord) throws InterruptedException {
    }
    
    public void visit(final SetMapperFlagsRecord setMapperFlagsRecord) throws InterruptedException {
    }
    
    public void visit(final com.melsanor.meta.emf.records.StretchBltRecord stretchBltRecord) throws InterruptedException {
    }
    
    /**
     * This and the other forwarding visits pass pens, brushes, fonts and selections to the
     * delegate, so its object state follows the metafile while the path is built; appendText later
     * reads the current font from it.
     */
    public void visit(final CreatePenRecord createPenRecord) throws InterruptedException {
        this.delegate.visit(createPenRecord);
    }
    
    public void visit(final CreateDibPatternBrushPtRecord createDibPatternBrushPtRecord) throws InterruptedException {
        this.delegate.visit(createDibPatternBrushPtRecord);
    }
    
    public void visit(final ExtCreatePenRecord extCreatePenRecord) throws InterruptedException {
        this.delegate.visit(extCreatePenRecord);
    }
    
    public void visit(final CreateFontRecord createFontRecord) throws InterruptedException {
        this.delegate.visit(createFontRecord);
    }
    
    public void visit(final CreateBrushIndirectRecord createBrushIndirectRecord) throws InterruptedException {
        this.delegate.visit(createBrushIndirectRecord);
    }
    
    /**
     * Deletions are not forwarded; only create and select records reach the delegate.
     */
    public void visit(final DeleteObjectRecord deleteObjectRecord) throws InterruptedException {
    }
    
    public void visit(final StrokePathRecord strokePathRecord) throws InterruptedException {
    }
    
    public void visit(final SelectObjectRecord selectObjectRecord) throws InterruptedException {
        this.delegate.visit(selectObjectRecord);
    }
    
    public void visit(final SetBkColorRecord setBkColorRecord) throws InterruptedException {
    }
    
    public void visit(final EmfObjectHandleRecord emfObjectHandleRecord) throws InterruptedException {
    }
    
    public void visit(final SetPaletteEntriesRecord setPaletteEntriesRecord) throws InterruptedException {
    }
    
    public void visit(final OffsetClipRgnRecord offsetClipRgnRecord) throws InterruptedException {
    }
    
    public void visit(final BeginPathRecord beginPathRecord) throws InterruptedException {
    }
    
    /**
     * Only marks the path as finished; the path is neither closed nor copied, and records that
     * follow keep adding to it.
     */
    public void visit(final EndPathRecord endPathRecord) throws InterruptedException {
        this.pathEnded = true;
    }
    
    /**
     * The only place a figure gets closed; polygon records leave their figures open.
     */
    public void visit(final CloseFigureRecord closeFigureRecord) throws InterruptedException {
        this.path.closePath();
    }
    
    public void visit(final SetWindowOrgExRecord setWindowOrgExRecord) throws InterruptedException {
    }
    
    public void visit(final SetViewportExtExRecord setViewportExtExRecord) throws InterruptedException {
    }
    
    public void visit(final SetViewportOrgExRecord setViewportOrgExRecord) throws InterruptedException {
    }
    
    /**
     * Starts a new subpath at the record's point, so a following polyline-to or line-to continues
     * from there.
     */
    public void visit(final MoveToExRecord moveToExRecord) throws InterruptedException {
        final PAN_CtlPoint point = moveToExRecord.getPoint();
        this.path.moveTo(point.x, point.y);
    }
    
    public void visit(final com.melsanor.meta.emf.records.StretchDIBitsRecord stretchDiBitsRecord) throws InterruptedException {
    }
    
    public void visit(final SetWindowExtExRecord setWindowExtExRecord) throws InterruptedException {
    }
    
    public void visit(final SetMapModeRecord setMapModeRecord) throws InterruptedException {
    }
    
    public void visit(final SetBkModeRecord setBkModeRecord) throws InterruptedException {
    }
    
    public void visit(final SetPolyFillModeRecord setPolyFillModeRecord) throws InterruptedException {
    }
    
    public void visit(final StrokeAndFillPathRecord strokeAndFillPathRecord) throws InterruptedException {
    }
    
    public void visit(final SetStretchBltModeRecord setStretchBltModeRecord) throws InterruptedException {
    }
    
    public void visit(final SetTextAlignRecord setTextAlignRecord) throws InterruptedException {
    }
    
    public void visit(final com.melsanor.meta.emf.records.FillRgnRecord fillRgnRecord) throws InterruptedException {
    }
    
    public void visit(final SaveDcRecord saveDcRecord) throws InterruptedException {
    }
    
    public void visit(final ScaleWindowExtExRecord scaleWindowExtExRecord) throws InterruptedException {
    }
    
    public void visit(final AbortPathRecord abortPathRecord) throws InterruptedException {
    }
    
    public void visit(final IntersectClipRectRecord intersectClipRectRecord) throws InterruptedException {
    }
    
    public void visit(final RealizePaletteRecord realizePaletteRecord) throws InterruptedException {
    }
    
    public void visit(final SetArcDirectionRecord setArcDirectionRecord) throws InterruptedException {
    }
    
    public void visit(final SetMiterLimitRecord setMiterLimitRecord) throws InterruptedException {
    }
    
    public void visit(final GdiCommentRecord gdiCommentRecord) throws InterruptedException {
    }
    
    public void visit(final ModifyWorldTransformRecord modifyWorldTransformRecord) throws InterruptedException {
    }
    
    // Adds the polygon's points to the path; when startNewFigure is set, the first point starts a new subpath.
    private void appendPolygon(final PAN_CtlPolygon pan_CtlPolygon, final boolean startNewFigure) {
        final int npoints = pan_CtlPolygon.npoints;
        // An empty polygon adds nothing, not even a move-to; only the first npoints entries are
        // read, so the array must hold at least that many.
        if (npoints > 0) {
            final CGeneralPath targetPath = this.path;
            int n;
            // Example: points (0,0), (10,0), (10,10) with startNewFigure give moveTo(0,0),
            // lineTo(10,0), lineTo(10,10); without it, all three become line-tos joined to the
            // previous end point.
            if (startNewFigure) {
                n = 1;
                final PAN_CtlPoint pan_CtlPoint = pan_CtlPolygon.points[0];
                targetPath.moveTo(pan_CtlPoint.x, pan_CtlPoint.y);
            }
            else {
                n = 0;
            }
            // Starts at 1 after a move-to so the first point is not repeated as a zero-length
            // segment.
            for (int i = n; i < npoints; ++i) {
                final PAN_CtlPoint pan_CtlPoint2 = pan_CtlPolygon.points[i];
                targetPath.lineTo(pan_CtlPoint2.x, pan_CtlPoint2.y);
            }
        }
    }
    
    // Appends the glyph outlines of a text record; only possible when the delegate is a renderer holding the current font.
    private void appendText(final ExtTextOutRecord textRecord) throws InterruptedException {
        // With any other delegate there is no font state to draw from, so the text is skipped
        // without error.
        if (this.delegate instanceof EmfRenderer) {
            final EmfRenderer renderer = (EmfRenderer)this.delegate;
            // A single encoding taken from the current font state decodes the characters, their
            // count and the dx offsets, so the three stay consistent with each other.
            final String encoding = renderer.getFontState().getEncoding();
            final char[] textChars = textRecord.getChars(encoding);
            final int charsLength = textRecord.getCharCount(encoding);
            final PAN_CtlPoint origin = textRecord.getReferencePoint();
            final int[] fontDxOffsetArray = textRecord.getDxOffsets(encoding);
            final CFont font = renderer.getFontState().getFont();
            final FontRenderContext fontRenderContext = renderer.getGraphics().getFontRenderContext();
            // The glyph vector is built from exactly charsLength characters; arraycopy throws if
            // getChars returns fewer than that.
            final char[] array = new char[charsLength];
            System.arraycopy(textChars, 0, array, 0, charsLength);
            final GlyphVector glyphVector = font.createGlyphVector(fontRenderContext, array);
            // The metrics come from the same font state as the glyphs, so the measured size
            // matches the outline that is appended.
            final CFont metricsFont = renderer.getFontState().getFont();
            // The alignment is read from the renderer, not from the record, and split with the WMF
            // alignment helpers.
            final int textAlign = renderer.getTextAlign();
            final int horizontalAlignment = com.melsanor.meta.wmf.records.SetTextAlignRecord.horizontalAlignment(textAlign);
            final int verticalAlignment = com.melsanor.meta.wmf.records.SetTextAlignRecord.verticalAlignment(textAlign);
            // The metrics cover the same charsLength characters together with the record's dx
            // offsets.
            final CTextMetrics textMetrics = metricsFont.getTextMetrics(textChars, 0, charsLength, fontDxOffsetArray);
            // Both offsets are relative to the reference point: the vertical one from the height
            // mask and the baseline value, the horizontal one from the width.
            final double verticalOffset = this.getVerticalOffset(textMetrics, horizontalAlignment, verticalAlignment);
            final double horizontalOffset = this.getHorizontalOffset(textMetrics, horizontalAlignment);
            // Example: reference point (100,50), horizontal offset -40 and vertical offset +12
            // place the outline at (60,62).
            this.path.appendOutline(glyphVector, origin.x + horizontalOffset, origin.y + verticalOffset, false);
        }
    }
    
    // Bits 2-3 of the alignment shift by the text height; the second value shifts by the font's ascent/descent.
    private double getVerticalOffset(final CTextMetrics cTextMetrics, final int n, final int n2) {
        // The two shifts add up: a height-based one chosen by the mask on n, then a font-metric
        // one chosen by n2.
        double n3 = 0.0;
        // This fills the dimensions buffer that getHorizontalOffset reuses; appendText calls the
        // two methods one after the other and each reads its result at once.
        final PAN_CtlDimensions textDimensions = cTextMetrics.getTextDimensions(this.dimensionsBuffer);
        // A mask value of 0 or 12 adds no height shift. Example: with a text height of 20, mask 4
        // gives -10 and mask 8 gives -20.
        switch (n & 0xC) {
            case 4: {
                n3 -= textDimensions.getHeight() * 0.5;
                break;
            }
            case 8: {
                n3 -= textDimensions.getHeight();
                break;
            }
        }
        // Example with ascent 12, metric height 16 and descent 4: n2 = 0 gives -2; n2 = 1 gives 12
        // - (12+16)*0.5 = -2; n2 = 2 gives +12; any other value adds nothing. Combined with mask 8
        // and a text height of 20, n2 = 2 yields -20 + 12 = -8.
        switch (n2) {
            case 0: {
                n3 -= cTextMetrics.getDescent() * 0.5;
                break;
            }
            case 1: {
                n3 += cTextMetrics.getAscent() - (cTextMetrics.getAscent() + cTextMetrics.getHeight()) * 0.5;
                break;
            }
            case 2: {
                n3 += cTextMetrics.getAscent();
                break;
            }
        }
        return n3;
    }
    
    // Bits 0-1 of the alignment: 1 centers the text, 2 right-aligns it.
    private double getHorizontalOffset(final CTextMetrics cTextMetrics, final int n) {
        double n2 = 0.0;
        final PAN_CtlDimensions textDimensions = cTextMetrics.getTextDimensions(this.dimensionsBuffer);
        // Example with a width of 80: value 1 gives -40, value 2 gives -80, and 0 or 3 leave the
        // text starting at the reference point.
        switch (n & 0x3) {
            case 1: {
                n2 = -textDimensions.getWidth() / 2.0;
                break;
            }
            case 2: {
                n2 = -textDimensions.getWidth();
                break;
            }
        }
        return n2;
    }
}
