package com.melsanor.geom3d;

import com.melsanor.core.PAN_CtlPoint;

/**
 * Receives the triangle strips, fans and triangle lists a TessellationSink produces.
 * @see TessellationSink#register
 */
public interface TessellationListener
{
    /**
     * Starts a primitive of the given type (GL triangles, triangle fan or triangle strip).
     */
    void beginPrimitive(int type);

    /**
     * Adds the vertex with the given index to the current primitive.
     */
    void vertex(int index);

    /**
     * Ends the current primitive.
     */
    void endPrimitive();

    /**
     * Reports a tessellation error.
     */
    void error(int code, String message);

    /**
     * Adds a vertex that the tessellator created where contours cross; returns its index.
     */
    int createVertex(PAN_CtlPoint point);
}
