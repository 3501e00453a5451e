/*
 * Decodes a set of polygons stored as a count, one point count per polygon, and then all points
 * together in one run. read rejects negative counts and point totals larger than the record's
 * remaining words before any point is read. play passes the per-polygon counts with the combined
 * polygon, so the player splits them.
 */
package com.melsanor.wmf;

import com.melsanor.io.ConvertedInputStream;

import java.awt.Polygon;
import java.io.IOException;

public class PolyPolygonRecord extends WmfRecord {
    private Polygon polygon = null;
    private int[] polygonPointCounts = null;

    public PolyPolygonRecord(WmfRecordHeader header) {
        super(header);
        setName("PolyPolygon");
    }

    public void read(ConvertedInputStream inputStream) throws IOException {
        final short polygonCount = inputStream.readShort();
        if (polygonCount < 0) {
            throw new IOException("Corrupted record");
        }
        polygonPointCounts = new int[polygonCount];
        int totalPoints = 0;
        for (int i = 0; i < polygonCount; ++i) {
            polygonPointCounts[i] = inputStream.readShort();
            if (polygonPointCounts[i] < 0) {
                throw new IOException("Corrupted record");
            }
            // The total fits in an int: at most 32767 polygons of 32767 points each, about 1.07
            // billion.
            totalPoints += polygonPointCounts[i];
        }
        // each point takes two words after the count word and the per-polygon counts
        if (2L * totalPoints > (long) getDataSize() - 1 - polygonCount) {
            throw new IOException("Corrupted record");
        }
        polygon = readPolygon(inputStream, totalPoints);
    }

    public void play(WmfGraphicsPlayer graphicsPlayer) {
        graphicsPlayer.drawPolyPolygon(polygonPointCounts, polygon);
    }

    public String toString() {
        final StringBuffer sb = new StringBuffer(super.toString());
        sb.append("\n");
        sb.append("number of polygons = " + polygonPointCounts.length + "\n");
        for (int i = 0; i < polygonPointCounts.length; ++i) {
            sb.append("polygon[" + i + "] =" + polygonPointCounts[i] + "\n");
        }
        return new String(sb);
    }
}
