/*
 * Tests display-list records against a cursor point and keeps the hit geometry of the latest
 * record that passed. A caller sets the style target, thickness, transform and cursor settings
 * through the setters and configure, visits records, then reads the result with takeHit. Each
 * visit compares squared distances between the cursor and the raw record geometry against the
 * squared tolerance plus padding. When the mode bitmask asks for it, the visit also snaps to a
 * feature: 1 for end points, 2 for midpoints, 4 for centres and vertices. Results are moved
 * through the optional transform, and lazily built scratch objects are reused from visit to visit.
 */
package com.melsanor.cmf.render;

import com.melsanor.cmf.RenderState;
import com.melsanor.cmf.model.ModelIndex;
import com.melsanor.cmf.model.StyleRecord;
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
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Line;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.Pan2DArc;
import com.melsanor.core.Pan2DHitInfo;
import com.melsanor.core.Pan2DLine;
import com.melsanor.core.Pan2DPoint;
import com.melsanor.core.Pan2DPoly;
import com.melsanor.core.Pan2DPolyPolygon;
import com.melsanor.core.Pan2DRectangle;
import com.melsanor.graphics2d.CGeneralPath;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.util.Maths;
import com.melsanor.util.PointWorkSpace;

import java.io.IOException;

/**
 * Record visitor that tests display list records against a cursor location and keeps the hit.
 */
class HitTester implements RecordVisitor {
	/**
	 * Shared collaborator that resolves fill settings, model indices and glyph paths for the records
	 * being tested.
	 */
	private DisplayListFacade context;
	
	/**
	 * Render state whose filling switch gates interior selection and whose line-weight switch
	 * gates padding for PolygonRecord2.
	 */
	private RenderState document;
	
	/**
	 * Style record read by isSelectable. It must be set before any visit while filling is enabled,
	 * because it is dereferenced without a null check once isFillingEnabled returns true.
	 */
	private StyleRecord target = null;
	
	/**
	 * Cursor in the records' own coordinate space: all distance tests use untransformed record
	 * geometry, and only the stored results go through transform.
	 */
	private PAN_CtlPoint cursor = null;
	
	/**
	 * Search distance. Shape visits square it before comparing. Text visits use it as the side of
	 * a square box centred on the cursor.
	 */
	private double tolerance = 0.0;
	
	/**
	 * Feature bitmask: bit 1 end points, bit 2 midpoints, bit 4 centres or vertices, and 0 for a
	 * plain hit with no snapping.
	 */
	private int mode = 0;
	
	private int filter = 0;
	
	/**
	 * Optional mapping applied to the stored hit geometry and snapped point; when null, results
	 * stay in record coordinates.
	 */
	private Transform2D transform = null;
	
	/**
	 * Thickness of the object under test; its width pads the tolerance unless its first flag is
	 * set.
	 */
	private Thickness hitObject = null;
	
	/**
	 * Text records are tested only when this is true.
	 */
	private boolean filled = false;
	
	private PointWorkSpace workSpace = null;
	
	/**
	 * Latest hit. Configure and takeHit clear it, and a later hit overwrites it. A visit that
	 * misses leaves it as it was, so it can carry over between visits.
	 */
	private Pan2DHitInfo hit = null;
	
	private Transform2D scratchTransform = null;
	
	private PAN_CtlPoint scratchPoint = null;
	
	private PAN_Line segment = null;
	
	private PAN_Line line = null;
	
	/**
	 * Output buffer shared by the snapping helpers. Hits store copies of it, never the buffer
	 * itself, because the next visit overwrites it.
	 */
	private PAN_CtlPoint nearest = null;
	
	private Pan2DArc arc = null;
	
	private PAN_CtlPolygon polygon = null;
	
	/**
	 * Single glyph path reused for every glyph built by buildPath.
	 */
	CGeneralPath path = null;
	
	HitTester(DisplayListFacade ctx, RenderState doc) {
		this.context = ctx;
		this.document = doc;
	}
	
	// returns the last hit and clears it
	Pan2DHitInfo takeHit() {
		// Hands the result over and resets it, so a second call without a new hit returns null.
		Pan2DHitInfo result = hit;
		hit = null;
		return result;
	}
	
	void setTarget(StyleRecord value) {
		target = value;
	}
	
	/**
	 * Clearing hit here keeps a result from an earlier cursor location from being reported for the
	 * new one.
	 */
	void configure(PAN_CtlPoint location, double tol, int select, int which, boolean fill) {
		cursor = location;
		tolerance = tol;
		mode = select;
		filter = which;
		filled = fill;
		hit = null;
	}
	
	void setHitObject(Thickness value) {
		hitObject = value;
	}
	
	void setTransform(Transform2D value) {
		transform = value;
	}
	
	private DisplayListFacade getContext() {
		return context;
	}
	
	private RenderState getDocument() {
		return document;
	}
	
	private PAN_CtlPoint getCursor() {
		return cursor;
	}
	
	private double getTolerance() {
		return tolerance;
	}
	
