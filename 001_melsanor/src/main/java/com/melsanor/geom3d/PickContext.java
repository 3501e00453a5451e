package com.melsanor.geom3d;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.Transform;
import com.melsanor.geom3d.pmi.PrimitiveFactory;

import java.awt.Rectangle;

/**
 * A context in which to pick.
 */
public final class PickContext
{
    /** Allocating constructor. */
    private PickContext(int id, PAN_CtlRange range, Rectangle bounds, HMatrix matrix, HMatrix iMatrix, boolean visible,
                        PAN_CtlPoint anchor, Transform trans)
    {
        m_id = id;
        m_range = range;
        m_bounds = bounds;
        m_matrix = matrix;
        m_iMatrixInitial = iMatrix;
        m_visible = visible;
        m_trans = trans;
        // The anchor is copied so later changes to the caller's point do not move this context's
        // anchor; this assumes the copy constructor of PAN_CtlPoint accepts the null anchor that
        // create and createWithId pass.
        m_tempAnchor = new PAN_CtlPoint(anchor);
    }

    /**
     * @param id id
     * @param range the current range
     * @param bounds the bounds of the renderer
     * @param matrix the current matrix
     * @param iMatrix the initial matrix
     * @param visible the vissibility
     * @return the context
     */
    public static PickContext create(int id, PAN_CtlRange range, Rectangle bounds, HMatrix matrix, HMatrix iMatrix,
                                     boolean visible)
    {
        // Plain contexts carry no anchor or transform, so getTransform returns null for them.
        return new PickContext(id, range, bounds, matrix, iMatrix, visible, null, null);
    }

    /**
     * @param id id
     * @param range the current range
     * @param bounds the bounds of the renderer
     * @param iMatrix the initial matrix
     * @param visible the vissibility
     * @param anchor the anchor point
     * @param trans the current transform
     * @return the context
     */
    public static PickContext createAnchored(int id, PAN_CtlRange range, Rectangle bounds, HMatrix iMatrix, boolean visible,
                                             PAN_CtlPoint anchor, Transform trans)
    {
        // Anchored contexts have no current matrix until setMatrix is called; the initial matrix
        // and transform are used instead.
        return new PickContext(id, range, bounds, null, iMatrix, visible, anchor, trans);
    }

    /**
     * @param id id
     * @return the context
     */
    public static PickContext createWithId(int id)
    {
        // An id-only context has null range, bounds and matrices and reports itself as not
        // visible; callers must check for null before using them.
        return new PickContext(id, null, null, null, null, false, null, null);
    }
    
    /** @return identifier for this context. */
    public int getId()
    {
        return m_id;
    }

    /** @return matrix. */
    public HMatrix getMatrix()
    {
        return m_matrix;
    }

    /** @param matrix set matrix. */
    public void setMatrix(HMatrix matrix)
    {
        m_matrix = matrix;
    }

    /** @return initial matrix. */
    public HMatrix getInitialMatrix()
    {
        return m_iMatrixInitial;
    }

    /** @return range. */
    public PAN_CtlRange getRange()
    {
        return m_range;
    }

    /** @return visibility. */
    public boolean isVisible()
    {
        return m_visible;
    }

    /** @return bounds. */
    public Rectangle getBounds()
    {
        return m_bounds;
    }

    /** @return anchor onto parameter. */
    public PAN_CtlPoint fillAnchor(PAN_CtlPoint parameter)
    {
        // Copies the anchor into the caller's point rather than handing out the internal one, so
        // the stored anchor cannot be changed from outside; the parameter must not be null.
        parameter.setPoint(m_tempAnchor);
        return parameter;
    }

    /** anchor point. */
    private final PAN_CtlPoint m_tempAnchor;
    
    /** @return current transform, if available. */
    public final Transform getTransform()
    {
        return m_trans;
    }
    
    /** @return whether picking happens at screen scale: anchored contexts carry a screen transform. */
    public boolean getScale()
    {
        return m_trans != null;
    }

    /** @return PMI data for this picking context, created on first use. */
    public PrimitiveFactory getPmiData()
    {
        // The factory is created lazily on first request and then reused, so every caller of this
        // context shares one instance; this is not synchronized.
        if (m_pmiData == null)
        {
            m_pmiData = new PrimitiveFactory();
        }
        return m_pmiData;
    }

    /** PMI data. */
    private PrimitiveFactory m_pmiData;

    /** identifier for the context. */
    private int m_id;

    /** the current matrix. */
    private HMatrix m_matrix;

    /** The initial matrix. */
    private final HMatrix m_iMatrixInitial;

    /** range. */
    private final PAN_CtlRange m_range;

    /** visible yes/no. */
    private final boolean m_visible;

    /** bounds. */
    private final Rectangle m_bounds;

    /** transform. */
    private final Transform m_trans;
}
