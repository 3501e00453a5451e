/*
 * Record that, when played, hands its inherited scaleX and scaleY to the player as viewport
 * scaling.
 */
package com.melsanor.wmf;

public class ScaleViewportExtentsRecord extends ScalingRecord {
    public ScaleViewportExtentsRecord(WmfRecordHeader header) {
        super(header);
        setName("ScaleViewportExtents");
    }

    public void play(WmfGraphicsPlayer graphicsPlayer) {
        graphicsPlayer.setViewportScale(scaleX, scaleY);
    }
}
