package com.melsanor.wmf;

/**
 * Header of a WMF record (size in words and function number, read as by the metafile
 * record header) together with the number of the record in its stream.
 */
public class WmfRecordHeader extends com.melsanor.meta.wmf.records.WmfRecordHeader {

    /** Number of records read before this one. */
    private final int recordCount;

    /**
     * WmfReader passes 0 for the first record and counts up by one for each further record.
     */
    public WmfRecordHeader(int recordCount) {
        this.recordCount = recordCount;
    }

    public int getRecordCount() {
        return recordCount;
    }
}
