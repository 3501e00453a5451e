package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Line;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.markupbean.dialogs.MeasureDialog;

import java.awt.Color;
import java.io.IOException;

/**
 * Class implementing a 3D Distance Markup entities.
 */
class Markup3DDistance extends MarkupMeasure implements PolylineEditor {

    /**
     * Index of the point that anchors the value text; the six-point polygon is complete only once
     * npoints exceeds this, so most methods compare against it to tell a finished distance from
     * one still being created.
     */
    private int insertionIndex = 5;

    /** Set to 1 when the value text was hit, 0 otherwise. */
    private int lastHit = -1;

    /** Array containing the two end-points type. */
    private short[] ptsType = {2, 2};

    /** Offset vector stored together with the end-points types. */
    private PAN_CtlPoint delta = new PAN_CtlPoint();

    /** The position where the point is snapped to the line */
    private PAN_CtlPoint snapPoint = new PAN_CtlPoint();

    /**
     * True when the value-text leader has been snapped by computeSnap; drawing, control points and
     * moves then use snapPoint instead of point 2.
     */
    private boolean isSnapped = false;

    /**
     * autoFinish stays false in every constructor, so creation ends through endPoint or
     * endMovePoint rather than after the second click.
     */
    public Markup3DDistance() {
        /** Distance should not automatically finish after two points are entered */
        super();
        autoFinish = false;
    }

    /**
     * Copies the snap state so the copy draws its leader from the same snapped position as the
     * source.
     */
    public Markup3DDistance(Markup3DDistance dist) {
        super(dist);
        lastHit = dist.lastHit;
        autoFinish = false;
        isSnapped = dist.isSnapped;
        snapPoint.setPoint(dist.snapPoint);
    }

    /**
     * The spec is applied before autoFinish is set, so a Distance3DSpec restores index, hit,
     * types, delta and snap state too.
     */
    public Markup3DDistance(MarkupEntitySpec spec) {
        setEntitySpec(spec);
        autoFinish = false;
    } 
    
    public MarkupEntityImpl copyEntity() {
        return new Markup3DDistance(this);
    }
    
    /**
     * A 3D distance is always drawn with line type 0, even when the spec asks for dashes.
     */
    public void initEntity() {
        if (isDashed()) {
            spec.setLineType(0);
        }
    }
    
    /**
     * Sets the entity's specification (i.e., points, attributes, etc).
     *
     * @param spec the entity specification.
     */
    public void setEntitySpec(MarkupEntitySpec spec) {
        // Fields are only replaced for a Distance3DSpec; any other spec leaves the current snap
        // and point-type values in place.
        super.setEntitySpec(spec);
        if (spec instanceof Distance3DSpec) {
            Distance3DSpec dist3DSpec = (Distance3DSpec)spec;
            insertionIndex = dist3DSpec.getInsertionIndex();
            lastHit = dist3DSpec.getLastHit();
            ptsType = dist3DSpec.getPtsType();
            delta = dist3DSpec.getDelta();
            snapPoint = dist3DSpec.getSnapPoint();
            isSnapped = dist3DSpec.getIsSnapped();
        }
    }
    
    public MarkupEntitySpec getFullEntitySpec() {
        // Wraps the measure spec so the distance-specific fields survive a
        // getFullEntitySpec/setEntitySpec round trip.
        Distance3DSpec dist3dSpec = new Distance3DSpec((MeasureSpec)super.getFullEntitySpec());
        dist3dSpec.setInsertionIndex(insertionIndex);
        dist3dSpec.setLastHit(lastHit);
        dist3dSpec.setPtsType(ptsType);
        dist3dSpec.setDelta(delta);
        dist3dSpec.setSnapPoint(snapPoint);
        dist3dSpec.setIsSnapped(isSnapped);
        return dist3dSpec;
    }

    /**
     * Sets the entity's bounding rectangle, in WORLD coordinates.
     * @param range the new bounding rectangle, or {@code null} to prevent
     * modification of an entity.
     */
    public void setEntityBoundingRect(PAN_CtlRange range) {
        if (range == null) return;
        PAN_CtlRange bnds = getEntityBoundingRect();
        // An empty or missing current bound would give a zero or NaN scale factor in resizePoints,
        // so nothing is changed.
        if (bnds == null || bnds.isEmpty() || polygon == null) return;
        resizePoints(range, bnds);
    }

