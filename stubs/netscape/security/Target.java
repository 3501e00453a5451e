// Stand-in for netscape.security.Target of the old Netscape browser Java plug-in (no registry serves it).
// Only the members the program calls.
package netscape.security;

public class Target {

    private final String name;

    private Target(String name) {
        this.name = name;
    }

    public static Target findTarget(String name) {
        return new Target(name);
    }

    public String toString() {
        return name;
    }
}
