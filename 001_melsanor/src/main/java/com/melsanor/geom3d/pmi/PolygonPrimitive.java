/*
 * Reads a point count and that many points into a PAN_CtlPolygon, growing its capacity as reading
 * proceeds, and exposes the polygon through getPolygon; the generic point, parameter and length
 * queries report nothing.
 */
package com.melsanor.geom3d.pmi;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.io.ConvertedInputStream;

import java.io.IOException;

public class PolygonPrimitive extends Primitive
{
  private PAN_CtlPolygon polygon = null;

  public PolygonPrimitive() {
    this.polygon = null;
  }

  public PolygonPrimitive(PolygonPrimitive source) {
    super(source);
    if (source.polygon != null)
      this.polygon = new PAN_CtlPolygon(source.polygon);
  }

  public Primitive copy()
  {
    return new PolygonPrimitive(this);
  }

  public boolean read(ConvertedInputStream stream)
    throws IOException
  {
    if (!super.read(stream)) {
      return false;
    }
    int sz = stream.readInt();

    // A count of zero or less leaves the polygon and its npoints as they were, null if never read.
    if (sz > 0) {
      // Capacity grows with the points actually read rather than the declared count
      if (this.polygon == null)
        this.polygon = new PAN_CtlPolygon(Math.min(sz, 16));
      PAN_CtlPolygon p = this.polygon;
      for (int i = 0; i < sz; i++) {
        if (p.points == null || i >= p.points.length) {
          int current = (p.points == null) ? 0 : p.points.length;
          // Capacity doubles while the current size is at most half the count, then jumps to the
          // count; e.g. with 100 points and arrays sized as requested, 16 grows to 32 and 64 and
          // then to 100. If the computed size would not reach index i, the full count is used.
          int grow = (current > 0 && current <= sz / 2) ? current * 2 : Math.min(sz, Math.max(current * 2, 16));
          if (grow <= i) {
            grow = sz;
          }
          p.ensureCapacity(grow);
        }
        p.points[i] = stream.readPoint(this.polygon.points[i]);
      }
      p.npoints = sz;
    }
    return true;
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
    return 9;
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
  public PAN_CtlPolygon getPolygon() {
    return this.polygon;
  }
}
