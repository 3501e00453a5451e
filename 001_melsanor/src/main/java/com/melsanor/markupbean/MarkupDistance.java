/*
 * Draws, edits, hit-tests and serializes a distance dimension in one of two modes, picked by
 * threeDStyle. In plain mode only the two measured points are kept, and most work goes to
 * MarkupMeasure. In 3D mode the polygon grows to six model points: 0 and 1 are the measured ends,
 * 2 is the centre of the measure line, 3 and 4 are the ends of the measure line (rebuilt by
 * updateHelperPoints), and 5, at insertionIndex, is the label position. Creation adds two points,
 * then endPoint or endMovePoint expands them to six before notifyCreationSucceeded. Drawing,
 * picking and label placement map model points to device space through the page transform, and to
 * world space with deviceToWorld.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Line;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;

import java.io.IOException;

/** Implementação da quota de medição. */
class MarkupDistance extends MarkupMeasure implements PolylineEditor
{
    /** Quota - Estilo padrão */
    private static final int DEFAULT_DISTANCE_STYLE = 1;
    /** Quota - Estilo legado */
    private static final int LEGACY_DISTANCE_STYLE = 0;
    /** Quota - Estilo 3D */
    private static final int STYLE_3D = 1;
    
    /** Tipos de linhas de chamada */
    private short[] pointTypes;

    /** Índice de inserção de vértices */
    private int insertionIndex = 5;
    /**
     * Set by isEntityHit: 1 when the last test landed on the value or symbol text, 0 otherwise,
     * and -1 before any test. In applyControlPoint's default branch, 1 moves the label instead of
     * the measure line.
     */
    private int lastHit = -1;
    /** Ponto de ancoragem */
    private PAN_CtlPoint snapPoint;
    /**
     * When true, the leader is drawn from snapPoint instead of point 2, and moving the line
     * carries snapPoint along. Only updateOrientation sets it true; resizing clears it.
     */
    private boolean snapped = false;
    /**
     * Chooses between the six-point 3D geometry and the plain two-point behaviour of the
     * superclass. Almost every override branches on it through is3D.
     */
    private boolean threeDStyle = true;

    /**
     * Cria uma quota sem inicialização.
     */
    public MarkupDistance() {
        // Both point types start at 0, meaning both measured points are exposed as control points
        // and nothing extra is written in the point-type bytes.
        pointTypes = new short[]{0, 0};
        snapPoint = new PAN_CtlPoint();
        autoFinish = true;
    }

    /**
     * Cria uma quota que é cópia da quota informada.
     * 
     * @param source quota de origem
     */
    public MarkupDistance(MarkupDistance source) {
        // The copy constructor gives the new entity its own point-type array and snap point
        // object, so edits to the copy do not reach the source's arrays.
        super(source);

        pointTypes = new short[]{0, 0};
        lastHit = source.lastHit;
        autoFinish = true;

        snapped = source.snapped;
        snapPoint = new PAN_CtlPoint();
        snapPoint.setPoint(source.snapPoint);
        threeDStyle = source.threeDStyle;
        pointTypes[0] = source.pointTypes[0];
        pointTypes[1] = source.pointTypes[1];
    }

    /**
     * Cria uma quota a partir da especificação informada.
     * 
     * @param spec especificação da quota
     */
    public MarkupDistance(MarkupEntitySpec spec) {
        pointTypes = new short[]{0, 0};
        snapPoint = new PAN_CtlPoint();
        setEntitySpec(spec);
        autoFinish = true;
    }

    @Override
	public MarkupEntityImpl copyEntity() {
        return new MarkupDistance(this);
    }

    @Override
	public void initEntity() {
        super.initEntity();

        // DEFAULT_DISTANCE_STYLE equals STYLE_3D, so a missing profile entry yields the 3D style;
        // only an explicit value other than 1 selects plain mode.
        threeDStyle = getMarkupBean().getProfile().getInteger("Markup Options", "DistanceStyle",
                DEFAULT_DISTANCE_STYLE) == STYLE_3D;
    }

    @Override
	public void setEntitySpec(MarkupEntitySpec spec) {
        super.setEntitySpec(spec);

        if (spec instanceof DistanceSpec) {
            DistanceSpec distance = (DistanceSpec) spec;

            insertionIndex = distance.getInsertionIndex();
            lastHit = distance.getLastHit();

            // Only the first two entries of the spec's point-type array are used, one per measured
            // point.
            pointTypes = distance.getPtsType();
            short[] specPointTypes = distance.getPtsType();
            pointTypes[0] = specPointTypes[0];
            pointTypes[1] = specPointTypes[1];
            snapPoint = distance.getSnapPoint();
            snapped = distance.getIsSnapped();
            threeDStyle = distance.is3DStyle();
        }
    }

    @Override
	public MarkupEntitySpec getFullEntitySpec() {
        // The distance fields are layered over the measure spec built by the superclass, mirroring
        // what setEntitySpec reads back.
        DistanceSpec spec = new DistanceSpec((MeasureSpec) super.getFullEntitySpec());

        spec.setInsertionIndex(insertionIndex);
        spec.setLastHit(lastHit);
        spec.setPtsType(pointTypes);
        spec.setSnapPoint(snapPoint);
        spec.setIsSnapped(snapped);
        spec.set3DStyle(threeDStyle);

        return spec;
    }

