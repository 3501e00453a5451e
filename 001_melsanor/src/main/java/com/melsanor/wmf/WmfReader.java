package com.melsanor.wmf;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.util.Messages;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads a WMF stream (optional placeable header, metafile header, records up to the
 * end record) and plays its records into a range of a graphics.
 */
public class WmfReader {

    /** The target range is flipped in y when the page is. */
    private final boolean flipY;

    /**
     * When set, read prints the metafile header.
     */
    private boolean debug = false;

    /**
     * When set, read prints each record header and record as it is read.
     */
    private boolean trace = false;

    private WMFPlaceableHeader placeableHeader = null;

    private MetafileHeader header = null;

    private final Vector records = new Vector();

    public WmfReader(boolean flipY) {
        this.flipY = flipY;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setTrace(boolean trace) {
        this.trace = trace;
    }

    /**
     * Reads the records of the stream. A damaged stream is reported; the records read before
     * the damage are kept.
     */
    public void read(InputStream input) {
        // Clears the previous result so a second read never mixes records or headers of two
        // streams.
        records.removeAllElements();
        placeableHeader = null;
        header = null;
        try {
            BufferedInputStream buffered = new BufferedInputStream(input);
            // The mark lets the four key bytes be peeked and reset, so the placeable header reader
            // sees them again.
            buffered.mark(4);
            // Bytes combine little-endian: bytes 01 02 03 04 give 0x04030201.
            int key = buffered.read() | (buffered.read() << 8) | (buffered.read() << 16) | (buffered.read() << 24);
            buffered.reset();
            ConvertedInputStream in = new ConvertedInputStream(buffered);
            // Without the key the stream starts directly with the metafile header.
            if (key == WMFPlaceableHeader.ALDUS_KEY) {
                placeableHeader = new WMFPlaceableHeader();
                placeableHeader.read(in);
            }
            header = new MetafileHeader();
            header.read(in);
            if (debug) {
                Messages.msg("WMF header\n" + header);
            }
            int count = 0;
            while (true) {
                // Records are numbered from 0 in stream order.
                WmfRecordHeader recordHeader = new WmfRecordHeader(count++);
                // The record's byte size counts from this position, before its header.
                long start = in.getFilePointer();
                recordHeader.read(in);
                WmfRecord record = RecordFactory.createRecord(recordHeader);
                // A null from the factory ends reading; that record is not stored.
                if (record == null) {
                    break;
                }
                record.read(in);
                // skip what the record left unread
                long rest = start + recordHeader.getByteSize() - in.getFilePointer();
                // Only a positive rest is skipped, e.g. 20 bytes with 14 read skips 6; a record
                // that read past its size is not rewound.
                if (rest > 0) {
                    in.skipBytes((int) rest);
                }
                if (trace) {
                    Messages.msg(recordHeader + " " + record);
                }
                records.addElement(record);
            }
        } catch (IOException e) {
            // Any read failure, end of stream included, stops reading here; records stored so far
            // stay.
            Messages.error("Unable to read metafile", e);
        }
    }

    /**
     * Plays the records into the bounds of the graphics.
     *
     * @param graphics graphics to draw on
     * @param bounds target range
     * @param background background of the graphics, or null to keep it
     * @param suppressFill replace colors equal to the background by their inverse
     * @param isotropic keep the aspect ratio of the metafile
     */
    public void draw(CGraphics2D graphics, PAN_CtlRange bounds, Color background,
                     boolean suppressFill, boolean isotropic) {
        // Transform and background are restored in finally, so the caller's graphics is unchanged
        // even when a record throws.
        Transform2D saved = graphics.getTransform();
        Color savedBackground = graphics.getBackground();
        try {
            WmfGraphicsPlayer player = new WmfGraphicsPlayer(graphics);
            if (background != null) {
                player.setBackgroundOnGraphics(background);
            }
            player.setSuppressFill(suppressFill);
            player.setIsotropicMode(isotropic);
            // the metafile's top goes to the upper side of the range
            PAN_CtlRange viewport = new PAN_CtlRange(bounds);
            // Swaps y when the sign of the height disagrees with flipY: a positive height without
            // flipY, or a non-positive one with it.
            if ((viewport.height() > 0) != flipY) {
                viewport.swapY();
            }
            player.setViewportRange(viewport);
            // Records play in stream order, so an object is stored before later records use it.
            for (int i = 0; i < records.size(); i++) {
                ((WmfRecord) records.elementAt(i)).play(player);
            }
        } finally {
            graphics.setTransform(saved);
            graphics.setBackground(savedBackground);
        }
    }

    public String toString() {
        return "WMF " + records.size() + " records"
            + (placeableHeader != null ? ", bounds " + placeableHeader.getBounds() : "");
    }
}
