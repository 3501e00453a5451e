/*
 * Decodes a rounded-rectangle record into a normalized frame with corner arc sizes, which visitors
 * read through the getter and which can be copied into a plain rectangle buffer.
 */
package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_RoundRectangle;

import java.io.DataInput;
import java.io.IOException;

public class RoundRectangleRecord extends WmfRecord {

  protected PAN_RoundRectangle roundRectangle = new PAN_RoundRectangle();

  public RoundRectangleRecord() {
    super();
    this.setName("RoundRectangle");
  }

  @Override
  public void readData(DataInput in, RecordHeader recordHeader) throws IOException {
    // Values arrive reversed: arc height, arc width, then the second corner's y and x before the
    // first's.
    short arcY = in.readShort();
    short arcX = in.readShort();
    short y1 = in.readShort();
    short x1 = in.readShort();
    short y0 = in.readShort();
    short x0 = in.readShort();
    // Corners may come in any order, so the frame uses the smaller coordinates and absolute
    // extents; x0=10, x1=4 gives x=4, w=6.
    int x = Math.min(x0, x1);
    int y = Math.min(y0, y1);
    int w = Math.abs(x1 - x0);
    int h = Math.abs(y1 - y0);
    roundRectangle.setRoundRectangle(x, y, w, h, arcX, arcY);
  }

  @Override
  public void accept(WmfRecordVisitor visitor) throws IOException, InterruptedException {
    visitor.visit(this);
  }

  public PAN_RoundRectangle getRoundRectangle() {
    return roundRectangle;
  }
  
  @Override
  public PAN_Rectangle toRectangle (PAN_Rectangle buffer) {
    PAN_RoundRectangle rr = roundRectangle;
    buffer.setFrame(rr.getX(), rr.getY(), rr.getWidth(), rr.getHeight());
    return buffer;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(super.toString());
    sb.append("WMFRoundRectangle: (x,y)=(" + roundRectangle.getX() + "," + roundRectangle.getY() + ") ");
    sb.append("w=" + roundRectangle.getWidth() + ",h=" + roundRectangle.getHeight() + ", ");
    sb.append("arcW=" + roundRectangle.getArcWidth() + ", arcH=" + roundRectangle.getArcHeight());
    return sb.toString();
  }

}