    @Override
	protected void resizePoints(PAN_CtlRange oldBounds, PAN_CtlRange newBounds) {
        // In 3D mode, points 3 and 4 are recomputed from the resized points 0, 1 and 2. The snap
        // is dropped because snapPoint is not itself resized and would no longer lie on the line.
        super.resizePoints(oldBounds, newBounds);
        if (is3D()) {
            updateHelperPoints();
            snapped = false;
        }
    }

    @Override
	public PAN_CtlRange getEntitiesDeviceBoundingRect() {
        PAN_CtlRange bounds = null;

        if (is3D()) {
            bounds = getEntityDeviceBoundingRect();
        }
        else {
            bounds = super.getEntitiesDeviceBoundingRect();
        }
        return bounds;
    }

	/**
	 * Unites the model polygon's bounds, mapped with the page transform's first mapping, with the
	 * device rectangles of the value text and symbol. It returns null when there are fewer than
	 * two points and no text rectangle.
	 */
	public PAN_CtlRange getEntityDeviceBoundingRect() {
        PAN_CtlRange range = null;
        // A range is seeded from the first point and widened by each later point; with one point
        // or none, the polygon adds nothing.
        if (this.polygon.npoints > 1) {
            range = new PAN_CtlRange(this.polygon.points[0], this.polygon.points[0]);
            for (int i = 1; i < this.polygon.npoints; i++) {
                range.add(this.polygon.points[i]);
            }
        }
        if (range != null) {
            getMarkupBean().getPageTransform().applyFirst(range);
        }
        if (valueText != null) {
            PAN_CtlRange textRange = valueText.getEntityDeviceBoundingRect();
            if (textRange != null) {
                if (hasSymbol()) {
                    textRange.add(symbolText.getEntityDeviceBoundingRect());
                }
                if (range == null) {
                    range = textRange;
                }
                else {
                    range.add(textRange);
                }
            }
        }
        return range;
    }

    @Override
	public PAN_CtlRange getEntitiesBoundingRect() {
        // Group bounds and entity bounds are the same here, so both go through the mode-dependent
        // logic below.
        return getEntityBoundingRect();
    }

    @Override
	public PAN_CtlRange getEntityBoundingRect() {
        PAN_CtlRange bounds = null;

        if (is3D()) {
            // In 3D mode the world bounds are the device bounds, text included, converted back
            // with deviceToWorld. They are not taken from the raw model points.
            bounds = getEntityDeviceBoundingRect();
            if (bounds != null) {
                getMarkupBean().deviceToWorld(bounds);
            }
        }
        else {
            bounds = super.getEntityBoundingRect();
        }
        return bounds;
    }

    @Override
	public PAN_CtlPolygon getEntityControlPoints() {
        PAN_CtlPolygon polygon;

        if (is3D()) {
            // The label is repositioned first, so that the device text rectangle read below
            // matches the current point 5.
            updateLabelPosition();

            // With a value text, the resulting order is: 0 to 3, the text box corners; 4, the
            // anchor (snapPoint or point 2); 5, the label point; then point 0 and/or point 1 if
            // their type is 0. applyControlPoint relies on these indices; without a value text,
            // all later indices shift down by four.
            polygon = new PAN_CtlPolygon(8);
            if (valueText != null) {
                PAN_Rectangle bounds = valueText.getDeviceTextRect();

                if (hasSymbol()) {
                    bounds.add(symbolText.getDeviceTextRect());
                }

                polygon.addPoint(bounds.getMinX(), bounds.getMinY());
                polygon.addPoint(bounds.getMaxX(), bounds.getMinY());
                polygon.addPoint(bounds.getMaxX(), bounds.getMaxY());
                polygon.addPoint(bounds.getMinX(), bounds.getMaxY());
            }
            // Only the corners appended so far pass through the page transform's second mapping;
            // the points added after this line are taken from the model polygon as they are.
            getMarkupBean().getPageTransform().applySecond(polygon);

            // Ponto de ancoragem ou ponto central da linha de medição
            if (snapped) {
                polygon.addPoint(snapPoint);
            }
            else {
                polygon.addPoint(this.polygon.points[2]);
            }

            // Ponto de posicionamento do texto
            polygon.addPoint(this.polygon.points[5]);

            // Pontos de localização da quota
            if (pointTypes[0] == 0) {
                polygon.addPoint(this.polygon.points[0]);
            }
            if (pointTypes[1] == 0) {
                polygon.addPoint(this.polygon.points[1]);
            }
        }
        else {
            polygon = new PAN_CtlPolygon(2);

            if (pointTypes[0] == 0) {
                polygon.addPoint(this.polygon.points[0]);
            }
            if (pointTypes[1] == 0) {
                polygon.addPoint(this.polygon.points[1]);
            }
        }

        return polygon;
    }

