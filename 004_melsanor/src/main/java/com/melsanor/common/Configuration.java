package com.melsanor.common;

import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.util.Profile;

import java.awt.Font;
import java.io.Serializable;

/**
 * Rendering configuration
 */
public class Configuration implements Serializable 
{
    // Options section
    public static final String SECTION_OPTIONS = "Options";
    public static final String ENTRY_OP_TEXT = "SHOWTEXT";
    public static final String ENTRY_OP_FONTS = "SHOWFONTS";
    public static final String ENTRY_OP_LINESTYLE = "SHOWLINESTYLE";
    public static final String ENTRY_OP_DIMENSIONS = "SHOWDIMENSION";
    public static final String ENTRY_OP_FILLING = "SHOWFILL";
    public static final String ENTRY_OP_LINEWEIGHT = "SHOWLINEWEIGHT";
    public static final String ENTRY_OP_LOADXREFS = "SHOWXREFS";
    public static final String ENTRY_OP_FORCETOBLACK = "FORCETOBLACK";
    public static final String ENTRY_OP_RASNOFORCETOBLACK = "RASNOFORCETOBLACK";
    public static final String ENTRY_OP_LOOKAHEAD = "LOOKAHEAD";
    public static final String ENTRY_OP_RESOLVERESOURCES = "RESOLVERESOURCES";
    public static final String ENTRY_OP_DETAILEDERROR = "DETAILEDERROR";
    public static final String ENTRY_RA_FIT_TO_WINDOW = "RASTERFIT";
    
    // BaseFont section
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
    
    // Disable Section
    public static final String SECTION_DISABLE = "Disable";
    public static final String ENTRY_ANTIALIASING = "AntiAliasing";
    public static final String ENTRY_MARKUPFORCETOBLACK = "MarkupForceToBlack";

    // Overlay Options section
    public static final String SECTION_OVERLAY = "Overlay Options";
    public static final String ENTRY_MATCH_EXTENTS = "MatchExtents";

    /**
     * Screen resolution used to convert between font points and pixel heights; 72 points make one
     * inch.
     */
    private static final double DPI = 96.0;
    
    /**
     * Number of base entries written by getProfile(boolean, boolean).
     * Entries of additional configuration sections are appended after them.
     */
    private static final int BASE_ENTRY_COUNT = 21; 
    
    /**
     * Full resolution rasterization constant
     */
    public static final int FULL_RESOLUTION = 0;

    /**
     * Fit to window rasterization constant.
     */
    public static final int FIT_TO_WINDOW = 1;
    
    /**
     * Holds the value 1 and is the default for both unit fields, both here and when a profile
     * lacks the unit entries.
     */
    public static final int DEF_UNIT = FIT_TO_WINDOW;
    
    /**
     * Rasterization property
     */
    private int m_rasterProp;    

    private int m_defFileUnit;
    private int m_defLengthUnit;
    
    /**
     * Enabled/disabled rendering options
     */
    private int m_cadOptions;
    /**
     * If this flag is set, the image is fully parsed 
     * before it is rendered. Otherwise, this happens
     * asynchronously.
     */
    private boolean m_lookAhead;

    private boolean m_resolveResources;
    
    /**
     * The base font configuration
     */
    private Font m_baseFont;

    /**
     * Background color configuration
     */
    private BackgroundColorConfiguration m_backColorConfig;

    /**
     * Additional ECAD options
     */
    private EcadConfiguration m_ecadConfiguration;
    
    /**
     * Additional Scalable Markup options.
     */
    private SMConfiguration m_smConfiguration;
    
    
    private String m_userXRefPaths;
    
    private String m_userFontPaths;
    
    private int m_disabledAntiAliasing;

    private boolean m_overlayMatchExtents;
    
    /**
     * Creates a new rendering configuration with default values but without
     * Scalable Markup configuration enabled.
     */
    public Configuration()
    {
        this(false, true);
    }
    
