/*
 * Computes a transform that carries a model onto a set of Constraint objects: solve tries up to
 * three sign variants through solveCase and returns the first that succeeds, or null if none do.
 * solveCase first gathers OrientationPair objects from explicit constraints and from point lists
 * the constraints collect, then builds a rotation R with R·direction = location for every pair.
 * Next it shifts R so an optional anchor point stays fixed. Then it asks each constraint for
 * linear equations in the remaining translation and solves them.
 */
package com.melsanor.jvue3d.constraints;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.util.Maths;
import com.melsanor.util.Messages;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class computes the transformation matrix from a set of Constraints.
 */

class ConstraintSolver {
    /**
     * Threshold below which norms count as zero and within which points and matrices count as
     * equal.
     */
    final private static double TOLERANCE = 1.0e-07;

    /**
     * Computes the transformation matrix that satisfies the constraint
     * vector, trying each of the three orientation cases in turn.
     */
    public HMatrix solve(Vector constraints, PAN_CtlPoint anchorPt) {
	// Variant 0 keeps every direction, 1 negates the first pair's direction and 2 negates the
	// second chosen direction; variants 1 and 2 fail unless that pair is reversible.
	for(int i = 0 ; i < 3 ; i++) {
	    HMatrix result = solveCase(constraints, anchorPt, i);
	    if(result != null)
		return result;
	}
	return null;
    }

    private HMatrix solveCase(Vector constraints, PAN_CtlPoint anchorPt,
							  int amount) {
	// No constraints yields the identity directly, so the anchor step is skipped too.
	if(constraints == null || constraints.size() == 0) 
	    return new HMatrix();

	/* First, assemble the orientation constraints. */
	Vector orientationPairs = new Vector();
	extractOrientationConstraints(constraints, orientationPairs);
	
	/* now build the rotational component. */
	HMatrix rotationMatrix = buildOrientation(orientationPairs, amount);
	if(rotationMatrix == null)
	    return null;
	
	/* Position the anchor point in the correct position. */
	if(anchorPt != null) {
	    // tmp becomes anchorPt minus its rotated image, the shift that returns the rotated anchor
	    // to its start.
	    PAN_CtlPoint tmp = rotationMatrix.transform(anchorPt, null);
	    tmp.add(anchorPt, -1.0);
	    tmp.scale(-1.0);
	    rotationMatrix.translate(tmp, true);
	}
	
	/* Gather translational constraints. */
	Vector eqns = new Vector();
	for(int i = 0 ; i < constraints.size() ; i++) {
	    Constraint c = (Constraint)constraints.elementAt(i);
	    // Equations depend on the rotation, so they must be gathered after the anchor shift.
	    c.apply(rotationMatrix, eqns);
	}
	    
	// A null here means the equations have no solution, which fails this variant.
	PAN_CtlPoint tdir = solveTranslation(eqns);
	if(tdir == null)
	    return null;

	rotationMatrix.translate(tdir, false);
	return rotationMatrix;
    }

