// Stand-in for com.ms.security.PermissionID of the old Microsoft Java VM (no registry serves it).
// Only the members the program calls.
package com.ms.security;

public class PermissionID {

    public static final PermissionID FILEIO = new PermissionID("FILEIO");

    private final String name;

    private PermissionID(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
