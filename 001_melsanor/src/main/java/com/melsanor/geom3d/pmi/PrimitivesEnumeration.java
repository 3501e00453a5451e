/*
 * Loads the owner's primitives one by one in index order from zero up to count, through
 * PmiEntity.loadPrimitive with the filter, and records each one kept as the owner's current
 * primitive.
 */
package com.melsanor.geom3d.pmi;

import com.melsanor.geom3d.EntityFilter2;
import com.melsanor.util.Messages;

import java.util.Enumeration;
import java.util.NoSuchElementException;

class PrimitivesEnumeration
  implements Enumeration
{
  private PrimitiveFactory primitiveSource;
  private EntityFilter2 filter;
  private int position;
  private final int count;
  private final PmiEntity owner;

  public PrimitivesEnumeration(PmiEntity owner, PrimitiveFactory primitiveSource, int count, EntityFilter2 filter)
  {
    this.owner = owner;
    this.position = 0;
    this.primitiveSource = primitiveSource;
    this.count = count;
    this.filter = filter;
  }

  public boolean hasMoreElements()
  {
    // A count of zero or less yields no elements.
    return (this.count > 0) && (this.position < this.count);
  }

  public Object nextElement() throws NoSuchElementException {
    if (!hasMoreElements()) {
      throw new NoSuchElementException("Out of enumeration scoop");
    }

    // An element can be null and the position still advances past it, so callers must skip nulls
    // rather than treat them as the end; a nulled primitive never becomes current.
    Primitive p = null;
    if (this.position < this.count)
    {
      long pos = 0L;

      p = PmiEntity.loadPrimitive(this.owner, this.position, this.primitiveSource, pos, false, this.filter);
      this.position += 1;

      if (p != null) {
        // Primitives rejected by the filter are reported as null
        if ((this.filter != null) && (p.getId() == -2147483648))
          p = null;
      }
      else {
        Messages.error("Unknown primitive in JVuePMI.PrimitivesEnumeration.nextElement");
      }
      if (p != null) {
        PmiEntity.setCurrentPrimitive(this.owner, p);
      }
    }
    return p;
  }
}
