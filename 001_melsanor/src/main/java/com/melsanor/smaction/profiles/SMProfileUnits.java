/*
 * Holds six integer unit codes, addressed by the *_INDEX constants, and maps each to a profile
 * key; bulk reading and writing come from AbstractSMProfile's index loops. The display length unit
 * is special: instance and static reads, as well as writes, use the "Options" section and key
 * "MEASUREMENTUNITS" with default 1 instead of SM_UNITS. Any other index uses SM_UNITS with
 * UNIT_KEYS[i] and DEFAULT_UNITS[i]. A stored code of 65535 counts as invalid: setUnit reports
 * failure for it, and getUnit returns it for a bad index.
 */
package com.melsanor.smaction.profiles;

import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.util.Profile;

public abstract class SMProfileUnits extends AbstractSMProfile {
  /** Indices of the units */
  public static final int DEFAULT_FILE_UNIT_INDEX = 0;

  public static final int ANGLE_UNIT_INDEX = 1;

  public static final int LENGTH_UNIT_INDEX = 2;

  public static final int MASS_UNIT_INDEX = 3;

  public static final int DENSITY_LENGTH_UNIT_INDEX = 4;

  public static final int DENSITY_MASS_UNIT_INDEX = 5;

  /**
   * Profile keys of the units, by index.
   */
  public static final String[] UNIT_KEYS = new String[] {
      /** Key values for the default file unit */
      "DEFAULTFILEUNITS",
      /** Key values for the display angle unit */
      SMProfile.DISPLAY_ANGLE_UNIT,
      /** Key values for the display length unit */
      SMProfile.DISPLAY_LENGTH_UNIT,
      /** Key values for the display mass unit */
      SMProfile.DISPLAY_MASS_UNIT,
      /** Key values for the density length unit */
      SMProfile.DENSITY_LENGTH_UNIT,
      /** Key values for the density mass unit */
      SMProfile.DENSITY_MASS_UNIT
      };

  /** Default unit values, by index */
  public static final int[] DEFAULT_UNITS = new int[] {
      1, 1, 1, 0, 1, 0
      };

  /**
   * Same length as DEFAULT_UNITS and UNIT_KEYS, whose positions line up with the index constants;
   * getUnits hands out this array itself, so writes through it change the profile.
   */
  private int[] units = new int [DEFAULT_UNITS.length];

  public SMProfileUnits() {
      super();
      for (int i = 0; i < DEFAULT_UNITS.length; i++) {
          setUnit(i, DEFAULT_UNITS[i]);
      }
  }

  public SMProfileUnits(SMProfileUnits pr) {
      // this() first fills in the defaults, then copy overwrites all six codes from pr.
      this();
      copy(pr);
  }
  /* (non-Javadoc)
   * @see com.melsanor.smaction.profiles.AbstractSMProfile#entryCount()
   */
  protected int entryCount() {
      return DEFAULT_UNITS.length;
  }

  public int[] getUnits() {
      return units;
  }

  public int getUnit(int index) {
      try {
          // An out-of-range index returns 65535 instead of throwing.
          return getUnits()[index];
      } catch (ArrayIndexOutOfBoundsException ex) {
          return 65535;
      }
  }

  /**
   * Sets a specified unit.
   */
  public boolean setUnit(int index, int unit) {
      // The result is false only when the stored code is 65535; for example setUnit(2, 65535)
      // stores it and returns false.
      getUnits()[index] = ((index < 0) || (index >= DEFAULT_UNITS.length)) ? 65535 : unit;
      return (getUnit(index) != 65535);
  }

  public boolean setUnits(int[] vals) {
      // Only an array of exactly six codes is accepted; every code is still set after one fails,
      // and the result is false if any failed.
      if ((vals != null) && (vals.length == DEFAULT_UNITS.length)) {
          boolean res = true;
          for (int i = 0; i < vals.length; i++) {
              res = setUnit(i, vals[i]) && res;
          }
          return res;
      } else
          return false;
  }

  public boolean equals(SMProfile sm) {
      // Any SMProfileUnits subclass matches when all six codes are equal.
      if (!(sm instanceof SMProfileUnits)) {
          return false;
      } else {
          SMProfileUnits cmp = (SMProfileUnits) sm;
          for (int i = 0; i < DEFAULT_UNITS.length; i++) {
              if (getUnit(i) != cmp.getUnit(i)) {
                  return false;
              }
          }
          return true;
      }
  }

  public boolean copy(SMProfile sm) {
      // Copying onto itself is a no-op that reports success.
      if(sm == this) {
        return true;
      }
      if (!(sm instanceof SMProfileUnits)) {
          return false;
      } else {
          final SMProfileUnits cmp = (SMProfileUnits) sm;
          // All six codes are copied, and true is returned even if some are 65535.
          for (int i = 0; i < DEFAULT_UNITS.length; i++) {
              setUnit(i, cmp.getUnit(i));
          }
          return true;
      }
  }

  public boolean readProfile(Profile p, int i) {
      // The key is looked up before the range check, so an index outside 0..5 throws
      // ArrayIndexOutOfBoundsException here instead of returning false.
      if(SMProfileUnits.UNIT_KEYS[i] == SMProfile.DISPLAY_LENGTH_UNIT) {
        // The display length unit comes from the "Options" section, not SM_UNITS; it defaults to 1
        // when absent.
        return setUnit(i, p.getInteger("Options", "MEASUREMENTUNITS", 1));
            
      } else if ((i >=0) && (i < DEFAULT_UNITS.length)) {
          return setUnit(i, p.getInteger(SM_UNITS, UNIT_KEYS[i], DEFAULT_UNITS[i]));
      } else return false;
  }


  public WIN_INIENTRY getProfile(int i) {
      // Writing mirrors readProfile's routing, so a write followed by a read uses the same section
      // and key.
      if(SMProfileUnits.UNIT_KEYS[i] == SMProfile.DISPLAY_LENGTH_UNIT) {
        return new WIN_INIENTRY("Options", "MEASUREMENTUNITS", Integer.toString(getUnit(i)));
      } else if ((i >=0) && (i < DEFAULT_UNITS.length)) {
          return new WIN_INIENTRY(SM_UNITS, UNIT_KEYS[i], Integer.toString(getUnit(i)));
      } else return null;
  }

  /**
   * Static read straight from a Profile with the same key routing; the index must be 0 to 5.
   */
  public static int getUnit(Profile prof, int i) {
      if(SMProfileUnits.UNIT_KEYS[i] == SMProfile.DISPLAY_LENGTH_UNIT) {
        return prof.getInteger("Options", "MEASUREMENTUNITS", 1);
      } else {
        return prof.getInteger(SM_UNITS, UNIT_KEYS[i], DEFAULT_UNITS[i]);
      }
  }
}
