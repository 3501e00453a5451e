/*
 * Common base for records that carry one mode value. read sizes that value from the record's data
 * size, and the base play only logs it at debug level 50. Subclasses override play to act on the
 * mode and modeString to label it, and toString joins the label to the header text.
 */
package com.melsanor.wmf;

import com.melsanor.io.ConvertedInputStream;
import com.melsanor.util.Messages;

import java.io.IOException;

public abstract class SetModeRecord extends WmfRecord {
    protected int mode = 0;

    public SetModeRecord(WmfRecordHeader header) {
        super(header);
        setName("SetMode");
    }

    public void read(ConvertedInputStream inputStream) throws IOException {
        // the mode is stored as a 32-bit value in two-word records, otherwise as a 16-bit value
        switch (getDataSize()) {
            case 0:
                // A record with no data words has no mode to read.
                throw new IOException("Corrupted record");
            case 2:
                mode = inputStream.readInt();
                break;
            default:
                // Any data size other than 0 or 2, for example 1, is read as a signed 16-bit
                // value.
                mode = inputStream.readShort();
                break;
        }
    }

    public void play(WmfGraphicsPlayer graphicsPlayer) {
        Messages.debugMsg(50, getName() + "(" + mode + ")");
    }

    public String modeString() {
        return " mode = " + mode;
    }

    public String toString() {
        return super.toString() + modeString();
    }
}
