/*
 * Maps integers through a table of key and value pairs read from a stream, with an optional
 * default for keys not in the table. readBody fills the pairs, the default flag and the sequence
 * number, and writeTo emits them in the same order. map looks a key up by binary search over the
 * first entryCount pairs. Pair arrays are kept between reads and overwritten in place.
 */
package com.melsanor.cmf.model;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Generic mapping table from one set of integers to another.
 */
public class IntMapping extends Attribute {

    private static final int UNSET = -1;

    private int mapId   = UNSET;

    /**
     * Each element is an int[2] holding a key and its mapped value; after a shorter read the list
     * can hold more pairs than entryCount, and only the first entryCount count.
     */
    private ArrayList entries = new ArrayList(1000);
    /**
     * Stored as a signed byte, so a count byte of 0x80 or above becomes negative and no pairs are
     * then read, written or searched.
     */
    private byte entryCount = 0;

    private boolean hasDefault;
    private int     defaultValue = UNSET;

    private int sequence = UNSET;

    public IntMapping() {
    }

    IntMapping(int id) {
        mapId  = id;
    }

    void readBody(DataInput in) throws IOException {
        entryCount = in.readByte();
        int[] entry;
        for (int i = 0; i < entryCount; i++) {
            entry = null;
            // Reuses the array already at position i when there is one; otherwise a new pair is
            // inserted at that position.
            if (i < entries.size()) {
                entry = (int[]) entries.get(i);
            }
            if (entry == null) {
                entry = new int[2];
                entries.add(i,entry);
            }
            entry[0] = in.readInt();
            entry[1] = in.readInt();
        }
        // Any nonzero byte means a default value follows; when none follows, defaultValue keeps
        // its earlier value.
        hasDefault = in.readByte() != 0;
        if (hasDefault) {
            defaultValue = in.readInt();
        }
        sequence   = in.readInt();
    }

    public void writeTo(DataOutput out) throws IOException {
        out.writeByte(entryCount);
        int[] entry;
        for (int i = 0; i < entryCount; i++) {
            entry  = (int[]) entries.get(i);
            out.writeInt(entry[0]);
            out.writeInt(entry[1]);
        }
        out.writeByte((byte) (hasDefault ? 1 : 0));
        if (hasDefault) {
            out.writeInt(defaultValue);
        }
        out.writeInt(sequence);
    }

    public void load(DataInput in) throws IOException {
        readBody(in);
    }

    public static int unsetValue() {
        return UNSET;
    }

    /**
     * Requires the pairs to be ordered by ascending key. Example with keys 1, 5 and 9 mapped to
     * 10, 50 and 90: map(6) probes mid 1 (key 5, go right), then mid 2 (key 9, go left), and
     * leaves the loop with first 2 and last 1.
     */
    public int map(int from) {
        // simple binary search
        int first = 0;
        int last  = entryCount - 1;
        int mid;
        int[] entry;
        int result;
        while (first <= last) {
            mid = (first + last) / 2;
            entry  = (int[]) entries.get(mid);
            result = from - entry[0];
            if (result < 0) {
                last = mid - 1;
            } else if (result > 0) {
                first = mid + 1;
            } else {
                return entry[1];
            }
        }
        // A miss returns the default when one was read, otherwise the key itself unchanged.
        return hasDefault ? defaultValue : from;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        int[] entry;
        for (int i = 0; i < entryCount; i++) {
            entry  = (int[]) entries.get(i);
            buf.append("entry " + i + ": "
                       + entry[0] + " -> " + entry[1] + "\n");
        }
        return buf.toString();
    }

}
