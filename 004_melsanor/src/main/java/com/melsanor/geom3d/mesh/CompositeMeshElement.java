/*
 * Groups an ordered array of mesh solids into one element and presents them under a single
 * numbering. Counts, sizes, timestamps, ranges and flags are combined from the children. Lookups
 * by vertex, edge, face or polyline index walk the children with a running total to find the
 * owner, then pass it the index minus the totals of the children before it. readFrom builds the
 * children from the stream when none were supplied and then hands the array to the child table and
 * child bounds objects that serve as view and source. clearCaches drops the array, so it has to be
 * the last call made on the element.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlPlane;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.Boundary;
import com.melsanor.geom3d.CompositeElement;
import com.melsanor.geom3d.GeometrySource;
import com.melsanor.geom3d.GeometryView;
import com.melsanor.geom3d.IntersectionHit;
import com.melsanor.geom3d.MeshElement;
import com.melsanor.geom3d.MeshSolid;
import com.melsanor.geom3d.PlaceholderElement;
import com.melsanor.geom3d.SectionResult;
import com.melsanor.geom3d.TextRenderStyle;
import com.melsanor.geom3d.TriangleSource;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.StorageSizer;
import com.melsanor.util.IndexSuccession;
import com.melsanor.util.SectionOptions;
import com.melsanor.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

class CompositeMeshElement implements CompositeElement {
    private static final int KIND_ZERO = 0;
    private static final int KIND_ONE = 1;
    private static final int KIND_TWO = 2;
    private static final int KIND_THREE = 3;
    private static final int KIND_FOUR = 4;
    private static final int KIND_FIVE = 5;
    private static final int KIND_ZERO_ALT = 0;
    private static final int KIND_NINE = 9;
    private static final int KIND_EIGHT = 8;
    private static final int KIND_SEVEN = 7;
    private int index;
    private int version;
    /**
     * Never null after construction; readFrom replaces it only while it is empty, and clearCaches
     * sets it to null.
     */
    private MeshSolid[] children;
    /**
     * Serves as this element's view and receives the children array at the end of readFrom.
     */
    private ChildTable childTable;
    private ChildBounds childBounds;

    public CompositeMeshElement(int ndx) {
        this(ndx, null);
    }

    public CompositeMeshElement(int ndx, MeshSolid[] initialChildren) {
        this.index = ndx;
        // A null argument becomes an empty array, which makes readFrom read the child list from
        // the stream.
        this.children = initialChildren != null ? initialChildren : new MeshSolid[0];
        // Both helpers are built around this element before they have any children; readFrom gives
        // them the array later.
        this.childTable = new ChildTable(this);
        this.childBounds = new ChildBounds(this);
    }

    public int getIndex() {
        return this.index;
    }

    public int getTypeCode() {
        return 4;
    }

    /**
     * Sum of the children's vertex counts, which is also the last number of the composite vertex
     * numbering used by getVertexIndices.
     */
    public int getChildVertexCount() {
        int count = 0;
        for (int i0 = 0; i0 < this.children.length; i0++) {
            count += this.children[i0].getChildVertexCount();
        }
        return count;
    }

    public IndexSuccession getVertexIndices() {
        return Util.succession(1, getChildVertexCount());
    }

    /**
     * Negative indices go unchanged to the first child whose type code is 1, or give null if there
     * is none. Otherwise the running vertex total picks the first child whose total reaches ndx,
     * and the local index is ndx minus the vertices of earlier children: with counts 3 and 5, ndx
     * 6 reaches 8 at the second child and becomes local 3.
     */
    public PAN_CtlPoint getPointFromChild(int ndx, PAN_CtlPoint store) {
        MeshSolid child;
        if (ndx < 0) {
            for (int i = 0; i < this.children.length; i++) {
                child = this.children[i];
                if (child.getTypeCode() == 1) {
                    return child.getPointFromChild(ndx, store);
                }
            }
            return null;
        }
        int count = 0;
        for (int i0 = 0; i0 < this.children.length; i0++) {
            child = this.children[i0];
            count += child.getChildVertexCount();
            if (count >= ndx) {
                PAN_CtlPoint point = child.getPointFromChild(ndx - (count - child.getChildVertexCount()), store);
                // Type-6 children are cast to MeshElementBase and their matrix is applied to the
                // point in place; other children return it as they read it.
                if (child.getTypeCode() == 6) {
                    point = ((MeshElementBase) child).transformPoint(point, point);
                }
                return point;
            }
        }
        return null;
    }

    /**
     * Same running-total walk, but counted in type-8 items of each child's view, while
     * vertexOffset gathers the vertex counts of the earlier children so the returned vertex
     * indices fall in the composite numbering. Returns null when ndx exceeds the total.
     */
    public IndexSuccession getNeighborSuccession(int ndx) {
        int count = 0;
        int vertexOffset = 0;
        for (int i0 = 0; i0 < this.children.length; i0++) {
            MeshSolid child = this.children[i0];
            int covered = child.getView().countOfType(8);
            count += covered;
            if (count >= ndx) {
                int index = (ndx + covered) - count;
                if (child.getTypeCode() == 1) {
                    GeometryView view = child.getView();
                    boolean col_tri = view.getKindAt(index) == 3;
                    boolean isOpen = view.isOpenAt(index);
                    boolean isClosed = view.isClosedAt(index);
                    // For a type-1 child whose item is of kind 3 and open or closed, the child's
                    // succession is returned without the vertex offset.
                    if (col_tri && (isOpen || isClosed)) {
                        return child.getNeighborSuccession(index);
                    }
                }
                return offsetSuccession(child.getNeighborSuccession(index), vertexOffset);
            }
            vertexOffset += child.getChildVertexCount();
        }
        return null;
    }

    /**
     * Wraps p so each value comes out raised by amt; with amt 0 the same object is returned, and
     * the wrapper still advances p on each next.
     */
    private IndexSuccession offsetSuccession(final IndexSuccession p, final int amt) {
        if (amt == 0) {
            return p;
        }
        return new IndexSuccession() {
            public boolean hasNext() {
                return p.hasNext();
            }

            public int next() throws NoSuchElementException {
                return p.next() + amt;
            }
        };
    }

    public GeometryView getView() {
        return this.childTable;
    }

    public GeometrySource getSource() {
        return this.childBounds;
    }

    /**
     * Relies on getView returning the child table, which is null after clearCaches.
     */
    public Object getItem(int b) {
        return ((ChildTable) getView()).getItemAt(b);
    }

    public int indexOfItem(Object obj, int version) {
        // Version 0 answers 0 without asking the table; getColorValue below answers null in that
        // case.
        if (version == 0) {
            return 0;
        }
        return ((ChildTable) getView()).indexOfItem(obj, version);
    }

    public Object getColorValue(Object id, int version) {
        if (version == 0) {
            return null;
        }
        return ((ChildTable) getView()).getColorValue(id, version);
    }

    public void setDirty(boolean dirty) {
    }

    /**
     * Maps a kind byte from the stream to a new child numbered ndx; kinds 2 and 3 share a class,
     * and kind 5, like any unlisted kind, gives null, which readFrom turns into a placeholder.
     */
    private MeshElement createChild(int kind, int ndx) {
        switch (kind) {
            case 1:
                return new TorusSector(ndx);
            case 2:
            case 3:
                return new MeshLeafB(ndx);
            case 4:
                return new MeshLeafC(ndx);
            case 5:
                return null;
            default:
                return null;
        }
    }

    /**
     * Stream layout when no children were supplied: version int, child count int, one kind byte
     * per child, then each child's data in order, with a kind of 0 followed by a single byte. A
     * negative count raises IOException before anything is allocated. Any IOException is printed
     * and swallowed, the helpers still receive the children field, and the result is always true.
     */
    public boolean readFrom(ConvertedInputStream cis) {
        try {
            MeshSolid child;
            int i;
            if (this.children.length == 0) {
                this.version = cis.readInt();
                int n = cis.readInt();
                if (n < 0) {
                    throw new IOException("Invalid child count: " + n);
                }
                List<Integer> kinds = new ArrayList<Integer>();
                for (i = 0; i < n; i++) {
                    kinds.add(Integer.valueOf(cis.readByte()));
                }
                MeshSolid[] kids = new MeshSolid[n];
                for (i = 0; i < n; i++) {
                    int kind = kinds.get(i).intValue();
                    if (kind == 0) {
                        child = PlaceholderElement.create(i + 1);
                        cis.readByte();
                    } else {
                        // Kinds with no known class become placeholders, and their data is not read.
                        child = createChild(kind, i + 1);
                        if (child != null) {
                            child.readFrom(cis);
                        } else {
                            child = PlaceholderElement.create(i + 1);
                        }
                    }
                    kids[i] = child;
                }
                // Assigned only after every child has read, so a failure inside the first loop
                // leaves the empty array in place.
                this.children = kids;
            }
            for (i = 0; i < this.children.length; i++) {
                child = this.children[i];
                // The && keeps the int from being read for children whose type code is not 1; only
                // a zero int introduces an embedded block for that child.
                if (child.getTypeCode() == 1 && cis.readInt() == 0) {
                    // skip the header around the embedded child data
                    cis.readInt();
                    cis.readByte();
                    cis.readInt();
                    cis.getFilePointer();
                    child.readFrom(cis);
                    cis.readInt();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Runs even after an IOException, so the view and source always hold the same array as the
        // children field.
        this.childTable.setChildren(this.children);
        this.childBounds.setChildren(this.children);
        return true;
    }

    public boolean isClosed() {
        return false;
    }

    /**
     * Each child fills a fresh list with indices in its own numbering, and its hits are shifted by
     * the totals of the children before it and appended to store. Bases grow after each child:
     * vertices for type 9, type-8 view items for type 8, type-7 view items for type 7 and face
     * indices, edge counts for edge indices. If the first child has four type-7 items, a type-7
     * hit with index 2 in the second child becomes 6.
     */
    public boolean collectIntersections(PAN_CtlPoint origin, PAN_CtlPoint direction, double tolerance, List store, TextRenderStyle context) {
        int vbase = 0;
        int ebase = 0;
        int fbase = 0;
        int ibase = 0;
        for (int i = 0; i < this.children.length; i++) {
            MeshSolid child = this.children[i];
            ArrayList hits = new ArrayList();
            child.collectIntersections(origin, direction, tolerance, hits, context);
            // shift the child's local indices into this element's numbering
            for (IntersectionHit hit : (ArrayList<IntersectionHit>) hits) {
                switch (hit.getType()) {
                    case 7:
                        hit.setIndex(fbase + hit.getIndex());
                        break;
                    case 8:
                        hit.setIndex(ebase + hit.getIndex());
                        break;
                    case 9:
                        hit.setIndex(vbase + hit.getIndex());
                        break;
                    default:
                        break;
                }
                if (hit.getFaceIndex() != 0) {
                    hit.setFaceIndex(fbase + hit.getFaceIndex());
                }
                if (hit.getEdgeIndex() != 0) {
                    hit.setEdgeIndex(ibase + hit.getEdgeIndex());
                }
                store.add(hit);
            }
            vbase += child.getChildVertexCount();
            ebase += child.getView().countOfType(8);
            fbase += child.getView().countOfType(7);
            ibase += child.getChildEdgeCount();
        }
        return true;
    }

    public int getVersion() {
        return this.version;
    }

    /**
     * The first non-null child range becomes the accumulator and later ones are added into it.
     * With no child range the result is null even when toFill was given; otherwise toFill is
     * overwritten, or the accumulator itself is returned when toFill is null.
     */
    public PAN_CtlRange computeRange(PAN_CtlRange toFill) {
        PAN_CtlRange all = null;
        for (int i0 = 0; i0 < this.children.length; i0++) {
            PAN_CtlRange r0 = this.children[i0].computeRange((PAN_CtlRange) null);
            if (r0 != null) {
                if (all == null) {
                    all = r0;
                } else {
                    all.add(r0);
                }
            }
        }
        if (all == null) {
            toFill = null;
        } else if (toFill != null) {
            toFill.setRange(all);
        } else {
            toFill = all;
        }
        return toFill;
    }

    public boolean hasNormals() {
        return false;
    }

    public boolean hasProperties() {
        return false;
    }

    public boolean isValid() {
        return false;
    }

    /**
     * Latest child timestamp, or 0 with no children.
     */
    public long getTimestamp() {
        long latest = 0L;
        for (int i = 0; i < this.children.length; i++) {
            latest = Math.max(latest, this.children[i].getTimestamp());
        }
        return latest;
    }

    public int getChildEdgeCount() {
        int nLines = 0;
        for (int i0 = 0; i0 < this.children.length; i0++) {
            nLines += this.children[i0].getChildEdgeCount();
        }
        return nLines;
    }

    /**
     * Total of the children's sizes measured with the same sizer.
     */
    public int getSize(StorageSizer ls) {
        int nLines = 0;
        for (int i0 = 0; i0 < this.children.length; i0++) {
            nLines += this.children[i0].getSize(ls);
        }
        return nLines;
    }

    public final int getChildFaceCount() {
        int count = 0;
        for (int i0 = 0; i0 < this.children.length; i0++) {
            count += this.children[i0].getChildFaceCount();
        }
        return count;
    }

    public IndexSuccession getEdgeIndices() {
        return Util.succession(1, getChildEdgeCount());
    }

    /**
     * Finds the owner by counting each child's type-7 view items, and shifts the child's values by
     * the edge counts of earlier children; null when ndx is beyond the total.
     */
    public IndexSuccession getFaceIndexSuccession(int ndx) {
        int count = 0;
        int edges = 0;
        for (int i0 = 0; i0 < this.children.length; i0++) {
            MeshSolid child = this.children[i0];
            int covered = child.getView().countOfType(7);
            count += covered;
            if (count >= ndx) {
                return offsetSuccession(child.getFaceIndexSuccession((ndx + covered) - count), edges);
            }
            edges += child.getChildEdgeCount();
        }
        return null;
    }

    /**
     * Picks the child by running edge total with the same local-index rule as getPointFromChild.
     * Type-6 children go through transformPoints with transform on, so mod and modn come back with
     * that child's matrix applied; other children fill them directly. Nothing is written when ndx
     * exceeds the total.
     */
    public void transformChildPoints(int ndx, PAN_CtlPoint[] mod, PAN_CtlPoint[] modn) {
        int edges = 0;
        for (int i0 = 0; i0 < this.children.length; i0++) {
            MeshSolid child = this.children[i0];
            edges += child.getChildEdgeCount();
            if (edges >= ndx) {
                if (child.getTypeCode() == 6) {
                    ((MeshElementBase) child).transformPoints(ndx - (edges - child.getChildEdgeCount()), mod, modn, true);
                } else {
                    child.transformChildPoints(ndx - (edges - child.getChildEdgeCount()), mod, modn);
                }
                return;
            }
        }
    }

    /**
     * Chains the children's enumerations lazily over the array held at call time. hasMoreElements
     * moves to the next child when the current one is spent and calls itself again, so each empty
     * child costs one recursion level; once past the last child it keeps answering false.
     */
    public Enumeration enumerateChildren(final PAN_CtlPoint density) {
        final MeshSolid[] childArray = this.children;
        return new Enumeration() {
            // Starts at -1 so the first hasMoreElements call moves to child 0.
            int index = -1;
            Enumeration current = null;

            public boolean hasMoreElements() {
                if (this.current != null && this.current.hasMoreElements()) {
                    return true;
                }
                int i = this.index + 1;
                this.index = i;
                if (i >= childArray.length) {
                    return false;
                }
                this.current = childArray[this.index].enumerateChildren(density);
                return hasMoreElements();
            }

            public Object nextElement() {
                if (!hasMoreElements()) {
                    throw new NoSuchElementException("Out of enumeration scope");
                }
                return this.current.nextElement();
            }
        };
    }

    /**
     * Looks up ITEM_KEY in the child table, passing ndx where indexOfItem takes a version.
     */
    public int getChildIndexAt(int ndx) {
        return ((ChildTable) getView()).indexOfItem(ITEM_KEY, ndx);
    }

    /**
     * First non-null boundary in child order; later children are not consulted.
     */
    public Boundary getBoundary() {
        for (int i0 = 0; i0 < this.children.length; i0++) {
            Boundary b0 = this.children[i0].getBoundary();
            if (b0 != null) {
                return b0;
            }
        }
        return null;
    }

    /**
     * Null child sections are dropped; the result is always a new CompositeGeometry with index -1,
     * empty when no child produced a section.
     */
    public SectionResult section(PAN_CtlPlane splitter, SectionOptions options) {
        ArrayList col = new ArrayList();
        for (int i0 = 0; i0 < this.children.length; i0++) {
            SectionResult itm = this.children[i0].section(splitter, options);
            if (itm != null) {
                col.add(itm);
            }
        }
        SectionResult[] results = new SectionResult[col.size()];
        col.toArray(results);
        return new CompositeGeometry(-1, results);
    }

    /**
     * True as soon as one child accepts the byte; false with no children or after clearCaches.
     */
    public boolean acceptsByte(byte flagByte) {
        if (this.children == null) {
            return false;
        }
        boolean checked = false;
        MeshSolid[] childArray = this.children;
        for (MeshSolid acceptsByte : childArray) {
            if (acceptsByte.acceptsByte(flagByte)) {
                checked = true;
                break;
            }
        }
        return checked;
    }

    /**
     * Passes the flag to every child; does nothing after clearCaches.
     */
    public void setByteFlag(byte flagByte) {
        if (this.children != null) {
            MeshSolid[] childArray = this.children;
            for (MeshSolid setByteFlag : childArray) {
                setByteFlag.setByteFlag(flagByte);
            }
        }
    }

    public TriangleSource getProperties(Map cache) {
        return null;
    }

    /**
     * Children clear their own caches first, then the array and both helpers are dropped. Only
     * acceptsByte, setByteFlag and this method check for the null array; the other methods that
     * walk the children read children.length directly, so the element is not to be used
     * afterwards.
     */
    public void clearCaches() {
        MeshSolid[] kids = this.children;
        for (int i0 = 0; kids != null && i0 < kids.length; i0++) {
            kids[i0].clearCaches();
        }
        this.children = null;
        this.childTable = null;
        this.childBounds = null;
    }

    /**
     * Returns the live array, not a copy, and null after clearCaches.
     */
    public MeshSolid[] getChildren() {
        return this.children;
    }

    /**
     * The child is found by running edge total, as in transformChildPoints, and index is made
     * local while ndx is passed unchanged. Returns 0 when index is beyond the total.
     */
    public final int getVertexIndex(int index, int ndx) {
        int edges = 0;
        for (int i0 = 0; i0 < this.children.length; i0++) {
            MeshSolid child = this.children[i0];
            edges += child.getChildEdgeCount();
            if (edges >= index) {
                return child.getVertexIndex(index - (edges - child.getChildEdgeCount()), ndx);
            }
        }
        return 0;
    }
}
