/*
 * Reads the mapping mode value and prints it as a raw number. The constants name the values 1 to
 * 8, but play and modeString use the number directly.
 */
package com.melsanor.wmf;

public class SetMapModeRecord extends SetModeRecord {
    //@formatter:off
    private final short MM_TEXT=1;
    private final short MM_LOMETRIC=2;
    private final short MM_HIMETRIC=3;
    private final short MM_LOENGLISH=4;
    private final short MM_HIENGLISH=5;
    private final short MM_TWIPS=6;
    private final short MM_ISOTROPIC=7;
    private final short MM_ANISOTROPIC=8;
    //@formatter:on

    public SetMapModeRecord(WmfRecordHeader header) {
        super(header);
        setName("SetMapMode");
    }

    public String modeString() {
        return "mapmode = " + mode;
    }
}
