package com.melsanor.markupbean;

import com.melsanor.core.Property;

/**
 * <code>PropertyHolder</code> interface specifies classes that act as
 * holders for <code>Property</code> objects. These objects can be read
 * or written by calling corresponding methods. A specific class can
 * define its own meaning of properties and how they are stored.
 */

public interface PropertyHolder {
    public boolean isValid();
    public Property getProperty(String name);
    public Property putProperty(Property prop);
    /**
     * Looks up a property using a wildcard pattern rather than an exact name.
     */
    public Property findProperty(String wildCardstring);
    public Property[] getProperties(String[] names);
    public void setProperties(Property[] props);
    public boolean isModified();
    public byte[] getBytes(String key);
}
