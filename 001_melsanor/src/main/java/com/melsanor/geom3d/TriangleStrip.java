package com.melsanor.geom3d;

/**
 * An efficient integer-based triangle strip.
 */
public class TriangleStrip
{
    /** relative growth of the index arrays. */
    private static final double EPSILON = 0.1;
    /**
     * Constructor.
     * @param c capacity.
     */
    public TriangleStrip(int c)
    {
        // Three spare slots beyond the capacity leave room for the two seed entries and the offset
        // row A used by reset and addTriangle.
        int[][] tmp = { new int[c + 3], new int[c + 3], new int[c + 3] };
        m_indices = tmp;
    }

    /**
     * Copy constructor.
     * @param src source.
     */
    public TriangleStrip(TriangleStrip src)
    {
        // Only the used entries are copied, so the copy's arrays are exactly full and its first
        // addTriangle grows them. The pivot is not copied and stays at -1.
        m_count = src.getCount();
        m_indices = new int[3][];
        for (int ix = 0; ix < 3; ix++)
        {
            int[] abc = new int[m_count];
            System.arraycopy(src.m_indices[ix], 0, abc, 0, m_count);
            m_indices[ix] = abc;
        }
        m_ccw = src.isCcw();
    }

    /**
     * Initialize the triangle strip (necessary for resetting it).
     * @param ccw
     *        the CCW boolean value.
     * @param a
     *        the a value.
     * @param b
     *        the b value.
     * @param c
     *        the c value.
     * @param d
     *        the d value.
     * @param pivot
     *        the pivot.
     */
    public void reset(boolean ccw, int a, int b, int c, int d, int pivot)
    {
        m_ccw = ccw;
        // Seeds the first two entries of rows B and C; row A at index 0 is left unchanged and is
        // only written by later triangles.
        m_indices[1][0] = a;
        m_indices[2][0] = b;
        m_indices[1][1] = c;
        m_indices[2][1] = d;
        // After a reset the strip holds two seed entries and no triangles yet; toString therefore
        // reports a size of 0.
        m_count = 2;
        m_pivot = pivot;
    }

    /**
     * Adds a new index to the end of the each list.
     * @param a
     *        the a value.
     * @param b
     *        the b value.
     * @param c
     *        the c value.
     */
    public void addTriangle(int a, int b, int c)
    {
        // Row A is written one slot behind rows B and C, so the A entry for a triangle is stored
        // at the previous index.
        ensureCapacity((m_count + 1));
        m_indices[0][m_count - 1] = a;
        m_indices[1][m_count] = b;
        m_indices[2][m_count] = c;
        m_count++;
    }

    /** @return the last pivot. */
    public int getLastPivot()
    {
        return m_pivot;
    }

    /**
     * @param index
     *        the index.
     * @return the a value.
     */
    public int getVertexA(int index)
    {
        // Indexes at or beyond the count return 0 instead of throwing; negative indexes still
        // throw.
        return index < m_count ? m_indices[0][index] : 0;
    }

    /**
     * @param index
     *        the index.
     * @return the b value.
     */
    public int getVertexB(int index)
    {
        return index < m_count ? m_indices[1][index] : 0;
    }

    /**
     * @param index
     *        the index.
     * @return the c value.
     */
    public int getVertexC(int index)
    {
        return index < m_count ? m_indices[2][index] : 0;
    }

    /** @return the number of entries. */
    public int getCount()
    {
        return m_count;
    }

    /**
     * Gets the a value of items.
     * @return the a value of items.
     */
    public int peekPrevious()
    {
        // Returns the A value of the last added triangle, or 0 while only the seed entries are
        // present.
        return m_count > 2 ? m_indices[0][m_count - 2] : 0;
    }

    /**
     * Removes and returns the last element.
     * @return the a value of items.
     */
    public int popLast()
    {
        // Decrements the count first and then reads row A at the new last index, matching the
        // offset used by addTriangle; the seed entries are never popped.
        return m_count > 2 ? m_indices[0][--m_count - 1] : 0;
    }

    /** Resets the strip. */
    public void clear()
    {
        // Only the count is reset; the arrays are kept so they can be reused by reset.
        m_count = 0;
    }

    /** @return the CCW boolean value. */
    public boolean isCcw()
    {
        return m_ccw;
    }

    /**
     * Sets/Resets the CCW boolean value.
     * @param value
     *        ccw value.
     */
    public void setCcw(boolean value)
    {
        m_ccw = value;
    }

    /** Reverses the order of each list. */
    public void reverse()
    {
        for (int cnt = 0; cnt < 3; cnt++)
        {
            // Reverses the full used range of all three rows, including the seed entries, and
            // flips the orientation so the winding stays consistent.
            for (int ix = 0; ix < m_count / 2; ix++)
            {
                int i = m_indices[cnt][ix];
                m_indices[cnt][ix] = m_indices[cnt][m_count - ix - 1];
                m_indices[cnt][m_count - ix - 1] = i;
            }
        }
        m_ccw = !m_ccw;
    }

    /**
     * Appends indices to this vector.
     * @param src the source.
     */
    public void append(TriangleStrip src)
    {
        ensureCapacity(m_count + src.getCount());
        // Starts at index 3 and reads A one slot behind, skipping the source's seed entries; this
        // uses the same offset as addTriangle.
        for (int ix = 3; ix < src.getCount(); ix++)
        {
            addTriangle(src.getVertexA(ix - 1), src.getVertexB(ix), src.getVertexC(ix));
        }
    }

    /** Releases the triangle indices. */
    public void release()
    {
        // After release every method that touches the arrays throws a NullPointerException.
        m_indices = null;
    }

    /** @return the orientation and size of the strip. */
    public String toString()
    {
        // The two seed entries are subtracted from the count, so the reported size is the number
        // of triangles.
        return "ccw: " + m_ccw + ", size: " + (m_count - 2);
    }

    /**
     * Ensures that the vectors as allocated.
     * @param cnt
     *        the number of elements necessary.
     */
    private final void ensureCapacity(int cnt)
    {
        int length = m_indices[0].length;
        // Grows by at least ten percent; for example capacity 100 becomes 110 when 101 entries are
        // needed.
        if (length < cnt)
        { // ensure increments in blocks, include capacity for next addition in
            // next array
            int cap = Math.max(cnt, length + (int) (length * EPSILON));
            for (int ix = 0; ix < 3; ix++)
            {
                int[] n = new int[cap];
                System.arraycopy(m_indices[ix], 0, n, 0, length);
                m_indices[ix] = n;
            }
        }
    }

    /** the triangles. */
    private int[][] m_indices = null;

    /** the number of entries. */
    private int m_count = 0;

    /** the orientation. */
    private boolean m_ccw = true;

    /** the pivot. */
    private int m_pivot = -1;
}
