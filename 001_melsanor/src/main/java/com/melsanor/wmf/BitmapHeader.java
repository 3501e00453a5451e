/*
 * Holds the 40-byte bitmap info header that precedes DIB pixel data. read fills every field in a
 * fixed order and write emits them in the same order, so a header written by write can be read
 * back by read. The size word must equal 40, which is 4 bytes for the size, 4 each for width and
 * height, 2 each for planes and bit depth, and 4 each for the six remaining fields.
 */
package com.melsanor.wmf;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class BitmapHeader {
    public int imageWidth = 0;
    public int imageHeight = 0;
    public short numPlanes = 0;
    public short bitsPerPixel = 0;
    public int compression = 0;
    public int imageSize = 0;
    public int horizontalResolution = 0;
    public int verticalResolution = 0;
    public int colorsUsed = 0;
    public int significantColors = 0;
    /**
     * Fixed length of the header in bytes. It is also the only size read accepts.
     */
    public static final int HEADER_SIZE = 40;

    public void read(DataInput dataInput) throws IOException {
        final int headerSize = dataInput.readInt();
        // Any other size, such as a 12-byte header, stops the read before any field is changed.
        if (headerSize != 40) {
            throw new IOException("Bad header size = " + headerSize);
        }
        imageWidth = dataInput.readInt();
        imageHeight = dataInput.readInt();
        numPlanes = dataInput.readShort();
        bitsPerPixel = dataInput.readShort();
        compression = dataInput.readInt();
        imageSize = dataInput.readInt();
        horizontalResolution = dataInput.readInt();
        verticalResolution = dataInput.readInt();
        colorsUsed = dataInput.readInt();
        significantColors = dataInput.readInt();
    }

    public void write(DataOutput dataOutput) throws IOException {
        // Writes the literal 40 rather than a stored size, because read accepts no other value.
        dataOutput.writeInt(40);
        dataOutput.writeInt(imageWidth);
        dataOutput.writeInt(imageHeight);
        dataOutput.writeShort(numPlanes);
        dataOutput.writeShort(bitsPerPixel);
        dataOutput.writeInt(compression);
        dataOutput.writeInt(imageSize);
        dataOutput.writeInt(horizontalResolution);
        dataOutput.writeInt(verticalResolution);
        dataOutput.writeInt(colorsUsed);
        dataOutput.writeInt(significantColors);
    }

    public String toString() {
        final StringBuffer sb = new StringBuffer();
        // Prints the constant rather than a value read from the stream; after a successful read
        // the two are equal.
        sb.append("Header size = " + HEADER_SIZE);
        sb.append(", Image width = " + imageWidth);
        sb.append(", Image height = " + imageHeight);
        sb.append(", Num planes  = " + numPlanes);
        sb.append(", bpp = " + bitsPerPixel);
        sb.append(", comp = " + compression);
        sb.append(", size = " + imageSize);
        sb.append(", hor res = " + horizontalResolution);
        sb.append(", ver res = " + verticalResolution);
        sb.append(", col used = " + colorsUsed);
        sb.append(", sig cols = " + significantColors);
        return sb.toString();
    }
}
