package com.melsanor.collaboration;

import com.melsanor.core.Property;
import com.melsanor.vuebean.VueBean;

/**
 * Reads the collaboration settings of a document: the CSI_Collaboration property, its
 * Invitation, Display and DisplayOptions entries and the stored "session" entries.
 */
public class CollaborationProperties {

    /**
     * Holds only static helpers, so no instance is ever made.
     */
    private CollaborationProperties() {
    }

    /**
     * Returns the CSI_Collaboration property of the bean's document, or null when there is none.
     */
    public static Property findCollaborationProperty(VueBean bean) {
        return bean.getProperty(Property.CSI_Collaboration);
    }

    /**
     * Returns the collaboration settings of the bean's document, or null when there are none.
     */
    public static Property loadSettings(VueBean bean) {
        // Same result as findCollaborationProperty; the settings are that property itself.
        return findCollaborationProperty(bean);
    }

    /**
     * Returns the direct children with the given name, or null when there are none.
     */
    public static Property[] findChildren(Property parent, String name) {
        // The parent must not be null, since it is dereferenced without a check.
        return parent.getChildrenWithName(name);
    }

    /**
     * Returns the value of the first child with the given name, or null when there is none.
     */
    public static String getChildValue(Property parent, String name) {
        Property child = parent.getFirstChildWithName(name);
        return child == null ? null : child.getValue();
    }
}
