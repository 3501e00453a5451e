package com.melsanor.vuelink.util;

import java.util.StringTokenizer;

/**
 * Utility class to get basic information on the java version
 * and the operating system.
 */
public class JavaVendor
{
    /**
     * Vendor IDs and OS IDs reuse the same digit characters (SUN equals WINDOWS, MICROSOFT equals
     * MAC). Compare an ID only with constants of its own group.
     */
    public static final char UNKNOWN = '0';
    public static final char SUN = '1';
    public static final char NETSCAPE = '2';
    public static final char MICROSOFT = '3';

    public static final char WINDOWS = '1';
    public static final char UNIX = '2';
    public static final char MAC = '3';
    
    /**
     * These are cached lazily without synchronisation. Concurrent first calls each compute and
     * store the same value.
     */
    private static String m_vendor = null;
    private static String m_osName = null;
    private static String m_osVersion = null;
    private static String m_osArch = null;
    
    /**
     * Get the java vendor
     * @return
     *          The java vendor
     */
    public static String getVendor()
    {
        if (m_vendor == null)
        {
            try
            {
                // A missing property makes new String(null) throw, and getProperty may throw a
                // SecurityException. Either way the value becomes "Unknown".
                m_vendor = new String(System.getProperty("java.vendor"));
            }
            catch (Exception e)
            {
                m_vendor = "Unknown";
            }
        }
        return m_vendor;
    }

    /**
     * Get the java vendor's ID.  This ID might be UNKNOWN, SUN,
     * NETSCAPE, or MICROSOFT.
     * 
     * @return
     *          The java vendor's unique ID
     */
    public static char getVendorID()
    {
        String vendor = getVendor();

        try
        {
            vendor = vendor.toLowerCase();
            // Substrings are checked in this order. "Sun Microsystems Inc." lowercased contains
            // "sun" but not "microsoft", so it gives SUN.
            if (vendor.indexOf("netscape") != -1)
                return NETSCAPE;
            else if (vendor.indexOf("microsoft") != -1)
                return MICROSOFT;
            else if (vendor.indexOf("sun") != -1)
                return SUN;
        }
        catch (Exception e)
        {  }

        return UNKNOWN;
    }

    /**
     * Is this a sun JVM?
     * 
     * @return
     *          true if this is a sun JVM, false if not
     */
    public static boolean isSun()
    {
        return getVendorID() == SUN;
    }

    /**
     * Is this a Microsoft JVM?
     * 
     * @return
     *          true if this is a Microsoft JVM, false if not
     */
    public static boolean isMicrosoft()
    {
        return getVendorID() == MICROSOFT;
    }

    /**
     * Is this a Netscape JVM?
     * 
     * @return
     *          true if this is a Netscape JVM, false if not
     */
    public static boolean isNetscape()
    {
        return getVendorID() == NETSCAPE;
    }

    /**
     * Return the version string as it shows up in the
     * java version string, without the dots
     * @return
     *          The java version string
     */
    public static String getVersion()
    {
        // The version is not cached; it is rebuilt on every call.
        String version = null;
        try
        {
            version = new String(System.getProperty("java.version"));
        }
        catch (Exception e)
        {
        }

        if (version == null)
        {
            version = "";
        }
        else if (version.startsWith("HP-UX Java C"))
        {
            // For this vendor string a fixed value is returned instead of splitting on dots.
            version = "118";
        }
        else
        {
            // Dots are removed and the pieces joined, so "1.8.0_292" becomes "180_292".
            StringTokenizer tokens = new StringTokenizer(version, ".");

            version = new String();

            while (tokens.hasMoreTokens()) 
            {
                version = version + tokens.nextToken();
            }
        }

        return version;
    }

    /**
     * Get the OS name
     * @return
     *      OS name
     */
    public static String getOSName()
    {
        if (m_osName == null)
        {
            try
            {
                m_osName = new String(System.getProperty("os.name"));
            }
            catch (Exception e)
            {
                m_osName = "Unknown";
            }
        }
        return m_osName;
    }

    /**
     * Get the OS version
     * 
     * @return
     *         OS version
     */
    public static String getOSVersion()
    {
        if (m_osVersion == null)
        {
            try
            {
                m_osVersion = new String(System.getProperty("os.version"));
            }
            catch (Exception e)
            {
                m_osVersion = "Unknown";
            }
        }
        return m_osVersion;
    }
    
    /**
     * Get the OS architecture
     * 
     * @return
     *          OS architecture
     */
    public static String getOSArch()
    {
        if (m_osArch == null)
        {
            try
            {
                // Unlike the other getters this has no new String. A missing property stores null,
                // so the lookup repeats on the next call and null is returned.
                m_osArch = System.getProperty("os.arch");
            }
            catch (Exception e)
            {
                // Could not get the architecture
                m_osArch = "Unknown";
            }
        }
        return m_osArch;
    }
    
