package com.melsanor.mrkaction;

import com.melsanor.core.Property;

import java.awt.Component;

/**
 * Supplies the markup list of the active document to the markup open dialog:
 * the markup property, deletion of markups and configuration lookups.
 */
public interface MarkupHost {

    /** Deletes the given markups and returns the refreshed markup property. */
    Property deleteMarkups(Component comp, Property[] markups, boolean refresh);

    /** Returns the markup property of the active document. */
    Property getMarkupProperty(boolean refresh);

    /** Returns the property found under the given path. */
    Property getProperty(String path);

    /** Returns the property matching the given configuration property. */
    Property getProperty(Property config);
}