    /**
     * Creates a new rendering configuration with default values. The ECAD
     * configuration is enabled.
     * 
     * @param withSMConfig if true, the additional rendering options for Scalable
     * Markup remain enabled. If false, they are disabled.
     */
    public Configuration(boolean withSMConfig)
    {
        this(withSMConfig, true);
    }
    
    /**
     * Creates a new rendering configuration with default values.
     * 
     * @param withSMConfig if true, the additional rendering options for Scalable
     * Markup remain enabled. If false, they are disabled.
     * @param withEcadConfig if true, the additional configuration options for
     * ECAD files remain enabled. If false, they are disabled.
     */
    public Configuration(boolean withSMConfig, boolean withEcadConfig)
    {
        // 127 sets bits 1 to 64: text, fonts, linestyle, dimensions, filling, xrefs (32) and line
        // weight (64). Force-to-black (8388608) stays off.
        m_cadOptions = 127; // enable the basic rendering options by default
        m_lookAhead = false;
        m_resolveResources = true;
        m_rasterProp = FULL_RESOLUTION;
        m_baseFont = new Font("SansSerif", Font.PLAIN, 8);
        m_backColorConfig = new BackgroundColorConfiguration();
        // A null sub-configuration is skipped by setProfile and getProfile, and compares equal
        // only to another null.
        m_smConfiguration = (withSMConfig) ? new SMConfiguration() : null; 
        m_ecadConfiguration = (withEcadConfig) ? new EcadConfiguration() : null;
        m_userXRefPaths = "";
        m_userFontPaths = "";
        m_defFileUnit = m_defLengthUnit = DEF_UNIT;
        m_disabledAntiAliasing = 0;
        m_overlayMatchExtents = true;
    }

    /**
     * Constructs a new configuration object with the attributes of another one.
     * 
     * @param config the configuration to use as a base.
     */
    public Configuration(Configuration config)
    {
    	// The base font object is taken over as is. The background, SM and ECAD configurations are
    	// rebuilt through their copy constructors, and a null SM or ECAD configuration stays null.
    	m_cadOptions = config.getOptions();
        m_lookAhead = config.isLookAheadEnabled();
        m_resolveResources = config.isResourceResolvingEnabled();
        m_rasterProp = config.getRasterProperty();
        m_baseFont = config.getBaseFont();
        m_backColorConfig = new BackgroundColorConfiguration(config.getBackColorConfiguration());
        if (config.getSMConfiguration() != null) {
            m_smConfiguration = new SMConfiguration(config.getSMConfiguration());
        } else 
        {
            m_smConfiguration = null;
        }
        if (config.getEcadConfiguration() != null) {
            m_ecadConfiguration = new EcadConfiguration(config.getEcadConfiguration());
        } else 
        {
            m_ecadConfiguration = null;
        }
        m_userXRefPaths = config.getUserXRefPaths();
        m_userFontPaths = config.getUserFontPaths();
        m_defFileUnit = config.getDefaultFileUnit();
        m_defLengthUnit = config.getDefaultLengthUnit();
        m_disabledAntiAliasing = config.getDisabledAntiAliasing();

        m_overlayMatchExtents = config.isOverlayMatchExtents();
    }
    
    /**
     * Returns a bitfield of all enabled rendering options
     * @return the option bitfield. A bit holds 1 if the option is set.
     */
    public int getOptions()
    {
        return m_cadOptions;
    }
    
    /**
     * Sets a bitfield of enabled rendering options.
     * @param options the option bitfield. A set bit corresponds to an enabled
     * option. The other bits are counted as disabled.
     */
    public void setOptions(int options)
    {
        m_cadOptions = options;
    }
    
    /**
     * Returns whether an option is enabled.
     * @param option the option to check. It is counted as enabled if the 
     * corresponding bit in the bitfield is set.
     * @return true if the option is enabled.
     */
    public boolean isOptionEnabled(int option)
    {
        // Every bit of option must be set, so a combined mask like 3 is true only when both text
        // and fonts are on. A mask of 0 is always true.
        return (option & m_cadOptions) == option;
    }
    