	/**
	 * Distances are compared squared throughout; a tolerance of 2 becomes 4.
	 */
	private double getToleranceSquared() {
		return tolerance * tolerance;
	}
	
	private int getMode() {
		return mode;
	}
	
	private int getFilter() {
		return filter;
	}
	
	private Transform2D getTransform() {
		return transform;
	}
	
	private Thickness getHitObject() {
		return hitObject;
	}
	
	/**
	 * Adds the squared thickness width rather than widening the tolerance itself. With tolerance 2
	 * and width 3 the limit is 4 + 9 = 13, which accepts distances up to about 3.61.
	 */
	private double getPadSquared() {
		if (hitObject != null && !hitObject.isFlagOneSet()) {
			double pad = hitObject.getWidth();
			return pad * pad;
		}
		return 0.0;
	}
	
	private boolean isFilled() {
		return filled;
	}
	
	/**
	 * Passed to the Maths arc routines as their working storage.
	 */
	private PointWorkSpace getWorkSpace() {
		if (workSpace == null) {
			workSpace = new PointWorkSpace(2);
		}
		return workSpace;
	}
	
	/**
	 * A shape counts as selectable by its interior only when filling is on, the target has a
	 * non-zero alpha and its fill setting exists and reports filled.
	 */
	boolean isSelectable() {
	    // The && chain stops at the first false test, so target and its fill setting are only
	    // consulted while filling is enabled.
	    return getDocument().isFillingEnabled() &&
	           target.getAlpha() != 0 &&
	           context.resolveFillSetting(target) != null &&
	           context.resolveFillSetting(target).isFilled();
	}
	
	/*******************************************************************************************
	 * Evaluate this object, which will set up the hitInfo if the cursor location is within
	 * the tolerance of the object.
	 ******************************************************************************************/
	public void visit(LineRecord record) throws IOException, InterruptedException {
		PAN_CtlPoint cursor = getCursor();
		double tolerance = getToleranceSquared() + getPadSquared();
		// Squared distance from the cursor to the nearest point of the segment, compared against
		// the squared tolerance plus padding.
		if (record.getLine().ptSegDistSq(cursor) < tolerance) {
			int section = 0;
			PAN_CtlPoint nearest = null;
			// The features are searched with an unlimited distance, so the closest enabled end
			// point or midpoint wins. When the mode has only bit 4, nearestOnLine finds nothing,
			// returns -1, and the line produces no hit.
			if (getMode() > 0) {
				// Near end points only
				nearest = new PAN_CtlPoint();
				section = nearestOnLine(record.getLine(), cursor, nearest, Double.MAX_VALUE);
				if (section < 0) {
					// not interesting
					return;
				}
			}
			Transform2D transform = getTransform();
			// Working on a copy keeps the transform from moving the record's own end points.
			PAN_Line ends = new PAN_Line();
			ends.setLine(record.getLine());
			if (transform != null) {
				transform.transform(ends.p1, ends.p1);
				transform.transform(ends.p2, ends.p2);
				if (nearest != null) {
					transform.transform(nearest, nearest);
				}
			}
			Pan2DLine line = new Pan2DLine();
			line.setLine(ends, record.hasBit08(), record.hasBit10());
			// With mode 0 the hit carries a null snapped point and section 0.
			hit = new Pan2DHitInfo("","",nearest, line, section);
		}
	}
	
	/**
	 * Silently ignore these records.
	 */
	public void visit(LineRecord2 record) throws IOException, InterruptedException {
	}
	
	/*******************************************************************************************
	 * Evaluate this object, which will set up the hitInfo if the cursor location is within
	 * the tolerance of the object.
	 ******************************************************************************************/
	public void visit(PolygonRecord record) throws IOException, InterruptedException {
		PAN_CtlPoint cursor = getCursor();
		PAN_CtlPolygon polygon = record.getPolygon();
		double tolerance = getToleranceSquared() + getPadSquared();
		int section = 0;
		boolean inside = false;
		PAN_CtlPoint nearest = null;
		// When the cursor lies inside a selectable filled polygon, the tolerance is lifted to
		// Double.MAX_VALUE. The closest edge then always qualifies, so the polygon is hit and
		// snapping still works from that edge.
		if (isSelectable() && polygon.contains(cursor)) {
			inside = true;
			tolerance = Double.MAX_VALUE;
		}
		PAN_CtlPoint nearPoint = getNearest();
		// Returns -1 when no edge is within tolerance, 0 when the mode asks for no snapping, or
		// the feature code from nearestOnLine.
		section = nearestOnPolyline(polygon.npoints, polygon.points, cursor, tolerance, nearPoint);
		if (section > 0) {
		    // snapped to a feature
		    nearest = new PAN_CtlPoint(nearPoint);
		}
		if (!inside) {
			// Outside the interior, the polygon is hit only when some edge lies within tolerance.
			inside = section >= 0;
		}
		if (inside) {
			// craft a scratch object to provide the bounds
			Pan2DPoly scratch = new Pan2DPoly();
			scratch.setPolygon(polygon);
			// A polyline whose last point coincides with its first point is reported as closed.
			if (isClosed(polygon)) {
			    scratch.setClosed(true);
			}
			Transform2D transform = getTransform();
			if (transform != null) {
				// The new Pan2DPoly is transformed in place, and the snapped copy is transformed
				// along with it.
				transform.transform(scratch, scratch);
				if (nearest != null) {
					transform.transform(nearest, nearest);
				}
			}
			hit = new Pan2DHitInfo("","",nearest,scratch,section);
		}
	}
	
