package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlOrientedRange;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.geom3d.Geometry;
import com.melsanor.geom3d.GeometrySource;
import com.melsanor.geom3d.MeshException;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.util.OrientedRanges;

import java.io.IOException;
import com.melsanor.core.PAN_CtlPlane;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.GeometryView;
import com.melsanor.geom3d.IntersectionHit;
import com.melsanor.geom3d.MeshSolid;
import com.melsanor.geom3d.SectionResult;
import com.melsanor.geom3d.TextRenderStyle;
import com.melsanor.geom3d.Tesselator;
import com.melsanor.util.IndexSuccession;
import com.melsanor.util.Util;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Holds a group of Geometries which should act as a single geometry.
 */

public class CompositeGeometry implements GeometrySource, SectionResult {

	private Geometry[] geometries;

	/**
	 * Creates a composite over the given geometries.
	 */

	public CompositeGeometry(Geometry[] geometries) {
		this(TYPE_NONE, null);
		this.geometries = geometries;
	}    // end CompositeGeometry()

	/**
	 * Creates a composite over the children of the given element.
	 */

	public CompositeGeometry(CompositeMeshElement element) {
		this(TYPE_NONE, null);
		setGeometries(element.getChildren());
	}    // end CompositeGeometry()

	void setGeometries(Geometry[] geometries) {
		this.geometries = geometries;
	}    // end of setGeometries()

	/**
	 * Retrieve area of this geometry.
	 * 
	 * @return geom's area
	 */

	public double getArea() throws MeshException, IllegalStateException {
		final Geometry[] geometries = this.geometries;
		if (geometries == null || geometries.length == 0) {
			throw new IllegalStateException("Area not yet availble");
		}  // end if

		// Composite surface area is the sum of the contained objects surface areas.
		double area = 0.0;
		// A null element here throws, unlike in the tensor and box methods, which skip nulls.
		for (int i = 0; i < geometries.length; i++) {
			area += geometries[i].getMeasurements().getArea();
		}  // end for

		return area;
	}  // end of getArea()

	/**
	 * Retrieve volume of this geometry.
	 * 
	 * @return geom's volume
	 */

	public double getVolume() throws MeshException, IllegalStateException {
		final Geometry[] geos = this.geometries;
		if (geos == null || geos.length == 0) {
			throw new IllegalStateException("Volume not yet availble");
		}  // end if

		// Composite volume is the sun of the contained objects volumes.
		double vol = 0;
		for (int i = 0; i < geos.length; i++) {
			vol += geos[i].getMeasurements().getVolume();
		}  // end for

		return vol;
	}  // end of getVolume()

	/**
	 * Retrieve Center of gravity of this geometry.
	 * Note: The composite centroid is the mean of the individual
	 * centroid points, weighted by their volumes.
	 * 
	 * @param p
	 *            pre-alloccated buffer, if any
	 * @return CenterOfGravity geom's Center of gravity
	 */

	public PAN_CtlPoint getCenterOfGravity(PAN_CtlPoint p)
		throws MeshException, IllegalStateException {
		final Geometry[] geos = this.geometries;
		if (geos == null || geos.length == 0) {
			throw new IllegalStateException("Center of gravity not yet availble");
		}  // end if

		PAN_CtlPoint centroid = null;
		double volume = 0.0;
		// The result is the volume-weighted mean of the parts' centroids. Null centroids and parts
		// without volume are skipped, and if none is left the result is null even when p is given.
		for (int i = 0; i < geos.length; i++) {
			PAN_CtlPoint pt = geos[i].getMeasurements().getCenterOfGravity((PAN_CtlPoint) null);
			double vol = geos[i].getMeasurements().getVolume();
			if (pt != null && vol > 0) {
				volume += vol;
				if (centroid == null)
					centroid = new PAN_CtlPoint(pt).scale(vol);
				else {
					centroid.translate(pt.scale(vol));
				}    // end if
			}    // end if
		}    // end for
		if (centroid != null)
			centroid.scale(1.0 / volume);

		if (centroid != null && p != null) {
			p.setPoint(centroid);
			centroid = p;
		}    // end if

		return centroid;
	}  // end of getCenterOfGravity()

	/**
	 * Gets the inertia tensor as a 2 dimensions double array.
	 * 
	 * @param itv
	 *            array, pre-allocated
	 * @return buffer filled with the vector values
	 */

