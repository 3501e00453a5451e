/*
 * Contract for an object that designs and manages one UDE entity. It reports its name and whether
 * it handles move and edit, takes its entity spec and graphic attributes, and exposes its UDESpec.
 * It draws onto a CGraphics2D for a MarkupBean, answers hit and range tests, keeps a bounding
 * rectangle and control points, and reads and writes itself through the converted stream types.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;

import java.io.IOException;

public interface UDEDesigner
{
    public String getName();

    public boolean handlesMove();

    public boolean handlesEdit();

    public void initEntity(MarkupEntitySpec spec);

    public void setGraphicAttributes(MarkupGraphicSpec graphicSpec);

    public void setEntitySpec(MarkupEntitySpec entitySpec);

    public UDESpec getUDESpec();

    public void deleteEntity();

    public UDEDesigner copyEntity();

    public void draw(MarkupBean markupBean, CGraphics2D pg2d);

    public boolean isXorable();

    public boolean isReached(PAN_CtlRange ctlRange);

    public boolean isHit(PAN_CtlPoint ctlPoint);

    public boolean hasRectangularShape();

    public boolean hasSquareShape();

    public PAN_CtlRange getBoundingRect();

    public void setBoundingRect(PAN_CtlRange boundingRect);

    public PAN_CtlPolygon getControlPoints();

    public void setControlPoints(PAN_CtlPolygon poly);

    public boolean edit();

    public boolean fire();

    public void read(ConvertedInputStream in) throws IOException;

    public void write(ConvertedOutputStream out) throws IOException;
}
