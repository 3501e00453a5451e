/*
 * Wraps an optional nested primitive read from the same stream: an int flag of 1 is followed by a
 * type code, which PrimitiveFactory turns into the child that then reads its own data. Generic
 * point, parameter and length queries report nothing; the child is reached through getChild.
 */
package com.melsanor.geom3d.pmi;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.io.ConvertedInputStream;

import java.io.IOException;

public class ReferencePrimitive extends Primitive
{
  private Primitive child = null;

  public ReferencePrimitive() {
    this.child = null;
  }

  public ReferencePrimitive(ReferencePrimitive source) {
    super(source);

    // Copying a source that has no child leaves this copy without a child.
    this.child = source.child != null ? source.child.copy() : null;
  }

  public Primitive copy()
  {
    return new ReferencePrimitive(this);
  }

  public boolean read(ConvertedInputStream stream)
    throws IOException
  {
    if (!super.read(stream)) {
      return false;
    }
    boolean b = true;
    // Any other flag value leaves the current child in place; an unknown type code makes read
    // return false.
    if (stream.readInt() == 1) {
      this.child = PrimitiveFactory.createPrimitive(stream.readInt());
      if (this.child != null)
        b = this.child.read(stream);
      else {
        b = false;
      }
    }
    return b;
  }

  public int getParamCount() {
    return 0;
  }

  public int getPointCount()
  {
    return 0;
  }

  public int getType()
  {
    return 10;
  }
  public PAN_CtlPoint[] getPoints() {
    return new PAN_CtlPoint[0];
  }
  public int[] getParamIndices() {
    return new int[0];
  }
  public double getLength() {
    return 0.0D;
  }
  public void accept(PrimitiveVisitor v) {
    v.visit(this);
  }
  public boolean isSolid() {
    return false;
  }

  public Primitive getChild() {
    return this.child;
  }
}