	public double[][] getInertiaTensor(double[][] itv)
		throws MeshException, IllegalStateException {
		final Geometry[] geos = this.geometries;
		if (geos == null || geos.length == 0) {
			throw new IllegalStateException("Area not yet availble");
		}  // end if

		// Composite Inertia tensor is the sum of the contained measurable objects Inertia tensor.
		if (itv == null)
			itv = new double[3][3];
		int i, j;
		for (i = 0; i < 3; i++) {
			for (j = 0; j < 3; j++) {
				itv[i][j] = 0.0;
			}  // end for
		}    // end for

		double OOI_Tmp[][] = new double[3][3];

		for (i = 0; i < geos.length; i++) {
			Geometry g = geos[i];
			if (g == null)
				continue;
			// getInertiaTensor fills OOI_Tmp in place; a null return skips that part.
			if (g.getMeasurements().getInertiaTensor(OOI_Tmp) == null)
				continue;

			for (j = 0; j < 3; j++) {
				int k;
				for (k = 0; k < 3; k++) {
					itv[j][k] += OOI_Tmp[j][k];
				}    // end for
			}    // end for
		}    // end for

		return itv;
	}    // end getInertiaTensor()

	/**
	 * Gets the oriented bounding box for this geoemtry.
	 *
	 * @param obb
	 *            pre-alalocated buffer, if any
	 * @return oriented bounding box
	 */

	public PAN_CtlOrientedRange getOrientedBoundingBox(PAN_CtlOrientedRange obb)
		throws MeshException, IllegalStateException {
		final Geometry[] geos = this.geometries;
		if (geos == null || geos.length == 0)
			throw new IllegalStateException("Oriented Bounding box not yet availble");

		// A null part is skipped, but a part whose box is null is still added.
		Vector boxes = new Vector(geos.length);

		// Collect the individual objects oriented bounding boxes.
		for (int i = 0; i < geos.length; i++) {
			final Geometry g = geos[i];

			if (g != null)
				boxes.addElement(g.getMeasurements().getOrientedBoundingBox((PAN_CtlOrientedRange) null));
		}    // end for

		// Combine them into the composite oriented bounding box.
		if (obb == null)
			obb = new PAN_CtlOrientedRange();
		else {
			obb.clear();
		}    // end if
		OrientedRanges.merge(boxes, obb);

		return obb;
	}    // end of getOrientedBoundingBox()

	/**
	 * Gets the edge midpoint.
	 *
	 * @param pts
	 *            pre-allocated buffer
	 * @param index
	 *            index (1-based)
	 * @return mid-point
	 */

	public PAN_CtlPoint getEdgeMidpoint(int index, PAN_CtlPoint pts)
		throws IllegalStateException {
		final Geometry[] geos = this.geometries;
		int beg = 0;
		for (int i = 0; i < geos.length; i++) {
			Geometry g = geos[i];

			if (g == null)
				continue;

			final int cnt = g.getGeometry().getItemCount(8);

			// Uses >= so the last edge of a part still maps to that part.
			if (beg + cnt >= index) {
				return g.getMeasurements().getEdgeMidpoint(index - beg, pts);
			}    // end if

			beg += cnt;
		}    // end for

		return null;
	}    // end of getEdgeMidpoint()

	/**
	 * Returns the measure value for a given entity type,
	 * mapping the index onto the contained Geometry that owns it.
	 * 
	 * @param type
	 *            entity type
	 * @param index
	 *            entity index
	 * @return measure of the entity
	 */

	public double getMeasure(int type, int index)
		throws IllegalStateException {
		final Geometry[] geos = this.geometries;
		int beg = 0;

		for (int i = 0; i < geos.length; i++) {
			Geometry g = geos[i];
			if (g == null) {
				continue;
			}    // end if

			final int cnt = g.getGeometry().getItemCount(type);

			// Uses the same 1-based mapping as getEdgeMidpoint; an index out of range returns 0.
			if (beg + cnt >= index) {
				return g.getMeasurements().getMeasure(type, index - beg);
			}    // end if

			beg += cnt;
		}    // end if

		return 0.0;
	}    // end of getMeasure()

