package com.melsanor.meta.attributes;

import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CArea;
import com.melsanor.graphics2d.Graphics2DFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * A region: its bounds and the rectangles it is made of.
 */
public class RegionAttribute implements EmfAttribute {
    private final PAN_Rectangle bounds = new PAN_Rectangle();
    private final List<PAN_Rectangle> rectangles = new ArrayList<PAN_Rectangle>();

    public int getAttributeType() {
        return REGION;
    }

    /**
     * Starts a new region of <code>count</code> rectangles.
     */
    public void setRectangleCount(int count) {
        rectangles.clear();
    }

    public void setBounds(PAN_Rectangle rect) {
        bounds.setRectangle(rect);
    }

    public PAN_Rectangle getBounds() {
        // Returns the internal object, so changing it changes the region.
        return bounds;
    }

    public void addRectangle(PAN_Rectangle rect) {
        // Stored as a copy, so the caller may reuse rect for the next rectangle.
        rectangles.add(new PAN_Rectangle(rect));
    }

    /**
     * @return the area covered by the region: the union of its rectangles, or its bounds when it
     * has none
     */
    public CArea getShape() {
        if (rectangles.isEmpty()) {
            return Graphics2DFactory.createArea(bounds);
        }
        // The first rectangle's area starts the union and the rest are added into that one object.
        CArea area = null;
        for (PAN_Rectangle rect : rectangles) {
            CArea piece = Graphics2DFactory.createArea(rect);
            if (area == null) {
                area = piece;
            } else {
                area.add(piece);
            }
        }
        return area;
    }
}