    @Override
	public void setEntityControlPoints(PAN_CtlPolygon polygon, int startIndex) {
        if (is3D()) {
            applyControlPoint(polygon, startIndex);
        }
        else {
            applyPlainControlPoint(polygon, startIndex);
        }
    }

    /**
     * Aplica o ponto de controle da quota.
     * 
     * @param polygon lista de pontos
     * @param startIndex índice inicial
     */
    private void applyControlPoint(PAN_CtlPolygon polygon, int startIndex) {
        // startIndex is the index into the list built by getEntityControlPoints. Cases 0 to 3
        // resize the text box, 6 and 7 move the measured points, and every other index moves the
        // label or the measure line.
        switch (startIndex) {
        case 0:
        case 1:
        case 2:
        case 3: {
            PAN_CtlPolygon devicePoints = new PAN_CtlPolygon();
            // The fixed corner is the diagonally opposite one, found by adding 2 modulo 4. For
            // example, dragging corner 3 gives 5, then 1, so corners 3 and 1 span the new box.
            int oppositeIndex = startIndex + 2;
            if (oppositeIndex > 3) {
                oppositeIndex -= 4;
            }
            devicePoints.addPoint(polygon.points[startIndex]);
            devicePoints.addPoint(polygon.points[oppositeIndex]);
            getMarkupBean().getPageTransform().applyFirst(devicePoints);
            getMarkupBean().deviceToWorld(devicePoints);
            // The value text keeps its share of the combined width. For example, a value 30 wide
            // and a symbol 10 wide give ratio 0.75, so a new 80-wide box leaves 60 for the value
            // text.
            if (hasSymbol()) {
                PAN_Rectangle valueBounds = new PAN_Rectangle(valueText.getBoundingRect());
                PAN_Rectangle symbolBounds = new PAN_Rectangle(symbolText.getBoundingRect());
                double ratio = valueBounds.getWidth() / (valueBounds.getWidth() + symbolBounds.getWidth());
                PAN_Rectangle newBBox = devicePoints.getBounds();
                valueText.setBoundingRect(new PAN_CtlRange(new PAN_Rectangle(newBBox.getX(), newBBox.getY(),
                    newBBox.getWidth() * ratio, newBBox.getHeight())));
            }
            else {
                valueText.setBoundingRect(devicePoints.getBounds());
            }
            // The entity font is taken back from the value text after its box is reset, keeping
            // later drawing in step with the edited text.
            setFont(valueText.getFont());
        }
            break;
        case 6: {
            // When point 0 is hidden (type not 0), control index 6 is point 1, so the drag is
            // applied there.
            if (pointTypes[0] == 0) {
                this.polygon.points[0].setPoint(polygon.points[6]);
            }
            else {
                this.polygon.points[1].setPoint(polygon.points[6]);
            }
            updateText(true);
        }
            break;
        case 7: {
            this.polygon.points[1].setPoint(polygon.points[7]);
            updateText(true);
        }
            break;

        default: {
            // currPoints holds the control points before this edit, so offsetting its first entry
            // by the dragged first point yields the displacement used to move the snap, centre and
            // label together below.
            PAN_CtlPolygon currPoints = getControlPoints();
            currPoints.points[0].offset(polygon.points[0]);

            // After a text hit, only the label moves. Its new position is given the device depth
            // of the centre point, so the label stays in the line's depth while its screen
            // position follows the drag.
            if (lastHit == 1) {
                this.polygon.points[insertionIndex].setPoint(polygon.points[5]);
                PAN_CtlPoint vector = new PAN_CtlPoint(this.polygon.points[2]);
                vector = transformPoint(vector, vector);
                double z = vector.z;
                vector.setPoint(this.polygon.points[insertionIndex]);
                vector = transformPoint(vector, vector);
                vector.z = z;
                this.polygon.points[insertionIndex].setPoint(inverseTransformPoint(vector, vector));

                // A drag that lands almost along the measure line snaps the label to that line;
                // see updateOrientation.
                updateOrientation();
            }
            else {
                if (snapped) {
                    snapPoint.offset(currPoints.points[0]);
                    this.polygon.points[2].offset(currPoints.points[0]);
                    this.polygon.points[5].offset(currPoints.points[0]);
                }
                else {
                    // Without a snap, the centre and the label take the dragged anchor and label
                    // control points directly, so they can move independently.
                    this.polygon.points[2].setPoint(polygon.points[4]);
                    this.polygon.points[insertionIndex].setPoint(polygon.points[5]);
                }
            }
        }
            break;
        }

        // Every branch ends here, so points 3 and 4 always follow the latest points 0, 1 and 2.
        updateHelperPoints();
    }

