/*
 * Reads one point and passes it to the player's translateWindowPoint.
 */
package com.melsanor.wmf;

public class OffsetWindowOriginRecord extends PointRecord {
    public OffsetWindowOriginRecord(WmfRecordHeader header) {
        super(header);
        setName("OffsetWindowOrigin");
    }

    public void play(WmfGraphicsPlayer graphicsPlayer) {
        graphicsPlayer.translateWindowPoint(point);
    }
}
