package com.melsanor.cmf.render;

import com.melsanor.cmf.model.PointGrid;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.io.Streamable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * An entry holding a point grid and an optional child entry.  When a child is
 * present, every point of the child is repeated at each point of this entry's
 * grid.  Internal use only.
 */
class ListEntry implements Streamable {
    /** The shape this entry represents. */
    private PointGrid m_shape = new PointGrid();
    /** The child list. */
    private ListEntry m_child = null;
    /** Whether or not there is a child. */
    private boolean m_hasChild = false;
    /**
     * Constructs an empty, blank entry.
     */
    ListEntry() {
    }
    /**
     * Constructs an entry based on a given shape.
     * @param shape The shape to copy.
     */
    ListEntry(PointGrid shape) {
        setShape(shape);
    }
    /**
     * Copies a given entry.
     * @param entry The entry to copy.
     */
    final void copyFrom(ListEntry entry) {
        m_shape.copyFrom(entry.m_shape);
        // The child is deep-copied into this entry's own child object rather than shared with the
        // source.
        setChild(entry.m_child);
        m_hasChild = entry.m_hasChild;
    }
    /**
     * Sets the shape to a given shape and makes the entry childless.
     * @param shape The shape to copy.
     */
    final void setShape(PointGrid shape) {
        m_shape.copyFrom(shape);
        // An old child object may stay allocated for reuse, but it is ignored while m_hasChild is
        // false.
        m_hasChild = false;
    }
    /**
     * Obtains the shape.
     * @return The shape.
     */
    final PointGrid getShape() {
        return m_shape;
    }
    /**
     * Obtains the child list.
     * @return The child, or null if there is no child.
     */
    final ListEntry getChild() {
        if (m_hasChild) {
            return m_child;
        }
        return null;
    }

    /**
     * @see Streamable#writeTo(java.io.DataOutput)
     */
    public void writeTo(DataOutput out) throws IOException {
        m_shape.writeTo(out);
        // One flag byte precedes the child so read knows whether a nested entry follows.
        out.writeByte(m_hasChild ? 1 : 0);
        if (m_hasChild) {
            m_child.writeTo(out);
        }
    }

    /**
     * @see Streamable#readFrom(java.io.DataInput)
     */
    public void readFrom(DataInput in) throws IOException {
        m_shape.load(in);
        // Only the byte value 1 marks a child; any other value reads as childless.
        m_hasChild = in.readByte() == 1;
        if (m_hasChild) {
            if (m_child == null) {
                m_child = new ListEntry();
            }
            m_child.readFrom(in);
        }
    }

    /**
     * The value passed as the record size when creating entry tables.
     * @return Always -1.
     */
    static final int getNoIndex() {
        // Passed as the record size to BandTable, so entry records are stored without a fixed
        // size.
        return -1;
    }
    /**
     * Applies a given transformation matrix to the shape referenced by the entry.
     * @param mat The transformation to apply.
     */
    final void applyTransform(Transform2D mat) {
        m_shape.transform(mat);
        if (m_hasChild) {
            m_child.applyTransform(mat);
        }
    }
    /**
     * Sets a given child list element for the entry.  If the child parameter
     * is null, the entry is made childless.
     * @param child The child list.
     */
    final void setChild(ListEntry child) {
        if (child == null) {
            m_hasChild = false;
        } else {
            if (m_child == null) {
                m_child = new ListEntry();
            }
            m_child.copyFrom(child);
            m_hasChild = true;
        }
    }
    /**
     * Obtains the number of points in the shape, counting the points in the
     * childlist, if any.
     * @return The number of points.
     */
    final int getCount() {
        int count = m_shape.getCount();
        if (m_hasChild) {
            // Every grid point carries the whole child, so counts multiply: a 3-point grid with a
            // 4-point child gives 12.
            count *= m_child.getCount();
        }
        return count;
    }
    /**
     * Obtains a point in the shape, counting the points in the child list, if any.
     * @param inx The index of the point.
     * @return The point.
     */
    final PAN_CtlPoint getPoint(int inx) {
        if (m_hasChild) {
            int childCount = m_child.getCount();
            // Splits the flat index into a grid point and a child point: with a 4-point child,
            // index 9 gives grid point 2 and child point 1. A child with no points divides by
            // zero.
            int parent = inx/childCount;
            int child = inx - parent*childCount;
            PAN_CtlPoint point = m_shape.pointAt(parent);
            // The child offset is added to the point from pointAt, which may be a shared object
            // rather than a copy.
            point.translate(m_child.getPoint(child));
            return point;
        } else {
            return m_shape.pointAt(inx);
        }
    }
    /**
     * Expands the given range by the shape of the entry. If the entry has a child,
     * the range is first expanded by the child.
     * @param range The range to expand.
     * @return The expanded range.
     */
    final PAN_CtlRange getRange(PAN_CtlRange range) {
        if (m_hasChild) {
            // Expanding by the child first, then by this entry's grid, gives the combined range of
            // the nested shape.
            return m_shape.expandRange(m_child.getRange(range));
        } else {
            return m_shape.expandRange(range);
        }
    }
}
