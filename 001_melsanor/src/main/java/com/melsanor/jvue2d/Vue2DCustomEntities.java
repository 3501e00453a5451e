package com.melsanor.jvue2d;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Entities added by the client, kept beside the entities of the document.
 */
public interface Vue2DCustomEntities
{
    /**
     * Entities are told apart by type and name together.
     */
    void addEntity(String entityType, String entityName, Hashtable attributes);

    void removeEntity(String entityType, String entityName);

    void enumEntities(Vue2DEntityEnumerator enumerator);

    Vue2DEntity getEntity(String entityType, String entityName);

    Enumeration getEntities(String entityType);
}
