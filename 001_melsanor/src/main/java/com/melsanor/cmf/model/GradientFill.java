package com.melsanor.cmf.model;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.util.Messages;
import com.melsanor.wmf.WmfDib;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * An image (DIB) fill: the tile origin, a filled flag and the bytes of a
 * device independent bitmap (info header, colour table and bits) that is tiled.
 */
public class GradientFill {

    private final PAN_CtlPoint origin = new PAN_CtlPoint();
    private boolean filled;
    /**
     * This buffer is kept across reads and only grown, so it can be longer than dibSize. dibSize,
     * not the array length, bounds the bitmap.
     */
    private byte[]  dibData = new byte[0];
    private int     dibSize;

    public PAN_CtlPoint getOrigin() {
        return origin;
    }

    public boolean isFilled() {
        return filled;
    }

    /**
     * Decodes the bitmap of this fill; the alpha byte is its opacity.
     *
     * @return the bitmap, or <code>null</code> if it cannot be decoded
     */
    public WmfDib getDib(int alpha) {
        // A size of zero means no bitmap was read, so there is nothing to decode.
        if (dibSize == 0) {
            return null;
        }
        try {
            WmfDib dib = new WmfDib();
            dib.read(new ConvertedInputStream(new ByteArrayInputStream(dibData, 0, dibSize)), true, 0, (byte) alpha);
            return dib;
        } catch (IOException e) {
            // A decoding error is reported and turned into a null bitmap instead of being thrown
            // to the caller.
            Messages.error("GradientFill: bad fill bitmap", e);
            return null;
        }
    }

    void readBody(DataInput in) throws IOException {
        origin.x = in.readDouble();
        origin.y = in.readDouble();
        filled = in.readByte() != 0;
        dibSize = in.readInt();
        // This check comes before the buffer is sized, because a negative size can be neither
        // allocated nor read.
        if (dibSize < 0) {
            throw new IOException("invalid bitmap size: " + dibSize);
        }
        if (dibData.length < dibSize) {
            dibData = new byte[dibSize];
        }
        in.readFully(dibData, 0, dibSize);
    }

    void load(DataInput in) throws IOException {
        readBody(in);
    }

    void writeTo(DataOutput out) throws IOException {
        out.writeDouble(origin.x);
        out.writeDouble(origin.y);
        out.writeByte(filled ? 1 : 0);
        out.writeInt(dibSize);
        out.write(dibData, 0, dibSize);
    }

}
