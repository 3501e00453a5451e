/*
 * Base for SMProfile implementations made of a fixed number of indexed entries. Subclasses supply
 * entryCount and the per-index readProfile and getProfile. The bulk read, write and getProfile
 * loop over indices 0 to entryCount-1. duplicate builds a copy by reflection through the
 * subclass's copy constructor.
 */
package com.melsanor.smaction.profiles;

import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.util.Profile;

/**
 * Helper class to implement methods of the SMProfile interface
 */
public abstract class AbstractSMProfile implements
    SMProfile {

  public AbstractSMProfile() {
      super();
  }

  /* (non-Javadoc)
   * @see com.melsanor.smaction.profiles.SMProfile#duplicate()
   */
  public SMProfile duplicate() {
      try {
          // getConstructor finds only a public constructor whose single parameter is this exact
          // runtime class; if none exists, or anything throws, duplicate returns null.
          final Object mx = getClass().getConstructor(new Class[] {
              getClass()
          }).newInstance(new Object[] {
              this
          });
          return (mx instanceof SMProfile) ? (SMProfile)mx : null;
      } catch (Throwable e) {
          return null;
      }
  }

  /**
   * Returns the number of profile entries.
   */
  protected abstract int entryCount();

  /* (non-Javadoc)
   * @see com.melsanor.smaction.profiles.SMProfile#readProfile(com.melsanor.util.Profile)
   */
  public boolean readProfile(Profile p) {
      boolean res = true;
      for (int i = 0; i < entryCount(); i++) {
          // Every index is read even after a failure; the result is false if any single read
          // failed.
          res = readProfile(p, i) && res;
      }
      return res;
  }

  /* (non-Javadoc)
   * @see com.melsanor.smaction.profiles.SMProfile#writeProfile(com.melsanor.util.Profile)
   */
  public boolean writeProfile(Profile p) {
      // All entries are added in one call, and the method reports success unconditionally.
      p.add(getProfile());
      return true;
  }

  /* (non-Javadoc)
   * @see com.melsanor.smaction.profiles.SMProfile#getProfile()
   */
  public WIN_INIENTRY[] getProfile() {
      // The array length equals entryCount; a slot is null wherever getProfile(i) returns null.
      WIN_INIENTRY[] res = new WIN_INIENTRY[entryCount()];
      for (int i = 0; i < entryCount(); i++) {
          res[i] = getProfile(i);
      }
      return res;
  }

  /* (non-Javadoc)
   * @see com.melsanor.smaction.profiles.SMProfile#writeProfile(com.melsanor.util.Profile, int)
   */
  public boolean writeProfile(Profile p, int i) {
      // The entry is added whatever it is; false signals that index i had no entry.
      WIN_INIENTRY en = getProfile(i);
      p.add(en);
      return en != null;
  }
}
