package com.melsanor.common;

import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.util.Profile;

import java.awt.Font;

/**
 * <code>Configuration</code> class contains all the settings that affect the image rendered
 * on screen. Such settings can be read directly from the profile file, and written out to the profile.
 * The <code>Configuration</code> stores background color, font and settings for Ecad files, markup
 * settings and user defined paths for xrefs and fonts.
 */
public class Configuration {
  public static final String SECTION_OPTIONS = "Options";
  public static final String ENTRY_OP_TEXT = "SHOWTEXT";
  public static final String ENTRY_OP_FONTS = "SHOWFONTS";
  public static final String ENTRY_OP_LINESTYLE = "SHOWLINESTYLE";
  public static final String ENTRY_OP_DIMENSIONS = "SHOWDIMENSION";
  public static final String ENTRY_OP_FILLING = "SHOWFILL";
  public static final String ENTRY_OP_LINEWEIGHT = "SHOWLINEWEIGHT";
  public static final String ENTRY_OP_LOADXREFS = "SHOWXREFS";
  public static final String ENTRY_OP_FORCETOBLACK = "FORCETOBLACK";
  public static final String ENTRY_OP_LOOKAHEAD = "LOOKAHEAD";
  public static final String ENTRY_OP_RESOLVERESOURCES = "RESOLVERESOURCES";
  public static final String ENTRY_OP_DETAILEDERROR = "DETAILEDERROR";
  public static final String ENTRY_RA_FIT_TO_WINDOW = "RASTERFIT";
  public static final String SECTION_BASE_FONT = "BaseFont";
  public static final String ENTRY_BF_FONTNAME = "Face";
  public static final String ENTRY_BF_IS_ITALIC = "IsItalic";
  public static final String ENTRY_BF_IS_BOLD = "Weight";
  public static final String ENTRY_BF_FONTSIZE = "Size";
  public static final String ENTRY_OP_USERXREFPATHS = "USERXREFPATHS";
  public static final String ENTRY_OP_USERFONTPATHS = "USERXFONTPATHS";
  public static final String DYNAMIC_LINK_SEARCH = "DynamicLinkSearch";
  public static final String ENTRY_DEF_FILEUNIT = "DEFAULTFILEUNITS";
  public static final String ENTRY_MEASURE_UNIT = "MEASUREMENTUNITS";

  private static final double SCREEN_DPI = 96.0;
  private static final int HEADER_ENTRY_COUNT = 19;
  public static final int FULL_RESOLUTION = 0;
  public static final int FIT_TO_WINDOW = 1;
  public static final int DEF_UNIT = 1;

  private int defaultFileUnit;
  private int defaultLengthUnit;
  private int options;
  private int rasterProperty;
  private boolean lookAheadEnabled;
  private boolean resourceResolvingEnabled;
  private Font baseFont;
  private BackgroundColorConfiguration backColorConfiguration;
  private EcadConfiguration ecadConfiguration;
  private SMConfiguration smConfiguration;
  private String userXRefPaths;
  private String userFontPaths;

  /**
   * Creates a configuration object with an Ecad profile, no SM profile
   * and some defaults such as default vector options and default background color.
   */
  public Configuration() {
    this(false, true);
  }

  /**
   * Creates a configuration object with Ecad Profile and SM profile
   * (if enabled) and some defaults such as default vector options and
   * default background color.
   *
   * @param smEnabled whether an SM configuration is created
   */
  public Configuration(boolean smEnabled) {
    this(smEnabled, true);
  }

  /**
   * Creates a configuration object with SM and Ecad profiles
   * (if enabled) and some defaults such as default vector options and
   * default background color.
   *
   * @param smEnabled whether an SM configuration is created
   * @param ecadEnabled whether an Ecad configuration is created
   */
  public Configuration(boolean smEnabled, boolean ecadEnabled) {
    // 127 sets bits 0 to 6 (text, fonts, linestyle, dimensions, filling, xrefs and lineweight), so
    // every show option starts on. Force-to-black (bit 23, 8388608) starts off.
    this.options = 127;
    this.lookAheadEnabled = false;
    this.resourceResolvingEnabled = true;
    this.rasterProperty = FULL_RESOLUTION;
    // The 8 pt default maps to -11 px when written by getProfile. This is not the -10 px default
    // that setProfile uses for a missing Size entry.
    baseFont = new Font("Arial", Font.PLAIN, 8);
    backColorConfiguration = new BackgroundColorConfiguration();
    smConfiguration = smEnabled ? new SMConfiguration() : null;
    ecadConfiguration = ecadEnabled ? new EcadConfiguration() : null;
    this.userXRefPaths = "";
    this.userFontPaths = "";
    this.defaultLengthUnit = DEF_UNIT;
    this.defaultFileUnit = DEF_UNIT;
  }

