/*
 * Reads one rectangle and plays it as drawRectangle. read replaces the initial empty rectangle
 * with a newly built one.
 */
package com.melsanor.wmf;

import com.melsanor.io.ConvertedInputStream;

import java.awt.Rectangle;
import java.io.IOException;

public class RectangleRecord extends WmfRecord {
    protected Rectangle rect = new Rectangle();

    public RectangleRecord(WmfRecordHeader header) {
        super(header);
        setName("Rectangle");
    }

    public void read(ConvertedInputStream inputStream) throws IOException {
        rect = readRectangle(inputStream);
    }

    public void play(WmfGraphicsPlayer graphicsPlayer) {
        graphicsPlayer.drawRectangle(rect);
    }

    public String toString() {
        return super.toString() + rect;
    }
}
