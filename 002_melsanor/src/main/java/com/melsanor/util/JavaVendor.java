/*
 * Reads JVM and operating system properties and reduces them to char codes and boolean tests.
 * Vendor and OS strings are cached in static fields after the first non-null read, with "Unknown"
 * stored when the read throws, while version values are read fresh on each call. Version tests
 * combine the parsed major version with the raw third character of java.version, and isBrowser
 * combines the vendor and plugin checks.
 */
package com.melsanor.util;

import java.util.StringTokenizer;

/**
 * Reports the Java vendor, Java version and operating system.
 */
public class JavaVendor {
    // unknown vendor or operating system
    public static final char UNKNOWN = '0';
    /**
     * Vendor codes share their values with the OS codes below, so compare a code only with
     * constants of its own group.
     */
    public static final char SUN = '1';
    public static final char NETSCAPE = '2';
    public static final char MICROSOFT = '3';
    
    // operating system identifiers
    public static final char WINDOWS = '1';
    public static final char UNIX = '2';
    public static final char MAC = '3';
    
    /**
     * Cached after the first non-null read; a null property leaves the field null, so it is read
     * again on the next call.
     */
    private static String vendor = null;
    private static String osName = null;
    private static String osVersion = null;
    private static String osArch = null;
    
    public static String getVendor() {
        if (vendor==null) {
            try {
                vendor = System.getProperty("java.vendor");
            } catch (Exception e) {
                // probably an applet running in browser; vendor unknown
                vendor = "Unknown";
            }
        }
        
        return vendor;
    }
    
    /**
     * Matches netscape, then microsoft, then sun, case ignored; a null vendor string throws inside
     * the try and yields UNKNOWN.
     */
    public static char getVendorID() {
        String vendor = getVendor();
        try {
            String v=vendor.toLowerCase();
            if (v.contains("netscape")) {
                return NETSCAPE;
            }
            if (v.contains("microsoft")) {
                return MICROSOFT;
            }
            if (v.contains("sun")) {
                return SUN;
            }
            return UNKNOWN;
        } catch (Exception e) {
            return UNKNOWN;
        }
    }
    
    public static boolean isSun() {
        return getVendorID()==SUN;
    }
    
    public static boolean isMicrosoft() {
        return getVendorID()==MICROSOFT;
    }
    
    public static boolean isNetscape() {
        return getVendorID()==NETSCAPE;
    }
    
    /**
     * True when javaplugin.version is present; when the plain read throws, Java2Sec.getProperty is
     * used instead.
     */
    public static boolean isPlugin() {
        String plugin = null;
        try {
            plugin = System.getProperty("javaplugin.version");
        } catch (Exception e) {
            // Probably a security violation!
            plugin = Java2Sec.getProperty("javaplugin.version");
        }
        if (plugin!=null) {
            return true;
        }
        return false;
    }
    
    /**
     * Compares the digit after "1." with '3', so "1.3.1" passes while "1.2.2" does not.
     */
    public static boolean isJava2() {
        return isJavaVersionAtLeast('3');
    }

    public static boolean isJava5() {
        return isJavaVersionAtLeast('5');
    }

    public static boolean isJava6() {
        return isJavaVersionAtLeast('6');
    }

    /**
     * Major version 9 or later passes at once. Older versions compare the character code of
     * java.version's third character, so "1.6.0_45" (major 6) passes for '5' and '6' but not
     * higher. The "11" prefix check on the dotless version rejects "1.1.x", e.g. "1.1.8" becomes
     * "118".
     */
    private static boolean isJavaVersionAtLeast(char release) {
        if (getMajorVersion() >= 9)
            return true;
        if (JavaVendor.getVersion().startsWith("11"))
            return false;

        String version = null;
        try {
            version = System.getProperty("java.version");
        } catch (Exception e) {
            version = Java2Sec.getProperty("java.version");
        }
        if (version != null && version.length() > 2 && version.charAt(2) >= release)
            return true;
        return false;
    }
    
    /** Returns the Java version digits concatenated without dots. */
    public static String getVersion() {
        // Example: "1.8.0_202" becomes "180_202"; a null or unreadable property gives an empty
        // string.
        String version=null;
        try {
            version = System.getProperty("java.version");
        } catch (Exception e) {
            //Ignored
        }
        if (version==null) return "";
        
        StringTokenizer temp = new StringTokenizer(version,".");
        String major= new String();
        while (temp.hasMoreTokens()) {
            major += temp.nextToken();
        }
        return major;
    }