    /**
     * This function resizes the points of line and text to fit in the new
     * bounding rectangle
     * @param newRange a PAN_CtlRange representing the new size
     * @param range a PAN_CtlRange representing the old size
     */
    protected void resizePoints(PAN_CtlRange newRange, PAN_CtlRange range) {
        // The new size is applied as a single uniform factor around point 0. For example, a width
        // going from 10 to 20 and a height going from 10 to 15 give factors 2 and 1.5, so z
        // becomes 2 and points 2 and 5 move twice as far from point 0.
        PAN_CtlPoint factor = new PAN_CtlPoint();
        factor.x = newRange.getWidth() / range.getWidth();
        factor.y = newRange.getHeight() / range.getHeight();
        // A zero old width or height divided by zero gives NaN; the resize is then dropped.
        if (Double.isNaN(factor.x) || Double.isNaN(factor.y)) return;
        // Clamping keeps a collapse to zero size from putting every point onto point 0, where
        // normalize would have no direction.
        if (Math.abs(factor.x) < 0.0001) factor.x = 0.0001;
        if (Math.abs(factor.y) < 0.0001) factor.y = 0.0001;
        factor.z = Math.max(factor.x, factor.y);
        // Point 2 is made relative to point 0, rescaled along its own direction, then shifted
        // back. The end-points 0 and 1 are not moved.
        polygon.points[2].offset(polygon.points[0]);
        double l = polygon.points[2].norm();
        polygon.points[2].normalize().scale(l*factor.z);
        polygon.points[2].translate(polygon.points[0]);
        polygon.points[5].offset(polygon.points[0]);
        l = polygon.points[5].norm();
        polygon.points[5].normalize().scale(l*factor.z);
        polygon.points[5].translate(polygon.points[0]);
        PAN_CtlRange bounds = valueText.getEntityBoundingRect();
        bounds.scale(factor.z);
        valueText.setEntityBoundingRect(bounds);
        // Resets the font after the text bounds are scaled, so the text size follows the new box.
        setFont(valueText.getFont());
        // Recomputes points 3 and 4 from the moved point 2. Any earlier snap no longer matches, so
        // it is cleared.
        updateGeometry();
        isSnapped = false;
        polygon.bounds = null;
    }

    /**
     * Returns the device bounding rectangle for all entities in this collection of entities.
     *
     * @return  A single bounding rectangle containing all entities in the
     * collection, in DEVICE coordinates.
     * @see #getEntitiesBoundingRect()
     * @see #getEntityDeviceBoundingRect()
     */
    public PAN_CtlRange getEntitiesDeviceBoundingRect() {
        return getEntityDeviceBoundingRect();
    }

    /**
     * Returns the bounding rectangle for this entity. The bounding rectangle is in DEVICE
     * coordinates.
     * @return device bounding rectangle for the entity.
     * @see #getEntityBoundingRect
     */
    public PAN_CtlRange getEntityDeviceBoundingRect() {
        PAN_CtlRange bnds = null;
        // Points are collected in world space first and converted to device space in one step.
        if (polygon.npoints > 1) {
            bnds = new PAN_CtlRange(polygon.points[0], polygon.points[0]);
            for (int i = 1; i < polygon.npoints; i++) {
                bnds.add(polygon.points[i]);
            }
        }
        if (bnds != null) {
            getMarkupBean().getPageTransform().applyFirst(bnds);
        }

        if (valueText != null) {
            PAN_CtlRange bnds2 = valueText.getEntityDeviceBoundingRect();
            if (bnds2 != null) {
                if (bnds == null) {
                    bnds = bnds2;
                } else {
                    bnds.add(bnds2);
                }
            }
            // The symbol box is merged only when there is value text.
            if (hasSymbol()) {
                bnds2 = symbolText.getEntityDeviceBoundingRect();
                if (bnds2 != null) {
                    bnds.add(bnds2);
                }
            }
        }
        return bnds;
    }

    /**
     * Returns the bounding rectangle for this entity.
     * @return bounding rectangle for this entity, in WORLD coordinates.
     */
    public PAN_CtlRange getEntitiesBoundingRect() {
        return getEntityBoundingRect();
    }

    /**
     * Returns the bounding rectangle for this entity.
     * @return bounding rectangle for this entity, in WORLD coordinates.
     */
    public PAN_CtlRange getEntityBoundingRect() {
        PAN_CtlRange bnds = getEntityDeviceBoundingRect();
        if (bnds != null) {
            getMarkupBean().deviceToWorld(bnds);
        }
        return bnds;
    }

