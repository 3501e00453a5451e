/*
 * Keeps view states, each either 2D (extents, rotation, flip) or 3D (camera, model transform,
 * per-node modifiers), in reference counted slots, and maps each page number to the slot that
 * holds its state. putState and setState scan the slots and reuse one whose state is equal rather
 * than adding a duplicate, so several pages can share a slot. save and load turn the slots, the
 * page map, the current page and a per-page list of imported files into one byte array and back,
 * in a fixed field order that both must keep. Two per-page hashtables translate node IDs to
 * persistent IDs and back, so modifier IDs can be restored after loading.
 */
package com.melsanor.vueframe.markup;

import com.melsanor.core.DocID;
import com.melsanor.core.HMatrix;
import com.melsanor.core.NodeModifier;
import com.melsanor.core.PAN_CtlImportFile;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.ViewState;
import com.melsanor.core.ViewState2D;
import com.melsanor.core.ViewState3D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.markupbean.MarkupEntityReader;
import com.melsanor.util.Messages;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Table of shared, reference counted view states indexed by entry ID.
 */
public class ViewStateTable {

    /**
     * Holds TableEntry objects, each pairing a slot index with a view state; list order is
     * insertion order, and save writes entries in this order.
     */
    private Vector entries;
    /**
     * Index given to the next new slot; it only grows, so a removed slot's index is not handed out
     * again, and load sets it one past the highest index read.
     */
    private int nextId;
    private int counter;
    private Hashtable importedFiles; // page => Vector of PAN_CtlImportFile
    /**
     * Each inner table maps an Integer node ID to an Integer persistent ID, as lookupPersistentId
     * reads it.
     */
    private Hashtable idToPersistentId; // Integer(page) => Hashtable
    /**
     * Each inner table maps an Integer persistent ID to an Integer node ID, as lookupId reads it.
     */
    private Hashtable persistentIdToId; // Integer(page) => Hashtable
    /**
     * Pages whose states are equal can point at the same slot; if a slot is released directly, a
     * page still maps to its old index and getStateForPage then returns null.
     */
    Hashtable pageToIndex; // Integer(page) => Integer(entry id)
    /**
     * Stays -1 until setPage, putState or load sets it; putState never maps pages at or below 0,
     * so getCurrentState returns null in that case.
     */
    int currentPage;
    
    /**
     * Type tag written first for each state; readState tests these as bits and checks the 2D bit
     * before the 3D bit.
     */
    private static final int TYPE_2D = 1;
    private static final int TYPE_3D = 2;

    /**
     * Tests a modifier's type bits when the visibility group is written, while FLAG_VISIBILITY is
     * the bit stored in that group's per-record flags; both equal 1.
     */
    private static final int FLAG_VISIBILITY_ALT = 1; // same as below...
    private static final int FLAG_VISIBILITY = 1;
    /**
     * The groups below test the literal values 2, 4 and 8 for colour, translucency and render
     * mode, the same values as these constants.
     */
    private static final int FLAG_COLOUR = 2;
    private static final int FLAG_TRANSLUCENCY = 4;
    private static final int FLAG_RENDER_MODE = 8;
    private static final int FLAG_SECTION = 16;

    ////////////////////////////////////////////////////////////////////////////////
    // constructors
    ////////////////////////////////////////////////////////////////////////////////

    public ViewStateTable() {
        super();
        entries = new Vector();
        nextId = 0;
        counter = 0;
        importedFiles = new Hashtable();
        idToPersistentId = new Hashtable();
        persistentIdToId = new Hashtable();
        
        pageToIndex = new Hashtable();
        currentPage = -1;

    }

    /**
     * Builds an empty table and fills it from bytes produced by save; because load only logs a
     * read error, a short or damaged array leaves whatever was read before the failure.
     */
    public ViewStateTable(byte[] attrData) {
        this();
        load(attrData);
    }

    ////////////////////////////////////////////////////////////////////////////////
    // slot methods
    ////////////////////////////////////////////////////////////////////////////////

    public ViewState getState(int id) {
        // Returns null for an index that is not present, including a slot removed when its count
        // reached zero.
        TableEntry entry = findEntry(id);
        if (entry != null) {
            return entry.getViewState();
        }
        return null;
    }

    /**
     * Linear scan by slot index that returns the first entry with that index.
     */
    private TableEntry findEntry(int id) {
        for (int i=0; i<entries.size(); i++) {
            TableEntry e = (TableEntry)entries.elementAt(i);
            if (e.getIndex() == id) {
                return e;
            }
        }
        return null;
    }