  /**
   * Creates a copy of the given Configuration.
   */
  public Configuration(Configuration imageConfig) {
    this.options = imageConfig.getOptions();
    this.lookAheadEnabled = imageConfig.isLookAheadEnabled();
    this.resourceResolvingEnabled = imageConfig.isResourceResolvingEnabled();
    this.rasterProperty = imageConfig.getRasterProperty();
    // The Font reference is shared, not copied. The background, Ecad and SM configurations, by
    // contrast, get new instances built by their copy constructors. A null SM or Ecad
    // configuration stays null in the copy.
    this.baseFont = imageConfig.getBaseFont();
    this.backColorConfiguration = new BackgroundColorConfiguration(imageConfig.getBackColorConfiguration());
    if (imageConfig.getSMConfiguration() != null) {
      this.smConfiguration = new SMConfiguration(imageConfig.getSMConfiguration());
    }
    else {
      this.smConfiguration = null;
    }
    if (imageConfig.getEcadConfiguration() != null) {
      this.ecadConfiguration = new EcadConfiguration(imageConfig.getEcadConfiguration());
    }
    else {
      this.ecadConfiguration = null;
    }
    this.userXRefPaths = imageConfig.getUserXRefPaths();
    this.userFontPaths = imageConfig.getUserFontPaths();
    this.defaultFileUnit = imageConfig.getDefaultFileUnit();
    this.defaultLengthUnit = imageConfig.getDefaultLengthUnit();
  }

  /**
   * Return the options as a bit mask.
   * Each bit corresponds to one of the properties as follows, by value,
   * <p><u>Choose properties to show:</u></p>
   * <ol start=0>
   * <li> - Text</li>
   * <li> - Fonts</li>
   * <li> - Linestyle</li>
   * <li> - Dimension</li>
   * <li> - Filling</li>
   * <li> - XRefs</li>
   * <li> - Lineweight</li>
   * </ol>
   * Bit 23 holds the force-to-black option.
   *
   * @return the combination of the options in bitwised notation
   */
  public int getOptions() {
    return options;
  }

  /**
   * Set the value of options as a bit mask.
   *
   * @param options any combination of option bits
   */
  public void setOptions(int options) {
    this.options = options;
  }

  /**
   * Checks whether all bits of the given option mask are set.
   *
   * @param option the option to query in bitwised notation
   * @return true, if all bits of the option are enabled, false otherwise
   */
  public boolean isOptionEnabled(int option) {
    // All bits of the mask must be set, so a combined mask returns true only if every one of its
    // bits is on. A mask of 0 always returns true.
    return (option & options) == option;
  }

  /**
   * Set the state of an option where the option is passed in bitwised notation.
   * All given bits are set if the state is true and cleared otherwise, so combinations
   * of options can be set at once.
   *
   * @param option the bitwised option
   * @param state  the state used to set an option.
   */
  public void setOptionEnabled(int option, boolean state) {
    // Sets or clears every bit in the mask at once; bits outside the mask are left unchanged.
    options = state ? options | option : options & ~option;
  }

  /**
   * Checks the state of the text option
   *
   * @return the state of text
   */
  public boolean isTextEnabled() {
    return isOptionEnabled(1);
  }

  /**
   * Set the state of text option
   *
   * @param state a state flag for the text option: enabled or disabled
   */
  public void setTextEnabled(boolean state) {
    setOptionEnabled(1, state);
  }

  /**
   * Checks the state of the font option
   *
   * @return the state of the font
   */
  public boolean isFontEnabled() {
    return isOptionEnabled(2);
  }

  /**
   * Set the state of cad base font option
   *
   * @param state a state flag for cad font option: enabled or disabled
   */
  public void setFontEnabled(boolean state) {
    setOptionEnabled(2, state);
  }

  /**
   * Checks the state of the linestyle option
   *
   * @return the state of the linestyle option
   */
  public boolean isLinestyleEnabled() {
    return isOptionEnabled(4);
  }