    /**
     * Returns the designated control point for the entity. Points are stored in
     * the polygon's <CODE>PAN_CtlPolygon</CODE> object, in WORLD coordinates
     * @return the polygon storing the entity's control paoint.
     */
    public PAN_CtlPolygon getEntityControlPoints() {
        // Moves the value text to point 5 first, so the four box corners match what is drawn.
        syncValuePoint();
        // Control point layout: 0-3 are the corners of the text and symbol box, 4 is the leader
        // start (snap point or point 2), and 5 is the text anchor.
        PAN_CtlPolygon edit = new PAN_CtlPolygon(6);
        if (valueText != null) {
            PAN_Rectangle bnds = valueText.getDeviceTextRect();
            if (hasSymbol()) {
                bnds.add(symbolText.getDeviceTextRect());
            }
            edit.addPoint(bnds.getMinX(), bnds.getMinY());
            edit.addPoint(bnds.getMaxX(), bnds.getMinY());
            edit.addPoint(bnds.getMaxX(), bnds.getMaxY());
            edit.addPoint(bnds.getMinX(), bnds.getMaxY());
        }
        // Only the box corners are in device space and need converting; points 4 and 5 are added
        // after the conversion because they are already world points.
        getMarkupBean().getPageTransform().applySecond(edit);
        if (isSnapped) {
            edit.addPoint(snapPoint);
        } else {
            edit.addPoint(polygon.points[2]);
        }
        edit.addPoint(polygon.points[5]);
        return edit;
    }

    /**
     * Sets the entity's control point at the prescribed index to the given
     * point, specified in WORLD coordinates.
     * @param edit A polygon object containing the control points for the entity, in WORLD
     * coordinates.
     * @param hitIndex the index of the control points being set.
     */
    public void setEntityControlPoints(PAN_CtlPolygon edit, int hitIndex) {
        switch (hitIndex) {
            case 0:
            case 1:
            case 2:
            case 3: {
                PAN_CtlPolygon p = new PAN_CtlPolygon();
                // Pairs the dragged corner with the opposite one, as the index plus 2 modulo 4;
                // dragging corner 3, for example, keeps corner 1 fixed.
                int idx = hitIndex+2;
                if (idx > 3) idx -= 4;
                p.addPoint(edit.points[hitIndex]);
                p.addPoint(edit.points[idx]);
                getMarkupBean().projectTo2D(p);
                valueText.setBoundingRect(p.getBounds());
                setFont(valueText.getFont());
                break;
            }
            default: {
                // Point 0 of this offset becomes the drag vector, taken from the current control
                // points to the edited ones.
                PAN_CtlPolygon poly = getControlPoints();
                poly.points[0].offset(edit.points[0]);
                // When the text was last hit, only the anchor moves. Its device depth is forced to
                // that of point 2, so the text stays in the plane of the dimension line, and then
                // a snap is tried.
                if (lastHit == 1) {
                    polygon.points[insertionIndex].setPoint(edit.points[5]);
                    PAN_CtlPoint v = new PAN_CtlPoint(polygon.points[2]);
                    v = transformPoint(v, v);
                    double tmp = v.z;
                    v.setPoint(polygon.points[insertionIndex]);
                    v = transformPoint(v, v);
                    v.z = tmp;
                    polygon.points[insertionIndex].setPoint(inverseTransformPoint(v, v));
                    computeSnap();
                } else if (isSnapped) {
                    snapPoint.offset(poly.points[0]);
                    polygon.points[2].offset(poly.points[0]);
                    polygon.points[5].offset(poly.points[0]);
                } else {
                    polygon.points[2].setPoint(edit.points[4]);;
                    polygon.points[insertionIndex].setPoint(edit.points[5]);;
                }
                break;
            }
        }
        // Points 3 and 4 always follow from points 0, 1 and 2, so they are rebuilt after any edit.
        updateGeometry();
    }

    public void addPoint(PAN_CtlPoint p) {
        addPoint(p, 2, 0);
    }
    
    /**
     * Adds a new point to a new distance entity that is being created. Continues creation
     * until the two end-points of the distance entity are set.
     * @param point the new end-point.
     * @param snapType the type of the end-point; a type of 1 skips the check
     * against existing distance entities.
     * @param baseIndex not used by this entity.
     * @see com.melsanor.markupbean.MarkupMeasure#addPoint
     */
    public void addPoint(PAN_CtlPoint point, int snapType, int baseIndex) {
        // Once all six points exist, a further click only completes creation.
        if (polygon.npoints > insertionIndex) {
            notifyCreationSucceeded();
            return;
        }
        CGraphics2D g = getCreationGraphics();
        try {
            // Snap type 1 bypasses the duplicate and coincident-point checks in isPointAllowed.
            if ((snapType == 1) || isPointAllowed(point)) {
                // The shape is drawn before and after the change; both calls surround the point
                // update so the old and new states are drawn in turn.
                drawShape(g);
                // Only the two real end-points record a type; ptsType has exactly two slots.
                if (polygon.npoints < 2) {
                    ptsType[polygon.npoints] = (short)snapType;
                }
                polygon.addPoint(point);
                if (polygon.npoints > 1) {
                    // Completes the six-point representation: the midpoint,
                    // both end-points again and the midpoint for the value text.
                    PAN_CtlPoint org = polygon.points[0];
                    // The midpoint is (point + org) * 0.5. Ends (0,0,0) and (4,2,0), for example,
                    // give (2,1,0) for both point 2 and point 5.
                    PAN_CtlPoint v = new PAN_CtlPoint(point).translate(org).scale(0.5);
                    polygon.addPoint(v);
                    polygon.addPoint(point);
                    polygon.addPoint(org);
                    polygon.addPoint(v);
                }
                drawShape(g);
            }
        } finally {
            g.dispose();
        }
    }

