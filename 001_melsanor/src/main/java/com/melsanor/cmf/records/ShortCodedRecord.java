/*
 * Base for records that hold one short code, read before the common record data; getBounds returns
 * the caller's rectangle as passed, without filling it.
 */
package com.melsanor.cmf.records;

import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

public abstract class ShortCodedRecord extends MetaRecord {

    private short code;

    public void read (DataInput di, RecordHeader header) throws IOException {
        code = di.readShort();
        super.read(di, header);
    }

    public PAN_Rectangle getBounds (PAN_Rectangle r) {
        return r;
    }

    public short getCode () {
        return code;
    }
}