  /**
   * Set the state of linestyle option
   *
   * @param state a state flag for the linestyle: enabled or disabled
   */
  public void setLinestyleEnabled(boolean state) {
    setOptionEnabled(4, state);
  }

  /**
   * Checks the state of the dimension option
   *
   * @return the state of the dimensions option
   */
  public boolean isDimensionsEnabled() {
    return isOptionEnabled(8);
  }

  /**
   * Set the state of the dimension option
   *
   * @param state a state flag for dimension option: enabled or disabled
   */
  public void setDimensionsEnabled(boolean state) {
    setOptionEnabled(8, state);
  }

  /**
   * Checks the state of the filling option
   *
   * @return the state of the filling option
   */
  public boolean isFillingEnabled() {
    return isOptionEnabled(16);
  }

  /**
   * Set the state of the filling option
   *
   * @param state a state flag for filling option: enabled or disabled
   */
  public void setFillingEnabled(boolean state) {
    setOptionEnabled(16, state);
  }

  /**
   * Checks the state of the lineweight option
   *
   * @return the state of the lineweight option
   */
  public boolean isLineWeightEnabled() {
    return isOptionEnabled(64);
  }

  /**
   * Set the state of lineweight option
   *
   * @param state a state flag for the lineweight: enabled or disabled
   */
  public void setLineWeightEnabled(boolean state) {
    setOptionEnabled(64, state);
  }

  /**
   * Checks whether xrefs should be enabled
   *
   * @return the state of the xref option
   */
  public boolean isXRefsEnabled() {
    return isOptionEnabled(32);
  }

  /**
   * Set the state of the xref option
   *
   * @param state a state flag for the xref option: enabled or disabled
   */
  public void setXRefsEnabled(boolean state) {
    setOptionEnabled(32, state);
  }

  /**
   * Check, if the force-to-black is enabled.
   *
   * @return the state of the force-to-black option
   */
  public boolean isForceToBlackEnabled() {
    // 8388608 is 1 << 23, the force-to-black bit.
    return isOptionEnabled(8388608);
  }

  /**
   * Sets the state of the force-to-black. By default it's disabled. If enabled,
   * all colors are converted to black on screen.
   *
   * @param state the state to set
   */
  public void setForceToBlack(boolean state) {
    setOptionEnabled(8388608, state);
  }

  /**
   * Determines if look-ahead filtering is enabled.
   *
   * @return true, look-ahead filter should be enabled.
   */
  public boolean isLookAheadEnabled() {
    return lookAheadEnabled;
  }

  /**
   * Toggles look-ahead filter.
   * <p/>
   * <code>true</code> - look-ahead filter will be enabled.
   * <code>false</code> - default value, look-ahead filter will be disabled.
   *
   * @param state <code>true</code> if look ahead filter should be enabled
   */
  public void setLookAheadEnabled(boolean state) {
    lookAheadEnabled = state;
  }

  /**
   * Determines if resource resolving should be active.
   *
   * @return true, resource resolve is enabled.
   */

  public boolean isResourceResolvingEnabled() {
    return resourceResolvingEnabled;
  }

  /**
   * Toggles resource resolving for texts and xrefs.
   *
   * @param state <code>true</code> if resource resolving should be enabled
   */
  public void setResourceResolvingEnabled(boolean state) {
    resourceResolvingEnabled = state;
  }

  /**
   * Returns the rasterFitToWindow.
   * If rasterFitToWindow flags <code>true</code> or 1 the image should fit to the
   * current window size. If flag <code>false</code> or 0 image is displayed in
   * full resolution for raster images
   *
   * @return Returns the rasterFitToWindow.
   */
  public int getRasterProperty() {
    return rasterProperty;
  }

  /**
   * Sets the rasterFitToWindow flag. If flag <code>true</code> or 1 the image should fit to the
   * current window size. If flag <code>false</code> or 0 image is displayed in
   * full resolution for raster images.
   *
   * @param rasterProperty The rasterFitToWindow to set.
   */
  public void setRasterProperty(int rasterProperty) {
    this.rasterProperty = rasterProperty;
  }

  /**
   * Return's base font of the cad drawing.
   *
   * @return The baseFont.
   */
  public Font getBaseFont() {
    return baseFont;
  }

