/*
 * Parses a region record and checks the layout of each scan band as it reads. On playback it
 * stores an EmptyAttribute, so an object is registered for the region while its shape is not kept.
 */
package com.melsanor.wmf;

import com.melsanor.io.ConvertedInputStream;

import java.awt.Rectangle;
import java.io.IOException;

/**
 * CreateRegion record. The bands are checked while reading; an empty
 * object is stored.
 */
public class CreateRegionRecord extends WmfRecord {

    private EmptyAttribute region = new EmptyAttribute();
    private short headerSize = 0;
    private short size = 0;
    private int type = 0;
    private short regionSize = 0;
    private short bands = 0;
    private short reserved = 0;
    private Rectangle bounds = null;

    public CreateRegionRecord(WmfRecordHeader hdr) {
        super(hdr);
        setName("CreateRegiony");
    }

    /**
     * The leading two shorts, the int and the header-size short are read and discarded; only the
     * band count, the per-band point maximum and the bands are checked.
     */
    public void read(ConvertedInputStream in) throws IOException {
        in.readShort();
        in.readShort();
        in.readInt();
        in.readShort();     // header size
        short bandCount = in.readShort();
        short maxPoints = in.readShort();
        // readBounds consumes the region's bounding box from the stream before the bands start.
        readBounds(in);
        new Rectangle ();
        Rectangle band = new Rectangle ();
        // A zero or negative band count skips the loop, so no band data is read.
        for (int i=0; i<bandCount; i++) {
            short numPoints = in.readShort();
            // Points come as left/right pairs, so an odd count such as 3 fails here before the
            // maximum is checked.
            if ((numPoints&01) != 0) {
                throw new IOException("The number of points per band MUST be even. " +
                    "Got " + numPoints + " for band " + i);
            }
            if (numPoints > maxPoints) {
                throw new IOException("The number of points for band " + i + " is " + numPoints +
                    " while maximum number of points is " + maxPoints);
            }
            // Each band starts with its top and bottom; for example top 10 and bottom 25 give y 10
            // and height 15.
            short top = in.readShort();
            short bottom = in.readShort();
            band.y = top;
            band.height = bottom-top;
            for (int j=0; j<numPoints; j++) {
                short left;
                left = in.readShort();
                // Even positions are left edges and odd ones are right edges. For the 4 points 0,
                // 5, 8, 12 the rectangle ends with x 8 and width 4, because each pair overwrites
                // the last.
                if ((j&01) == 0) { band.x = left; }
                else { band.width = left - band.x; }
            }
            // Each band ends with a repeat of its point count; if it differs from the leading one,
            // reading stops with an IOException.
            short tail = in.readShort();
            if (tail != numPoints) { throw new IOException("End point count, " + tail + ", does not match " +
                            "point count " + numPoints); }
        }
    }

    public String toString() {
       return "size  = " + size + ", " +
              "type  = " + type + ", " +
              "rgSz  = " + regionSize + ", " +
              "bands = " + bands + ", " +
              "bbox  = " + bounds;
    }

    public void play(WmfGraphicsPlayer player) {
        player.storeObject(region);
    }
}
