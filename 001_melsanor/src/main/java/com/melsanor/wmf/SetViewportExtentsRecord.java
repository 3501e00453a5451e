/*
 * Reads one point and passes it to the player's lineToPoint.
 */
package com.melsanor.wmf;

public class SetViewportExtentsRecord extends PointRecord {
    public SetViewportExtentsRecord(WmfRecordHeader header) {
        super(header);
        setName("SetViewportExtents");
    }

    public void play(WmfGraphicsPlayer graphicsPlayer) {
        graphicsPlayer.lineToPoint(point);
    }
}