    /**
     * Moves the end-point to a desired location uring creation of the distance
     * entity.
     * @param p the point where the mouse is located.
     * @param buttonNum number for the button that triggered the operation
     * (e.g., right or left button).
     * @return {@code true} if the operation was successful.
     * @see MarkupEntity#movePoint
     */
    public boolean movePoint(PAN_CtlPoint p, int buttonNum) {
        boolean moved = false;
        CGraphics2D g = getCreationGraphics();
        try {
            // Before creation is complete the point is not moved, and false is returned.
            if (polygon.npoints > insertionIndex) {
                drawShape(g);
                // While dragging, the dimension line offset and the text anchor move together.
                polygon.points[2].setPoint(p);
                polygon.points[insertionIndex].setPoint(p);
                updateGeometry();
                moved = true;
            }
            drawShape(g);
        } finally {
            g.dispose();
        }
        return moved;
    }

    /**
     * Notifies the entity that the user has stopped moving the point to a new
     * location. This method is called when the user stops the movement of a
     * point and sets a new location for a control point that was being edited.
     * @param p the point where the mouse is located.
     * @param buttonNumber number for the button that triggered the operation
     *        ( eg right or left button ).
     * @return <code>true</code> if the operation was successful.
     */
    public boolean endMovePoint(PAN_CtlPoint p, int buttonNumber) {
        //if entity has a valid number of points...
        if ( polygon.npoints > insertionIndex) {
            updateGeometry();
            notifyCreationSucceeded();
            return true;
        }
        return false;
    }

    /**
     * Notifies the entity that the operation of setting a control point
     * was cancelled.
     */
    public boolean cancelPoint(PAN_CtlPoint p, int buttonNumber) {
        // Button 2 returns the bean to mode 'S' and keeps the entity; any other button aborts
        // creation.
        if (buttonNumber == 2) {
            getMarkupBean().setActionMode('S');
        } else {
            notifyCreationAborted();
        }
        return false;
    }

    /**
     * Finishes the editing of the entity when all its points are set;
     * otherwise switches the bean back to action mode 'A'.
     */
    public void endPoint(PAN_CtlPoint p) {
        if (polygon.npoints > insertionIndex) {
            endMovePoint(p, 0);
        } else {
            getMarkupBean().setActionMode('A');
        }
    }

    /**
     * Draws the dsitance entity using the specified graphics
     * context.
     * @param g the device context.
     */
    public void drawShape(CGraphics2D g) {
        // An incomplete entity shows only a white handle at its first point.
        if (polygon.npoints > insertionIndex) {
            PAN_Rectangle textBounds = null;
            PAN_CtlPoint p = new PAN_CtlPoint(polygon.points[0]);
            drawHandle(g, p, true);
            p.setPoint(polygon.points[1]);
            drawHandle(g, p, true);
            final PAN_CtlPoint[] pts = polygon.points;
            PAN_CtlPolygon tmpPoly = new PAN_CtlPolygon(2);
            tmpPoly.npoints = 0;
            if (valueText != null) {
                valueText.setFont(getFont());
                syncValuePoint();
                textBounds = valueText.computeTextBounds();
                // A negative page height flips the y axis, so the text box is shifted down by its
                // own height to stay under the text.
                if (getMarkupBean().getPageSize().height() < 0) {
                    textBounds.setY(textBounds.getY()+textBounds.getHeight());
                }
                if (hasSymbol()) {
                    symbolText.setFont(getFont());
                    textBounds.add(symbolText.computeTextBounds());
                }
                tmpPoly.npoints = 0;
                // The leader runs from the snap point or point 2 to the text anchor; textBounds is
                // passed to drawPolyline with it.
                if (isSnapped) {
                    tmpPoly.addPoint(snapPoint);
                } else {
                    tmpPoly.addPoint(pts[2]);
                }
                tmpPoly.addPoint(pts[5]);
                getMarkupBean().projectTo2D(tmpPoly);
                g.drawPolyline(tmpPoly, textBounds, false, false);

                drawRectangle(g, textBounds);
                valueText.drawShape(g);
                if (hasSymbol()) {
                    symbolText.drawShape(g);
                }
            }
            tmpPoly.npoints = 0;
            tmpPoly.addPoint(pts[0]);
            tmpPoly.addPoint(pts[4]);

            // placeArrowHead pulls the end of each extension line back by 5 device units toward
            // its start before it is projected.
            placeArrowHead(tmpPoly);
            getMarkupBean().projectTo2D(tmpPoly);
            g.drawPolyline(tmpPoly, textBounds, false, false);

            tmpPoly.npoints = 0;
            tmpPoly.addPoint(pts[1]);
            tmpPoly.addPoint(pts[3]);

            placeArrowHead(tmpPoly);
            getMarkupBean().projectTo2D(tmpPoly);
            g.drawPolyline(tmpPoly, textBounds, false, false);
            tmpPoly.npoints = 0;
            tmpPoly.addPoint(pts[3]);
            tmpPoly.addPoint(pts[4]);

            getMarkupBean().projectTo2D(tmpPoly);
            // Only the dimension line between points 3 and 4 is drawn with arrowheads, sized from
            // the line width.
            g.drawPolyline(tmpPoly, textBounds, true, true,
                    getArrowSize(g, getEntitySpec(), getEntityLineWidth()));
        } else if (polygon.npoints > 0){
            Color tmp = g.getColor();
            g.setPaintMode();
            g.setColor(Color.white);
            drawHandle(g, new PAN_CtlPoint(polygon.points[0]), true);
            g.setColor(tmp);
        }
    }

