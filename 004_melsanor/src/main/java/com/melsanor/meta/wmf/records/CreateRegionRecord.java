/*
 * Parses a region-creation record, which is a fixed run of counts and a bounding box followed by
 * scan bands that are checked as they are read. Only the fixed values stay in fields. toString
 * reports them, accept hands the record to a visitor, and getBounds yields null.
 */
package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_Rectangle;
import com.melsanor.meta.attributes.RegionAttribute;

import java.awt.Rectangle;
import java.io.DataInput;
import java.io.IOException;

public class CreateRegionRecord extends WmfRecord
{
    private RegionAttribute attributes = new RegionAttribute();
    private short nextInChain = 0;

    private short size = 0;
    private int type = 0;
    private short rgnSize = 0;
    private short bands = 0;
    private short maxPointsPerBand = 0;
    private PAN_Rectangle bbox = new PAN_Rectangle();

    public CreateRegionRecord()
    {
        setDescription("CreateRegion");
    }

    @Override
    public void read(DataInput paramDataInput, WmfRecordHeader paramWmfRecordHeader) throws IOException {
        nextInChain  = paramDataInput.readShort();
        size         = paramDataInput.readShort();
        type         = paramDataInput.readInt();
        rgnSize      = paramDataInput.readShort();
        bands        = paramDataInput.readShort();
        maxPointsPerBand   = paramDataInput.readShort();
        readPanRectangleCorners(paramDataInput, bbox);

        // The scan bands are read and validated but not kept
        Rectangle tmpRectangle = new Rectangle();
        // bands is a signed short, so a zero or negative count skips this loop and no band data is
        // consumed.
        for (int i=0; i<bands; i++) {
            short numberOfPoints = paramDataInput.readShort();
            // Points come in pairs, so an odd count is rejected. For example, 3 has bit 0 set and
            // throws, while 4 passes.
            if ((numberOfPoints & 0x01) != 0) {
                throw new IOException("The number of points per band MUST be even. Got " + numberOfPoints + " for band " + i);
            }
            // With maxPointsPerBand 4, a band claiming 6 points throws before any of its
            // coordinates are read.
            if (numberOfPoints > maxPointsPerBand) {
                throw new IOException("The number of points for band " + i + " is " + numberOfPoints +
                        " while maximum number of points is " + maxPointsPerBand);
            }
            short top = paramDataInput.readShort();
            short bot = paramDataInput.readShort();
            tmpRectangle.y      = top;
            tmpRectangle.height = bot - top;
            // Even positions give a left edge and odd positions the matching right edge. Points
            // 10, 20, 30, 40 give x 10 and width 10, then x 30 and width 10, and each pair
            // overwrites the one before it.
            for (int j=0; j<numberOfPoints; j++) {
                short point = paramDataInput.readShort();
                if ((j & 0x01) == 0) {
                    tmpRectangle.x = point;
                } else {
                    tmpRectangle.width  = point - tmpRectangle.x;
                }
            }
            // Each band ends by repeating its point count. A mismatch means the stream is out of
            // step with the counts, so the record is rejected.
            short end = paramDataInput.readShort();
            if (end != numberOfPoints) {
                throw new IOException("End point count, " + end + ", does not match point count " + numberOfPoints);
            }
        }
    }

    @Override
    public String toString()
    {
        return "size  = " + size +
                ", type  = " + type +
                ", rgSz  = " + rgnSize +
                ", bands = " +  bands +
                ", bbox  = " + bbox;
    }

    @Override
    public void accept(RecordVisitor paramRecordVisitor)
            throws IOException, InterruptedException
    {
        paramRecordVisitor.visit(this);
    }

    public RegionAttribute getAttributes()
    {
        return this.attributes;
    }

    /**
     * Ignores the argument and returns null, so callers must cope with no bounds for this record.
     */
    @Override
    public PAN_Rectangle getBounds(PAN_Rectangle paramPAN_Rectangle)
    {
        return null;
    }
}
