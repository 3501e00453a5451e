package com.melsanor.core;

import java.io.Serializable;

/**
 * This Class stores the Bounding Box for a text object.
 */
public class Pan2DTextBBox extends Pan2DRectangle implements Pan2DGeometry, Serializable {
    static final long serialVersionUID = -8983955812248186365L;

    /**
     * Starts at -1 until setLayerIndex is called; no other code here changes it.
     */
    private int m_layerIndex = -1;


    public Pan2DTextBBox() {
        super();
    }

    public int getGeometryType() {
        // Fixed type code for text bounding boxes; callers that switch on geometry type depend on
        // this exact value.
        return 64;
    }

    public boolean isFilled() { return false; }

    /**
     * A text bounding box never reports a point as contained.
     */
    public boolean contains(PAN_CtlPoint point) {
        // Always false, so point picking never selects a text box even when the point lies inside
        // the rectangle.
        return (false);
    }

    /**
     * Return the number of geometries which are used to define this
     * geometry.
     *
     * @return Number of bounding geometries
     */
    public int getNumBoundingGeometries() {
        return 0;
    }

    /**
     * Get the bounding geometry with the given index; there are none.
     */
    public Pan2DGeometry getBoundingGeometry(int index, Pan2DGeometryPool buf) {
        // Always null, which matches the count of zero from getNumBoundingGeometries.
        return null;
    }

    public void accept(Pan2DGeometryVisitor visitor) {
        visitor.visitTextBBox(this);
    }
    
    public void setLayerIndex(int layerIndex) {
       m_layerIndex = layerIndex; 
    } 

    public int getLayerIndex() {
        return m_layerIndex;
    } 

}
