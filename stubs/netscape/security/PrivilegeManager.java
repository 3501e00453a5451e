// Stand-in for netscape.security.PrivilegeManager of the old Netscape browser Java plug-in (no registry serves it).
// Only the members the program calls; outside that browser no privilege can be asked for, so every call refuses.
package netscape.security;

public class PrivilegeManager {

    private static final PrivilegeManager manager = new PrivilegeManager();

    public static PrivilegeManager getPrivilegeManager() {
        return manager;
    }

    public static void enablePrivilege(String privilege) {
        throw new SecurityException("Netscape privilege not available: " + privilege);
    }

    public static void checkPrivilegeEnabled(String privilege) {
        throw new SecurityException("Netscape privilege not enabled: " + privilege);
    }

    public void enablePrivilege(Target target, Object principal, Object data) {
        throw new SecurityException("Netscape privilege not available: " + target);
    }
}