	/**
	 * Reads the measurements of the contained geometries.
	 * For each geometry a flag is read; if it is set and the geometry
	 * is of type 1, its measurements are restored from the stream.
	 *
	 * @param ois
	 *            input stream
	 * @return result of the current operation
	 */

	public boolean restore(ConvertedInputStream ois) {
		if (geometries == null) {
			return false;
		}  // end if

		boolean ok = true;
		try {
			for (int i = 0; i < geometries.length; i++) {
				if (ois.readBoolean()) {
					if (geometries[i].getGeometryType() == 1) {
						ok = geometries[i].getMeasurements().restore(ois) && ok;
					}    // end if
				}    // end if
			}    // end for
		} catch (IOException ex) {
			ok = false;
		}  // end try-catch

		return ok;
	}  // end restore mass properties

	/**
	 * Gets whether these measures need a recomputation.
	 * 
	 * @return <TT>true</TT> if modified.
	 *         <TT>false</TT> otherwise.
	 */

	public boolean isDirty() {
		// An empty composite counts as dirty; only parts of type 1 are checked.
		if (geometries == null || geometries.length == 0) {
			return true;
		}  // end if

		for (int i = 0; i < geometries.length; i++) {
			Geometry g = geometries[i];
			if (g.getGeometryType() == 1) {
				if (g.getMeasurements().isDirty()) {
					return true;
				}    // end if
			}    // end if
		}    // end for

		return false;
	}  // end of isDirty()


    private static final int TYPE_NONE = 0;

    /**
     * Type codes as returned by IntersectionHit.getType() for the hits handled in intersect.
     */
    private static final int TYPE_LOOP_INDEX = 9;

    private static final int TYPE_EDGE_INDEX = 8;

    // Structural methods in the top level object
    private int kind;

    /**
     * Never null after construction, because a null argument becomes an empty array. dispose sets
     * it to null, after which most methods throw a NullPointerException.
     */
    private SectionResult[] children;

    // Interface implementation methods and members
    private GeometrySource indexMap = null;

    private ChildTable topology = null;

    /**
     * Constructs a new <code>CompositeGeometry</code> for the specified type
     * of geometry.
     * 
     * @param kind
     *            Type of composite (surface or curve)
     */
    public CompositeGeometry(int kind)
    {
        this(kind, null);
    }

    /**
     * Constructs a new <code>CompositeGeometry</code> with the specified type
     * and expected number of child results.
     * 
     * @param kind
     *            Type of composite (surface or curve)
     * @param children
     *            The child elements that comprise this composite.
     */
    public CompositeGeometry(int kind, SectionResult[] children)
    {
        super();

        this.kind = kind;
        // ChildBounds and ChildTable are given this same array, so replacing children later would
        // leave them out of step with it.
        this.children = children != null ? children : new SectionResult[0];

        indexMap = new ChildBounds(this.children);
        topology = new ChildTable(this.children);
    }

    /**
     * Retrieves the base kind of geometry represented by this result (surface
     * or curve).
     * 
     * @return One of the kinds of geometry defined in <code>Geometry</code>.
     */
    public int getKind()
    {
        return kind;
    }

    /**
     * Retrieves the brep_type code for this composite.
     * 
     * @return Result is always <code>5</code>.
     */
    public int getTypeCode()
    {
        return 5;
    }

    /**
     * Method <code>getEdgeCount</code> returns number of edges in this
     * section result.
     * 
     * @return an <code>int</code> value
     */
    public int getEdgeCount()
    {
        int count = 0;
        for (int i = 0; i < children.length; i++)
        {
            if (children[i] != null)
            {
                count += children[i].getEdgeCount();
            }
        }
        return count;
    }

    /**
     * Method <code>edgeSuccession</code> returns an iterator for the edges
     * in this section result.
     * 
     * @return an <code>IndexSuccession</code> value
     */
    public IndexSuccession edgeSuccession()
    {
        // Composite edge ids run from 1 to the total edge count, numbered in child order and
        // skipping null children.
        return Util.succession(1, getEdgeCount());
    }

