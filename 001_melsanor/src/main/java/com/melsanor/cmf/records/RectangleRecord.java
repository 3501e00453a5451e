/*
 * Reads two opposite corners and stores them as a normalized rectangle whose origin is at the
 * smaller x and y and whose size is non-negative; getBounds copies it into the caller's rectangle.
 */
package com.melsanor.cmf.records;

import com.melsanor.cmf.util.DataReader;
import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

public class RectangleRecord extends MetaRecord {
    private PAN_Rectangle rectangle = new PAN_Rectangle();
    private double[] corners = new double[4];

    public void read(DataInput di, RecordHeader header) throws IOException {
        // Both branches pass four doubles taken in order as x1, y1, x2, y2; Java evaluates
        // arguments left to right, so the packed reads land in the right parameters.
        if (header.isPacked()) {
            setCorners(rectangle , di.readDouble() , di.readDouble() , di.readDouble() , di.readDouble() );
        } else {
            double[] buffer = corners;
            DataReader.readDoubles(di, 4, buffer );
            setCorners(rectangle , buffer[0] , buffer[1] , buffer[2] , buffer[3] );
        }
        super.read(di, header);
    }

    /**
     * Example: corners (5, 2) and (1, 8) give origin (1, 2), width 4 and height 6.
     */
    private void setCorners(PAN_Rectangle r, double x1, double y1, double x2,
            double y2) {
        r.setRectangle(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x1 - x2), Math
                .abs(y1 - y2));
    }

    public void accept(RecordVisitor v) throws IOException, InterruptedException {
        v.visit(this);
    }

    public PAN_Rectangle getBounds(PAN_Rectangle r) {
        r.setRectangle(rectangle);
        return r;
    }

    public PAN_Rectangle getRectangle() {
        return rectangle;
    }
    
}
