package com.melsanor.jvue2d;

/**
 * Visitor of entities. A type or entity count of -1 means all of them.
 */
public interface Vue2DEntityEnumerator
{
    int getNumTypes();

    String getType(int index);

    int getNumEntities(String type);

    /**
     * When getNumEntities(type) is -1 every entity of the type is taken, so no name index applies.
     */
    String getEntityName(String type, int index);

    void nextEntity(Vue2DEntity entity);
}
