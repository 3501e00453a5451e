package com.melsanor.meta.attributes;

import com.melsanor.core.PAN_Rectangle;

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
        return bounds;
    }

    public void addRectangle(PAN_Rectangle rect) {
        rectangles.add(new PAN_Rectangle(rect));
    }

    public List<PAN_Rectangle> getRectangles() {
        return rectangles;
    }
}