    /**
     * Returns the rectangle that defines the bounds of a
     * control point.
     * @param point the location of the control point.
     * @return the rectangle that defines the bounds of the specified control
     * point.
     */
    protected final PAN_Rectangle createPointRectangle(PAN_CtlPoint point) {
        // The half-size is 3 device units, converted to world units so handles keep a fixed
        // on-screen size at any zoom.
        double tol = 3;    // device tolerance
        PAN_Rectangle rect =
            new PAN_Rectangle(-tol, -tol, 2.0*tol, 2.0*tol);
        getMarkupBean().deviceToWorld(rect);
        rect.translate(point.x-rect.getCenterX(),
            point.y-rect.getCenterY());
        return rect;
    }

    protected void notifyCreationSucceeded() {
        // The unit is taken from the bean's Countable when one exists, before the measure text is
        // formatted.
        Countable counter = getMarkupBean().getCountable();
        if (counter != null) {
            setUnit(counter.count());
        }
        if (valueText != null) {
            // The text can only be measured once both end-points exist.
            if (polygon.npoints > 1) {
                refreshText();
                syncValuePoint();
            }
        }
        // The symbol defaults to the last one chosen in the dialog, which is stored under the same
        // option key.
        setSymbol(getMarkupBean().getProfile().getString("Markup Options", "3DDistanceSelectedSymbol", null));
        getMarkupBean().entityCreationSucceeded();
    }

    /**
     * Returns the rectangle that defines the bounds of a
     * handle rectangle.
     * @param point the location of the handle rectangle.
     * @return the rectangle that defines the bounds of the specified handle
     * rectangle.
     */
    protected final PAN_Rectangle createHandleRectangle(PAN_CtlPoint point) {
        // The half-size grows with the line width but is never less than 2. A width of 4, for
        // example, gives 0.5*4+1 = 3.
        double tol = Math.max(2.0, 0.5*getEntityLineWidth() + 1.0);
        PAN_Rectangle rect =
            new PAN_Rectangle(-tol, -tol, 2.0*tol, 2.0*tol);
        rect.translate(point.x-rect.getCenterX(),
            point.y-rect.getCenterY());
        return rect;
    }

    /**
     * Checks whether or not the distance entity is currently reached by
     * the specified point. This method is used to determine whether
     * or not an action should take place on the entity (e.g., selecting a point
     * or clicking the mouse).
     *
     * @param p the point where the user clicked the mouse, in WORLD coordinates.
     * @return {@code true} if the entity has been reached; {@code false} otherwise.
     */
    public boolean isEntityHit(PAN_CtlPoint p) {
        PAN_CtlPoint v = new PAN_CtlPoint(p);
        // Hits are tested in device space. lastHit is reset to 0 here and set to 1 only for a hit
        // on the text or symbol; setEntityControlPoints relies on that value.
        PAN_Rectangle region = createHandleRectangle(transformPoint(v, v));
        lastHit = 0;
        syncValuePoint();
        if ((valueText != null && valueText.getDeviceTextRect().intersects(region)) ||
            (symbolText != null && symbolText.getDeviceTextRect().intersects(region))) {
            lastHit = 1;
            return true;
        }
        return intersectsMeasure(region);
    }

    public boolean isEntityReached(PAN_CtlRange rect) {
        // Converts the caller's range in place to device space.
        getMarkupBean().getPageTransform().applyFirst(rect);
        PAN_Rectangle region = rangeToRectangle(rect);
        if ((valueText != null && valueText.getDeviceTextRect().intersects(region))
            || (symbolText != null && symbolText.getDeviceTextRect().intersects(region))) {
            return true;
        }
        return intersectsMeasure(region);
    }

