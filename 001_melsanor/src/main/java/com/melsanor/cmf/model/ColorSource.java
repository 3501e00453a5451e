package com.melsanor.cmf.model;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A colour of a fill: a colour table index and an alpha byte (-1 is opaque).
 */
public class ColorSource {

    /**
     * The defaults are index -1 and alpha -1, and an alpha of -1 is opaque.
     */
    private int  index = -1;
    private byte alpha = (byte) -1;

    public int getIndex() {
        return index;
    }

    public byte getAlpha() {
        return alpha;
    }

    void set(int index, byte alpha) {
        this.index = index;
        this.alpha = alpha;
    }

    /**
     * Layout is an int index then one alpha byte, and writeTo writes the same order.
     */
    void readBody(DataInput in) throws IOException {
        index = in.readInt();
        alpha = in.readByte();
    }

    void writeTo(DataOutput out) throws IOException {
        out.writeInt(index);
        out.writeByte(alpha);
    }

}