    /** Returns the Java Major Version */
    public static int getMajorVersion() {
        String version=null;
        try {
            version = System.getProperty("java.version");
        } catch (Exception e) {
            Messages.error("Failed to get Java version: Not defined in system properties", e);
        }
        if (version==null) return 0;
        
        // Splitting on '-' as well handles values like "17-ea", which yield 17.
        StringTokenizer temp = new StringTokenizer(version,".-");
        if (temp.hasMoreTokens()) version = temp.nextToken();
        // Old "1.x" values carry the major number in the second token, so "1.8.0_202" gives 8.
        if (version.equals("1")) {
            // May be 1.6, so take next token
            version = temp.nextToken();
        }
        try {
            return Integer.parseInt(version);
        } catch (NumberFormatException e) {
            // A non-numeric token is logged and reported as 0, which isJavaVersionAtLeast treats
            // as older than 9.
            Messages.error("failed to get Java Major version from version string "+version, e);
            return 0;
        }
    }
    
    /** 
     * Returns the Operating System Name, or "Unknown" if it cannot be read.
     */
    public static String getOSName() {
        // Same caching as the vendor: stored after the first non-null read, "Unknown" when the
        // read throws.
        if (osName==null) {
            try {
                osName = System.getProperty("os.name");
            } catch (Exception e) {
                // Probably an applet so return unknown;
                osName = "Unknown";
            }
        }
        
        return osName;
    }
    
    /**
     * Returns the operating system version, or "Unknown" if it cannot be read.
     */
    public static String getOSVersion() {
        if (osVersion==null) {
            try {
                osVersion = System.getProperty("os.version");
            } catch (Exception e) {
                osVersion = "Unknown";
            }
        }
        return osVersion;
    }
    
    /**
     * Returns the operating system architecture, or "Unknown" if it cannot be read.
     */
    public static String getOSArch() {
        if (osArch==null) {
            try {
                osArch = System.getProperty("os.arch");
            } catch (Exception e) {
                osArch = "Unknown";
            }
        }
        return osArch;
    }
 
    /** Returns the operating system that we are running on. */
    public static char getOSID() {
        return getOSID(getOSName());
    }
    
    /** Returns the operating system the specified name. */
    public static char getOSID(String name) {
        // Checks windows first, then Unix family names, then mac, case ignored; e.g. "Mac OS X"
        // gives MAC and "Linux" gives UNIX. A null name throws inside the try and yields UNKNOWN.
        try {
            String n=name.toLowerCase();
            if (n.contains("windows")) {
                return WINDOWS;
            }
            if (n.contains("unix") || n.contains("solaris") || n.contains("sunos") || n.contains("hp-ux") || n.contains("aix") || n.contains("linux")) {
                return UNIX;
            }
            if (n.contains("mac")) {
                return MAC;
            }
            return UNKNOWN;
        } catch (Exception e) {
            return UNKNOWN;
        }
    }
    
    public static boolean isWindows() {
        return getOSID()==WINDOWS;
    }
    
    public static boolean isUnix() {
        return getOSID()==UNIX;
    }
    
    public static boolean isMac() {
        return getOSID()==MAC;
    }
    
    /**
     * True for Microsoft or Netscape vendors, or whenever a plugin version property exists.
     */
    public static boolean isBrowser() {
        return (isMicrosoft() || isNetscape() || isPlugin());
    }
    
    public static boolean isWindows98() {
        String osName = getOSName();
        try {
            return (osName.toLowerCase().contains("windows 98"));
        } catch (Exception e) {
            return false;
        }
    }
    
    public static boolean isWindowsNT() {
        String osName = getOSName();
        try {
            return (osName.toLowerCase().contains("windows nt"));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns true if the operating system is Windows and its version
     * starts with "6.0" (Vista).
     */
    public static boolean isVistaBased() {
        try {
            // Only versions beginning with "6.0" count, so "6.1" gives false.
            return (isWindows() && getOSVersion().startsWith("6.0"));
        } catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Returns true if the operating system is Windows with a version above 6.0.
     */
	public static boolean isWindows7OrLater() {
		try {
			// Parses the whole version as a float: "6.1" and "10.0" pass, "6.0" fails, and values
			// that do not parse, such as "6.1.7601", make the catch return false.
			return ((isWindows()) && (Float.parseFloat(getOSVersion())>(float)6.0));
		} catch (Exception e) {
			return false;
		}
    }
    
    /**
     * Returns true if the operating system is HP-UX.
     * 
     */
    public static boolean isHPUnix() {
        String osName = getOSName();
        try {
            return (osName.toLowerCase().contains("hp-ux"));
        } catch (Exception e) {
            return false;
        }
    }
}
