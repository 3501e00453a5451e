package com.melsanor.jvue3d.gl;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.geom3d.TessellationListener;
import com.melsanor.geom3d.TessellationSink;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;
import javax.media.opengl.glu.GLUtessellator;
import javax.media.opengl.glu.GLUtessellatorCallbackAdapter;

/**
 * This class is a Concrete implementation ofa Tesselator object.
 */
public class TesselatorImpl
    extends GLUtessellatorCallbackAdapter
    implements TessellationSink{
    /**
     * The GLU object.
     */
    private GLU glu = new GLU();
    /**
     * The tesseletor.
     */
    private GLUtessellator tessellator;
    /**
     * An Object that defines the callback interaface on the Client.
     */
    private TessellationListener callback = null;

    /**
     * Consructor.
     * @throws InstantiationException when the Tesselator object does not work.
     */
    public TesselatorImpl() throws InstantiationException {
	// gluNewTess can fail and return null; failing here keeps every later call from working on a
	// missing tessellator.
	tessellator = glu.gluNewTess();
	if(tessellator == null) {
	    throw new InstantiationException("Failed to create Tesseleator object");
	}
	// The same object receives every callback, so begin, vertex, end, combine and error all arrive
	// on this instance and go on to the registered listener.
	glu.gluTessCallback(tessellator, GLU.GLU_TESS_BEGIN, this);
	glu.gluTessCallback(tessellator, GLU.GLU_TESS_VERTEX, this);
	glu.gluTessCallback(tessellator, GLU.GLU_TESS_END, this);
	glu.gluTessCallback(tessellator, GLU.GLU_TESS_COMBINE, this);
	glu.gluTessCallback(tessellator, GLU.GLU_TESS_ERROR, this);
    }

    /*
     * (Non Javadoc)  see com.melsanor.geom3d.TessellationSink interface.
     */
    public void register(TessellationListener listener) {
	// Only one listener is kept; a later call replaces the earlier one, and null silences every
	// callback but combine.
	callback = listener;
    }
    
    /*
     * (Non Javadoc)  see com.melsanor.geom3d.TessellationSink interface.
     */
    public void setEvenOddFill(boolean evenOddFillRule) {
	// Even-odd filling maps to GLU's odd winding rule; otherwise any nonzero winding count counts
	// as inside.
	if(evenOddFillRule) {
	    glu.gluTessProperty(tessellator, GLU.GLU_TESS_WINDING_RULE, GLU.GLU_TESS_WINDING_ODD);
	}
	else {
	    glu.gluTessProperty(tessellator, GLU.GLU_TESS_WINDING_RULE, GLU.GLU_TESS_WINDING_NONZERO);	    
	}
    }

    /*
     * (Non Javadoc)  see com.melsanor.geom3d.TessellationSink interface.
     */
    public void beginPolygon() {
	glu.gluTessBeginPolygon(tessellator, null);
    }

    /*
     * (Non Javadoc)  see com.melsanor.geom3d.TessellationSink interface.
     */
    public void endPolygon() {
	glu.gluTessEndPolygon(tessellator);
    }

    /*
     * (Non Javadoc)  see com.melsanor.geom3d.TessellationSink interface.
     */
    public void beginContour() {
	glu.gluTessBeginContour(tessellator);
    }

    /*
     * (Non Javadoc)  see com.melsanor.geom3d.TessellationSink interface.
     */
    public void endContour() {
	glu.gluTessEndContour(tessellator);
    }

    /*
     * (Non Javadoc)  see com.melsanor.geom3d.TessellationSink interface.
     */
    public void addVertex(PAN_CtlPoint pt, int index) {
	// A fresh array per vertex is needed because GLU keeps the coordinate reference until the
	// polygon ends, so a reused array would change vertices already passed in.
	double[] coordinates = new double[] {pt.x, pt.y, pt.z};
	// The vertex index travels as the per-vertex data and comes back through vertex(Object), which
	// casts it back to Integer.
	glu.gluTessVertex(tessellator, coordinates, 0, new Integer(index));
    }

    /*
     * (Non Javadoc)  see com.melsanor.geom3d.TessellationSink interface.
     */
    public void addNormal(PAN_CtlPoint normal) {
	glu.gluTessNormal(tessellator, normal.x, normal.y, normal.z);
    }

    /*
     * (Non Javadoc)  see com.melsanor.geom3d.TessellationSink interface.
     */
    public void destroy() {
	glu.gluDeleteTess(tessellator);
    }

    /**
     * This class overrides the GLUtesseletor callback beginprimitive
     * method.
     * @param which The primitive.
     */
    public void begin(int which) {
	// translate the GL primitive type to the listener's primitive code
	int primType = -1;
	// The codes are line loop 4, triangles 1, strip 3 and fan 2; any other primitive is sent on as
	// -1.
	switch(which) {
	case GL.GL_LINE_LOOP:
	    primType = 4;
	    break;
	case GL.GL_TRIANGLES:
	    primType = 1;
	    break;
	case GL.GL_TRIANGLE_STRIP:
	    primType = 3;
	    break;
	case GL.GL_TRIANGLE_FAN:
	    primType = 2;
	    break;
	}
	if(callback != null) callback.beginPrimitive(primType);
    }

    /**
     * This method calls when the TesselatorClass is calling vertex.
     * just to receive the idat object.
     */
    public void __vertex(int idata) {
	if(callback != null) callback.vertex(idata);
    }

    /**
     * This class overrides the GLUtesseletor callback vertex
     * method.
     * @param data The vertex object (assumed to be an Integer)
     */
    public void vertex(Object data) {
	// Data is always an Integer, either from addVertex or from combine, so the cast holds for
	// vertices created by this class.
	if(callback != null) callback.vertex(((Integer)data).intValue());
    }

    /**
     * This class overrides the GLUtesseletor callback endPrimitive
     * method.
     */
    public void end() {
	if(callback != null) callback.endPrimitive();
    }

    /**
     * This class overrides the GLUtesseletor callback error for a given
     * error code.
     * @param errorCode The error code.
     */
    public void error(int errorCode) {
	if(callback != null) callback.error(errorCode,
					glu.gluErrorString(errorCode));
    }

    /**
     * This method is called by teh GluTesselator Callback to create a
     * new intersection point Vertex.
     * @param coords   An array of three coordinates to define the new vertex location.
     * @param data     An array of Objects that are used for interpolation at the vertex.
     * @param weight   An array of four weights (summing to 1) used to weight data items
     *                   to determine the contents of outData.
     * @param outData  The array of items in which to store the returned data.
     *                   Fill this array with the single value representing the index of
     *                   the newly created vertex.
     */
    public void combine(double[] coords, Object[] data, float[] weight, Object[] outData) {
	// Only the new position is passed on; data and weight are not used, so the listener decides
	// what the new vertex carries.
	PAN_CtlPoint vertex = new PAN_CtlPoint(coords[0], coords[1], coords[2]);
	// The listener is called without a null check here, so a listener must be registered before a
	// polygon that self-intersects or has overlapping contours is tessellated.
	outData[0] = new Integer(callback.createVertex(vertex));
    }    
}
