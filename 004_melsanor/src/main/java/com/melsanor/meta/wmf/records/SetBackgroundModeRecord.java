/*
 * Background-mode record whose mode value comes from the inherited SetModeRecord; describe turns
 * that value into readable text.
 */
package com.melsanor.meta.wmf.records;

import java.io.IOException;

public class SetBackgroundModeRecord extends SetModeRecord {
    public static final int TRANSPARENT = 1;
    public static final int OPAQUE = 2;

    public SetBackgroundModeRecord() {
        setDescription("SetBackgroundMode");
    }

    @Override
    public void accept(RecordVisitor paramRecordVisitor)
            throws IOException, InterruptedException {
        paramRecordVisitor.visit(this);
    }

    @Override
    public String describe() {
        // Values 1 and 2 map to names, and any other value is shown with its number. For example,
        // mode 3 gives " mode = Not supported: 3".
        String mode = null;
        switch (getMode()) {
            case TRANSPARENT:
                mode = "transparent";
                break;
            case OPAQUE:
                mode = "opaque";
                break;
            default:
                mode = "Not supported: " + getMode();
        }
        return " mode = " + mode;
    }
}
