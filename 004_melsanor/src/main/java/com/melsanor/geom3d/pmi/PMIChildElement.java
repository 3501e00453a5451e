/*
 * Element holding at most one nested element, which is read from the stream and copied with its
 * owner. It reports type 10, no points, indices, paths or anchors, and no geometry, and it sends
 * visitors to visitChild.
 */
package com.melsanor.geom3d.pmi;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.io.ConvertedInputStream;

import java.io.IOException;

public class PMIChildElement extends PMIElement {
  private PMIElement child;

  public PMIChildElement() {
    this.child = null;
  }

  public PMIChildElement(PMIChildElement other) {
    super(other);

    this.child = other.child != null ? other.child.copy() : null;
  }

  @Override
  public PMIElement copy()
  {
    return new PMIChildElement(this);
  }

  @Override
  public boolean read(ConvertedInputStream input)
    throws IOException
  {
    boolean result = super.read(input);

    if (!(result)) {
      return false;
    }
    boolean childRead = true;
    // After the base fields, an int flag of 1 means a child follows as a kind number plus its own
    // data. Any other flag leaves child null and succeeds, while an unknown kind or a failed child
    // read returns false.
    int k = input.readInt();

    if (k == 1) {
      int childKind = input.readInt();
      this.child = PrimitiveFactory.create(childKind);
      if (this.child != null)
        childRead = this.child.read(input);
      else {
        childRead = false;
      }
    }
    return childRead;
  }
  @Override
  public int getPathCount() {
    return 0;
  }

  @Override
  public int getAnchorCount()
  {
    return 0;
  }

  @Override
  public int getType()
  {
    return 10;
  }

  @Override
  public PAN_CtlPoint[] getPoints()
  {
    return new PAN_CtlPoint[0];
  }

  @Override
  public int[] getIndices()
  {
    return new int[0];
  }

  @Override
  public double getValue() {
    return 0.0D;
  }
  @Override
  public void accept(PMIVisitor v) {
    v.visitChild(this);
  }

  @Override
  public boolean hasGeometry() {
    return false;
  }

  public PMIElement getChild() {
    return this.child;
  }
}