    protected double getMeasuredValue() {
        double dist = 0.0;
        // Distance is the length from point 0 to point 1; it is 0 until the second point is added.
        if (polygon != null && (polygon.npoints > 2)) {
            PAN_CtlPoint v = new PAN_CtlPoint(polygon.points[1]);
            dist = v.offset(polygon.points[0]).norm();
        }
        return dist;
    }

    protected PAN_CtlPoint getAnchorPoint() {
        PAN_CtlPoint v = new PAN_CtlPoint();
        if (polygon != null && polygon.npoints > insertionIndex) {
            v.setPoint(polygon.points[insertionIndex]);
            v = transformPoint(v, v);
            getMarkupBean().deviceToWorld(v);
        }
        return v;
    }

    /**
     * Indicates whether the distance markup entity is fireable.
     * @return {@code true}.
     */
    public boolean isFireable() {
        return true;
    }

    protected boolean showDialog() {
        MeasureDialog dialog = new MeasureDialog(getParentFrame(), isArea());
        dialog.setIntegralDigits(getIntegralDigitsNumber());
        dialog.setFractionalDigits(getDigitsNumber());
        dialog.setUnit(getUnit());
        dialog.setValueText(getMeasureString());
        dialog.setSelectedFont(getFont());
        dialog.setOwner(getMarkupBean().getGraphicsSource());
        dialog.setDisplaysUnit(isDisplayUnit());

        String[] symbols = getSymbols("SymbolList");
        if (symbols != null) {
            dialog.setSymbols(symbols);
        }
        dialog.setSymbol(getSymbol());

        dialog.setLocked(isReadOnly());
        dialog.show();
        if (dialog.getResult() && !isReadOnly()) {
            setFont(dialog.getSelectedFont());
            setUnit(dialog.getUnit());
            setDefaultUnit(dialog.getUnit());
            setDisplayUnit(dialog.isDisplaysUnit());
            String str = dialog.getEnteredText();
            // The unit name is appended to the shown text; read does the same, because the stored
            // text excludes it.
            if (isDisplayUnit()) {
                str = str + " " + getUnitName();
            }
            valueText.setText(str);
            setSymbol(dialog.getSymbol());
            getMarkupBean().getProfile().addString("Markup Options",
                "3DDistanceSelectedSymbol", dialog.getSymbol());

        }  // end of if ( dialogue on 3D measure is OK )
        return dialog.getResult();
    }

    /**
     * Returns the library name for this measure markup entity.
     * @return a {@code String}.
     */
    public String getUDEName() {
        return "ude_ldim.dll";
    }

    /**
     * Reads a distance markup entity from the given input stream.
     * @param stream the input stream to read from.
     * @throws IOException if an error occured on the input stream.
     */
    public void read(ConvertedInputStream stream) throws IOException {
        int flags = readHeader(stream);
        readMeasure(stream);
        readMeasureUnit(stream, flags);
        readPointsTypes(stream);
        // Flag 0x20 marks a stored symbol and matches writeMeasureHeader.
        if ((flags & 0x20) != 0) readMeasureSymbol(stream, flags);
        if (isDisplayUnit()) {
            String str = valueText.getText();
            str += " " + getUnitName();
            valueText.setText(str);
        }
    }

    /**
     * Writes the distance markup entity to the given output stream.
     * @param stream the output stream to write to.
     * @throws IOException if an error occured on the ouput stream.
     */
    public void write(ConvertedOutputStream stream) throws IOException {
        writeMeasureHeader(stream);
        writeMeasure(stream);
        stream.writeShort(unit);
        writePointsTypes(stream);
        if (hasSymbol()) writeMeasureSymbol(stream);
    }

    /**
     * Reads the measure entity's points from the given input stream.
     * @param stream the stream to read from.
     * @throws IOException if an error occured on the input stream.
     */
    public void readMeasure(ConvertedInputStream stream) throws IOException {
        // The stored points are followed by the value text position,
        // which becomes the last point of the polygon.
        int npoints = stream.readShort();
        // The stored points are followed by the value text position, which becomes the last point
        // of the polygon.
        for (int i = 0; i < npoints; i++) {
            polygon.addPoint(stream.readPoint());
        }
        polygon.addPoint(valueText.getInsertionPoint());
    }

    /**
     * Writes the measure entity's points to the given output stream.
     * @param stream the stream to write to.
     * @throws IOException if an error occured on the output stream.
     */
    public void writeMeasure(ConvertedOutputStream stream) throws IOException {
        PAN_CtlPolygon poly = polygon;
        // The last point (the text anchor) is not written in the point list; writeMeasureHeader
        // stores it separately and readMeasure restores it.
        final int npts = poly.npoints - 1;
        stream.writeShort(npts);
        for (int i = 0; i < npts; i++) {
            stream.writePoint(poly.points[i]);
        }
    }

