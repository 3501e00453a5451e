/*
 * PrivilegedAction that returns the named system property, or null when it is not set.
 */
package com.melsanor.util;

import java.security.PrivilegedAction;

class SystemPropertyAction implements PrivilegedAction {
    private final String propertyName;

    SystemPropertyAction(String propertyName) {
        this.propertyName = propertyName;
    }

    public Object run() {
        return System.getProperty(propertyName);
    }
}
