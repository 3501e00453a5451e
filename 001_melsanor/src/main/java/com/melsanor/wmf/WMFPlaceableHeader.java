/*
 * Parses the fixed-size header that may precede the records and keeps its bounding box as a
 * normalized Rectangle. It checks a magic key, a zero handle, a zero reserved field and an XOR
 * checksum, throwing IOException at the first mismatch. Fields set before a failing check keep
 * their new values.
 */
package com.melsanor.wmf;

import java.awt.Rectangle;
import java.io.DataInput;
import java.io.IOException;

/*
 * Optional placeable header in front of the WMF records. It specifies
 * a bounding rectangle, the units and a checksum.
 * <p>
 * The size of this header is *always* 22 bytes.
 */
public class WMFPlaceableHeader {

    /**
     * Magic number of the placeable header.
     */
    public static final int ALDUS_KEY = 0x9ac6cdd7;
    /**
     * Defaults to the expected key, so toString shows it even before read.
     */
    private int key = ALDUS_KEY;

    private short handle = 0;

    private Rectangle bounds = null;

    private short units = 1;

    private int reserved = 0;

    private short checksum = 0;

    public void read(DataInput in) throws IOException {
        key      = in.readInt();
        if (key != ALDUS_KEY) {
            throw new IOException("Bad magic number");
        }
        handle   = in.readShort();
        if (handle != 0) {
            throw new IOException("Corrupted header, handle should be 0, got" +
                handle + " instead");
        }
        short left   = in.readShort();
        short top    = in.readShort();
        short right  = in.readShort();
        short bottom = in.readShort();
        // Corners may come in either order; left 100 and right 20 give x 20 and width 80, and top
        // and bottom are handled the same way.
        bounds   = new Rectangle(Math.min(left, right), Math.min(top, bottom),
                                 Math.abs(left - right), Math.abs(top - bottom));
        units    = in.readShort();
        reserved = in.readInt();
        if (reserved != 0) {
            throw new IOException("Corrupted header, reserverd should " +
                "be 0, got" + reserved + " instead");
        }
        checksum = in.readShort();
        // XORs the low and high 16 bits of the key with the four raw coordinates and units; handle
        // and reserved are not part of the sum.
        int checksum2 = (ALDUS_KEY & 0xffff) ^ ((ALDUS_KEY >> 16) & 0xffff) ^
            left ^ top ^ right ^ bottom ^ units;
        if (checksum != checksum2) {
            throw new IOException("Corrupted header, checksum does not match");
        }
    }

    /**
     * Null until read reaches the coordinates; a later failure in read leaves it set.
     */
    public Rectangle getBounds() {
        return bounds;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("key      = " + Integer.toHexString(key) + "\n");
        sb.append("handle   = " + handle                   + "\n");
        sb.append("bbox     = " + bounds                   + "\n");
        sb.append("units    = " + units                    + "\n");
        sb.append("reserved = " + Integer.toHexString(reserved) + "\n");
        sb.append("checksum = " + Integer.toHexString(checksum) + "\n");
        return new String(sb);
    }
}
