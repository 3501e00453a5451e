package com.melsanor.jvue3d.constraints;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One constraint between a fixed and a mobile shape, each given by a point and a direction in
 * world coordinates (plane: point and normal; cylinder, cone, arc, line: a point of the axis and
 * its direction; sphere: the center).
 */
class Constraint {
    static final int PARALLEL = 0;
    static final int PERPENDICULAR = 1;
    static final int CONCENTRIC = 2;
    static final int COINCIDENT = 3;

    /**
     * Shape codes. Only SPHERE and PLANE are told apart here; any other shape with a direction is
     * treated as an axis.
     */
    static final int SPHERE = 4;
    static final int PLANE = 8;

    /**
     * Below this length the projection in solveOrientation counts as zero.
     */
    private static final double TOLERANCE = 1.0e-07;

    private final int type;
    private final boolean flipped;
    private final int fixedShape;
    private final PAN_CtlPoint fixedPoint;
    private final PAN_CtlPoint fixedDir;
    private final int mobileShape;
    private final PAN_CtlPoint mobilePoint;
    private final PAN_CtlPoint mobileDir;

    Constraint(int type, boolean flipped, int fixedShape, PAN_CtlPoint fixedPoint,
	       PAN_CtlPoint fixedDir, int mobileShape, PAN_CtlPoint mobilePoint,
	       PAN_CtlPoint mobileDir) {
	this.type = type;
	this.flipped = flipped;
	this.fixedShape = fixedShape;
	this.fixedPoint = fixedPoint;
	this.fixedDir = fixedDir;
	this.mobileShape = mobileShape;
	this.mobilePoint = mobilePoint;
	this.mobileDir = mobileDir;
    }

    /**
     * Gives the direction the mobile direction must be turned to: pos receives the target (fixed
     * side), dir the current mobile direction. False when the constraint sets no orientation.
     */
    boolean solveOrientation(PAN_CtlPoint pos, PAN_CtlPoint dir) {
	// Spheres and shapes without a direction leave the rotation free.
	if (fixedDir == null || mobileDir == null
	    || fixedShape == SPHERE || mobileShape == SPHERE)
	    return false;
	PAN_CtlPoint target = new PAN_CtlPoint(fixedDir);
	if (type == PERPENDICULAR) {
	    // The perpendicular nearest to the current mobile direction.
	    target = new PAN_CtlPoint(mobileDir).add(fixedDir, -mobileDir.dot(fixedDir));
	    // Example: fixed (0,0,1) and mobile (0.6,0,0.8) have a dot of 0.8, giving (0.6,0,0), which
	    // normalizes to (1,0,0). Below TOLERANCE the two are parallel, so any perpendicular will
	    // do.
	    if (target.norm() < TOLERANCE)
		target = fixedDir.getOrthogonalDirection();
	    target.normalize();
	}
	else if (type == COINCIDENT && fixedShape == PLANE && mobileShape == PLANE) {
	    // Coincident planes touch: their normals face each other.
	    target.scale(-1.0);
	}
	// Flipping comes after the type's own target, so flipped coincident planes end with normals
	// pointing the same way.
	if (flipped)
	    target.scale(-1.0);
	pos.setPoint(target);
	dir.setPoint(mobileDir);
	return true;
    }

    /**
     * Adds the translation equations {a, b, c, d} (a*x + b*y + c*z + d = 0) the constraint puts
     * on the offset t of the transform rotation * T(t).
     */
    void apply(HMatrix rotation, Vector eqns) {
	// Without both points the constraint puts no condition on the offset.
	if (fixedPoint == null || mobilePoint == null)
	    return;
	PAN_CtlPoint moved = rotation.transform(mobilePoint, null);
	// The transpose of the rotation part L gives L^T, so a = L^T n turns n . (L t) into a . t.
	HMatrix inverse = new HMatrix(rotation).removeTranslation().transpose(null);
	switch (type) {
	case CONCENTRIC:
	    if (fixedShape == SPHERE || mobileShape == SPHERE || fixedDir == null) {
		// The two points must meet, so three equations fix every component of t.
		addEquation(eqns, inverse, new PAN_CtlPoint(1, 0, 0), moved);
		addEquation(eqns, inverse, new PAN_CtlPoint(0, 1, 0), moved);
		addEquation(eqns, inverse, new PAN_CtlPoint(0, 0, 1), moved);
	    }
	    else
		addAxisEquations(eqns, inverse, moved);
	    break;
	case COINCIDENT:
	    // Planes only need to meet along the normal; the offset within the plane is left free.
	    if (fixedShape == PLANE)
		addEquation(eqns, inverse, fixedDir, moved);
	    else if (fixedDir != null)
		addAxisEquations(eqns, inverse, moved);
	    break;
	// PARALLEL and PERPENDICULAR only orient, so they add no equations.
	default:
	    break;
	}
    }

    /**
     * Point-to-point constraints (concentric spheres, shapes without a direction) add their mobile
     * and fixed points as a pair to tangents: the solver orients the mobile part by the segments
     * between consecutive pairs. tangents2 maps a mobile direction to fixed points, so a point
     * pair adds nothing there; curves has no reader.
     */
    void collect(Vector tangents, Hashtable tangents2, Hashtable curves) {
	if (fixedPoint == null || mobilePoint == null)
	    return;
	// The same case in which apply makes the two points meet.
	if (type == CONCENTRIC
	    && (fixedShape == SPHERE || mobileShape == SPHERE || fixedDir == null)) {
	    tangents.addElement(mobilePoint);
	    tangents.addElement(fixedPoint);
	}
    }

    // The moved point lies on the fixed axis: no offset across it.
    private void addAxisEquations(Vector eqns, HMatrix inverse, PAN_CtlPoint moved) {
	// u and v lie across the axis. With no equation along it, the mobile point may slide along the
	// axis.
	PAN_CtlPoint u = fixedDir.getOrthogonalDirection();
	PAN_CtlPoint v = fixedDir.cross(u).normalize();
	addEquation(eqns, inverse, u, moved);
	addEquation(eqns, inverse, v, moved);
    }

    // n . (moved + L t - fixedPoint) = 0, with L the rotation part.
    private void addEquation(Vector eqns, HMatrix inverse, PAN_CtlPoint n, PAN_CtlPoint moved) {
	PAN_CtlPoint a = inverse.transformRelative(n, null);
	// d holds the part of the equation that does not depend on t.
	double d = n.dot(new PAN_CtlPoint(moved).offset(fixedPoint));
	eqns.addElement(new double[] {a.x, a.y, a.z, d});
    }
}
