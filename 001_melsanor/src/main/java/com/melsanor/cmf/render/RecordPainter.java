/*
 * Draws decoded drawing records onto a CGraphics2D as a RecordVisitor. Most visit methods read
 * geometry from the record, fill it through the fill renderer that FillRenderManager reports as
 * active unless that renderer is transparent, and then stroke it in the cached stroke colour.
 * Callers set the object state, transform record, line style, thickness, fill setting and entity
 * through the setters before visiting. applyStyle and applyStrokeParams remember the last colour,
 * alpha, line-style, thickness, cap and join inputs, so colours and strokes are rebuilt only when
 * one changes, and reset clears that memory. Points, polygons, arcs, rectangles, transforms and
 * paths come from single reused scratch buffers, so each helper call overwrites what the previous
 * call to it returned.
 */
package com.melsanor.cmf.render;

import com.melsanor.cmf.RenderState;
import com.melsanor.cmf.model.ColorSource;
import com.melsanor.cmf.model.FillSetting;
import com.melsanor.cmf.model.LineStyle;
import com.melsanor.cmf.model.ModelIndex;
import com.melsanor.cmf.model.ScaleSetting;
import com.melsanor.cmf.model.StyleRecord;
import com.melsanor.cmf.model.ThickPolygon;
import com.melsanor.cmf.model.Thickness;
import com.melsanor.cmf.records.BitmapRecord;
import com.melsanor.cmf.records.BlockInsertRecord;
import com.melsanor.cmf.records.BlockXrefRecord;
import com.melsanor.cmf.records.BoundedRecord;
import com.melsanor.cmf.records.HandleRecordFive;
import com.melsanor.cmf.records.HandleRecordFour;
import com.melsanor.cmf.records.HandleRecordOne;
import com.melsanor.cmf.records.HandleRecordThree;
import com.melsanor.cmf.records.HandleRecordTwo;
import com.melsanor.cmf.records.LineRecord;
import com.melsanor.cmf.records.LineRecord2;
import com.melsanor.cmf.records.MetaEllipseRecord;
import com.melsanor.cmf.records.MetaEllipticArc;
import com.melsanor.cmf.records.OffsetRecord;
import com.melsanor.cmf.records.PolyPolygonRecord;
import com.melsanor.cmf.records.PolygonRecord;
import com.melsanor.cmf.records.PolygonRecord2;
import com.melsanor.cmf.records.RecordVisitor;
import com.melsanor.cmf.records.RectangleRecord;
import com.melsanor.cmf.records.ShortCodedRecordOne;
import com.melsanor.cmf.records.ShortCodedRecordTwo;
import com.melsanor.cmf.records.TTextRecord;
import com.melsanor.cmf.records.TextRecord;
import com.melsanor.cmf.records.TextRecord2;
import com.melsanor.core.PAN_Arc;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.PAN_Line;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.Vec2DShowEntity;
import com.melsanor.graphics2d.CGeneralPath;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.CPathIterator;
import com.melsanor.graphics2d.CStroke;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.util.Interruptable;
import com.melsanor.util.Maths;
import com.melsanor.util.Util;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.AreaAveragingScaleFilter;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.io.IOException;
import java.util.Enumeration;

/**
 * Records whose visit bodies are empty produce no output from this painter. Visits other than the
 * PolygonRecord2 one do not call applyStyle, so they draw with the stroke colour, stroke and fill
 * renderer left by the last styling calls.
 */
class RecordPainter implements RecordVisitor {
    /**
     * Colour index meaning "take the colour from the layer". applyStyle and createStroke test the
     * same value as a literal and resolve it through layerColor.
     */
    private static final int LAYER_COLOR_MARKER = -5;

    /**
     * Same value that createStroke and createDashedStroke pass as the fourth argument of
     * createBasicStroke.
     */
    private static final int MITER_LIMIT = 3;

    private static final double ARC_STEP_RADIANS = 0.08726646259971647;

    private CGraphics2D graphics;

    private RenderState context;

    private DisplayListFacade shapes;

    /**
     * Style of the current object. Its colour index, alpha, line style setting index and thickness
     * index feed applyStyle, applyStrokeParams, createStroke and layerColor, so it must be set
     * before any visit that styles a stroke.
     */
    private StyleRecord objectState = null;

    /**
     * Consulted only by colorFor(ColorSource, ...) when padColor is true, to remap the source
     * colour index through the display list.
     */
    private TransformRecord transformRecord = null;

    /**
     * Dash values. A dashed stroke is built only when this, the scale setting and its values are
     * all non-null and line styles are enabled in the context.
     */
    private LineStyle dashPattern = null;

    /**
     * Supplies the dash scale factor to createDashedStroke; a scale of zero is treated as 1.
     */
    private ScaleSetting lineStyle = null;

    /**
     * Width, scaling flag and start/end styles for strokes. A null value gives width 1 with cap
     * and join 1 in applyStrokeParams.
     */
    private Thickness thickness = null;

    /**
     * Handed unchanged to the fill manager on each applyStyle call that checks thickness.
     */
    private FillSetting fillSetting = null;

    /**
     * Forces applyStrokeParams to rebuild the stroke on its next call even if no index changed;
     * the rebuild clears it.
     */
    private boolean stylesDirty = false;

    /**
     * Set by applyStyle when the context scale for the new colour index differs from the old one.
     * createStroke derives the width from that scale, so the stroke must be rebuilt.
     */
    private boolean colorChanged = false;

    /**
     * Cached result of colorFor for lastColorIndex and lastAlpha; null means nothing is stroked.
     */
    private Color strokeColor = null;

    /**
     * Cached fill colour for lastFillIndex and lastFillAlpha; null while filling is off.
     */
    private Color fillColor = null;

    /**
     * Starts at -1 together with lastAlpha -1. A first object with index -1 and alpha -1 therefore
     * skips the recompute, which still yields the right result because colorFor(-1) is null
     * anyway.
     */
    private int lastColorIndex = -1;

    private int lastFillIndex = -1;

    /**
     * Byte -1 is 0xFF, the value treated as fully opaque in colorFor and multiplyAlpha.
     */
    private byte lastAlpha = -1;

    private byte lastFillAlpha = -1;

    /**
     * -2 matches no index seen before the first stroke, so the first applyStrokeParams call
     * rebuilds. visit(MetaEllipseRecord) also reads it: a negative value means no line style
     * setting is in force.
     */
    private int lastLineStyleSettingIndex = -2;

    /**
     * Held as a double and compared against the integer thickness index; -2.0 forces a rebuild on
     * the next call.
     */
    private double lastThicknessIndex = -2.0;

    private int lastDashCode = -2;

    private int lastLineCap = -1;

    private int lastLineJoin = -1;

    /**
     * Grows on demand and keeps earlier instances. Visits that use it (bitmap, both text kinds)
     * share the same Transform2D objects at indexes 0 to 2.
     */
    private Transform2D[] transformCache = null;

    private PAN_Arc arc = null;

    private PAN_CtlPolygon polygonBuffer = null;

    private PAN_Rectangle[] rectangleBuffer = null;

    private PAN_CtlPoint pointBuffer = null;

    private double[] doubleBuffer = null;

    private Vec2DShowEntity entity = null;

    private Color entityColor = null;

    private CGeneralPath pathBuffer = null;

    private CStroke thinStroke = null;

    private CStroke defaultStroke = null;

    /**
     * Chooses the fill renderer per object during applyStyle; ensureCanvas reads its active
     * renderer.
     */
    private FillRenderManager fillManager = new FillRenderManager(this);

    RecordPainter(CGraphics2D graphics, RenderState context, DisplayListFacade shapes) {
        this.graphics = graphics;
        this.context = context;
        this.shapes = shapes;
    }

    /**
     * Returns every cache to its start value so the next applyStyle recomputes the stroke colour
     * and the next applyStrokeParams rebuilds the stroke. The entity, scratch buffers and fill
     * manager are left as they are.
     */
    void reset() {
        this.lastColorIndex = -1;
        this.strokeColor = null;
        this.lastFillIndex = -1;
        this.fillColor = null;
        this.lastAlpha = -1;
        this.lastFillAlpha = -1;
        this.lastLineStyleSettingIndex = -2;
        this.lastThicknessIndex = -2.0;
        this.lastDashCode = -2;
        this.lastLineCap = -1;
        this.lastLineJoin = -1;
        this.objectState = null;
        this.transformRecord = null;
        this.dashPattern = null;
        this.lineStyle = null;
        this.thickness = null;
        this.fillSetting = null;
        this.stylesDirty = false;
        this.colorChanged = false;
    }

    private CGraphics2D graphics() {
        return this.graphics;
    }

    private RenderState context() {
        return this.context;
    }

    private DisplayListFacade shapes() {
        return this.shapes;
    }

    final void setObjectState(StyleRecord objectState) {
        this.objectState = objectState;
    }

    final void setTransformRecord(TransformRecord transformRecord) {
        this.transformRecord = transformRecord;
    }

    final void setLineStyle(ScaleSetting lineStyle, LineStyle dash) {
        this.lineStyle = lineStyle;
        this.dashPattern = dash;
    }

    private ScaleSetting lineStyle() {
        return this.lineStyle;
    }

    final void setThickness(Thickness thickness) {
        this.thickness = thickness;
    }

    private Thickness thickness() {
        return this.thickness;
    }

    final void setFillSetting(FillSetting fillSetting) {
        this.fillSetting = fillSetting;
    }

