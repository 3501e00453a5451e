package com.melsanor.jvue3d;

import com.melsanor.core.PAN_CtlPoint;

/**
 * The light sources of a 3D model: per source on/off, position and colors (sRGB ints), and the ambient level.
 */
public interface VueLighting
{
  public void enable(int source, boolean enabled);
  public double getAmbientLight();
  public int getColor(int source);
  public int getMaxSources();
  public PAN_CtlPoint getPosition(int source, PAN_CtlPoint retVal);
  public int getSpecularColor(int source);
  public boolean isEnabled(int source);
  public void restoreDefaults();
  public void setAmbientLight(double val);
  public void setColor(int source, int sRgbColor);
  public void setPosition(int source, PAN_CtlPoint position);
  public void setSpecularColor(int source, int sRgbSpecularColor);
}
