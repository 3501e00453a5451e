package com.melsanor.cmf.records;

import java.io.IOException;

/**
 * Defines methods for accepting objects representing specific record types.
 *
 */
public interface MetaVisitor 
{
    /**
     * Visits a line record.
     * 
     * @param line The record.
     * @exception IOException Thrown if an IO error occurs.
     * @exception InterruptedException  Thrown if the current Thread is
     * interrupted.
     */
    public void visit(LineRecord line) 
    throws IOException, InterruptedException;
    
    /**
     * Visits an image record.
     * 
     * @param image The record.
     * @exception IOException Thrown if an IO error occurs.
     * @exception InterruptedException  Thrown if the current Thread is
     * interrupted.
     */
    public void visit(ImageRecord image) 
    throws IOException, InterruptedException;

    /**
     * Visits a polygon record.
     * 
     * @param polygon The record.
     * @exception IOException Thrown if an IO error occurs.
     * @exception InterruptedException  Thrown if the current Thread is
     * interrupted.
     */
    public void visit(PolygonRecord polygon) 
    throws IOException, InterruptedException;

    /**
     * Visits a second kind of polygon record.
     * 
     * @param polygon  The record.
     * @exception IOException Thrown if an IO error occurs.
     * @exception InterruptedException  Thrown if the current Thread is
     * interrupted.
     */
    public void visit(PolygonRecord2 polygon) 
    throws IOException, InterruptedException;

    /**
     * Visits a bitmap record.
     * 
     * @param bitmap The record.
     * @exception IOException Thrown if an IO error occurs.
     * @exception InterruptedException  Thrown if the current Thread is
     * interrupted.
     */
    public void visit(BitmapRecord bitmap) 
    throws IOException, InterruptedException;

    
    /**
     * Visits a round rect record.
     * 
     * @param rect The record.
     * @exception IOException Thrown if an IO error occurs.
     * @exception InterruptedException  Thrown if the current Thread is
     * interrupted.
     */
    public void visit(RoundRectRecord rect) 
    throws IOException, InterruptedException;

    
    /**
     * Visits an ellipse record.
     * 
     * @param rect The record.
     * @exception IOException Thrown if an IO error occurs.
     * @exception InterruptedException  Thrown if the current Thread is
     * interrupted.
     */
    public void visit(EllipseRecord rect) 
    throws IOException, InterruptedException;

    
    /**
     * Visits a chord record.
     * 
     * @param chord The record.
     * @exception IOException Thrown if an IO error occurs.
     * @exception InterruptedException  Thrown if the current Thread is
     * interrupted.
     */
    public void visit(ChordRecord chord) 
    throws IOException, InterruptedException;
    
    /**
     * Visits a fill record.
     * 
     * @param fill The record.
     * @exception IOException Thrown if an IO error occurs.
     * @exception InterruptedException  Thrown if the current Thread is
     * interrupted.
     * 
     */
    public void visit(FillRecord fill) 
    throws IOException, InterruptedException;

    /**
     * Visits a second kind of brush record.
     * 
     * @param brush The record.
     * @exception IOException Thrown if an IO error occurs.
     * @exception InterruptedException  Thrown if the current Thread is
     * interrupted.
     */
    public void visit(BrushRecord2 brush) 
    throws IOException, InterruptedException;


    /**
     * Visits a boxed record.
     * 
     * @param boxed The record.
     * @exception IOException Thrown if an IO error occurs.
     * @exception InterruptedException  Thrown if the current Thread is
     * interrupted.
     */
    public void visit(BoxedRecord boxed) 
    throws IOException, InterruptedException;

    /**
     * Visits a poly points record.
     * 
     * @param poly The record.
     * @exception IOException Thrown if an IO error occurs.
     * @exception InterruptedException  Thrown if the current Thread is
     * interrupted.
     */
    public void visit(PolyPointsRecord poly) 
    throws IOException, InterruptedException;


    /**
     * Visit a DibRecord.
     * 
     * @param dib The record.
     * @exception IOException Thrown if an IO error occurs.
     * @exception InterruptedException  Thrown if the current Thread is
     * interrupted.
     */
    public void visit(DibRecord dib) 
    throws IOException, InterruptedException;

    
    /**
     * Visits a the PointRecord.
     * 
     * @param p The record.
     * @exception IOException Thrown if an IO error occurs.
     * @exception InterruptedException  Thrown if the current Thread is
     * interrupted.
     */
    public void visit(PointRecord p) 
    throws IOException, InterruptedException;