    /**
     * Sets whether an option is enabled.
     * @param option the option to change.
     * @param enabled true if the option is set or false if it is unset.
     */
    public void setOptionEnabled(int option, boolean enabled)
    {
        // Only the bits in option change; all other option bits are kept.
        m_cadOptions = enabled ?
            m_cadOptions | option:
            m_cadOptions & ~option;
    }
    
    /**
     * Returns whether text rendering is enabled.
     * @return true if text rendering is enabled.
     */
    public boolean isTextEnabled()
    {
        return isOptionEnabled(1);
    }
    
    /**
     * Sets whether text rendering is enabled.
     * @param enabled true if text rendering is enabled.
     */
    public void setTextEnabled(boolean enabled)
    {
        setOptionEnabled(1, enabled);
    }
    
    /**
     * Returns whether font rendering is enabled.
     * @return true if font rendering is enabled.
     */
    public boolean isFontEnabled()
    {
        return isOptionEnabled(2);
    }
    
    /**
     * Sets whether font rendering is enabled.
     * @param enabled true if font rendering is enabled.
     */
    public void setFontEnabled(boolean enabled)
    {
        setOptionEnabled(2, enabled);
    }
    
    /**
     * Returns whether linestyle rendering is enabled.
     * @return true if linestyle rendering is enabled.
     */
    public boolean isLinestyleEnabled()
    {
        return isOptionEnabled(4);
    }
    
    /**
     * Sets whether linestyle rendering is enabled.
     * @param enabled true if linestyle rendering is enabled.
     */
    public void setLinestyleEnabled(boolean enabled)
    {
        setOptionEnabled(4, enabled);
        // Keeps the Scalable Markup line style in step with this flag whenever an SM configuration
        // is present.
        if (m_smConfiguration != null)
            m_smConfiguration.enableLineStyle(isLinestyleEnabled());
    }
    
    /**
     * Returns whether dimension rendering is enabled.
     * @return true if dimension rendering is enabled.
     */
    public boolean isDimensionsEnabled()
    {
        return isOptionEnabled(8);
    }
    
    /**
     * Sets whether dimension rendering is enabled.
     * @param enabled true if dimension rendering is enabled.
     */
    public void setDimensionsEnabled(boolean enabled)
    {
        setOptionEnabled(8, enabled);
    }
    
    /**
     * Returns whether filling is enabled.
     * @return true if filling is enabled.
     */
    public boolean isFillingEnabled()
    {
        return isOptionEnabled(16);
    }
    
    /**
     * Sets whether filling is enabled.
     * @param enabled true if filling is enabled.
     */
    public void setFillingEnabled(boolean enabled)
    {
        setOptionEnabled(16, enabled);
    }
    
    /**
     * Returns whether thick line rendering is enabled.
     * @return true if thick line rendering is enabled.
     */
    public boolean isLineWeightEnabled()
    {
        return isOptionEnabled(64);
    }
    
    /**
     * Sets whether thick line rendering is enabled.
     * @param enabled true if thick line rendering is enabled.
     */
    public void setLineWeightEnabled(boolean enabled)
    {
        setOptionEnabled(64, enabled);
    }
    
    /**
     * Returns whether external references should be loaded.
     * @return true if external references should be loaded.
     */
    public boolean isXRefsEnabled()
    {
        return isOptionEnabled(32);
    }
    
    /**
     * Sets whether external references should be loaded.
     * @param enabled true if external references should be loaded.
     */
    public void setXRefsEnabled(boolean enabled)
    {
        setOptionEnabled(32, enabled);
    }
    
    /**
     * Returns whether all colors should be set to black.
     * @return true if all colors should be set to black.
     */
    public boolean isForceToBlackEnabled()
    {
        return isOptionEnabled(8388608);
    }

    /**
     * Sets whether all colors should be set to black.
     * @param enabled true if all colors should be set to black.
     */
    public void setForceToBlack(boolean enabled)
    {
        setOptionEnabled(8388608, enabled);
    }
    
