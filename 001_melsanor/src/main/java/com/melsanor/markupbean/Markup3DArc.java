/*
 * Implements a measurement markup for a circular or elliptical arc in 3D that shows a radius, a
 * diameter or an area value as text with an optional symbol. The arc lives in a polygon: point 3
 * is the centre, points 0 and 2 give the start and end directions, and the point at insertionIndex
 * anchors the text. Creation runs through addPoint, movePoint and endMovePoint until that anchor
 * exists. computeArcFromPoints or computeAngles then derive the axes and angles, which drawing,
 * hit testing, measuring and the binary read/write methods all share. readHeader must run before
 * readMeasure, because the anchor is taken from the text insertion point that readHeader loads.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.markupbean.dialogs.MeasureDialog;
import com.melsanor.util.Maths;
import com.melsanor.util.Messages;

import java.awt.Color;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

class Markup3DArc extends MarkupMeasure implements PolylineEditor {
    /**
     * Index of the text anchor point in the polygon; once the point count exceeds it, the arc
     * counts as complete everywhere in this class.
     */
    private int insertionIndex = 4;

    /**
     * Selects the measured quantity: 0 is radius, 1 is diameter and 2 is area, as the
     * isRadiusType, isDiameterType and isAreaType tests define.
     */
    private int displayType = 0;

    /**
     * 1 means the four-click-plus-two-axes elliptic creation path; 0 means the arc is built from
     * three clicked points on a circle.
     */
    private short isElliptic = 0;

    /**
     * Length of the major axis, kept so majorAxis can be normalised and rescaled without losing
     * its length.
     */
    private double radius = 1.0d;

    /**
     * Minor-to-major axis length ratio; circles built from three points always get 1.
     */
    private double ratio = 1.0d;

    private PAN_CtlPoint normal = null;

    private PAN_CtlPoint majorAxis = null;

    private PAN_CtlPoint minorAxis = null;

    /**
     * Start and end are in radians, measured from the major axis toward the minor axis.
     */
    private double startAngle = 0.0d;

    private double endAngle = 0.0d;

    /**
     * Default symbols applied in notifyCreationSucceeded when no symbol list or saved selection
     * exists.
     */
    private static char radiusSymbol = 'R';

    private static char diameterSymbol = '\u00d8';

    public Markup3DArc() {
        autoFinish = false;
    }

    /**
     * The axis vectors are duplicated into new PAN_CtlPoint instances rather than shared, so
     * editing the copy cannot move the original's axes.
     */
    public Markup3DArc(Markup3DArc other) {
        super(other);
        autoFinish = false;
        isElliptic = other.isElliptic;
        displayType = other.displayType;
        startAngle = other.startAngle;
        endAngle = other.endAngle;
        radius = other.radius;
        ratio = other.ratio;
        if (other.normal != null)
            normal = new PAN_CtlPoint(other.normal);
        if (other.majorAxis != null)
            majorAxis = new PAN_CtlPoint(other.majorAxis);
        if (other.minorAxis != null)
            minorAxis = new PAN_CtlPoint(other.minorAxis);
    }

    /**
     * autoFinish is set after setEntitySpec, so the spec cannot leave it enabled.
     */
    public Markup3DArc(MarkupEntitySpec markupEntitySpec) {
        setEntitySpec(markupEntitySpec);
        autoFinish = false;
    }

    public MarkupEntityImpl copyEntity() {
        return new Markup3DArc(this);
    }

    /**
     * A spec that is not an Arc3DSpec updates only the inherited state and leaves every arc field
     * as it was.
     */
    public void setEntitySpec(MarkupEntitySpec spec) {
        super.setEntitySpec(spec);
        if (spec instanceof Arc3DSpec) {
            Arc3DSpec arc3DSpec = (Arc3DSpec) spec;
            insertionIndex = arc3DSpec.getInsertionIndex();
            isElliptic = arc3DSpec.getIsElliptic();
            displayType = arc3DSpec.getDisplayType();
            radius = arc3DSpec.getRadius();
            ratio = arc3DSpec.getRatio();
            majorAxis = arc3DSpec.getMajorAxis();
            minorAxis = arc3DSpec.getMinorAxis();
            startAngle = arc3DSpec.getStartAngle();
            endAngle = arc3DSpec.getEndAngle();
            normal = arc3DSpec.getNormal();
        }
    }

    /**
     * Wraps the superclass measure spec in an Arc3DSpec carrying every arc field, the same set
     * that setEntitySpec reads back.
     */
    public MarkupEntitySpec getFullEntitySpec() {
        Arc3DSpec spec = new Arc3DSpec(
                (MeasureSpec) super.getFullEntitySpec());
        spec.setInsertionIndex(insertionIndex);
        spec.setIsElliptic(isElliptic);
        spec.setDisplayType(displayType);
        spec.setRadius(radius);
        spec.setRatio(ratio);
        spec.setMajorAxis(majorAxis);
        spec.setMinorAxis(minorAxis);
        spec.setStartAngle(startAngle);
        spec.setEndAngle(endAngle);
        spec.setNormal(normal);
        return spec;
    }

    /**
     * Nothing is resized when there is no new size, no usable current bounds or no polygon,
     * because resizePoints divides by the old width and height.
     */
    public void setEntityBoundingRect(PAN_CtlRange newSize) {
        if (newSize == null)
            return;
        PAN_CtlRange oldSize = getEntityBoundingRect();
        if (oldSize == null || oldSize.isEmpty() || polygon == null)
            return;
        resizePoints(newSize, oldSize);
    }

    /**
     * Only the text anchor moves: its distance from point 1 is scaled by the larger axis factor,
     * and its direction stays the same. Example: old size 100x50 and new size 200x75 give scale.x
     * 2, scale.y 1.5 and scale.z 2, so an anchor 10 units from point 1 ends up 20 units away, and
     * the text bounds double.
     */
    protected void resizePoints(PAN_CtlRange newSize, PAN_CtlRange oldSize) {
        PAN_CtlPoint scale = new PAN_CtlPoint();
        scale.x = newSize.getWidth() / oldSize.getWidth();
        scale.y = newSize.getHeight() / oldSize.getHeight();
        // A 0/0 ratio from a degenerate old size yields NaN, and the resize is abandoned.
        if (Double.isNaN(scale.x) || Double.isNaN(scale.y))
            return;
        // Ratios smaller than 1.0E-4 in magnitude are replaced with 1.0E-4, so the anchor never
        // collapses onto point 1.
        if (Math.abs(scale.x) < 1.0E-4D)
            scale.x = 1.0E-4D;
        if (Math.abs(scale.y) < 1.0E-4D)
            scale.y = 1.0E-4D;
        scale.z = Math.max(scale.x, scale.y);
        polygon.points[insertionIndex].offset(polygon.points[1]);
        double radius = polygon.points[insertionIndex].norm();
        polygon.points[insertionIndex].normalize().scale(radius * scale.z);
        polygon.points[insertionIndex].translate(polygon.points[1]);
        // Clears the cached polygon bounds so they are recomputed from the moved anchor.
        polygon.bounds = null;
        PAN_CtlRange range = valueText.getEntityBoundingRect();
        range.scale(scale.z);
        valueText.setEntityBoundingRect(range);
        // Re-applies the text's font so the markup's font follows the text's new scaled size.
        setFont(valueText.getFont());
    }

    public PAN_CtlRange getEntitiesDeviceBoundingRect() {
        return getEntityDeviceBoundingRect();
    }

    /**
     * Joins all polygon points, mapped by the first page transform, with the value text and symbol
     * device bounds. Returns null when there is at most one point and no text bounds.
     */
    public PAN_CtlRange getEntityDeviceBoundingRect() {
        PAN_CtlRange bounds = null;
        if (polygon.npoints > 1) {
            bounds = new PAN_CtlRange(polygon.points[0], polygon.points[0]);
            for (int i = 1; i < polygon.npoints; i++)
                bounds.add(polygon.points[i]);
        }
        if (bounds != null)
            getMarkupBean().getPageTransform().applyFirst(bounds);
        if (valueText != null) {
            PAN_CtlRange textEntityBounds = valueText
                    .getEntityDeviceBoundingRect();
            if (textEntityBounds != null) {
                if (hasSymbol())
                    textEntityBounds.add(symbolText
                            .getEntityDeviceBoundingRect());
                if (bounds == null) {
                    bounds = textEntityBounds;
                } else {
                    bounds.add(textEntityBounds);
                }
            }
        }
        return bounds;
    }

    public PAN_CtlRange getEntitiesBoundingRect() {
        return getEntityBoundingRect();
    }

    /**
     * The same device bounds converted back to world coordinates.
     */
    public PAN_CtlRange getEntityBoundingRect() {
        PAN_CtlRange bounds = getEntityDeviceBoundingRect();
        if (bounds != null)
            getMarkupBean().deviceToWorld(bounds);
        return bounds;
    }

    /**
     * With value text present, the first four handles are the text rectangle corners in the order
     * min/min, max/min, max/max, min/max. The text anchor comes after them, so it sits at index 4,
     * which matches insertionIndex.
     */
    public PAN_CtlPolygon getEntityControlPoints() {
        PAN_CtlPolygon controlPoints = new PAN_CtlPolygon(5);
        if (valueText != null) {
            PAN_Rectangle rect = valueText.getDeviceTextRect();
            if (hasSymbol())
                rect.add(symbolText.getDeviceTextRect());
            controlPoints.addPoint(rect.getMinX(), rect.getMinY());
            controlPoints.addPoint(rect.getMaxX(), rect.getMinY());
            controlPoints.addPoint(rect.getMaxX(), rect.getMaxY());
            controlPoints.addPoint(rect.getMinX(), rect.getMaxY());
        }
        // The anchor is added after this transform, so the second page transform reaches only the
        // text corners.
        getMarkupBean().getPageTransform().applySecond(controlPoints);
        controlPoints.addPoint(polygon.points[insertionIndex]);
        return controlPoints;
    }

    /**
     * Corner indices 0 to 3 resize the text box against the opposite corner. Any other index drags
     * the text anchor.
     */
    public void setEntityControlPoints(PAN_CtlPolygon controlPoints,
            int editingIndex) {
        switch (editingIndex) {
        case 0:
        case 1:
        case 2:
        case 3:
            PAN_CtlPolygon pts = new PAN_CtlPolygon();
            // The opposite corner is (index + 2) mod 4; for example, editing corner 3 gives 5,
            // which wraps to 1.
            int cornerPoint = editingIndex + 2;
            if (cornerPoint > 3)
                cornerPoint -= 4;
            pts.addPoint(controlPoints.points[editingIndex]);
            pts.addPoint(controlPoints.points[cornerPoint]);
            getMarkupBean().projectTo2D(pts);
            // When a symbol is shown, the value text gets only its share of the new width.
            // Example: text 60 wide and symbol 20 wide give a ratio of 0.75, so a 100-wide box
            // gives the text 75.
            if (hasSymbol()) {
                PAN_Rectangle textBounds = new PAN_Rectangle(valueText
                        .getBoundingRect());
                PAN_Rectangle symbolBounds = new PAN_Rectangle(symbolText
                        .getBoundingRect());
                double textRatio = textBounds.getWidth()
                        / (textBounds.getWidth() + symbolBounds.getWidth());
                PAN_Rectangle rect = pts.getBounds();
                valueText.setBoundingRect(new PAN_CtlRange(new PAN_Rectangle(
                        rect.getX(), rect.getY(), rect.getWidth() * textRatio,
                        rect.getHeight())));
            } else {
                valueText.setBoundingRect(pts.getBounds());
            }
            setFont(valueText.getFont());
            break;
        default:
            this.polygon.points[insertionIndex]
                    .setPoint(controlPoints.points[insertionIndex]);
            // Reads the depth of point 1 after the page transform. The dragged anchor is forced to
            // that depth before the inverse transform, so it stays at point 1's depth and does not
            // drift along the view direction.
            PAN_CtlPoint initialPoint = new PAN_CtlPoint(this.polygon.points[1]);
            PAN_CtlPoint center = transformPoint(initialPoint, initialPoint);
            double transformRatio = center.z;
            center.setPoint(this.polygon.points[insertionIndex]);
            PAN_CtlPoint transformedPointZ = transformPoint(center, center);
            transformedPointZ.z = transformRatio;
            this.polygon.points[insertionIndex]
                    .setPoint(inverseTransformPoint(transformedPointZ,
                            transformedPointZ));
            break;
        }
    }

    public void addPoint(PAN_CtlPoint location) {
        addPoint(location, 1, isElliptic);
    }

    /**
     * Once the anchor exists, any further click just completes creation. The shape is drawn on the
     * creation graphics before and after each change.
     */
    public void addPoint(PAN_CtlPoint location, int modifiers, int elliptic) {
        if (polygon.npoints > insertionIndex) {
            notifyCreationSucceeded();
            return;
        }
        CGraphics2D gc = getCreationGraphics();
        try {
            isElliptic = (short) elliptic;
            // In circle mode, clicking exactly on an existing point is ignored.
            if (isElliptic == 0 && !isNewPoint(location))
                return;
            drawShape(gc);
            if (isElliptic == 1) {
                // Elliptic mode takes four points, then a major-axis click, then a minor-axis
                // click. The second axis click sets the plane normal, appends a copy of point 1 as
                // the text anchor and computes the angles.
                switch (polygon.npoints) {
                case 0:
                case 1:
                case 2:
                case 3:
                    polygon.addPoint(location);
                    break;
                case 4:
                    if (majorAxis == null) {
                        majorAxis = new PAN_CtlPoint(location);
                        radius = majorAxis.norm();
                        break;
                    }
                    if (minorAxis == null) {
                        minorAxis = new PAN_CtlPoint(location);
                        // ratio is the minor-axis length divided by the major-axis length recorded
                        // on the previous click.
                        ratio = minorAxis.norm() / radius;
                    }
                    normal = majorAxis.cross(minorAxis).normalize();
                    polygon.addPoint(polygon.points[1]);
                    computeAngles();
                    break;
                }
            } else {
                polygon.addPoint(location);
                // The third circle click makes the arc: the centre becomes point 3 and a copy of
                // point 1 becomes the anchor. If no centre is returned, all clicks are discarded
                // and creation starts over.
                if (polygon.npoints == 3) {
                    PAN_CtlPoint center = Maths
                            .computeCircleCenter(polygon.points, null);
                    if (center == null) {
                        polygon.npoints = 0;
                    } else {
                        polygon.addPoint(center);
                        polygon.addPoint(polygon.points[1]);
                        computeArcFromPoints();
                    }
                }
            }
            drawShape(gc);
        } finally {
            gc.dispose();
        }
    }

    /**
     * Elliptic arcs cannot be moved until they are complete. In circle mode, once enough points
     * exist, the move drags the anchor and reports true.
     */
    public boolean movePoint(PAN_CtlPoint location, int modifiers) {
        if (polygon.npoints <= insertionIndex && isElliptic != 0)
            return false;
        boolean valid = false;
        CGraphics2D gc = getCreationGraphics();
        try {
            if (polygon.npoints >= insertionIndex) {
                drawShape(gc);
                polygon.points[insertionIndex].setPoint(location);
                valid = true;
            }
            drawShape(gc);
        } finally {
            gc.dispose();
        }
        return valid;
    }

    /**
     * Succeeds only when the arc is complete; an incomplete arc returns false and creation
     * continues.
     */
    public boolean endMovePoint(PAN_CtlPoint location, int modifiers) {
        if (polygon.npoints <= insertionIndex)
            return false;
        notifyCreationSucceeded();
        return true;
    }

    /**
     * Mode 2 switches the bean to action mode 'S'; every other mode aborts creation. The result is
     * always false.
     */
    public boolean cancelPoint(PAN_CtlPoint location, int cancelMode) {
        if (cancelMode == 2)
            getMarkupBean().setActionMode('S');
        else
            notifyCreationAborted();
        return false;
    }

    /**
     * An incomplete arc only switches the bean to action mode 'A' and is not finished.
     */
    public void endPoint(PAN_CtlPoint location) {
        if (polygon.npoints > insertionIndex)
            endMovePoint(location, 0);
        else
            getMarkupBean().setActionMode('A');
    }

    /**
     * A complete arc draws handles at start, end and centre, then the sampled arc. It then draws a
     * leader from the arc's middle sample to the text anchor, and a radius or diameter line with
     * arrows. Before completion, circle mode shows only the clicked points as white handles.
     */
    public void drawShape(CGraphics2D gc) {
        if (polygon.npoints > insertionIndex) {
            PAN_Rectangle textClearance = null;
            Object symbolClearance = null;
            PAN_CtlPoint p = new PAN_CtlPoint(polygon.points[0]);
            drawHandle(gc, p);
            p.setPoint(polygon.points[2]);
            drawHandle(gc, p);
            p.setPoint(polygon.points[3]);
            drawHandle(gc, p);
            PAN_CtlPolygon pts = new PAN_CtlPolygon();
            Enumeration arcPoints = getArcPoints();
            pts.npoints = 0;
            while (arcPoints.hasMoreElements())
                pts.addPoint((PAN_CtlPoint) arcPoints.nextElement());
            // The middle sample is taken before projection, so later segments start from the 3D
            // arc midpoint.
            PAN_CtlPoint textPoint = new PAN_CtlPoint(
                    pts.points[pts.npoints / 2]);
            getMarkupBean().projectTo2D(pts);
            gc.drawPolyline(pts, textClearance, false, false);
            pts.npoints = 0;
            PAN_CtlPoint[] measurePoints = this.polygon.points;
            if (valueText != null) {
                valueText.setFont(getFont());
                updateTextPosition();
                textClearance = valueText.computeTextBounds();
                if (hasSymbol())
                    textClearance.add(symbolText.computeTextBounds());
                // With a transformed page of negative height, the clearance box's y is moved down
                // by its own height, so it lines up with the flipped y axis.
                if (getMarkupBean().getPageTransform().isTransformed()
                        && getMarkupBean().getPageSize().height() < 0.0D) {
                    double y = textClearance.getY();
                    double height = textClearance.getHeight();
                    textClearance.setY(y + height);
                }
                pts.npoints = 0;
                pts.addPoint(textPoint);
                pts.addPoint(measurePoints[insertionIndex]);
                getMarkupBean().projectTo2D(pts);
                gc.drawPolyline(pts, textClearance, false, false);
                drawRectangle(gc, textClearance);
                valueText.drawShape(gc);
                if (hasSymbol())
                    symbolText.drawShape(gc);
            }
            if (isAreaType()
                    && !this.polygon.points[2].equals(this.polygon.points[0])) {
                pts.addPoint(this.polygon.points[2]);
                pts.addPoint(this.polygon.points[0]);
            }
            if (isRadiusType()) {
                pts.npoints = 0;
                pts.addPoint(textPoint);
                pts.addPoint(measurePoints[3]);
                getMarkupBean().projectTo2D(pts);
                gc
                        .drawPolyline(
                                pts,
                                textClearance,
                                true,
                                false,
                                getArrowSize(gc, getEntitySpec(),
                                        getEntityLineWidth()));
            }
            // The diameter line runs from the arc midpoint through the centre to the mirrored
            // point. Example: midpoint (10,0) and centre (0,0) give a virtual end of (-10,0).
            if (isDiameterType()) {
                pts.npoints = 0;
                pts.addPoint(textPoint);
                pts.addPoint(measurePoints[3]);
                PAN_CtlPoint virtualPoint = new PAN_CtlPoint(measurePoints[3]);
                virtualPoint.translate(measurePoints[3].x - textPoint.x,
                        measurePoints[3].y - textPoint.y);
                pts.addPoint(virtualPoint);
                getMarkupBean().projectTo2D(pts);
                gc
                        .drawPolyline(
                                pts,
                                textClearance,
                                true,
                                true,
                                getArrowSize(gc, getEntitySpec(),
                                        getEntityLineWidth()));
            }
        } else if (isElliptic == 0) {
            Color currentColor = gc.getColor();
            gc.setPaintMode();
            gc.setColor(Color.white);
            PAN_CtlPoint p = new PAN_CtlPoint();
            for (int i = 0; i < polygon.npoints; i++) {
                p.setPoint(polygon.points[i]);
                drawHandle(gc, p);
            }
            gc.setColor(currentColor);
        }
    }

    /**
     * Handles are drawn only on a transformed page whose view volume contains the point. p is
     * projected in place, so callers pass a scratch copy.
     */
    private void drawHandle(CGraphics2D gc, PAN_CtlPoint p) {
        if (!getMarkupBean().getPageTransform().isTransformed()
                || getMarkupBean().getViewVolume() == null
                || !getMarkupBean().getViewVolume().contains(p))
            return;
        // A 3-unit device half-size is converted to world units, so the handle keeps a constant
        // on-screen size.
        double handleSize = 3.0D;
        PAN_Rectangle rect = new PAN_Rectangle(-handleSize, -handleSize,
                2.0D * handleSize, 2.0D * handleSize);
        getMarkupBean().deviceToWorld(rect);
        getMarkupBean().projectTo2D(p);
        rect.translate(p.x - rect.getCenterX(), p.y - rect.getCenterY());
        gc.fillRect(rect.getMinX(), rect.getMinY(), rect.getWidth(), rect
                .getHeight());
    }

    /**
     * Takes the unit from the bean's counter when one exists. On a complete arc with text, it also
     * refreshes and places the text. If no symbol list is configured, it picks a symbol: the saved
     * profile selection first, otherwise R for radius or Ø for diameter. Area arcs get no default
     * symbol.
     */
    protected void notifyCreationSucceeded() {
        Countable counter = getMarkupBean().getCountable();
        if (counter != null)
            setUnit(counter.count());
        if (valueText != null && polygon.npoints > insertionIndex) {
            refreshText();
            updateTextPosition();
            String[] symbols = getSymbols("ArcSymbolList");
            if (symbols == null || symbols.length == 0) {
                String selectedSymbol = getMarkupBean().getProfile().getString(
                        "Markup Options", "ArcSelectedSymbol", null);
                if (selectedSymbol != null) {
                    setSymbol(selectedSymbol);
                } else if (isRadiusType()) {
                    setSymbol(new StringBuffer().append("").append(
                            radiusSymbol).toString());
                } else if (isDiameterType()) {
                    setSymbol(new StringBuffer().append("").append(
                            diameterSymbol).toString());
                }
            }
        }
        getMarkupBean().entityCreationSucceeded();
    }

    /**
     * The anchor goes through the first page transform and then back to world coordinates before
     * it becomes the text insertion point; the symbol is repositioned after the text.
     */
    private void updateTextPosition() {
        if (valueText != null) {
            PAN_CtlPoint location = new PAN_CtlPoint(
                    polygon.points[insertionIndex]);
            PAN_CtlPoint result = transformPoint(location, location);
            getMarkupBean().deviceToWorld(result);
            valueText.setInsertionPoint(result);
            positionSymbol();
        }
    }

    /**
     * The half-size grows with line width and is never below 2; for example, line width 4 gives 3,
     * a 6x6 box centred on the location.
     */
    protected final PAN_Rectangle createHandleRectangle(PAN_CtlPoint location) {
        double handleSize = Math.max(2.0D, 0.5D * getEntityLineWidth() + 1.0D);
        PAN_Rectangle rect = new PAN_Rectangle(-handleSize, -handleSize,
                2.0D * handleSize, 2.0D * handleSize);
        rect.translate(location.x - rect.getCenterX(), location.y
                - rect.getCenterY());
        return rect;
    }

    /**
     * The location is transformed to device space and tested first against the text, then the
     * symbol, then the arc's lines. updateTextPosition runs first so the text rectangle is
     * current.
     */
    public boolean isEntityHit(PAN_CtlPoint location) {
        PAN_CtlPoint p = new PAN_CtlPoint(location);
        PAN_Rectangle rect = createHandleRectangle(transformPoint(p, p));
        updateTextPosition();
        if (valueText != null && valueText.getDeviceTextRect().intersects(rect))
            return true;
        if (symbolText != null && symbolText.getDeviceTextRect().intersects(rect))
            return true;
        return intersectsArcBorder(rect);
    }

    /**
     * The query range is copied before the transform, so the caller's range stays unchanged.
     */
    public boolean isEntityReached(PAN_CtlRange rectangle) {
        PAN_CtlRange rect = new PAN_CtlRange(rectangle);
        getMarkupBean().getPageTransform().applyFirst(rect);
        PAN_Rectangle deviceRect = rangeToRectangle(rect);
        if (valueText != null && valueText.getDeviceTextRect().intersects(deviceRect))
            return true;
        if (symbolText != null
                && symbolText.getDeviceTextRect().intersects(deviceRect))
            return true;
        return intersectsArcBorder(deviceRect);
    }

    public boolean isFireable() {
        return true;
    }

    /**
     * The dialog variant follows the display type. Confirmed changes to a writable markup update
     * font, unit, unit display, text and symbol, and the chosen symbol is saved to the profile for
     * later arcs.
     */
    public final boolean showDialog() {
        MeasureDialog dialog = null;
        if (isAreaType())
            dialog = new MeasureDialog(getParentFrame(), true, "AREA");
        else if (isRadiusType())
            dialog = new MeasureDialog(getParentFrame(), "RADIUS");
        else if (isDiameterType())
            dialog = new MeasureDialog(getParentFrame(), "DIAMETER");
        dialog.setIntegralDigits(getIntegralDigitsNumber());
        dialog.setFractionalDigits(getDigitsNumber());
        dialog.centerOnComponent(getMarkupBean().getGraphicsSource());
        dialog.setUnit(getUnit());
        dialog.setValueText(getMeasureString());
        dialog.setSelectedFont(getFont());
        dialog.setDisplaysUnit(isDisplayUnit());
        String symbolNames[] = getSymbols("ArcSymbolList");
        if (symbolNames != null)
            dialog.setSymbols(symbolNames);
        dialog.setSymbol(getSymbol());
        dialog.setLocked(isReadOnly());
        dialog.show();
        if (dialog.getResult() && !isReadOnly()) {
            setFont(dialog.getSelectedFont());
            setUnit(dialog.getUnit());
            setDefaultUnit(dialog.getUnit());
            setDisplayUnit(dialog.isDisplaysUnit());
            String text = dialog.getEnteredText();
            if (isDisplayUnit())
                text = new StringBuffer().append(text).append(" ").append(
                        getUnitSuffix(isAreaType())).toString();
            valueText.setText(text);
            setSymbol(dialog.getSymbol());
            getMarkupBean().getProfile().addString("Markup Options",
                    "ArcSelectedSymbol", dialog.getSymbol());
        }
        return dialog.getResult();
    }

    /**
     * Measures the major-axis length, divided component-wise by the model scale when that is not
     * 1. Example: axis (3,4) at scale (2,2) becomes (1.5,2), length 2.5. Radius returns this
     * length, diameter doubles it, and area passes it to Maths.getArcArea.
     */
    protected double getMeasuredValue() {
        double res = majorAxis.norm();
        if (getScale().x != 1.0D || getScale().y != 1.0D) {
            PAN_CtlPoint modelScale = new PAN_CtlPoint(1.0D / getScale().x,
                    1.0D / getScale().y);
            res = new PAN_CtlPoint(majorAxis).scale(modelScale).norm();
        }
        if (isRadiusType()) {
            return res;
        } else if (isDiameterType()) {
            return res * 2.0D;
        } else if (isAreaType()) {
            double _startAngle = startAngle;
            // Moves the start down by a full turn so the parameter range increases. For example,
            // start 5.5 and end 1.0 give a start of about -0.783.
            if (_startAngle > endAngle)
                _startAngle -= 6.283185307179586D;
            double factor = Maths.getArcArea(res, ratio, true, Maths
                    .angleToArcParameter(_startAngle, ratio), Maths
                    .angleToArcParameter(endAngle, ratio), true);
            return factor;
        }
        return 0.0D;
    }

    /**
     * Returns the origin until the arc is complete; after that it returns the anchor in world
     * coordinates.
     */
    protected PAN_CtlPoint getAnchorPoint() {
        PAN_CtlPoint pt = new PAN_CtlPoint();
        if (polygon != null && polygon.npoints > insertionIndex) {
            pt.setPoint(polygon.points[insertionIndex]);
            pt = transformPoint(pt, pt);
            getMarkupBean().deviceToWorld(pt);
        }
        return pt;
    }

    /**
     * Hit testing covers the segment from point 1 to the centre, the segment from point 1 to the
     * text anchor, and the sampled arc, all mapped by the first page transform.
     */
    private boolean intersectsArcBorder(PAN_Rectangle rect) {
        PAN_CtlPolygon pts = new PAN_CtlPolygon();
        pts.addPoint(this.polygon.points[1]);
        pts.addPoint(this.polygon.points[3]);
        getMarkupBean().getPageTransform().applyFirst(pts);
        if (pts.intersectsBorder(rect, false))
            return true;
        pts.npoints = 0;
        pts.addPoint(this.polygon.points[1]);
        pts.addPoint(this.polygon.points[4]);
        getMarkupBean().getPageTransform().applyFirst(pts);
        if (pts.intersectsBorder(rect, false))
            return true;
        pts.npoints = 0;
        Enumeration arcPoints = getArcPoints();
        while (arcPoints.hasMoreElements())
            pts.addPoint((PAN_CtlPoint) arcPoints.nextElement());
        getMarkupBean().getPageTransform().applyFirst(pts);
        return pts.intersectsBorder(rect, false);
    }

    private PAN_CtlPoint transformPoint(PAN_CtlPoint pt, PAN_CtlPoint ptOut) {
        return getMarkupBean().getPageTransform().transformFirst(pt, ptOut);
    }

    private PAN_CtlPoint inverseTransformPoint(PAN_CtlPoint pt,
            PAN_CtlPoint ptOut) {
        return getMarkupBean().getPageTransform().transformSecond(pt, ptOut);
    }

    /**
     * Needs both axes set, so it is only valid once the arc has been computed.
     */
    private Enumeration getArcPoints() {
        // sampled in steps of 5 degrees
        return Maths.getArcPoints(polygon.points[3], majorAxis, minorAxis,
                startAngle, endAngle, 0.08726646259971647D);
    }

    public String getUDEName() {
        return "ude_arcd.dll";
    }

    /**
     * Reverses write: header, measure data and unit, then the display type when flag 0x10 is set
     * and the symbol when flag 0x20 is set. When unit display is on, the unit suffix is appended
     * to the loaded text.
     */
    public void read(ConvertedInputStream inputStream) throws IOException {
        int flags = readHeader(inputStream);
        readMeasure(inputStream);
        readMeasureUnit(inputStream, flags);
        if ((flags & 0x10) != 0)
            setDisplayType(inputStream.readShort());
        if ((flags & 0x20) != 0)
            readMeasureSymbol(inputStream, flags);
        if (isDisplayUnit()) {
            String text = this.valueText.getText();
            text = new StringBuffer().append(text).append(" ").append(
                    getUnitSuffix(isAreaType())).toString();
            this.valueText.setText(text);
        }
    }

    /**
     * writeMeasureHeader always sets flag 0x10, so the display type short written here is always
     * read back.
     */
    public void write(ConvertedOutputStream outputStream) throws IOException {
        writeMeasureHeader(outputStream);
        writeMeasure(outputStream);
        outputStream.writeShort(unit);
        outputStream.writeShort(getDisplayType());
        if (hasSymbol())
            writeMeasureSymbol(outputStream);
    }

    /**
     * The leading short is read and discarded. Slots are filled up to the anchor and then
     * overwritten in the order write uses: centre, major axis, normal, point 1, point 0, point 2.
     * The anchor comes from the text insertion point that readHeader set.
     */
    public void readMeasure(ConvertedInputStream inputStream)
            throws IOException {
        inputStream.readShort();
        PAN_CtlPoint p = new PAN_CtlPoint();
        for (int i = 0; i <= insertionIndex; i++)
            polygon.addPoint(p);
        polygon.points[3].setPoint(inputStream.readPoint());
        majorAxis = inputStream.readPoint();
        normal = inputStream.readPoint();
        polygon.points[1].setPoint(inputStream.readPoint());
        polygon.points[0].setPoint(inputStream.readPoint());
        polygon.points[2].setPoint(inputStream.readPoint());
        polygon.points[4].setPoint(valueText.getInsertionPoint());
        isElliptic = inputStream.readShort();
        ratio = inputStream.readDouble();
        radius = majorAxis.norm();
        majorAxis.normalize();
        // The minor axis is rebuilt from normal × unit major and scaled to radius times ratio; for
        // example, radius 10 and ratio 0.5 give length 5.
        minorAxis = normal.cross(majorAxis).normalize().scale(radius * ratio);
        majorAxis.scale(radius);
        if (isElliptic == 1)
            computeAngles();
        else
            computeArcFromPoints();
    }

    public void writeMeasure(ConvertedOutputStream outputStream)
            throws IOException {
        // The minor axis, radius and anchor are not written here: the first two are derived on
        // reading, and the anchor travels in the header.
        outputStream.writeShort(6);
        outputStream.writePoint(polygon.points[3]);
        outputStream.writePoint(majorAxis);
        outputStream.writePoint(normal);
        outputStream.writePoint(polygon.points[1]);
        outputStream.writePoint(polygon.points[0]);
        outputStream.writePoint(polygon.points[2]);
        outputStream.writeShort(isElliptic);
        outputStream.writeDouble(ratio);
    }

    /**
     * Bit 0x2 of the flags turns on unit display. Texts are created if they are missing, so
     * valueText exists before the font and text are read.
     */
    protected int readHeader(ConvertedInputStream inputStream)
            throws IOException {
        int flags = inputStream.readInt();
        setDisplayUnit((flags & 0x2) != 0);
        if (valueText == null)
            createTexts();
        readFont(inputStream);
        valueText.setInsertionPoint(inputStream.readPoint());
        valueText.setText(readString(inputStream));
        positionSymbol();
        return flags;
    }

    /**
     * Bit 0x1 and bit 0x10 are always set; 0x2 marks unit display and 0x20 a symbol. The anchor is
     * stored as the text insertion point.
     */
    public void writeMeasureHeader(ConvertedOutputStream outputStream)
            throws IOException {
        int flags = 0x1;
        if (isDisplayUnit())
            flags |= 0x2;
        if (hasSymbol())
            flags |= 0x20;
        flags |= 0x10;
        outputStream.writeInt(flags);
        writeFont(outputStream);
        outputStream.writePoint(polygon.points[insertionIndex]);
        writeString(outputStream, getMeasureString());
    }

    /**
     * Start and end angles come from the directions of points 0 and 2 around the centre, measured
     * from the unit major axis. They are mirrored to 2π minus the angle on the negative minor
     * side; for example, an end 90° away on that side gives 3π/2. Equal angles with distinct
     * points 0 and 1 become a full turn. The major axis is rescaled to radius at the end.
     */
    private boolean computeAngles() {
        if (polygon.npoints < 3 && majorAxis != null && minorAxis != null)
            return false;
        PAN_CtlPoint majorDirection = new PAN_CtlPoint(polygon.points[0])
                .offset(polygon.points[3]).normalize();
        PAN_CtlPoint minorDirection = new PAN_CtlPoint(polygon.points[2])
                .offset(polygon.points[3]).normalize();
        majorAxis.normalize();
        startAngle = angleBetween(majorDirection, majorAxis);
        if (majorDirection.dot(minorAxis) < 0.0D)
            startAngle = 6.283185307179586D - startAngle;
        endAngle = angleBetween(minorDirection, majorAxis);
        if (minorDirection.dot(minorAxis) < 0.0D)
            endAngle = 6.283185307179586D - endAngle;
        if (Math.abs(endAngle - startAngle) < 1.0E-12D
                && !polygon.points[1].equals(polygon.points[0]))
            endAngle += 6.283185307179586D;
        majorAxis.scale(radius);
        return true;
    }

    /**
     * Offsets points 0 to 2 by the centre, so point 0 becomes the start radius and the major axis.
     * The minor axis is the in-plane perpendicular of length radius. Example: centre at origin,
     * points (5,0,0), (0,5,0), (-5,0,0) give radius 5, minor axis (0,5,0), normal (0,0,1) and
     * endAngle π.
     */
    private boolean computeArcFromPoints() {
        if (polygon.npoints < 4)
            return false;
        PAN_CtlPoint[] pts = new PAN_CtlPoint[4];
        for (int i = 0; i < pts.length; i++)
            pts[i] = new PAN_CtlPoint(polygon.points[i]);
        PAN_CtlPoint endPoint2 = new PAN_CtlPoint(pts[2]);
        PAN_CtlPoint ellipseCenter = new PAN_CtlPoint(pts[3]);
        for (int i = 0; i < pts.length - 1; i++)
            pts[i].offset(ellipseCenter);
        radius = pts[0].norm();
        ratio = 1.0D;
        pts[1].offset(pts[0]);
        pts[2].offset(pts[0]);
        majorAxis = new PAN_CtlPoint(pts[0]);
        minorAxis = pts[1].cross(pts[2]).cross(pts[0]).normalize().scale(
                radius);
        normal = majorAxis.cross(minorAxis).normalize();
        endPoint2.offset(ellipseCenter);
        // The cosine is clamped to [-1,1] before acos, so rounding just past the limits cannot
        // produce NaN.
        double cosAngle = endPoint2.dot(majorAxis) / radius / radius;
        double angle = Math.acos(cosAngle < -1.0D ? -1.0D
                : cosAngle > 1.0D ? 1.0D : cosAngle);
        if (endPoint2.dot(minorAxis) < 0.0D)
            angle = 6.283185307179586D - angle;
        startAngle = 0.0D;
        endAngle = angle;
        return true;
    }

    /**
     * Uses exact equality, so a point that differs by any amount counts as new.
     */
    private boolean isNewPoint(PAN_CtlPoint pt) {
        boolean newPoint = true;
        for (int i = 0; i < polygon.npoints; i++)
            if (pt.equals(polygon.points[i])) {
                newPoint = false;
                break;
            }
        return newPoint;
    }

    /**
     * Both arguments are expected to be unit vectors; the dot product is clamped so acos always
     * gets a valid input.
     */
    private double angleBetween(PAN_CtlPoint p1, PAN_CtlPoint p2) {
        PAN_CtlPoint p = new PAN_CtlPoint(p1);
        double cosine = p.dot(p2);
        double res = Math.acos(cosine > 1.0D ? 1.0D : cosine < -1.0D ? -1.0D
                : cosine);
        return res;
    }

    public int getDisplayType() {
        return displayType;
    }

    public void setDisplayType(int displayType) {
        this.displayType = displayType;
    }

    private boolean isRadiusType() {
        return displayType == 0;
    }

    private boolean isDiameterType() {
        return displayType == 1;
    }

    private boolean isAreaType() {
        return displayType == 2;
    }

    protected boolean isArea() {
        return isAreaType();
    }

    public boolean isFilled() {
        return isAreaType() && spec.isFilled();
    }

    /**
     * Closes the outline by appending the first point to the given vector, which changes the
     * caller's vector. The area is computed twice, with a cross-product sum and a trapezoid sum,
     * and an exception is raised if they differ by more than 0.005. The absolute trapezoid sum,
     * divided by the scale product, is returned. Example: the unit square (0,0),(1,0),(1,1),(0,1)
     * gives -1 both ways, so the result is 1.
     */
    private double computePolygonArea(Vector vPoints) {
        double result = 0.0D;
        if (vPoints == null || vPoints.size() < 3)
            return result;
        try {
            if (true) {
                vPoints.addElement(vPoints.elementAt(0));
                PAN_CtlPoint p1 = null;
                PAN_CtlPoint p2 = null;
                Enumeration enumvPoints = vPoints.elements();
                if (enumvPoints.hasMoreElements())
                    p1 = (PAN_CtlPoint) enumvPoints.nextElement();
                p2 = null;
                while (enumvPoints.hasMoreElements()) {
                    p2 = (PAN_CtlPoint) enumvPoints.nextElement();
                    result += 0.5D * (p1.x * (p1.y - p2.y)
                            + p1.y * (p2.x - p1.x));
                    p1 = p2;
                }
                double area = result;
                result = 0.0D;
                p1 = (PAN_CtlPoint) vPoints.elementAt(0);
                for (int i = 1; i < vPoints.size(); i++) {
                    p2 = (PAN_CtlPoint) vPoints.elementAt(i);
                    result += 0.5D * ((p1.y + p2.y) * (p2.x - p1.x));
                    p1 = p2;
                }
                if (Math.abs(area - result) > 0.0050000000000000001D)
                    throw new IllegalStateException(
                            "ERROR IN COMPUTING AREA");
            }
        } catch (Exception e) {
            // The exception is logged and not rethrown; the method then returns whatever trapezoid
            // sum it had reached.
            Messages.error("Exception while computing area", e);
        }
        if (result < 0.0D)
            result = Math.abs(result);
        PAN_CtlPoint scale2 = getScale();
        result /= scale2.x * scale2.y;
        return result;
    }
}