	/*******************************************************************************************
	 * Evaluate this object, which will set up the hitInfo if the cursor location is within
	 * the tolerance of the object.
	 ******************************************************************************************/
	public void visit(PolygonRecord2 record) throws IOException, InterruptedException {
		PAN_CtlPoint cursor = getCursor();
		PAN_CtlPolygon polygon = record.getPolygon();
		// No interior test is made here: only closeness to the edges counts.
		double tolerance = getToleranceSquared();
		Thickness object = getHitObject();
		// Padding uses half the width and applies only when line weights are enabled. For width 4
		// and tolerance 1 the limit is 1 + 4 = 5.
		if (object != null && getDocument().isLineWeightEnabled() && !object.isFlagOneSet()) {
			double halfWeight = object.getWidth() * 0.5;
			tolerance += (halfWeight * halfWeight);
		}
		
		PAN_CtlPoint nearest = null;
		PAN_CtlPoint nearPoint = getNearest();
		// A mode with only bit 4 makes this -1 even when an edge is near, so such a polyline is
		// not hit.
		int section = nearestOnPolyline(polygon.npoints, polygon.points, cursor, tolerance, nearPoint);
		
		if (section >= 0) {
		    if (section > 0) {
			    // snapped to a feature
			    nearest = new PAN_CtlPoint(nearPoint);
		    }
		    // within tolerance of the polyline
		    Pan2DPoly scratch = new Pan2DPoly();
			scratch.setPolygon(polygon);
			if (isClosed(polygon)) {
			    // coincident end points are treated as a closed polyline
			    scratch.setClosed(true);
			}
			Transform2D transform = getTransform();
			if (transform != null) {
				transform.transform(scratch, scratch);
				if (nearest != null) {
					transform.transform(nearest, nearest);
				}
			}
			hit = new Pan2DHitInfo("","",nearest,scratch,section);
		} // else outside pad region
	}
	
	/*****************************************************************************************
	 * Evaluate this object, which will set up the hitInfo if the cursor location is within the
	 * tolerance of the object.
	 ****************************************************************************************/
	public void visit(RectangleRecord record) throws IOException, InterruptedException {
		PAN_CtlPoint cursor = getCursor();
		double tolerance = getToleranceSquared() + getPadSquared();
		PAN_Rectangle box = record.getRectangle();
		boolean inside = false;
		PAN_Line keyEdge = null;
		PAN_CtlPoint nearest = null;
		double lineDist = Double.MAX_VALUE;
		int best = 0;
		int featureMask = getMode();
		// A cursor inside a selectable filled rectangle lifts the tolerance, so the centre and
		// every edge qualify.
		if (isSelectable() && box.contains(cursor)) {
		    inside = true;
		    tolerance = Double.MAX_VALUE;
		}
		double centerDist = Double.MAX_VALUE;
		// Scratch point that first holds the centre and is later reused as the output of
		// nearestOnLine.
		PAN_CtlPoint center = getNearest();
		PAN_Line scratch = getSegment();
		// A centre within tolerance is a hit by itself, even with no edge near. Its squared
		// distance becomes the value that an edge feature must beat.
		if ((featureMask & 4) != 0) {
			center.setPoint(box.getCenterX(), box.getCenterY());
			double value = center.distanceSquareFrom(cursor);
			if (value < tolerance) {
				best = 4;
				centerDist = value;
				nearest = new PAN_CtlPoint(center);
				inside = true;
			}
		}
		
		double minX = box.getX();
		double minY = box.getY();
		double dx = box.getWidth();
		double dy = box.getHeight();
		keyEdge = getLine();
		// The four edges are tested in the order left, top, right, bottom. keyEdge keeps the
		// closest edge within tolerance, and on equal distances the earlier edge is kept.
		scratch.setLine(minX, minY, minX, minY + dy);
		double distance = scratch.ptSegDistSq(cursor);
		if (distance < tolerance) {
			if (distance < lineDist) {
				lineDist = distance;
				keyEdge.setLine(scratch);
			}
		}
		scratch.setLine(minX, minY + dy, minX + dx, minY + dy);
		distance = scratch.ptSegDistSq(cursor);
		if (distance < tolerance) {
			if (distance < lineDist) {
				lineDist = distance;
				keyEdge.setLine(scratch);
			}
		}
		scratch.setLine(minX + dx, minY + dy, minX + dx, minY);
		distance = scratch.ptSegDistSq(cursor);
		if (distance < tolerance) {
			if (distance < lineDist) {
				lineDist = distance;
				keyEdge.setLine(scratch);
			}
		}
		scratch.setLine(minX + dx, minY, minX, minY);
		distance = scratch.ptSegDistSq(cursor);
		if (distance < tolerance) {
			if (distance < lineDist) {
				lineDist = distance;
				keyEdge.setLine(scratch);
			}
		}
		
		if (lineDist < Double.MAX_VALUE) {
			inside = true;
			if ((featureMask & (1 | 2)) != 0) {
			    // Passing centerDist means an end point or midpoint replaces the centre snap only
			    // when it is strictly closer. With no centre snap, centerDist is unlimited and any
			    // enabled feature wins.
			    int section = nearestOnLine(keyEdge, cursor, center, centerDist);
			    if (section > 0) {
			    	// When the centre already won, the copy made for it is overwritten here rather
			    	// than replaced.
			    	if (nearest == null) {
			    		nearest = new PAN_CtlPoint();
			    	}
			    	nearest.setPoint(center);
			    	best = section;
			    }
			}
		}
		
		if (inside) {
			Transform2D transform = getTransform();
			Pan2DRectangle polygon = new Pan2DRectangle();
			box.to2DPolygon(polygon);
			// Repeating the first point closes the outline of the reported polygon.
			polygon.addPoint(polygon.points[0]);
			if (transform != null) {
			    transform.transform(polygon, polygon);
			    if (nearest != null) {
			    	transform.transform(nearest, nearest);
			    }
			}
			hit = new Pan2DHitInfo("","",nearest,polygon,best);
		}
	}
	
