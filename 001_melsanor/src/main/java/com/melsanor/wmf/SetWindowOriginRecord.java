/*
 * Reads one point and passes it to the player's setWindowOriginPoint.
 */
package com.melsanor.wmf;

public class SetWindowOriginRecord extends PointRecord {
    public SetWindowOriginRecord(WmfRecordHeader header) {
        super(header);
        setName("SetWindowOrigin");
    }

    public void play(WmfGraphicsPlayer graphicsPlayer) {
        graphicsPlayer.setWindowOriginPoint(point);
    }
}
