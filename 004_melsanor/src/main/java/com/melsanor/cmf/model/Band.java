/*
 * Holds one band of a document as two byte sections: header entries of fixed size and the record
 * data they point to. readBand or readBandData fills both sections from a stream. readRecord then
 * loads a header entry into a ReadContext, and readObject uses that context's offset and type to
 * read the record itself. Because readObject subtracts the band's base offset, setBaseOffset must
 * be called before records are resolved.
 */
package com.melsanor.cmf.model;

import com.melsanor.cmf.records.MetaRecord;
import com.melsanor.cmf.records.ReadContext;
import com.melsanor.cmf.records.RecordRegistry;
import com.melsanor.cmf.util.DataBuffer;
import com.melsanor.core.BandData;
import com.melsanor.io.DataSource;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

class Band {

    /**
     * The data buffer containing the header data.
     */
    private DataBuffer headerData = null;

    /*
     * Data buffer containing all/part of the Record data.
     */
    private DataBuffer recordData = null;

    /**
     * Passed to every DataBuffer this band creates, together with a description naming the band by
     * row and column.
     */
    private DataSource source = null;

    /**
     * The row of the document that the band represents.
     */
    private int bandRow;

    /**
     * The column of the document that the band represents.
     */
    private int bandColumn;

    /**
     * The offset within the Record data for the first record within this band.
     */
    private int baseOffset = 0;

    /**
     * Both sections stay null until readBand or readBandData runs, so getRecordCount returns 0
     * before then.
     */
    Band(DataSource source, int row, int col) {

        this.source = source;
        bandRow = row;
        bandColumn = col;

    }

    private DataBuffer getHeaderData() {
        return headerData;
    }

    private DataBuffer getRecordData() {
        return recordData;
    }

    /**
     * The number of records within the Band.
     */
    int getRecordCount() {

        if (headerData == null) return 0;

        // A section only exists when its byte count was non-zero, so this division counts whole
        // header entries.
        return headerData.length() / ReadContext.headerSize();
    }

    void setBaseOffset(int offset) {
        baseOffset = offset;
    }

    private int getBaseOffset() {
        return baseOffset;
    }

    private int getBandRow() {
        return bandRow;
    }

    private int getBandColumn() {
        return bandColumn;
    }

    private String getBandId() {
        return "(" + getBandRow() + "," + getBandColumn() + ")";
    }

    void readBand(DataInput in, boolean zipInfo, int uniqueNumber)
            throws IOException {

        // The byte that marks compression comes before both sections and applies to each of them.
        boolean dataZip = in.readByte() != 0;

        headerData = readSection(in, source, "Band " + getBandId() + " Header Data", ReadContext.headerSize(), dataZip);

        recordData = readSection(in, source, "Band " + getBandId() + " Record Data", 1, dataZip);

        // When zipInfo is set, both buffers are switched to little-endian byte order after they
        // are read.
        if (zipInfo) {
            if (headerData != null) headerData.setByteOrder(ByteOrder.LITTLE_ENDIAN);
            if (recordData != null) recordData.setByteOrder(ByteOrder.LITTLE_ENDIAN);
        }
    }

    void readBandData(DataInput in, boolean zipInfo, BandData bandData)
            throws IOException {

        ByteBuffer headerBuffer = bandData.getHeadersBuffer();
        ByteBuffer recordBuffer = bandData.getRecordsBuffer();
        boolean dataZip = in.readByte() != 0;

        // A buffer already supplied by bandData is wrapped directly and takes the place of the
        // stream's section bytes.
        if(headerBuffer != null) {
            headerData = readSectionBuffer(in, headerBuffer,
                                           source,
                                           "Band " + getBandId()
                                           + " Header Data");
        } else {
            headerData = readSection(in, source, "Band " + getBandId() +
                                     " Header Data", ReadContext.headerSize(), dataZip);
        }
        // Without headers the band has no records, so the record section and the trailing int are
        // not read.
        if(headerData == null) {
            return;
        }

        if(recordBuffer != null) {
            recordData = readSectionBuffer(in, recordBuffer,
                                           source,
                                           "Band " + getBandId()
                                           + " Record Data");
        } else {
            recordData = readSection(in, source, "Band " + getBandId()
                                     + " Record Data", 1, dataZip);
        }

        int reorder = in.readInt();

        if (zipInfo) {
            headerData.setByteOrder(ByteOrder.LITTLE_ENDIAN);
            if (recordData != null) recordData.setByteOrder(ByteOrder.LITTLE_ENDIAN);
        }
    }

    private DataBuffer readSection(DataInput in, DataSource source,
                                          String desc, int scale, boolean dataZip)
            throws IOException {

        int count = in.readInt();
        // Rejecting counts above MAX_VALUE / scale keeps count * scale from overflowing. For
        // example, with a scale of 8 the largest allowed count is 268435455.
        if (count < 0 || count > Integer.MAX_VALUE / scale)
            throw new IOException(desc + ": invalid entry count " + count);
        int expectedSize = count * scale;
        int compressedSize = expectedSize;
        int dataSize = expectedSize;

        // Compressed sections store their packed size and their unpacked size after the count.
        if (dataZip) {
            compressedSize = in.readInt();
            dataSize = in.readInt();
        }
        // A size of zero means the section is absent, and the caller receives null.
        if (compressedSize == 0)
            return null;
        if (compressedSize < 0 || dataSize < 0)
            throw new IOException(desc + ": invalid section size");
        byte[] temp = new byte[compressedSize];
        in.readFully(temp);

        DataBuffer result = null;

        // The inflated stream must supply exactly dataSize bytes. end() runs in finally so the
        // Inflater's native memory is released even when the read fails.
        if (dataZip) {
            Inflater z = new Inflater();
            InflaterInputStream iis = new InflaterInputStream
                (new ByteArrayInputStream(temp), z, 512);
            DataInputStream dis = new DataInputStream(iis);

            try {
                result = new DataBuffer(dataSize, dis, source, desc);
                iis.close();
            } finally {
                z.end();
            }
        } else {
            DataInputStream dis = new DataInputStream
                (new ByteArrayInputStream(temp));

            result = new DataBuffer(compressedSize, dis, source, desc);
        }

        return result;
    }

    private DataBuffer readSectionBuffer(DataInput in, ByteBuffer buffer,
            DataSource source, String desc) throws IOException {
        // The two size fields are read only to keep the stream aligned. The buffer's capacity sets
        // the section length instead.
        int expectedSize = in.readInt();
        int dataSize = in.readInt();

        return new DataBuffer(buffer.capacity(), buffer, source, desc);
    }

    ReadContext readRecord(int localRecordNum, ReadContext context)
        throws IOException {
        DataBuffer data = getHeaderData();

        // Header entries are packed end to end, so entry n begins at n * headerSize. For example,
        // with a header size of 16, entry 3 starts at byte 48.
        data.seek(localRecordNum * ReadContext.headerSize());
        context.read(data);
        return context;
    }

    MetaRecord readObject(ReadContext context, RecordRegistry registry)
        throws IOException {

        DataBuffer data = getRecordData();

        // Context offsets count from the start of all record data. With an offset of 1500 and a
        // base of 1000, the read starts at byte 500 of this band.
        data.seek(context.getOffset() - getBaseOffset());

        // The registry supplies the record object for the context's type, and that object reads
        // its own fields from the positioned buffer.
        MetaRecord r = registry.recordForType(context.getType());

        r.read(data, context);

        return r;
    }
}