	/*******************************************************************************************
	 * Evaluate this object, which will set up the hitInfo if the cursor location is within
	 * the tolerance of the object.
	 ******************************************************************************************/
	public void visit(MetaEllipticArc record) throws IOException, InterruptedException {
		PAN_CtlPoint cursor = getCursor();
		double tolerance = getToleranceSquared() + getPadSquared();
		
		// The arc is built in reused storage; it is copied before it goes into a hit.
		Pan2DArc scratch = getArc();
		scratch.setCenter(record.getCenter());
		scratch.setRadius(record.getMajorLength());
		scratch.setRatio(record.getAxisRatio());
		scratch.setMajorAxis(record.getMajorAxis().normalize());
		scratch.setMinorAxis(record.getMinorAxis().normalize());
		scratch.setClosed(false);
		scratch.setStartPoint(record.getStart());
		scratch.setEndPoint(record.getEnd());
		scratch.setFillMode((byte) record.getSweepDirection());
		PAN_CtlPoint intersection = getNearest();
		// Receives the unsquared tolerance together with the selectable flag, and writes its
		// candidate point into the shared nearest buffer.
		if (Maths.guessIntersection(scratch, cursor, getTolerance(), intersection, isSelectable(), getWorkSpace())) {
			// cursor possibly inside arc circumference
			if (!isSelectable()) {
				// verify interior distance
				if( intersection.distanceSquareFrom( cursor ) >= tolerance ) {
					return;
				}
			}
		     PAN_CtlPoint nearest = null;
             int index = 0;
             // The hit counts only when Maths.arcContains accepts the candidate point against the
             // arc.
             if (Maths.arcContains(scratch, intersection, getWorkSpace())) {
            	int featureMask = getMode();
            	if (featureMask > 0) {
        		    // Near features only
            		double close = Double.MAX_VALUE;
            		double value = 0.0;
            		// Features are checked in the order centre, midpoint, start, end, using strict
            		// comparisons, so on equal distances the earlier one wins. With mode 0 the
            		// snapped point stays null and the index stays 0.
            		if ((featureMask & 4) != 0) {
            			PAN_CtlPoint center = scratch.getCenter();
            			value = cursor.distanceSquareFrom(center);
            			if (value < close) {
            				close = value;
            				nearest = new PAN_CtlPoint(center);
            				index = 4;
            			}
                	}
            		if ((featureMask & 2) != 0) {
            			PAN_CtlPoint center = Maths.getArcMidPoint(scratch, intersection, getWorkSpace());
            			value = cursor.distanceSquareFrom(center);
            			if (value < close) {
            				close = value;
            				nearest = new PAN_CtlPoint(center);
            				index = 2;
            			}
                	}
            		if ((featureMask & 1) != 0) {
            			PAN_CtlPoint center = scratch.getStartPoint();
            			value = cursor.distanceSquareFrom(center);
            			if (value < close) {
            				close = value;
            				nearest = new PAN_CtlPoint(center);
            				index = 1;
            			}
            			center = scratch.getEndPoint();
            			value = cursor.distanceSquareFrom(center);
            			if (value < close) {
            				close = value;
            				nearest = new PAN_CtlPoint(center);
            				index = 1;
            			}
                	}
    	    	}
               
                // Copied because scratch is the shared arc that the next visit overwrites.
                Pan2DArc hitArc = new Pan2DArc(scratch);
                Transform2D transform = getTransform();
                if (transform != null) {
                	// transformArc returns a new arc rather than changing hitArc.
                	hitArc = Maths.transformArc(transform, hitArc);
                	if (nearest != null) {
                		transform.transform(nearest, nearest);
                	}
                }
                hit = new Pan2DHitInfo("","",nearest,hitArc,index);
              
             }  // else outside circumference
		}
	}
	
