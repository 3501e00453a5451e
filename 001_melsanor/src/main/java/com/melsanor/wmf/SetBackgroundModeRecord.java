/*
 * Reads a mode value and passes it to setDrawMode. modeString labels 1 as transparent, 2 as
 * opaque, and any other value as unsupported.
 */
package com.melsanor.wmf;

public class SetBackgroundModeRecord extends SetModeRecord {
    public SetBackgroundModeRecord(WmfRecordHeader header) {
        super(header);
        setName("SetBackgroundMode");
    }

    public void play(WmfGraphicsPlayer graphicsPlayer) {
        graphicsPlayer.setDrawMode(mode);
    }

    public String modeString() {
        String string = null;
        switch (mode) {
            case 1:
                string = "transparent";
                break;
            case 2:
                string = "opaque";
                break;
            default:
                string = "Not supported: " + mode;
                break;
        }
        return " mode = " + string;
    }
}
