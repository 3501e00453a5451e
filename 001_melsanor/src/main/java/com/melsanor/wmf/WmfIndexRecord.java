package com.melsanor.wmf;

import com.melsanor.io.ConvertedInputStream;

import java.io.IOException;

/**
 * Base class for records that carry a single object index.
 */
public abstract class WmfIndexRecord extends WmfRecord {

    /**
     * index read from the record.
     */
    protected int index;

    /**
     * Constructs a metafile record.
     */
    public WmfIndexRecord(WmfRecordHeader hdr) {
        super(hdr);
    }

    /**
     * Read 'ourselves' from the given stream
     */
    public void read(ConvertedInputStream in) throws IOException {
        // The index is a signed short widened to int, so its range is -32768 to 32767.
        index = in.readShort();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(super.toString());
        sb.append("index = " + index);
        return new String(sb);
    }
}