    private FillSetting fillSetting() {
        return this.fillSetting;
    }

    /**
     * Only raises the flag; the transform argument is not read.
     */
    final void markStylesDirty(Transform2D xform) {
        this.stylesDirty = true;
    }

    private LineStyle dashPattern() {
        return this.dashPattern;
    }

    private StyleRecord objectState() {
        return this.objectState;
    }

    private TransformRecord transformRecord() {
        return this.transformRecord;
    }

    public Color getStrokeColor() {
        return this.strokeColor;
    }

    public Color getFillColor() {
        return this.fillColor;
    }

    /**
     * An entity colour of -1 means no override. Any other value is converted once here and then
     * replaces the result of colorFor for every index except -2 and -1.
     */
    void setEntity(Vec2DShowEntity entity) {
        this.entity = entity;
        int entityColorValue = entity.getColor();
        this.entityColor = (entityColorValue == -1) ? null : colorForRgb(entityColorValue);
    }

    private Vec2DShowEntity entity() {
        return this.entity;
    }

    private Color entityColor() {
        return this.entityColor;
    }

    /**
     * Draws only when applyStyle has left a non-null stroke colour; the stroke is refreshed
     * through applyStrokeStyle first.
     */
    public void visit(LineRecord record) throws IOException, InterruptedException {
        Color color = getStrokeColor();
        if (color != null) {
            graphics().setColor(color);
            applyStrokeStyle();
            PAN_Line line = record.getLine();
            graphics().drawLine(line.p1.x, line.p1.y, line.p2.x, line.p2.y);
        } 
    }

    /**
     * Fills only closed shapes with at least three points, then strokes whatever point count is
     * present.
     */
    public void visit(PolygonRecord record) throws IOException, InterruptedException {
        PAN_CtlPolygon polygon = record.getPolygon();
        // Fewer than three points cannot enclose an area, so the fill is skipped.
        if (!ensureCanvas().isTransparent() && polygon.npoints > 2) {
            ensureCanvas().applyPaint(graphics());
            graphics().fill(polygon);
        } 
        Color color = getStrokeColor();
        if (color != null) {
            graphics().setColor(color);
            applyStrokeStyle();
            // Degenerate polygons still show up: one point is drawn as a point, two as a line, and
            // zero points draw nothing.
            if (polygon.npoints > 2) {
                graphics().draw(polygon);
            } else if (polygon.npoints == 1) {
                graphics().drawPoint(polygon.points[0].x, polygon.points[0].y);
            } else if (polygon.npoints == 2) {
                graphics().drawLine(polygon.points[0].x, polygon.points[0].y, polygon.points[1].x, polygon.points[1].y);
            } 
        } 
    }

    /**
     * The only visit that restyles itself, with thickness checking and scaled defaults, before
     * reading the stroke and fill colours.
     */
    public void visit(PolygonRecord2 record) throws IOException, InterruptedException {
        applyStyle(true, true);
        PAN_CtlPolygon polygon = record.getPolygon();
        int fillMode = record.getFillMode();
        Thickness thickness = thickness();
        // A thick polygon whose two points coincide would draw nothing. The second point is moved
        // by one device pixel in y (1/scale model units, e.g. 0.25 at scale 4), and fill mode 0
        // becomes 2. The record's own polygon is changed in place.
        if (thickness != null && polygon.npoints == 2 && polygon.points[0].equals(polygon.points[1])) {
            polygon.points[1].y += 1.0D / graphics().getScale();
            if (fillMode == 0)
                fillMode = 2; 
        } 
        Color strokeColor = getStrokeColor();
        Color fillColor = getFillColor();
        // The outlined path is used only when a thickness is set and the stroke colour differs
        // from the fill colour (a null fill colour counts as different).
        boolean modifiedFill = (strokeColor != null && !strokeColor.equals(fillColor) && thickness != null);
        // The fill mode goes in the line cap position and the record's join in the join position;
        // the padded flag selects the thickness-driven width in applyStrokeParams.
        applyStrokeParams(modifiedFill, record.isStroked(), fillMode, record.getLineJoin());
        if (strokeColor != null && !modifiedFill) {
            graphics().setColor(strokeColor);
            graphics().draw(record.getPolygon());
        } 
        if (modifiedFill) {
            // The thick outline is looked up by the record's value. Without one, the plain polygon
            // is stroked in the stroke colour instead.
            ThickPolygon thickPoly = shapes().getElement(record.getValue());
            if (thickPoly != null) {
                if (!ensureCanvas().isTransparent()) {
                    ensureCanvas().applyPaint(graphics());
                    graphics().draw(record.getPolygon());
                } 
                // Sized for two points per segment plus two more, so buildOutline can write the
                // outline into the shared polygon buffer.
                PAN_CtlPolygon poly = polygonBuffer(thickPoly.getSegmentCount() * 2 + 2);
                poly = thickPoly.buildOutline(poly, pointBuffer());
                // The fill-coloured wide stroke drawn above is followed by a one-unit edge in the
                // stroke colour, and the previous stroke is put back afterwards.
                CStroke saved = graphics().getStroke();
                graphics().setStroke(defaultStroke());
                graphics().setColor(strokeColor);
                graphics().draw(poly);
                graphics().setStroke(saved);
            } else {
                graphics().setColor(strokeColor);
                graphics().draw(record.getPolygon());
            } 
        } 
    }

    /**
     * The stroke is refreshed only when a stroke colour exists. The renderer receives the colour
     * even when it is null and decides itself how to fill and outline.
     */
    public void visit(RectangleRecord record) throws IOException, InterruptedException {
        PAN_Rectangle rect = record.getRectangle();
        if (getStrokeColor() != null)
            applyStrokeStyle(); 
        ensureCanvas().renderRect(graphics(), rect, getStrokeColor());
    }

    /**
     * Circular arcs that are not axis-aligned use the analytic PAN_Arc. All other arcs are
     * tessellated into the shared polygon buffer and drawn as a polygon.
     */
    public void visit(MetaEllipticArc record) throws IOException, InterruptedException {
        applyStrokeStyle();
        if (record.isCircular() && !record.isAxisAligned()) {
            PAN_CtlPoint center = record.getCenter();
            double majorR = record.getMajorAxis().norm();
            // Inside this branch isCircular is true, so the minor radius equals the major one.
            double minorR = record.isCircular() ? majorR : record.getMinorAxis().y;
            PAN_Arc arcShape = arc();
            // Converts the sweep from radians to degrees, e.g. a sweep of PI/2 gives 90.
            double degRange = record.getSweepAngle() * 180.0F / Math.PI;
            arcShape.setArc(center.x, center.y, majorR * 2.0D, minorR * 2.0D, 0.0D, degRange, record.getSweepDirection());
            // The start angle is applied after setArc, which was given zero as its start.
            arcShape.setAngleStart(record.getStart());
            if (!ensureCanvas().isTransparent()) {
                ensureCanvas().applyPaint(graphics());
                graphics().fill(arcShape);
            } 
            Color scolor = getStrokeColor();
            if (scolor != null) {
                graphics().setColor(scolor);
                graphics().draw(arcShape);
            } 
        } else {
            Color scolor = getStrokeColor();
            PAN_CtlPoint majorPoint = record.getMajorAxis();
            PAN_CtlPoint minorPoint = record.getMinorAxis();
            // Cleared to zero points; tessellateArc appends to it, and a result with no points
            // draws nothing.
            PAN_CtlPolygon poly = polygonBuffer(0);
            // The minor-to-major axis length ratio gives the ellipse's flattening, e.g. axes of
            // length 4 and 2 give 0.5.
            Maths.tessellateArc(poly, record.getCenter(), majorPoint, minorPoint.norm() / majorPoint.norm(), 0.08726646259971647D, record.getStart(), record.getEnd(), record.getSweepDirection(), record.getSweepAngle());
            if (poly.npoints > 0) {
                if (!ensureCanvas().isTransparent()) {
                    ensureCanvas().applyPaint(graphics());
                    graphics().fill(poly);
                } 
                if (scolor != null) {
                    graphics().setColor(scolor);
                    graphics().draw(poly);
                } 
            } 
        } 
    }

