/*
 * Reads one point and plays it as a drawLine call with false.
 */
package com.melsanor.wmf;

public class MoveToRecord extends PointRecord {
    public MoveToRecord(WmfRecordHeader header) {
        super(header);
        setName("MoveTo");
    }

    public void play(WmfGraphicsPlayer graphicsPlayer) {
        graphicsPlayer.drawLine(point, false);
    }
}
