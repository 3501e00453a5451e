package com.melsanor.vueframe.markup;

import com.melsanor.core.NodeModifier;
import com.melsanor.core.ViewState;
import com.melsanor.core.ViewState3D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.util.Messages;

import java.io.IOException;

/**
 * holds a viewState in the table, together with its index
 * and a ref count.
 * Class not public.
 */
class TableEntry {

    /**
     * index of the entry.
     */
    private int index;

    /**
     * The ViewState held by this entry.
     */
    private ViewState viewState;

    /**
     * number of references to this entry.
     */
    private int refCount;

    /**
     * back pointer to our owner.
     */
    private final ViewStateTable owner;

    /**
     * construct an TableEntry with the given entry #, in the
     * given owner object, having the given ViewState
     */
    public TableEntry(ViewStateTable owner, int index, ViewState viewState) {
        // A new entry starts with one reference; the count is set to 0 and then raised to 1 once
        // the fields are filled.
        this.owner = owner;
        refCount = 0;
        this.index = index;
        this.viewState = viewState;
        refCount = 1;
    }

    /**
     * construct an entry having the data from the given stream.
     */
    public TableEntry(ViewStateTable owner, ConvertedInputStream in) {
        // All fields but owner come from the stream. If reading fails early, refCount stays 0 and
        // index and viewState keep their defaults.
        this.owner = owner;
        refCount = 0;
        read(in);
    }

    public int getIndex() {
        return index;
    }

    public ViewState getViewState() {
        return viewState;
    }

    public int getRefCount() {
        return refCount;
    }

    public void setRefCount(int count) {
        refCount = count;
    }

    /**
     * read in this entry from the given stream
     */
    public void read(ConvertedInputStream in) {
        try {
            // The field order must match write(): int index, short ref count, then the entry
            // state. Counts outside the short range are not kept across a round trip.
            index = in.readInt();
            refCount = in.readShort();
            viewState = ViewStateTable.readEntryState(in);
        }
        catch (IOException ioe) {
            // Errors are only logged. Fields read before the failure keep their new values.
            Messages.debugMsg("Error reading in TableEntry", ioe);
        }
    }

    /**
     * write out this entry to the given stream
     */
    public void write(ConvertedOutputStream out)
        throws IOException {
        out.writeInt(index);
        out.writeShort(refCount);
        ViewStateTable.writeEntryState(out, viewState);
    }

    /**
     * return a string representation of this Object.
     */
    public String toString() {
        // Only 3D states report a modifier count; "null" means there is no modifier array.
        if (viewState instanceof ViewState3D) {
            NodeModifier[] mods = ((ViewState3D) viewState).getModifiers();
            String modStr = "null";
            if (mods != null) {
                modStr = "" + mods.length;
            }
            return getIndex() + " ref#: " + getRefCount() + " #mods: " +
                modStr;
        }
        else {
            return getIndex() + " ref#: " + getRefCount();
        }
    }
}
