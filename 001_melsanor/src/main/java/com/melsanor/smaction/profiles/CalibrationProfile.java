package com.melsanor.smaction.profiles;

import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.util.Profile;

/**
 * This profile holds the calibration mode and the scale value stored under a density key.
 */
public final class CalibrationProfile extends AbstractSMProfile {

  /**
   * Calibration mode and a scale; the scale is stored under a caller-supplied key inside the
   * SMCalibration section.
   */
  private boolean calibrationMode;

  private double scale;

  /** Index of the <code>calibrationMode</code> value. */
  public static final int MODE_KEY_INDEX = 0;

  /** Index of the <code>scale</code> value. */
  public static final int SCALE_KEY_INDEX = 1;

  /**
   * Not counted by entryCount, so the profile has only two entries.
   */
  public static final int RESERVED_INDEX = 2;

  /** Default for the <code>calibrationMode</code> value. */
  public static final boolean DEFAULT_CALIBRATION_MODE = true;

  public static final double DEFAULT_SCALE = 1;

  private String densityKey = null;

  /**
   * Creates a new CalibrationProfile.
   * @param key The density key identifying this value in the Profile.
   */
  public CalibrationProfile(String key) {
      super();
      setDensityKey(key);
      setCalibrationMode(DEFAULT_CALIBRATION_MODE);
      setScale(DEFAULT_SCALE);
  }

  public CalibrationProfile(CalibrationProfile pr) {
      // The density key comes from the source profile, since copy only copies the mode and scale.
      this(pr.getDensityKey());
      copy(pr);
  }

  /* (non-Javadoc)
   * @see com.melsanor.smaction.profiles.AbstractSMProfile#entryCount()
   */
  protected int entryCount() {
      // Entries are indices 0 through 1, so there are two.
      return SCALE_KEY_INDEX - MODE_KEY_INDEX + 1;
  }

  /**
   * Checks whether this <code>isCalibrationMode</code> component is <code>true</code>.
   * @return whether the calibration is used
   */
  public boolean isCalibrationMode() {
      return calibrationMode;
  }

  /**
   * Returns the value of the <code>scale</code> component of this profile.
   * @return The scale value of this calibration profile.
   */
  public double getScale() {
      return scale;
  }

  /**
   * Sets whether the mode of this CalibrationProfile has enabled a calibration.
   * @param enableIt Whether the calibration mode should be set to true.
   */
  public void setCalibrationMode(boolean enableIt) {
      calibrationMode = enableIt;
  }

  /**
   * Sets a scale value for the modes of this CalibrationProfile.
   * @param newValue The new scale value to be set.
   */
  public void setScale(double newValue) {
      scale = newValue;
  }

  /**
   * Returns the key assigned to this profile.
   * @return the key of this profile
   */
  private String getDensityKey() {
      return densityKey;
  }

  /**
   * Sets the density key identifying values in a profile
   * @param k The key of this density value
   */
  private void setDensityKey(String k) {
      densityKey = k;
  }

  /**
   * Compares two <code>CalibrationProfile</code>s.
   * @param sm The SMProfile to compare this object to
   * @return whether the profile is equal to this
   */
  public boolean equals(SMProfile sm) {
      // Scales within 1e-12 count as equal, so float rounding from a save and reload does not
      // register as a change; the density key is not compared.
      return ((sm instanceof CalibrationProfile) && (isCalibrationMode() == ((CalibrationProfile) sm).isCalibrationMode()) && (Math.abs(getScale() - ((CalibrationProfile) sm).getScale()) < 1e-12));
  }

  /**
   * Copies the calibration mode and the scale from the given profile.
   * @param sm The object to assign values from
   * @return whether the SMProfile was copied
   */
  public boolean copy(SMProfile sm) {
      if(sm == this) {
        return true;
      }
      if (!(sm instanceof CalibrationProfile)) {
          return false;
      }
      try {
          setCalibrationMode(((CalibrationProfile) sm).isCalibrationMode());
          setScale(((CalibrationProfile) sm).getScale());
          return true;
      } catch (ClassCastException ex) {
          return false;
      }
  }

  /**
   * checks whether updates are necessary
   * @param old the profile to compare with
   * @return always false
   */
  public boolean needUpdates(SMProfile old) {
      return false;
  }

  /* (non-Javadoc)
   * @see com.melsanor.smaction.profiles.SMProfile#readProfile(com.melsanor.util.Profile, int)
   */
  public boolean readProfile(Profile p, int i) {
      switch (i) {
          case MODE_KEY_INDEX:
              setCalibrationMode(p.getBoolean(SMProfile.SM_CALIBRATION, SMProfile.CALIBRATION_MODE, DEFAULT_CALIBRATION_MODE));
              break;
          case SCALE_KEY_INDEX:
              // The scale's key is the density key, so profiles with different keys share
              // SMCalibration without clashing.
              setScale(p.getDouble(SMProfile.SM_CALIBRATION, getDensityKey(), DEFAULT_SCALE));
              break;
          default:
              return false;
      }
      return true;
  }


  public WIN_INIENTRY getProfile(int i) {
      if (i == MODE_KEY_INDEX) {
          // Booleans are written as "1" or "0".
          return new WIN_INIENTRY(SMProfile.SM_CALIBRATION, SMProfile.CALIBRATION_MODE, isCalibrationMode() ? "1" : "0");
      } else if (i == SCALE_KEY_INDEX) {
          return new WIN_INIENTRY(SMProfile.SM_CALIBRATION, getDensityKey(), Profile.formatDouble(getScale()));
      }
      return null;
  }

  /**
   * Reads one scale for any key without building a profile; a missing entry gives 1.
   */
  public static double readCalibrationValue(Profile p, String specifiedDensityKey) {
      return p.getDouble(SM_CALIBRATION, specifiedDensityKey, DEFAULT_SCALE);
  }
}