    /**
     * Aplica o ponto de controle da quota no plano.
     * 
     * @param polygon lista de pontos
     * @param startIndex índice inicial
     */
    private void applyPlainControlPoint(PAN_CtlPolygon polygon, int startIndex) {
        // Indices here count only the exposed measured points, so a hidden point shifts the
        // mapping the same way as in the 3D case 6.
        switch (startIndex) {
        case 0: {
            if (pointTypes[0] == 0) {
                this.polygon.points[0].setPoint(polygon.points[0]);
            }
            else {
                this.polygon.points[1].setPoint(polygon.points[0]);
            }
        }
            break;
        case 1: {
            this.polygon.points[1].setPoint(polygon.points[1]);
        }
            break;
        // Assigns the incoming points in order to whichever of points 0 and 1 have type 0,
        // stopping when the incoming polygon runs out.
        default: {
            int currIndex = 0;
            if (currIndex < polygon.npoints && pointTypes[0] == 0) {
                this.polygon.points[0].setPoint(polygon.points[currIndex]);
                currIndex++;
            }
            if (currIndex < polygon.npoints && pointTypes[1] == 0) {
                this.polygon.points[1].setPoint(polygon.points[currIndex]);
            }
        }
            break;
        }

        // The measured text is refreshed after every plain edit, since moving either point changes
        // the distance.
        updateText(true);
    }

	public void addPoint(PAN_CtlPoint point) {
        // Tag and style default to 0, which makes the added point a visible measured point.
        addPoint(point, 0, 0);
    }

    @Override
	public void addPoint(PAN_CtlPoint point, int tag, int style) {
        if (!is3D()) {
            // In plain mode, adding a point when two already exist reports success before the new
            // point is appended.
            if (this.polygon.npoints > 1) {
                notifyCreationSucceeded();
            }
        }

        CGraphics2D g2D = getCreationGraphics();
        try {
            drawShape(g2D);
            // The tag is stored as the point type only for the first two points; later points
            // carry no type.
            if (this.polygon.npoints < 2) {
                pointTypes[this.polygon.npoints] = (short) tag;
            }
            // The shape is drawn once with the old points and again after the point is added.
            this.polygon.addPoint(point);
            drawShape(g2D);
        }
        finally {
            g2D.dispose();
        }
    }

    @Override
	public boolean movePoint(PAN_CtlPoint point, int tag) {
        // Once all six 3D points exist, the cursor drives the centre (2) and the label (5)
        // together, and the measure line ends are rebuilt from them.
        if (this.polygon.npoints > insertionIndex) {
            CGraphics2D g2D = getCreationGraphics();
            try {
                drawShape(g2D);
                this.polygon.points[2].setPoint(point);
                this.polygon.points[insertionIndex].setPoint(point);
                updateHelperPoints();
                drawShape(g2D);
            }
            finally {
                g2D.dispose();
            }
        }
        else {
            super.movePoint(point, tag);
        }
        return true;
    }

    @Override
	public boolean endMovePoint(PAN_CtlPoint point, int tag) {
        if (is3D()) {
            if (this.polygon.npoints > insertionIndex) {
                updateHelperPoints();
                notifyCreationSucceeded();
            }
            else if (this.polygon.npoints > 1) {
                CGraphics2D g2D = getCreationGraphics();
                try {
                    drawShape(g2D);
                    PAN_CtlPoint p1 = this.polygon.points[0];
                    PAN_CtlPoint pc = new PAN_CtlPoint(point).translate(p1).scale(0.5);
                    // The last point is replaced, then the centre and both ends are appended. For
                    // example, p1=(0,0) and a cursor at (10,0) give
                    // [(0,0),(10,0),(5,0),(10,0),(0,0),(5,0)], so the measure line first lies on
                    // the measured points.
                    this.polygon.npoints--;
                    this.polygon.addPoint(point);
                    this.polygon.addPoint(pc);
                    this.polygon.addPoint(point);
                    this.polygon.addPoint(p1);
                    this.polygon.addPoint(pc);
                    drawShape(g2D);
                }
                finally {
                    g2D.dispose();
                }
            }
        }
        else {
            super.endMovePoint(point, 0);
        }

        return true;
    }

    @Override
	public boolean cancelPoint(PAN_CtlPoint point, int tag) {
        if (is3D()) {
            // In 3D mode a cancel always aborts the creation and returns false; the plain path
            // defers to the superclass.
            notifyCreationAborted();
            return false;
        }
        else {
            return super.cancelPoint(point, tag);
        }
    }

    @Override
	public void endPoint(PAN_CtlPoint point) {
        if (is3D()) {
            // Expands a two-point polygon to six points: the centre, the end point, the first
            // point and the centre again. Points 3 and 4 are then overwritten by
            // updateHelperPoints.
            if (this.polygon.npoints == 2) {
                PAN_CtlPoint p1 = this.polygon.points[0];
                PAN_CtlPoint pc = new PAN_CtlPoint(point).translate(p1).scale(0.5);
                this.polygon.addPoint(pc);
                this.polygon.addPoint(point);
                this.polygon.addPoint(p1);
                this.polygon.addPoint(pc);
            }
            if (this.polygon.npoints > insertionIndex) {
                updateHelperPoints();
                notifyCreationSucceeded();
            }
            else {
                // With fewer than six points, creation is not reported; the bean's action mode is
                // switched instead.
                getMarkupBean().setActionMode('A');
            }
        }
        else {
            super.endPoint(point);
        }
    }

