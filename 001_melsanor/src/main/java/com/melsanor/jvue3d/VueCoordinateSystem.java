package com.melsanor.jvue3d;

import com.melsanor.core.CoordinateSystem;
import java.util.Enumeration;

/**
 * The coordinate systems of a 3D model and the active one.
 */
public interface VueCoordinateSystem
{
  public void add(CoordinateSystem cs);
  public void clear();
  public CoordinateSystem get(int csysId);
  public Enumeration get();
  public CoordinateSystem getActiveSystem();
  public CoordinateSystem remove(int csysId);
  /**
   * The active system is given by id, the same kind of id that get(int), remove and
   * setActiveSystem take.
   */
  public void set(CoordinateSystem[] coordSystems, int activeSystemID);
  public void setActiveSystem(int csysId);
}
