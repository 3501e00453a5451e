/*
 * Keeps a chain of tile models that acts as a product of geometries. Each node holds its own
 * TileDef copy and, through next, its own copy of the following node. Counts multiply along the
 * chain, a flat point index is split into one index per level, and the points are combined by
 * translation. The hasNext flag, not whether next is null, decides whether the chain goes on, so
 * setNext and readFrom can reuse an existing next node instead of allocating one. Streaming writes
 * each node's model and then a one-byte continuation flag, depth first.
 */
package com.melsanor.cmf.displaylist;

import com.melsanor.cmf.model.TileDef;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.io.Streamable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

class LinkedGeometry
  implements Streamable
{
  private TileDef model = new TileDef();
  
  private LinkedGeometry next = null;
  
  private boolean hasNext = false;
  
  LinkedGeometry() {}
  
  LinkedGeometry(TileDef model)
  {
    setModel(model);
  }
  
  final void copyFrom(LinkedGeometry other)
  {
    this.model.copyFrom(other.model);
    setNext(other.next);
    this.hasNext = other.hasNext;
  }
  
  final void setModel(TileDef model)
  {
    this.model.copyFrom(model);
    // Replacing the model cuts the chain. An existing next node stays allocated for reuse by
    // setNext or readFrom, but it is no longer reached.
    this.hasNext = false;
  }
  
  final TileDef getModel()
  {
    return this.model;
  }
  
  final LinkedGeometry getNext()
  {
    if (this.hasNext) {
      return this.next;
    }
    return null;
  }
  
  public void writeTo(DataOutput output)
    throws IOException
  {
    this.model.writeTo(output);
    output.writeByte(this.hasNext ? 1 : 0);
    if (this.hasNext) {
      this.next.writeTo(output);
    }
  }
  
  public void readFrom(DataInput input)
    throws IOException
  {
    this.model.readFrom(input);
    this.hasNext = (input.readByte() == 1);
    if (this.hasNext)
    {
      if (this.next == null) {
        this.next = new LinkedGeometry();
      }
      this.next.readFrom(input);
    }
  }
  
  static final int getNoIndex()
  {
    return -1;
  }
  
  final void transform(Transform2D transform)
  {
    this.model.transform(transform);
    if (this.hasNext) {
      this.next.transform(transform);
    }
  }
  
  final void setNext(LinkedGeometry geometry)
  {
    if (geometry == null)
    {
      this.hasNext = false;
    }
    else
    {
      if (this.next == null) {
        this.next = new LinkedGeometry();
      }
      this.next.copyFrom(geometry);
      this.hasNext = true;
    }
  }
  
  final int getCount()
  {
    int count = this.model.getCount();
    if (this.hasNext) {
      count *= this.next.getCount();
    }
    return count;
  }
  
  final PAN_CtlPoint getPoint(int index)
  {
    if (this.hasNext)
    {
      int nextCount = this.next.getCount();
      int outer = index / nextCount;
      // This is a mixed-radix split: with 3 points here and 4 in the rest of the chain, index 7
      // gives outer 1 and inner 3, so point 1 of this model is translated by point 3 of the rest.
      int inner = index - outer * nextCount;
      PAN_CtlPoint point = this.model.getPoint(outer);
      point.translate(this.next.getPoint(inner));
      return point;
    }
    return this.model.getPoint(index);
  }
  
  final PAN_CtlRange getRange(PAN_CtlRange range)
  {
    if (this.hasNext) {
      // The range from the rest of the chain is handed to this model's getRange, so the deepest
      // node is applied first.
      return this.model.getRange(this.next.getRange(range));
    }
    return this.model.getRange(range);
  }
}