    /**
     * Returns whether look ahead is enabled. If this is the case, the image
     * is fully parsed before it is rendered. Otherwise, this happens
     * asynchronously.
     * @return true if look ahead is enabled.
     */
    public boolean isLookAheadEnabled()
    {
        return m_lookAhead;
    }

    /**
     * Sets whether look ahead is enabled. If this is the case, the image
     * is fully parsed before it is rendered. Otherwise, this happens
     * asynchronously.
     * @param enabled true if look ahead is enabled.
     */
    public void setLookAheadEnabled(boolean enabled)
    {
        m_lookAhead = enabled;
    }
    
    
    public boolean isResourceResolvingEnabled()
    {
        return m_resolveResources;
    }
    
    public void setResourceResolvingEnabled(boolean resolveResources)
    {
        m_resolveResources = resolveResources;
    }
    
    /**
     * Returns a raster property, describing the raster output mode.
     * @return a constant like <code>Configuration.FIT_TO_WINDOW</code>.
     */
    public int getRasterProperty()
    {
        return m_rasterProp;
    }
    
    /**
     * Sets a raster property, describing the raster output mode.
     * @param rasterProp a constant like <code>Configuration.FIT_TO_WINDOW</code>.
     */
    public void setRasterProperty(int rasterProp)
    {
        m_rasterProp = rasterProp;
    }
    
    /**
     * Returns the default font for text rendering.
     * @return a default font object.
     */
    public Font getBaseFont()
    {
        return m_baseFont;
    }
    
    /**
     * Sets the default font for text rendering.
     * @param basefont a default font object.
     */
    public void setBaseFont(Font basefont)
    {
        m_baseFont = basefont;
    }
    
    public Font getMappedBaseFont()
    {
        // Converts the point size into a negative pixel height at 96 DPI
        Font baseFont = getBaseFont();
        // Produces a negative pixel height, the form stored in profiles. With the default 8 point
        // font: round(-8 * 96 / 72) = round(-10.67) = -11.
        int size = (int) Math.round(-baseFont.getSize() * DPI / 72);
        return new Font(baseFont.getName(), baseFont.getStyle(), size);
    }
    
    /**
     * Returns the background color configuration used to render vector images.
     * @return a configuration object for background color.
     */
    public BackgroundColorConfiguration getBackColorConfiguration()
    {
        return m_backColorConfig;
    }
    
    /**
     * Sets the background color configuration used to render vector images.
     * @param config a configuration object for background color.
     */
    public void setBackColorConfiguration(BackgroundColorConfiguration config)
    {
        m_backColorConfig = config;
    }
    
    /**
     * Returns the additional configuration object for ECAD files or images.
     * @return a configuration object for some miscellaneous ECAD options.
     */
    public EcadConfiguration getEcadConfiguration()
    {
        return m_ecadConfiguration;
    }

    /**
     * Sets the additional configuration object for ECAD files or images.
     * @param config a configuration object for some miscellaneous ECAD options.
     */
    public void setEcadConfiguration(EcadConfiguration config)
    {
        m_ecadConfiguration = config;
    }
    
    /**
     * Returns the additional configuration object for Scalable Markup files.
     * @return a configuration object for some miscellaneous Scalable Markup options.
     */
    public SMConfiguration getSMConfiguration()
    {
        return m_smConfiguration;
    }

    /**
     * Sets the additional configuration object for Scalable Markup files.
     * @param config a configuration object for some miscellaneous Scalable Markup options.
     */
    public void setSMConfiguration(SMConfiguration config)
    {
        m_smConfiguration = config;
    }
    
    /**
     * Sets additional search paths for external references.
     * @param paths additional user-given paths, separated by
     * <code>java.io.File.pathSeparatorChar</code>.
     */
    public void setUserXRefPaths(String paths)
    {
        // Null is stored as an empty string, so the path comparisons can call equals on it without
        // a null check.
        m_userXRefPaths = (paths != null) ? paths : "";
    }
    