    @Override
	public void drawShape(CGraphics2D g2D) {
        // The 3D drawing needs all six points; smaller polygons, such as during early creation,
        // use the superclass drawing.
        if (this.polygon.npoints > insertionIndex) {
            PAN_Rectangle activeObjectBBox = null;

            new PAN_CtlPoint(this.polygon.points[0]).setPoint(this.polygon.points[1]);
            PAN_CtlPoint[] points = this.polygon.points;
            PAN_CtlPolygon reusablePolygon = new PAN_CtlPolygon(2);

            // Texto
            reusablePolygon.npoints = 0;
            if (valueText != null) {
                // The label is repositioned and the fonts reapplied before the text bounds are
                // measured, so the box and leader match point 5.
                setFont(getFont());
                updateLabelPosition();
                activeObjectBBox = valueText.computeTextBounds();
                if (hasSymbol()) {
                    symbolText.setFont(getFont());
                    activeObjectBBox.add(symbolText.computeTextBounds());
                }

                reusablePolygon.npoints = 0;
                // The leader starts at the snap point when snapped, otherwise at the measure line
                // centre, and it ends at the label point.
                if (snapped) {
                    reusablePolygon.addPoint(snapPoint);
                }
                else {
                    reusablePolygon.addPoint(points[2]);
                }

                reusablePolygon.addPoint(points[5]);

                g2D.drawPolyline(reusablePolygon, activeObjectBBox, false, false);
                // The transform is saved before the box and texts are drawn, and restored
                // afterwards for the lines that follow.
                Transform2D currTransform = g2D.getTransform();

                drawRectangle(g2D, activeObjectBBox);

                valueText.drawShape(g2D);
                if (hasSymbol()) {
                    symbolText.drawShape(g2D);
                }

                g2D.setTransform(currTransform);

            }

            // Primeira linha de chamada
            reusablePolygon.npoints = 0;
            // The extension line runs from measured point 0 to measure line end 4 and is then
            // lengthened past point 4 by updateArrowHeads.
            reusablePolygon.addPoint(points[0]);
            reusablePolygon.addPoint(points[4]);
            updateArrowHeads(reusablePolygon);
            g2D.drawPolyline(reusablePolygon, activeObjectBBox, false, false);

            // Segunda linha de chamada
            reusablePolygon.npoints = 0;
            reusablePolygon.addPoint(points[1]);
            reusablePolygon.addPoint(points[3]);
            updateArrowHeads(reusablePolygon);
            g2D.drawPolyline(reusablePolygon, activeObjectBBox, false, false);

            // Linha de medição
            reusablePolygon.npoints = 0;
            // The measure line joins points 3 and 4. It is the only polyline drawn with both end
            // flags set and an arrow size, scaled from the spec and line width.
            reusablePolygon.addPoint(points[3]);
            reusablePolygon.addPoint(points[4]);
            g2D.drawPolyline(reusablePolygon, activeObjectBBox, true, true, getArrowSize(g2D, getEntitySpec(),
                getEntityLineWidth()));
        }
        else {
            super.drawShape(g2D);
        }
    }
    
    @Override
	protected void notifyCreationSucceeded() {
        // Pending updates are set from the counter's count before the text is refreshed and
        // the creation is reported.
        if (is3D()) {
            // The unit is taken from the bean's counter, when one exists, before the text is
            // refreshed, so the new text uses that unit.
            Countable counter = getMarkupBean().getCountable();
            if (counter != null) {
                setUnit(counter.count());
            }

            if (valueText != null) {
                // The text is refreshed only when both measured points exist, since the distance
                // needs two points.
                if (this.polygon.npoints > 1) {
                    refreshText();
                    updateLabelPosition();
                }
            }

            setSymbol(getMarkupBean().getProfile().getString("Markup Options",
                "DistanceSelectedSymbol", null));

            getMarkupBean().entityCreationSucceeded();
        }
        else {
            super.notifyCreationSucceeded();
        }
    }

    @Override
	protected final PAN_Rectangle createHandleRectangle(PAN_CtlPoint center) {
        if (is3D()) {
            // The half-size is at least 2 and grows with line width. Width 4 gives max(2, 3) = 3,
            // a 6×6 square; width 1 gives max(2, 1.5) = 2, a 4×4 square.
            double squareSize = Math.max(2.0, 0.5 * getEntityLineWidth() + 1.0);
            PAN_Rectangle bounds = new PAN_Rectangle(-squareSize, -squareSize, 2.0 * squareSize, 2.0 * squareSize);
            // The square is built around the origin, then shifted so its centre falls on the given
            // point.
            bounds.translate(center.x - bounds.getCenterX(), center.y - bounds.getCenterY());
            return bounds;
        }
        else {
            return super.createHandleRectangle(center);
        }
    }

