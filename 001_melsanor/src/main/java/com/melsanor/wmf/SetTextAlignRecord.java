/*
 * Reads a text alignment bit field and passes it to the player unchanged. The static helpers turn
 * its horizontal and vertical bits into small codes.
 */
package com.melsanor.wmf;

public class SetTextAlignRecord extends SetModeRecord {
    //@formatter:off
    private static final short TA_NOUPDATECP = 0;
    private static final short TA_UPDATECP = 1;
    private static final short TA_LEFT = 0;
    private static final short TA_RIGHT = 2;
    private static final short TA_CENTER = 6;
    private static final short TA_TOP = 0;
    private static final short TA_BOTTOM = 8;
    private static final short TA_BASELINE = 24;
    private static final short TA_RTLREADING = 256;
    private static final short HORIZONTAL_ALIGN_MASK = 6;
    private static final short VERTICAL_ALIGN_MASK = 24;
    //@formatter:on

    public SetTextAlignRecord(WmfRecordHeader header) {
        super(header);
        setName("SetTextAlign");
    }

    /**
     * Masks with 6 and maps 2 to 2, 6 to 1, and anything else to 0; for example, 26 & 6 = 2 gives
     * 2.
     */
    public static int horizontalAlignment(int align) {
        switch (align & 6) {
            case 2:
                return 2;
            case 6:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Masks with 24 and maps 8 to 0, 24 to 3, and anything else (0 or 16) to 2; for example, 26 &
     * 24 = 24 gives 3.
     */
    public static int verticalAlignment(int align) {
        switch (align & 24) {
            case 8:
                return 0;
            case 24:
                return 3;
            default:
                return 2;
        }
    }

    public void play(WmfGraphicsPlayer graphicsPlayer) {
        graphicsPlayer.setTextAlignment(mode);
    }

    public String modeString() {
        return "align = " + mode;
    }
}
