package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.graphics2d.CGeneralPath;

import java.io.DataInput;
import java.io.IOException;

/**
 * The header of the EMF record being read (EMR: type, then size in bytes including the 8-byte
 * header), handed to the record's read method, with the player state the records read against
 * (current position, open path bracket).
 */
public class EmfReadContext {
    /**
     * The player state that records read against.
     */
    public interface State {
        /**
         * @return the current position in logical units
         */
        PAN_CtlPoint getLastPoint();

        /**
         * @return the path of the open path bracket (between BeginPath and EndPath), or null
         */
        CGeneralPath getPathBracket();
    }

    private int type;
    private int size;
    /**
     * Stays null until setState is called; the getters below then return null instead of failing.
     */
    private State state;

    /**
     * Reads the record header: the record type and the record size.
     */
    public void read(DataInput in) throws IOException {
        // Type comes before size, each a 32-bit int in the stream's byte order.
        type = in.readInt();
        size = in.readInt();
    }

    public int getType() {
        return type;
    }

    /**
     * @return the size of the whole record in bytes, header included
     */
    public int getSize() {
        return size;
    }

    /**
     * @return the size of the whole record in bytes, header included, as the records check it
     */
    public int getRecordSize() {
        // Same value as getSize.
        return size;
    }

    public void setState(State state) {
        this.state = state;
    }

    /**
     * @return the current position, or null when no player state is set
     */
    public PAN_CtlPoint getLastPoint() {
        // With no state, LineToRecord leaves its start point as it was after the previous read.
        return state == null ? null : state.getLastPoint();
    }

    /**
     * @return the path records append to while a path bracket is open, or null
     */
    public CGeneralPath getPathBracket() {
        return state == null ? null : state.getPathBracket();
    }
}
