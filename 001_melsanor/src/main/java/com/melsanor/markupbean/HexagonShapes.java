/*
 * Builds the pieces of a six-sided outline fitted into a rectangle: a ring of six arcs and an
 * inner six-point polygon. All geometry is held in static tables for a fixed 6 by 6 unit box. Each
 * method scales that box to the rectangle's width and height and shifts it by the rectangle's
 * location. Entry i of XS, YS, START_ANGLES and SWEEP_ANGLES describes the same arc, and POLY_XS
 * and POLY_YS hold the polygon corners in the same order.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_Arc;
import com.melsanor.core.PAN_CtlDimensions;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Rectangle;

class HexagonShapes {
    private HexagonShapes() {
    }

    private static final double SCALE = 6.0;

    /**
     * Arc diameter in unit-box terms, about 2.1255: (6 - 5.2915) / 2 * 6. Each arc's bounding box
     * is this size before scaling.
     */
    private static final double UNIT_SCALE =
            ((SCALE - Math.sqrt(28.0)) / 2.0) * SCALE;
    /**
     * Inset of the polygon corners, about 1.0415, which pulls the polygon in from the box edges.
     */
    private static final double INNER_OFFSET = 0.49 * UNIT_SCALE;
    private static final double HALF = SCALE / 2.0;
    private static final double HALF_GAP = (SCALE - UNIT_SCALE) / 2.0;
    private static final double FULL_GAP = (SCALE - UNIT_SCALE);
    private static final double HALF_GAP_X = HALF - UNIT_SCALE;

    private static final double[] XS = new double[]{
        HALF_GAP_X,
        HALF,
        FULL_GAP,
        HALF,
        HALF_GAP_X,
        0.0
    };

    private static final double[] YS = new double[]{
        0.0,
        0.0,
        HALF_GAP,
        FULL_GAP,
        FULL_GAP,
        HALF_GAP
    };

    private static final int[] START_ANGLES = new int[]{
        -246, -180, -115, -426, 0, -295
    };

    private static final int[] SWEEP_ANGLES = new int[]{
        246, 246, 230, 246, 246, 230
    };

    private static final double[] POLY_XS = new double[]{
        HALF_GAP_X + INNER_OFFSET,
        HALF + INNER_OFFSET,
        SCALE - INNER_OFFSET,
        HALF + INNER_OFFSET,
        HALF_GAP_X + INNER_OFFSET,
        INNER_OFFSET
    };

    private static final double[] POLY_YS = new double[]{
        INNER_OFFSET,
        INNER_OFFSET,
        HALF,
        SCALE - INNER_OFFSET,
        SCALE - INNER_OFFSET,
        HALF
    };

    /**
     * Returns the single arc at index 0 to 5; any other index throws from the array lookup. Unlike
     * createArcs, it negates both angles and passes 1 rather than 0 as the last argument. Example:
     * a 60 by 60 rectangle at the origin gives a unit of 10 and an arc size of about 21.26, so
     * index 0 lands at about (19.37, 10.63).
     */
    public static PAN_Arc arcAt(PAN_Rectangle rect, int index) {
        PAN_CtlPoint point = rect.getLocation();
        PAN_CtlDimensions size = rect.getSize();
        double unit_x = size.getWidth() / SCALE;
        double unit_y = size.getHeight() / SCALE;
        double width = UNIT_SCALE * unit_x;
        double height = UNIT_SCALE * unit_y;
        double x =
                point.x + (XS[index] + 0.5 * UNIT_SCALE) * unit_x;
        double y =
                point.y + (YS[index] + 0.5 * UNIT_SCALE) * unit_y;
        return new PAN_Arc(x, y, width, height,
                -START_ANGLES[index], -SWEEP_ANGLES[index],
                1);
    }

    public static PAN_Arc[] createArcs(PAN_Rectangle rect) {
        PAN_CtlPoint point = rect.getLocation();
        PAN_CtlDimensions size = rect.getSize();
        double unit_x = size.getWidth() / SCALE;
        double unit_y = size.getHeight() / SCALE;
        double width = UNIT_SCALE * unit_x;
        double height = UNIT_SCALE * unit_y;
        PAN_Arc[] arcs = new PAN_Arc[6];
        for (int i = 0; i < 6; ++i) {
            // The position is the table corner plus half the arc size, both in units, then scaled
            // and offset by the rectangle's origin.
            double x =
                    point.x + (XS[i] + 0.5 * UNIT_SCALE) * unit_x;
            double y =
                    point.y + (YS[i] + 0.5 * UNIT_SCALE) * unit_y;
            arcs[i] = new PAN_Arc(x, y, width, height,
                    START_ANGLES[i], SWEEP_ANGLES[i], 0);
        }
        return arcs;
    }

    public static PAN_CtlPolygon createPolygon(PAN_Rectangle rect) {
        PAN_CtlPoint point = rect.getLocation();
        PAN_CtlDimensions size = rect.getSize();
        double unit_x = size.getWidth() / SCALE;
        double unit_y = size.getHeight() / SCALE;
        // Corners are added in scaled unit space relative to (0, 0) and then moved to the
        // rectangle's location with one translate call. Example: corner 2 has x = (6 - 1.0415) *
        // unit_x.
        PAN_CtlPolygon polygon = new PAN_CtlPolygon();
        for (int i = 0; i < 6; ++i) {
            polygon.addPoint(
                    new PAN_CtlPoint(POLY_XS[i] * unit_x,
                                     POLY_YS[i] * unit_y));
        }
        polygon.translate(point.x, point.y);
        return polygon;
    }

}
