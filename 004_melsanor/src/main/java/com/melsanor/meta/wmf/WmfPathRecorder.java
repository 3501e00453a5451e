package com.melsanor.meta.wmf;

import com.melsanor.core.PAN_Shape;
import com.melsanor.graphics2d.CArea;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.meta.wmf.records.ArcRecord;
import com.melsanor.meta.wmf.records.CreateBrushIndirectRecord;
import com.melsanor.meta.wmf.records.CreatePaletteRecord;
import com.melsanor.meta.wmf.records.CreateRegionRecord;
import com.melsanor.meta.wmf.records.DeleteObjectRecord;
import com.melsanor.meta.wmf.records.DibBitBltRecord;
import com.melsanor.meta.wmf.records.DibCreatePatternBrushRecord;
import com.melsanor.meta.wmf.records.DibStretchBltRecord;
import com.melsanor.meta.wmf.records.EscapeRecord;
import com.melsanor.meta.wmf.records.ExtTextOutRecord;
import com.melsanor.meta.wmf.records.IntersectClipRectRecord;
import com.melsanor.meta.wmf.records.MoveToRecord;
import com.melsanor.meta.wmf.records.PatBltRecord;
import com.melsanor.meta.wmf.records.PieRecord;
import com.melsanor.meta.wmf.records.PolygonRecord;
import com.melsanor.meta.wmf.records.RecordVisitor;
import com.melsanor.meta.wmf.records.PaintRegionRecord;
import com.melsanor.meta.wmf.records.RoundRectangleRecord;
import com.melsanor.meta.wmf.records.SaveContextRecord;
import com.melsanor.meta.wmf.records.ScaleWindowExtentsRecord;
import com.melsanor.meta.wmf.records.SelectClipRegionRecord;
import com.melsanor.meta.wmf.records.SelectObjectRecord;
import com.melsanor.meta.wmf.records.SelectPaletteRecord;
import com.melsanor.meta.wmf.records.SetBackgroundModeRecord;
import com.melsanor.meta.wmf.records.SetMapModeRecord;
import com.melsanor.meta.wmf.records.SetPixelRecord;
import com.melsanor.meta.wmf.records.SetPolyFillModeRecord;
import com.melsanor.meta.wmf.records.SetRopRecord;
import com.melsanor.meta.wmf.records.SetTextAlignRecord;
import com.melsanor.meta.wmf.records.SetWindowExtentsRecord;
import com.melsanor.meta.wmf.records.StretchDibRecord;
import com.melsanor.meta.wmf.records.UnknownRecord;
import com.melsanor.meta.wmf.records.WmfCreateFontIndirect;
import com.melsanor.meta.wmf.records.WmfCreatePenIndirect;
import com.melsanor.meta.wmf.records.WmfEllipse;
import com.melsanor.meta.wmf.records.WmfLineTo;
import com.melsanor.meta.wmf.records.WmfOffsetWindowOrigin;
import com.melsanor.meta.wmf.records.WmfPolyline;
import com.melsanor.meta.wmf.records.WmfPolyPolygon;
import com.melsanor.meta.wmf.records.WmfRectangle;
import com.melsanor.meta.wmf.records.WmfRestoreContext;
import com.melsanor.meta.wmf.records.WmfScaleViewportExtents;
import com.melsanor.meta.wmf.records.WmfSetBackgroundColor;
import com.melsanor.meta.wmf.records.WmfSetTextColor;
import com.melsanor.meta.wmf.records.WmfSetViewportExtents;
import com.melsanor.meta.wmf.records.WmfSetViewportOrigin;
import com.melsanor.meta.wmf.records.WmfSetWindowOrigin;
import com.melsanor.meta.wmf.records.WmfTextOut;
import com.melsanor.util.Messages;

import java.io.IOException;

/**
 * Collects the geometry of metafile drawing records into a single area while a path is being
 * built. Polygon, polyline, rectangle and round-rectangle records are merged into pathArea through
 * addShape. Other drawing records only log that they are not handled, and object, state and bitmap
 * records log that they were ignored, so none of these touches pathArea or the flags. Escape
 * records drive the two flags read through isInPath and isClipPending. Nothing in this class
 * resets either flag or clears pathArea, so a recorder keeps what it gathered for its whole
 * lifetime.
 */