	/*******************************************************************************************
	 * Evaluate this object, which will set up the hitInfo if the cursor location is within
	 * the tolerance of the object.
	 ******************************************************************************************/
	public void visit(MetaEllipseRecord record) throws IOException, InterruptedException {
		PAN_CtlPoint cursor = getCursor();
		double tolerance = getToleranceSquared() + getPadSquared();
		int section = 0;
		Pan2DArc scratch = null;
		if (record.isCircular()) {
			PAN_CtlPoint center = record.getCenter();
			// The circular branch takes the x component of the major axis as the radius.
			double radius = record.getMajorAxis().x;
			// Signed distance to the circumference, negative inside. For centre (0,0), radius 10
			// and cursor (0,12) it is 2; its square 4 passes a tolerance of 3, whose square is 9.
			double distance = cursor.distanceFrom(center) - radius;
			if ((isSelectable() && distance < 0.0) || Math.abs(distance * distance) < tolerance) {
				scratch = new Pan2DArc(new PAN_CtlPoint(center), radius);
				section = 1;
			}
		} else {
			scratch = getArc();
			scratch.setCenter(record.getCenter());
			scratch.setRadius(record.getMajorLength());
			scratch.setRatio(record.getAspectRatio());
			scratch.setMajorAxis(record.getMajorAxis().normalize());

			scratch.setMinorAxis(record.getMinorAxis().normalize());
			// A full closed ellipse: no start or end point, with fill mode 1.
			scratch.setClosed(true);
			scratch.setStartPoint(null);
			scratch.setEndPoint(null);
			scratch.setFillMode((byte) 1);
			PAN_CtlPoint intersection = getNearest();
			if (Maths.guessIntersection(scratch, cursor, getTolerance(), intersection, isSelectable(), getWorkSpace())) {
				// cursor possibly inside disk
				if (!isSelectable()) {
					// verify interior distance
					if( intersection.distanceSquareFrom( cursor ) >= tolerance ) {
						return;
					}
				}
	             // Here section only marks that the ellipse was hit; the stored index comes from
	             // the snapping step below.
	             section = 1;
	             scratch = new Pan2DArc(scratch);
			}
		}

		if (section != 0) {
			int index = 0;
			PAN_CtlPoint nearest = null;
			int featureMask = getMode();
			// Only centre snapping applies to full ellipses, and it ignores the cursor's distance
			// to the centre.
			if ((featureMask & 4) != 0) {
				nearest = new PAN_CtlPoint(record.getCenter());
				index = 4;
			}
			Transform2D transform = getTransform();
			if (transform != null) {
				scratch = Maths.transformArc(transform, scratch);
				if (nearest != null) {
					transform.transform(nearest, nearest);
				}
			}
			hit = new Pan2DHitInfo("","",nearest,scratch,index);
		}
	}
	
	/*******************************************************************************************
	 * Evaluate this object, which will set up the hitInfo if the cursor location is within
	 * the tolerance of the object.
	 ******************************************************************************************/
	public void visit(PolyPolygonRecord record) throws IOException, InterruptedException {
		PAN_CtlPoint cursor = getCursor();
		double tolerance = getToleranceSquared() + getPadSquared();
		
		int count = record.getPolyCount();
		int[] counts = record.getPointCounts();
		PAN_CtlPoint[] points = record.getPoints();
		
		PAN_Line keyEdge = getLine();
		PAN_Line scratch = getSegment();
		double lineDist = Double.MAX_VALUE;
		// Each ring is copied into the scratch polygon in turn, and the first ring containing the
		// cursor lifts the tolerance for every edge.
		if (isSelectable()) {
			// if inside any polygon, allow for largest distance
	    	PAN_CtlPolygon polygon = getPolygon();
	    	int cursor2 = 0;
        	scanLoop1:
        	for (int x = 0; x < count; x++) {
        		// counts[x] is the number of points in ring x; rings follow one another in points.
        		polygon.reset(counts[x]);
        		int cursor3 = cursor2 + counts[x];
        		while (cursor2 < cursor3) {
        			polygon.addPoint(points[cursor2++]);
        		}
	    		if (polygon.contains(cursor)) {
	    			tolerance = Double.MAX_VALUE;
	    			break scanLoop1;
	    		}
	    	}
        }
		int reject = 0;
		// Edges join consecutive points within one ring only, never across rings. With counts
		// {3,2} the edges are (0,1), (1,2) and (3,4).
		for (int x = 0; x < count; x++) {
			int cursor2 = reject + counts[x];
			reject++;
	        while (reject < cursor2) {
				scratch.setLine(points[reject - 1], points[reject]);
				double distance = scratch.ptSegDistSq(cursor);
				if (distance < tolerance && distance < lineDist) {
					lineDist = distance;
					keyEdge.setLine(scratch);
				}
				reject++;
			}
		}
		
		if (lineDist < Double.MAX_VALUE) {
			PAN_CtlPoint scratchPoint = getNearest();
			// With mode 0, or with only bit 4 set, this returns -1, and that value is stored as
			// the hit's section.
			int section = nearestOnLine(keyEdge, cursor, scratchPoint, Double.MAX_VALUE);
			PAN_CtlPoint nearest = null;
			if (section > 0) {
				nearest = new PAN_CtlPoint(scratchPoint);
			}
			Transform2D transform = getTransform();
			Pan2DPolyPolygon polygon = new Pan2DPolyPolygon();
			reject = 0;
			// Each ring is rebuilt as its own Pan2DPoly, transformed separately, then added to the
			// result.
			for (int x = 0; x < count; x++) {
				int cursor2 = reject + counts[x];
				reject++;
				Pan2DPoly poly = new Pan2DPoly();
				poly.addPoint(points[reject - 1]);
		        while (reject < cursor2) {
					poly.addPoint(points[reject++]);
				}
				if (transform  != null) {
					transform.transform(poly, poly);
				}
				polygon.addPoly(poly);
			}
			
			if (transform != null && nearest != null) {
				transform.transform(nearest, nearest);
			}
			hit = new Pan2DHitInfo("","",nearest,polygon,section);
		}
	}
    
