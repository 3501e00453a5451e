/*
 * Holds static display-memory settings and reports heap capacity from the Java runtime. getProfile
 * turns the current settings into DisplayMemory profile entries, and setProfile reads them back,
 * using each current value as the default.
 */
package com.melsanor.util;

import com.melsanor.core.WIN_INIENTRY;

public class Memory
{
  public static int MEGA_BYTE = 1048576;
  public static int DISPLAY = 0;
  private static int minimumDisplayLimit = MEGA_BYTE;
  private static int defaultDisplayLimit = 10 * MEGA_BYTE;
  public static int DISPLAY_LIMIT = defaultDisplayLimit;
  public static boolean DISPLAY_MINIMUM = true;
  public static double DISPLAY_RATE = 0.5D;
  public static int DISPLAY_STACKS = 5;
  public static int RECYCLE_IMAGES = 10;
  public static long VM_Max_Memory = -1L;
  public static final String SECTION_DISPLAY = "DisplayMemory";
  public static final String ENTRY_DISPLAY_LIMIT = "LIMIT";
  public static final String ENTRY_DISPLAY_MINIMUM = "MINIMUM";
  public static final String ENTRY_DISPLAY_RATE = "RATE";
  public static final String ENTRY_DISPLAY_STACKS = "STACKS";
  
  /**
   * Counts heap room not yet allocated as free: with a max of 512 MB, a total of 128 MB and 28 MB
   * free, it returns 412 MB.
   */
  public static long getFreeMemory()
  {
    Runtime localRuntime = Runtime.getRuntime();
    long l1 = localRuntime.freeMemory();
    long l2 = localRuntime.totalMemory();
    return l1 + getMaxMemory() - l2;
  }
  
  /**
   * -1 marks the maximum as not yet read, so the first call caches Runtime.maxMemory().
   */
  public static long getMaxMemory()
  {
    if (VM_Max_Memory == -1L) {
      VM_Max_Memory = Runtime.getRuntime().maxMemory();
    }
    return VM_Max_Memory;
  }
  
  public static WIN_INIENTRY[] getProfile()
  {
    WIN_INIENTRY[] arrayOfWIN_INIENTRY = new WIN_INIENTRY[4];
    arrayOfWIN_INIENTRY[0] = new WIN_INIENTRY("DisplayMemory", "LIMIT", Integer.toString(DISPLAY_LIMIT));
    arrayOfWIN_INIENTRY[1] = new WIN_INIENTRY("DisplayMemory", "MINIMUM", new Boolean(DISPLAY_MINIMUM).toString());
    arrayOfWIN_INIENTRY[2] = new WIN_INIENTRY("DisplayMemory", "RATE", Profile.formatDouble(DISPLAY_RATE));
    arrayOfWIN_INIENTRY[3] = new WIN_INIENTRY("DisplayMemory", "STACKS", Integer.toString(DISPLAY_STACKS));
    return arrayOfWIN_INIENTRY;
  }
  
  public static void setProfile(Profile paramProfile)
  {
    DISPLAY_LIMIT = paramProfile.getInteger("DisplayMemory", "LIMIT", DISPLAY_LIMIT);
    // A limit under 1 MB is replaced by the 10 MB default rather than raised to 1 MB, so 500000
    // becomes 10485760.
    if (DISPLAY_LIMIT < minimumDisplayLimit) {
      DISPLAY_LIMIT = defaultDisplayLimit;
    }
    DISPLAY_MINIMUM = paramProfile.getBoolean("DisplayMemory", "MINIMUM", DISPLAY_MINIMUM);
    DISPLAY_RATE = paramProfile.getDouble("DisplayMemory", "RATE", DISPLAY_RATE);
    DISPLAY_STACKS = paramProfile.getInteger("DisplayMemory", "STACKS", DISPLAY_STACKS);
  }
}