public class WmfPathRecorder implements RecordVisitor
{
    
    /**
     * Set to true on an end-path or clip-to-path escape and never set back.
     */
    private boolean inPath = false;
    /**
     * Set to true only by a clip-to-path escape.
     */
    private boolean clipPending = false;
    /**
     * Stays null until the first shape is added, so getPathArea returns null if no polygon,
     * polyline, rectangle or round rectangle was visited.
     */
    private CArea pathArea = null;
    
    public boolean isInPath()
    {
        return inPath;
    }

    public boolean isClipPending()
    {
        return clipPending;
    }

    public CArea getPathArea()
    {
        return pathArea;
    }
    
    public void visit(ArcRecord arcRecord) throws
            IOException, InterruptedException
    {
        warnPathUnsupported("WMFArc");     
    }

    /**
     * Object creation records carry no figure for the path, so they only produce a debug message.
     * The same holds for every visit that calls warnPathIgnored.
     */
    public void visit(CreateBrushIndirectRecord createBrushIndirectRecord) throws
            IOException, InterruptedException
    {
        warnPathIgnored("WMFCreateBrushIndirect");
    }

    public void visit(WmfCreateFontIndirect gdiCreateFontIndirect) throws
            IOException, InterruptedException
    {
        warnPathIgnored("WMFCreateFontIndirect");
    }

    public void visit(CreatePaletteRecord rec) throws
            IOException, InterruptedException
    {
        warnPathIgnored("WMFCreatePalette");
    }

    public void visit(WmfCreatePenIndirect gdiCreatePenIndirect) throws
            IOException, InterruptedException
    {
        warnPathIgnored("WMFCreatePenIndirect");
    }

    public void visit(CreateRegionRecord createRegionRecord) throws
            IOException, InterruptedException
    {
        warnPathIgnored("WMFCreateRegion");
    }

    /**
     * The recorder keeps no object table, so deleting an object has no effect on recording.
     */
    public void visit(DeleteObjectRecord gdiDeleteObject) throws
            IOException, InterruptedException
    {
        warnPathIgnored("WMFDeleteObject");
    }

    public void visit(DibBitBltRecord gdiDibBitBlt) throws
            IOException, InterruptedException
    {
        warnPathIgnored("WMFDIBBitBlt");
    }

    public void visit(DibCreatePatternBrushRecord gdiDibCreatePatternBrush) throws
            IOException, InterruptedException
    {
        warnPathIgnored("WMFDIBCreatePatternBrush");
    }

    public void visit(DibStretchBltRecord gdiDibStretchBlt) throws
            IOException, InterruptedException
    {
        warnPathIgnored("WMFDIBStretchBlt");
    }

    /**
     * An ellipse is left out of pathArea, so a path that contains one is recorded without it.
     */
    public void visit(WmfEllipse gdiEllipse) throws
            IOException, InterruptedException
    {
        warnPathUnsupported("WMFEllipse");
    }

    public void visit(EscapeRecord rec) throws
            IOException, InterruptedException
    {
        // Escapes that are not path escapes fall through with no message at all, unlike the other
        // ignored records.
        if(rec.isPathEscape())
        {
            if(rec.isBeginPath())
            {
                // A begin-path escape during recording is only reported; the flags and the area
                // already gathered are kept.
                Messages.debugMsg("WARNING: META_ESCAPE nested BEGIN_PATH encountered and ignored!");
            }
            else if(rec.isEndPath())
            {
                // End-path sets only inPath and leaves clipPending as it was.
                inPath = true;
            }
            else if(rec.isClipToPath())
            {
                // Clip-to-path sets both flags, so clipPending is true only when inPath is also
                // true.
                inPath = true;
                clipPending = true;
            }
            else if(rec.isRestoreClip())
            {
                // A restore-clip escape is not acted on during recording; both flags stay as they
                // are.
                Messages.debugMsg("WARNING: META_ESCAPE CLIP_TO_PATH pop clip path encountered while building path.  Record ignored.");
            }
        }
    }