    /**
     * Non-circular ellipses with diagonal axes become a point polygon. All others go through
     * PAN_Arc and the fill renderer, with small unfilled ones drawn with a thin stroke.
     */
    public void visit(MetaEllipseRecord record) throws IOException, InterruptedException {
        Color fillColor = getFillColor();
        Color strokeColor = getStrokeColor();
        applyStrokeStyle();
        if (!record.isCircular() && record.isDiagonal()) {
            PAN_CtlPoint center = record.getCenter();
            PAN_CtlPoint majorPoint = record.getMajorAxis();
            PAN_CtlPoint minorPoint = record.getMinorAxis();
            if (record.isCircular())
                minorPoint.y = majorPoint.x; 
            // Collects points around the full turn; if there are none, nothing is drawn.
            Enumeration points = Maths.getArcPoints(center, majorPoint, minorPoint, 0.0D, 6.283185307179586D, 0.08726646259971647D);
            if (!points.hasMoreElements())
                return; 
            PAN_CtlPolygon poly = polygonBuffer(0);
            poly.npoints = 0;
            while (points.hasMoreElements())
                poly.addPoint((PAN_CtlPoint) points.nextElement()); 
            if (poly.npoints > 0) {
                if (!ensureCanvas().isTransparent()) {
                    ensureCanvas().applyPaint(graphics());
                    graphics().fill(poly);
                } 
                if (strokeColor != null) {
                    graphics().setColor(strokeColor);
                    graphics().draw(poly);
                } 
            } 
        } else {
            PAN_CtlPoint center = record.getCenter();
            PAN_CtlPoint majorPoint = record.getMajorAxis();
            PAN_CtlPoint minorPoint = record.getMinorAxis();
            // When the major axis has no x component, the axes are swapped so the width comes from
            // the axis that does. E.g. major (0,3) and minor (2,0) become width 4 and height 6.
            if (Math.abs(majorPoint.x) < 1.0E-9D) {
                PAN_CtlPoint temp = majorPoint;
                majorPoint = minorPoint;
                minorPoint = temp;
            } 
            // Axis vectors hold half extents, so doubling gives the box size. E.g. major (3,0) and
            // minor (0,1) give a 6 by 2 box.
            double majorR = 2.0D * Math.abs(majorPoint.x);
            double minorR = record.isCircular() ? majorR : (2.0D * Math.abs(minorPoint.y));
            PAN_Arc arcShape = arc();
            arcShape.setArc(center.x, center.y, majorR, minorR, 0.0D, 360.0D, 1);
            Thickness thickness = thickness();
            CStroke old = null;
            boolean emulate = false;
            // Width of the ellipse in device pixels, e.g. width 6 at scale 2 is 12.
            double displaySize = majorR * graphics().getScale();
            // Emulation applies to ellipses under 20 device pixels with no fill and no context
            // foreground. Above 3 pixels they are also antialiased. For example a width of 0.5 at
            // scale 30 is 15 pixels, which is emulated and antialiased.
            emulate = (displaySize < 20.0D && fillColor == null && context().getForeground() == null);
            boolean antialias = (emulate && displaySize > 3.0D);
            // Small unfilled ellipses are drawn with a one-pixel stroke.
            if (emulate && thickness != null && this.lastLineStyleSettingIndex < 0 && (
              thickness.getWidth() == 0.0D || (thickness.getWidth() < 1.0D && thickness.isFlagOneSet())))
                if (context().getScales() == null) {
                    // The thin stroke is substituted only when the context has no per-colour scale
                    // table; otherwise the stroke set earlier stays in place.
                    graphics().setAntiAliasing(antialias);
                    old = graphics().getStroke();
                    graphics().setStroke(defaultStroke());
                }  
            // Passes true to the renderer only for a thickness that is not flagged and is wider
            // than 1.
            boolean scaled = (thickness != null && !thickness.isFlagOneSet() && thickness.getWidth() > 1.0D);
            ensureCanvas().renderArc(graphics(), arcShape, getStrokeColor(), scaled);
            if (emulate) {
                if (antialias)
                    graphics().setAntiAliasing(false); 
                if (old != null)
                    graphics().setStroke(old); 
            } 
        } 
    }

    /**
     * Draws a one-bit bitmap in horizontal stripes, skipping stripes outside the clip while still
     * consuming their rows. The graphics transform is restored in the finally block even when an
     * early return or exception leaves the loop.
     */
    public void visit(BitmapRecord record) throws IOException, InterruptedException {
        Transform2D saved = graphics().getTransform();
        try {
            ImageObserver observer = context().getImageObserver();
            Object notification = context().getUserObject();
            PAN_Rectangle boundingBox = graphics().getClipBounds();
            Interruptable breakCheck = context().getInterruptable();
            long lastUpdate = System.currentTimeMillis();
            PAN_CtlPoint corner = record.getOrigin();
            int width = record.getWidth();
            int height = record.getHeight();
            // Both resolution values are fed to buildColorModel as colour indexes, and -1 resolves
            // to no colour. With both at -1 the image would be fully transparent, so nothing is
            // read or drawn.
            if (record.getXResolution() == -1 && record.getYResolution() == -1)
                return; 
            IndexColorModel cm = buildColorModel(record.getXResolution(), record.getYResolution());
            double scale = record.getScale();
            int originX = (int)Math.rint(corner.x);
            int originY = (int)Math.rint(corner.y);
            int stripeHeight = height;
            int spans = 1;
            int stripeLeft = 0;
            // Bytes per one-bit row, rounded up, e.g. a width of 20 pixels gives 3.
            int scanWidth = (width + 7) / 8;
            PAN_Rectangle[] rects = rectangleBuffer(2);
            PAN_Rectangle area = rects[0];
            // Origin is converted from model units to bitmap pixels unless the scale is
            // effectively zero.
            if (Math.abs(scale) > 1.0E-12D) {
                originX = (int)(originX / scale);
                originY = (int)(originY / scale);
            } 
            // Tall bitmaps are drawn in horizontal stripes of at most 300 rows.
            if (height > 300) {
                // E.g. a height of 1000 gives 4 spans of 250 rows each.
                spans = (height + 300 - 1) / 300;
                stripeHeight = height / spans;
            } 
            // For rows wider than 800 pixels, only the columns inside the clip (in bitmap units)
            // are kept. stripeLeft and width then describe the visible column range.
            if (width > 800) {
                PAN_Rectangle clip = rects[1];
                clip.setRectangle(boundingBox);
                if (Math.abs(scale) > 1.0E-12D)
                    clip.scale(1.0D / scale); 
                area.setRectangle(originX, originY, width, stripeHeight);
                PAN_Rectangle.intersect(area, clip, area);
                stripeLeft = (int)Math.rint(area.getX());
                width = (int)Math.rint(area.getWidth());
            } 
            Transform2D[] xforms = transformBuffer(2);
            // When one bitmap pixel covers less than a device pixel, zoom is the factor by which
            // the image is shrunk. E.g. bitmap scale 0.5 at graphics scale 0.5 gives zoom 4;
            // otherwise zoom is 1.
            double zoom = Math.max(1.0D, 1.0D / (scale * graphics().getScale()));
            xforms[0].setTransform(saved);
            double zoomedScale = scale * zoom;
            PAN_CtlPoint position = xforms[0].getOffset(pointBuffer());
            // The saved rotation is rounded to whole degrees. At 0 or 180 the y axis is flipped;
            // at any other angle the x axis is.
            int rotate90 = (int)Math.rint(saved.getRotationAngle() * 180.0D / Math.PI);
            if (rotate90 == 0 || rotate90 == 180) {
                xforms[0].scale(zoomedScale, -zoomedScale);
            } else {
                xforms[0].scale(-zoomedScale, zoomedScale);
            } 
            xforms[0].setOffset(position);
            // xforms[1] maps device points back into the zoomed bitmap space and is used to place
            // each stripe's corner.
            xforms[0].inverse(xforms[1]);
            // Device-space bounds of the clip, used to test each stripe for visibility.
            PAN_CtlPolygon poly = polygonBuffer(1);
            poly = boundingBox.to2DPolygon(poly);
            saved.transform(poly, poly);
            PAN_Rectangle bounds = poly.getBounds(rects[1]);
            int scaledWidth = (int)Math.rint(width / zoom);
            int scaledHeight = (int)Math.rint(stripeHeight / zoom);
            PAN_CtlPoint pt = pointBuffer();
            // Each stripe starts stripeHeight rows further down from the corner, at the left edge
            // of the visible columns.
            for (int set = 0; set < spans; set++) {
                pt.x = Math.max(corner.x, (stripeLeft * scale));
                pt.y = corner.y - (set * stripeHeight * scale);
                saved.transform(pt, pt);
                xforms[1].transform(pt, pt);
                area = rects[0];
                area.setRectangle(pt.x, pt.y, scaledWidth, scaledHeight);
                area.to2DPolygon(poly);
                xforms[0].transform(poly, poly);
                poly.getBounds(area);
                // Invisible stripes are skipped with skipRows so the next stripe's data starts at
                // the right position.
                if (!bounds.intersects(area)) {
                    record.skipRows(stripeHeight, scanWidth);
                } else {
                    // A null result ends drawing; rows already drawn stay on screen.
                    byte[] data = record.readBitmapRows(set, width, stripeHeight, originX, stripeLeft);
                    if (data == null)
                        return; 
                    ImageProducer producer = new MemoryImageSource(width, stripeHeight, cm, data, 0, width);
                    // When shrinking, the stripe is area-averaged to its zoomed size. A zero-sized
                    // result stops drawing.
                    if (zoom > 1.0D) {
                        if (scaledWidth == 0 || scaledHeight == 0)
                            return; 
                        AreaAveragingScaleFilter filter = new AreaAveragingScaleFilter(scaledWidth, scaledHeight);
                        producer = new FilteredImageSource(producer, filter);
                    } 
                    Image image = Toolkit.getDefaultToolkit().createImage(producer);
                    graphics().setTransform(xforms[0]);
                    graphics().drawImage(image, pt.x, pt.y, null);
                    // With more than two stripes, each drawn stripe checks for interruption and
                    // may notify the observer of progress.
                    if (spans > 2) {
                        breakCheck.checkState();
                        if (observer != null)
                            lastUpdate = notifyProgress(lastUpdate, observer, boundingBox, notification); 
                    } 
                } 
            } 
        } finally {
            // Undoes the per-stripe setTransform calls.
            graphics().setTransform(saved);
        } 
    }

