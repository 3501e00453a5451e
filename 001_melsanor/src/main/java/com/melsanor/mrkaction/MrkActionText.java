/*
 * Markup action for text box entities that starts inactive. acceptsEntity always returns false, so
 * no entity is accepted.
 */
package com.melsanor.mrkaction;

import com.melsanor.markupbean.MarkupEntity;

public class MrkActionText extends AbstractMarkupAction
{
  public MrkActionText()
  {
    super("ENTITIES_TEXT");
    setActive(false);
    setEntityClassName("com.melsanor.markupbean.MarkupTextBox");
  }

  protected boolean acceptsEntity(MarkupEntity paramMarkupEntity)
  {
    return false;
  }
}
