/*
 * Reads one point and passes it to the player's moveToPoint.
 */
package com.melsanor.wmf;

public class SetViewportOriginRecord extends PointRecord {
    public SetViewportOriginRecord(WmfRecordHeader header) {
        super(header);
        setName("SetViewportOrigin");
    }

    public void play(WmfGraphicsPlayer graphicsPlayer) {
        graphicsPlayer.moveToPoint(point);
    }
}
