/*
 * Draws and hit-tests a rectangle markup whose outline is a ring of scalloped arcs. buildArcs
 * turns a rectangle into those arcs, from computed sizes or, when computedArcs is false, from
 * HexagonShapes. intersects and drawRectangle both use it and fall back to plain rectangle
 * behaviour when it returns null. Drawing flattens the arcs into the reused cloudPolygon under its
 * lock, and the serialized form is a flag word followed by the inherited rectangle data.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_Arc;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics.TransformUtil2;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;

import java.awt.Color;
import java.io.IOException;

class MarkupCloud extends MarkupRectangle {
    private static final int DEFAULT_LINE_TYPE = 1;
    private static final boolean DEFAULT_CLOSED = true;
    private static final int MIN_ARC_DIVISOR = 4;
    private static final int MAX_ARC_DIVISOR = 6;
    private boolean computedArcs = true;

    PAN_CtlPolygon cloudPolygon = new PAN_CtlPolygon();
    private final double unitX = 1.0;
    private final double unitY = 1.0;
    private final double unitWidth = 1.0;
    private final double unitHeight = 1.0;

    public MarkupCloud() {
    }

    /**
     * computed chooses between the computed arc layout and HexagonShapes; the one-argument copy
     * constructor always passes true, while copyEntity keeps the source's setting.
     */
    public MarkupCloud(MarkupCloud cloud, boolean computed) {
        super(cloud);
        this.computedArcs = computed;
    }

    public MarkupCloud(MarkupCloud cloud) {
        this(cloud, true);
    }

    public MarkupCloud(MarkupRectangle rec) {
        super(rec);
    }

    public MarkupCloud(MarkupEntitySpec spec, PAN_Rectangle rec) {
        super(spec, rec);
    }

    public MarkupEntityImpl copyEntity() {
        return new MarkupCloud(this, this.computedArcs);
    }

    public void initEntity() {
        super.initEntity();
        if ((this.spec != null) && (isDashed())) {
            this.spec.setLineType(0);
        }
    }

    public boolean isEntityReached(PAN_CtlRange range) {
        return intersects(rangeToRectangle(range));
    }

    public boolean isEntityHit(PAN_CtlPoint ctlPoint) {
        return intersects(createHandleRectangle(ctlPoint));
    }

    /**
     * Each arc's extent is widened to 360 before testing so whole ellipses are checked; a filled
     * cloud also counts a hit anywhere in its rectangle, an unfilled one only on the arc borders.
     */
    public boolean intersects(PAN_Rectangle rect) {
        PAN_Arc[] arcs = buildArcs(this.rectangle);
        if (arcs == null) {
            return super.intersects(rect);
        }

        if (isFilled()) {
            if (this.rectangle.intersects(rect)) {
                return true;
            }

            for (int i = 0; i < arcs.length; i++) {
                arcs[i].setAngleExtent(360.0D);
                if (arcs[i].intersects(rect)) {
                    return true;
                }
            }
        } else {
            for (int i = 0; i < arcs.length; i++) {
                arcs[i].setAngleExtent(360.0D);
                if (arcs[i].intersectsBorder(rect)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns null when either side is at most 0.001, or when either arc count exceeds 300 or is
     * below 1; callers then treat the shape as a plain rectangle.
     */
    private PAN_Arc[] buildArcs(PAN_Rectangle rec) {
        if (!this.computedArcs) {
            return HexagonShapes.createArcs(rec);
        }

        PAN_CtlPoint origin = rec.getLocation();
        double height = rec.getHeight();
        double width = rec.getWidth();

        this.rectangle.getMin();
        PAN_CtlPoint max = rec.getMax();

        if ((height <= 0.001D) || (width <= 0.001D)) {
            return null;
        }

        double arcLength;
        if (width > height)
            arcLength = findArcSize(height, width);
        else {
            arcLength = findArcSize(width, height);
        }

        // One arc length is left out for the corners; with width 23, height 10 and arcLength 2,
        // vArcs is rint(10.5) = 10 and hArcs is 4, so the array holds 28, filled exactly by four
        // corners plus 2*(9+3) side arcs.
        int vArcs = (int) Math.rint((width - arcLength) / arcLength);
        int hArcs = (int) Math.rint((height - arcLength) / arcLength);

        if ((vArcs > 300) || (hArcs > 300)) {
            return null;
        }

        if ((hArcs < 1) || (vArcs < 1)) {
            return null;
        }

        double xi = origin.x + arcLength / 2.0D;
        double yi = origin.y + arcLength / 2.0D;

        double w = arcLength;
        double h = arcLength;
        int aindex = 0;
        PAN_Arc[] arcs = new PAN_Arc[vArcs * 2 + hArcs * 2];
        // Arcs go around the perimeter forward along x, forward along y, back along x, then back
        // along y, with a 270-degree arc at each corner and 180-degree arcs on the sides.
        arcs[(aindex++)] = new PAN_Arc(xi, yi, w, h, -270.0D, 270.0D, 0);

        double x = xi;
        double y = yi;

        x += arcLength;
        for (int i = 1; i < vArcs; i++) {
            arcs[(aindex++)] = new PAN_Arc(x, y, w, h, -180.0D, 180.0D, 0);
            w = arcLength;
            x += arcLength;
        }

        // The corner arc is resized to span from x - arcLength/2 to max.x; for x = 21, arcLength 2
        // and max.x 22.5, w becomes 2.5 and x becomes 21.25.
        if (x + arcLength > max.x) {
            w = max.x - (x - arcLength / 2.0D);
            x -= arcLength / 2.0D - w / 2.0D;
        }
        arcs[(aindex++)] = new PAN_Arc(x, y, w, h, -180.0D, 270.0D, 0);

        y += arcLength;
        for (int i = 1; i < hArcs; i++) {
            arcs[(aindex++)] = new PAN_Arc(x, y, w, h, -90.0D, 180.0D, 0);
            y += arcLength;
        }
        // Same fit as along x, applied to the corner arc's height at max.y.
        if (y + arcLength > max.y) {
            h = max.y - (y - arcLength / 2.0D);
            y -= arcLength / 2.0D - h / 2.0D;
        }
        arcs[(aindex++)] = new PAN_Arc(x, y, w, h, -90.0D, 270.0D, 0);
        // Steps back by half the possibly resized corner width plus half a standard arc to the
        // next centre, then restores the standard width.
        x -= w / 2.0D + arcLength / 2.0D;
        w = arcLength;
        for (int i = 1; i < vArcs; i++) {
            arcs[(aindex++)] = new PAN_Arc(x, y, w, h, 0.0D, 180.0D, 0);
            x -= arcLength;
        }
        arcs[(aindex++)] = new PAN_Arc(x, y, w, h, 0.0D, 270.0D, 0);

        y -= h / 2.0D + arcLength / 2.0D;
        h = arcLength;
        for (int i = 1; i < hArcs; i++) {
            arcs[(aindex++)] = new PAN_Arc(x, y, w, h, 90.0D, 180.0D, 0);
            y -= arcLength;
        }

        return arcs;
    }

    /**
     * Tries divisors 4 and 5 of the shorter side and keeps the one leaving the larger remainder of
     * the longer side, the first on a tie; for 10 and 23, 23 % 2.5 = 0.5 and 23 % 2 = 1, so 5 wins
     * and the arc size is 2.
     */
    private double findArcSize(double minRatio, double maxRatio) {
        int i = 4;
        int k = 6;
        int l = 6;
        double[] modulos = new double[6];
        double biggerSize = 0.0D;

        for (int q = i; q < l; q++) {
            modulos[q] = (maxRatio % (minRatio / q));
        }
        biggerSize = modulos[i];
        for (int q = i; q < l; q++) {
            biggerSize = modulos[q] > biggerSize ? modulos[q] : biggerSize;
        }
        for (int q = i; q < l; q++) {
            if (modulos[q] == biggerSize) {
                k = q;
                break;
            }
        }
        return minRatio / k;
    }

    public PAN_CtlPolygon getPolygonFromArcs(CGraphics2D graphics, PAN_Arc[] arcs, PAN_CtlPolygon polygon) {
        double scale;
        scale = getDeviceScale(graphics.getTransform());
        if (polygon == null) {
            polygon = new PAN_CtlPolygon();
        }

        for (int i = 0; i < arcs.length; i++) {
            polygon = arcs[i].toPolygon(scale, 0.0D, polygon);
        }

        return polygon;
    }

    /**
     * The smaller absolute scale factor of the transform becomes the device scale handed to
     * toPolygon.
     */
    private double getDeviceScale(Transform2D transform2D) {
        PAN_CtlPoint pt = new PAN_CtlPoint(1.0D, 1.0D, 1.0D);
        pt = TransformUtil2.computeScaleFactors(transform2D, pt, pt);
        return Math.min(Math.abs(pt.x), Math.abs(pt.y));
    }

    protected void drawRectangle(CGraphics2D graphics, PAN_Rectangle rec) {
        if (rec == null) {
            return;
        }
        PAN_Arc[] arcs = buildArcs(rec);
        if (arcs == null) {
            super.drawRectangle(graphics, rec);
            return;
        }

        // cloudPolygon is emptied and refilled on each draw, so the lock keeps concurrent draws
        // from interleaving points.
        synchronized (this.cloudPolygon) {
            this.cloudPolygon.npoints = 0;
            this.cloudPolygon = getPolygonFromArcs(graphics, arcs, this.cloudPolygon);

            if (isFilled()) {
                Color origColor = graphics.getColor();
                Color fillColor = getFillColor();
                boolean isXOR = graphics.isXORMode();
                if (fillColor == null) {
                    fillColor = origColor;
                }
                // Fill type 2 fills in XOR mode; the original color and mode are restored
                // afterwards.
                if ((getFillType() == 2) && (!isXOR)) {
                    graphics.setXORMode();
                }
                graphics.setColor(fillColor);
                graphics.fill(this.cloudPolygon);

                graphics.setColor(origColor);
                graphics.setMode(isXOR);
            }

            // Non-unit line widths use the flattened polyline; width 1 draws each arc directly.
            if (getEntityLineWidth() != 1.0D) {
                graphics.drawPolyline(this.cloudPolygon, null, false, false);
            } else
                for (int i = 0; i < arcs.length; i++)
                    graphics.draw(arcs[i]);
        }
    }

    public int getEntityType() {
        return 25;
    }

    public String getUDEName() {
        return "ude_clud.dll";
    }

    public void read(ConvertedInputStream stream) throws IOException {
        // Bit 0 of the leading int marks computed arcs; a clear bit switches to the HexagonShapes
        // layout, a set bit leaves the current choice.
        int praInt = stream.readInt();
        int computedArcs = praInt & 0x1;
        if (computedArcs != 1) {
            this.computedArcs = false;
        }
        super.read(stream);
        this.rectangle.scaleCentered(1.0D, 1.0D);
    }

    public void write(ConvertedOutputStream stream) throws IOException {
        stream.writeInt(this.computedArcs ? 1 : 0);
        // The scaled copy is written in place of the live rectangle, which is put back afterwards.
        PAN_Rectangle oldRec = this.rectangle;
        this.rectangle = new PAN_Rectangle(this.rectangle);
        this.rectangle.scaleCentered(1.0D, 1.0D);
        super.write(stream);
        this.rectangle = oldRec;
    }

    public MarkupEntitySpec getFullEntitySpec() {
        return new CloudSpec(getEntitySpec(), new PAN_Rectangle(getRectangle()));
    }
}