    /**
     * Method <code>getEdgePoint</code> returns a point of a specified edge
     * of this section result, as provided by the child containing the edge.
     * 
     * @param edge_id
     *            an <code>int</code> value
     * @param buff
     *            a <code>PAN_CtlPoint</code> value
     * @return a <code>PAN_CtlPoint</code> value
     */
    public PAN_CtlPoint getEdgePoint(int edge_id, PAN_CtlPoint buff)
    {
        // Ids are 1-based, so 0 has no edge. Each child's edges are numbered after all earlier
        // children's edges. For example, with child edge counts 3 and 4, composite edge 5 is local
        // edge 5 - 3 = 2 in the second child.
        if (edge_id == 0)
        {
            return null;
        }
        int count = 0;
        for (int i = 0; i < children.length; i++)
        {
            if (children[i] != null)
            {
                count += children[i].getEdgeCount();
                if (count >= edge_id)
                {
                    // this is in range
                    edge_id -= count - children[i].getEdgeCount();
                    return children[i].getEdgePoint(edge_id, buff);
                }
            }

        }
        return null;
    }

    /**
     * Method <code>getEdgeIterator</code> returns an edge iterator for a
     * specified loop in this section result
     * 
     * @param edgeLoopId
     *            an <code>int</code> value
     * @return an <code>IndexSuccession</code> value
     */
    public IndexSuccession getEdgeIterator(int edgeLoopId)
    {
        // first find the child result containing this loop
        int offset;
        int total = 0;
        for (int i = 0; i < children.length; i++)
        {
            SectionResult child = children[i];
            if (child != null)
            {
                int size = child.getLoopCount();
                total += size;
                // Finds the child whose cumulative loop count reaches the id; the child's local id
                // is edgeLoopId - (total - size). For example, with loop counts 2 and 3, loop 4 is
                // local loop 2 of the second child.
                if (total >= edgeLoopId)
                {
                    // this guy
                    IndexSuccession iter = child.getEdgeIterator(edgeLoopId
                            + (size - total));
                    // have to offset edge indexes
                    offset = 0;
                    // Child edge ids are local, so they are shifted by the edge counts of the
                    // earlier children, skipping null children as the loop above does.
                    for (int j = 0; j < i; j++)
                    {
                        // sum up all previous children edges
                        if (children[j] != null)
                            offset += children[j].getEdgeCount();
                    }

                    return 0 == offset ? iter : offsetIterator(iter, offset);

                }
            }
        }
        return null;
    }

    /**
     * Wraps a child's edge iterator so that each local id comes out as a composite id.
     */
    private IndexSuccession offsetIterator(final IndexSuccession iterator,
            final int offset)
    {
        return new IndexSuccession() {
            public boolean hasNext()
            {
                return iterator.hasNext();
            }

            public int next() throws NoSuchElementException
            {
                return iterator.next() + offset;
            }
        };
    }

    /**
     * Method <code>getTopology</code> returns a GeometryView for this section
     * result.
     * 
     * @return a <code>GeometryView</code> value
     */
    public GeometryView getTopology()
    {
        return topology;
    }

    /**
     * Method <code>getIndexMap</code> returns a GeometrySource of children
     * to assist in interating over the composite result.
     * 
     * @return a <code>GeometrySource</code> value
     */
    public GeometrySource getIndexMap()
    {
        return indexMap;
    }

    /**
     * Method <code>getExtra</code> not implemented for this class
     * 
     * @param extra_id
     *            an <code>int</code> value
     * @return null
     */
    public Object getExtra(int extra_id)
    {
        return null;
    }

    /**
     * Method <code>indexOfProperty</code> not implemented for this class.
     * 
     * @param attribute
     *            an <code>Object</code> value
     * @param cell_id
     *            an <code>int</code> value
     * @return 0
     */
    public int indexOfProperty(Object attribute, int cell_id)
    {
        return 0;
    }

    /**
     * Method <code>getPropertyValue</code> not implemented for this class.
     * 
     * @param attribute
     *            an <code>Object</code> value
     * @param index
     *            an <code>int</code> value
     * @return null
     */
    public Object getPropertyValue(Object attribute, int index)
    {
        return null;
    }

    /**
     * Method <code>setDirty</code>, not implemented.
     * 
     * @param dirty
     *            a <code>boolean</code> value
     */
    public void setDirty(boolean dirty)
    {
    }

    /**
     * Method <code>readFrom</code>, not implemented
     * 
     * @param stream
     *            a <code>ConvertedInputStream</code> value
     * @return true
     */
    public boolean readFrom(ConvertedInputStream stream)
    {
        return true;
    }

