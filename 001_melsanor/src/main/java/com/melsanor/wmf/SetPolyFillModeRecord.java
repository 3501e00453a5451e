/*
 * Reads a fill rule value and passes it to setFillMode. The constants ALTERNATE (1) and WINDING
 * (2) are the two values modeString names.
 */
package com.melsanor.wmf;

public class SetPolyFillModeRecord extends SetModeRecord {
    public static final int ALTERNATE = 1;
    public static final int WINDING = 2;

    public SetPolyFillModeRecord(WmfRecordHeader header) {
        super(header);
        setName("SetPolyFillMode");
    }

    public void play(WmfGraphicsPlayer graphicsPlayer) {
        graphicsPlayer.setFillMode(mode);
    }

    public String modeString() {
        String string = null;
        switch (mode) {
            case 1:
                string = "alternate";
                break;
            case 2:
                string = "winding";
                break;
            default:
                string = "Not supported: " + mode;
                break;
        }
        return " mode = " + string;
    }
}
