/*
 * Holds one arc record of a metafile: read fills the end point, the start point and then the
 * bounding rectangle from the stream, and play hands all three to the player's drawEllipseBounds.
 */
package com.melsanor.wmf;

import com.melsanor.io.ConvertedInputStream;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;

/**
 * Elliptic arc from a start to an end point within a bounding rectangle.
 */
public class ArcRecord extends WmfRecord {
    private Point start = null;
    private Point end = null;
    private Rectangle bounds = null;

    public ArcRecord(WmfRecordHeader header) {
        super(header);
        setName("Arc");
    }

    public void read(ConvertedInputStream in) throws IOException {
        // The stream stores the end point before the start point, and readPoint takes y before x
        // for each point.
        end = readPoint(in);
        start = readPoint(in);
        bounds = readRectangle(in);
    }

    public void play(WmfGraphicsPlayer player) {
        player.drawEllipseBounds(bounds, start, end);
    }

    public String toString() {
        return super.toString() + bounds + " from " + start + " to " + end;
    }
}