    /**
     * Reads the control points type information.
     * @param stream the input stream to read data from.
     * @throws IOException if an error occured on the input stream.
     */
    public void readPointsTypes(ConvertedInputStream stream) throws IOException {
        // The order is delta, then the two point types; writePointsTypes must keep the same order.
        delta = stream.readPoint();
        ptsType[0] = stream.readShort();
        ptsType[1] = stream.readShort();
    }

    /**
     * Writes the control points type information.
     * @param stream the output stream to write data to.
     * @throws IOException if an error occured on the output stream.
     */
    public void writePointsTypes(ConvertedOutputStream stream) throws IOException {
        stream.writePoint(delta);;
        stream.writeShort(ptsType[0]);
        stream.writeShort(ptsType[1]);
    }

    /**
     * Reads the distance entity's flags from the given input stream.
     * @param stream the stream to read from.
     * @return a bitmap containing the flags.
     * @throws IOException if an error occured on the input stream.
     */
    protected int readHeader(ConvertedInputStream stream) throws IOException {
        int flags = stream.readInt();
        setDisplayUnit((flags & 0x02) != 0);
        // The value text must exist before the font, position and text are read into it.
        if (valueText == null) createTexts();
        readFont(stream);
        valueText.setInsertionPoint(stream.readPoint());
        valueText.setText(readString(stream));
        refreshText();
        return flags;
    }

    /**
     * Writes the distance entity's flags to the given output stream.
     *
     * @param stream the output stream to write to.
     * @throws IOException if an error occured on the input stream.
     */
    public void writeMeasureHeader(ConvertedOutputStream stream) throws IOException {
        // Bit 0x01 is always set; 0x02 marks a displayed unit and 0x20 a stored symbol.
        int flags = 0x01;
        if (isDisplayUnit()) flags |= 0x02;
        if (hasSymbol()) flags |= 0x20;
        stream.writeInt(flags);
        writeFont(stream);
        stream.writePoint(polygon.points[5]);
        writeString(stream, getMeasureString());
    }

    /**
     * Update geometry for a point which was inserted
     */
    private boolean updateGeometry() {
        boolean altered = false;
        // Point 2 sets the perpendicular offset of the dimension line; points 3 and 4 are the
        // end-points shifted by (point 2 - midpoint). With ends (0,0,0) and (4,0,0) and point 2 at
        // (2,3,0), for example, the offset is (0,3,0), so point 3 is (4,3,0) and point 4 is
        // (0,3,0).
        if (polygon != null && polygon.npoints >= insertionIndex) {
            PAN_CtlPoint p0 = polygon.points[0];
            PAN_CtlPoint p1 = polygon.points[1];
            PAN_CtlPoint p2 = polygon.points[2];
            PAN_CtlPoint mid = new PAN_CtlPoint(p1).translate(p0).scale(0.5);
            polygon.points[3].setPoint(p1.x + (p2.x - mid.x),
                p1.y + (p2.y - mid.y),
                p1.z + (p2.z - mid.z));
            polygon.points[4].setPoint(p0.x + (p2.x - mid.x),
                p0.y + (p2.y - mid.y),
                p0.z + (p2.z - mid.z));
            altered = true;
        }
        return altered;
    }

    /**
     * Changes tmpPoly.points[1] in place: it moves 5 device units toward points[0] and is then
     * converted back to world space.
     */
    private void placeArrowHead(PAN_CtlPolygon tmpPoly) {
        PAN_CtlPoint tail = new PAN_CtlPoint(tmpPoly.points[0]);
        PAN_CtlPoint head = tmpPoly.points[1];
        PAN_CtlPoint pt = transformPoint(tail, tail);
        PAN_CtlPoint v = transformPoint(head, head);
        pt.offset(v).normalize();
        pt.scale(-5);
        v.translate(pt);
        inverseTransformPoint(v, v);
    }

    private void syncValuePoint() {
        if (valueText != null) {
            // Point 5 goes through device space and deviceToWorld to reach the coordinate space
            // the text uses.
            PAN_CtlPoint v = new PAN_CtlPoint(polygon.points[5]);
            v = transformPoint(v, v);
            getMarkupBean().deviceToWorld(v);
            valueText.setInsertionPoint(v);
            refreshText();
        }
    }

    private boolean intersectsMeasure(PAN_Rectangle region) {
        PAN_Line tmpLine = new PAN_Line();
        // Works on a copy, so converting to device space leaves the entity's points unchanged.
        PAN_CtlPolygon poly = new PAN_CtlPolygon(polygon);
        getMarkupBean().getPageTransform().applyFirst(poly);
        tmpLine.setLine(poly.points[0], poly.points[4]);
        if (region.intersectsLine(tmpLine)) return true;
        tmpLine.setLine(poly.points[1], poly.points[3]);
        if (region.intersectsLine(tmpLine)) return true;
        tmpLine.setLine(poly.points[3], poly.points[4]);
        if (region.intersectsLine(tmpLine)) return true;
        tmpLine.setLine(poly.points[2], poly.points[5]);
        if (region.intersectsLine(tmpLine)) return true;
        return false;
    }

