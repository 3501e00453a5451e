/*
 * Turns a primitive enumeration into a chain of points, emitting each primitive's start and then
 * its end, but dropping a start that equals the previous primitive's end. The source element
 * itself is discarded; the points come from the owner's current primitive.
 */
package com.melsanor.geom3d.pmi;

import com.melsanor.core.PAN_CtlPoint;

import java.util.Enumeration;
import java.util.NoSuchElementException;

class PairPointEnumeration implements Enumeration {
  private final PmiEntity owner;
  private final Enumeration source;
  private PAN_CtlPoint currentPoint;
  private PAN_CtlPoint previousPoint;
  private boolean duplicate;

  PairPointEnumeration(PmiEntity owner, Enumeration source)
  {
    this.owner = owner;
    this.source = source;
    currentPoint = previousPoint = null;
    duplicate = false;
  }

  public boolean hasMoreElements()
  {
    return (duplicate || source.hasMoreElements());
  }

  public Object nextElement()
    throws NoSuchElementException
  {
    if (!hasMoreElements())
    {
      throw new NoSuchElementException("Out of enumeration scoop");
    }
    if (!duplicate)
    {
      source.nextElement();
      currentPoint = PmiEntity.firstPointOf(owner, currentPoint);
      // Example: segments A→B then B→C give A, B, C. On the third call C's start equals the stored
      // B, so duplicate is set, the repeated B is skipped and C is emitted.
      duplicate = (previousPoint != null &&
          currentPoint.equals(previousPoint));
      previousPoint = PmiEntity.secondPointOf(owner, previousPoint);
    }
    PAN_CtlPoint result = (duplicate && previousPoint != null)
        ? previousPoint : currentPoint;
    duplicate = !duplicate && (previousPoint != null);
    return result;
  }
}
