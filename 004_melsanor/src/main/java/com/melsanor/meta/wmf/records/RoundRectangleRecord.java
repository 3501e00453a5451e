/*
 * Reads a rounded-rectangle record from a stream into a PAN_RoundRectangle, turning its two
 * corners into a top-left origin with non-negative width and height. A visitor receives the record
 * through accept. getBounds copies the rectangle's frame, without the arc sizes, into a rectangle
 * the caller supplies and returns that same object.
 */
package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_RoundRectangle;

import java.io.DataInput;
import java.io.IOException;

public class RoundRectangleRecord extends WmfRecord
{
    protected PAN_RoundRectangle roundRectangle = new PAN_RoundRectangle();

    public RoundRectangleRecord()
    {
        setDescription("RoundRectangle");
    }

    @Override
    public void read(DataInput lis, WmfRecordHeader header)
        throws IOException
    {
        // Fields are read in stream order: arc height, arc width, then bottom-y, bottom-x, top-y,
        // top-x, each a signed 16-bit value widened to int.
        int arcHeight = lis.readShort();
        int arcWidth = lis.readShort();

        int bottomy = lis.readShort();
        int bottomx = lis.readShort();
        int topy = lis.readShort();
        int topx = lis.readShort();

        // The corners may come in either order; e.g. top (10,40) and bottom (30,20) give origin
        // (10,20), w=20, h=20.
        int x1 = Math.min(bottomx, topx);
        int y1 = Math.min(bottomy, topy);
        int w = Math.abs(topx - bottomx);
        int h = Math.abs(topy - bottomy);
        roundRectangle.setRoundRectangle(x1, y1, w, h, arcWidth, arcHeight);
    }

    @Override
    public void accept(RecordVisitor visitor) throws IOException, InterruptedException
    {
        visitor.visit(this);
    }

    public PAN_RoundRectangle getRoundRectangle()
    {
        return roundRectangle;
    }

    /**
     * Copy the bounding box into the given shape.
     * @param rect contains the frame bounds for the record
     * @return the given rectangle
     */
    @Override
    public PAN_Rectangle getBounds(PAN_Rectangle rect)
    {
        PAN_RoundRectangle rrect = roundRectangle;
        // Only the frame is copied; the arc width and height are dropped.
        rect.setFrame(rrect.getX(), rrect.getY(), rrect.getWidth(), rrect.getHeight());
        return rect;
    }

    @Override
    public String toString()
    {
        return super.toString() +
            "WMFRoundRectangle: (x,y)=(" + roundRectangle.getX() + "," + roundRectangle.getY() + ")"
            + " w=" + roundRectangle.getWidth() + ",h=" + roundRectangle.getHeight()
            + ", arcW=" + roundRectangle.getArcWidth() + ", arcH=" + roundRectangle.getArcHeight();
    }
}