    /**
     * Transforms the given control point from page/drawing space to
     * a viewport/device coordinates.
     * @param src control point to transform.
     * @param dst destination control point
     * @return transformed control point
     */
    private PAN_CtlPoint transformPoint(PAN_CtlPoint src, PAN_CtlPoint dst) {
        return getMarkupBean().getPageTransform().transformFirst(src, dst);
    }

    /**
     * Transforms the given control point from viewport/device to
     * world/page coordinates.
     * @param src control point to transform.
     * @param dst destination control point
     * @return transformed control point
     */
    private PAN_CtlPoint inverseTransformPoint(PAN_CtlPoint src, PAN_CtlPoint dst) {
        return getMarkupBean().getPageTransform().transformSecond(src, dst);
    }

    private void drawHandle(CGraphics2D g, PAN_CtlPoint p, boolean filled) {
        if (filled) {
            if (getMarkupBean().getViewVolume() == null
                || !getMarkupBean().getViewVolume().contains(p)) return;
        }
        getMarkupBean().projectTo2D(p);
        PAN_Rectangle r = createPointRectangle(p);
        g.fillRect(r.getMinX(), r.getMinY(), r.getWidth(), r.getHeight());
    }

    private boolean isPointAllowed(PAN_CtlPoint p) {
        int npts = polygon.npoints;
        if (npts <= 0) return true;
        if (p.equals(polygon.points[0])) return false;

        // Rejects a distance that coincides with one previously created
        // on the active layer.
        MarkupEntity[] entities = ((MarkupLayerImpl)getMarkupBean().getActiveMarkup().getActiveLayer()).getEntities();
        for (int i = 0; i < entities.length; i++) {
            if (entities[i] instanceof Markup3DDistance) {
                Markup3DDistance other = (Markup3DDistance)entities[i];
                if (other.matchesSegment(polygon.points[0], p)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean matchesSegment(PAN_CtlPoint p0, PAN_CtlPoint p1) {
        boolean match = false;
        if (polygon.npoints > 1) {
            if (polygon.points[0].equals(p0) && polygon.points[1].equals(p1)) {
                match = true;
            }
            if (polygon.points[0].equals(p1) && polygon.points[1].equals(p0)) {
                match = true;
            }
        }
        return match;
    }

    private void computeSnap() {
        PAN_CtlPoint p1 = transformPoint(polygon.points[5], null);
        PAN_CtlPoint p2 = transformPoint(polygon.points[2], null);
        PAN_CtlPoint p3 = transformPoint(polygon.points[3], null);
        p1.z = 0.0;
        p2.z = 0.0;
        p3.z = 0.0;

        // The angle at point 2 between the leader to the text and the line to point 3 is measured
        // in the 2D view, with depth dropped. The dot product is clamped so rounding cannot push
        // acos out of its domain.
        p1.offset(p2).normalize();
        p3.offset(p2).normalize();
        double dotProduct = p1.dot(p3);
        double angle = Math.acos((dotProduct > 1.0 ? 1.0 : (dotProduct < -1.0 ? -1.0 : dotProduct)));
        boolean snapNeeded = false;
        // Within 0.05 rad of point 3's direction the leader snaps to point 3; 3.0915926535897933
        // is π minus 0.05, so a leader near the opposite direction snaps to point 4. An angle of
        // exactly 0 or π does not snap.
        if ((angle > 0.0) && (angle < 0.05)) {
            snapPoint = new PAN_CtlPoint(polygon.points[3]);
            snapNeeded = true;
        } else if ((angle > 3.0915926535897933) && (angle < Math.PI)) {
            snapPoint = new PAN_CtlPoint(polygon.points[4]);
            snapNeeded = true;
        }
        if (snapNeeded) {
            // The anchor keeps its distance from point 2 but is turned onto the snapped direction.
            // If that distance is shorter than the offset to point 3, the snap point moves to the
            // anchor.
            PAN_CtlPoint tmpPt = new PAN_CtlPoint(polygon.points[5]).offset(polygon.points[2]);
            double length = tmpPt.norm();
            tmpPt.setPoint(polygon.points[3]);
            tmpPt.offset(polygon.points[2]);
            double originalLength = tmpPt.norm();
            polygon.points[insertionIndex].setPoint(snapPoint);
            polygon.points[insertionIndex].offset(polygon.points[2]);
            polygon.points[insertionIndex].normalize().scale(length);
            polygon.points[insertionIndex].translate(polygon.points[2]);
            if (length < originalLength) {
                snapPoint.setPoint(polygon.points[insertionIndex]);
            }
        }
        isSnapped = snapNeeded;
    }
}