    /**
     * Method <code>isClosed</code>, not implemented.
     * 
     * @return a <code>boolean</code> value
     */
    public boolean isClosed()
    {
        return false;
    }

    /**
     * Method <code>intersect</code> - append all intersections between set
     * and the children of this composite to the "results" list argument. All
     * edge and loop IndexHits that get added to results refer to the edge and
     * loop indexes within each child, so the indexes must be incremented
     * accordingly.
     * 
     * @param seg0
     *            a <code>PAN_CtlPoint</code> value
     * @param seg1
     *            a <code>PAN_CtlPoint</code> value
     * @param tol
     *            a <code>double</code> value
     * @param results
     *            a <code>List</code> value
     * @param sd
     *            a <code>TextRenderStyle</code> value
     * @return a <code>boolean</code> value
     */
    public boolean intersect(PAN_CtlPoint seg0, PAN_CtlPoint seg1, double tol,
            List results, TextRenderStyle sd)
    {
        int edgeOffset, loopOffset;
        edgeOffset = loopOffset = 0;

        // Each child's hits come back with local indexes, so the counts of earlier children are
        // added before the hits are passed on. The offsets are increased only after that child's
        // hits have been processed.
        for (int i = 0; i < children.length; i++)
        {
            SectionResult child = children[i];
            if (child != null)
            {
                ArrayList childResults = new ArrayList();
                child.intersect(seg0, seg1, tol, childResults, sd);
                final Iterator iter = childResults.iterator();
                while (iter.hasNext())
                {
                    IntersectionHit tmpHit = (IntersectionHit)iter.next();
                    switch (tmpHit.getType())
                    {
                        // An edge-index hit is shifted by edgeOffset and a loop-index hit by
                        // loopOffset.
                        case TYPE_EDGE_INDEX:
                            tmpHit.setIndex(tmpHit.getIndex() + edgeOffset);
                            break;

                        case TYPE_LOOP_INDEX:
                            tmpHit.setIndex(tmpHit.getIndex() + loopOffset);
                            break;

                        default:
                    }
                    results.add(tmpHit);
                }
                // increment the offset by the child
                edgeOffset += child.getEdgeCount();
                loopOffset += child.getLoopCount();
            }
        }
        return true;
    }

    /**
     * Method <code>getSubtype</code> returns a 0 for this composite class.
     * 
     * @return an <code>int</code> value
     */
    public int getSubtype()
    {
        return 0;
    }

    /**
     * Method <code>computeRange</code> returns the union of the ranges of
     * the child results.
     * 
     * @param buffer
     *            a <code>PAN_CtlRange</code> value
     * @return a <code>PAN_CtlRange</code> value
     */
    public PAN_CtlRange computeRange(PAN_CtlRange buffer)
    {
        // The first child range is used as the accumulator and extended by the later ranges. If no
        // child reports a range, the result is null.
        PAN_CtlRange range = null;

        for (int i = 0; i < children.length; i++)
        {
            if (children[i] != null)
            {
                PAN_CtlRange tmp = children[i].computeRange(null);
                if (tmp != null)
                {
                    if (range == null)
                    {
                        range = tmp;
                    }
                    else
                    {
                        range.add(tmp);
                    }
                }
            }
        }

        // When a buffer is given, it receives the union of the child ranges, which may be null.
        if (buffer != null)
        {
            buffer.setRange(range);
        }
        else
        {
            buffer = range;
        }

        return buffer;
    }

    /**
     * Method <code>hasNormals</code>, always false.
     * 
     * @return a <code>boolean</code> value
     */
    public boolean hasNormals()
    {
        return false;
    }

    /**
     * Method <code>hasProperties</code>, not implemented
     * 
     * @return false
     */
    public boolean hasProperties()
    {
        return false;
    }

    /**
     * Method <code>isValid</code>, not implemented.
     * 
     * @return a <code>boolean</code> value
     */
    public boolean isValid()
    {
        return false;
    }

    /**
     * Method <code>getMaxValue</code> returns the largest value of all
     * children.
     * 
     * @return a <code>long</code> value
     */
    public long getMaxValue()
    {
        long max = 0;

        for (int i = 0; i < children.length; i++)
        {
            if (children[i] != null)
            {
                max = Math.max(max, children[i].getMaxValue());
            }

        }
        return max;
    }

