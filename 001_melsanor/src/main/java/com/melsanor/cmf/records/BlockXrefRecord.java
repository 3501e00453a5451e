package com.melsanor.cmf.records;

import com.melsanor.cmf.util.DataReader;
import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

/**
 * A block cross-reference record (VECMETAREC_BLOCKXREF).
 *
 * <br>This structure takes the following format:
 * <li>long width</li>
 * <li>long height</li>
 * <li>long flags (shared, locked, hidden, readonly)</li>
 *
 */
public class BlockXrefRecord  extends MetaRecord {

    /**
     * These flag bits are tested against the third int read into flags.
     */
    private static final int FLAG_SHARED   = 0x0008;
    private static final int FLAG_LOCKED   = 0x0010;
    private static final int FLAG_HIDDEN   = 0x0020;
    private static final int FLAG_READONLY = 0x0040;

    private int width;
    private int height;
    private int flags;

    /**
     * This scratch buffer is reused on each read. Only the first three slots are filled.
     */
    private int[] values = new int[4];


    /**
     * Reads the data, as defined by this Record.
     */
    public void read(DataInput in, RecordHeader header) throws IOException {
        DataReader.readInts(in, 3, values); // width, height and flags

        this.width = values[0];
        this.height = values[1];
        this.flags = values[2];

        // hasHandle() is not overridden, so no handle is read after the three ints.
        super.read(in, header);
    }

    /**
     * Accepts the visitor, which implements operations based upon the
     * given type of record.
     * @param client the visitor
     * @throws IOException
     * @throws InterruptedException
     */
    public void accept(RecordVisitor client)
            throws IOException, InterruptedException {
        client.visit(this);
    }

    /**
     * Gets the bounds.
     * @param bounds the bounds
     * @see com.melsanor.core.PAN_Rectangle
     * @return the bounds
     */
    public PAN_Rectangle getBounds(PAN_Rectangle bounds) {
        // No action for bounds.
        return bounds;
    }

    /**
     * @return <tt>true</tt> if this Record has the shared flag set
     */
    public boolean isShared() {
        return ((this.flags & FLAG_SHARED) != 0);
    }

    /**
     * @return <tt>true</tt> if this Record has the locked flag set
     */
    public boolean isLocked() {
        return ((this.flags & FLAG_LOCKED) != 0);
    }

    /**
     * @return <tt>true</tt> if this Record has the hidden flag set
     */
    public boolean isHidden() {
        return ((this.flags & FLAG_HIDDEN) != 0);
    }

    /**
     * @return <tt>true</tt> if this Record has the readonly flag set
     */
    public boolean isReadOnly() {
        return ((this.flags & FLAG_READONLY) != 0);
    }

    /**
     * Gets the width.
     * @return the width
     */
    public int getWidth() {
        return width;
    }

    /**
     * Gets the height.
     * @return the height
     */
    public int getHeight() {
        return height;
    }

}
