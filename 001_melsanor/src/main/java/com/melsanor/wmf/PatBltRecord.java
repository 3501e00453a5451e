/*
 * Reads a 32-bit raster operation and a rectangle. When played, it fills the rectangle without a
 * border and does not pass the raster operation.
 */
package com.melsanor.wmf;

import com.melsanor.io.ConvertedInputStream;

import java.awt.Rectangle;
import java.io.IOException;

public class PatBltRecord extends WmfRecord {
    protected int rasterOp = 0;
    protected Rectangle rect = new Rectangle();

    public PatBltRecord(WmfRecordHeader header) {
        super(header);
        setName("PatBlt");
    }

    public void read(ConvertedInputStream inputStream) throws IOException {
        // The raster operation comes before the rectangle, so the order of these reads cannot
        // change.
        rasterOp = inputStream.readInt();
        readRectangleInto(inputStream, rect);
    }

    public void play(WmfGraphicsPlayer graphicsPlayer) {
        graphicsPlayer.fillRectangleNoBorder(rect);
    }

    public String toString() {
        return super.toString() + " rasterOp=0x" + Integer.toHexString(rasterOp) + " rect=" + rect;
    }
}