    /**
     * Retrieves additional search paths for external references.
     * @return additional user-given paths, separated by
     * <code>java.io.File.pathSeparatorChar</code>.
     */
    public String getUserXRefPaths()
    {
        return m_userXRefPaths;
    }

    public void setDefaultLengthUnit(int defLengthUnit)
    {
        m_defLengthUnit = defLengthUnit;
    }
    
    public int getDefaultLengthUnit()
    {
        return m_defLengthUnit;
    }

    public void setDefaultFileUnit(int defFileUnit)
    {
        m_defFileUnit = defFileUnit;
    }
    
    public int getDefaultFileUnit()
    {
        return m_defFileUnit;
    }

    /**
     * Sets additional search paths for external fonts.
     * @param paths additional user-given paths, separated by
     * <code>java.io.File.pathSeparatorChar</code>.
     */
    public void setUserFontPaths(String paths)
    {
        // Null is stored as an empty string, so the path comparisons can call equals on it without
        // a null check.
        m_userFontPaths = (paths != null) ? paths : "";
    }
    
    /**
     * Retrieves additional search paths for external fonts.
     * @return additional user-given paths, separated by
     * <code>java.io.File.pathSeparatorChar</code>.
     */
    public String getUserFontPaths()
    {
        return m_userFontPaths;
    }

    public int getDisabledAntiAliasing()
    {
        return m_disabledAntiAliasing;
    }

    public void setDisabledAntiAliasing(int disabledAntiAliasing)
    {
        m_disabledAntiAliasing = disabledAntiAliasing;
    }

    public boolean isOverlayMatchExtents()
    {
        return m_overlayMatchExtents;
    }

    public void setOverlayMatchExtents(boolean flag)
    {
        m_overlayMatchExtents = flag;
    }

    public boolean hasSameVectorConfig(Configuration otherConfiguration)
    {
        // Compares the whole option bitfield, so any differing bit counts as a different vector
        // setup.
        return m_cadOptions == otherConfiguration.getOptions();
    }
    
    public boolean hasSameBaseFontConfig(Configuration otherConfiguration)
    {
        // Compares only name, size and style, so fonts that match on those three count as the
        // same.
        return m_baseFont.getName().equals(otherConfiguration.getBaseFont().getName()) 
                && m_baseFont.getSize() == otherConfiguration.getBaseFont().getSize()
                && m_baseFont.getStyle() == otherConfiguration.getBaseFont().getStyle();
    }

    public boolean hasSameEcadConfiguration(EcadConfiguration otherConfiguration)
    {
        // Equal when both are null, or when this side's equals accepts the other.
        if (m_ecadConfiguration != null)
            return m_ecadConfiguration.equals(otherConfiguration);
        else
            return otherConfiguration == null;
    }

    public boolean hasSameSMConfiguration(SMConfiguration otherConfiguration)
    {
        if (m_smConfiguration != null)
            return m_smConfiguration.equals(otherConfiguration);
        else
            return otherConfiguration == null;
    }
    
    public boolean hasSameBgColorConfiguration(
        BackgroundColorConfiguration otherConfiguration)
    {
        if (m_backColorConfig != null)
            return m_backColorConfig.equals(otherConfiguration);
        else
            return otherConfiguration == null;
    }
    
    public boolean hasSameUserXRefPaths(Configuration otherConfiguration)
    {
        return m_userXRefPaths.equals(otherConfiguration.getUserXRefPaths());
    }
    
    public boolean hasSameUserFontPaths(Configuration otherConfiguration)
    {
        return m_userFontPaths.equals(otherConfiguration.getUserFontPaths());
    }