  /**
   * Set's base font.
   *
   * @param font The baseFont to set.
   */
  public void setBaseFont(Font font) {
    baseFont = font;
  }

  /**
   * Get's the base font with its size converted from points to a negative pixel height
   * at a screen resolution of 96 DPI.
   *
   * @return the base font with the mapped size
   */
  public Font getMappedBaseFont() {
    Font baseFont = getBaseFont();
    // Converts points to negative pixels at 96 DPI. For example, 8 pt gives round(-8 * 96 / 72) =
    // round(-10.67) = -11. The sign is kept so the stored size matches the negative pixel heights
    // that setProfile reads back.
    int size = (int) Math.round((-baseFont.getSize() * SCREEN_DPI) / 72.0);
    return new Font(baseFont.getName(), baseFont.getStyle(), size);

  }

  /**
   * Get's back background color configuration.
   *
   * @return background color configuration.
   */
  public BackgroundColorConfiguration getBackColorConfiguration() {
    return backColorConfiguration;
  }

  /**
   * Set's background color.
   *
   * @param backColorConfiguration The backgroundColor to set.
   */
  public void setBackColorConfiguration(BackgroundColorConfiguration backColorConfiguration) {
    this.backColorConfiguration = backColorConfiguration;
  }

  /**
   * Return's Ecad configuration.
   *
   * @return Ecad parameters.
   */
  public EcadConfiguration getEcadConfiguration() {
    return ecadConfiguration;
  }

  /**
   * Sets EcadConfiguration.
   *
   * @param ecadConfiguration The EcadConfiguration to set.
   */
  public void setEcadConfiguration(EcadConfiguration ecadConfiguration) {
    this.ecadConfiguration = ecadConfiguration;
  }

  /**
   * Returns SM configuration or null if not available.
   *
   * @return SMConfiguration or null
   */
  public SMConfiguration getSMConfiguration() {
    return smConfiguration;
  }

  /**
   * Set's SMConfiguration.
   *
   * @param smConfig SM configuration
   */
  public void setSMConfiguration(SMConfiguration smConfig) {
    smConfiguration = smConfig;
  }

  /**
   * Sets the XRef path configuration option.
   *
   * @param path user xref paths; null is stored as an empty string.
   */
  public void setUserXRefPaths(String path) {
    // Never stores null, so the equals calls in hasSameUserXRefPaths and getProfile can rely on a
    // non-null value.
    userXRefPaths = (path != null) ? path : "";
  }

  /**
   * Gets the XRef path configuration.
   *
   * @return user defined x-ref paths.
   */
  public String getUserXRefPaths() {
    return userXRefPaths;
  }

  public void setDefaultLengthUnit(int defaultLengthUnit) {
    this.defaultLengthUnit = defaultLengthUnit;
  }

  public int getDefaultLengthUnit() {
    return defaultLengthUnit;
  }

  public void setDefaultFileUnit(int defaultFileUnit) {
    this.defaultFileUnit = defaultFileUnit;
  }

  public int getDefaultFileUnit() {
    return defaultFileUnit;
  }

  /**
   * Sets user defined font paths.
   *
   * @param path user font paths.
   */

  public void setUserFontPaths(String path) {
    // Never stores null, for the same reason as setUserXRefPaths.
    userFontPaths = (path != null) ? path : "";
  }

  /**
   * Get's user defined font paths.
   *
   * @return user defined font paths.
   */
  public String getUserFontPaths() {
    return userFontPaths;
  }

  /**
   * Defines whether the current setting of the options corresponds to the options of the given configuration or not.
   *
   * @param config configuration to compare to.
   * @return status, true if options are the same, false if they are not.
   */
  public boolean hasSameVectorConfig(Configuration config) {
    // Compares the whole mask, including force-to-black and any bits set through setOptions that
    // have no named accessor.
    return options == config.getOptions();
  }

  /**
   * Defines whether the current base font setting is the same as the passed one.
   * Base font settings means face name, size and style.
   *
   * @param config base font to compare to.
   * @return <code>true</code> if both fonts are same.
   */
  public boolean hasSameBaseFontConfig(Configuration config) {
    // Compares by font name, size and style only. This throws if either base font is null.
    return baseFont.getName().equals(config.getBaseFont().getName())
        && baseFont.getSize() == config.getBaseFont().getSize()
        && baseFont.getStyle() == config.getBaseFont().getStyle();
  }