    /**
     * Builds a two-entry, one-bit palette. Entry 1 holds the image colour resolved against the
     * context background, and entry 0 holds the mask colour resolved against entry 1. A null
     * colour makes its entry the transparent one, and if both are null entry 0 is the transparent
     * one.
     */
    public IndexColorModel buildColorModel(int maskColor, int imageColor) {
        byte[] reds, greens, blues;
        int transparent = -1;
        Color fg = context().getBackground();
        reds = new byte[2];
        greens = new byte[2];
        blues = new byte[2];
        // Opaque alpha and unpadded lookup; an index of -1 yields null and so transparency.
        Color backgroundColor = colorFor(imageColor, (byte)-1, false, fg);
        if (backgroundColor != null) {
            reds[1] = (byte)backgroundColor.getRed();
            greens[1] = (byte)backgroundColor.getGreen();
            blues[1] = (byte)backgroundColor.getBlue();
        } else {
            transparent = 1;
        } 
        Color foregroundColor = colorFor(maskColor, (byte)-1, false, backgroundColor);
        if (foregroundColor != null) {
            reds[0] = (byte)foregroundColor.getRed();
            greens[0] = (byte)foregroundColor.getGreen();
            blues[0] = (byte)foregroundColor.getBlue();
        } else {
            transparent = 0;
        } 
        return new IndexColorModel(1, 2, reds, greens, blues, transparent);
    }

    public void visit(BlockInsertRecord record) throws IOException, InterruptedException {}

    public void visit(BlockXrefRecord record) throws IOException, InterruptedException {}

    /**
     * Fills all sub-polygons in one call through the fill renderer, then strokes them if a stroke
     * colour exists.
     */
    public void visit(PolyPolygonRecord record) throws IOException, InterruptedException {
        int polyCount = record.getPolyCount();
        int[] pointCount = record.getPointCounts();
        PAN_CtlPoint[] coordinates = record.getPoints();
        int polyType = 0;
        // Record types 0 and 1 map to 0 and type 2 to 1. Any other value keeps the initial 0.
        switch (record.getPolyType()) {
            case 0:
            case 1:
                polyType = 0;
                break;
            case 2:
                polyType = 1;
                break;
        } 
        if (!ensureCanvas().isTransparent()) {
            ensureCanvas().applyPaint(graphics());
            graphics().fillPolyPolygon(polyCount, pointCount, coordinates, polyType);
        } 
        Color color = getStrokeColor();
        if (color != null) {
            graphics().setColor(color);
            applyStrokeStyle();
            graphics().drawPolyPolygon(polyCount, pointCount, coordinates, polyType);
        } 
    }

    /**
     * Marker size is given in device pixels and converted to model units, e.g. size 6 at scale 2
     * gives a half extent of 3.
     */
    public void visit(BoundedRecord record) throws IOException, InterruptedException {
        PAN_CtlPolygon polygon = record.getPoints();
        int markerType = record.getMarkerType();
        double markerSize = record.getMarkerSize();
        // Markers under one pixel fall back to type 0, which uses its own fixed size.
        if (markerSize < 1.0D)
            markerType = 0; 
        markerSize /= graphics().getScale();
        drawMarkerShape(polygon, markerType, markerSize, markerSize);
    }

    /**
     * Offsets are used directly as x and y half extents in model units.
     */
    public void visit(OffsetRecord record) throws IOException, InterruptedException {
        PAN_CtlPolygon polygon = record.getPoints();
        int markerType = record.getMarkerType();
        PAN_CtlPoint offset = record.getOffset();
        drawMarkerShape(polygon, markerType, offset.x, offset.y);
    }

    /**
     * Types 0 to 10 each select a shape; any other value draws nothing. Type 0 ignores the given
     * extents and uses a quarter of a device pixel, and type 10 overlays crosshairs and crosses.
     */
    private void drawMarkerShape(PAN_CtlPolygon polygon, int markerType, double xOffset, double yOffset) {
        switch (markerType) {
            case 0:
                xOffset = 0.25D / graphics().getScale();
                yOffset = 0.25D / graphics().getScale();
                drawCrosses(polygon, xOffset, yOffset);
                break;
            case 1:
                drawSquares(polygon, xOffset, yOffset);
                break;
            case 2:
                drawCircles(polygon, xOffset, yOffset);
                break;
            case 3:
                drawTriangles(polygon, xOffset, yOffset);
                break;
            case 4:
                drawStars(polygon, xOffset, yOffset);
                break;
            case 5:
                drawCrossHairs(polygon, xOffset, yOffset);
                break;
            case 6:
                drawCrosses(polygon, xOffset, yOffset);
                break;
            case 7:
                drawDiamonds(polygon, xOffset, yOffset);
                break;
            case 8:
                drawTriangleMarks(polygon, xOffset, yOffset);
                break;
            case 9:
                drawTriangleMarksAlt(polygon, xOffset, yOffset);
                break;
            case 10:
                drawCrossHairs(polygon, xOffset, yOffset);
                drawCrosses(polygon, xOffset, yOffset);
                break;
        } 
    }

    /**
     * The colour is set on every point because the fill renderer's paint may have replaced it.
     */
    private void drawSquares(PAN_CtlPolygon polygon, double xOffset, double yOffset) {
        applyStrokeStyle();
        for (int iCtlPointLoop = 0; iCtlPointLoop < polygon.npoints; iCtlPointLoop++) {
            if (!ensureCanvas().isTransparent()) {
                ensureCanvas().applyPaint(graphics());
                graphics().fillRect(polygon.points[iCtlPointLoop].x - xOffset, polygon.points[iCtlPointLoop].y - yOffset, 2.0D * xOffset, 2.0D * yOffset);
            } 
            graphics().setColor(getStrokeColor());
            graphics().drawRect(polygon.points[iCtlPointLoop].x - xOffset, polygon.points[iCtlPointLoop].y - yOffset, 2.0D * xOffset, 2.0D * yOffset);
        } 
    }

    /**
     * The arc is sized once to 2·xOffset by 2·yOffset and only recentred per point.
     */
    private void drawCircles(PAN_CtlPolygon polygon, double xOffset, double yOffset) {
        applyStrokeStyle();
        PAN_Arc arc = arc();
        arc.setArc(0.0D, 0.0D, 2.0D * xOffset, 2.0D * yOffset, 0.0D, 360.0D, 1);
        for (int iCtlPointLoop = 0; iCtlPointLoop < polygon.npoints; iCtlPointLoop++) {
            arc.setCenter(polygon.points[iCtlPointLoop]);
            if (!ensureCanvas().isTransparent()) {
                ensureCanvas().applyPaint(graphics());
                graphics().fill(arc);
            } 
            graphics().setColor(getStrokeColor());
            graphics().draw(arc);
        } 
    }

    /**
     * Each triangle has two base corners at y − yOffset and an apex at y + yOffset, closed by
     * repeating the first point.
     */
    private void drawTriangles(PAN_CtlPolygon polygon, double xOffset, double yOffset) {
        applyStrokeStyle();
        PAN_CtlPolygon triangle = polygonBuffer(4);
        for (int iCtlPointLoop = 0; iCtlPointLoop < polygon.npoints; iCtlPointLoop++) {
            triangle.npoints = 0;
            triangle.addPoint(polygon.points[iCtlPointLoop].x - xOffset, polygon.points[iCtlPointLoop].y - yOffset);
            triangle.addPoint(polygon.points[iCtlPointLoop].x, polygon.points[iCtlPointLoop].y + yOffset);
            triangle.addPoint(polygon.points[iCtlPointLoop].x + xOffset, polygon.points[iCtlPointLoop].y - yOffset);
            triangle.addPoint(triangle.points[0]);
            if (!ensureCanvas().isTransparent()) {
                ensureCanvas().applyPaint(graphics());
                graphics().fill(triangle);
            } 
            graphics().setColor(getStrokeColor());
            graphics().draw(triangle);
        } 
    }

    /**
     * Outer star tips on the unit circle, scaled per axis by the marker radii.
     */
    private static final double[][] PENTAGON_VERTICES = new double[][] { { 0.0D, 1.0D }, { -0.951056516295154D, 0.309016994374948D }, { -0.587785252292473D, -0.809016994374947D }, { 0.587785252292473D, -0.809016994374948D }, { 0.951056516295154D, 0.309016994374947D } };

    /**
     * Each star has ten points alternating outer tips and inner notches, plus a closing copy of
     * the first.
     */
    private void drawStars(PAN_CtlPolygon polygon, double xRadius, double yRadius) {
        applyStrokeStyle();
        PAN_CtlPolygon star = polygonBuffer(11);
        for (int iCtlPointLoop = 0; iCtlPointLoop < polygon.npoints; iCtlPointLoop++) {
            star.npoints = 0;
            // Inner notches sit at a fixed fraction of the outer radii.
            double innerXRadius = xRadius * 0.3819660112D;
            double innerYRadius = yRadius * 0.3819660112D;
            PAN_CtlPoint center = polygon.points[iCtlPointLoop];
            for (int k = 0; k < 10; k++) {
                if (k % 2 == 0) {
                    star.addPoint(center.x + PENTAGON_VERTICES[k / 2][0] * xRadius, center.y + PENTAGON_VERTICES[k / 2][1] * yRadius);
                } else {
                    // A notch is the negated pentagon vertex three steps on. E.g. k = 1 negates
                    // vertex 3, giving (−0.588, 0.809) times the inner radii, which lies between
                    // outer tips 0 and 1.
                    star.addPoint(center.x + -PENTAGON_VERTICES[(k / 2 + 3) % 5][0] * innerXRadius, center.y + -PENTAGON_VERTICES[(k / 2 + 3) % 5][1] * innerYRadius);
                } 
            } 
            star.addPoint(star.points[0]);
            if (!ensureCanvas().isTransparent()) {
                ensureCanvas().applyPaint(graphics());
                graphics().fill(star);
            } 
            graphics().setColor(getStrokeColor());
            graphics().draw(star);
        } 
    }

