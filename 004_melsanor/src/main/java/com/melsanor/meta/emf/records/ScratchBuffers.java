/*
 * Holds one instance each of a point, three rectangles, a polygon, a path and a transform, and
 * returns the same object on every call. Records constructed from one ScratchBuffers therefore
 * share these objects. Reading a record overwrites what an earlier record left there, so a
 * record's geometry stays valid only until the next sharing record is read.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGeneralPath;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.graphics2d.Transform2D;

final class ScratchBuffers
{
    private PAN_CtlPoint point = new PAN_CtlPoint();
    private PAN_Rectangle bounds = new PAN_Rectangle();
    private PAN_Rectangle frame = new PAN_Rectangle();
    private PAN_Rectangle clipRect = new PAN_Rectangle();
    private PAN_CtlPolygon polygon = new PAN_CtlPolygon();
    private CGeneralPath path = Graphics2DFactory.createGeneralPath(1);
    private Transform2D transform = new Transform2D();
    
    
    PAN_CtlPoint getPoint()
    {
        return point;
    }
    
    PAN_Rectangle getBounds()
    {
        return bounds;
    }
    
    PAN_Rectangle getFrame()
    {
        return frame;
    }
    
    PAN_Rectangle getClipRect()
    {
        return clipRect;
    }
    
    PAN_CtlPolygon getPolygon()
    {
        return polygon;
    }
    
    CGeneralPath getPath()
    {
        return path;
    }
    
    Transform2D getTransform()
    {
        return transform;
    }
}
