/*
 * Reads a bounding rectangle through readRectangle and, on playback, has the player draw an
 * ellipse in it; bounds stays null until read runs.
 */
package com.melsanor.wmf;

import com.melsanor.io.ConvertedInputStream;

import java.awt.Rectangle;
import java.io.IOException;

public class EllipseRecord extends WmfRecord {
    Rectangle bounds = null;
    public EllipseRecord(WmfRecordHeader hdr) {
        super(hdr);
    }

    public void read(ConvertedInputStream in) throws IOException {
        bounds = readRectangle(in);
    }

    public void play(WmfGraphicsPlayer player) {
        player.drawEllipse(bounds);
    }

    public String toString() {
        return super.toString() + bounds;
    }
}