  /**
   * Defines whether the Ecad configuration is same as this one.
   *
   * @param config configuration
   * @return true if parameters are the same
   */
  public boolean hasSameEcadConfiguration(EcadConfiguration config) {
    // Two null Ecad configurations count as equal. A null here compared with a non-null argument
    // does not.
    if (null != ecadConfiguration)
      return ecadConfiguration.equals(config);
    return null == config;
  }

  /**
   * Defines whether the Sm configuration is same as this one.
   *
   * @param config configuration
   * @return true if parameters are the same
   */
  public boolean hasSameSMConfiguration(SMConfiguration config) {
    if (null != smConfiguration)
      return smConfiguration.equals(config);
    return null == config;
  }

  public boolean hasSameUserXRefPaths(Configuration config) {
    return userXRefPaths.equals(config.getUserXRefPaths());
  }

  public boolean hasSameUserFontPaths(Configuration config) {
    return userFontPaths.equals(config.getUserFontPaths());
  }

  /**
   * Compares the other configuration with this instance of the object and returns the result.
   * It checks options, base font, background color, Ecad and SM configuration, user paths and units.
   *
   * @param config configuration to compare to this.
   * @return configuration comparison result, true if both configurations are equal
   */
  public boolean equals(Configuration config) {
    // This overloads equals rather than overriding Object.equals, so collections and calls typed
    // as Object use identity instead. The comparison throws if this background configuration is
    // null.
    return rasterProperty == config.getRasterProperty() && lookAheadEnabled == config.isLookAheadEnabled()
        && resourceResolvingEnabled == config.isResourceResolvingEnabled() && hasSameVectorConfig(config)
        && hasSameBaseFontConfig(config) && backColorConfiguration.equals(config.getBackColorConfiguration())
        && hasSameEcadConfiguration(config.getEcadConfiguration()) && hasSameSMConfiguration(config.getSMConfiguration())
        && hasSameUserXRefPaths(config) && hasSameUserFontPaths(config) && defaultLengthUnit == config.getDefaultLengthUnit()
        && defaultFileUnit == config.getDefaultFileUnit();
  }

  /**
   * Defines whether regen is needed or not. Regen is needed when the options
   * or the base font differ from the given configuration.
   *
   * @param config base configuration object
   * @return if regen should be performed
   */
  public boolean regen(Configuration config) {
    // Only the options mask and the base font trigger regen. Changes to background, Ecad, SM,
    // paths or units do not.
    return !hasSameVectorConfig(config) || !hasSameBaseFontConfig(config);
  }

