/*
 * Reads points like a polyline and plays them as a closed polygon, skipping the draw when points
 * is null.
 */
package com.melsanor.wmf;

public class PolygonRecord extends PolylineRecord {
    public PolygonRecord(WmfRecordHeader header) {
        super(header);
        setName("Polygon");
    }

    public void play(WmfGraphicsPlayer graphicsPlayer) {
        if (points != null) {
            graphicsPlayer.drawPolygon(points);
        }
    }
}
