/*
 * Yields consecutive point pairs along one primitive, from index 0 through its point count, using
 * the primitive's pointAt, and only while the owner's hasValue check holds for the primitive's
 * type and the given indices.
 */
package com.melsanor.geom3d.pmi;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.util.Enumerator;
import com.melsanor.util.Util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

class SuccessionPointEnumeration
  implements Enumeration
{
  private Enumerator scoops;
  private int currentIndex;
  private PAN_CtlPoint[] points;
  private final Primitive primitive;
  private final int[] indices;
  private final PmiEntity owner;

  SuccessionPointEnumeration(PmiEntity owner, Primitive primitive, int[] indices)
  {
    this.owner = owner;
    this.primitive = primitive;
    this.indices = indices;

    this.scoops = Util.succession(0, this.primitive.getPointCount());
    this.currentIndex = (this.primitive.getPointCount() == 0 ? -1 : this.scoops.next());
    // The first point is loaded eagerly, so the first element pairs it with the point at the next
    // index.
    this.points = new PAN_CtlPoint[] { null, this.primitive.pointAt(this.currentIndex, null) };
  }

  public boolean hasMoreElements()
  {
    if (this.scoops.hasNext()) {
      if (PmiEntity.hasValue(this.owner, this.primitive.getType(), this.indices)) {
        return true;
      }
    }
    return false;
  }

  public Object nextElement() throws NoSuchElementException {
    if (!hasMoreElements()) {
      throw new NoSuchElementException("Out of enumeration scoop");
    }

    // points[0] is created on first use; the same array is returned on every call, so callers copy
    // before calling again.
    if (this.points[0] == null) {
      this.points[0] = new PAN_CtlPoint();
    }
    this.points[0].setPoint(this.points[1]);
    int i = this.scoops.next();
    this.points[1] = this.primitive.pointAt(i, this.points[1]);
    return this.points;
  }
}
