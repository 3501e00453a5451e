/*
 * Reads one point and plays it as a drawLine call with true.
 */
package com.melsanor.wmf;

public class LineToRecord extends PointRecord {
    public LineToRecord(WmfRecordHeader header) {
        super(header);
        setName("LineTo");
    }

    public void play(WmfGraphicsPlayer graphicsPlayer) {
        graphicsPlayer.drawLine(point, true);
    }
}
