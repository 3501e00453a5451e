package com.melsanor.jvue3d;

import com.melsanor.core.PAN_CtlPoint;

/**
 * The shape, center and direction of a picked face.
 */
public interface VueFaceInfo
{
  public PAN_CtlPoint getCenter(PAN_CtlPoint pt);
  public PAN_CtlPoint getDirection(PAN_CtlPoint pt);
  public int getShape();
}
