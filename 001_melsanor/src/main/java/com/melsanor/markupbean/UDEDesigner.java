/*
 * Contract for a designer object behind a user-defined markup entity. The designer takes its spec
 * and graphic attributes and draws itself into a CGraphics2D. It answers hit tests against a point
 * or a range, exposes its bounding rectangle and control points, can be copied or deleted, and
 * reads and writes itself on converted streams.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;

import java.io.IOException;

/**
 * A <code>UDEDesigner</code> specifies the interface
 * for the object extended markup beans.
 *
 */

public interface UDEDesigner
{
    /**
     * returns the type name of extension
     */
    String   getName();

    boolean  handlesMove();
    boolean  handlesEdit();

    public void initEntity(MarkupEntitySpec markup_spec);

    public void setGraphicAttributes(MarkupGraphicSpec gas);

    public void setEntitySpec(MarkupEntitySpec entity_spec);

    /**
     * return the spec used for this Designer
     */
    public UDESpec getUDESpec();

    public void deleteEntity();

    public UDEDesigner copyEntity();

    public void draw(MarkupBean mb, CGraphics2D c2d );

    public boolean isXorable();

    /**
     * isReached tests against a control range, isHit against a single control point.
     */
    public boolean isReached(PAN_CtlRange ctl_range);
    public boolean isHit(PAN_CtlPoint ctl_point);

    public boolean hasRectangularShape();
    public boolean hasSquareShape();
    public PAN_CtlRange getBoundingRect();

    public void setBoundingRect(PAN_CtlRange range);

    public PAN_CtlPolygon getControlPoints(); 
     
    public void setControlPoints(PAN_CtlPolygon ctl_pg);

    public boolean fire();

    public void read(ConvertedInputStream cis) throws IOException;

    public void write(ConvertedOutputStream cos) throws IOException;
}
