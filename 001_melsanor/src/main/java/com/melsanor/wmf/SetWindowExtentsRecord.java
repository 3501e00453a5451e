/*
 * Reads one point and passes it to the player's extendWindowPoint.
 */
package com.melsanor.wmf;

public class SetWindowExtentsRecord extends PointRecord {
    public SetWindowExtentsRecord(WmfRecordHeader header) {
        super(header);
        setName("SetWindowExtents");
    }

    public void play(WmfGraphicsPlayer graphicsPlayer) {
        graphicsPlayer.extendWindowPoint(point);
    }
}
