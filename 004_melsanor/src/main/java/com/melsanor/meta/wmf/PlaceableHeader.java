package com.melsanor.meta.wmf;

import java.io.DataInput;
import java.io.IOException;

/**
 * The placeable header that may precede a WMF header, read after its key: handle, bounding box
 * (left, top, right, bottom in logical units), units per inch, reserved word and checksum.
 */
class PlaceableHeader
{
    private static final int KEY = 0x9AC6CDD7;

    private short left;
    private short top;
    private short right;
    private short bottom;
    private short unitsPerInch;

    void read(DataInput in) throws IOException
    {
        in.readShort(); // handle
        left = in.readShort();
        top = in.readShort();
        right = in.readShort();
        bottom = in.readShort();
        unitsPerInch = in.readShort();
        in.readInt(); // reserved
        short checksum = in.readShort();
        // XOR of both halves of the key and the box and unit words; the handle and the reserved
        // field are read but left out of the sum.
        int expected = (KEY & 0xFFFF) ^ ((KEY >>> 16) & 0xFFFF) ^ (left & 0xFFFF) ^ (top & 0xFFFF)
            ^ (right & 0xFFFF) ^ (bottom & 0xFFFF) ^ (unitsPerInch & 0xFFFF);
        // Both sides are masked to 16 bits because the short sign-extends; any mismatch rejects
        // the file.
        if ((checksum & 0xFFFF) != (expected & 0xFFFF))
        {
            throw new IOException("INVALID_METAFILE: WMF placeable header checksum");
        }
    }
}