    /**
     * Answer which line feature is closest to the given point.
     * @param best is the distance squared that a feature has to beat
     * @return 1 for an end point, 2 for the midpoint, 0 when no feature is wanted,
     *         or -1 when no feature is closer than the given distance
     */
    private int nearestOnLine(PAN_Line object, PAN_CtlPoint cursor, PAN_CtlPoint scratch, double best) {
        if (object == null) {
            return -1;
        }
        // Features are taken in the order p1, p2, midpoint with strict comparisons, so on equal
        // distances the earlier feature wins.
        int featureMask = getMode();
        double value;
        double closest = best;
        int result = 0;
        if ((featureMask & 1) != 0) {
            value = object.p1.distanceSquareFrom(cursor);
            if (value < closest) {
                closest = value;
                scratch.setPoint(object.p1);
                result = 1;
            }
            value = object.p2.distanceSquareFrom(cursor);
            if (value < closest){
                closest = value;
                scratch.setPoint(object.p2);
                result = 1;
            }
        }
        if ((featureMask & 2) != 0) {
            PAN_CtlPoint test = object.getMidPoint(getScratchPoint());
            value = test.distanceSquareFrom(cursor);
            if (value < closest){
            	scratch.setPoint(test);
                result = 2;
                closest = value;
            }
        }
        // Only a feature that beats best changes closest, and that always sets result to 1 or 2.
        // The result is therefore never 0: it is -1 whenever nothing beats best, which includes a
        // mode without bits 1 and 2.
        if (closest == best){
           result = -1; // no change
        }
        return result;
    }
    
    /**
     * Returns -1 when fewer than two points are given or no edge is within best. Otherwise it
     * returns 0 for mode 0, or the nearestOnLine result for the closest edge.
     */
    private int nearestOnPolyline(int count, PAN_CtlPoint[] points, PAN_CtlPoint cursor, double best, PAN_CtlPoint scratch) {
		PAN_Line keyEdge = getLine();
		PAN_Line scratch2 = getSegment();
		double lineDist = Double.MAX_VALUE;
		for (int x = 1; x < count; x++) {
			scratch2.setLine(points[x - 1], points[x]);
			double distance = scratch2.ptSegDistSq(cursor);
			if (distance < best && distance < lineDist) {
				lineDist = distance;
				keyEdge.setLine(scratch2);
			}
		}
		// no edge within tolerance
		if (lineDist == Double.MAX_VALUE) {
			return -1;
		}
		if (getMode() > 0) {
			return nearestOnLine(keyEdge, cursor, scratch, Double.MAX_VALUE);
		}
		return 0;
    }
	
	public void visit(BoundedRecord record) throws IOException, InterruptedException {
		// only point snapping applies to these records
		if (getMode() > 0 && (getMode() & 4) == 0) {
			return;
		}
		PAN_CtlPoint cursor = getCursor();
		double tolerance = getToleranceSquared();
		PAN_CtlPolygon polygon = record.getPoints();
		PAN_CtlPoint hitPoint = null;
		// Vertices are tested without padding; the closest vertex strictly within tolerance wins.
		double best = tolerance;
		for (int x = 0; x < polygon.npoints; x++) {
			double value = polygon.points[x].distanceSquareFrom(cursor);
		    if (value < best) {
		    	hitPoint = polygon.points[x];
		    	best = value;
		    }
		}
		
		if (hitPoint != null) {
			int section = 0;
			PAN_CtlPoint nearest = null;
			// Snapping reports the vertex itself with section 4.
			if (getMode() > 0) {
				nearest = new PAN_CtlPoint();
				nearest.x = hitPoint.x;
				nearest.y = hitPoint.y;
				section = 4;
			}
			//determine what was hit
			Pan2DPoint point = new Pan2DPoint();
			point.x = hitPoint.x;
			point.y = hitPoint.y;
			Transform2D transform = getTransform();
			if (transform != null) {
				transform.transform(point, point);
				if (nearest != null) {
					transform.transform(nearest, nearest);
				}
			}
			hit = new Pan2DHitInfo("", "", nearest, point, section);
		}
	}
	
