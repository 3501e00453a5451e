/*
 * Pairs a direction with the location the solver's rotation must send it to.
 */
package com.melsanor.jvue3d.constraints;

import com.melsanor.core.PAN_CtlPoint;

/**
 * A 3D location and a direction.
 */

class OrientationPair {

    public PAN_CtlPoint location;
    public PAN_CtlPoint direction;
    /**
     * When set, the solver may negate the direction.
     */
    public boolean reversible;
    private final ConstraintSolver solver;
    
    public OrientationPair(ConstraintSolver solver,
						   PAN_CtlPoint location,
						   PAN_CtlPoint direction,
						   boolean reversible) {
	this.solver = solver;
	this.location = location;
	this.direction = direction;
	this.reversible = reversible;
    }
}
