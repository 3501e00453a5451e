/*
 * Detects the JVM's vendor, release and host OS by reading system properties and matching
 * lowercase substrings, returning single-character codes. Vendor, OS name and OS version are
 * cached in static fields on first read, while the Java version is read again on every call. The
 * isX checks route through getVendorID, getOSID or isJavaVersionAtLeast, so a matching rule
 * changed there changes every dependent check.
 */
package com.melsanor.util;

import java.util.StringTokenizer;

public class JavaVendor
{
	public final static char UNKNOWN = '0';
	public final static char SUN = '1';
	public final static char NETSCAPE = '2';
	public final static char MICROSOFT = '3';

	public final static char WINDOWS = '1';
  public final static char UNIX = '2';
  public final static char MAC = '3';

  private static String vendor = null;
  private static String osName = null;
  private static String osVersion = null;
  
  public static String getVendor()
  {
    if (vendor == null)
    {
      try
      {
        // A missing property makes new String(null) throw NullPointerException, which is caught
        // like a SecurityException, so the cache holds "Unknown" rather than null.
        vendor = new String(System.getProperty("java.vendor"));
      }
      catch(Exception e)
      {
        vendor = "Unknown";
      }
    }
  	return vendor;
  }
  
  public static char getVendorID()
  {
  	String vendor = getVendor();
    try
    {
      vendor = vendor.toLowerCase();

      // Netscape is tested before Microsoft and Sun, so a vendor string containing several names
      // gets the first match.
      if (vendor.indexOf("netscape") != -1)
        return NETSCAPE;
      else if (vendor.indexOf("microsoft") != -1)
        return MICROSOFT;
      else if (vendor.indexOf("sun") != -1)
        return SUN;
    }
    catch (Exception e)
    {
    }
    return UNKNOWN;
  }

  public static boolean isSun()
  {
    return getVendorID() == SUN;
  }

  public static boolean isMicrosoft()
  {
    return getVendorID() == MICROSOFT;
  }

  public static boolean isNetscape()
  {
    return getVendorID() == NETSCAPE;
  }
  
  public static boolean isJava2()
  {
  	return isJavaVersionAtLeast('3');
  }
  
  public static boolean isJava14()
  {
    return isJavaVersionAtLeast('4');
  }
  
  public static boolean isJava5()
  {
    return isJavaVersionAtLeast('5');
  }
  
  public static boolean isJava6()
  {
    return isJavaVersionAtLeast('6');
  }
  
  /**
   * Compares the character after "1." with release: for "1.5.0" it is '5', so release '4' passes
   * and '6' fails. A version not starting with "1." but starting with a digit, such as "9" or
   * "17.0.1", passes for any release.
   */
  private static boolean isJavaVersionAtLeast(char release)
  {
  	// getVersion joins the dotted parts, so "1.1.8" becomes "118" and such versions return false
  	// here.
  	if (JavaVendor.getVersion().startsWith("11"))
  		return false;

    String version = null;
    try 
    {
      version = System.getProperty("java.version");
    }
    catch (Exception e)
    {
      // If the direct read throws, the property is read again inside a privileged block.
      version = Java2Sec.getProperty("java.version");
    }
  	if (version != null && version.length() > 0 && !version.startsWith("1.") && Character.isDigit(version.charAt(0)))
  		return true;
  	if (version != null && version.length() > 2 && version.charAt(2) >= release)
  		return true;
  	return false;
  }
  
  public static boolean isPlugin()
  {
   
    if (JavaVendor.getVersion().startsWith("11"))
      return false;

    String version = null;
    try
    {
      version = System.getProperty("javaplugin.version");
    }
    catch (Exception e)
    {
      version = Java2Sec.getProperty("javaplugin.version");
    }
    // Only the presence of the javaplugin.version property matters; its value is not examined.
    if (version != null)
    {
      return true;
    }
    else
    {
      return false;
    }

  }

  public static String getVersion()
  {
    String version = null;

    try
    {
      version = new String(System.getProperty("java.version"));
    }
    catch (Exception e)
    {
    }

    // A missing or unreadable property yields an empty string, never null.
    if(version == null)
    {
    	return "";
    }
    // Any version starting with this prefix maps to "118", which the "11" checks in
    // isJavaVersionAtLeast and isPlugin reject.
    if (version.startsWith("HP-UX Java C"))
    {
        return ("118");
    }
    // Joins the dot-separated parts with no separator: "1.6.0_20" gives "160_20".
    StringTokenizer st = new StringTokenizer(version, ".");
    String ver = new String();

    while (st.hasMoreTokens())
    {
        ver = ver+st.nextToken();
    }
    
    return ver;
  }

  public static String getOSName()
  {
  	if(osName == null)
    {
      try
      {
        osName = new String(System.getProperty("os.name"));
      }
      catch(Exception e)
      {
        osName = "Unknown";
      }
    }
    return osName;
  }

  public static String getOSVersion()
  {
  	if(osVersion == null)
    {
      try
      {
        osVersion = new String(System.getProperty("os.version"));
      }
      catch(Exception e)
      {
        osVersion = "Unknown";
      }
    }
    return osVersion;
  }

  public static char getOSID(String osName)
  {
  	try
    {
  	  // A null name throws here and the catch returns UNKNOWN; Windows is tested first, then
  	  // Unix-like names, then "mac", so the first match wins.
  	  osName = osName.toLowerCase();

      if (osName.indexOf("windows") != -1)
        return WINDOWS;
      else if (osName.indexOf("unix") != -1 || osName.indexOf("solaris") != -1 ||
      	osName.indexOf("sunos") != -1 || osName.indexOf("hp-ux") != -1 ||
      	osName.indexOf("aix") != -1 || osName.indexOf("linux") != -1)
        return UNIX;
      else if (osName.indexOf("mac") != -1)
        return MAC;
    }
    catch(Exception e)
    {
    }
    return UNKNOWN;
  }
  
  public static char getOSID()
  {
  	return getOSID(getOSName());
  }

  public static boolean isWindows()
  {
    return getOSID() == WINDOWS;
  }

  public static boolean isUnix()
  {
    return getOSID() == UNIX;
  }

  public static boolean isMac()
  {
    return getOSID() == MAC;
  }

  public static boolean isBrowser()
  {
  	// Counts as a browser when the vendor is Microsoft or Netscape or the plugin property is
  	// present.
  	return isMicrosoft() || isNetscape() || isPlugin();
  }
  
  public static boolean isWindows98()
  {
    String osName = getOSName();
    try
    {
    	if (osName.toLowerCase().indexOf("windows 98") == -1)
      	return false;
    }
    catch (Exception e) { return false; }
  	return true;
  }

  public static boolean isWindowsNT()
  {
    String osName = getOSName();
    try
    {
      if (osName.toLowerCase().indexOf("windows nt") == -1)
      	return false;
    }
    catch (Exception e) {
      return false;
    }
    return true;        
  }
  
  public static boolean isHPUnix()
  {
  	    String osName = getOSName();
    try
    {
      if (osName.toLowerCase().indexOf("hp-ux") == -1)
      	return false;
    }
    catch (Exception e) {
      return false;
    }
    return true;
  }
}