    /**
     * Lines only, so the stroke colour is set once before the loop.
     */
    private void drawCrossHairs(PAN_CtlPolygon polygon, double xOffset, double yOffset) {
        graphics().setColor(getStrokeColor());
        applyStrokeStyle();
        for (int iCtlPointLoop = 0; iCtlPointLoop < polygon.npoints; iCtlPointLoop++) {
            graphics().drawLine(polygon.points[iCtlPointLoop].x - xOffset, polygon.points[iCtlPointLoop].y, polygon.points[iCtlPointLoop].x + xOffset, polygon.points[iCtlPointLoop].y);
            graphics().drawLine(polygon.points[iCtlPointLoop].x, polygon.points[iCtlPointLoop].y + yOffset, polygon.points[iCtlPointLoop].x, polygon.points[iCtlPointLoop].y - yOffset);
        } 
    }

    /**
     * Both diagonals through each point, spanning the full half extents.
     */
    private void drawCrosses(PAN_CtlPolygon polygon, double xOffset, double yOffset) {
        graphics().setColor(getStrokeColor());
        applyStrokeStyle();
        for (int iCtlPointLoop = 0; iCtlPointLoop < polygon.npoints; iCtlPointLoop++) {
            graphics().drawLine(polygon.points[iCtlPointLoop].x - xOffset, polygon.points[iCtlPointLoop].y - yOffset, polygon.points[iCtlPointLoop].x + xOffset, polygon.points[iCtlPointLoop].y + yOffset);
            graphics().drawLine(polygon.points[iCtlPointLoop].x - xOffset, polygon.points[iCtlPointLoop].y + yOffset, polygon.points[iCtlPointLoop].x + xOffset, polygon.points[iCtlPointLoop].y - yOffset);
        } 
    }

    /**
     * Diamond corners lie left, below, right and above the point, closed back to the first.
     */
    private void drawDiamonds(PAN_CtlPolygon polygon, double xOffset, double yOffset) {
        graphics().setColor(getStrokeColor());
        applyStrokeStyle();
        PAN_CtlPolygon diamond = polygonBuffer(5);
        for (int iCtlPointLoop = 0; iCtlPointLoop < polygon.npoints; iCtlPointLoop++) {
            diamond.npoints = 0;
            diamond.addPoint(polygon.points[iCtlPointLoop].x - xOffset, polygon.points[iCtlPointLoop].y);
            diamond.addPoint(polygon.points[iCtlPointLoop].x, polygon.points[iCtlPointLoop].y - yOffset);
            diamond.addPoint(polygon.points[iCtlPointLoop].x + xOffset, polygon.points[iCtlPointLoop].y);
            diamond.addPoint(polygon.points[iCtlPointLoop].x, polygon.points[iCtlPointLoop].y + yOffset);
            diamond.addPoint(diamond.points[0]);
            if (!ensureCanvas().isTransparent()) {
                ensureCanvas().applyPaint(graphics());
                graphics().fill(diamond);
            } 
            graphics().setColor(getStrokeColor());
            graphics().draw(diamond);
        } 
    }

    /**
     * A horizontal bar plus two diagonals whose x reach is halved.
     */
    private void drawTriangleMarks(PAN_CtlPolygon polygon, double xOffset, double yOffset) {
        graphics().setColor(getStrokeColor());
        applyStrokeStyle();
        for (int iCtlPointLoop = 0; iCtlPointLoop < polygon.npoints; iCtlPointLoop++) {
            graphics().drawLine(polygon.points[iCtlPointLoop].x - xOffset, polygon.points[iCtlPointLoop].y, polygon.points[iCtlPointLoop].x + xOffset, polygon.points[iCtlPointLoop].y);
            graphics().drawLine(polygon.points[iCtlPointLoop].x - 0.5D * xOffset, polygon.points[iCtlPointLoop].y - yOffset, polygon.points[iCtlPointLoop].x + 0.5D * xOffset, polygon.points[iCtlPointLoop].y + yOffset);
            graphics().drawLine(polygon.points[iCtlPointLoop].x + 0.5D * xOffset, polygon.points[iCtlPointLoop].y - yOffset, polygon.points[iCtlPointLoop].x - 0.5D * xOffset, polygon.points[iCtlPointLoop].y + yOffset);
        } 
    }

    /**
     * A vertical bar plus two diagonals whose y reach is halved.
     */
    private void drawTriangleMarksAlt(PAN_CtlPolygon polygon, double xOffset, double yOffset) {
        graphics().setColor(getStrokeColor());
        applyStrokeStyle();
        for (int iCtlPointLoop = 0; iCtlPointLoop < polygon.npoints; iCtlPointLoop++) {
            graphics().drawLine(polygon.points[iCtlPointLoop].x, polygon.points[iCtlPointLoop].y - yOffset, polygon.points[iCtlPointLoop].x, polygon.points[iCtlPointLoop].y + yOffset);
            graphics().drawLine(polygon.points[iCtlPointLoop].x - xOffset, polygon.points[iCtlPointLoop].y - 0.5D * yOffset, polygon.points[iCtlPointLoop].x + xOffset, polygon.points[iCtlPointLoop].y + 0.5D * yOffset);
            graphics().drawLine(polygon.points[iCtlPointLoop].x - xOffset, polygon.points[iCtlPointLoop].y + 0.5D * yOffset, polygon.points[iCtlPointLoop].x + xOffset, polygon.points[iCtlPointLoop].y - 0.5D * yOffset);
        } 
    }

    public void visit(LineRecord2 record) throws IOException, InterruptedException {}

    public void visit(ShortCodedRecordOne record) throws IOException, InterruptedException {}

    public void visit(ShortCodedRecordTwo record) throws IOException, InterruptedException {}

    /**
     * Draws each glyph from font shapes of model type 0, placed by the reference point plus its
     * insertion offset and then the record's transform. An extrusion vector adds a shifted copy
     * joined to the original.
     */
    public void visit(TextRecord record) throws IOException, InterruptedException {
        int fontNumber = record.getFontId();
        int numCharacters = record.getGlyphCount();
        int[] characters = record.getGlyphCodes();
        applyStrokeStyle();
        int mirrorX = 1, mirrorY = 1;
        // Uses indexes 0 to 2 of the shared transform cache.
        Transform2D[] cached = transformBuffer(3);
        Transform2D glyphTransform = cached[0];
        Transform2D saved = cached[1];
        Transform2D glyphXform = cached[2];
        double slant = record.getItalicAngle();
        // The italic angle becomes a shear factor, e.g. an angle of PI/4 gives 1.
        if (slant != 0.0D)
            slant = Math.tan(slant); 
        PAN_CtlPoint baseLine = record.getExtrudeVector();
        double characterHeight = record.getTextHeight();
        double characterWidth = characterHeight * record.getWidthFactor();
        PAN_CtlPoint base = record.getReferencePoint();
        PAN_CtlPoint[] offsets = record.getInsertionPoints();
        graphics().getTransform(saved);
        for (int glyphNumber = 0; glyphNumber < numCharacters; glyphNumber++) {
            // Glyphs with no shape or no path are skipped.
            ModelIndex index = shapes().createModelIndex(0, fontNumber, characters[glyphNumber]);
            if (index == null)
                continue; 
            CGeneralPath path = buildPath(index);
            if (path == null)
                continue; 
            // Order matters: scale to the character box, shear, move to the glyph's position, then
            // apply the record transform.
            glyphTransform.identity();
            glyphTransform.scale((mirrorX * characterWidth), (mirrorY * characterHeight));
            if (slant != 0.0D)
                glyphTransform.shear(slant, 0.0D); 
            glyphTransform.translate(base.x + offsets[glyphNumber].x, base.y + offsets[glyphNumber].y);
            glyphXform.setTransform(record.getTransform());
            // The path buffer is shared, so each glyph's path replaces the previous one.
            glyphTransform.applyTransform(glyphXform);
            path.transform(glyphTransform);
            if (!ensureCanvas().isTransparent() && index.getFillMode() != 0) {
                ensureCanvas().applyPaint(graphics());
                graphics().fill(path);
            } 
            Color scolor = getStrokeColor();
            if (scolor != null) {
                graphics().setColor(scolor);
                graphics().draw(path);
            } 
            // The extrusion is drawn after the glyph itself, because drawPathSegments moves the
            // path.
            if (baseLine != null)
                drawPathSegments(path, index.getFillMode(), baseLine); 
        } 
        graphics().setTransform(saved);
    }