	/**
	 * These record types never produce a hit.
	 */
	public void visit(OffsetRecord offsetRecord) throws IOException, InterruptedException {
	}
	
	public void visit(BitmapRecord record) throws IOException, InterruptedException {
	}
	
	public void visit(BlockInsertRecord blockInsertRecord) throws IOException, InterruptedException {
	}
	
	public void visit(BlockXrefRecord blockXrefRecord) throws IOException, InterruptedException {
	}
	
	public void visit(ShortCodedRecordOne shortCodedRecordOne) throws IOException, InterruptedException {
	}
	
	public void visit(ShortCodedRecordTwo shortCodedRecordTwo) throws IOException, InterruptedException {
	}
	
	public void visit(HandleRecordOne handleRecordOne) throws IOException, InterruptedException {
	}
	
	public void visit(HandleRecordTwo HandleRecordTwo) throws IOException, InterruptedException {
	}
	
	public void visit(HandleRecordFour HandleRecordFour) throws IOException, InterruptedException {
	}
	
	public void visit(HandleRecordThree HandleRecordThree) throws IOException, InterruptedException {
	}
	
	public void visit(HandleRecordFive HandleRecordFive) throws IOException, InterruptedException {
	}
	
	public void visit(TextRecord record) throws IOException, InterruptedException {
		// Text is tested only when the filled flag was passed to configure.
		if (!isFilled()) {
			return;
		}
		PAN_CtlPoint cursor = getCursor();
		double tolerance = getTolerance();
		
		int fontID = record.getFontId();
		int count = record.getGlyphCount();
		int[] glyphCodes = record.getGlyphCodes();
		
		int flipX = 1;
		int flipY = 1;
		
		Transform2D transform = getScratchTransform();
		
		double italics = record.getItalicAngle();
		double shear = 0.0;
		if (italics != 0) {
			// The italic angle is read as radians for Math.tan, and the result shears the glyph.
			shear = Math.tan(italics);
		}
		record.getExtrudeVector();
		double height = record.getTextHeight();
		double width = height * record.getWidthFactor();
		PAN_CtlPoint start = record.getReferencePoint();
		PAN_CtlPoint[] pointArray = record.getInsertionPoints();
		// Each glyph is scaled, sheared and placed at its insertion point relative to the
		// reference point. It is then mapped through the record's own transform before testing.
		for (int x = 0; x < count; x++) {
			ModelIndex object = context.createModelIndex(0, fontID, glyphCodes[x]);
			// Glyphs with no model index or path are skipped.
			if (object == null) {
				continue;
			}
			CGeneralPath glyphPath = buildPath(object);
			if (glyphPath == null) {
				continue;
			}
			transform.identity();
			transform.scale(flipX * width, flipY * height);
			if (shear != 0.0) {
				transform.shear(shear, 0.0);
			}
			transform.translate(start.x + pointArray[x].x, start.y + pointArray[x].y);
			glyphPath.transform(transform);
			transform.identity();
			transform.setTransform(record.getTransform());
			glyphPath.transform(transform);
			//If any part of the glyph intersects...
			if (glyphPath.intersects(cursor.x - tolerance * 0.5, cursor.y - tolerance * 0.5, tolerance, tolerance)) {
				// Text hits carry the cursor as their point, no geometry and section 0, and
				// testing stops at the first glyph that is hit.
				hit = new Pan2DHitInfo("", "", cursor, null, 0);
				break;
			}
		}
	}
	
