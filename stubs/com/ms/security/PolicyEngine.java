// Stand-in for com.ms.security.PolicyEngine of the old Microsoft Java VM (no registry serves it).
// Only the members the program calls; outside that VM no permission can be asserted, so the call refuses.
package com.ms.security;

public class PolicyEngine {

    public static void assertPermission(PermissionID id) {
        throw new SecurityException("Microsoft VM permission not available: " + id);
    }
}
