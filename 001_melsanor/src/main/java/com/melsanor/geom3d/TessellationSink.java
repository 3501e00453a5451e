package com.melsanor.geom3d;

import com.melsanor.core.PAN_CtlPoint;

/**
 * A stateful mechanism for converting polygons or triangles into triangle strips.
 * @see TessellationListener
 */
public interface TessellationSink
{
    /**
     * Registers a listener.
     * @param listener the listener to be called when each triangle strip is ready.
     */
    void register(TessellationListener listener);
    
    /**
     * Turns on the even-odd fill.
     * @param evenodd even-odd fill.
     */
    void setEvenOddFill(boolean evenodd);
    
    /**
     * Indicates that a new polygon is about to be entered.
     */
    void beginPolygon();
    
    /**
     * Indicates completion of a complete polygon.
     */
    void endPolygon();
    
    /**
     * Indicates that a new contour for this polygon is about to be entered.
     */
    void beginContour();
    
    /**
     * Indicates completion of the current contour.
     */
    void endContour();
    
    /**
     * Adds a vertex.  Must be nested between beginPolygon and endPolygon
     * and between beginContour and endContour.
     * @param pt the point to be added.  If not correctly nested, this
     * operation is undefined.
     * @param index the vertex index.
     */
    void addVertex(PAN_CtlPoint pt, int index);

    /**
     * Adds a normal to the last vertex.
     * @param n the normal.
     */
    void addNormal(PAN_CtlPoint n);

    /**
     * Releases any resources allocated to this tessellator.
     */
    void destroy();

}