    /**
     * Text, line-to and move-to records are reported as unsupported, so glyph outlines and line
     * segments never reach pathArea.
     */
    public void visit(ExtTextOutRecord extTextOutRecord) throws
            IOException, InterruptedException
    {
        warnPathUnsupported("WMFExtTextOut");
    }

    /**
     * Clip rectangles are not intersected with the area being built; a clip from the path is
     * signalled only through clipPending.
     */
    public void visit(IntersectClipRectRecord intersectClipRectRecord) throws
            IOException, InterruptedException
    {
        warnPathIgnored("WMFIntersectClipRect");
    }

    public void visit(WmfLineTo gdiLineTo) throws
            IOException, InterruptedException
    {
        warnPathUnsupported("WMFLineTo");
    }

    /**
     * No current point is tracked here, because shapes are merged as whole areas rather than built
     * segment by segment.
     */
    public void visit(MoveToRecord rec) throws
            IOException, InterruptedException
    {
        warnPathUnsupported("WMFMoveTo");
    }

    public void visit(WmfOffsetWindowOrigin gdiOffsetWindowOrigin) throws
            IOException, InterruptedException
    {
        warnPathIgnored("WMFOffsetWindowOrigin");
    }

    public void visit(PatBltRecord gdiPatBlt) throws
            IOException, InterruptedException
    {
        warnPathIgnored("WMFPatBlt");
    }

    public void visit(PaintRegionRecord rec) throws
            IOException, InterruptedException
    {
        warnPathIgnored("WMFPaintRegion");
    }

    public void visit(PieRecord pieRecord) throws
            IOException, InterruptedException
    {
        warnPathUnsupported("WMFPie");
    }

    public void visit(PolygonRecord polygonRecord) throws
            IOException, InterruptedException
    {
        // Polygons are one of the four record kinds whose geometry reaches pathArea.
        addShape(polygonRecord.getPolygon());
    }

    /**
     * Takes a polyline record and adds its shape.
     */
    public void visit(WmfPolyline gdiPolyline) throws
            IOException, InterruptedException
    {
        addShape(gdiPolyline.getPolygon());
    }

    public void visit(WmfPolyPolygon gdiPolyPolygon) throws
            IOException, InterruptedException
    {
        // A poly-polygon is reported as unsupported, so none of its polygons is added, unlike a
        // single polygon record.
        warnPathUnsupported("WMFPolyPolygon");
    }

    public void visit(WmfRectangle gdiRectangle) throws
            IOException, InterruptedException
    {
        // The record's bounds rectangle is merged as one shape.
        addShape(gdiRectangle.getBounds());
    }

    /**
     * Save and restore are not tracked, so restoring a context does not roll back the flags or
     * pathArea.
     */
    public void visit(WmfRestoreContext rec) throws
            IOException, InterruptedException
    {
        warnPathIgnored("WMFRestoreDC");
    }

    public void visit(RoundRectangleRecord gdiRoundRect) throws
            IOException, InterruptedException
    {
        addShape(gdiRoundRect.getRoundRectangle());
    }

    public void visit(SaveContextRecord rec) throws
            IOException, InterruptedException
    {
        warnPathIgnored("WMFSaveDC");
    }

    /**
     * A single pixel adds no shape.
     */
    public void visit(SetPixelRecord gdiSetPixel) throws
            IOException, InterruptedException
    {
        warnPathIgnored("WMFSetPixel");
    }

    /**
     * Viewport and window changes are ignored here, so no shape is adjusted for them, whether it
     * was added before or after the change.
     */
    public void visit(WmfScaleViewportExtents gdiScaleViewportExtents) throws
            IOException, InterruptedException
    {
        warnPathIgnored("WMFScaleViewportExtents");
    }

    public void visit(ScaleWindowExtentsRecord gdiScaleWindowExtents) throws
            IOException, InterruptedException
    {
        warnPathIgnored("WMFScaleWindowExtents");
    }

