/*
 * Yields the given point once; nextElement never throws and keeps returning that point after done
 * is set.
 */
package com.melsanor.geom3d.pmi;

import com.melsanor.core.PAN_CtlPoint;

import java.util.Enumeration;

class SinglePointEnumeration implements Enumeration {
  private final PmiEntity owner;
  private final PAN_CtlPoint point;
  /**
   * Set by the first nextElement and never cleared.
   */
  boolean done;

  SinglePointEnumeration(PmiEntity owner, PAN_CtlPoint point)
  {
    this.owner = owner;
    this.point = point;
    done = false;
  }

  public boolean hasMoreElements()
  {
    return !done;
  }

  public Object nextElement()
  {
    done = true;
    return point;
  }
}
