/*
 * Holds one drawing-state entry (an index, a ContextSettings and a Transform2D) and serialises it
 * to a fixed-size binary record. write and read handle the fields in the same order, and
 * getSerializedSize has to match that layout. The getters return the held objects themselves, and
 * read fills the current settings and transform in place.
 */
package com.melsanor.cmf.displaylist;

import com.melsanor.graphics2d.Transform2D;
import com.melsanor.io.DataSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

class ContextState
  implements DataSerializable
{
  /**
   * -1 until an index is assigned.
   */
  private int index = -1;
  private ContextSettings settings = new ContextSettings();
  private Transform2D transform = new Transform2D();
  
  final int getIndex()
  {
    return index;
  }
  
  final void setIndex(int paramInt)
  {
    index = paramInt;
  }
  
  final ContextSettings getSettings()
  {
    return settings;
  }
  
  final void setSettings(ContextSettings paramContextSettings)
  {
    settings = paramContextSettings;
  }
  
  final Transform2D getTransform()
  {
    return transform;
  }
  
  final void setTransform(Transform2D paramTransform2D)
  {
    transform = paramTransform2D;
  }
  
  public final void write(DataOutput paramDataOutput)
    throws IOException
  {
    paramDataOutput.writeInt(index);
    settings.write(paramDataOutput);
    paramDataOutput.writeDouble(transform.getM11());
    paramDataOutput.writeDouble(transform.getM12());
    paramDataOutput.writeDouble(transform.getM21());
    paramDataOutput.writeDouble(transform.getM22());
    paramDataOutput.writeDouble(transform.getXOffset());
    paramDataOutput.writeDouble(transform.getYOffset());
  }
  
  public final void read(DataInput paramDataInput)
    throws IOException
  {
    index = paramDataInput.readInt();
    settings.read(paramDataInput);
    // Java evaluates arguments left to right, so the four matrix values are read in the order
    // write emitted them.
    transform.setMatrix(paramDataInput.readDouble(), paramDataInput.readDouble(), paramDataInput.readDouble(), 
      paramDataInput.readDouble());
    transform.setOffset(paramDataInput.readDouble(), paramDataInput.readDouble());
  }
  
  // int index + settings + six doubles of the transform
  public static final int getSerializedSize()
  {
    return 4 + ContextSettings.getSerializedSize() + 48;
  }
}
