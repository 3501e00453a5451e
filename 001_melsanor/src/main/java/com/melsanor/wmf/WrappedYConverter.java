package com.melsanor.wmf;

import com.melsanor.io.ConvertedInputStream;
import com.melsanor.markupbean.convert.FontRecord;

import java.io.IOException;

/**
 * FontRecord whose height, when it was read as an unsigned 16-bit value
 * of 32768 or more, is wrapped back to its magnitude as a signed value.
 */
class WrappedYConverter extends FontRecord {
    /** Convert context under which this record appears. */
    private final WmfConverter context;

    /**
     * constructor for WrappedYConverter
     */
    private WrappedYConverter(WmfConverter context) {
        super();
        this.context = context;
    }

    /** Reads the record and wraps its height. */
    public boolean readFrom(ConvertedInputStream in) throws IOException {
        boolean rc = super.readFrom(in);
        // The height is rounded to the nearest int before the test.
        int new_y_height = (int) Math.round(getSize().y);
        // Heights 32768 to 65535 become 32768 down to 1; e.g. 65526 becomes 10.
        if (new_y_height >= 32768) {
            //properly wrap the font height so that no conversions are interpreted as negatives
            setHeight(65536 - new_y_height);
        }
        return rc;
    }
}
