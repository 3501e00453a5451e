package com.melsanor.vuebean;

import java.awt.Component;

/**
 * This interface should be implemented by clients who wish to provide popup
 * menus for the VueBeans.
 */
public interface RMBTrigger
{

  /** generic context name. */
  String DEFAULT_CONTEXT = "";

  /**
   * Returns the number of menus available.
   *
   * @return the number of menus you will be using.
   */
  int getNumContexts();

  /**
   * Returns the context name for the given component.
   *
   * @param vc the component that you want a context for.
   * @return the named context.
   */
  String getContextName(Component vc);

  /**
   * Returns the menu associated to a context.
   *
   * @param index the context number.
   * @return the menu for the requested context.
   */
  Component getPopupComponent(int index);


}
