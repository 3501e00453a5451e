/*
 * Markup action for polygon entities; unlike the polyline action, it starts active.
 */
package com.melsanor.mrkaction;

public class MrkActionPolygon extends AbstractMarkupAction
{
  public MrkActionPolygon()
  {
    super("ENTITIES_POLYGON");
    setActive(true);
    setEntityClassName("com.melsanor.markupbean.MarkupPolygon");
  }
}
