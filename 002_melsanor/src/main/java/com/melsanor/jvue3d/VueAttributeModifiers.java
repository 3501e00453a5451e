package com.melsanor.jvue3d;

import java.util.Map;

/**
 * Defines the underlying modifier types and access methods they will provide
 */
public interface VueAttributeModifiers {

    /**
     * Return values of getModifierType; 1 resolves an attribute value, 2 resolves that attribute
     * on another entity.
     */
    public final static int MODIFIER_ATTRIBID = 1; // gets attribute value
    public final static int MODIFIER_ENTITYID = 2; // gets that entity attribute
                                                   // value

    public Object get(final Object source, int destAttribId);

    /**
     * Tells which modifier kind the source is, given as one of the constants above.
     */
    public int getModifierType(final Object source);

    /**
     * getModifierData
     * 
     * Retrieves the modifier data along with some additional modifiers from the
     * hashmap.
     * 
     * @param source
     *            The object to check
     * @return The map containing the data. May return null if no data is
     *         associated with this attribute
     */
    public Map getModifierData(final Object source);
}
