/*
 * Markup action for note entities that starts inactive. It accepts an entity only when the entity
 * is non-null, its class name does not end in MarkupTextBox, and isNestable allows it.
 */
package com.melsanor.mrkaction;

import com.melsanor.markupbean.MarkupEntity;

public class MrkActionNote extends AbstractMarkupAction
{
  public MrkActionNote()
  {
    super("ENTITIES_NOTE");
    setActive(false);
    setEntityClassName("com.melsanor.markupbean.MarkupNote");
  }

  protected boolean acceptsEntity(MarkupEntity paramMarkupEntity)
  {
    return (paramMarkupEntity != null) && (!paramMarkupEntity.getClass().getName().endsWith("MarkupTextBox")) && (isNestable(paramMarkupEntity));
  }
}
