/*
 * Flattens a primitive enumeration into points. A type 12 primitive yields each entry of its point
 * list in turn, and any other primitive yields its start and then its end. pending marks that the
 * current primitive still has points left, so the source is only advanced once it is used up.
 */
package com.melsanor.geom3d.pmi;

import com.melsanor.core.PAN_CtlPoint;

import java.util.Enumeration;
import java.util.NoSuchElementException;

class PrimitivePointEnumeration implements Enumeration {
  private int index;
  private final PmiEntity owner;
  private final Enumeration source;
  private PAN_CtlPoint point;
  private boolean pending;

  PrimitivePointEnumeration(PmiEntity owner, Enumeration source)
  {
    this.owner = owner;
    this.source = source;
    index = 0;
    point = new PAN_CtlPoint();
    pending = false;
  }

  public boolean hasMoreElements()
  {
    return (pending || source.hasMoreElements());
  }

  public Object nextElement()
    throws NoSuchElementException
  {
    if (!hasMoreElements())
    {
      throw new NoSuchElementException("Out of enumeration scoop");
    }
    if (!pending)
    {
      source.nextElement();
      // index counts the points already taken from the current primitive.
      index = 0;
      pending = true;
    }
    // type 12 carries its own point list
    if (PmiEntity.getCurrentPrimitive(owner).getType() == 12)
    {
      PAN_CtlPoint[] intermediates = PmiEntity.getCurrentPrimitive(owner).getPoints();
      // The point is copied into the one field, so a caller keeping a returned point sees it
      // change on the next call.
      point.setPoint(intermediates[index++]);
      pending = (index < intermediates.length);
    }
    else
    {
      if (index++ == 0)
      {
        point = PmiEntity.firstPointOf(owner, point);
      }
      else
      {
        point = PmiEntity.secondPointOf(owner, point);
        pending = false;
      }
    }
    return point;
  }
}
