/*
 * Keeps a record's body as raw shorts after checking the record size, and exposes them by index
 * and count. Playback does nothing, so subclasses such as SetRopRecord only carry the values.
 */
package com.melsanor.wmf;

import com.melsanor.io.ConvertedInputStream;

import java.io.IOException;

/**
 * Record whose body is read in as an array of short values.
 */
public class ShortArrayRecord extends WmfRecord {

    private short[] values = null;

    public ShortArrayRecord(WmfRecordHeader hdr) {
        super(hdr);
    }

    public void play(WmfGraphicsPlayer player) {
        //do nothing.
    }

    public void read(ConvertedInputStream in) throws IOException {
        // values gets getSize() - 3 entries, so a size of 5 reads 2 shorts; sizes below 3 are
        // rejected here, before a negative array length could arise.
        if (getSize() < 3) {
            throw new IOException("Invalid record size: " + getSize());
        }
        values = new short[getSize() - 3];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readShort();
        }
    }

    /**
     * Returns 0 for an index outside the array or before read has filled it, so a stored 0 and a
     * missing value look the same.
     */
    public short getValue(int index) {
        short val = 0;
        if ((values != null) &&
            (index >= 0) &&
            (index < values.length)) {
            val = values[index];
        }
        return val;
    }

    public int getCount() {
        if (values == null) {
            return 0;
        }
        return values.length;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(super.toString());
        if (values != null) {
            // Records of 1024 or more print only their first 16 values. Sign extension makes a
            // negative short print as eight hex digits, so -1 shows as 0xffffffff.
            if (getSize() < 1024) {
                for (int i = 0; i < values.length; i++) {
                    sb.append("\n[" + i + "] = 0x" + Integer.toHexString(values[i]));
                }
            } else {
                sb.append("element too big to print\n");
                int i;
                for (i = 0; i < 16; i++) {
                    sb.append("0x" + Integer.toHexString(values[i]) + " ");
                }
            }
        }
        return new String(sb);
    }
}