    /**
     * Get a unique ID for the underlying operating system.
     * The ID can be the WINDOWS, UNIX, MAC, or UNKNOWN.
     *
     * @return
     *          A unique ID for the underlying operating system
     */
    public static char getOSID()
    {
        return getOSID(getOSName());
    }

    /**
     * Get a unique ID for the given operating system name.
     * The ID can be the WINDOWS, UNIX, MAC, or UNKNOWN.
     *
     * @param os
     *          operating system name
     * @return
     *          A unique ID for the given operating system
     */
    public static char getOSID(String os)
    {
        try
        {
            os = os.toLowerCase();
            // Windows is tested first, then the Unix family, then "mac". "SunOS" gives UNIX and
            // "Mac OS X" gives MAC, while a null name is caught and gives UNKNOWN.
            if (os.indexOf("windows") != -1)
                return WINDOWS;
            else if ((os.indexOf("unix") != -1) || 
                     (os.indexOf("solaris") != -1) || 
                     (os.indexOf("sunos") != -1) || 
                     (os.indexOf("hp-ux") != -1) || 
                     (os.indexOf("aix") != -1) || 
                     (os.indexOf("linux") != -1))
                return UNIX;
            else if (os.indexOf("mac") != -1)
                return MAC;
        }
        catch (Exception e)
        {
        }

        return UNKNOWN;
    }

    /**
     * Is the underlying operating system Windows?
     *
     * @return     Whether the OS is Windows
     */
    public static boolean isWindows()
    {
        return getOSID() == WINDOWS;
    }

    /**
     * Is the underlying operating system Unix?
     *
     * @return
     *          Whether the OS is Unix
     */
    public static boolean isUnix()
    {
        return getOSID() == UNIX;
    }

    /**
     * Is the underlying operating system Mac?
     *
     * @return
     *          Whether the OS is Mac
     */
    public static boolean isMac()
    {
        return getOSID() == MAC;
    }

    /**
     * Is the underlying operating system Windows 98?
     *
     * @return
     *          Whether the os is windows 98 or not
     */
    public static boolean isWindows98()
    {
        // This starts true and is cleared when "windows 98" is not a substring of the lowercased
        // OS name.
        boolean isWin98 = true;
        String os = getOSName();

        try
        {
            os = os.toLowerCase();
            if (os.indexOf("windows 98") == -1)
                isWin98 = false;
        }
        catch (Exception e)
        {
            isWin98 = false;
        }
        return isWin98;
    }

    /**
     * Is the underlying operating system Windows NT?
     *
     * @return
     *          Whether the os is windows NT or not
     */
    public static boolean isWindowsNT()
    {
        boolean isWinNT = true;
        String os = getOSName();

        try
        {
            os = os.toLowerCase();
            if (os.indexOf("windows nt") == -1)
                isWinNT = false;
        }
        catch (Exception e)
        {
            isWinNT = false;
        }
        return isWinNT;
    }

    /**
     * Is the underlying operating system a variation of Windows Vista?
     *
     * @return
     *          Whether the os is Windows Vista based or not
     */
    public static boolean isVistaBased()
    {
        boolean isVistaBased = true;

        try
        {
            // This needs both a Windows OS name and an os.version starting with "6.0".
            // isWindows7Based does the same with "6.1".
            isVistaBased = isWindows()	&&
                getOSVersion().startsWith("6.0");
        }
        catch (Exception e)
        {
            isVistaBased = false;
        }
        return isVistaBased;
    }

    /**
     * Is the underlying operating system a variation of Windows 7 based?
     * Note, that 6.1 is the same version as 7
     *
     * @return
     *          Whether the os is Windows 7 based os or not
     */
    public static boolean isWindows7Based()
    {
        boolean isWindows7Based = true;

        try
        {
            isWindows7Based = isWindows()	&&
                getOSVersion().startsWith("6.1");
        }
        catch (Exception e)
        {
            isWindows7Based = false;
        }
        return isWindows7Based;
    }

    /**
     * Is the underlying operating system HP Unix?
     *
     * @return
     *          Whether the os is HP Unix or not
     */
    public static boolean isHPUnix()
    {
        boolean isHPUnix = true;
        String os = getOSName();

        try
        {
            os = os.toLowerCase();
            if (os.indexOf("hp-ux") == -1)
                isHPUnix = false;
        }
        catch (Exception e)
        {
            isHPUnix = false;
        }
        return isHPUnix;
    }
}
