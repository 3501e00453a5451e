/*
 * Base for records that read a pair of scale ratios as four words: the y denominator, the y
 * numerator, the x denominator, then the x numerator.
 */
package com.melsanor.wmf;

import com.melsanor.io.ConvertedInputStream;

import java.io.IOException;

public abstract class ScalingRecord extends WmfRecord {
    protected double scaleX = 1.0;
    protected double scaleY = 1.0;

    public ScalingRecord(WmfRecordHeader header) {
        super(header);
        setName("Scaling");
    }

    public void read(ConvertedInputStream inputStream) throws IOException {
        final short yDenominator = inputStream.readShort();
        final short yNumerator = inputStream.readShort();
        final short xDenominator = inputStream.readShort();
        final short xNumerator = inputStream.readShort();
        // The division is done in double, so a denominator of 2 and a numerator of 3 give 1.5; a
        // zero denominator gives infinity or NaN, not an exception.
        scaleY = (double) yNumerator / yDenominator;
        scaleX = (double) xNumerator / xDenominator;
    }

    public String toString() {
        return super.toString() + " x=" + scaleX + ", y=" + scaleY;
    }
}
