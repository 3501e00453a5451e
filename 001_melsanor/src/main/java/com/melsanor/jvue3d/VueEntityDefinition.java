package com.melsanor.jvue3d;

import java.util.Enumeration;

/**
 * The definition of an entity type of a 3D model: its name and its attributes.
 */
public interface VueEntityDefinition
{
  /**
   * @return the entity type name
   */
  public String getType();

  /**
   * @return the VueEntityDefinitionAttribute items of the type, in definition order
   */
  public Enumeration getAttributes();

  /**
   * @return true if entities of the type may be searched
   */
  public boolean isSearchable();
}
