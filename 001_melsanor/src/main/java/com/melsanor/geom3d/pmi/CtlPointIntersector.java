/*
 * Picks curve primitives against a ray given by a start point and a direction, adding RayHit
 * records to a shared list. Most visit methods pass their primitive to intersect. It tests the
 * primitive's start and end points against the ray within a width tolerance, then walks the
 * primitive's segments until one comes within that tolerance. For a SinglePoint instance, the ray
 * and width are first moved into the frame given by enterInstance's result, the instance is
 * walked, and then the earlier ray and width are put back. Scratch points come from a pool whose
 * state is saved and restored around each use.
 */
package com.melsanor.geom3d.pmi;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.geom3d.MeshGeometry;
import com.melsanor.geom3d.PickContext;
import com.melsanor.geom3d.RayHit;
import com.melsanor.util.Enumerator;
import com.melsanor.util.Util;

import java.util.Enumeration;
import java.util.List;

public class CtlPointIntersector
	extends CurveWalker
	implements PrimitiveVisitor
{
	/**
	 * Used as the index of the code-5 hits that segment tests record.
	 */
	private int level = 0;

	/**
	 * firstIndex labels code-8 segment hits. secondIndex is the base for vertex hits: the start
	 * point gets secondIndex+1 and the end point secondIndex+2.
	 */
	private int firstIndex = 0;
	private int secondIndex = 0;

	private PAN_CtlPoint startPoint = null;
	private PAN_CtlPoint endPoint = null;
	/**
	 * Tolerance in the current frame. It equals baseWidth outside instances and is scaled by the
	 * instance transform inside them.
	 */
	private double currentWidth = 0;
	private double baseWidth = 0;
	private List results = null;
	/**
	 * Set when a segment hit is recorded. Nothing in this class clears it.
	 */
	private boolean hit = false;
	private HMatrix savedMatrix;
	private final MatrixPool matrixPool; 
	private final PointPool pointPool;
	
	public CtlPointIntersector(
		int level,
		PAN_CtlPoint startPoint, PAN_CtlPoint endPoint, double epsilon,
		List results,
		MeshGeometry mesh, PickContext context,
		Enumeration primitives)
	{
		super(primitives, mesh, true, context, 2);
		this.level = level;
		this.startPoint = startPoint;
		this.endPoint = endPoint;
		this.baseWidth = epsilon;
		this.currentWidth = this.baseWidth;
		this.results = results;
		this.savedMatrix = null;
		this.pointPool = new PointPool();
		this.matrixPool = new MatrixPool();
	}

	private int getLevel()
	{
		return (this.level);
	}

	public void setFirstIndex(int sequence)
	{
		this.firstIndex = sequence;
	}

	private int getFirstIndex()
	{
		return (this.firstIndex);
	}

	public void setSecondIndex(int sequence)
	{
		this.secondIndex = sequence;
	}

	private int getSecondIndex()
	{
		return (this.secondIndex);
	}

	public void visit(LineSegment curve)
	{
		intersect(curve);
	}
	
	public void visit(ArcPrimitive curve)
	{
		intersect(curve);
	}
	
	public void visit(SplineCurve curve)
	{
		intersect(curve);
	}
	
	public void visit(PolylineCurve curve)
	{
		intersect(curve);
	}
	
	/**
	 * When the context asks for scale, the full transform is switched off only for the test and
	 * then set back to true.
	 */
	public void visit(TextPrimitive primitive)
	{
		if (getContext().getScale())
		{
			primitive.setFullTransform(false);
			intersect(primitive);
			primitive.setFullTransform(true);
		}
		else
		{
			intersect(primitive);
		}
	}
	
	public void visit(WeightedPoint curve)
	{
		intersect(curve);
	}

	/**
	 * Tests each control point on its own. With secondIndex 10 and three points, the hits are
	 * indexed 11, 12 and 13.
	 */
	public void visit(Polyline polyline)
	{
		PAN_CtlPoint[] ctl = polyline.getControlPoints();
		if (null != ctl)
		{
			if (0 < ctl.length)
			{
				int index = getSecondIndex();
				for (int n = 0; n < ctl.length; n++)
				{
					addHit(
						polyline.getType(),
						this.startPoint,
						this.endPoint,
						this.currentWidth,
						ctl[n],
						this.results,
						index + n + 1);
				}
			}
		}
	}

	public void visit(SinglePoint point)
	{
		int plr = this.pointPool.getState();
		// Copies of the ray are taken first, because the live fields are swapped below and
		// enterInstance receives these copies.
		PAN_CtlPoint savedStart = this.pointPool.borrowPoint();
		PAN_CtlPoint savedEnd = this.pointPool.borrowPoint();
		try
		{
			savedStart.setPoint(this.startPoint);
			savedEnd.setPoint(this.endPoint);
			ContactResult result = enterInstance(point, savedStart, savedEnd);
			if (null != result)
			{
				int mlr = this.matrixPool.getState();
				try
				{
					boolean xformed = result.hasTransform();
					HMatrix oldMatrix = this.savedMatrix;
					PAN_CtlPoint oldStartPoint = this.startPoint;
					PAN_CtlPoint oldEndPoint = this.endPoint;
					double oldWidth = this.currentWidth;
					try
					{
						if (xformed)
						{
							HMatrix m = result.getTransform();
							// The start is mapped as a position and the direction as a relative
							// vector. The direction is renormalized because the transform can
							// change its length. The width scales with the transform, so a base of
							// 0.5 under scale 2 becomes 1.0.
							this.startPoint = m.transform(savedStart, this.pointPool.borrowPoint());
							this.endPoint = m.transformRelative(savedEnd, this.pointPool.borrowPoint());
							this.endPoint.normalize();
							this.currentWidth = (this.baseWidth * m.getScale());
						}
						walkInstance(point);
					}
					finally
					{
						// Only the transformed case changed the fields, so only that case restores
						// them.
						if (xformed)
						{
							this.currentWidth = oldWidth;
							this.endPoint = oldEndPoint;
							this.startPoint = oldStartPoint;
							this.savedMatrix = oldMatrix;
						}
					}
				}
				finally
				{
					// The matrix pool is restored before exitInstance, whether the walk finishes
					// or throws.
					this.matrixPool.restoreState(mlr);
					exitInstance();
				}
			}
		}
		finally
		{
			this.pointPool.restoreState(plr);
		}
	}
	
	public void visit(ConePrimitive curve)
	{
		intersect(curve);
	}
	
	public void visit(TorusPrimitive curve)
	{
		intersect(curve);
	}
	
	/**
	 * Polygons, references and point curves add no hits here.
	 */
	public void visit(PolygonPrimitive curve)
	{
	}
	
	public void visit(ReferencePrimitive curve)
	{
	}
	
	public void visit(PointCurve curve)
	{
	}

	private void intersect(Primitive curve)
	{
		collectLineHits(curve, this.startPoint, this.endPoint, this.currentWidth, this.results);
		collectArcHits(curve, this.startPoint, this.endPoint, this.currentWidth, this.results);
	}
	
	private void collectLineHits(Primitive c, PAN_CtlPoint start, PAN_CtlPoint end, double epsilon, List hits)
	{
		PAN_CtlPoint place = new PAN_CtlPoint();
		// The end point is tested only when the primitive has more than one point.
		PAN_CtlPoint origin = c.getStartPoint(place);
		final int index = getSecondIndex();
		if (null != origin)
		{
			addHit(c.getType(), start, end, epsilon, origin, hits, index + 1);
		}

		int n = c.getPointCount();
		if (1 < n)
		{
			PAN_CtlPoint extent = c.getEndPoint(place);
			if (null != extent)
			{
				addHit(c.getType(), start, end, epsilon, extent, hits, index + 2);
			}
		}
	}

	/**
	 * For each segment, takes consecutive point pairs (left, right). normal is the unit segment
	 * direction crossed with the ray direction. If it is near zero, the ray runs parallel to the
	 * pair, and only an interior vertex is tested by its perpendicular distance. Otherwise, offset
	 * is the ray parameter where the ray meets the plane through left with normal PLR. The
	 * intercept must lie within epsilon of the segment along the normal, and its projection must
	 * fall between 0 and the segment length. The first pair that passes records a code-8 hit,
	 * unless the type is 5, plus a code-5 hit, and the method returns.
	 */
	private void collectArcHits(Primitive c, PAN_CtlPoint start, PAN_CtlPoint end, double epsilon, List hits)
	{
		int r = this.pointPool.getState();
		try
		{
			final int index = getFirstIndex();
			Enumerator segs = Util.succession(0, c.getSegmentCount());
			PAN_CtlPoint mp = this.pointPool.borrowPoint();
			PAN_CtlPoint normal = this.pointPool.borrowPoint();
			PAN_CtlPoint leftStore = this.pointPool.borrowPoint();
			PAN_CtlPoint rightStore = this.pointPool.borrowPoint();
			PAN_CtlPoint p = this.pointPool.borrowPoint();
			PAN_CtlPoint direction = this.pointPool.borrowPoint();
			PAN_CtlPoint scratch = this.pointPool.borrowPoint();
			PAN_CtlPoint PR = this.pointPool.borrowPoint();
			while (segs.hasNext())
			{
				int i = segs.next();
				boolean notFirst = false;
				Enumerator l = c.enumeratePoints(i);
				if (! l.hasNext())
				{
					continue;
				}
				int n = l.next();
				PAN_CtlPoint left = (null == l) ? null : c.pointAt(n, leftStore);
				while (l.hasNext())
				{
					PAN_CtlPoint right = c.pointAt(l.next(), rightStore);
					// segment vector from left to right
					mp.setPoint(right);
					mp.offset(left);

					double MRrng = mp.norm();
					PAN_CtlPoint MP = mp.scale(1.0 / MRrng).cross(end, normal);

					if (MP.norm() < 1.0e-09)
					{
						// ray is parallel to the segment: check to see if left is within epsilon tolerance.
						if (notFirst)
						{
							p.setPoint(left);
							direction.setPoint(end);
							double doffs = p.offset(start).dot(direction);
							if (p.offset(direction.scale(doffs)).norm() < epsilon)
							{
								if (c.getType() != 5)
								{
									hits.add(new RayHit(doffs, direction.translate(start), 0, index, 8, left));
								}
								hits.add(new RayHit(doffs, direction.translate(start), 0, this.getLevel(), 5, left));
								this.hit = true;
								return;
							}
						}
					}
					else
					{
						MP.normalize();
						scratch.setPoint(left);

						// PLR
						PAN_CtlPoint PLR = mp.cross(MP, PR);
		
						// offset along ray to point of incidence...
						double co = scratch.offset(start).dot(PLR);
						double offset = co / end.dot(PLR);
		
						scratch.setPoint(end);
						PAN_CtlPoint intercept = scratch.scale(offset).translate(start);
						PR.setPoint(intercept);
						
						if (MP.scale(PR.offset(left).dot(MP)).norm() < epsilon)
						{
							// check to see if point is within the bounded range of the segment...
							PAN_CtlPoint pr = PR.offset(MP);
							double df = pr.dot(mp);
							if (df > MRrng)
							{
								pr = null;
							}
							else if (df < 0.0)
							{
								// A projection just before left is accepted only for an interior
								// vertex, and then left itself is recorded.
								pr = (notFirst && (df > (-epsilon)) && (MP.translate(pr).norm() < epsilon)) ? left : null;
							}
							else
							{
								pr.translate(left);
							}

							if (null != pr)
							{
								if (c.getType() != 5)
								{
									hits.add(new RayHit(offset, intercept, 0, index, 8, pr));
								}
								hits.add(new RayHit(offset, intercept, 0, getLevel(), 5, pr));
								this.hit = true;
								return;
							}
						}
					}
					// Copied because rightStore is overwritten by the next point, while this right
					// must become the next pair's left.
					left.setPoint(right);
					notFirst = true;
				}
			}
			return;
		}
		finally
		{
			this.pointPool.restoreState(r);
		}
	}
	
	public boolean isHit()
	{
		return (this.hit);
	}

	/**
	 * Projects the point onto the ray. offset = (point - origin)·direction, and the point counts
	 * when its distance from that foot is below epsilon. With origin (0,0,0), unit direction
	 * (1,0,0), point (3,0.1,0) and epsilon 0.5, offset is 3 and the distance is 0.1, so a code-9
	 * hit is recorded. Type 5 is never recorded here.
	 */
	private void addHit(int type, PAN_CtlPoint origin, PAN_CtlPoint direction, double epsilon, PAN_CtlPoint point, List results, int index)
	{
		int r = this.pointPool.getState();
		try
		{
			PAN_CtlPoint pp = this.pointPool.borrowPoint();
			pp.setPoint(point);
			PAN_CtlPoint aligned = this.pointPool.borrowPoint();
			aligned.setPoint(direction);
			double offset = pp.offset(origin).dot(aligned);
			if ((pp.offset(aligned.scale(offset)).norm() < epsilon) && (type != 5))
			{
				results.add(new RayHit(offset, aligned.translate(origin), 0, index, 9, point));
			}
		}
		finally
		{
			this.pointPool.restoreState(r);
		}
	}

	/**
	 * The line scale is fixed at 1.0, and the setter ignores its argument.
	 */
	protected double getLineScale()
	{
		return (1.0);
	}

	protected void setLineScale(double d)
	{
		// do nothing
	}
}