    @Override
	public boolean isEntityHit(PAN_CtlPoint point) {
        boolean hit;
        if (is3D()) {
            PAN_CtlPoint newPoint = new PAN_CtlPoint(point);
            // The test point is mapped to device space, so the handle square, the text rectangles
            // and the outline are all compared in device units.
            PAN_Rectangle r = createHandleRectangle(transformPoint(newPoint,newPoint));
            // lastHit is reset on every 3D test and set to 1 only on a text hit, which tells a
            // later control-point drag whether to move the label.
            lastHit = 0;
            updateLabelPosition();
            if ((valueText != null && valueText.getDeviceTextRect().intersects(r))
                || symbolText != null && symbolText.getDeviceTextRect().intersects(r)) {
                hit = true;
                lastHit = 1;
            }
            else {
                hit = intersectsOutline(r);
            }
        }
        else {
            hit = super.isEntityHit(point);
        }
        return hit;
    }

    @Override
	public boolean isEntityReached(PAN_CtlRange range) {
        PAN_CtlRange newRange = new PAN_CtlRange(range);
        if (is3D()) {
            // A copy of the range is mapped, so the caller's range stays unchanged.
            getMarkupBean().getPageTransform().applyFirst(newRange);
            PAN_Rectangle r = rangeToRectangle(newRange);

            if ((valueText != null && valueText.getDeviceTextRect().intersects(r))
                || (hasSymbol() && symbolText.getDeviceTextRect().intersects(r))) {
                return true;
            }
            return intersectsOutline(r);
        }
        else {
            return super.isEntityReached(newRange);
        }
    }

    @Override
	protected double getMeasuredValue() {
        double value = 0.0f;

        // With fewer than two points, the result is 0.
        if (this.polygon != null && this.polygon.npoints >= 2) {
            PAN_CtlPoint scale = getScale();
            double dx = this.polygon.points[1].x - this.polygon.points[0].x;
            double dy = this.polygon.points[1].y - this.polygon.points[0].y;

            // Each axis delta is divided by its own scale before Pythagoras. For example, dx=30
            // and dy=40 with scale (10,10) give 3 and 4, hence 5.
            dx /= scale.x;
            dy /= scale.y;

            value = Math.sqrt(dx * dx + dy * dy);
        }
        return value;
    }
    
    @Override
	protected PAN_CtlPoint getAnchorPoint() {
        if (is3D()) {
            PAN_CtlPoint point = new PAN_CtlPoint();
            // In 3D mode the anchor is the label point mapped to device space and then to world
            // space. With fewer than six points, a new default point is returned.
            if (this.polygon != null && this.polygon.npoints > insertionIndex) {
                point.setPoint(this.polygon.points[insertionIndex]);
                point = transformPoint(point, point);
                getMarkupBean().deviceToWorld(point);
            }
            return point;
        }
        else {
            PAN_CtlPoint point = null;
            if (this.polygon != null && this.polygon.npoints > 1) {
                // For the plain middle point: with an odd count, the middle vertex is used; with
                // an even count, the two central vertices are averaged. For example, 2 points give
                // idx 0, the mean of points 0 and 1; 3 points give point 1.
                int idx = (this.polygon.npoints - 1) / 2;
                point = new PAN_CtlPoint(this.polygon.points[idx]);
                if (this.polygon.npoints % 2 == 0) {
                    point.translate(this.polygon.points[idx + 1]);
                    point.scale(0.5);
                }
            }
            return point;
        }
    }

    @Override
	public boolean isFireable() {
        return true;
    }

    @Override
	public String getUDEName() {
        return "ude_dist.dll";
    }
    
    @Override
	public void read(ConvertedInputStream is) throws IOException {
        // Header bits: 8 marks 3D and 4 marks per-point types. The 3D bit must be applied before
        // readMeasure, because readMeasure branches on is3D.
        int flags = readHeader(is);

        threeDStyle = (flags & 8) != 0;

        readMeasure(is);
        readMeasureUnit(is, flags);

        // When the unit is displayed, it is appended to the value text after a single space.
        if (isDisplayUnit()) {
            String t = valueText.getText();
            String s = new StringBuffer().append(t).append(" ").append(getUnitName()).toString();
            valueText.setText(s);
        }

        // Without bit 4, the point types are left as they were, which is both 0 for a newly built
        // entity.
        boolean differentTypes = (flags & 4) != 0;

        if (differentTypes) {
            pointTypes[0] = (short) is.readByte();
            pointTypes[1] = (short) is.readByte();
        }

        readMeasureSymbol(is, flags);
    }

    @Override
	public void write(ConvertedOutputStream os) throws IOException {
        writeMeasureHeader(os);
        writeMeasure(os);

        // The write order (header, measure points, unit, optional type bytes, symbol) must match
        // what read consumes.
        os.writeShort(unit);

        // The type bytes, and bit 4 in the header, are written only when at least one type equals
        // 1.
        boolean differentTypes = pointTypes[0] == 1 || pointTypes[1] == 1;
        if (differentTypes) {
            os.writeByte((byte) pointTypes[0]);
            os.writeByte((byte) pointTypes[1]);
        }

        writeMeasureSymbol(os);
    }

