/*
 * Joins the entity definitions of the page models for the given ids into one enumeration, in the
 * order of the ids. hasMoreElements fetches one element ahead into current, and nextElement hands
 * it out and clears it. For example, with ids {3, 7}, where page 3 has no definitions and page 7
 * has two, two elements are returned.
 */
package com.melsanor.vuebean;

import com.melsanor.jvue2d.Vue2DEntityDefinition;

import java.util.Enumeration;

/**
 * Enumeration iterating over 2D entity definitions.
 */
class Vue2DEntityDefinitionEnumeration implements Enumeration
{
  private Object current;
  private int index;
  private Enumeration entityDefinitions;
  private final int[] controllerIds;
  private final Vue2DController controller;

  Vue2DEntityDefinitionEnumeration(final Vue2DController controller
                                  ,final int[] controllerIds
                                  )
  {
    this.controller = controller;
    this.controllerIds = controllerIds;
    this.current = null;
    this.index = 0;
    this.entityDefinitions = null;
  }

  public boolean hasMoreElements()
  {
    // Repeats until an element is held or every id has been used.
    while (this.current == null)
    {
      // Moves on to the next id while no page enumeration is open; a page that returns null is
      // skipped.
      while ((this.entityDefinitions == null) && (this.index < this.controllerIds.length))
      {
        final int id = this.controllerIds[this.index++];

        this.entityDefinitions = this.controller.getPageModel(id).getEntityDefinitions();
      }
      // Every id is used up and no enumeration is open, so the enumeration is exhausted.
      if (this.entityDefinitions == null)
        break;

      if (this.entityDefinitions.hasMoreElements())
      {
        this.current = (Vue2DEntityDefinition) this.entityDefinitions.nextElement();
        continue;
      }
      // The current page is used up; clearing it makes the next pass open the next id.
      this.entityDefinitions = null;
    }

    return (this.current != null);
  }

  @Override
  public Object nextElement()
  {
    // Returns null instead of throwing when hasMoreElements was not called first, or when it
    // returned false.
    final Object result = this.current;
    this.current = null;
    return result;
  }
}
