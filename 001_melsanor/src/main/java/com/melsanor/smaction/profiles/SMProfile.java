package com.melsanor.smaction.profiles;

import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.util.Profile;

import java.io.Serializable;

/**
 * A group of settings read from and written to an INI-style Profile, as sections holding numbered
 * entries.
 */
public interface SMProfile extends Serializable {
  /**
   * Section name for 3D view settings; the keys below are looked up inside it.
   */
  public static final String SM_VIEW = "SMView";

  /** Key values for the profile */
  public static final String CURRENT_MOUSE_MODE = "CurrentMouseMode";

  public static final String CURRENT_RENDER_MODE = "CurrentRenderMode";

  public static final String SHOW_MODEL_TREE = "ShowModelTree";

  /** Key values for the dynamic transparency */
  public static final String DYNAMIC_TRANSPARENCY = "DynamicTransparency";

  /** Key values for the dynamic section */
  public static final String DYNAMIC_SECTION = "DynamicSection";

  /** Key values for the show section plane */
  public static final String SHOW_SECTION_PLANE = "ShowSectionPlane";

  /** Key values for the show shaded section */
  public static final String SHOW_SHADED_SECTION = "ShowShadedSection";

  /** Key values for the perspective of the 3D view */
  public static final String PERSPECTIVE = "Perspective";

  /** Section name for the light settings */
  public static final String SM_LIGHT = "SMLight";

  public static final String AMBIENT_LIGHT = "AmbientLight";

  public static final String LIGHT_COUNT = "LightCount";

  public static final String LIGHT = "Light";

  public static final String DEFAULT_LIGHT = "DefaultLight";

  /**
   * Option values used by settings that choose between a first and second choice or neither.
   */
  public static final int OPTION_NONE = 0;

  public static final int OPTION_FIRST = 1;

  public static final int OPTION_SECOND = 2;

  /**
   * Section name to read/write profile data for
   */
  public static final String SM_MEASURES = "SMMeasures";

  /** Key value for the cummulative measures mode. */
  public static final String DISTANCE_LENGTH_CUMMULATIVE = "DistanceLengthCummulative";

  /** Key value for the cummulative measures mode. */
  public static final String DISTANCE_SURFACE_CUMMULATIVE = "DistancesurfaceCummulative";

  /** Key values for the fix position mode */
  public static final String DISTANCE_FIX_POSITION = "DistanceFixPosition";

  /** Key values for the first set entity type for distance measure function dialog */
  public static final String DISTANCE_ENTITY1_TYPE = "DistanceEntity1Type";

  /** Key values for the second set entity type for distance measure function dialog */
  public static final String DISTANCE_ENTITY2_TYPE = "DistanceEntity2Type";

  /** Key value for the arc measure type for distance dialog */
  public static final String ARC_TYPE = "ArcType";

  /** Key value for the angle measure type for angle dialog */
  public static final String ANGLE_TYPE = "AngleType";

  /** Key value for the first set entity type for minimum distance measure function */
  public static final String MIN_DISTANCE_SET1_TYPE = "MinDistanceSet1Type";

  /** Key value for the second set entity type for minimum distance measure function */
  public static final String MIN_DISTANCE_SET2_TYPE = "MinDistanceSet2Type";

  /** Key values for the default density value */
  public static final String DEFAULT_DENSITY = "DefaultDensity";

  /** Key value for the density use functionnality */
  public static final String DENSITY_USE = "DensityUse";

  /** Key value for the accuracy */
  public static final String MASS_PROPERTIES_ACCURACY = "MassPropertiesAccuracy";

  /** Key value for the inertia tensor position */
  public static final String INERTIA_TENSOR_POSITION = "InertiaTensorPosition";

  /**
   * Section name to read/write units.
   */
  public static final String SM_UNITS = "SMUnits";

  /** Key values for the display angle unit */
  public static final String DISPLAY_ANGLE_UNIT = "DisplayAngleUnit";

  /** Key values for the display length unit */
  public static final String DISPLAY_LENGTH_UNIT = "DisplayLengthUnit";

  /** Key values for the display mass unit */
  public static final String DISPLAY_MASS_UNIT = "DisplayMassUnit";

  /** Key values for the density length unit */
  public static final String DENSITY_LENGTH_UNIT = "DensityLengthUnit";

  /** Key values for the density mass unit */
  public static final String DENSITY_MASS_UNIT = "DensityMassUnit";

  /**
   * Section name to read/write calibration.
   */
  public static final String SM_CALIBRATION = "SMCalibration";

  /** Key values for the calibration mode enabled or not */
  public static final String CALIBRATION_MODE = "CalibrationMode";

  /**
   * Key section name to read/write step.
   */
  public static final String SM_STEP = "SMStep";

  /** Key values for the translate step */
  public static final String TRANSLATE_STEP = "TranslateStep";

  /** Key values for the rotate step */
  public static final String ROTATE_STEP = "RotateStep";

  /** Key values for the scale step */
  public static final String SCALE_STEP = "ScaleStep";

  /**
   * Creates a new instance of the profile
   */
  public SMProfile duplicate();

  /**
   * Tests equality of this profile and another profile.
   * @param sm The profile to compare with
   * @return true if and only if the given profile has the same class as this profile and all values are equal to this one.
   */
  public boolean equals(SMProfile sm);

  /**
   * Copies all values from the given profile.
   * @param sm The profile which properties will be assigned to this object
   * @return whether the profiles have been copied correctly
   */
  boolean copy(SMProfile sm);

  /**
   * Reads the options from the provided profile.
   * @param profile The profile to read data from
   * @return true, if successful
   */
  boolean readProfile(Profile profile);

  /**
   * Queries a part of this <code>SMProfile</code> from the given Profile object.
   * @param profile The Profile object from which information are read
   * @param index The zero-based index, starting at zero, identifies the position within this object, which is updated.
   * @return whether the update has been done successfully. If the index stands for an invalid part of this <code>SMProfile</code> the return value is false.
   * @throws ArrayIndexOutOfBoundsException If the given index is less than zero or greater than the number of parts of this object.
   */
  boolean readProfile(Profile profile, int index);

  /**
   * Writes the options in the profile.
   * @param profile The profile to write data to
   * @return whether the profile has been written successfully
   */
  boolean writeProfile(Profile profile);

  /**
   * Updates the Profile object with all parts of information stored by this <code>SMProfile</code>.
   * @param profile The Profile object in which information are written
   * @param index The zero-based index, starting at zero, identifies the position within this object, whose value is written to the given Profile object.
   * @return whether the update has been done successfully. If the index stands for an invalid part of this <code>SMProfile</code> the return value is false.
   * @throws ArrayIndexOutOfBoundsException If the given index is less than zero or greater than the number of parts of this object.
   */
  boolean writeProfile(Profile profile, int index);

  /**
   * Returns a description of this object which is equivalent to the entries in the profile.
   * @return an array consisting of profile entries
   */
  WIN_INIENTRY[] getProfile();

  /**
   * Returns a part of a profile related to this <code>SMProfile</code>.
   * @param i The zero-based index, starting at zero, identifies the part of this object, which is converted into a profile entry.
   * @return The profile entry. If the index stands for an invalid part of this <code>SMProfile</code> the return value is null.
   * @throws ArrayIndexOutOfBoundsException If the given index is less than zero or greater than the number of parts of this object.
   */
  public WIN_INIENTRY getProfile(int i);

  /**
   * Checks whether updates are necessary since the old Profile contains changes of this object.
   * @return Whether updates are necessary.
   * @param old The profile which changes are to be tested.
   */
  boolean needUpdates(SMProfile old);
}