    /**
     * Drops one reference from slot id and removes the slot when its count reaches zero; no slot
     * can match a null state, and the -1 result of setState is discarded.
     */
    public void release(int id) {
        setState(id, (ViewState)null);

    }

    /**
     * Slots created by setState never take index -1, since nextId starts at 0, so nothing is
     * released; the state either joins an equal slot, raising its count, or gets a new slot.
     */
    public int addState(ViewState state) {
        return setState(-1, state);

    }

    /**
     * One scan finds both the slot being replaced (index id) and a slot whose state equals the new
     * one; the old slot loses a reference unless it is that same slot. Example: slot 0 (count 1,
     * state s1) and slot 1 (count 2, state s2); setState(0, s2) removes slot 0, raises slot 1 to 3
     * and returns 1.
     */
    public int setState(int id, ViewState state) {

        TableEntry entry = null;
        TableEntry matching = null;
        for (int i=0; i<entries.size(); i++) {
            TableEntry e = (TableEntry)entries.elementAt(i);
            if (e.getIndex() == id) {
                entry = e;
            }
            // Compared with equals on the stored state, so a null state never matches, and when
            // several slots are equal the last one in list order wins.
            if ((e.getViewState() != null) && e.getViewState().equals(state)) {
                matching = e;
            }
        }

        // Skipped when the replaced slot already holds an equal state, so setting the same state
        // again leaves its count unchanged.
        if ((entry != null) && (matching != entry)) {
            entry.setRefCount(entry.getRefCount() - 1);
            if (entry.getRefCount() == 0) {
                entries.removeElement(entry);
            }
        }

        // Release path: the old reference has already been dropped and nothing is added.
        if (state == null) {
            return -1;
        }

        if (matching != null) {
            // When the replaced slot is the matching one, its reference is simply kept; otherwise
            // the caller gains a new share of the matching slot.
            if (entry != matching) {
                matching.setRefCount(matching.getRefCount() + 1);
            }
            return matching.getIndex();
        }

        // The starting count of the new slot is set by the TableEntry constructor; nextId++ yields
        // the pre-increment value, which is the new slot's index.
        entries.addElement(new TableEntry(this, nextId, state));
        return nextId++;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // active view methods
    ////////////////////////////////////////////////////////////////////////////////

    public void setPage(int page) {
        // Only moves the current page; no slot or mapping is created, so getCurrentState returns
        // null for a page with no stored state.
        currentPage = page;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * Stores state as the state of its own page: it replaces that page's slot through setState, or
     * adds a new one, then records the returned index and makes the page current.
     */
    public void putState(ViewState state) {
        if (state == null)
            return;

       int page = state.getPage();

       // Pages 0 and below are ignored, so the page map only holds positive page numbers.
       if (page <= 0)
            return;

        int index = -1;
        // Example: page 3 maps to slot 5; setState(5, state) drops a reference from slot 5 and may
        // return another index, say 2, when an equal state already exists, and page 3 then points
        // at 2.
        Integer ei = (Integer)pageToIndex.get(new Integer(page));
        if (ei != null)
            index = setState(ei.intValue(), state);
        else
            index = addState(state);

        pageToIndex.put(new Integer(page), new Integer(index));

        currentPage = page;
    }

    public ViewState getCurrentState() {
        return getStateForPage(currentPage);
    }

    public ViewState getStateForPage(int pageNumber) {

        // Goes through the page map and then the slot list; returns null if the page was never
        // stored or its slot has been removed.
        Integer ei = (Integer)pageToIndex.get(new Integer(pageNumber));
        if (ei == null) {
            return null;
        }
        ViewState state = getState(ei.intValue());

        return state;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // persistence methods
    ////////////////////////////////////////////////////////////////////////////////

    public void load(byte[] attrData) {
        // The read order mirrors save: entry count, page map size, page/index pairs, current page,
        // the entries themselves, then imported files. Pairs are added to pageToIndex without
        // clearing it first.
        ConvertedInputStream cin = new ConvertedInputStream(new ByteArrayInputStream(attrData));
        try {

            // read in the page-to-index table and the current page

            int maxId = 0;
            // The entry count comes before the page map, but the entries themselves are read only
            // after it, matching the layout save writes.
            int numEntries = cin.readInt();
            int numIndexers = cin.readInt();

            for (int i=0; i<numIndexers; i++) {
                int page = cin.readInt();
                int ndx = cin.readInt();
                pageToIndex.put(new Integer(page), new Integer(ndx));
            }

            this.currentPage = cin.readInt();

            for (int i=0; i<numEntries; i++) {
                // Each TableEntry reads its own record from the stream.
                TableEntry e = new TableEntry(this, cin);
                // Keeps one past the highest index seen so that new slots do not collide: indices
                // 0 and 3 give nextId 4.
                if (e.getIndex() >= maxId)
                    maxId = e.getIndex()+1;
                entries.addElement(e);
            }

            nextId = maxId;

            readImportedFiles(cin);
        } catch (IOException e) {
            // The entries and page pairs read so far stay in the table, the rest is skipped, and
            // nothing is thrown to the caller.
            Messages.debugMsg("Error reading modifiers table from Markup", e);
        }
    }


    public byte[] save() {
        // Fills in missing persistent IDs for modifiers added since putPersistentIdMap was called,
        // so each written modifier carries the persistent key that readModifiers groups records
        // by.
        applyPersistentIdMaps();
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        ConvertedOutputStream cout = new ConvertedOutputStream(bout, false);
        try {
            // write out the number of entries
            cout.writeInt(entries.size());

            // write out the page to index translation table
            cout.writeInt(pageToIndex.size());
            // Hashtable key order is unspecified, but each pair carries its own page number, so
            // load rebuilds the same mapping whatever order is written.
            Enumeration e = pageToIndex.keys();
            while (e.hasMoreElements()) {
                Integer page = (Integer)e.nextElement();
                int ndx = ((Integer)pageToIndex.get(page)).intValue();
                cout.writeInt(page.intValue());
                cout.writeInt(ndx);
            }

            // current page

            cout.writeInt(currentPage);

            for (int i=0; i<entries.size(); i++) {
                TableEntry entry = (TableEntry)entries.elementAt(i);
                // Each entry writes its own record, in list order.
                entry.write(cout);
            }

            writeImportedFiles(cout);


        } catch (IOException e) {
            Messages.debugMsg("Error while writing out node data to generic attributes", e);
        }
        // If an IOException occurred, the bytes written up to that point are still returned.
        return bout.toByteArray();
    }

    ////////////////////////////////////////////////////////////////////////////////
    // utility methods
    ////////////////////////////////////////////////////////////////////////////////

    public String toString() {
        String result = "---------------------------------\n";
        result += "ViewStateTable\n";
        for (int i=0; i<entries.size(); i++) {
            result += entries.elementAt(i) + "\n";
        }
        result += "---------------------------------\n";
        return result;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // static methods (helper functions)
    ////////////////////////////////////////////////////////////////////////////////

    private static ViewState readState(ConvertedInputStream cin) {
        // Reads the layout writeState produces: type tag, page, the extents min and max points,
        // then the type-specific fields. A stream error or a tag with neither bit set yields null.
        try {
            int type = cin.readInt();
            int page = cin.readInt();

            // The 2D bit is checked first, so a tag with both bits set reads as 2D.
            if ((type & TYPE_2D) != 0) {
                ViewState2D state = new ViewState2D(new PAN_CtlRange(cin.readPoint(), cin.readPoint()));
                state.setPage(page);
                state.setRotationAngle(cin.readDouble());
                state.setFlip(cin.readInt());
                state.setMarkupRotationAngle(cin.readDouble());
                state.setMarkupFlip(cin.readInt());
                return state;
            } else if ((type & TYPE_3D) != 0) {
                ViewState3D state = new ViewState3D(new PAN_CtlRange(cin.readPoint(), cin.readPoint()));
                state.setPage(page);
                // Sixteen doubles in the order writeState emits them, with the first getElement
                // index as the outer loop; HMatrix is built from that flat array.
                double[] m = new double[16];
                for (int j=0; j<16; j++) {
                    m[j] = cin.readDouble();
                }
                state.setModelTransform(new HMatrix(m));
                state.setCameraPosition(cin.readPoint());
                state.setCameraTargetPosition(cin.readPoint());
                state.setCameraUpDirection(cin.readPoint());
                // readModifiers returns null when fewer than six groups are declared, and
                // setModifiers is then not called.
                NodeModifier[] modifiers = readModifiers(cin);
                if (modifiers != null)
                    state.setModifiers(modifiers);
                return state;
            }

        } catch (IOException e) {
            Messages.debugMsg("Error reading in TableEntry", e);
        }
        return null;
    }


    private static void writeState(ConvertedOutputStream cout, ViewState state) throws IOException {

        // Any state that is not a ViewState3D is tagged 2D.
        cout.writeInt((state instanceof ViewState3D) ? TYPE_3D : TYPE_2D);
        cout.writeInt(state.getPage());

        if (state instanceof ViewState2D) {
            ViewState2D viewState2D = (ViewState2D)state;
            cout.writePoint(viewState2D.getViewExtents().min);
            cout.writePoint(viewState2D.getViewExtents().max);
            cout.writeDouble(viewState2D.getRotationAngle());
            cout.writeInt(viewState2D.getFlip());
            cout.writeDouble(viewState2D.getMarkupRotationAngle());
            cout.writeInt(viewState2D.getMarkupFlip());
        } else if (state instanceof ViewState3D) {
            ViewState3D viewState3D = (ViewState3D)state;
            cout.writePoint(viewState3D.getViewExtents().min);
            cout.writePoint(viewState3D.getViewExtents().max);
            // This nested order must match the flat order readState passes to HMatrix.
            for (int j=0; j<4; j++) {
                for (int i=0; i<4; i++) {
                    cout.writeDouble(viewState3D.getModelTransform().getElement(j,i));
                }
            }
            cout.writePoint(viewState3D.getCameraPosition());
            cout.writePoint(viewState3D.getCameraTargetPosition());
            cout.writePoint(viewState3D.getCameraUpDirection());
            // Modifiers may be null; writeModifiers then writes six groups with a count of 0 each.
            writeModifiers(viewState3D.getModifiers(), cout);
        }

    }

    /**
     * Writes a short group count of 6 and then six groups in a fixed order: visibility, user
     * transform, translucency, colour, render mode, section. Each group is an int record count
     * followed by its records, which go to a side buffer first because the count is known only
     * after the loop; the buffer is then copied out and reset for the next group. A modifier with
     * several type bits appears in several groups under the same persistent ID.
     */
    private static void writeModifiers(NodeModifier[] modifiers, ConvertedOutputStream cout) throws IOException {

        cout.writeShort(6);

        ByteArrayOutputStream sout = new ByteArrayOutputStream();
        // Shares the conversion setting of cout, so the buffered records use the same encoding as
        // the outer stream.
        ConvertedOutputStream cout2 = new ConvertedOutputStream(sout, cout.getConversion());

        // visbility

        int count = 0;
        for (int i=0; modifiers != null && i<modifiers.length; i++) {
            NodeModifier m = modifiers[i];
            // Each record is the persistent ID followed by an int whose FLAG_VISIBILITY bit holds
            // getVisibility.
            if ((m.getType() & FLAG_VISIBILITY_ALT) != 0) {
                cout2.writeInt(m.getPersistentID());
                int flags = 0;
                if (m.getVisibility())
                    flags |= FLAG_VISIBILITY;
                cout2.writeInt(flags);
                ++count;
            }
        }
        Messages.debugMsg("Wrote "+count+" visibility attributes");
        cout.writeInt(count);
        cout.write(sout.toByteArray());
        sout.reset();

        // user transformation

        count = 0;
        for (int i=0; modifiers != null && i<modifiers.length; i++) {
            NodeModifier m = modifiers[i];
            // Bit 0x80 is the value 128 that readModifiers uses for this group. A null transform
            // is replaced by a default HMatrix so the record still holds its 16 doubles.
            if ((m.getType() & 0x80) != 0) {
                cout2.writeInt(m.getPersistentID());
                HMatrix transform = m.getTransform();
                if (transform == null) {
                    Messages.error("Null transform but MODIFIER_USERTRANSFORM flag is set! Using identity.");
                    transform = new HMatrix();
                }

                for (int j=0; j<4; j++) {
                    for (int ii=0; ii<4; ii++) {
                        cout2.writeDouble(transform.getElement(j,ii));
                    }
                }
                ++count;
            }
        }
        Messages.debugMsg("Wrote "+count+" transform attributes");
        cout.writeInt(count);
        cout.write(sout.toByteArray());
        sout.reset();

        // translucency

        count = 0;
        for (int i=0; modifiers != null && i<modifiers.length; i++) {
            // Translucency records hold the persistent ID and one double.
            if ((modifiers[i].getType() & 4) != 0) {
                cout2.writeInt(modifiers[i].getPersistentID());
                cout2.writeDouble(modifiers[i].getTranslucency());
                ++count;
            }
        }
        Messages.debugMsg("Wrote "+count+" translucency attributes");
        cout.writeInt(count);
        cout.write(sout.toByteArray());
        sout.reset();

        // colour

        count = 0;
        for (int i=0; modifiers != null && i<modifiers.length; i++) {
            // Colour records hold the persistent ID and the colour as one int.
            if ((modifiers[i].getType() & 2) != 0) {
                cout2.writeInt(modifiers[i].getPersistentID());
                cout2.writeInt(modifiers[i].getColor());
                ++count;
            }
        }
        Messages.debugMsg("Wrote "+count+" colour attributes");
        cout.writeInt(count);
        cout.write(sout.toByteArray());
        sout.reset();


        // rendermode

        count = 0;
        for (int i=0; modifiers != null && i<modifiers.length; i++) {
            // Render mode records hold the persistent ID and the mode as one int.
            if ((modifiers[i].getType() & 8) != 0) {
                cout2.writeInt(modifiers[i].getPersistentID());
                cout2.writeInt(modifiers[i].getRenderMode());
                ++count;
            }
        }
        Messages.debugMsg("Wrote "+count+" rendermode attributes");
        cout.writeInt(count);
        cout.write(sout.toByteArray());
        sout.reset();


        // section

        count = 0;
        for (int i=0; modifiers != null && i<modifiers.length; i++) {
            NodeModifier m = modifiers[i];
            // Bit 0x20 is the value 32 that readModifiers uses for this group. The flags pack
            // front 1, back 2, edges 4, enabled 8 and shaded 16; for example, front plus enabled
            // gives 9.
            if ((m.getType() & 0x20) != 0) {
                cout2.writeInt(m.getPersistentID());
                int flags = 0;
                if (m.getOptionShowFront())
                    flags |= 1;
                if (m.getOptionShowBack())
                    flags |= 2;
                if (m.getOptionShowEdges())
                    flags |= 4;
                if (m.isEnabled())
                    flags |= 8;
                if (m.isSectionShaded())
                    flags |= 16;
                Messages.debugMsg("section flags "+flags);
                cout2.writeInt(flags);
                Messages.debugMsg("section point "+m.getSectionPoint());
                // A missing point or normal is written as the origin, and readModifiers turns an
                // origin back into null, so a real (0,0,0) value also reads back as null.
                cout2.writePoint((m.getSectionPoint() == null) ? new PAN_CtlPoint(0,0,0) : m.getSectionPoint());
                Messages.debugMsg("section normal "+m.getSectionNormal());
                cout2.writePoint((m.getSectionNormal() == null) ? new PAN_CtlPoint(0,0,0) : m.getSectionNormal());
                ++count;
            }
        }
        Messages.debugMsg("Wrote "+count+" section attributes");
        cout.writeInt(count);
        // No reset follows the last group, since the buffer is not used again.
        cout.write(sout.toByteArray());
    }

    /**
     * Reads the six groups written by writeModifiers in the same order and folds all records that
     * share a persistent ID into one NodeModifier, adding each group's type bit to it. Modifiers
     * start with node ID -1, which assignIds or reindexModifiers later fill from a persistent-ID
     * map. Example: ID 42 found in the visibility and colour groups yields one modifier created
     * with type 1 and then given addType(2).
     */
    private static NodeModifier[] readModifiers(ConvertedInputStream cin) throws IOException {
        short sectionCount = cin.readShort();
        if (sectionCount != 6) {
            Messages.debugMsg("Expecting 6 attribute groups, read in "+sectionCount);
            // Fewer than six groups returns null before any records are read; more than six is
            // only logged, and six groups are read.
            if (sectionCount < 6) {
                Messages.error("Need at least 6 attribute groups");
                return null;
            }
        }

        // table finds an existing modifier by persistent ID, while vec keeps first-seen order for
        // the returned array.
        Hashtable table = new Hashtable();
        Vector vec = new Vector();

        // first visibility settings

        int count = cin.readInt();
        Messages.debugMsg("Reading in "+count+" visiblity attributes");
        for (int i=0; i<count; i++) {
            int persistentId = cin.readInt();
            NodeModifier modifier = (NodeModifier)table.get(new Integer(persistentId));
            if (modifier == null) {
                modifier = new NodeModifier(-1, 1);
                modifier.setPersistentID(persistentId);
                table.put(new Integer(persistentId), modifier);
                vec.addElement(modifier);
            } else {
                modifier.addType(1);
            }

            int flags = cin.readInt();
            modifier.setVisibility((flags & FLAG_VISIBILITY) != 0);
        }

        // now transformations

        count = cin.readInt();
        Messages.debugMsg("Reading in "+count+" user transform attributes");
        for (int i=0; i<count; i++) {
            int persistentId = cin.readInt();
            NodeModifier modifier = (NodeModifier)table.get(new Integer(persistentId));
            if (modifier == null) {
                modifier = new NodeModifier(-1, 128);
                modifier.setPersistentID(persistentId);
                table.put(new Integer(persistentId), modifier);
                vec.addElement(modifier);
            } else {
                modifier.addType(128);
            }
            // Sixteen doubles in the order writeModifiers wrote them.
            double[] m = new double[16];
            for (int ii=0; ii<16; ii++) {
                m[ii] = cin.readDouble();
            }
            modifier.setTransform(new HMatrix(m));
        }

        // now translucency

        count = cin.readInt();
        Messages.debugMsg("Reading in "+count+" translucency attributes");
        for (int i=0; i<count; i++) {
            int persistentId = cin.readInt();
            NodeModifier modifier = (NodeModifier)table.get(new Integer(persistentId));
            if (modifier == null) {
                modifier = new NodeModifier(-1, 4);
                modifier.setPersistentID(persistentId);
                table.put(new Integer(persistentId), modifier);
                vec.addElement(modifier);
            } else {
                modifier.addType(4);
            }
            modifier.setTranslucency(cin.readDouble());
        }

        // now colour

        count = cin.readInt();
        Messages.debugMsg("Reading in "+count+" color attributes");
        for (int i=0; i<count; i++) {
            int persistentId = cin.readInt();
            NodeModifier modifier = (NodeModifier)table.get(new Integer(persistentId));
            if (modifier == null) {
                modifier = new NodeModifier(-1, 2);
                modifier.setPersistentID(persistentId);
                table.put(new Integer(persistentId), modifier);
                vec.addElement(modifier);
            } else {
                modifier.addType(2);
            }
            modifier.setColor(cin.readInt());
        }


        // now rendermode

        count = cin.readInt();
        Messages.debugMsg("Reading in "+count+" render mode attributes");
        for (int i=0; i<count; i++) {
            int persistentId = cin.readInt();
            NodeModifier modifier = (NodeModifier)table.get(new Integer(persistentId));
            if (modifier == null) {
                modifier = new NodeModifier(-1, 8);
                modifier.setPersistentID(persistentId);
                table.put(new Integer(persistentId), modifier);
                vec.addElement(modifier);
            } else {
                modifier.addType(8);
            }
            modifier.setRenderMode(cin.readInt());
        }



        // and finally sections

        count = cin.readInt();
        Messages.debugMsg("Reading in "+count+" section plane attributes");
        for (int i=0; i<count; i++) {
            int persistentId = cin.readInt();
            NodeModifier modifier = (NodeModifier)table.get(new Integer(persistentId));
            if (modifier == null) {
                modifier = new NodeModifier(-1, 32);
                modifier.setPersistentID(persistentId);
                table.put(new Integer(persistentId), modifier);
                vec.addElement(modifier);
            } else {
                modifier.addType(32);
            }
            int flags = cin.readInt();
            // The create-section option is not stored, so it is cleared on every load; the flag
            // bits match the layout writeModifiers packs.
            modifier.setOptionCreateSection(false);
            modifier.setOptionShowFront((flags & 1) != 0);
            modifier.setOptionShowBack((flags & 2) != 0);
            modifier.setOptionShowEdges((flags & 4) != 0);
            modifier.enable((flags & 8) != 0);
            modifier.setSectionShaded((flags & 16) != 0);
            PAN_CtlPoint zero = new PAN_CtlPoint(0,0,0);
            PAN_CtlPoint point = cin.readPoint();
            PAN_CtlPoint normal = cin.readPoint();
            // An origin point or normal becomes null, undoing the substitution writeModifiers
            // makes for missing values.
            modifier.setSectionPoint(point.equals(zero) ? null : point);
            modifier.setSectionNormal(normal.equals(zero) ? null : normal);
        }
        Messages.debugMsg("Read in "+vec.size()+" NodeModifiers");
        NodeModifier[] modifiers = new NodeModifier[vec.size()];
        vec.copyInto(modifiers);
        return modifiers;
    }


    ////////////////////////////////////////////////////////////////////////////////
    // imported files
    ////////////////////////////////////////////////////////////////////////////////

    public void removeImportedFiles(int pageNumber) {
        // Drops the page's whole list, leaving no empty entry behind.
        importedFiles.remove(new Integer(pageNumber));
    }

    public void addImportedFile(int pageNumber, PAN_CtlImportFile file) {
        // A null file is ignored; files are appended to the page's list in call order and
        // duplicates are kept.
        if (file == null)
            return;
        Vector v = (Vector)importedFiles.get(new Integer(pageNumber));
        if (v == null) {
            v = new Vector();
            importedFiles.put(new Integer(pageNumber), v);
        }
        v.addElement(file);
    }

    /**
     * Returns the distinct pages of stored states in order of first appearance in entries; this
     * reads the states themselves, not pageToIndex.
     */
    public int[] getPages() {
        Vector pages = new Vector();
        for (int i=0; i<entries.size(); i++) {
            int page = ((TableEntry)entries.elementAt(i)).getViewState().getPage();
            if (!pages.contains(new Integer(page)))
                pages.addElement(new Integer(page));
        }
        int[] p = new int[pages.size()];
        for (int i=0; i<pages.size(); i++)
            p[i] = ((Integer)pages.elementAt(i)).intValue();
        return p;
    }

    public PAN_CtlImportFile[] getImportedFiles(int pageNumber) {
        Vector v = (Vector)importedFiles.get(new Integer(pageNumber));
        // Returns null rather than an empty array when a page has no files.
        if (v == null || v.size() == 0)
            return null;

        PAN_CtlImportFile[] files = new PAN_CtlImportFile[v.size()];
        v.copyInto(files);
        return files;
    }

    private void readImportedFiles(ConvertedInputStream cin) throws IOException {
        // Each record is a short page number followed by one file, so page numbers survive a round
        // trip only within the range of a short.
        int count = cin.readInt();
        for (int i=0; i<count; i++) {
            int pageNumber = cin.readShort();

            addImportedFile(pageNumber, readImportedFile(cin));
        }
    }

    private PAN_CtlImportFile readImportedFile(ConvertedInputStream cin) throws IOException {
        // Record layout: doc ID string, an int that is read and discarded (writeImportedFile
        // writes 0), then the file ID.
        String docStr = MarkupEntityReader.readString(cin, true);
        cin.readInt();
        int fileID = cin.readInt();
        DocID d = DocID.parseDocID(docStr);
        // local files without the upload:// prefix get it added
        String originalUrl = d.getOriginalUrl();
        if (originalUrl != null) {
            File f = new File(originalUrl);
            // The prefix check ignores case, and a URL that names no existing local file is passed
            // on unchanged.
            if (f.exists() && !originalUrl.toLowerCase().startsWith("upload://")) {
                originalUrl = "upload://"+originalUrl;
            }
            d.setOriginalUrl(originalUrl);
        }
        PAN_CtlImportFile file = new PAN_CtlImportFile(d);
        file.setID(fileID);
        return file;
    }

    private void writeImportedFiles(ConvertedOutputStream cout) throws IOException {
        // The first pass sums the list sizes because load needs the total before any record; the
        // second pass writes the page number again before each file.
        int count = 0;
        Enumeration e = importedFiles.keys();
        while (e.hasMoreElements()) {
            Integer i = (Integer)e.nextElement();
            count += ((Vector)importedFiles.get(i)).size();
        }
        Messages.debugMsg("Saving "+count+" imported files");
        cout.writeInt(count);
        e = importedFiles.keys();
        while (e.hasMoreElements()) {
            Integer i = (Integer)e.nextElement();
            Vector v = (Vector)importedFiles.get(i);
            for (int j=0; j<v.size(); j++) {
                cout.writeShort(i.intValue());
                PAN_CtlImportFile file = (PAN_CtlImportFile)v.elementAt(j);
                Messages.debugMsg("Saving "+file.getDocID().getOriginalUrl()+" for page "+i.intValue());
                writeImportedFile(file, cout);
            }
        }
    }

    private void writeImportedFile(PAN_CtlImportFile file, ConvertedOutputStream cout) throws IOException {
        MarkupEntityReader.writeString(cout, DocID.toDocIDString(file.getDocID()), true);
        cout.writeInt(0);
        cout.writeInt(file.getID());
    }

    /**
     * For every 3D state, shifts persistent IDs within the inclusive range startId to endId by
     * offset, then resolves the node ID through the map stored under frameNumber as the page key.
     * Example: startId 10, endId 20, offset 100 turns persistent ID 15 into 115 and sets the node
     * ID to lookupId(frameNumber, 115).
     */
    public void reindexModifiers(int frameNumber, int startId, int endId, int offset) {
        for (int i=0; i<entries.size(); i++) {
            TableEntry e = (TableEntry)entries.elementAt(i);
            if (e.getViewState() instanceof ViewState3D) {
                NodeModifier[] modifiers = ((ViewState3D)e.getViewState()).getModifiers();
                if (modifiers == null)
                    continue;
                for (int j=0; j<modifiers.length; j++) {
                    NodeModifier m = modifiers[j];
                    if ((m.getPersistentID() >= startId) && (m.getPersistentID() <= endId)) {
                        if (!m.isReIndexed()) {     // have to ensure we only reindex once...
                            m.setPersistentID(m.getPersistentID()+offset);
                            int nodeID = lookupId(frameNumber, m.getPersistentID());
                            // The modifier is marked as reindexed only when the lookup finds a
                            // node ID.
                            if (nodeID >= 0) {
                                m.setID(nodeID);
                                m.setReIndexed(true);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Stores the node-to-persistent map for the page and applies it right away; save applies every
     * stored map again to cover states added later.
     */
    public void putPersistentIdMap(int page, Hashtable map) {
        idToPersistentId.put(new Integer(page), map);
        assignPersistentIds(page, map);
    }

    /**
     * Stores the persistent-to-node map for the page and applies it right away to modifiers whose
     * node ID is still below 0.
     */
    public void putIdMap(int page, Hashtable map) {
        persistentIdToId.put(new Integer(page), map);
        assignIds(page, map);
    }

    private void applyPersistentIdMaps() {
        Enumeration e = idToPersistentId.keys();
        while (e.hasMoreElements()) {
            Integer i = (Integer)e.nextElement();
            Hashtable map = (Hashtable)idToPersistentId.get(i);
            if (map != null)
                assignPersistentIds(i.intValue(), map);
        }
    }

    /**
     * The lookup goes through the map stored for the page rather than the map argument, so the map
     * must already be registered in idToPersistentId, as putPersistentIdMap does. Only modifiers
     * with a persistent ID below 0 are filled, and a node ID missing from the map leaves them
     * unchanged.
     */
    private void assignPersistentIds(int page, Hashtable map) {
        for (int i=0; i<entries.size(); i++) {
            TableEntry e = (TableEntry)entries.elementAt(i);
            if (e.getViewState() instanceof ViewState3D) {
                if (e.getViewState().getPage() != page)
                    continue;
                NodeModifier[] modifiers = ((ViewState3D)e.getViewState()).getModifiers();
                if (modifiers == null)
                    continue;
                for (int j=0; j<modifiers.length; j++) {
                    NodeModifier m = modifiers[j];
                    if (m.getPersistentID() < 0) {
                        int id = lookupPersistentId(page, m.getID());
                        if (id >= 0) {
                            m.setPersistentID(id);
                        }
                    }
                }
            }

        }
    }

    private void applyIdMaps() {
        // Applies every stored persistent-to-node map again, page by page.
        Enumeration e = persistentIdToId.keys();
        while (e.hasMoreElements()) {
            Integer i = (Integer)e.nextElement();
            Hashtable map = (Hashtable)persistentIdToId.get(i);
            if (map != null)
                assignIds(i.intValue(), map);
        }
    }

    /**
     * Fills only modifiers whose node ID is below 0, such as those created by readModifiers, and
     * looks them up through the map stored for the page in persistentIdToId.
     */
    private void assignIds(int page, Hashtable map) {
        for (int i=0; i<entries.size(); i++) {
            TableEntry e = (TableEntry)entries.elementAt(i);
            if (e.getViewState() instanceof ViewState3D) {
                if (e.getViewState().getPage() != page)
                    continue;
                NodeModifier[] modifiers = ((ViewState3D)e.getViewState()).getModifiers();
                if (modifiers == null)
                    continue;
                for (int j=0; j<modifiers.length; j++) {
                    NodeModifier m = modifiers[j];
                    if (m.getID() < 0) {
                        int id = lookupId(page, m.getPersistentID());
                        if (id >= 0) {
                            m.setID(id);
                        }
                    }
                }
            }

        }
    }

    /**
     * Returns -1 for an unknown page or node ID, and callers treat negative results as not found.
     */
    public int lookupPersistentId(int page, int nodeID) {
        Hashtable map = (Hashtable)idToPersistentId.get(new Integer(page));
        if (map != null) {
            Integer i = (Integer)map.get(new Integer(nodeID));
            if (i != null)
                return i.intValue();
        }
        return -1;
    }

    public int lookupId(int page, int persistentID) {
        Hashtable map = (Hashtable)persistentIdToId.get(new Integer(page));
        if (map != null) {
            Integer i = (Integer)map.get(new Integer(persistentID));
            if (i != null)
                return i.intValue();
        }
        return -1;
    }

    /**
     * Package-visible entry points to the private state format, for other classes in this package.
     */
    static ViewState readEntryState(ConvertedInputStream in) {
        return readState(in);
    }

    static void writeEntryState(ConvertedOutputStream out, ViewState state) throws IOException {
        writeState(out, state);
    }
}