  /**
   * Sets the configuration based on the Profile object.
   *
   * @param profile Profile configuration.
   */
  public void setProfile(Profile profile) {
    // These values are overwritten below before use; only the profile values and their defaults
    // decide the resulting font.
    String baseFontFace = baseFont.getName(); //Arial if default
    int baseFontHeight = baseFont.getSize();
    int baseFontAFontPlain = Font.PLAIN;       //default

    //Set the values from the configuration of the control
    backColorConfiguration.setProfile(profile);
    setOptionEnabled(1, profile.getBoolean(SECTION_OPTIONS, ENTRY_OP_TEXT, true));
    setOptionEnabled(2, profile.getBoolean(SECTION_OPTIONS, ENTRY_OP_FONTS, true));
    setOptionEnabled(4, profile.getBoolean(SECTION_OPTIONS, ENTRY_OP_LINESTYLE, true));
    setOptionEnabled(8, profile.getBoolean(SECTION_OPTIONS, ENTRY_OP_DIMENSIONS, true));
    setOptionEnabled(16, profile.getBoolean(SECTION_OPTIONS, ENTRY_OP_FILLING, true));
    setOptionEnabled(64, profile.getBoolean(SECTION_OPTIONS, ENTRY_OP_LINEWEIGHT, true));
    setOptionEnabled(32, profile.getBoolean(SECTION_OPTIONS, ENTRY_OP_LOADXREFS, true));
    setOptionEnabled(8388608, profile.getBoolean(SECTION_OPTIONS, ENTRY_OP_FORCETOBLACK, false));
    // When the entry is missing, the default here is FIT_TO_WINDOW, while the constructors start
    // at FULL_RESOLUTION. getProfile writes only "1" or "0", so any value other than FIT_TO_WINDOW
    // is saved as "0".
    rasterProperty = profile.getInteger(SECTION_OPTIONS, ENTRY_RA_FIT_TO_WINDOW, 1);
    lookAheadEnabled = profile.getBoolean(SECTION_OPTIONS, ENTRY_OP_LOOKAHEAD, false);
    resourceResolvingEnabled = profile.getBoolean(SECTION_OPTIONS, ENTRY_OP_RESOLVERESOURCES, true);
   

    int fontWeight = 400;
    boolean isItalic = false;
    int fontSize = -10;

    //Sets font properties from the configuration of the control
    baseFontFace = profile.getString(SECTION_BASE_FONT, ENTRY_BF_FONTNAME, "Arial");
    // Any non-zero value counts as italic. getProfile writes 255, so a written profile always
    // reads back as italic.
    isItalic = profile.getInteger(SECTION_BASE_FONT, ENTRY_BF_IS_ITALIC, 0) != 0;
    fontWeight = profile.getInteger(SECTION_BASE_FONT, ENTRY_BF_IS_BOLD, 400);
    // Weight is read as a number, and only values of 700 or more count as bold. getProfile writes
    // either 700 or 400, so a saved font keeps its bold state when read back.
    boolean isBold = (fontWeight >= 700);
    fontSize = profile.getInteger(SECTION_BASE_FONT, ENTRY_BF_FONTSIZE, -10);
    // calculate the ptSize to be set for the Java Font
    double ptSize = (-fontSize * 72.0) / SCREEN_DPI;
    int baseFontSize = (int) Math.round(ptSize);
    int baseFontStyle = (isItalic ? Font.ITALIC : Font.PLAIN) | (isBold ? Font.BOLD : Font.PLAIN);
    baseFont = new Font(baseFontFace, baseFontStyle, baseFontSize);

    // Sub-configurations that were disabled at construction stay null and ignore their profile
    // sections.
    if (ecadConfiguration != null)
      ecadConfiguration.setProfile(profile);
    if (smConfiguration != null)
    	smConfiguration.setProfile(profile);
    // A missing path entry resets the paths to empty, matching the non-null rule kept by the
    // setters.
    userXRefPaths = profile.getString(SECTION_OPTIONS, ENTRY_OP_USERXREFPATHS, "");
    userFontPaths = profile.getString(SECTION_OPTIONS, ENTRY_OP_USERFONTPATHS, "");
    defaultLengthUnit = profile.getInteger(SECTION_OPTIONS, ENTRY_MEASURE_UNIT, DEF_UNIT);
    defaultFileUnit = profile.getInteger(SECTION_OPTIONS, ENTRY_DEF_FILEUNIT, DEF_UNIT);
    
  }