    /**
     * This overload takes a Configuration, so code calling equals(Object), such as collections,
     * does not reach it. Every stored setting takes part in the comparison.
     */
    public boolean equals(Configuration otherConfiguration)
    {
        return m_rasterProp == otherConfiguration.getRasterProperty()
            && m_lookAhead == otherConfiguration.isLookAheadEnabled()
            && m_resolveResources == otherConfiguration.isResourceResolvingEnabled()
            && hasSameVectorConfig(otherConfiguration)
            && hasSameBaseFontConfig(otherConfiguration)
            && m_backColorConfig.equals(otherConfiguration.getBackColorConfiguration())
            && hasSameEcadConfiguration(otherConfiguration.getEcadConfiguration())
            && hasSameSMConfiguration(otherConfiguration.getSMConfiguration())
            && hasSameUserXRefPaths(otherConfiguration)
            && hasSameUserFontPaths(otherConfiguration)
            && m_defLengthUnit == otherConfiguration.getDefaultLengthUnit() 
            && m_defFileUnit == otherConfiguration.getDefaultFileUnit() 
            && m_disabledAntiAliasing == otherConfiguration.getDisabledAntiAliasing()
            && m_overlayMatchExtents == otherConfiguration.isOverlayMatchExtents();
    }

    /**
     * Checks whether a document needs to be rendered again if it
     * has been created with another rendering configuration.
     * @param otherConfiguration the other configuration to compare
     * @return true when regeneration is needed, false otherwise.
     */
    public boolean regen(Configuration otherConfiguration)
    {
        // Only the option bits and the base font force a new render. Colors, paths, units and the
        // other settings can change without one.
        return !hasSameVectorConfig(otherConfiguration)
            || !hasSameBaseFontConfig(otherConfiguration);
    }

    public void setProfile(Profile cfg)
    {
        String face = m_baseFont.getName();
        int size = 0;
        m_baseFont.getSize();
        int style = 0;
        // Background settings are read from the same profile first, before the option bits.
        m_backColorConfig.setProfile(cfg);
        setOptionEnabled(1, cfg.getBoolean(SECTION_OPTIONS, ENTRY_OP_TEXT, true));
        setOptionEnabled(2, cfg.getBoolean(SECTION_OPTIONS, ENTRY_OP_FONTS, true));
        setOptionEnabled(4, cfg.getBoolean(SECTION_OPTIONS, ENTRY_OP_LINESTYLE, true));
        setOptionEnabled(8, cfg.getBoolean(SECTION_OPTIONS, ENTRY_OP_DIMENSIONS, true));
        setOptionEnabled(16, cfg.getBoolean(SECTION_OPTIONS, ENTRY_OP_FILLING, true));
        setOptionEnabled(64, cfg.getBoolean(SECTION_OPTIONS, ENTRY_OP_LINEWEIGHT, true));
        setOptionEnabled(32, cfg.getBoolean(SECTION_OPTIONS, ENTRY_OP_LOADXREFS, true));
        // Force-to-black defaults to off when the entry is missing; every other option bit
        // defaults to on.
        setOptionEnabled(8388608, cfg.getBoolean(SECTION_OPTIONS, ENTRY_OP_FORCETOBLACK, false));
        // When the entry is missing this defaults to FIT_TO_WINDOW, although the constructor
        // starts at FULL_RESOLUTION.
        m_rasterProp = cfg.getInteger(SECTION_OPTIONS, ENTRY_RA_FIT_TO_WINDOW, FIT_TO_WINDOW);
        m_lookAhead = cfg.getBoolean(SECTION_OPTIONS, ENTRY_OP_LOOKAHEAD, false);
        m_resolveResources = cfg.getBoolean(SECTION_OPTIONS, ENTRY_OP_RESOLVERESOURCES, true);
        int italic = 0; // 0=non-italic, 1=italic;
        int weight = 0; // 0= 400, 1=700
        face = cfg.getString(SECTION_BASE_FONT, ENTRY_BF_FONTNAME, "Arial");
        // Any nonzero value counts as italic, so the "255" that getProfile writes reads back as
        // italic.
        italic = cfg.getInteger(SECTION_BASE_FONT, ENTRY_BF_IS_ITALIC, 0) != 0 ? 1 : 0;
        // Weights of 700 or more read as bold; anything lower reads as plain.
        weight = cfg.getInteger(SECTION_BASE_FONT, ENTRY_BF_IS_BOLD, 400) >= 700 ? 1 : 0;
        // The stored size is a negative pixel height at 96 DPI, turned back into points. Default
        // -10 gives round(10 * 72 / 96) = round(7.5) = 8. A stored -11 gives round(8.25) = 8, so 8
        // points survives a save and reload.
        size = (int) Math.round(-cfg.getInteger(SECTION_BASE_FONT, ENTRY_BF_FONTSIZE, -10) * 72.0 / DPI);
        style = 0 | ((italic != 0) ? Font.ITALIC : 0) | ((weight != 0) ? Font.BOLD : 0);
        m_baseFont = new Font(face, style, size);
        // ECAD and SM settings are read only when those sub-configurations exist; a profile cannot
        // create them.
        if (m_ecadConfiguration != null)
            m_ecadConfiguration.setProfile(cfg);
        if (m_smConfiguration != null)
            m_smConfiguration.setProfile(cfg);
        m_userXRefPaths = cfg.getString(SECTION_OPTIONS, ENTRY_OP_USERXREFPATHS, "");
        m_userFontPaths = cfg.getString(SECTION_OPTIONS, ENTRY_OP_USERFONTPATHS, "");
        m_defLengthUnit = cfg.getInteger(SECTION_OPTIONS, ENTRY_MEASURE_UNIT, DEF_UNIT);
        m_defFileUnit = cfg.getInteger(SECTION_OPTIONS, ENTRY_DEF_FILEUNIT, DEF_UNIT);
        m_disabledAntiAliasing = cfg.getInteger(SECTION_DISABLE, ENTRY_ANTIALIASING, 0);
        m_overlayMatchExtents = cfg.getBoolean(SECTION_OVERLAY, ENTRY_MATCH_EXTENTS, true);
    }