    /**
     * Draws the path shifted by the extrusion vector, then joins each segment end point back by
     * the same vector. The path is left translated.
     */
    private void drawPathSegments(CGeneralPath path, int fillMode, PAN_CtlPoint baseLine) {
        path.translate(baseLine);
        if (!ensureCanvas().isTransparent() && fillMode != 0) {
            ensureCanvas().applyPaint(graphics());
            graphics().fill(path);
        } 
        Color scolor = getStrokeColor();
        if (scolor != null) {
            graphics().setColor(scolor);
            graphics().draw(path);
            // Segment codes 0 and 1 carry their end point in the first coordinate pair, 2 in the
            // second and 3 in the third; code 4 carries none.
            CPathIterator iterator = path.getPathIterator(null);
            if (iterator != null) {
                double[] points = doubleBuffer();
                while (!iterator.isDone()) {
                    int segment = iterator.currentSegment(points);
                    double fromX = 0.0D, fromY = 0.0D;
                    switch (segment) {
                        case 0:
                        case 1:
                            fromX = points[0];
                            fromY = points[1];
                            graphics().drawLine(fromX, fromY, fromX - baseLine.x, fromY - baseLine.y);
                            break;
                        case 2:
                            fromX = points[2];
                            fromY = points[3];
                            graphics().drawLine(fromX, fromY, fromX - baseLine.x, fromY - baseLine.y);
                            break;
                        case 3:
                            fromX = points[4];
                            fromY = points[5];
                            graphics().drawLine(fromX, fromY, fromX - baseLine.x, fromY - baseLine.y);
                            break;
                        case 4:
                            break;
                        // Other codes draw a connector from the origin.
                        default:
                            graphics().drawLine(fromX, fromY, fromX - baseLine.x, fromY - baseLine.y);
                            break;
                    } 
                    iterator.next();
                } 
            } 
        } 
    }

    /**
     * Draws text glyphs of model type 1 along the baseline from the record position. It first
     * adjusts for alignment and rotation and may draw decoration lines. The stroke, transform and
     * antialiasing are restored at the end.
     */
    public void visit(TTextRecord record) throws IOException, InterruptedException {
        PAN_CtlPoint pt = record.getPosition();
        int font = record.getFontIndex();
        int count = record.getPointCount();
        short[] chars = record.getCharCodes();
        double[] offsets = record.getCharOffsets();
        double characterHeight = record.getAscent();
        double glyphHeight = record.getCharHeight();
        double characterWidth = record.getWidth();
        applyStrokeStyle();
        Color tcolor = getStrokeColor();
        graphics().setColor(tcolor);
        // Rotation is stored in tenths of a degree and truncated to whole degrees, e.g. 455 gives
        // 45.
        int rAngle = record.getRotation() / 10;
        double cs = Math.cos(rAngle * Math.PI / 180.0D);
        double sn = Math.sin(rAngle * Math.PI / 180.0D);
        int mx = 1, my = 1;
        if (record.isFlipX())
            mx = -1; 
        if (record.isFlipY())
            my = -1; 
        PAN_CtlPoint dPt = pointBuffer();
        short align = record.getAlignment();
        // Both bits 0x2 and 0x4 shift back by half the width along the rotated baseline; bit 0x2
        // alone shifts back by the full width.
        if ((align & 0x6) == 6) {
            pt.x -= my * characterWidth / 2.0D * cs;
            pt.y -= mx * characterWidth / 2.0D * sn;
        } else if ((align & 0x2) == 2) {
            pt.x -= my * characterWidth * cs;
            pt.y -= mx * characterWidth * sn;
        } 
        // With bits 0x08 and 0x10 both set there is no vertical shift. Bit 0x08 alone shifts by
        // the y offset, otherwise the shift is by the x offset.
        if ((align & 0x18) != 24)
            if ((align & 0x8) == 8) {
                pt.x -= mx * record.getOffsetY() * sn;
                pt.y += my * record.getOffsetY() * cs;
            } else {
                pt.x += mx * record.getOffsetX() * sn;
                pt.y -= my * record.getOffsetX() * cs;
            }  
        CStroke originalStroke = graphics().getStroke();
        Transform2D[] buffers = transformBuffer(2);
        Transform2D trans = buffers[0];
        Transform2D node = buffers[1];
        // Decoration lines are drawn in model space, rotated about the position when there is a
        // rotation.
        if (record.isUnderlined() || record.isItalic()) {
            trans.identity();
            if (rAngle != 0) {
                trans.translate(-pt.x, -pt.y);
                trans.rotate(rAngle * Math.PI / 180.0D);
                trans.translate(pt);
            } 
            PAN_CtlPolygon poly = polygonBuffer(2);
            PAN_CtlPoint p1 = poly.points[0], p2 = poly.points[1];
            if (p1 == null) {
                p1 = new PAN_CtlPoint();
                poly.points[0] = p1;
            } 
            if (p2 == null) {
                p2 = new PAN_CtlPoint();
                poly.points[1] = p2;
            } 
            if (record.isUnderlined()) {
                double characterShift = record.getOffsetY() * 0.5D;
                p1.setPoint(pt);
                // dPt is still at the origin here, so the line starts at the position raised by
                // half the y offset.
                p1.translate(dPt).offset(0.0D, characterShift);
                p2.setPoint(p1);
                p2.translate(characterWidth, 0.0D);
                // Line thickness follows the ascent, e.g. an ascent of 30 gives a width of 2.
                CStroke aStroke = Graphics2DFactory.createBasicStroke((float)(characterHeight / 15.0D));
                aStroke.setScaledLineWidth(true);
                graphics().setStroke(aStroke);
                trans.transform(p1, p1);
                trans.transform(p2, p2);
                graphics().drawLine(p1, p2);
            } 
            if (record.isItalic()) {
                p1.setPoint(pt);
                // This line sits halfway between the x and y offsets and is drawn with width
                // ascent/20.
                p1.translate(dPt).translate(0.0D, (record.getOffsetX() - record.getOffsetY()) * 0.5D);
                p2.setPoint(p1);
                p2.translate(characterWidth, 0.0D);
                CStroke aStroke = Graphics2DFactory.createBasicStroke((float)(characterHeight / 20.0D));
                aStroke.setScaledLineWidth(true);
                graphics().setStroke(aStroke);
                trans.transform(p1, p1);
                trans.transform(p2, p2);
                graphics().drawLine(p1, p2);
            } 
        } 
        boolean oldAntiAlias = graphics().isAntiAliasing();
        // Antialiasing is turned on only when the ascent covers more than one device pixel, and
        // only if it was off.
        boolean antialias = (characterHeight * graphics().getScale() > 1.0D);
        if (!oldAntiAlias && antialias) {
            graphics().setAntiAliasing(true);
        } 
        graphics().setStroke(thinStroke());
        Transform2D originalTransform = graphics().getTransform();
        // Glyph coordinates are relative to the position; dPt advances along the baseline.
        trans.identity();
        trans.translate(pt.x, pt.y);
        trans.applyTransform(originalTransform);
        graphics().setTransform(trans);
        for (int iTTextRecord = 0; iTTextRecord < count; iTTextRecord++) {
            double width = offsets[iTTextRecord];
            int charCode = chars[iTTextRecord];
            // A zero advance on the next entry marks a two-byte character code.
            if (iTTextRecord != count - 1 && offsets[iTTextRecord + 1] == 0.0D) {
                charCode = (charCode & 0xFF) << 8 | chars[iTTextRecord + 1] & 0xFF;
                iTTextRecord++;
            } 
            ModelIndex index = shapes().createModelIndex(1, font, charCode);
            if (index != null) {
                CGeneralPath path = buildPath(index);
                if (path != null) {
                    node.identity();
                    // Glyph width follows the shape's aspect ratio, e.g. a height of 10 with a 0.5
                    // width/height ratio gives 5.
                    node.scale(mx * glyphHeight * (index.getWidth() / index.getHeight()), my * characterHeight);
                    node.translate(dPt);
                    node.rotate(rAngle * Math.PI / 180.0D);
                    path.transform(node);
                    graphics().draw(path);
                    if (index.getFillMode() != 0)
                        graphics().fill(path); 
                } 
            } 
            // Advances by this entry's offset; a two-byte code uses the offset of its first byte.
            dPt.translate(width * mx, 0.0D);
        } 
        // Restores the caller's transform and antialiasing; the stroke is restored only if one was
        // set before.
        graphics().setTransform(originalTransform);
        graphics().setAntiAliasing(oldAntiAlias);
        if (originalStroke != null)
            graphics().setStroke(originalStroke); 
    }

    public void visit(TextRecord2 record) throws IOException, InterruptedException {}

    public void visit(HandleRecordOne record) throws IOException, InterruptedException {}

    public void visit(HandleRecordTwo record) throws IOException, InterruptedException {}

    public void visit(HandleRecordFour record) throws IOException, InterruptedException {}

    public void visit(HandleRecordThree record) throws IOException, InterruptedException {}

    public void visit(HandleRecordFive record) throws IOException, InterruptedException {}

    /**
     * Refreshes the stroke as unpadded and scaled, with cap and join taken from the thickness.
     */
    private void applyStrokeStyle() {
        applyStrokeParams(false, true, -1, -1);
    }

    /**
     * Unpadded lookup against the context background with an alpha mask.
     */
    private Color colorFor(int index, byte mask) {
        return colorFor(index, mask, false, null);
    }

    /**
     * Returns the layer's colour for the current object's xref and layer, or -1 (no colour) when
     * the layer is unknown.
     */
    private int layerColor() {
        RenderState context = context();
        StyleRecord state = objectState();
        PAN_LAYER layer = context.getLayer(state.getXrefIndex(), state.getLayer());
        if (layer != null)
            return (int)layer.getColor(); 
        return -1;
    }

