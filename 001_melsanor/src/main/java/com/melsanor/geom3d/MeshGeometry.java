package com.melsanor.geom3d;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.pmi.PrimitiveFactory;
import com.melsanor.util.Enumerator;

import java.awt.Color;
import java.util.Enumeration;

/**
 * A <code>MeshGeometry</code> represents the geometry of a 3D tessellated
 * object.
 */
public interface MeshGeometry extends GeomEntity {
   /**
    * @return <code>true</code> once the geometry is loaded and its
    *         stream is set.
    */
   public boolean isGeometryLoaded();

   /**
    * Returns the color of this geometry.
    *
    * @return <code>Color</code> <i>null</i> if no color has been specified.
    */
   Color getColor();

   /**
    * Returns an iteration over the integer offsets of the
    * spanning indices.
    * @return an iteration over the offsets
    */
   Enumerator getIndices();

   /**
    * Returns the minimum point.
    *
    * @return PAN_CtlPoint minimum or null if no min corner is defined
    */
   PAN_CtlPoint getMinCorner();

   /**
    * Returns the maximum point.
    *
    * @return PAN_CtlPoint maximum or null if no max corner is defined.
    */
   PAN_CtlPoint getMaxCorner();

   /**
    * Returns the origin to be used
    * to compensate for large coordinates.
    *
    * @return PAN_CtlPoint origin
    */
   PAN_CtlPoint getOrigin();

   /**
    * Queries for the geometry index of a vertex by
    * the relative offset in the associated connectivity.
    *
    * @param offset offset into associated connectivity.
    * @return index of point in geometry, or <i>0</i>
    * if no such offset exists.
    */
   int pointIndex(int offset);

   /**
    * Provides the materials and attributes to this
    * tessellated object.
    *
    * @param sink material/attribute collector
    */
   void attach(TessellationSink sink);

   /**
    * Returns the length associated with the specified slice.
    *
    * @param slice index of the slice
    * @return length
    */
   double getLength(int slice);

   /**
    * Returns the tessellated point associated with the specified slice.
    * If <i>out</i> is null a new PAN_CtlPoint object will be created.
    *
    * @param slice index of the slice
    * @param out if not null a reference to this PAN_CtlPoint will be returned.
    * @return specified PAN_CtlPoint, out if not null
    */
   PAN_CtlPoint getStartPoint(int slice, PAN_CtlPoint out);

   /**
    * Returns the tessellated point associated with the specified position.
    * If <i>out</i> is null a new PAN_CtlPoint object will be created.
    *
    * @param position position of the point
    * @param out if not null a reference to this PAN_CtlPoint will be returned.
    * @return specified PAN_CtlPoint, out if not null
    */
   PAN_CtlPoint getPointAt(int position, PAN_CtlPoint out);

   /**
    * Generates a traversal of the primitive parts of this object,
    * optionally filtered by some criteria.
    *
    * @param stack if not null, a processing stack to apply to the traversal
    * @param filter if not null, a criteria to apply to the traversal
    * @return a possible empty Enumeration
    */
   Enumeration enumerateParts(PrimitiveFactory stack, EntityFilter2 filter);

   /**
    * Obtains the attribute-based object identified by the
    * specified binding.
    *
    * @param bindings value describing the aspect to obtain
    * @param instance the instance number of the attribute
    * @return <code>Object</code> that is bound to the specified expression,
    * or <i>null</i> if no match is found
    */
   Object lookup(Object bindings, int instance);

   /**
    * Creates a PAN_CtlRange for this <code>MeshGeometry</code>
    * that is limited to a specified PAN_CtlRange.
    *
    * @param limit  PAN_CtlRange of maximum result
    * @param out    pick context
    * @param context flag
    * @return <code>PAN_CtlRange</code> of this geometry
    */
   PAN_CtlRange clipRange(PAN_CtlRange limit, PickContext out, boolean context);

   /**
    * Returns a flag indicating if this tessellated object
    * <b>contains</b> the space defined by the specified PickContext.
    *
    * @param coordinate specification of the space
    * @return true if the space is contained
    */
   public boolean contains(PickContext coordinate);

   /**
    * Returns a flag indicating if this tessellated object
    * <b>intersects</b> the space defined by the specified PickContext.
    *
    * @param coordinate specification of the space
    * @return true if the space is intersected
    */
   public boolean intersects(PickContext coordinate);

   /**
    * Returns a flag indicating if this tessellated object
    * <b>is bounded</b> by the space defined by the specified PickContext.
    *
    * @param coordinate specification of the space
    * @return true if this object is inside the space
    */
   public boolean isInside(PickContext coordinate);

   /**
    * An Enumeration over the edges.
    * @return possibly null set of edges
    */
   public Enumeration enumerateEdges();

   /**
    * An Enumeration over one of a number of loops.
    *
    * @param ring which loop to iterate
    * @return possibly null set of offsets
    */
   public Enumeration enumerateRing(int ring);

   /**
    * Returns an iteration over a set of independent subsets. Each subset
    * is an iteration over spanning indices.
    * @param nRefs list of index references into the indices
    * @return an iteration of iterations of loop offsets
    */
   Enumeration enumerateByIds(int[] nRefs);

   /**
    * Returns an iteration over a subset. The subset
    * is an iteration over spanning indices.
    * @param first first referenced element
    * @param nRefs index references into the indices
    * @return an iteration of offsets
    */
   Enumeration enumerateSubset(int first, int[] nRefs);

   /**
    * Returns an iteration over the individual polygons. Each polygon is an
    * iteration over spanning indices.
    *
    * @return an iteration over iterations of offsets
    */
   Enumeration enumerateAll();
}
