/*
 * Reads a point count word and then that many points into a Polygon. play passes it to
 * drawPolyline without a null check.
 */
package com.melsanor.wmf;

import com.melsanor.io.ConvertedInputStream;

import java.awt.Polygon;
import java.io.IOException;

public class PolylineRecord extends WmfRecord {
    protected Polygon points = null;

    public PolylineRecord(WmfRecordHeader header) {
        super(header);
        setName("Polyline");
    }

    public void read(ConvertedInputStream inputStream) throws IOException {
        // The count is read first as an argument, so it comes before the points in the stream.
        points = readPolygon(inputStream, inputStream.readShort());
    }

    public void play(WmfGraphicsPlayer graphicsPlayer) {
        graphicsPlayer.drawPolyline(points);
    }

    public String toString() {
        return super.toString() + points;
    }
}
