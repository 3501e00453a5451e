/*
 * Decodes and replays the two stretched-DIB record kinds, which differ only in the color usage
 * word. The constructor fixes which kind this is from the header's function code. read fills the
 * geometry fields and then the embedded DIB, and play draws the decoded image into the bounding
 * box.
 */
package com.melsanor.wmf;

import com.melsanor.io.ConvertedInputStream;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.IOException;

public class DibBlitRecord extends WmfRecord {
    protected final Point rasterOp = new Point();
    protected final Point origin = new Point();
    protected final Point size = new Point();
    protected final Rectangle boundingBox = new Rectangle();
    protected short colorUsage = 0;
    protected int reserved = 0;
    protected final WmfDib dib = new WmfDib();

    public DibBlitRecord(WmfRecordHeader header) {
        super(header);
        switch (header.getFunction()) {
            // The function code selects the display name; isDibStretchBlt tests the same code 2881
            // later.
            case 2881:
                setName("DibStretchBlt");
                break;
            case 3907:
                setName("StretchDib");
                break;
            default:
                // Only the two codes above are valid, so a header with any other function cannot
                // build this record.
                throw new IllegalArgumentException("Unrecognized function code");
        }
    }

    public void play(WmfGraphicsPlayer graphicsPlayer) {
        // A DIB that yields no image draws nothing.
        if (dib.getImage() != null) {
            graphicsPlayer.drawImage(dib.getImage(), boundingBox);
        }
    }

    public void read(ConvertedInputStream inputStream) throws IOException {
        // The raster operation is read as a point-shaped pair of words.
        readPointInto(inputStream, rasterOp);
        // only StretchDib records carry a color usage word
        if (!isDibStretchBlt()) {
            colorUsage = inputStream.readShort();
        }
        // The size is read before the origin, and it is passed to the DIB reader below.
        readPointInto(inputStream, size);
        readPointInto(inputStream, origin);
        readRectangleInto(inputStream, boundingBox);
        // The DIB is read last because its data follows every fixed field.
        dib.read(inputStream, size, false);
    }

    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append("DWROP   = " + rasterOp);
        if (!isDibStretchBlt()) {
            sb.append(", colorUsage= " + colorUsage);
        }
        sb.append(", orig  = " + origin);
        sb.append(", size  = " + size);
        sb.append(", bbox  = " + boundingBox);
        return super.toString() + "\n    " + sb.toString();
    }

    public boolean isDibStretchBlt() {
        return getFunction() == 2881;
    }
}