    private void extractOrientationConstraints(Vector cons, Vector dst) {
	if(dst == null) {
	    Messages.error("null argument passed to extractOrientationConstraints");
	    return;
	}

	Vector tangents = new Vector();
	Hashtable tangents2 = new Hashtable();
	Hashtable curves = new Hashtable();

	/* Get all explicit orientation constraints. */
	PAN_CtlPoint pos = new PAN_CtlPoint();
	PAN_CtlPoint dir = new PAN_CtlPoint();
	for(int i = 0 ; i < cons.size() ; i++) {
	    Constraint c = (Constraint)cons.elementAt(i);
	    // pos and dir are reused as out-parameters on every pass, so copies are stored; explicit
	    // pairs are not reversible, derived ones are.
	    if(c.solveOrientation(pos, dir) 
	       && pos != null && pos.norm() > TOLERANCE
	       && dir != null && dir.norm() > TOLERANCE)
		dst.addElement(new OrientationPair
		    (this, new PAN_CtlPoint(pos), new PAN_CtlPoint(dir), false));
	    c.collect(tangents, tangents2, curves);
	}

	/* Get normals from tangents list. */
	for(int i = (tangents.size()-1) ; i > 2 ; i -= 2) {
	    // Walks pairs of differences two steps apart from the end: with 6 tangents it uses t5−t3
	    // with t4−t2, then t3−t1 with t2−t0.
	    PAN_CtlPoint dir1 = new PAN_CtlPoint
		((PAN_CtlPoint)tangents.elementAt(i));
	    dir1.add((PAN_CtlPoint)tangents.elementAt(i - 2), -1.0);
	    PAN_CtlPoint dir2 = new PAN_CtlPoint
		((PAN_CtlPoint)tangents.elementAt(i - 1));
	    dir2.add((PAN_CtlPoint)tangents.elementAt(i - 3), -1.0);

	    if(dir1.norm() > TOLERANCE && dir2.norm() > TOLERANCE) {
		dir1.normalize();
		dir2.normalize();
		dst.addElement(
		    new OrientationPair(this, new PAN_CtlPoint(dir1),
												 new PAN_CtlPoint(dir2), true));
	    }
	}

	/* Get normals from the tangents. */
	for(Enumeration ePtPairs = tangents2.keys() ; 
	    ePtPairs != null && ePtPairs.hasMoreElements() ; ) {
	    // Each key maps to a point list; every point minus the list's first point, normalized,
	    // must rotate onto the key.
	    PAN_CtlPoint pt1 = (PAN_CtlPoint)ePtPairs.nextElement();
	    Vector vec = (Vector)tangents2.get(pt1);
	    if(vec == null || vec.size() < 2)
		continue;

	    PAN_CtlPoint pt2 = (PAN_CtlPoint)vec.elementAt(0);
	    for(int i = 1 ; i < vec.size() ; i++) {
		PAN_CtlPoint pt3 = new PAN_CtlPoint
		    ((PAN_CtlPoint)vec.elementAt(i));
		pt3.add(pt2, -1.0);
		if(pt3.norm() > TOLERANCE) {
		    pt3.normalize();
		    dst.addElement
			(new OrientationPair
			 (this, pt3, new PAN_CtlPoint(pt1), true));
		}
	    }
	}

	/* Get normals from consecutive point triples of the same lists. */
	for(Enumeration ePolylines = tangents2.keys() ;
	    ePolylines != null && ePolylines.hasMoreElements() ; ) {
	    PAN_CtlPoint pt1 = (PAN_CtlPoint)ePolylines.nextElement();
	    Vector vec = (Vector)tangents2.get(pt1);
	    if(vec == null || vec.size() < 3)
		continue;
	    
	    PAN_CtlPoint pt2 = (PAN_CtlPoint)vec.elementAt(0);
	    PAN_CtlPoint pt3 = (PAN_CtlPoint)vec.elementAt(1);
	    
	    PAN_CtlPoint edge1 = new PAN_CtlPoint();
	    PAN_CtlPoint edge2 = new PAN_CtlPoint();
	    // Slides a window of three points: for points p0..p3 it takes normals of (p1−p0)×(p2−p0),
	    // then (p2−p1)×(p3−p1).
	    for(int i = 2 ; i < vec.size() ; i++) {
		PAN_CtlPoint pt4 = (PAN_CtlPoint)vec.elementAt(i);
		edge1.setPoint(pt3);
		edge1.add(pt2, -1.0);
		edge2.setPoint(pt4);
		edge2.add(pt2, -1.0);

		PAN_CtlPoint normal = edge1.cross(edge2);
		if(normal.norm() > TOLERANCE) {
		    normal.normalize();
		    dst.addElement
			(new OrientationPair
			 (this, normal, new PAN_CtlPoint(pt1), true));
		}

		pt2 = pt3;
		pt3 = pt4;
	    }

	}

    }

