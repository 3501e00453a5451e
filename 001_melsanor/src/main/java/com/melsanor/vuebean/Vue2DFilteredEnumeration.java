/*
 * Joins, in the order of the ids, the entities that the controller returns for each page id
 * together with the stored name. hasMoreElements loads one element ahead into current, and
 * nextElement returns it and clears it.
 */
package com.melsanor.vuebean;

import java.util.Enumeration;

/**
 * Enumeration chaining the entities found for each of the given ids and a name.
 */
class Vue2DFilteredEnumeration implements Enumeration
{
  private Object current;
  private int index;
  private Enumeration entities;
  private final int[] controllerIds;
  private final String name;
  private final Vue2DController controller;

  Vue2DFilteredEnumeration(final Vue2DController controller
                          ,final int[] controllerIds
                          ,final String name
                          )
  {
    this.controller = controller;
    this.controllerIds = controllerIds;
    this.name = name;
    this.current = null;
    this.index = 0;
    this.entities = null;
  }

  public boolean hasMoreElements()
  {
    while (this.current == null)
    {
      // Opens the next page's enumeration; a page whose lookup returns null is skipped.
      while ((this.entities == null) && (this.index < this.controllerIds.length))
      {
        final int id = this.controllerIds[this.index++];

        this.entities = this.controller.getEntitiesOnPage(id, this.name);
      }
      // No id is left and no enumeration is open, so iteration ends.
      if (this.entities == null)
        break;

      if (this.entities.hasMoreElements())
      {
        this.current = this.entities.nextElement();
        continue;
      }
      // This page is exhausted; clearing it lets the next pass move on to the following id.
      this.entities = null;
    }

    return (this.current != null);
  }

  @Override
  public Object nextElement()
  {
    // Without a prior successful hasMoreElements call this returns null.
    final Object result = this.current;
    this.current = null;
    return result;
  }
}
