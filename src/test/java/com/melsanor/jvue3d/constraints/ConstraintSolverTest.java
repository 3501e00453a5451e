/*
 * Solves mating constraints between fixed and mobile geometry into an HMatrix that moves the
 * mobile part, and checks that mobile points end up where the constraints put them. The sphere
 * helper builds a concentric constraint from two centers, with no second vector on either side.
 */
package com.melsanor.jvue3d.constraints;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;

import java.util.Vector;

import org.junit.Test;

public class ConstraintSolverTest {

    private static Constraint sphere(PAN_CtlPoint fixed, PAN_CtlPoint mobile) {
	return new Constraint(Constraint.CONCENTRIC, false, Constraint.SPHERE, fixed, null,
			      Constraint.SPHERE, mobile, null);
    }

    @Test
    public void coincidentPlanesMoveTheMobilePlaneOntoTheFixedOne() {
	Vector constraints = new Vector();
	constraints.addElement(new Constraint(Constraint.COINCIDENT, false,
					      Constraint.PLANE, new PAN_CtlPoint(0, 0, 0), new PAN_CtlPoint(0, 0, 1),
					      Constraint.PLANE, new PAN_CtlPoint(2, 3, 5), new PAN_CtlPoint(0, 0, -1)));
	// The second argument is null in every test here.
	HMatrix m = new ConstraintSolver().solve(constraints, null);
	assertNotNull(m);
	// The mobile plane passes through (2,3,5); after solving, that point must lie on the fixed
	// plane z = 0.
	assertTrue(Math.abs(m.transform(new PAN_CtlPoint(2, 3, 5), null).z) < 1e-6);
    }

    @Test
    public void twoConcentricSpheresTurnAndMoveTheMobilePart() {
	// Mobile centers (5,0,0) and (5,1,0) must land on (0,0,0) and (1,0,0): a quarter turn.
	Vector constraints = new Vector();
	constraints.addElement(sphere(new PAN_CtlPoint(0, 0, 0), new PAN_CtlPoint(5, 0, 0)));
	constraints.addElement(sphere(new PAN_CtlPoint(1, 0, 0), new PAN_CtlPoint(5, 1, 0)));
	HMatrix m = new ConstraintSolver().solve(constraints, null);
	assertNotNull(m);
	// The mobile direction (5,0,0)→(5,1,0) is (0,1,0) and must become (1,0,0); the spacing of 1 is
	// kept, so a rotation plus a move is enough.
	assertTrue(m.transform(new PAN_CtlPoint(5, 0, 0), null).equals(new PAN_CtlPoint(0, 0, 0), 1e-6));
	assertTrue(m.transform(new PAN_CtlPoint(5, 1, 0), null).equals(new PAN_CtlPoint(1, 0, 0), 1e-6));
    }

    @Test
    public void planesWhoseNormalsDifferByRoundingStillSolve() {
	// The mobile part already lies on the fixed plane z = 0; its second face normal carries
	// rounding noise.
	Vector constraints = new Vector();
	constraints.addElement(new Constraint(Constraint.COINCIDENT, false,
					      Constraint.PLANE, new PAN_CtlPoint(0, 0, 0), new PAN_CtlPoint(0, 0, 1),
					      Constraint.PLANE, new PAN_CtlPoint(0, 0, 0), new PAN_CtlPoint(0, 0, -1)));
	constraints.addElement(new Constraint(Constraint.COINCIDENT, false,
					      Constraint.PLANE, new PAN_CtlPoint(1, 0, 0), new PAN_CtlPoint(0, 0, 1),
					      Constraint.PLANE, new PAN_CtlPoint(1, 0, 0), new PAN_CtlPoint(1e-12, 0, -1)));
	// Only a non-null result is required; the transform itself is not checked.
	assertNotNull(new ConstraintSolver().solve(constraints, null));
    }
}