  /**
   * Return's entries that contain current configuration of this object.
   *
   * @return configuration in the form of array containing WIN_INIENTRY
   */
  public WIN_INIENTRY[] getProfile() {
      return getProfile(true, true);
  }
  /**
   * Return's entries that contain current configuration of this object.
   * The Ecad and SM entries are only included if requested and available.
   *
   * @param ecad whether Ecad entries are included
   * @param smConfig whether SM entries are included
   * @return configuration in the form of array containing WIN_INIENTRY
   */
  public WIN_INIENTRY[] getProfile(boolean ecad, boolean smConfig) {

    // The first HEADER_ENTRY_COUNT slots are filled at fixed indices 0 to 18. Adding or removing a
    // fixed entry means changing this constant and the index list below together; otherwise the
    // arraycopy offsets go wrong or slots are left null.
    int entryCount = HEADER_ENTRY_COUNT;
    WIN_INIENTRY backgroundColorEntry[] = null;
    WIN_INIENTRY ecadConfig[] = null;
    WIN_INIENTRY smConfig_[] = null;

    // The constructors always create a background configuration, but setBackColorConfiguration may
    // store null. In that case the background entries are simply left out.
    if (this.backColorConfiguration != null) {
      backgroundColorEntry = backColorConfiguration.getProfile();
      entryCount += backgroundColorEntry.length;
    }

    if (ecad && this.ecadConfiguration != null) {
      ecadConfig = ecadConfiguration.getProfile();
      entryCount += ecadConfig.length;
    }

    if (smConfig && this.smConfiguration != null) {
    	smConfig_ = smConfiguration.getProfile();
    	entryCount += smConfig_.length;
    }

    // The array is sized exactly. The three sub-profiles follow the fixed entries in order:
    // background, Ecad, then SM. A sub-profile is included only if it is non-null and, for Ecad
    // and SM, also requested.
    WIN_INIENTRY[] profile = new WIN_INIENTRY[entryCount];
    // Font size is saved as negative screen pixels
    Font mapBaseFont = getMappedBaseFont();
    int fontSize = mapBaseFont.getSize();

    profile[0] = new WIN_INIENTRY(SECTION_OPTIONS, ENTRY_OP_TEXT, isTextEnabled() ? "1" : "0");
    profile[1] = new WIN_INIENTRY(SECTION_OPTIONS, ENTRY_OP_FONTS, isFontEnabled() ? "1" : "0");
    profile[2] = new WIN_INIENTRY(SECTION_OPTIONS, ENTRY_OP_LINESTYLE, isLinestyleEnabled() ? "1" : "0");
    profile[3] = new WIN_INIENTRY(SECTION_OPTIONS, ENTRY_OP_DIMENSIONS, isDimensionsEnabled() ? "1" : "0");
    profile[4] = new WIN_INIENTRY(SECTION_OPTIONS, ENTRY_OP_FILLING, isFillingEnabled() ? "1" : "0");
    profile[5] = new WIN_INIENTRY(SECTION_OPTIONS, ENTRY_OP_LOADXREFS, isXRefsEnabled() ? "1" : "0");
    profile[6] = new WIN_INIENTRY(SECTION_OPTIONS, ENTRY_OP_FORCETOBLACK, isForceToBlackEnabled() ? "1" : "0");
    // Only FIT_TO_WINDOW is written as "1"; every other value is written as "0".
    profile[7] = new WIN_INIENTRY(SECTION_OPTIONS, ENTRY_RA_FIT_TO_WINDOW, rasterProperty == FIT_TO_WINDOW ? "1" : "0");
    profile[8] = new WIN_INIENTRY(SECTION_BASE_FONT, ENTRY_BF_FONTNAME, baseFont.getName());
    profile[9] = new WIN_INIENTRY(SECTION_BASE_FONT, ENTRY_BF_IS_ITALIC, baseFont.isItalic() ? "255" : "0");
    profile[10] = new WIN_INIENTRY(SECTION_BASE_FONT, ENTRY_BF_IS_BOLD, baseFont.isBold() ? "700" : "400");
    profile[11] = new WIN_INIENTRY(SECTION_BASE_FONT, ENTRY_BF_FONTSIZE, Integer.toString(fontSize));
    profile[12] = new WIN_INIENTRY(SECTION_OPTIONS, ENTRY_OP_LOOKAHEAD, lookAheadEnabled ? "1" : "0");
    profile[13] = new WIN_INIENTRY(SECTION_OPTIONS, ENTRY_OP_LINEWEIGHT, isLineWeightEnabled() ? "1" : "0");
    profile[14] = new WIN_INIENTRY(SECTION_OPTIONS, ENTRY_OP_USERXREFPATHS, userXRefPaths);
    profile[15] = new WIN_INIENTRY(SECTION_OPTIONS, ENTRY_OP_USERFONTPATHS, userFontPaths);
    profile[16] = new WIN_INIENTRY(SECTION_OPTIONS, ENTRY_OP_RESOLVERESOURCES, resourceResolvingEnabled ? "1" : "0");
    // Units are passed as int, unlike the string values used for the other entries.
    profile[17] = new WIN_INIENTRY(SECTION_OPTIONS, ENTRY_DEF_FILEUNIT, defaultFileUnit);
    profile[18] = new WIN_INIENTRY(SECTION_OPTIONS, ENTRY_MEASURE_UNIT, defaultLengthUnit);

    // Sub-profiles are appended after the fixed entries in the same order used above to count
    // their lengths.
    int index = HEADER_ENTRY_COUNT;
    if (backgroundColorEntry != null) {
      System.arraycopy(backgroundColorEntry, 0, profile, index, backgroundColorEntry.length);
      index += backgroundColorEntry.length;
    }

    if (ecadConfig != null) {
      System.arraycopy(ecadConfig, 0, profile, index, ecadConfig.length);
      index += ecadConfig.length;
    }

    if (smConfig_ != null) {
      System.arraycopy(smConfig_, 0, profile, index, smConfig_.length);
      index += smConfig_.length;
    }

    return profile;
  }
}
