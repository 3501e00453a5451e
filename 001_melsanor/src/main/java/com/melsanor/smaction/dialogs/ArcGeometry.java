package com.melsanor.smaction.dialogs;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.util.Maths;

import java.awt.Graphics;

//Encapsulates the geometric values of an arc:  vector to the first point, in-plane
//normal, angle from first to third point and radius
class ArcGeometry {
    private double radius, angle;
    private PAN_CtlPoint center, normal;
    private final MeasureArcPage page;

    // compute all of above based on three arc points
    ArcGeometry(MeasureArcPage parent, PAN_CtlPoint[] points)
            throws IllegalArgumentException {
        page = parent;
        radius = 0.0;
        center = null;
        normal = null;
        angle = 0.0;

        try {
            // all geometry needs to be adjusted so center of part is origin, then
            // adjusted back when done
            for (int i = 0; i < 3; i++) {
                // All three points are shifted in place to be relative to the page center, then
                // restored below; the caller's array is changed if an exception occurs mid-way.
                points[i].offset(MeasureArcPage.centerPointOf(page));
            }
			
            // normal lies in the arc's plane, perpendicular to the first point's vector
            radius = points[0].norm();
            points[1].offset(points[0]); // realign vectors to pass through first
            // point
            points[2].offset(points[0]);
            center = new PAN_CtlPoint(points[0]);
            // Crossing the plane normal with the first vector gives an in-plane vector
            // perpendicular to it, scaled to the radius.
            normal = (points[1].cross(points[2])).cross(points[0])
                    .normalize().scale(radius);
            points[1].translate(points[0]); // put vectors back
            points[2].translate(points[0]);
			
            // determine angle between the first and third points
            double det = points[2].dot(center) / radius / radius;
            if (det < -1) {
                det = -1;
            } else if (det > 1) {
                det = 1;
            }
            angle = Math.acos(det);
            // acos covers only 0..pi; a third point on the negative side of normal means the arc
            // spans more than half a turn.
            if (points[2].dot(normal) < 0) {
                angle = 2.0 * Math.PI - angle;
            }
            // translate arc points
            for (int i = 0; i < 3; i++) {
                points[i].translate(MeasureArcPage.centerPointOf(page));
            }
        } catch (Throwable t) {
            throw new IllegalArgumentException();
        }
    }

    // accessor for radius
    double getRadius() {
        return (radius);
    }

    // accessor for the vector from the arc's center to its first point
    PAN_CtlPoint getCenter() {
        return (center);
    }

    // accessor for computed normal
    PAN_CtlPoint getNormal() {
        return (normal);
    }

    // accessor for computed angle between first and third arc points
    double getAngle() {
        return (angle);
    }

    boolean draw(Graphics gc) {
        // The arc is drawn in 5-degree steps from 0 to the computed angle.
        return page.drawPolyline(gc, Maths.getArcPoints(MeasureArcPage.centerPointOf(page), getCenter(), getNormal(),
                0.0, getAngle(), 5.0 * Math.PI / 180.0));
    }
}
