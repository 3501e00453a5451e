package com.melsanor.util;

import netscape.security.PrivilegeManager;

/**
 * A class that allows safe access to Netscape's PrivilegeManager class.
 */
public class NetscapeSecurity {
    /**
     * This method checks if a specified permission is enabled using NetScape's PrivilegeManager.
     * Any error during the check means the permission is not enabled. This method always returns
     * true if the user is not using Netscape.
     * 
     * @param inPermission permission to check.
     * @return true if the permission is enabled or the vendor is not Netscape.
     */
    public static final boolean hasPermission(String inPermission) {
        // Outside Netscape every permission counts as granted.
        if (!JavaVendor.isNetscape()) {
            return true;
        }

        boolean allowed = false;
        try {
            // checkPrivilegeEnabled throws when the privilege is off, and any Throwable, including
            // a missing class, counts as not granted.
            PrivilegeManager.checkPrivilegeEnabled(inPermission);
            allowed = true;
        } catch (Throwable t) {
            // Nothing to do here, we just want to determine if
            // this setting is turned on.
            return false;
        }
        return allowed;
    }

    /**
     * Determines if we have permission on the client to write to the disk.
     * 
     * @return true if <code>hasPermission("UniversalFileWrite")</code>
     */

    public static final boolean hasUniversalFileWrite() {
        return hasPermission("UniversalFileWrite");
    }

    /**
     * Determines if we have permission on the client to read from the disk.
     * 
     * @return true if <code>hasPermission("UniversalFileRead")</code>
     */

    public static final boolean hasUniversalFileRead() {
        return hasPermission("UniversalFileRead");
    }
}