    /**
     * The boolean argument becomes the trueColor flag of the full lookup, with padding on.
     */
    private Color colorFor(int index, byte mask, boolean allowWhite) {
        return colorFor(index, mask, true, null, allowWhite);
    }

    private Color colorFor(int index, byte mask, boolean padded, Color background) {
        return colorFor(index, mask, padded, background, false);
    }

    /**
     * Resolves a colour index or RGB value to a Color. -2 gives the background and -1 gives null.
     * Entity and context foreground colours come next, then -4 and -3 give black and white.
     * Otherwise the palette is used, and the result is adjusted for highlighting and contrast.
     */
    private Color colorFor(int index, byte mask, boolean padded, Color background, boolean trueColor) {
        RenderState context = context();
        if (background == null)
            background = context.getBackground(); 
        switch (index) {
            case -2:
                return background;
            case -1:
                return null;
        } 
        // An entity colour overrides everything below it. After that, a context foreground colour
        // does the same, so -4 and -3 are reached only when neither is set.
        Color color = entityColor();
        if (color != null)
            return color; 
        color = context.getForeground();
        if (color != null)
            return color; 
        switch (index) {
            case -4:
                return Color.black;
            case -3:
                return Color.white;
        } 
        // Without nearest-colour matching the value is a palette index. With it, the value is used
        // directly as an RGB value.
        if (!context.isUseNearestColor()) {
            int[] palette = context.getColorPalette();
            if (trueColor) {
                // A true colour is first converted to an index; after this it is treated as a
                // palette value.
                index = Util.jToWinRGB(index);
                if (index >= palette.length)
                    index = palette.length - 1; 
                trueColor = false;
            } 
            // Out-of-range indexes are clamped: below -4 to entry 0, and at or past the end to the
            // last entry. E.g. 300 in a 256-entry palette uses entry 255.
            index = palette[(index < -4) ? 0 : ((index >= palette.length) ? (palette.length - 1) : index)];
        } 
        Color original = null;
        // Highlighting ignores the value and picks white on a dark background (all channels below
        // 128), otherwise black. Selected padded pure white stays white.
        if (context.isHighlighted()) {
            if (context.isSelected() && padded && (index & 0xFFFFFF) == 16777215) {
                color = Color.white;
            } else if (background.getRed() < 128 && background
              .getGreen() < 128 && background
              .getBlue() < 128) {
                color = Color.white;
            } else {
                color = Color.black;
            } 
        } else {
            // A mask of -1 gives an opaque colour; any other mask becomes the alpha byte.
            if (trueColor) {
                if (mask == -1) {
                    original = new Color(index & 0xFFFFFF);
                } else {
                    original = new Color((index & 0xFFFFFF) | mask << 24, true);
                } 
            } else if (mask == -1) {
                original = colorForRgb(index);
            } else {
                index = Util.winToJRGB(index) & 0xFFFFFF | mask << 24;
                original = new Color(index, true);
            } 
            // Selected objects keep their colour; others are adjusted so they stay visible on the
            // background.
            if (context.isSelected()) {
                color = original;
            } else {
                color = contrastColor(original, background);
            } 
        } 
        return color;
    }

    /**
     * A colour equal to the background, or pure black or white, is replaced by white on a dark
     * background and black otherwise. E.g. black on black becomes white; other colours pass
     * through.
     */
    private Color contrastColor(Color color, Color background) {
        if (color.equals(background)) {
            if (background.getRed() < 128 && background
              .getGreen() < 128 && background
              .getBlue() < 128) {
                color = Color.white;
            } else {
                color = Color.black;
            } 
        } else if (color.equals(Color.white) || color
          .equals(Color.black)) {
            if (background.getRed() < 128 && background
              .getGreen() < 128 && background
              .getBlue() < 128) {
                color = Color.white;
            } else {
                color = Color.black;
            } 
        } 
        return color;
    }

    /**
     * Exact 24-bit values map to the standard AWT colour constants, e.g. 255 gives red. Other
     * values are converted with Util.winToJRGB.
     */
    private Color colorForRgb(int color) {
        switch (color & 0xFFFFFF) {
            case 0:
                return Color.black;
            case 255:
                return Color.red;
            case 16711680:
                return Color.blue;
            case 16776960:
                return Color.cyan;
            case 16711935:
                return Color.magenta;
            case 51455:
                return Color.orange;
            case 11513855:
                return Color.pink;
            case 65535:
                return Color.yellow;
            case 65280:
                return Color.green;
            case 8421504:
                return Color.gray;
            case 4210752:
                return Color.darkGray;
            case 12632256:
                return Color.lightGray;
            case 16777215:
                return Color.white;
        } 
        color = Util.winToJRGB(color);
        return new Color(color);
    }

    /**
     * Resolves the stroke colour from the object state and, when checkThickness is true, updates
     * the fill renderer. Must run after setObjectState.
     */
    void applyStyle(boolean checkThickness, boolean defaultScaled) {
        StyleRecord state = objectState();
        int colorIndex = state.getColorIndex();
        byte mask = state.getAlpha();
        // -5 takes the layer's colour; an unknown layer yields -1, which is no stroke.
        if (colorIndex == -5)
            colorIndex = layerColor(); 
        // The stroke colour is recomputed only when the colour index or alpha changes.
        if (colorIndex != this.lastColorIndex || mask != this.lastAlpha) {
            // On the first call lastColorIndex is -1, so the scale for -1 is compared with the new
            // one.
            this.colorChanged = (context().getScale(colorIndex) != context().getScale(this.lastColorIndex));
            this.strokeColor = colorFor(colorIndex, mask);
            this.lastColorIndex = colorIndex;
            this.lastAlpha = mask;
        } 
        if (checkThickness) {
            FillSetting fillSetting = fillSetting();
            this.fillManager.updateFill(fillSetting, objectState(), layerColor(), defaultScaled, graphics());
        } 
    }

    /**
     * Recomputes only when the index or alpha changes. With filling off, a transparent request
     * still gets a colour but stores -2 as the index, so the next call recomputes unless it asks
     * for -2 with alpha -1.
     */
    private Color fillColorFor(int backColor, byte argb, boolean padded, boolean transparent) {
        if (backColor != this.lastFillIndex || argb != this.lastFillAlpha)
            if (context().isFillingEnabled()) {
                this.fillColor = colorFor(backColor, argb, padded);
                this.lastFillIndex = backColor;
                this.lastFillAlpha = argb;
            } else if (transparent) {
                this.fillColor = colorFor(backColor, argb, padded);
                this.lastFillIndex = -2;
                this.lastFillAlpha = -1;
            } else {
                this.lastFillIndex = -1;
                this.lastFillAlpha = -1;
                this.fillColor = null;
            }  
        // Returns the manager's TRANSPARENT marker instead of null.
        return (this.fillColor != null) ? this.fillColor : FillRenderManager.TRANSPARENT;
    }

    /**
     * Resolves a fill colour from a colour source. When padColor is set and a transform record
     * exists, the index is remapped first. Index -5 takes the supplied background colour unpadded.
     */
    Color colorFor(ColorSource source, int backgroundColor, byte backgroundOpacity, boolean inSecondGroup, boolean padColor) {
        int index = source.getIndex();
        TransformRecord tt = transformRecord();
        if (padColor && tt != null)
            index = shapes().applyTransform(index, tt); 
        boolean padded = true;
        if (index == -5) {
            index = backgroundColor;
            padded = false;
        } 
        // Combines the background opacity with the source alpha.
        byte argb = multiplyAlpha(backgroundOpacity, source.getAlpha());
        return fillColorFor(index, argb, padded, inSecondGroup);
    }

    /**
     * Byte -1 (0xFF) is opaque and leaves the other value unchanged; otherwise the product is
     * scaled back to 0 to 255, e.g. 128 and 128 give 64.
     */
    private static byte multiplyAlpha(byte forecolorOpacity, byte backgroundColor) {
        if (forecolorOpacity == -1)
            return backgroundColor; 
        if (backgroundColor == -1)
            return forecolorOpacity; 
        return (byte)((forecolorOpacity & 0xFF) * (backgroundColor & 0xFF) / 255);
    }

    /**
     * Builds the stroke for the current style; the padded flag here is the scaled-stroke choice
     * made by applyStrokeParams. The thin and default strokes it may return are shared instances
     * and are not modified.
     */
    private CStroke createStroke(boolean padded, double lineWidth, int lineCap, int lineJoin) {
        ScaleSetting lineStyle = lineStyle();
        LineStyle lineTypeStyle = dashPattern();
        Vec2DShowEntity entity = entity();
        // In entity mode 2 the line is widened by 2 units when padded, or by two device pixels
        // (2/scale) otherwise.
        if (entity != null && entity.getMode() == 2)
            lineWidth += padded ? 2.0D : (2.0D / graphics().getScale()); 
        int foregroundColor = objectState().getColorIndex();
        if (foregroundColor == -5)
            foregroundColor = layerColor(); 
        // A per-colour scale from the context replaces the width, and the stroke is then not
        // scaled with the view.
        double newWidth = context().getScaleOrDefault(foregroundColor, lineWidth);
        boolean scaled = false;
        if (newWidth != lineWidth) {
            scaled = true;
            lineWidth = newWidth;
        } 
        CStroke stroke = null;
        // The dashed stroke always gets cap 0 and replaces both the zero-width and the unit-width
        // shortcuts below.
        if (context().isLinestyleEnabled() && lineStyle != null && lineTypeStyle != null && lineTypeStyle
          .getValues() != null) {
            stroke = createDashedStroke((float)lineWidth, lineStyle(), dashPattern(), 0, lineJoin);
        } else if (lineWidth == 0.0D) {
            return thinStroke();
        } 
        if (stroke == null) {
            // An unpadded width of 1 still builds a new stroke, because that one must scale with
            // the view.
            if (lineWidth == 1.0D && padded)
                return defaultStroke(); 
            stroke = Graphics2DFactory.createBasicStroke((float)lineWidth, lineCap, lineJoin, 3.0F, null, 0.0F);
        } 
        // Only strokes that are neither padded nor context-scaled scale their width with the view.
        stroke.setScaledLineWidth(!(padded || scaled));
        return stroke;
    }

