/*
 * Models a group of markup entities that has no geometry of its own: its bounds, hit test and
 * firing come from its children, and moving or resizing it is passed down to them. When the markup
 * bean's page transform is active, control points come from the children's combined bounding box
 * in device space and are mapped through the page transform. Edits come back the same way, through
 * applySecond and deviceToWorld. Without that transform the inherited handling is used. Drawing,
 * initialization and stream read/write are empty, so the group itself draws and writes nothing.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.CStroke;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;

import java.io.IOException;

class MarkupGroup extends MarkupEntityImpl
{

    public MarkupGroup()
    {
    }

    public MarkupGroup(MarkupGroup markupgroup)
    {
        super(markupgroup);
    }

    /**
     * The copy constructor only calls super, so MarkupEntityImpl decides what state is copied.
     */
    public MarkupEntityImpl copyEntity()
    {
        return new MarkupGroup(this);
    }

    public MarkupEntitySpec getFullEntitySpec()
    {
        return new GroupSpec(getEntitySpec());
    }

    protected void drawShape(CGraphics2D cgraphics2d)
    {
    }

    public void initEntity(MarkupEntitySpec markupentityspec)
    {
    }

    /**
     * Ignores the request when the group is not selectable; otherwise it only updates the selected
     * state through setSelectedState.
     */
    public void setSelected(boolean flag)
    {
        if(!isSelectable())
        {
            return;
        } else
        {
            setSelectedState(flag);
            return;
        }
    }

    /**
     * A group has no shape to test, so the answer is whatever areChildrenHit reports for the
     * point.
     */
    public boolean isEntityHit(PAN_CtlPoint pan_ctlpoint)
    {
        return areChildrenHit(pan_ctlpoint);
    }

    /**
     * Converts the children's world bounding rect to device coordinates and builds corner handles
     * from it. It then applies the first stage of the page transform to those handles. Returns
     * null when no page transform is active.
     */
    protected PAN_CtlPolygon getEntityControlPoints()
    {
        if(hasValidPageTransform())
        {
            PAN_CtlRange pan_ctlrange = getEntityBoundingRect();
            getMarkupBean().worldToDevice(pan_ctlrange);
            PAN_CtlPolygon pan_ctlpolygon = getControlPointsFromBoundingBox(pan_ctlrange);
            getMarkupBean().getPageTransform().applyFirst(pan_ctlpolygon);
            return pan_ctlpolygon;
        } else
        {
            return null;
        }
    }

    /**
     * With an active page transform the group's own move-or-corner logic runs; otherwise the
     * inherited behavior applies.
     */
    public void setControlPoints(PAN_CtlPolygon pan_ctlpolygon, int i)
    {
        if(hasValidPageTransform())
            setEntityControlPoints(pan_ctlpolygon, i);
        else
            super.setControlPoints(pan_ctlpolygon, i);
    }

    /**
     * With i == -1 the group is being moved: the offset is the displacement from the group's current
     * center to the new polygon's center, and that offset is applied to each child's handles. Any
     * other i is treated as one of four corners and combined with the opposite corner, (i+2) mod
     * 4; for example, i=3 pairs with 1. Any exception leaves the group unchanged.
     */
    protected void setEntityControlPoints(PAN_CtlPolygon pan_ctlpolygon, int i)
    {
        try
        {
            if(i == -1)
            {
                PAN_CtlRange pan_ctlrange = getEntityBoundingRect();
                getMarkupBean().worldToDevice(pan_ctlrange);
                PAN_CtlPoint pan_ctlpoint = pan_ctlrange.center(null);
                // Both centers go through transformFirst, so the offset between them is measured
                // in one space.
                pan_ctlpoint = getMarkupBean().getPageTransform().transformFirst(pan_ctlpoint, pan_ctlpoint);
                // applySecond changes the incoming polygon in place before its center is read.
                getMarkupBean().getPageTransform().applySecond(pan_ctlpolygon);
                PAN_CtlPoint pan_ctlpoint1 = pan_ctlpolygon.getBounds().getCenter();
                pan_ctlpoint1 = getMarkupBean().getPageTransform().transformFirst(pan_ctlpoint1, pan_ctlpoint1);
                pan_ctlpoint.offset(pan_ctlpoint1);
                PAN_CtlPoint pan_ctlpoint2 = null;
                PAN_CtlPoint pan_ctlpoint3 = null;
                for(int j = 0; j < getChildCount(); j++)
                {
                    MarkupEntityImpl markupentityimpl = (MarkupEntityImpl)getChild(j);
                    PAN_CtlPolygon pan_ctlpolygon1 = markupentityimpl.getEntityControlPoints();
                    int l = 0;
                    // Every handle of the child is shifted by the same offset. The child then
                    // receives i = -1, so it too treats the change as a move.
                    while(l < pan_ctlpolygon1.npoints) 
                    {
                        pan_ctlpolygon1.points[l].offset(pan_ctlpoint);
                        l++;
                    }
                    markupentityimpl.setEntityControlPoints(pan_ctlpolygon1, i);
                }

            } else
            {
                PAN_CtlPolygon pan_ctlpolygon2 = new PAN_CtlPolygon(2);
                // Index of the opposite corner, wrapping past 3: i=0 gives 2 and i=2 gives 0.
                int k = i + 2;
                if(k > 3)
                    k -= 4;
                // Only the dragged corner and its opposite are kept. Their bounds give the new
                // rectangle, which is mapped back to world coordinates and used to rescale the
                // children.
                pan_ctlpolygon2.addPoint(pan_ctlpolygon.points[i]);
                pan_ctlpolygon2.addPoint(pan_ctlpolygon.points[k]);
                getMarkupBean().getPageTransform().applySecond(pan_ctlpolygon2);
                PAN_CtlRange pan_ctlrange1 = new PAN_CtlRange(pan_ctlpolygon2.getBounds());
                getMarkupBean().deviceToWorld(pan_ctlrange1);
                setEntityBoundingRect(pan_ctlrange1);
            }
        }
        catch(Exception exception) { }
    }

    /**
     * Draws the frame and handles in device space. The graphics transform is reset to identity and
     * restored afterward, and the 2-unit stroke is used only for the frame. Each handle is a 9×9
     * square centered on its control point, so its corner is at x-4.5, y-4.5. Without an active
     * page transform it falls back to super.drawBorder.
     */
    public void _drawBorder(CGraphics2D cgraphics2d)
    {
        if(hasValidPageTransform())
            try
            {
                PAN_CtlRange pan_ctlrange = getEntityBoundingRect();
                getMarkupBean().worldToDevice(pan_ctlrange);
                PAN_CtlPolygon pan_ctlpolygon = getControlPointsFromBoundingBox(pan_ctlrange);
                Transform2D transform2d = cgraphics2d.getTransform();
                cgraphics2d.setTransform(new Transform2D());
                CStroke cstroke = cgraphics2d.getStroke();
                cgraphics2d.setStroke(MarkupStrokes.createStroke(2D));
                cgraphics2d.draw(pan_ctlrange.to2DPolygon(null));
                cgraphics2d.setStroke(cstroke);
                double d = 9D;
                for(int i = 0; i < pan_ctlpolygon.npoints; i++)
                    cgraphics2d.drawRect(pan_ctlpolygon.points[i].x - 0.5D * d, pan_ctlpolygon.points[i].y - 0.5D * d, d, d);

                cgraphics2d.setTransform(transform2d);
            }
            catch(Exception exception) { }
        else
            super.drawBorder(cgraphics2d);
    }

    public final PAN_CtlPolygon[] getEntityAndChildControlPoints()
    {
        return new PAN_CtlPolygon[] { getEntityControlPoints() };
    }

    /**
     * The group's bounds are only the union of its children, so the three bound getters return the
     * same rect.
     */
    public final PAN_CtlRange getEntityBoundingRect()
    {
        return getChildrenBoundingRect();
    }

    public final PAN_CtlRange getBoundingRect()
    {
        return getChildrenBoundingRect();
    }

    public final PAN_CtlRange getEntitiesBoundingRect()
    {
        return getChildrenBoundingRect();
    }

    /**
     * Rescales the children from their current combined rect to the requested one. With no
     * children there is nothing to scale and the call does nothing.
     */
    public final void setEntityBoundingRect(PAN_CtlRange pan_ctlrange)
    {
        if(getChildCount() > 0)
        {
            PAN_CtlRange pan_ctlrange1 = getChildrenBoundingRect();
            scaleChildrenBounds(pan_ctlrange1, pan_ctlrange);
        }
    }

    public final void setBoundingRect(PAN_CtlRange pan_ctlrange)
    {
        if(getChildCount() > 0)
        {
            PAN_CtlRange pan_ctlrange1 = getChildrenBoundingRect();
            scaleChildrenBounds(pan_ctlrange1, pan_ctlrange);
        }
    }

    /**
     * True if at least one child is fireable; the loop checks every child rather than stopping at
     * the first match.
     */
    public boolean isFireable()
    {
        boolean flag = false;
        for(int i = 0; i < getChildCount(); i++)
            if(((MarkupEntityImpl)getChild(i)).isFireable())
                flag = true;

        return flag;
    }

    /**
     * Fires only the first fireable child in index order and returns its result; returns false
     * when no child is fireable.
     */
    public boolean defaultFire()
    {
        for(int i = 0; i < getChildCount(); i++)
        {
            MarkupEntityImpl markupentityimpl = (MarkupEntityImpl)getChild(i);
            if(markupentityimpl.isFireable())
                return markupentityimpl.fire();
        }

        return false;
    }

    /**
     * Runs from the last child down, so a removal does not shift the indices still to be visited.
     * Children that disallow paste are removed, and kept children that are groups are pruned
     * recursively.
     */
    void pruneChildren()
    {
        for(int i = getChildCount() - 1; i >= 0; i--)
        {
            MarkupEntity markupentity = getChild(i);
            MarkupEntityImpl markupentityimpl = (MarkupEntityImpl)markupentity;
            if(!markupentityimpl.isPasteAllowed())
                removeChild(markupentity);
            else
            if(markupentity instanceof MarkupGroup)
                ((MarkupGroup)markupentity).pruneChildren();
        }

    }

    public int getEntityType()
    {
        return 25;
    }

    public String getUDEName()
    {
        return "ude_grop.dll";
    }

    public void read(ConvertedInputStream convertedinputstream)
        throws IOException
    {
    }

    public void write(ConvertedOutputStream convertedoutputstream)
        throws IOException
    {
    }

    /**
     * worldToDevice converts the rect in place; a null rect is returned unchanged.
     */
    public PAN_CtlRange getEntitiesDeviceBoundingRect()
    {
        PAN_CtlRange pan_ctlrange = getEntitiesBoundingRect();
        if(pan_ctlrange != null)
            getMarkupBean().worldToDevice(pan_ctlrange);
        return pan_ctlrange;
    }

    /**
     * Requires both a bean and a page transform that reports itself as transformed.
     */
    private boolean hasValidPageTransform()
    {
        return getMarkupBean() != null && getMarkupBean().getPageTransform().isTransformed();
    }
}