    public void visit(SelectClipRegionRecord rec) throws
            IOException, InterruptedException
    {
        warnPathIgnored("WMFSelectClipRegion");
    }

    public void visit(SelectObjectRecord gdiSelectObject) throws
            IOException, InterruptedException
    {
        warnPathIgnored("WMFSelectObject");
    }

    public void visit(SelectPaletteRecord rec) throws
            IOException, InterruptedException
    {
        warnPathIgnored("WMFSelectPalette");
    }

    public void visit(WmfSetBackgroundColor gdiBackgroundColor) throws
            IOException, InterruptedException
    {
        warnPathIgnored("WMFSetBackgroundColor");
    }

    public void visit(SetBackgroundModeRecord gdiSetBackgroundMode) throws
            IOException, InterruptedException
    {
        warnPathIgnored("WMFSetBackgroundMode");
    }

    public void visit(SetMapModeRecord gdiSetMapMode) throws
            IOException, InterruptedException
    {
        warnPathIgnored("WMFSetMapMode");
    }

    /**
     * The fill mode is not recorded, so pathArea carries no alternate or winding setting chosen
     * during the path.
     */
    public void visit(SetPolyFillModeRecord rec) throws
            IOException, InterruptedException
    {
        warnPathIgnored("WMFSetPolyFillMode");
    }

    public void visit(SetRopRecord setRopRecord) throws
            IOException, InterruptedException
    {
        warnPathIgnored("WMFSetRop");
    }

    public void visit(SetTextAlignRecord gdiTextAlign) throws
            IOException, InterruptedException
    {
        warnPathIgnored("WMFSetTextAlign");
    }

    public void visit(WmfSetTextColor gdiTextColor) throws
            IOException, InterruptedException
    {
        warnPathIgnored("WMFSetTextColor");
    }

    public void visit(WmfSetViewportExtents gdiSetViewportExtents) throws
            IOException, InterruptedException
    {
        warnPathIgnored("WMFSetViewportExtents");
    }

    public void visit(WmfSetViewportOrigin gdiSetViewportOrigin) throws
            IOException, InterruptedException
    {
        warnPathIgnored("WMFSetViewportOrigin");
    }

    public void visit(SetWindowExtentsRecord gdiSetWindowExtents) throws
            IOException, InterruptedException
    {
        warnPathIgnored("WMFSetWindowExtents");
    }

    public void visit(WmfSetWindowOrigin gdiSetWindowOrigin) throws
            IOException, InterruptedException
    {
        warnPathIgnored("WMFSetWindowOrigin");
    }

    /**
     * Bitmap records, like this one and the bit-block records above, add nothing to the area.
     */
    public void visit(StretchDibRecord gdiStretchDib) throws
            IOException, InterruptedException
    {
        warnPathIgnored("WMFStretchDib");
    }

    public void visit(WmfTextOut rec) throws
            IOException, InterruptedException
    {
        warnPathUnsupported("WMFTextOut");
    }

    /**
     * UnknownRecord instances are logged under the generic record name and otherwise ignored.
     */
    public void visit(UnknownRecord rec) throws
            IOException, InterruptedException
    {
        warnPathIgnored("WMFGenericRecord");
    }
    
    
    private void addShape(PAN_Shape shape)
    {
        // merge the shape into the accumulated path area
        if(pathArea == null)
        {
            // The first shape becomes the area, so pathArea is created here and nowhere else.
            pathArea = Graphics2DFactory.createArea(shape);
        }
        else 
        {
            CArea tmpArea = Graphics2DFactory.createArea(shape);
            // Later shapes are merged into the existing area in place; the temporary area is not
            // kept.
            pathArea.add(tmpArea);
        }
    }
    
    /**
     * Used for drawing records whose figure is left out of pathArea. Both warn helpers only emit a
     * debug message and change no state.
     */
    private void warnPathUnsupported(String str)
    {
        Messages.debugMsg("Warning: path building is not implemented for " + str);
    }
    
    /**
     * Used for records that have no figure to add to the path.
     */
    private void warnPathIgnored(String str)
    {
        Messages.debugMsg("Warning:  " + str + " encountered and ignored during path building.");
    }

}
