package com.melsanor.jvue2d;

/**
 * Visitor of entity definitions. A type count of -1 means all types.
 */
public interface Vue2DEntityDefinitionEnumerator
{
    int getNumTypes();

    /**
     * Has no meaningful index when getNumTypes() is -1, since every type is then taken.
     */
    String getType(int index);

    void nextDefinition(Vue2DEntityDefinition definition);
}
