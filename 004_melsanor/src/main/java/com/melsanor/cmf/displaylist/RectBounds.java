/*
 * Copies a rectangle into four doubles plus an empty flag that stands for null, and streams them.
 */
package com.melsanor.cmf.displaylist;

import com.melsanor.core.PAN_Rectangle;
import com.melsanor.io.Storable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** 
 * Storable copy of a rectangle that may also be empty.
 **/

class RectBounds implements Storable {

  private double x, y, w, h;
  private boolean empty=false;
  public RectBounds() { }

  public final void setFrom(PAN_Rectangle aRect) {
    // A null rectangle only sets empty; the old coordinates stay in place and are still written.
    if (aRect==null) {
      empty=true;
    } else { 
      x=aRect.getX();   y=aRect.getY();
      w=aRect.getWidth();  h=aRect.getHeight();
      empty=false;
    }
  }

  public final PAN_Rectangle getRect(PAN_Rectangle tempRect) {
    // When empty, returns null and leaves tempRect untouched; otherwise it fills tempRect and
    // returns it.
    if (empty) return null;
    tempRect.setRectangle(x,y,w,h);
    return tempRect;
  } 

  public final static int getSize() { // size of the stored byte stream.
    // 33 bytes in total, since writeDouble writes eight bytes and writeBoolean writes one.
    return 4*8+1;   // 4 doubles plus 1 for empty
  }
  // store/retrieve record
  public final void write(DataOutput out) throws IOException {
    out.writeDouble(x);out.writeDouble(y);
    out.writeDouble(w);out.writeDouble(h);
    out.writeBoolean(empty);
  }
  public final void read(DataInput in) throws IOException {
    x=in.readDouble();y=in.readDouble();
    w=in.readDouble();h=in.readDouble();
    empty=in.readBoolean();
  }
}
