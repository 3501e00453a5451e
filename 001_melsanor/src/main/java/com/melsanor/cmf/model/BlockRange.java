package com.melsanor.cmf.model;

import com.melsanor.cmf.records.MetaRecord;
import com.melsanor.cmf.records.RecordHeader;

import java.io.IOException;

/**
 * Walks a range of records: readNext fills the next record header, getRecord decodes the record
 * that header describes.
 */
public interface BlockRange {
    RecordHeader readNext(RecordHeader header) throws IOException;

    /**
     * Decodes the record described by a header that readNext filled, so readNext must come first.
     */
    MetaRecord getRecord(RecordHeader header) throws IOException;

    boolean hasNext();
}