    @Override
	public void readMeasure(ConvertedInputStream is) throws IOException {
        if (is3D()) {
            // The stored count covers every point but the label. The label point is rebuilt from
            // the value text's insertion point, which readHeader is expected to have restored.
            short pointCount = is.readShort();
            for (int i = 0; i < pointCount; i++) {
                this.polygon.addPoint(is.readPoint());
            }
            this.polygon.addPoint(valueText.getInsertionPoint());
        }
        else {
            short pointCount = is.readShort();
            PAN_CtlPoint point1 = is.readPoint();
            this.polygon.addPoint(point1);

            PAN_CtlPoint point2 = is.readPoint();
            this.polygon.addPoint(point2);

            // Pontos adicionais são lidos e descartados
            if ((pointCount & 1) != 0) {
                is.readPoint();
                is.readPoint();
            }
        }
    }

    @Override
	public void writeMeasure(ConvertedOutputStream os) throws IOException {
        if (is3D()) {
            PAN_CtlPolygon points = this.polygon;
            // The label point, the last one, is left out because the header already stores the
            // text insertion point.
            final int pointCount = points.npoints - 1;

            // Número de pontos, sem o último (posição do texto)
            os.writeShort(pointCount);

            for (int i = 0; i < pointCount; i++) {
                os.writePoint(points.points[i]);
            }
        }
        else {
            os.writeShort(0);

            // Two points are written even for an incomplete entity, default points if needed, so
            // the plain record keeps a fixed layout.
            if (this.polygon.npoints < 2) {
                PAN_CtlPoint p = new PAN_CtlPoint();
                os.writePoint(p);
                os.writePoint(p);
            }
            else {
                os.writePoint(this.polygon.points[0]);
                os.writePoint(this.polygon.points[1]);
            }
        }
    }

    @Override
	public void writeMeasureHeader(ConvertedOutputStream os) throws IOException {
        // Bit 1 is always set; the others mark displayed unit (2), per-point types (4), 3D (8) and
        // symbol (0x20). For example, a 3D entity with a symbol and no displayed unit writes
        // 1|8|0x20 = 41.
        int flags = 1;

        if (isDisplayUnit()) {
            flags |= 2;
        }

        if (hasSymbol()) {
            flags |= 0x20;
        }

        if (is3D()) {
            flags |= 8;
        }

        boolean differentTypes = pointTypes[0] == 1 || pointTypes[1] == 1;

        if (differentTypes) {
            flags |= 4;
        }

        os.writeInt(flags);
        writeFont(os);
        writeString(os, getMeasureString());
        os.writePoint(valueText.getInsertionPoint());
    }

    /**
     * Recalcula os pontos 3 e 4 (extremidades da linha de medição) a partir
     * dos pontos 0, 1 e 2.
     * 
     * @return <i>true</i> se os pontos foram recalculados
     */
    private boolean updateHelperPoints() {
        // Points 3 and 4 are the measured points shifted by the offset from their midpoint to
        // point 2, giving a measure line parallel to 0–1 through the centre. For example,
        // p1=(0,0), p2=(10,0) and pc=(5,4) give midpoint (5,0), offset (0,4), point 3=(10,4) and
        // point 4=(0,4).
        boolean result = false;
        if (this.polygon != null && this.polygon.npoints >= insertionIndex) {
            PAN_CtlPoint p1 = this.polygon.points[0];
            PAN_CtlPoint p2 = this.polygon.points[1];
            PAN_CtlPoint pc = this.polygon.points[2];
            PAN_CtlPoint middlePoint = new PAN_CtlPoint(p2).translate(p1).scale(0.5);
            this.polygon.points[3].setPoint(p2.x + (pc.x - middlePoint.x), p2.y + (pc.y - middlePoint.y),
                p2.z + (pc.z - middlePoint.z));
            this.polygon.points[4].setPoint(p1.x + (pc.x - middlePoint.x), p1.y + (pc.y - middlePoint.y),
                p1.z + (pc.z - middlePoint.z));
            result = true;
        }

        return result;
    }
    
    /**
     * Prolonga a linha de chamada em 5 unidades de dispositivo além do
     * segundo ponto.
     * 
     * @param polygon poligonal
     */
    private void updateArrowHeads(PAN_CtlPolygon polygon) {        
        // Both ends are taken into device space, so the 5-unit extension is measured on screen;
        // the end point is then mapped back to the model.
        PAN_CtlPoint p11 = new PAN_CtlPoint(polygon.points[0]);
        PAN_CtlPoint p12 = polygon.points[1];

        p11 = transformPoint(p11, p11);
        p12 = transformPoint(p12, p12);

        p11.offset(p12).normalize().scale(-5);

        p12.translate(p11);

        inverseTransformPoint(p12, p12);
    }
    
    /**
     * Atualiza a posição do texto da quota.
     */
    private void updateLabelPosition() {
        if (valueText != null) {
            // The label point goes from model to device to world space, which is the space used by
            // the text's insertion point; the symbol is positioned after it.
            PAN_CtlPoint reusablePoint = new PAN_CtlPoint(this.polygon.points[5]);
            reusablePoint = transformPoint(reusablePoint, reusablePoint);
            getMarkupBean().deviceToWorld(reusablePoint);
            valueText.setInsertionPoint(reusablePoint);
            positionSymbol();
        }
    }
    
