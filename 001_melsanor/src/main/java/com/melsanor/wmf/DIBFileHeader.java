package com.melsanor.wmf;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/*
 * File header of a Device-Independent Bitmap (DIB): signature, file size,
 * reserved value and offset of the image data.
 */
public class DIBFileHeader {
    public int signature = 0;

    public int fileSize = 0;

    public int reserved = 0;

    public int dataOffset = 0;

    public static final int MAGIC = 0x4D42;

    /**
     * 14 bytes: a 2-byte signature plus three 4-byte ints, as read() and write() use them.
     */
    public static final int HEADER_SIZE = 14;

    public void read(DataInput in) throws IOException {
        // This is a signed short. MAGIC 0x4D42 is positive as a short, so no mask is needed.
        signature = in.readShort();
        if (signature != MAGIC) {
            throw new IOException("Bad header magic number = " + signature);
        }
        fileSize   = in.readInt();
        reserved   = in.readInt();
        if (reserved != 0) {
            // a nonzero reserved value is tolerated
        }
        dataOffset = in.readInt();
    }

    public void write(DataOutput out) throws IOException {
        // MAGIC is always written, whatever the signature field holds.
        out.writeShort(MAGIC);
        out.writeInt(fileSize);
        out.writeInt(reserved);
        out.writeInt(dataOffset);
    }
}