    /**
     * Turns the style's values into a dash array scaled by the setting. E.g. values [4, 2, 1] at
     * scale 1 become [4, 2, 1, 0].
     */
    private CStroke createDashedStroke(float lineWidth, ScaleSetting size, LineStyle style, int lineCap, int lineJoin) {
        double scaleFactor = size.getScale();
        // A zero scale would collapse every dash, so 1 is used.
        if (scaleFactor == 0.0D)
            scaleFactor = 1.0D; 
        double[] values = style.getValues();
        int count = style.getValueCount();
        int valueCount = count;
        // A negative first value adds a leading unscaled copy of its magnitude, and an odd count
        // gains a trailing zero, keeping the array length even.
        if (values[0] < 0.0D)
            valueCount++; 
        if (count % 2 != 0)
            valueCount++; 
        float[] dashArray = new float[valueCount];
        int j = 0;
        for (int i = 0; i < valueCount; i++) {
            if (i < count) {
                if (i == 0 && values[i] < 0.0D) {
                    dashArray[0] = (float)Math.abs(values[i]);
                    j++;
                } 
                dashArray[j] = (float)(Math.abs(values[i]) * scaleFactor);
            } else if (j < dashArray.length) {
                dashArray[j] = 0.0F;
            } 
            j++;
        } 
        CStroke strokeBuffer = Graphics2DFactory.createBasicStroke(lineWidth, lineCap, lineJoin, 3.0F, dashArray, 0.0F);
        // Whether dashes follow the view scale comes from the style's flag.
        strokeBuffer.setScaledLineStyle(style.isFlagOneSet());
        return strokeBuffer;
    }

    /**
     * Sets the graphics stroke for the current object, rebuilding it only when an input has
     * changed since the last rebuild.
     */
    private void applyStrokeParams(boolean padded, boolean scaled, int lineCap, int lineJoin) {
        int lineStyleSettingIndex = objectState().getLineStyleSettingIndex();
        int thicknessIndex = objectState().getThicknessIndex();
        // A computed stroke is needed for padded strokes, when line weights are on, for a
        // non-negative line style setting index, or while an entity is set. Otherwise the one-pixel default is
        // used.
        if (padded || context().isLineWeightEnabled() || lineStyleSettingIndex >= 0 || entity() != null) {
            // The stroke is rebuilt only when one of its inputs changed.
            if (this.stylesDirty || lineStyleSettingIndex != this.lastLineStyleSettingIndex || thicknessIndex != this.lastThicknessIndex || lineCap != this.lastLineCap || lineJoin != this.lastLineJoin || this.colorChanged) {
                // By default the stroke is scaled with width 1. When padded or with line weights
                // on, the caller's flag applies, and the thickness's flag and width override both
                // when present.
                boolean scaledStroke = true;
                double scaledWidth = 1.0D;
                Thickness thickness = thickness();
                if (padded || context().isLineWeightEnabled()) {
                    scaledStroke = scaled;
                    if (thickness != null) {
                        scaledStroke = thickness.isFlagOneSet();
                        scaledWidth = thickness.getWidth();
                    }  
                }
                // The requested cap and join are cached before -1 is replaced, so later requests
                // for -1 still match.
                this.lastLineCap = lineCap;
                this.lastLineJoin = lineJoin;
                // -1 takes the thickness start and end styles, or 1 without a thickness.
                if (lineCap == -1)
                    lineCap = (thickness != null) ? thickness.getStartStyle() : 1; 
                if (lineJoin == -1)
                    lineJoin = (thickness != null) ? thickness.getEndStyle() : 1; 
                graphics().setStroke(createStroke(scaledStroke, scaledWidth, lineCap, lineJoin));
                // -2 matches no real thickness index, so the next call rebuilds the stroke.
                if (!context().isLineWeightEnabled() && padded) {
                    this.lastThicknessIndex = -2.0D;
                } else {
                    this.lastThicknessIndex = thicknessIndex;
                } 
                this.lastLineStyleSettingIndex = lineStyleSettingIndex;
                this.stylesDirty = false;
                this.colorChanged = false;
            } 
        } else {
            // The one-pixel default is set on every such call and is not tracked by the cache.
            graphics().setStroke(defaultStroke());
        } 
    }

    /**
     * Returns the whole cache, which may be longer than requested. Existing entries are kept when
     * it grows, so callers must not hold entries across visits.
     */
    private Transform2D[] transformBuffer(int size) {
        if (this.transformCache == null || this.transformCache.length < size) {
            Transform2D[] copy = new Transform2D[size];
            int start = 0;
            if (this.transformCache != null) {
                start = this.transformCache.length;
                System.arraycopy(this.transformCache, 0, copy, 0, start);
            } 
            for (int i = start; i < copy.length; i++)
                copy[i] = new Transform2D(); 
            this.transformCache = copy;
        } 
        return this.transformCache;
    }

    private PAN_Arc arc() {
        if (this.arc == null)
            this.arc = new PAN_Arc(); 
        return this.arc;
    }

    /**
     * Returns the single shared point reset to the origin. A later call resets the same object,
     * e.g. the bitmap visit reuses it after its first use is finished.
     */
    private PAN_CtlPoint pointBuffer() {
        if (this.pointBuffer == null) {
            this.pointBuffer = new PAN_CtlPoint();
        } else {
            this.pointBuffer.setPoint(0.0D, 0.0D, 0.0D);
        } 
        return this.pointBuffer;
    }

    /**
     * Returns the single shared polygon, reset to the given size.
     */
    private PAN_CtlPolygon polygonBuffer(int size) {
        if (this.polygonBuffer == null) {
            this.polygonBuffer = new PAN_CtlPolygon(size);
        } else {
            this.polygonBuffer.reset(size);
        } 
        return this.polygonBuffer;
    }

    /**
     * A larger request replaces all rectangles rather than keeping the old ones.
     */
    private PAN_Rectangle[] rectangleBuffer(int size) {
        if (this.rectangleBuffer == null || this.rectangleBuffer.length < size) {
            this.rectangleBuffer = new PAN_Rectangle[size];
            for (int i = 0; i < this.rectangleBuffer.length; i++)
                this.rectangleBuffer[i] = new PAN_Rectangle(); 
        } 
        return this.rectangleBuffer;
    }

    /**
     * Six doubles hold the largest coordinate set of one path segment.
     */
    private double[] doubleBuffer() {
        if (this.doubleBuffer == null)
            this.doubleBuffer = new double[6]; 
        return this.doubleBuffer;
    }

    /**
     * Notifies the observer at most every 250 ms and returns the time of the last notification.
     */
    long notifyProgress(long lastNotified, ImageObserver observer, PAN_Rectangle bounds, Object notification) {
        long now = System.currentTimeMillis();
        if (now - lastNotified >= 250L) {
            // Flag 8 is ImageObserver.SOMEBITS, reporting that part of the clip area has been
            // drawn.
            observer.imageUpdate(null, 8, (int)bounds.getX(), (int)bounds.getY(), (int)bounds.getWidth(), (int)bounds.getHeight());
            if (notification != null) {
                try {
                    synchronized (notification) {
                        // Briefly yields on the notification object's monitor; an interrupt is
                        // ignored.
                        notification.wait(10L);
                    }
                } catch (InterruptedException ex) {}
            } 
            return now;
        } 
        return lastNotified;
    }

    /**
     * Returns the one shared path, so each glyph's path replaces the last.
     */
    private CGeneralPath pathBuffer(int size) {
        if (this.pathBuffer == null)
            this.pathBuffer = Graphics2DFactory.createGeneralPath(java.awt.geom.PathIterator.WIND_NON_ZERO); 
        // The path is created once, with the non-zero winding rule; the size is not a rule.
        return this.pathBuffer;
    }

    /**
     * The model index writes its outline into the shared path and returns it, possibly null.
     */
    private CGeneralPath buildPath(ModelIndex index) {
        return index.fillPath(pathBuffer(index.getPointCount()));
    }

    /**
     * Width-zero stroke, created once and shared.
     */
    private CStroke thinStroke() {
        if (this.thinStroke == null)
            this.thinStroke = Graphics2DFactory.createBasicStroke(0.0F); 
        return this.thinStroke;
    }

    /**
     * Width-one stroke, created once and shared.
     */
    private CStroke defaultStroke() {
        if (this.defaultStroke == null)
            this.defaultStroke = Graphics2DFactory.createBasicStroke(1.0F); 
        return this.defaultStroke;
    }

    /**
     * The renderer returned depends on the last fill update made in applyStyle.
     */
    private FillRenderer ensureCanvas() {
        return this.fillManager.getActiveRenderer();
    }
}
