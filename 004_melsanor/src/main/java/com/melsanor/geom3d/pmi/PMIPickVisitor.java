/*
 * Picks PMI elements along a ray given by a start point, a direction and a distance tolerance,
 * adds IntersectionHit entries to the caller's list, and raises the flag read by hasHit. Anchor
 * points are tested in addHitIfClose and path segments in checkSegments. visitNode maps the ray
 * into a group's space when beginVisit produced a transform, visits the children, then restores
 * the ray. The visitor runs in fixed mode, so group transforms come from the axis and fixed-size
 * parts.
 */
package com.melsanor.geom3d.pmi;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.geom3d.GeometryProvider;
import com.melsanor.geom3d.IntersectionHit;
import com.melsanor.geom3d.TextRenderStyle;
import com.melsanor.util.IndexSuccession;
import com.melsanor.util.Util;

import java.util.Enumeration;
import java.util.List;

public class PMIPickVisitor extends AbstractPMIVisitor
	implements PMIVisitor
{
	private int kind;
	private int matrixMark;
	private int pointMark;
	private PAN_CtlPoint startPoint;
	private PAN_CtlPoint endPoint;
	private double length;
	private double maxDistance;
	private List hits;
	private boolean hit;
	private HMatrix savedMatrix;
	private final AbstractPMIVisitor.HMatrixPool matrixPool2;
	private final AbstractPMIVisitor.PointPool pointPool2;
	
	/**
	 * length starts equal to maxDistance and is the tolerance that is actually tested; visitNode
	 * rescales it inside transformed groups.
	 */
	public PMIPickVisitor(int kind, PAN_CtlPoint p1, PAN_CtlPoint p2,
			double maxDistance, List hits,
			GeometryProvider geometry, TextRenderStyle viewContext,
			Enumeration elements) {
		super(elements, geometry, true, viewContext, MODE_FIXED);

		this.kind = 0;
		this.matrixMark = 0;

		this.pointMark = 0;
		this.startPoint = null;
		this.endPoint = null;
		this.length = 0.0D;
		this.maxDistance = 0.0D;
		this.hits = null;
		this.hit = false;

		this.kind = kind;
		this.startPoint = p1;
		this.endPoint = p2;
		this.maxDistance = maxDistance;
		this.length = maxDistance;
		this.hits = hits;

		this.savedMatrix = null;

		this.pointPool2 = new PMIPickVisitor.PointPool();
		this.matrixPool2 = new PMIPickVisitor.HMatrixPool();
	}

	private int getKind() {
		return this.kind;
	}

	public void setMatrixMark(int m) { this.matrixMark = m; }

	private int getPointMark() {
		return this.matrixMark;
	}
	public void setPointMark(int m) {
		this.pointMark = m;
	}

	private int getMatrixMark() {
		return this.pointMark;
	}
	public void visitArrow(PMIArrowElement e) {
		checkElement(e);
	}

	public void visitText(PMITextElement e)
	{
		checkElement(e);
	}

	public void visitDimension(PMIDimensionElement e)
	{
		checkElement(e);
	}

	public void visitShape(PMIShapeElement e)
	{
		checkElement(e);
	}

	/**
	 * In a screen-aligned group the line is tested while deactivated and reactivated afterwards.
	 */
	public void visitLine(FeatureEntity e)
	{
		if (getGroup().isScreenAligned()) {
			e.setActive(false);
			checkElement(e);
			e.setActive(true);
		} else {
			checkElement(e);
		}
	}

	public void visitMarker(PMIMarkerElement e) {
		checkElement(e);
	}

	public void visitPolyline(PMIPolylineElement e)
	{
		PAN_CtlPoint[] vertices = e.getVertices();

		if ((vertices == null) || (vertices.length <= 0))
			return;
		int count = 0;
		// Each vertex is tested as a point, with the hit id getMatrixMark() plus its 1-based
		// position; a null or empty vertex array yields nothing.
		int mark = getMatrixMark();

		for (count = 0; count < vertices.length; ++count)
			addHitIfClose(e.getType(), this.startPoint, this.endPoint, 
				this.length, vertices[count], this.hits, 
				mark + count + 1);
	}

	/**
	 * The ray is copied into pooled points because beginVisit may overwrite them, and this keeps
	 * the fields intact. Inside a transformed group the start point and direction are mapped, the
	 * direction is renormalized, and the tolerance is multiplied by the transform's scale:
	 * maxDistance 0.5 under scale 2 gives 1. The finally blocks restore the ray, release the
	 * matrix pool, call endVisit and release the point pool, in that order. A null state returns
	 * before endVisit.
	 */
	public void visitNode(GroupPrimitive node)
	{
		AbstractPMIVisitor.PointPool pr = this.pointPool2;
		int mark = pr.mark();

		PAN_CtlPoint p1 = pr.get();
		PAN_CtlPoint p2 = pr.get();
		try
		{
			p1.setPoint(this.startPoint);
			p2.setPoint(this.endPoint);
			RenderState rs = beginVisit(node, p1, p2);
			if (rs == null) {
				return;
			}

			AbstractPMIVisitor.HMatrixPool mr = this.matrixPool2;
			int m2 = mr.mark();
			try
			{
				boolean hasTransform = rs.hasTransform();
				HMatrix oldMatrix = this.savedMatrix;
				PAN_CtlPoint oldStartPoint = this.startPoint;
				PAN_CtlPoint oldEndPoint = this.endPoint;
				double oldLength = this.length;
				try
				{
					// pick the children with the ray expressed in the group's space
					if (hasTransform) {
						HMatrix t = rs.getTransform();
						this.startPoint = t.transform(p1, pr.get());
						this.endPoint = t.transformRelative(p2, pr.get());
						this.endPoint.normalize();
						this.length = (this.maxDistance * t.getScale());
					}

					visitChildren(node);
				} finally {
					if (hasTransform) {
						this.length = oldLength;
						this.endPoint = oldEndPoint;
						this.startPoint = oldStartPoint;
						this.savedMatrix = oldMatrix;
					} 
				}
				return;
			} finally {
				mr.release(m2);
				endVisit();
			}
		} finally {
			pr.release(mark);
		}
	}
	public void visitPath(PMIPathElement e) {
		checkElement(e);
	}

	public void visitSymbol(PMISymbolElement e)
	{
		checkElement(e);
	}

	/**
	 * Faces, points and child elements add no hits.
	 */
	public void visitFace(PMIFaceElement e)
	{
	}

	public void visitPoint(PMIPointElement e)
	{
	}

	public void visitChild(PMIChildElement child) {
	}

	/**
	 * Anchors are tested before segments, and both tests run, so one element can add several hits.
	 */
	private void checkElement(PMIElement e) {
		checkPoints(e, this.startPoint, this.endPoint, this.length, this.hits);

		checkSegments(e, this.startPoint, this.endPoint, this.length, this.hits);
	}

	/**
	 * Tests the first anchor, and the second only when the element reports more than one anchor,
	 * with hit ids getMatrixMark() + 1 and + 2; both share one buffer.
	 */
	private void checkPoints(PMIElement e, PAN_CtlPoint p1, PAN_CtlPoint p2, double max, List hits)
	{
		PAN_CtlPoint buffer = new PAN_CtlPoint();
		PAN_CtlPoint point = e.getFirstPoint(buffer);
		int mark = getMatrixMark();

		if (point != null) {
			addHitIfClose(e.getType(), p1, p2, max, point, hits, mark + 1);
		}
		if (e.getAnchorCount() > 1) {
			point = e.getSecondPoint(buffer);
			if (point != null)
				addHitIfClose(e.getType(), p1, p2, max, point, hits, mark + 2);
		}
	}

	// tests every segment of every path of the element against the pick ray
	private void checkSegments(PMIElement e, PAN_CtlPoint p1, PAN_CtlPoint p2, double max, List hits)
	{
		AbstractPMIVisitor.PointPool pr = this.pointPool2;
		int mark = pr.mark();
		try {
			int mark1 = getPointMark();
			IndexSuccession segs = Util.succession(0, e.getPathCount());

			PAN_CtlPoint tmp = pr.get();
			PAN_CtlPoint tmp2 = pr.get();
			PAN_CtlPoint tmp3 = pr.get();

			PAN_CtlPoint tmp4 = pr.get();
			PAN_CtlPoint tmp5 = pr.get();
			PAN_CtlPoint tmp6 = pr.get();
			PAN_CtlPoint tmp7 = pr.get();
			PAN_CtlPoint tmp8 = pr.get();

			while (segs.hasNext()) {
				int segStart = segs.next();
				int last = 0;

				IndexSuccession ps = e.getPathIndices(segStart);

				if (!(ps.hasNext())) {
					continue;
				}
				int start = ps.next();
				PAN_CtlPoint p = ps == null ? null : e.getPoint(start, tmp3);

				// Walks consecutive vertices p to q; tmp becomes the unit segment direction and n
				// its cross product with the ray direction p2.
				while (ps.hasNext()) {
					int vertex = ps.next();
					PAN_CtlPoint q = e.getPoint(vertex, tmp4);
					tmp.setPoint(q);
					tmp.offset(p);
					double segmentLength = tmp.norm();
					PAN_CtlPoint n = tmp.scale(1.0D / segmentLength).cross(p2, tmp2);
					double crossNorm = n.norm();

					// segment parallel to the ray
					if (crossNorm < 1.0E-009D) {
						// The parallel case counts only from a path's second segment; the distance
						// from p to the ray is |(p - p1) - p2 * ((p - p1) . p2)|.
						if (last != 0) {
							tmp5.setPoint(p);
							tmp6.setPoint(p2);
							double projection = tmp5.offset(p1).dot(tmp6);
							double distance = tmp5.offset(tmp6.scale(projection)).norm();

							if (distance < max) {
								if (e.getType() != 5) {
									hits.add(new IntersectionHit(projection, tmp6.translate(p1), 0, mark1, 8, p));
								}

								hits.add(new IntersectionHit(projection, tmp6.translate(p1), 0, getKind(), 5, p));

								this.hit = true;
								return;
							}
						}
					}
					else {
						// Otherwise rayParam locates where the ray crosses the plane through p
						// spanned by the segment and n, and offsetDistance is the gap between the
						// two lines along n.
						n.normalize();
						tmp7.setPoint(p);
						PAN_CtlPoint planeNormal = tmp.cross(n, tmp8);
						double rayParam = tmp7.offset(p1).dot(planeNormal) / p2.dot(planeNormal);
						tmp7.setPoint(p2);
						PAN_CtlPoint rayPoint = tmp7.scale(rayParam).translate(p1);

						tmp8.setPoint(rayPoint);
						double offsetDistance = n.scale(tmp8.offset(p).dot(n)).norm();

						if (offsetDistance < max)
						{
							// closest is the crossing's foot on the segment line, relative to p.
							// Beyond the segment's end it is rejected. Before the start it is
							// snapped to p only for a later segment lying within max. Otherwise it
							// is made absolute.
							PAN_CtlPoint closest = tmp8.offset(n);
							double along = closest.dot(tmp);

							if (along > segmentLength) {
								closest = null;
							} else if (along < 0.0D) {
								if ((last == 0) || 
									(along <= -max) || 
									(n.translate(closest).norm() >= max))
									closest = null;
								else
									closest = p;
							} else {
								closest.translate(p);
							}

							if (closest != null) {
								// The first hit ends the element. Type 5 elements get only the hit
								// carrying the visitor's kind; other elements first also get one
								// carrying getPointMark().
								if (e.getType() != 5) {
									hits.add(new IntersectionHit(rayParam, rayPoint, 0, mark1, 8, closest));
								}

								hits.add(new IntersectionHit(rayParam, rayPoint, 0, getKind(), 5, closest));

								this.hit = true;
								return;
							}
						}

					}

					// p advances to q so the next segment starts where this one ended.
					p.setPoint(q);
					last = 1;
				}
			}
			return;
		} finally {
			pr.release(mark);
		}
	}

	public boolean hasHit()
	{
		return this.hit;
	}

	/**
	 * Adds a point hit when p3 lies within max of the ray; projection is a distance along the ray
	 * only if p2 has unit length. Example: p1 at the origin, p2 (1,0,0) and p3 (3,4,0) give a
	 * projection of 3 and a distance of 4, so a hit needs max above 4. Type 5 elements never get
	 * point hits.
	 */
	private void addHitIfClose(int kind, PAN_CtlPoint p1, PAN_CtlPoint p2, double max, PAN_CtlPoint p3, List hits, int n1)
	{
		int mark = this.pointPool2.mark();
		try {
			PAN_CtlPoint tmp2 = this.pointPool2.get();
			tmp2.setPoint(p3);
			PAN_CtlPoint tmp = this.pointPool2.get();
			tmp.setPoint(p2);

			double projection = tmp2.offset(p1).dot(tmp);
			double distance = tmp2.offset(tmp.scale(projection)).norm();

			if ((distance < max) && (kind != 5))
				hits.add(new IntersectionHit(projection, tmp.translate(p1), 0, n1, 9, p3));
		}
		finally
		{
			this.pointPool2.release(mark);
		}
	}
  /**
   * Picking keeps no scale of its own: getScale is always 1 and setScale ignores its argument.
   */
  @Override
  protected double getScale()
  {
    return 1.0D;
  }
  @Override
  protected void setScale(double scale) {
  }
}
