package com.melsanor.cmf.records;

import java.io.DataInput;
import java.io.IOException;

/**
 * Represents the header of a metafile record, which contains a tag, size, and
 * some flags.  The size is the size (in bytes) of the data that follow the
 * header.  Flags are used to describe certain aspects of the record.
 *
 */
public class RecordHeader {

    /**
     * The low five flag bits hold a power-of-two exponent. For example, a value of 3 gives an
     * alignment of 1 << 3 = 8 bytes. The record factory and the display list read that value as
     * the record type (one MetaRecord.TYPE_ bit), and the tag as the record state index.
     */
    private static final byte ALIGN_MASK      = (byte) 0x1F;
    private static final byte FLAG_PACKED     = (byte) 0x20;
    private static final byte FLAG_COMPRESSED = (byte) 0x40;
    /**
     * This is the bit that hasUnknownFlags() detects through ~0x7F. In a byte, that leaves only
     * 0x80.
     */
    private static final byte FLAG_HIGH_BIT   = (byte) 0x80;

    private int    tag       = -1;
    private int    size;
    private byte    flags;
    private int    position;

    /**
     * Returns the natural alignment of data that follow this header.
     * @return the alignment
     */
    public final int getAlignment()  { return (1 << (flags & ALIGN_MASK)); }

    /**
     * Returns the number of bytes that the data will occupy.
     * @return the number of bytes
     */
    public final int getSize()       { return size; }

    /**
     * Returns the the current tag.
     * @return the tag
     */
    public final int getTag()        { return tag; }

    /**
     * Returns <tt>true</tt> if this entry is in a packed format.
     * @return <tt>true</tt> if packed
     */
    public final boolean isPacked()  { return ((flags & FLAG_PACKED) != 0); }

    /**
     * Returns <tt>true</tt> if this entry contains compressed data.
     * @return <tt>true</tt> if compressed data is found
     */
    public final boolean isCompressed()  { return ((flags & FLAG_COMPRESSED) != 0); }

    /**
     * Returns <tt>true</tt> if this entry has unkown flag settings
     * @return <tt>true</tt> if unknown flags are set
     */
    public final boolean hasUnknownFlags() { return ((flags & ~0x7F) != 0); }

    /**
     * Gets the numeric value of the header size.
     * @return the header size
     */
    public static final int getHeaderSize() { return 12; }

    /**
     * Reads data tag, size and flags from a MetaFile record header.
     * @throws IOException
     */
    public final void read(DataInput in) throws IOException {
        // The field order is tag, size, then the flags byte. The size counts only the data that
        // follow the header.
        tag   = in.readInt();
        size  = in.readInt();
        flags = in.readByte();
    }

    /**
     * Writes tag, size and flags in the order {@link #read} reads them.
     * @throws IOException
     */
    public final void write(java.io.DataOutput out) throws IOException {
        out.writeInt(tag);
        out.writeInt(size);
        out.writeByte(flags);
    }

    /**
     * Returns the position of the record data in the run that holds the record.
     * @return the position
     */
    public final int getPosition()   { return position; }

    /**
     * Sets the position of the record data in the run that holds the record.
     */
    public final void setPosition(int value) { position = value; }

    /**
     * Returns the basic string representation of this RecordHeader.
     */
    public final String toString() {
        return "Record Header: " + tag + ", " + size + ", " + flags;
    }

}
