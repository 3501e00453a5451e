/*
 * Base for records with no payload; read is final and consumes nothing.
 */
package com.melsanor.wmf;

import com.melsanor.io.ConvertedInputStream;

import java.io.IOException;

public abstract class NoDataRecord extends WmfRecord {
    public NoDataRecord(WmfRecordHeader header) {
        super(header);
    }

    public final void read(ConvertedInputStream inputStream) throws IOException {
    }
}
