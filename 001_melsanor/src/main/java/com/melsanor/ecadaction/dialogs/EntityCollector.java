package com.melsanor.ecadaction.dialogs;

import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityEnumerator;

import java.util.Vector;

/** Entity enumerator that collects the entities of a type with a given name. */
class EntityCollector implements Vue2DEntityEnumerator
{
  /** The type name filter. */
  private final String type;
  
  /** The result vector. */
  private final Vector results;
  
  /** The entity name to match. */
  private final String entityName;

  /**
   * Collects into the caller's vector, so several collectors can share one result list.
   */
  EntityCollector(CrossProbeDialog o, String type, String entityName, Vector results)
  {
    this.owner = o;
    this.type = type;
    this.entityName = entityName;
    this.results = results;
  }

  public int getNumTypes()
  {
    return 1;
  }
  
  public String getType(int index)
  {
    // Only index 0 yields the type filter; any other index yields null.
    return index == 0 ? type : null;
  }

  public int getNumEntities(String type)
  {
    // Returns -1 as the entity count for every type.
    return -1;
  }

  public String getEntityName(String type, int index)
  {
    return null;
  }

  public void nextEntity(Vue2DEntity entity)
  {
    String name = owner.entityIdentifier(entity);
    // Matching compares the owner's identifier for the entity, not the entity's own name; a null
    // identifier never matches.
    if (entityName.equals(name)) {
      // Skips duplicates, so an entity reached more than once is added only once.
      if (results.indexOf(entity) == -1) {
        results.addElement(entity);
      }
    }
  }
  
  private final CrossProbeDialog owner;
}