    /**
     * Visits a brush record.
     * 
     * @param brush The record.
     * @exception IOException Thrown if an IO error occurs.
     * @exception InterruptedException  Thrown if the current Thread is
     * interrupted.
     */
    public void visit(BrushRecord brush) 
    throws IOException, InterruptedException;

    /**
     * Visits a marker record.
     * 
     * @param marker The record.
     * @exception IOException Thrown if an IO error occurs.
     * @exception InterruptedException  Thrown if the current Thread is
     * interrupted.
     */
    public void visit(MarkerRecord marker) 
    throws IOException, InterruptedException;

    /**
     * Visits a clip record.
     * 
     * @param clip The record.
     * @exception IOException Thrown if an IO error occurs.
     * @exception InterruptedException  Thrown if the current Thread is
     * interrupted.
     */
    public void visit(ClipRecord clip) 
    throws IOException, InterruptedException;

    /**
     * Visits a the RegionRecord.
     * 
     * @param r The record.
     * @exception IOException Thrown if an IO error occurs.
     * @exception InterruptedException  Thrown if the current Thread is
     * interrupted.
     */
    public void visit(RegionRecord r) 
    throws IOException, InterruptedException;

    /**
     * Visits a simple record.
     * 
     * @param r The record.
     * @exception IOException Thrown if an IO error occurs.
     * @exception InterruptedException  Thrown if the current Thread is
     * interrupted.
     */
    public void visit(SimpleRecord r) 
    throws IOException, InterruptedException;

    
    /**
     * Visits a palette record.
     * 
     * @param palette The record to visit.
     * @exception IOException Thrown if an IO error occurs.
     * @exception InterruptedException  Thrown if the current Thread is
     * interrupted.
     */
    public void visit(PaletteRecord palette) 
    throws IOException, InterruptedException;

    /**
     * Visits a compressed DIB.
     * 
     * @param compressedDib The record.
     * @exception IOException Thrown if an IO error occurs.
     * @exception InterruptedException  Thrown if the current Thread is
     * interrupted.
     */
    public void visit(CompressedDibRecord compressedDib) 
    throws IOException, InterruptedException;
    
    /**
     * Visits a pair based record.
     * 
     * @param pairBasedRecord The record to visit.
     * @exception IOException Thrown if an IO error occurs.
     * @exception InterruptedException  Thrown if the current Thread is
     * interrupted.
     */
    public void visit(PairBasedRecord pairBasedRecord) 
    throws IOException, InterruptedException;

    
    
    /**
     * Visits a text record.
     * 
     * @param text The record.
     * @exception IOException Thrown if an IO error occurs.
     * @exception InterruptedException  Thrown if the current Thread is
     * interrupted.
     */
    public void visit(TextRecord text)
    throws IOException, InterruptedException;
    
    /**
     * Visits a second kind of text record.
     * 
     * @param text The record.
     * @exception IOException Thrown if an IO error occurs.
     * @exception InterruptedException  Thrown if the current Thread is
     * interrupted.
     */
    public void visit(TextRecord2 text)
    throws IOException, InterruptedException;

    /**
     * Visits a string record.
     * 
     * @param metaText  The record.
     * @exception IOException Thrown if an IO error occurs.
     * @exception InterruptedException  Thrown if the current Thread is
     * interrupted.
     */
    public void visit(StringRecord metaText)
    throws IOException, InterruptedException;

    /**
     * Visits an extended text record.
     * 
     * @param extText  The record.
     * @exception IOException Thrown if an IO error occurs.
     * @exception InterruptedException  Thrown if the current Thread is
     * interrupted.
     */
    public void visit(ExtTextRecord extText)
    throws IOException, InterruptedException;
    
    /**
     * Visits an anchor record.
     * 
     * @param anchor The record.
     * @exception IOException Thrown if an IO error occurs.
     * @exception InterruptedException  Thrown if the current Thread is
     * interrupted.
     */
    public void visit(AnchorRecord anchor)
    throws IOException, InterruptedException;
    
    /**
     * Visits an "escape" record.
     * 
     * @param escape The record.
     * @exception IOException Thrown if an IO error occurs.
     * @exception InterruptedException  Thrown if the current Thread is
     * interrupted.
     */
    public void visit(EscapeRecord escape)
   	throws IOException, InterruptedException;

    
}