	public void visit(TTextRecord record) throws IOException, InterruptedException {
		if (!isFilled()) {
			return;
		}
		PAN_CtlPoint cursor = getCursor();
		double tolerance = getTolerance();
		
		PAN_CtlPoint start = record.getPosition();
		int fontID = record.getFontIndex();
		int count = record.getPointCount();
		short[] glyphCodes = record.getCharCodes();
		double[] offsets = record.getCharOffsets();

		double height = record.getAscent();
		double width = record.getCharHeight();
	
		// Rotation is stored in tenths of a degree; 900 becomes 90, then π/2 radians below.
		int angle = record.getRotation() / 10;
		
		Transform2D transform = getScratchTransform();
		PAN_CtlPoint pointer = getScratchPoint();
		// glyph offsets start at the text origin
		pointer.setPoint(0.0, 0.0);
		CGeneralPath glyphPath;
		
		double breadth = record.getWidth();
		
		short alignment = record.getAlignment();
		// Alignment 6 shifts the start left by half the text width, and alignment 2 by the full
		// width.
		if (alignment == 6)  {
			pointer.x = pointer.x - (breadth / 2.0);
      	}
 		else if (alignment == 2)  {
      		pointer.x = pointer.x - breadth;
      	}
 		
        // Unless both bits 0x08 and 0x10 are set, bit 0x08 adds the y offset and its absence
        // subtracts the x offset.
        if ((alignment & 0x18) != 0x18 )  {
        	if ((alignment & 8) == 8 )  {
        		pointer.y += record.getOffsetY();
        	}
        	else {
        		pointer.y -= record.getOffsetX();
        	}
        }
		
		int flipX = record.isFlipX() ? -1 : 1;
		int flipY = record.isFlipY() ? -1 : 1;
		
		// The loop ends as soon as hit is non-null, including a hit left by an earlier visit since
		// the last configure or takeHit.
		for (int x = 0; hit == null && x < count; x++) {
			double advance = offsets[x];
			int value = glyphCodes[x];
			// A zero offset after a glyph joins the low bytes of the two codes into one value, so
			// 0x12 and 0x34 become 0x1234. The pair then advances by the first glyph's offset.
			if (x != count - 1 && offsets[x + 1] == 0.0) {
				value = ((value &0xff) << 8) | (glyphCodes[x + 1] & 0xff);
				x++;
			}
			ModelIndex object = context.createModelIndex(1, fontID, value);

			if (object == null) {
				// Glyphs without a model index or path still advance the position, which keeps
				// later glyphs in place.
				pointer.translate(flipX * advance, 0.0);
				continue;
			}
			glyphPath = buildPath(object);
			if (glyphPath == null) {
				pointer.translate(flipX * advance, 0.0);
				continue;
			}
			transform.identity();
			// scale for true size
			transform.scale(flipX * width * (object.getWidth() / object.getHeight()), flipY * height);
			transform.translate(pointer);
            transform.rotate(angle * Math.PI / 180.0);
            transform.translate(start);

			glyphPath.transform(transform);
			//If any selection part of the glyph intersects...
			if (glyphPath.intersects(cursor.x - tolerance * 0.5, cursor.y - tolerance * 0.5, tolerance, tolerance)) {
				hit = new Pan2DHitInfo("", "", cursor, null, 0);
				break;
			}
			// advance to next glyph position
			pointer.translate(flipX * advance, 0.0);
		}
	}
	
    /**
     * Silently ignore these records.
     */
	public void visit(TextRecord2 record) throws IOException, InterruptedException {
	}
	
	private Transform2D getScratchTransform() {
		if (scratchTransform == null) {
			scratchTransform = new Transform2D();
		}
		return scratchTransform;
	}
	
	private PAN_CtlPoint getScratchPoint() {
		if (scratchPoint == null) {
			scratchPoint = new PAN_CtlPoint();
		}
		return scratchPoint;
	}
	
	private PAN_Line getSegment() {
		if (segment == null) {
			segment = new PAN_Line();
		}
		return segment;
	}
	
	private PAN_Line getLine() {
		if (line == null) {
			line = new PAN_Line();
		}
		return line;
	}
	
	private PAN_CtlPoint getNearest() {
		if (nearest == null) {
			nearest = new PAN_CtlPoint();
		}
		return nearest;
	}
	
	private Pan2DArc getArc() {
		if (arc == null) {
			arc = new Pan2DArc();
		}
		return arc;
	}
	
	private PAN_CtlPolygon getPolygon() {
	    if (polygon == null) {
	    	polygon = new PAN_CtlPolygon();
	    }
	    return polygon;
	}
	/**
	 * The path is created once, with the non-zero winding rule; the size is not a rule.
	 */
	private CGeneralPath getPath(int size) {
		if (path == null) {
		    path = Graphics2DFactory.createGeneralPath(java.awt.geom.PathIterator.WIND_NON_ZERO);
		}
		return path;
	}
	
	private CGeneralPath buildPath(ModelIndex index) {
        // Every glyph is built into the one shared path, so a returned path is valid only until
        // the next call.
        return index.toPath(getPath(index.getPathSize()));
    }
    
    private boolean isClosed(PAN_CtlPolygon polygon) {
        // Needs at least one point. First and last points are compared with a tolerance of 1e-6
        // times the smallest absolute coordinate among them, never below 1e-5. For (2000,5000) and
        // (3000,4000) the tolerance is 0.002.
        PAN_CtlPoint first = polygon.points[0];
        PAN_CtlPoint last = polygon.points[polygon.npoints - 1];
        return first.equals(last, Math.max(1e-05, Math.min(Math.min(Math.abs(first.x), Math.abs(first.y)), Math.min(Math.abs(last.x), Math.abs(last.y))) * 1e-06));
    }
}
