/*
 * Markup action for polyline entities that starts inactive.
 */
package com.melsanor.mrkaction;

public class MrkActionPolyLine extends AbstractMarkupAction
{
  public MrkActionPolyLine()
  {
    super("ENTITIES_POLYLINE");
    setActive(false);
    setEntityClassName("com.melsanor.markupbean.MarkupPolyline");
  }
}
