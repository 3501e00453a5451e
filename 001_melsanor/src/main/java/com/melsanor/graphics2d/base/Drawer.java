package com.melsanor.graphics2d.base;

/**
 * Draws the lines and boxes TextRenderer uses for underlines and tiny text, in user space.
 */
public interface Drawer
{
  public void fillRect(double x, double y, double width, double height);

  /**
   * Endpoints are in user space; the implementation maps them to the device.
   */
  public void drawLine(double x1, double y1, double x2, double y2);
}