    /**
     * Method <code>dispose</code> dereferences the child results so they may
     * be garbage collected.
     */
    public void dispose()
    {
        for (int i = 0; i < children.length; i++)
        {
            if (children[i] != null)
            {
                children[i].dispose();
            }
        }
        // Child results are disposed before the array is dropped. After this call the composite
        // cannot be used.
        children = null;
    }

    /**
     * Retrieves the child results for this composite.
     * 
     * @return An array with each element being a child result of the
     *         composite.
     */
    public SectionResult[] getChildren()
    {
        return this.children;
    }

    /**
     * Method <code>getLoopCount</code> returns sum of edge loops for all
     * children.
     * 
     * @return a <code>int</code> value
     */
    public int getLoopCount()
    {
        int count = 0;
        for (int i = 0; i < children.length; i++)
        {
            if (children[i] != null)
            {
                count += children[i].getLoopCount();
            }
        }
        return count;
    }

    /**
     * Method <code>loopSuccession</code> returns an index iterator for
     * the loops of this result.
     * 
     * @return an <code>IndexSuccession</code> value
     */
    public IndexSuccession loopSuccession()
    {
        return Util.succession(1, getLoopCount());
    }

    /**
     * Method <code>setEdgePoints</code> - Sets up the points passed in as
     * PAN_CtlPoint args with the end point coordinates of the edge referenced
     * by edge_id
     * 
     * @param edge_id
     *            an <code>int</code> value
     * @param start
     *            a <code>PAN_CtlPoint</code> value
     * @param end
     *            a <code>PAN_CtlPoint</code> value
     */
    public void setEdgePoints(int edge_id, PAN_CtlPoint start, PAN_CtlPoint end)
    {
        // This locates the child by edge counts, as getEdgePoint does, and stops at the first
        // match.
        int count = 0;
        for (int i = 0; i < children.length; i++)
        {
            if (children[i] != null)
            {
                count += children[i].getEdgeCount();
                if (count >= edge_id)
                {
                    edge_id -= count - children[i].getEdgeCount();
                    // this guy
                    children[i].setEdgePoints(edge_id, start, end);
                    return;
                }
            }
        }
    }

    /**
     * Method <code>tesselate</code> returns tesselation of the composite
     * aggregated as a single MeshSolid.
     * 
     * @param xpos
     *            a <code>PAN_CtlPlane</code> value
     * @param tess
     *            a <code>Tesselator</code> value
     * @return a <code>MeshSolid</code> value
     */
    public MeshSolid tesselate(PAN_CtlPlane xpos, Tesselator tess)
    {
        ArrayList firsts = new ArrayList();
        for (int i = 0; i < children.length; i++)
        {
            // just lose it if null
            MeshSolid tmp = children[i] == null ? null : children[i].tesselate(xpos, tess);
            if (tmp != null)
            {
                firsts.add(tmp);
            }
        }

        MeshSolid[] cells = new MeshSolid[firsts.size()];
        firsts.toArray(cells);

        // The children's meshes are combined into one CompositeMeshElement with id -1. Children
        // that produced no mesh are left out.
        return new CompositeMeshElement(-1, cells);
    }

    /**
     * Method <code>findChildAt</code> finds and returns a specific child
     * result of this composite.
     * 
     * @param index
     *            an <code>int</code> value
     * @param type
     *            an <code>int</code> value
     * @return a <code>SectionResult</code> value
     */
    private SectionResult findChildAt(int index, int type)
    {
        int count = 0;
        for (int i = 0; i < children.length; i++)
        {
            SectionResult child = children[i];
            if (child != null)
            {
                // The index is 1-based and counted across children, for the given topology type.
                count += child.getTopology().getCount(type);
                if (count >= index)
                {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Method <code>indexOfChild</code> returns the sum of the counts of the
     * given type of all children before the specified child.
     * 
     * @param child_result
     *            a <code>SectionResult</code> value
     * @param type
     *            an <code>int</code> value
     * @return an <code>int</code> value
     */
    private int indexOfChild(SectionResult child_result, int type)
    {
        int count = 0;
        for (int i = 0; i < children.length; i++)
        {
            if (children[i] != null)
            {
                if (children[i] == child_result)
                {
                    return count;
                }
                count += children[i].getTopology().getCount(type);
            }
        }
        return count;
    }
}
