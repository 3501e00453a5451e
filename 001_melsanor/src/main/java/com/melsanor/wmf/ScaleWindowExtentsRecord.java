/*
 * Like the viewport record, but playing it applies the inherited scale factors to the window
 * instead.
 */
package com.melsanor.wmf;

public class ScaleWindowExtentsRecord extends ScalingRecord {
    public ScaleWindowExtentsRecord(WmfRecordHeader header) {
        super(header);
        setName("ScaleWindowExtents");
    }

    public void play(WmfGraphicsPlayer graphicsPlayer) {
        graphicsPlayer.setWindowScale(scaleX, scaleY);
    }
}