    public WIN_INIENTRY[] getProfile()
    {
        // Writes both the ECAD and SM entries whenever those sub-configurations exist.
        return getProfile(true, true);
    }
    
    public WIN_INIENTRY[] getProfile(boolean withEcadConfig, boolean withSmConfig)
    {
        // The array size is the fixed entries plus each included section. It has to match the
        // copies at the end exactly, or the array ends with null slots or the copy overflows.
        int entryCount = BASE_ENTRY_COUNT;
        
        WIN_INIENTRY[] backColorEntries = null;
        if (m_backColorConfig != null)
        {
            backColorEntries = m_backColorConfig.getProfile();
            entryCount += backColorEntries.length;
        }
        
        WIN_INIENTRY[] ecadEntries = null;
        if (withEcadConfig && m_ecadConfiguration != null)
        {
            ecadEntries = m_ecadConfiguration.getProfile();
            entryCount += ecadEntries.length;
        }

        WIN_INIENTRY[] smEntries = null;
        if (withSmConfig && m_smConfiguration != null)
        {
            smEntries = m_smConfiguration.getProfile();
            entryCount += smEntries.length;
        }
        
        WIN_INIENTRY[] inientries = new WIN_INIENTRY[entryCount];
        // The font size is written as a negative pixel height, the same form that setProfile reads
        // back.
        int nSize = getMappedBaseFont().getSize();
        inientries[0] = new WIN_INIENTRY(SECTION_OPTIONS, ENTRY_OP_TEXT, isTextEnabled() ? "1" : "0");
        inientries[1] = new WIN_INIENTRY(SECTION_OPTIONS, ENTRY_OP_FONTS, isFontEnabled() ? "1" : "0");
        inientries[2] = new WIN_INIENTRY(SECTION_OPTIONS, ENTRY_OP_LINESTYLE, isLinestyleEnabled() ? "1" : "0");
        inientries[3] = new WIN_INIENTRY(SECTION_OPTIONS, ENTRY_OP_DIMENSIONS, isDimensionsEnabled() ? "1" : "0");
        inientries[4] = new WIN_INIENTRY(SECTION_OPTIONS, ENTRY_OP_FILLING, isFillingEnabled() ? "1" : "0");
        inientries[5] = new WIN_INIENTRY(SECTION_OPTIONS, ENTRY_OP_LOADXREFS, isXRefsEnabled() ? "1" : "0");
        inientries[6] = new WIN_INIENTRY(SECTION_OPTIONS, ENTRY_OP_FORCETOBLACK, isForceToBlackEnabled() ? "1" : "0");
        // Written as 1 only for FIT_TO_WINDOW and 0 otherwise, so any other raster value reloads
        // as 0.
        inientries[7] = new WIN_INIENTRY(SECTION_OPTIONS, ENTRY_RA_FIT_TO_WINDOW, m_rasterProp == FIT_TO_WINDOW ? "1" : "0");

        inientries[8] = new WIN_INIENTRY(SECTION_BASE_FONT, ENTRY_BF_FONTNAME, m_baseFont.getName());
        // 255 for italic; setProfile accepts any nonzero value as italic.
        inientries[9] = new WIN_INIENTRY(SECTION_BASE_FONT, ENTRY_BF_IS_ITALIC, m_baseFont.isItalic() ? "255" : "0");
        // Windows-style weights: 700 for bold, 400 for plain, matching the 700 threshold in
        // setProfile.
        inientries[10] = new WIN_INIENTRY(SECTION_BASE_FONT, ENTRY_BF_IS_BOLD, m_baseFont.isBold() ? "700" : "400");
        inientries[11] = new WIN_INIENTRY(SECTION_BASE_FONT, ENTRY_BF_FONTSIZE, Integer.toString(nSize));

        inientries[12] = new WIN_INIENTRY(SECTION_OPTIONS, ENTRY_OP_LOOKAHEAD, m_lookAhead ? "1" : "0");
        inientries[13] = new WIN_INIENTRY(SECTION_OPTIONS, ENTRY_OP_LINEWEIGHT, isLineWeightEnabled() ? "1" : "0");
        inientries[14] = new WIN_INIENTRY(SECTION_OPTIONS, ENTRY_OP_USERXREFPATHS, m_userXRefPaths); 
        inientries[15] = new WIN_INIENTRY(SECTION_OPTIONS, ENTRY_OP_USERFONTPATHS, m_userFontPaths); 
        inientries[16] = new WIN_INIENTRY(SECTION_OPTIONS, ENTRY_OP_RESOLVERESOURCES, 
            m_resolveResources ? "1" : "0");
        inientries[17] = new WIN_INIENTRY(SECTION_OPTIONS, ENTRY_DEF_FILEUNIT, m_defFileUnit); 
        inientries[18] = new WIN_INIENTRY(SECTION_OPTIONS, ENTRY_MEASURE_UNIT, m_defLengthUnit); 
        inientries[19] = new WIN_INIENTRY(SECTION_DISABLE, ENTRY_ANTIALIASING, m_disabledAntiAliasing);
        inientries[20] = new WIN_INIENTRY(SECTION_OVERLAY, ENTRY_MATCH_EXTENTS, isOverlayMatchExtents() ? "1" : "0");
        
        // Sections follow the fixed entries in a set order: background, then ECAD, then SM.
        int offset = BASE_ENTRY_COUNT;
        if (backColorEntries != null)
        {
            System.arraycopy(backColorEntries, 0, inientries, offset, backColorEntries.length);
            offset += backColorEntries.length;
        }
        if (ecadEntries != null)
        {
            System.arraycopy(ecadEntries, 0, inientries, offset, ecadEntries.length);
            offset += ecadEntries.length;
        }
        if (smEntries != null)
        {
            System.arraycopy(smEntries, 0, inientries, offset, smEntries.length);
            offset += smEntries.length;
        }
        return inientries;
    }   
}
