package com.melsanor.jvue3d;

import com.melsanor.core.PAN_CtlPoint;

/**
 * The shape and points of a picked edge.
 */
public interface VueEdgeInfo
{
  public VueArcInfo getArcInfo();
  public PAN_CtlPoint getEndPoint(PAN_CtlPoint pt);
  public PAN_CtlPoint getMiddlePoint(PAN_CtlPoint pt);
  public int getShape();
  public PAN_CtlPoint getStartPoint(PAN_CtlPoint pt);
}
