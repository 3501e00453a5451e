package com.melsanor.jvue2d;

import java.util.Enumeration;

/**
 * Definition of an entity type: its name, flags and attribute definitions.
 */
public interface Vue2DEntityDefinition
{
    String getType();

    /** Enumerates the Vue2DEntityDefinitionAttribute objects of this type. */
    Enumeration getAttributes();

    boolean isAttributeDefined(String name);

    boolean isAbstract();

    boolean isMixed();

    boolean isSearchable();
}