    /* Find a rotational matrix that satisfies the constraint set. */
    private HMatrix buildOrientation(Vector points, int amount) {
	// Without pairs, any rotation fits, so the identity is returned.
	if(points == null || points.size() == 0) 
	    return new HMatrix();

	PAN_CtlPoint null_pt = new PAN_CtlPoint(0.0, 0.0, 0.0);

	/* For this approach, we require 3 linearly independent
	   locations and directions. */
	PAN_CtlPoint[] loc = new PAN_CtlPoint[3];
	PAN_CtlPoint[] dir = new PAN_CtlPoint[3];
	int korder = 0;

	/* Get first point in the set. */
	OrientationPair opair = (OrientationPair)points.elementAt(0);
	loc[0] = opair.location;
	dir[0] = opair.direction;
	++korder;
	int size = points.size();

	/* Case 1 flips the first direction. */
	if(amount == 1) {
	    if(!opair.reversible)
		return null;
	    // The flip needs the pair to be reversible, otherwise this variant is rejected.
	    dir[0] = dir[0].scale(-1.0);
	}

	/* Allow more points as necessary. */
	int cpt = korder;
	// Takes only the first later direction not parallel to dir[0]; later pairs serve only in the
	// final check.
	for(int i = cpt ; i < size ; i++) {
	    opair = (OrientationPair)points.elementAt(i);
	    PAN_CtlPoint tmp1 = opair.direction;
	    PAN_CtlPoint tmp2 = dir[0].cross(tmp1);
	    if(!tmp2.equals(null_pt, TOLERANCE)) {
		loc[cpt] = opair.location;
		dir[cpt] = tmp1;
		/* Case 2 flips the second direction. */
		if(amount == 2) {
		    if(!opair.reversible)
			return null;
		    dir[cpt].scale(-1.0);
		}
		++korder;
		++cpt;
		break;
	    }
	}

	/* Compute second component if necessary. */
	if(korder == 1) {
	    // With one pair, the axis normal to both location and direction is kept fixed, fixing a
	    // rotation about it.
	    PAN_CtlPoint norvec = loc[0].cross(dir[0]);
	    if(norvec.equals(null_pt)) {
		/* Location and direction are parallel: identity or half turn. */
		HMatrix flip;
		// Parallel location and direction: same sense needs no turn, opposite needs a half turn
		// about an orthogonal axis.
		if(loc[0].dot(dir[0]) >= 0.0)
		    flip = new HMatrix();
		else
		    flip = new HMatrix(loc[0].getOrthogonalDirection(), Math.PI);
		for(int i = 0 ; i < size ; i++) {
		    opair = (OrientationPair)points.elementAt(i);
		    if(!opair.location.equals(flip.transform(opair.direction, null), TOLERANCE))
			return null;
		}
		return flip;
	    }
	    norvec.normalize();
	    loc[cpt] = norvec;
	    dir[cpt] = norvec;
	    ++korder;
	    ++cpt;
	}
	// Rotations keep cross products, so the third pair is dir0×dir1 mapped to loc0×loc1; e.g. x→y
	// and y→−x add z→z, a quarter turn about z.
	if(korder == 2) {
	    /* Add necessary constraints for 2D case. */
	    PAN_CtlPoint norvec = dir[0].cross(dir[1]);
	    norvec.normalize();
	    dir[cpt] = norvec;
	    norvec = loc[0].cross(loc[1]);
	    norvec.normalize();
	    loc[cpt] = norvec;
	    ++korder;
	    ++cpt;
	}

	/* We now have a 3D space to inspect. First, build direct matrix. */
	HMatrix m1 = new HMatrix();
	// Columns of m1 are the locations and the inverted matrix holds the directions, so m1·m2 sends
	// each dir[k] to loc[k].
	m1.setElement(0, 0, loc[0].x);
	m1.setElement(1, 0, loc[0].y);
	m1.setElement(2, 0, loc[0].z);
	m1.setElement(0, 1, loc[1].x);
	m1.setElement(1, 1, loc[1].y);
	m1.setElement(2, 1, loc[1].z);
	m1.setElement(0, 2, loc[2].x);
	m1.setElement(1, 2, loc[2].y);
	m1.setElement(2, 2, loc[2].z);

	/* Next, build indirect matrix. */
	double[][] det = new double[3][3];
	det[0][0] = dir[0].x;
	det[1][0] = dir[0].y;
	det[2][0] = dir[0].z;
	det[0][1] = dir[1].x;
	det[1][1] = dir[1].y;
	det[2][1] = dir[1].z;
	det[0][2] = dir[2].x;
	det[1][2] = dir[2].y;
	det[2][2] = dir[2].z;

	double[][] idet = new double[3][3];
	// Distinct, non-parallel directions plus their cross product give an invertible matrix;
	// failure is only reported.
	if(!Maths.invertMatrix(det, idet)) {
	    Messages.error("Matrix inversion should always work");
	}

	HMatrix m2 = new HMatrix();
	m2.setElement(0, 0, idet[0][0]);
	m2.setElement(1, 0, idet[1][0]);
	m2.setElement(2, 0, idet[2][0]);
	m2.setElement(0, 1, idet[0][1]);
	m2.setElement(1, 1, idet[1][1]);
	m2.setElement(2, 1, idet[2][1]);
	m2.setElement(0, 2, idet[0][2]);
	m2.setElement(1, 2, idet[1][2]);
	m2.setElement(2, 2, idet[2][2]);

	/* Compute solution; it must be orthogonal. */
	HMatrix result = m1.mult(m2);
	// Mismatched lengths or angles give a non-orthogonal product, which is rejected rather than
	// returned.
	if(!result.mult(result.transpose(null)).isIdentity(TOLERANCE))
	    return null;

	/* Validate result. */
	for(int i = 0 ; i < size ; i++) {
	    // Every pair, including ones not used to build the matrix, must be met.
	    opair = (OrientationPair)points.elementAt(i);
	    if(!opair.location.equals(result.transform(opair.direction, null), TOLERANCE)) 
		return null;
	}
	return result;
    }
    
    /* Solves the translation equations; null if they have no solution. */
    private PAN_CtlPoint solveTranslation(Vector eqns) {
	int n = eqns.size();
	if(n == 0)
	    return new PAN_CtlPoint(0.0, 0.0, 0.0);
	double[][] A = new double[n][3];
	double[] b = new double[3];
	double[] rhs = new double[n]; 
	for(int i = 0 ; i < n ; i++) {
	    // Each equation holds a, b, c, d for a·x + b·y + c·z + d = 0, so d moves to the right-hand
	    // side negated.
	    rhs[i] = -((double[])eqns.elementAt(i))[3];
	    for(int j = 0 ; j < 3 ; j++) {
		A[i][j] = ((double[])eqns.elementAt(i))[j];
	    }
	}

	if(Maths.solveLinearSystem(A, rhs, b)) {
	    return new PAN_CtlPoint(b[0], b[1], b[2]);
	}
	else {
	    return null;
	}
    }


}