    /**
     * Verifica se o retângulo-limite especificado intersecta o contorno da
     * quota.
     * 
     * @param bounds retângulo-limite
     * @return <i>true</i> caso o retângulo-limite especificado intersecte o
     *         contorno da quota
     */
    private boolean intersectsOutline(PAN_Rectangle bounds) {
        PAN_Line line = new PAN_Line();
        // The hit outline is tested on a mapped copy of the polygon with four segments: both
        // extension lines, the measure line, and the leader from the centre (2) to the label (5).
        PAN_CtlPolygon devicePoly = new PAN_CtlPolygon(this.polygon);
        getMarkupBean().getPageTransform().applyFirst(devicePoly);
        line.setLine(devicePoly.points[0], devicePoly.points[4]);
        if (bounds.intersectsLine(line)) {
            return true;
        }
        line.setLine(devicePoly.points[1], devicePoly.points[3]);
        if (bounds.intersectsLine(line)) {
            return true;
        }
        line.setLine(devicePoly.points[3], devicePoly.points[4]);
        if (bounds.intersectsLine(line)) {
            return true;
        }
        line.setLine(devicePoly.points[2], devicePoly.points[5]);
        if (bounds.intersectsLine(line)) {
            return true;
        }
        return false;
    }
    
    /**
     * Projeta o ponto para coordenadas de dispositivo.
     * 
     * @param src ponto de origem
     * @param dest ponto de destino
     * @return ponto transformado
     */
    private PAN_CtlPoint transformPoint(PAN_CtlPoint src, PAN_CtlPoint dest) {
        return getMarkupBean().getPageTransform().transformFirst(src, dest);
    }
    
    /**
     * Converte o ponto de coordenadas de dispositivo de volta para o modelo.
     * 
     * @param src ponto de origem
     * @param dest ponto de destino
     * @return ponto transformado
     */
    private PAN_CtlPoint inverseTransformPoint(PAN_CtlPoint src, PAN_CtlPoint dest) {
        return getMarkupBean().getPageTransform().transformSecond(src, dest);
    }

    /**
     * Ancora o ponto do texto quando este está alinhado com a linha de
     * medição.
     */
    private void updateOrientation() {
        // The angle between the centre-to-label and centre-to-point-3 directions is measured on
        // screen, with depth zeroed, so only the drawn 2D direction matters.
        PAN_CtlPoint pcl = transformPoint(this.polygon.points[5], null);
        PAN_CtlPoint p3 = transformPoint(this.polygon.points[2], null);
        PAN_CtlPoint pc = transformPoint(this.polygon.points[3], null);

        pcl.z = 0.0f;
        p3.z = 0.0f;
        pc.z = 0.0f;

        pcl.offset(p3).normalize();
        pc.offset(p3).normalize();

        double dp = pcl.dot(pc);

        // The dot product is clamped to [-1, 1] before acos, so rounding slightly outside that
        // range cannot produce NaN.
        double ang = Math.acos((dp > 1.0f) ? 1.0f : ((dp < -1.0f) ? -1.0f : dp));

        boolean anchored = false;

        // Within 0.05 rad of the direction to point 3, the snap is to point 3; within 0.05 rad of
        // the opposite direction, it is to point 4. An angle of exactly 0 or π falls in neither
        // range.
        if (ang > 0.0f && ang < 0.05) {
            snapPoint = new PAN_CtlPoint(this.polygon.points[3]);
            anchored = true;
        }
        else if (ang > Math.PI - 0.05 && ang < Math.PI) {
            snapPoint = new PAN_CtlPoint(this.polygon.points[4]);
            anchored = true;
        }
        // The label is placed on the ray from the centre toward the snap end, keeping its former
        // distance d5. When d5 is shorter than the half-length d1, the label lies within the line
        // and the snap point moves onto the label itself. For example, with d1=50 and d5=20, the
        // label ends 20 from the centre and the snap follows it.
        if (anchored) {
            PAN_CtlPoint aux = new PAN_CtlPoint(this.polygon.points[5]);
            aux.offset(this.polygon.points[2]);
            double d5 = aux.norm();
            aux.setPoint(this.polygon.points[3]);
            aux.offset(this.polygon.points[2]);
            double d1 = aux.norm();
            this.polygon.points[insertionIndex].setPoint(snapPoint);
            this.polygon.points[insertionIndex].offset(this.polygon.points[2]);
            this.polygon.points[insertionIndex].normalize().scale(d5);
            this.polygon.points[insertionIndex].translate(this.polygon.points[2]);

            if (d5 < d1) {
                snapPoint.setPoint(this.polygon.points[insertionIndex]);
            }
        }
        // A drag away from the line clears the snap, so the leader returns to starting at point 2.
        snapped = anchored;
    }

    /**
     * Retorna <i>true</i> se a quota for 3D.
     * 
     * @return <i>true</i> se a quota for 3D
     */
    private boolean is3D() {
        return threeDStyle;
    }
}
