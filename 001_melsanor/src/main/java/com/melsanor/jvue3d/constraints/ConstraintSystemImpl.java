/*
 * Collects constraints between the faces and edges of a model and passes them to ConstraintSolver.
 * addConstraint reads each entity's shape code and its world point and direction when the
 * constraint is added, and stores them in a Constraint. A face of unknown shape takes its plane
 * from addUnknowFaceGeometry, so that call has to come first; otherwise the face gets no point or
 * direction and its constraint adds nothing. removeAllConstraints empties both stores, and
 * SUPPORTED answers which shapes each type accepts.
 */
package com.melsanor.jvue3d.constraints;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.jvue3d.VueArcInfo;
import com.melsanor.jvue3d.VueConstraintSystem;
import com.melsanor.jvue3d.VueEdgeInfo;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueFaceInfo;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The constraint system of a model. Shapes are those of VueFaceInfo and VueEdgeInfo:
 * faces 4 sphere, 5 cylinder, 6 cone, 8 plane (0 unknown, taken as a plane from
 * addUnknowFaceGeometry); edges 2 line, 3 arc.
 */
public class ConstraintSystemImpl implements VueConstraintSystem {

    /**
     * Edge shape codes that geometryOf reads a point and direction from; other edge shapes get
     * none.
     */
    private static final int LINE = 2;
    private static final int ARC = 3;

    /**
     * Per constraint type, the accepted (mobile, fixed) shape pairs; either order is accepted.
     */
    private static final int[][] SUPPORTED = {
	/* parallel */ {8, 8, 8, 5, 8, 6, 8, 2, 8, 3, 5, 5, 5, 6, 5, 2, 5, 3, 6, 6, 6, 2, 6, 3, 2, 2, 2, 3, 3, 3},
	/* perpendicular */ {8, 8, 8, 5, 8, 6, 8, 2, 8, 3, 5, 5, 5, 6, 5, 2, 5, 3, 6, 6, 6, 2, 6, 3, 2, 2, 2, 3, 3, 3},
	/* concentric */ {5, 5, 5, 6, 5, 3, 6, 6, 6, 3, 3, 3, 4, 4},
	/* coincident */ {8, 8, 2, 2}
    };

    /**
     * Constraint objects in the order they were added; solve hands this list to the solver.
     */
    private final Vector constraints = new Vector();

    /**
     * Planes of the faces of unknown shape: VueEntity to {point, normal}.
     */
    private final Hashtable unknownFaces = new Hashtable();

    /**
     * Unknown-face planes are dropped too, so they must be given again before new constraints on
     * those faces.
     */
    public void removeAllConstraints() {
	constraints.removeAllElements();
	unknownFaces.clear();
    }

    /**
     * A later call for the same face replaces its plane; the normal is stored as a unit copy.
     */
    public void addUnknowFaceGeometry(VueEntity face, PAN_CtlPoint point, PAN_CtlPoint normal) {
	unknownFaces.put(face, new PAN_CtlPoint[] {new PAN_CtlPoint(point),
						   new PAN_CtlPoint(normal).normalize()});
    }

    /**
     * A null entity gives shape 0 and a null point and direction, so Constraint.apply adds no
     * equations for it.
     */
    public void addConstraint(int type, VueEntity fixed, VueEntity mobile, boolean flipped) {
	PAN_CtlPoint[] f = geometryOf(fixed);
	PAN_CtlPoint[] m = geometryOf(mobile);
	constraints.addElement(new Constraint(type, flipped, shapeOf(fixed), f[0], f[1],
					      shapeOf(mobile), m[0], m[1]));
    }

    public HMatrix solve(PAN_CtlPoint anchor) {
	return new ConstraintSolver().solve(constraints, anchor);
    }

    public int[] getSupportedGeometry(int type) {
	// A copy is returned so callers cannot change the table; types outside 0 to 3 give null, e.g.
	// type 3 gives {8, 8, 2, 2}.
	return (type >= 0 && type < SUPPORTED.length) ? SUPPORTED[type].clone() : null;
    }

    /**
     * A type is listed when the shape appears in any position of its pairs: cylinder 5 gives {0,
     * 1, 2}, sphere 4 gives {2}, and an unknown face, counted as plane 8, gives {0, 1, 3}.
     */
    public int[] getSupportedConstraintTypes(VueEntity entity) {
	int shape = shapeOf(entity);
	Vector types = new Vector();
	for (int type = 0; type < SUPPORTED.length; type++) {
	    for (int i = 0; i < SUPPORTED[type].length; i++) {
		if (SUPPORTED[type][i] == shape) {
		    types.addElement(new Integer(type));
		    break;
		}
	    }
	}
	int[] result = new int[types.size()];
	for (int i = 0; i < result.length; i++)
	    result[i] = ((Integer) types.elementAt(i)).intValue();
	return result;
    }

    // Shape code of a face or edge; a face of unknown shape counts as a plane.
    private int shapeOf(VueEntity entity) {
	if (entity == null)
	    return 0;
	if (entity.getType() == 7) {
	    int shape = ((VueFaceInfo) entity.getEntityInfo()).getShape();
	    // Shape 0 is taken as a plane, matching the plane given by addUnknowFaceGeometry.
	    return shape == 0 ? Constraint.PLANE : shape;
	}
	if (entity.getType() == 8)
	    return ((VueEdgeInfo) entity.getEntityInfo()).getShape();
	return 0;
    }

    // {point, direction} of the face or edge in world coordinates; nulls when unknown.
    private PAN_CtlPoint[] geometryOf(VueEntity entity) {
	PAN_CtlPoint[] result = new PAN_CtlPoint[2];
	if (entity == null)
	    return result;
	if (entity.getType() == 7) {
	    VueFaceInfo info = (VueFaceInfo) entity.getEntityInfo();
	    // The stored plane is already in world coordinates, so it returns before the world
	    // transform below.
	    if (info.getShape() == 0) {
		PAN_CtlPoint[] plane = (PAN_CtlPoint[]) unknownFaces.get(entity);
		if (plane != null) {
		    result[0] = new PAN_CtlPoint(plane[0]);
		    result[1] = new PAN_CtlPoint(plane[1]);
		}
		return result;
	    }
	    result[0] = info.getCenter(null);
	    result[1] = info.getDirection(null);
	}
	else if (entity.getType() == 8) {
	    VueEdgeInfo info = (VueEdgeInfo) entity.getEntityInfo();
	    if (info.getShape() == LINE) {
		result[0] = info.getStartPoint(null);
		// Direction is the vector from start to end.
		PAN_CtlPoint end = info.getEndPoint(null);
		if (result[0] != null && end != null)
		    result[1] = end.offset(result[0]);
	    }
	    else if (info.getShape() == ARC && info.getArcInfo() != null) {
		VueArcInfo arc = info.getArcInfo();
		result[0] = arc.getCenter(null);
		result[1] = arc.getMajorAxis(null).cross(arc.getMinorAxis(null));
	    }
	}
	// Points get the full transform; directions get transformRelative, which leaves out the
	// translation.
	HMatrix toWorld = entity.getEntityTransform().getCompleteTransform(null);
	if (result[0] != null)
	    result[0] = toWorld.transform(result[0], null);
	if (result[1] != null) {
	    result[1] = toWorld.transformRelative(result[1], null);
	    // A zero-length direction, such as a line whose start equals its end, becomes null, so the
	    // constraint sets no orientation.
	    if (result[1].norm() > 0.0)
		result[1].normalize();
	    else
		result[1] = null;
	}
	return result;
    }
}
