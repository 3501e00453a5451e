/*
 * Yields line segments over the vertices of successive primitives, each element a two-point array
 * of the previous and current vertex fetched from the owner by index. When the current vertex run
 * ends or the owner's hasValue check fails, it advances the source enumeration, discarding its
 * elements, and asks the owner afresh for its current primitive's type and vertices.
 */
package com.melsanor.geom3d.pmi;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.util.Enumerator;

import java.util.Enumeration;
import java.util.NoSuchElementException;

class PointScoopEnumeration 
  implements Enumeration
{
  private Enumeration initialEnumeration;
  private Enumerator scoopEnumerator;
  private int currentIndex;
  private PAN_CtlPoint[] points;
  private final Enumeration sourceEnumeration;
  private final Enumerator initialScoops;
  private final int[] indices;
  private final PmiEntity owner;

  PointScoopEnumeration(PmiEntity owner, Enumeration sourceEnumeration, Enumerator initialScoops, int[] indices)
  {
    this.owner = owner;
    this.sourceEnumeration = sourceEnumeration;
    this.initialScoops = initialScoops;
    this.indices = indices;

    this.initialEnumeration = this.sourceEnumeration;
    this.scoopEnumerator = this.initialScoops;
    // The first vertex is taken at once, so initialScoops must hold at least one index.
    this.currentIndex = this.scoopEnumerator.next();
    this.points = new PAN_CtlPoint[] { new PAN_CtlPoint(), owner.getPoint(this.currentIndex, null) };
  }

  public boolean hasMoreElements()
  {
    if ((PmiEntity.hasValue(this.owner, PmiEntity.getCurrentPrimitive(this.owner).getType(), this.indices)) && (this.scoopEnumerator.hasNext())) {
      return true;
    }
    // Advance the source until a matching primitive with remaining vertices is found
    while ((!this.scoopEnumerator.hasNext()) || (!PmiEntity.hasValue(this.owner, PmiEntity.getCurrentPrimitive(this.owner).getType(), this.indices))) {
      if (!this.initialEnumeration.hasMoreElements()) {
        return false;
      }
      this.initialEnumeration.nextElement();
      this.scoopEnumerator = this.owner.getVertices();
    }
    this.currentIndex = this.scoopEnumerator.next();
    this.points[1] = this.owner.getPoint(this.currentIndex, this.points[1]);
    return true;
  }

  public Object nextElement()  throws NoSuchElementException {
    if (!hasMoreElements()) {
      throw new NoSuchElementException("Out of enumeration scoop");
    }

    // The same array is returned on every call, so callers must copy the points before calling
    // again.
    this.points[0].setPoint(this.points[1]);
    this.currentIndex = this.scoopEnumerator.next();
    this.points[1] = this.owner.getPoint(this.currentIndex, this.points[1]);
    return this.points;
  }
}
