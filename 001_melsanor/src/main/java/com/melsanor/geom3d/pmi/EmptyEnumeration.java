/*
 * Enumeration with no elements: hasMoreElements is always false and nextElement always throws
 * NoSuchElementException.
 */
package com.melsanor.geom3d.pmi;

import java.util.Enumeration;
import java.util.NoSuchElementException;

class EmptyEnumeration implements Enumeration {

  public boolean hasMoreElements()
  {
    return false;
  }

  public Object nextElement()
    throws NoSuchElementException
  {
    throw new NoSuchElementException("Out of enumeration scoop");
  }

}
