package com.melsanor.cmf.records;

import com.melsanor.cmf.util.DataReader;
import com.melsanor.core.PAN_Line;
import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

/**
 * Line records in a meta file.
 */
public class LineRecord extends MetaRecord {
    private static final byte FLAG_BIT_01 = 0x01; // 0 = 'to' x value is
                                                  // copied from the 'from'
                                                  // x value, 1 = 'to' x value
                                                  // is in the record
    private static final byte FLAG_BIT_02 = 0x02; // 0 = 'to' y value is
                                                  // copied from the 'from'
                                                  // y value, 1 = 'to' y value
                                                  // is in the record

    private static final byte FLAG_BIT_04 = 0x04; // 0 = 'to' z value is
                                                  // copied from the 'from'
                                                  // z value, 1 = 'to' z value
                                                  // is in the record

    private static final byte FLAG_BIT_08 = (byte)0x08;

    private static final byte FLAG_BIT_10 = (byte)0x10;

    private static final byte FLAG_BIT_20 = (byte)0x20; // entity handle

    private byte flags;
    private PAN_Line line = new PAN_Line();

    /**
     * @see MetaRecord#read(DataInput, RecordHeader)
     */
    public void read (DataInput in, RecordHeader header) throws IOException {
        // The flags come first because they decide which 'to' coordinates are present.
        flags = in.readByte();
        // Packed layout: doubles are read one by one, and z values exist only when the header is
        // also compressed; otherwise both z are 0.0.
        if (header.isPacked()) {
            double x = in.readDouble();
            double y = in.readDouble();
            double z = header.isCompressed() ? in.readDouble() : 0.0;
            // A missing 'to' coordinate copies the 'from' one: flags 0x01 with from (2,3) reads to
            // x, and to y becomes 3.
            double tx = hasBit01() ? in.readDouble() : x;
            double ty = hasBit02() ? in.readDouble() : y;
            // Bit 04 is only looked at when z values are present.
            double tz = header.isCompressed()
                    ? ( hasBit04() ? in.readDouble() : z )
                    : 0.0;
            line.setLine(x, y, z, tx, ty, tz);
        } else {
            DataReader.readLine(in, line);
        }
        // Base record fields follow the line data in the stream, so this must stay last.
        super.read(in, header);
    }

    /**
     * @return <code>true</code> if '01' bit is set in flags, <code>false</code>
     *         otherwise.
     */
    private boolean hasBit01 () {
        return (flags & FLAG_BIT_01) != 0;
    }

    /**
     * @return <code>true</code> if '02' bit is set in flags, <code>false</code>
     *         otherwise.
     */
    private boolean hasBit02 () {
        return (flags & FLAG_BIT_02) != 0;
    }

    /**
     * @return <code>true</code> if '04' bit is set in flags, <code>false</code>
     *         otherwise.
     */
    private boolean hasBit04 () {
        return (flags & FLAG_BIT_04) != 0;
    }

    /**
     * @see MetaRecord#hasHandle()
     */
    public boolean hasHandle () {
        return (flags & FLAG_BIT_20) != 0;
    }

    /**
     * Determines if the record has bit 08 set.
     */
    public boolean hasBit08 () {
        return (flags & FLAG_BIT_08) != 0;
    }

    /**
     * Determines if the record has bit 10 set.
     */
    public boolean hasBit10 () {
        return (flags & FLAG_BIT_10) != 0;
    }

    /**
     * Returns the line.
     */
    public PAN_Line getLine () {
        return line;
    }

    /**
     * @see MetaRecord#accept(RecordVisitor)
     */
    public void accept (RecordVisitor visitor) throws IOException, InterruptedException {
        visitor.visit(this);
    }

    public PAN_Rectangle getBounds (PAN_Rectangle r) {
        // With bit 08 or 10 set the line has no bounds and null is returned, so callers must
        // handle null.
        return (hasBit08() || hasBit10()) ? null : line.getBounds(r);
    }
}
