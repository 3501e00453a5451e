/*
 * Holds a fixed set of boolean, int and string settings, plus an attached SMColorsConfiguration,
 * and moves them between several forms: another SMConfiguration (copy constructor, copy, equals,
 * needUpdates), a flat int array (getOptions and setOptions), values read from a Profile one key
 * at a time, and WIN_INIENTRY records written back to a Profile. Each setting has an index
 * constant from 0 to 25 and a key string under section Options. The array slots and the
 * readProfile and getProfile(int) switches all share those indexes. setProfile and getProfile()
 * walk the indexes from 0 to getEntryCount() - 1 and then hand off to the color profile, so local
 * entries always come before color entries.
 */
package com.melsanor.common;

import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.util.Profile;

/**
 * Instances are mutable, and every setter stores its argument as given except setAxesSize, which
 * clamps.
 */
public class SMConfiguration
{
    /**
     * Section name used with every key in readProfile and with every record built by
     * getProfile(int), so all local settings share one section. Color entries come from
     * SMColorsConfiguration.getProfile instead.
     */
    public static final String SECTION_SM_OPTIONS = "Options";

    /**
     * Key strings for the Profile. Each pairs with one index constant in the readProfile and
     * getProfile(int) switches, for example ENTRY_SHADING with SHADING. Renaming a key means
     * values stored under the old name are no longer matched on read.
     */
    public static final String ENTRY_SHADING = "SmoothShading";
    public static final String ENTRY_BF_REMOVAL = "BackFaceRemoval";
    public static final String ENTRY_LINE_STYLE = "3DLineStyle";
    public static final String ENTRY_HID_LINE = "HiddenLinePrecise";
    public static final String ENTRY_SHOW_AXES = "ShowGlobalAxes";
    public static final String ENTRY_TRISTRIP = "TriStrip";
    public static final String ENTRY_DYN_RENDER = "DynamicRendering";
    public static final String ENTRY_SEL_HIGHLT = "SelectionHighLight";
    public static final String ENTRY_NB_DIGITS = "DigitsNumber";
    public static final String ENTRY_NB_INTEGRAL_DIGITS = "IntegralDigitsNumber";
    public static final String ENTRY_DEF_MESH = "DefaultMeshResolution";
    public static final String ENTRY_LOAD_MESH = "LoadFacetedData";
    public static final String ENTRY_LOADER_MNGR = "3DPolicyManager";
    public static final String ENTRY_PREF_FRAME_RATE = "PreferredFrameRate";
    public static final String ENTRY_INITIAL_VISIBILITY = "InitialVisibility";
    public static final String ENTRY_DEF_MANIP = "ManipulatorAlignwithUCS";
    public static final String ENTRY_INITIAL_EXPANDTREELEVEL = "ExpandTreeLevel";
    public static final String ENTRY_PMI_RENDERING = "PmiTextRenderingStyle";
    public static final String ENTRY_PMI_INITIAL_VISIBILITY = "PmiInitialVisibility";
    public static final String ENTRY_PMI_THRESHOLD = "PmiThreshold";

    public static final String ENTRY_BACKGROUND_TYPE = "BkType";
    public static final String ENTRY_BACKGROUND_IMAGES = "BkImages";
    public static final String ENTRY_AXES_SIZE = "AxesSize";

    public static final String ENTRY_HEAVYWEIGHT =  "HeavyWeight";
    public static final String ENTRY_CONSTRUCT_TREE_ONDEMAND = "ConstructTreeOnDemand";
    public static final String ENTRY_WALKTHROUGH_SHOWDIALOG = "WalkthroughShowDialog";
    public static final String ENTRY_WALKTHROUGH_SAVESTATE = "WalkthroughSaveState";

    /**
     * Values for the initialVisibility setting; DEF_INITIALVISIBILITY is DEFAULTVISIBILITY.
     * setInitialVisibility accepts any int, so nothing enforces this range.
     */
    public static final int DEFAULTVISIBILITY = 0;
    public static final int ALLVISIBLE = 1;
    public static final int ALLINVISIBLE = 2;

    /**
     * Values for the selHighlight setting; DEF_SELECT_HIGHLT is BBOX_HIGHLIGHT, and
     * setSelHighlight stores any int.
     */
    public static final int BBOX_HIGHLIGHT = 0;
    public static final int ENTCOLOR_HIGHLIGHT = 1;

    /**
     * PMI rendering style values. readProfile falls back to PMIRENDERMODE_NATIVE when reading the
     * style.
     */
    public static final int PMIRENDERMODE_NATIVE = 0;
    public static final int PMIRENDERMODE_2D = 0x00100000;
    public static final int PMIRENDERMODE_3D = 0x00200000;

    /**
     * Index constants, one per setting, running from 0 to 25 with no gaps. They address slots in
     * the getOptions and setOptions arrays and select the case in readProfile and getProfile(int).
     * The profile loops walk them in numeric order, so a new setting needs all of the following:
     * the next free index, a case in both switches, handling in both option methods, and a larger
     * NB_LOCAL_ENTRIES.
     */
    public static final int SHADING = 0;
    public static final int BACKFACE = 1;
    public static final int HIDDENLINE = 2;
    public static final int SHOWAXES = 3;
    public static final int RENDERING = 4;
    public static final int SELECT_HIGHLT = 5;
    public static final int MESHRESOL = 6;
    public static final int NBDIGITS = 7;
    public static final int DYNLOADMANAGER = 8;
    public static final int MESHDATA = 9;
    public static final int INITIALVISIBILITY = 10;
    public static final int PREFFRAMERATE = 11;
    public static final int TRISTRIP = 12;
    public static final int LINESTYLE = 13;
    public static final int MANIPALIGNWITHUCS = 14;
    public static final int TREEMODELTREE = 15;
    public static final int PMI_RENDERING_STYLE = 16;
    public static final int PMI_INITIALVISIBILITY = 17;
    public static final int PMI_THRESHOLD = 18;
    public static final int BACKGROUND_TYPE = 19;
    public static final int BACKGROUND_IMAGES = 20;
    public static final int AXES_SIZE = 21;
    public static final int HEAVYWEIGHT = 22;
    public static final int WALKTHROUGH_SHOWDIALOG = 23;
    public static final int CONSTRUCTTREEONDEMAND = 24;
    public static final int WALKTHROUGH_SAVESTATE = 25;

    /**
     * This must be one more than the highest index constant (WALKTHROUGH_SAVESTATE = 25). It sizes the
     * options array and bounds the profile loops.
     */
    public static final int NB_LOCAL_ENTRIES = 26;
    
    /**
     * Candidate string values for the background settings. Within this class only NO_GRADIENT is
     * used, as the background type fallback in readProfile. The background setters store any
     * string unchanged.
     */
    public static final String NO_GRADIENT = "PLAIN";
    public static final String RADIAL_TOP_LEFT = "TOP_LEFT";
    public static final String RADIAL_TOP = "TOP";
    public static final String RADIAL_TOP_RIGHT = "TOP_RIGHT";
    public static final String RADIAL_LEFT = "LEFT";
    public static final String RADIAL_CENTER = "CENTER";
    public static final String RADIAL_RIGHT = "RIGHT";
    public static final String RADIAL_BOTTOM_LEFT = "BOTTOM_LEFT";
    public static final String RADIAL_BOTTOM = "BOTTOM";
    public static final String RADIAL_BOTTOM_RIGHT = "BOTTOM_RIGHT";
    public static final String DIRECTIONAL_TOP_LEFT = "135";
    public static final String DIRECTIONAL_TOP = "90";
    public static final String DIRECTIONAL_TOP_RIGHT = "45";
    public static final String DIRECTIONAL_LEFT = "180";
    public static final String DIRECTIONAL_RIGHT = "0";
    public static final String DIRECTIONAL_BOTTOM_LEFT = "225";
    public static final String DIRECTIONAL_BOTTOM = "270";
    public static final String DIRECTIONAL_BOTTOM_RIGHT = "315";
    public static final String BGND_POS_TOP_LEFT = "TOP_LEFT";
    public static final String BGND_POS_TOP = "TOP";
    public static final String BGND_POS_TOP_RIGHT = "TOP_RIGHT";
    public static final String BGND_POS_LEFT = "LEFT";
    public static final String BGND_POS_CENTER = "CENTER";
    public static final String BGND_POS_RIGHT = "RIGHT";
    public static final String BGND_POS_BOTTOM_LEFT = "BOTTOM_LEFT";
    public static final String BGND_POS_BOTTOM = "BOTTOM";
    public static final String BGND_POS_BOTTOM_RIGHT = "BOTTOM_RIGHT";
    public static final String BGND_STRETCH_NONE = "NONE";
    public static final String BGND_STRETCH_FILL = "FILL";
    public static final String BGND_STRETCH_UNIFORM = "UNIFORM";
    public static final String BGND_STRETCH_UNIFORM_TO_FILL = "UNIFORM_TO_FILL";
    /**
     * Upper bound applied by setAxesSize and returned by getAxesMaximumSize; the lower bound there
     * is 0.
     */
    public static final int MAXIMUM_AXES_SIZE = 100;

    /**
     * Defaults used by the SMColorsConfiguration constructor and as fallback arguments in
     * readProfile. The constructor assigns only some of the settings, so not every default here is
     * in place right after construction.
     */
    public static final boolean DEF_SHADING = true;
    public static final boolean DEF_BACKFACE = false;
    public static final boolean DEF_LINESTYLE = false;
    public static final boolean DEF_HIDDENLINE = false;
    public static final boolean DEF_SHOWAXES = true;
    public static final boolean DEF_TRISTRIP = true;
    public static final boolean DEF_MESHDATA = true;
    public static final boolean DEF_DYNLOADMANAGER = true;
    public static final boolean DEF_MANIPALIGNWITHUCS = false;
    public static final int DEF_TREEMODELTREE = 3;
    public static final int DEF_RENDERING = 5;
    public static final int DEF_SELECT_HIGHLT = BBOX_HIGHLIGHT;
    public static final int DEF_MESHRESOL = 2;
    public static final int DEF_NBDIGITS = 6;
    public static final int DEF_NB_INTEGRAL_DIGITS = 5;
    public static final int DEF_INITIALVISIBILITY = DEFAULTVISIBILITY;
    public static final int DEF_PREFFRAMERATE = 0;
    public static final boolean DEF_PMI_INITIALVISIBILITY = false;
    public static final int DEF_PMI_THRESHOLD = 200;

    public static final String DEF_BACKGROUND_TYPE = NO_GRADIENT;
    public static final String DEF_BACKGROUND_IMAGES = "";
    /**
     * The default axes size equals MAXIMUM_AXES_SIZE, and readProfile uses this constant as the
     * same fallback.
     */
    public static final int DEF_AXES_SIZE = 100;

    /**
     * Initial values for these four flags come from these defaults. readProfile, however, passes
     * the current field value rather than a DEF constant as the fallback for HEAVYWEIGHT and both
     * walkthrough keys.
     */
    public static final boolean DEF_HEAVYWEIGHT = true;
    public static final boolean DEF_WALKTHROUGH_SHOWDIALOG = true;
    public static final boolean DEF_WALKTHROUGH_SAVESTATE = false;
    public static final boolean DEF_CONSTRUCTTREEONDEMAND = false;

    /**
     * Initialized at declaration, so every constructor starts from these defaults before a copy or
     * a profile read replaces them.
     */
    private boolean walkthroughShowDialog = DEF_WALKTHROUGH_SHOWDIALOG;
    private boolean walkthroughSaveState = DEF_WALKTHROUGH_SAVESTATE;
    private boolean constructTreeOnDemand = DEF_CONSTRUCTTREEONDEMAND;
    
    /**
     * Setting fields. The constructors, copy, equals, getOptions and setOptions reach them through
     * the accessors. The exceptions are the direct assignments of colorProfile and of heavyWeight
     * in the constructors.
     */
    private boolean smoothShading;
    private boolean backFaceRemoval;
    private boolean lineStyleEnabled;
    private boolean hiddenLinePrecise;
    private boolean axesShow;
    private boolean triStripEnabled;
    private boolean loadMesh;
    private boolean dynamicLoadManager;
    private int     expandTreeLevel;
    private boolean manipulatorAlignedWithCurUCS;
    private int initialVisibility;
    private int dynRendering;
    private int selHighlight;
    private int defMeshRes;
    private int digitNumber;
    private int reservedInt;
    private int preferredFrameRate;

    /**
     * PMI settings: an int rendering style, a visibility flag and an int threshold. Each has its
     * own key and index.
     */
    private int pmiRenderingStyle;
    private boolean pmiInitialVisibility;
    private int pmiThreshold;

    /**
     * Both strings pass through the profile methods, equals, copy and the copy constructor.
     * getOptions fills no slot for them and setOptions does not read them.
     */
    private String backgroundType;
    private String backgroundImages;
    /**
     * Always within 0 to MAXIMUM_AXES_SIZE. setAxesSize is its only writer and clamps, and the
     * initial 0 is already in range.
     */
    private int axesSize;

    private boolean heavyWeight;
    
    /**
     * Held by reference. The SMColorsConfiguration constructor and setColorProfile keep the object
     * they are given, so the caller shares it. The copy constructor builds its own instance.
     */
    private SMColorsConfiguration colorProfile;

    /**
     * Starts from the defaults with a newly built color profile.
     */
    public SMConfiguration()
    {
        this(new SMColorsConfiguration());
    }

    /**
     * Copies every setting of config through its getters and the matching setters. The color
     * profile is rebuilt through the SMColorsConfiguration copy constructor, so the two objects do
     * not share a color profile instance. A null config throws at the first getter call.
     */
    public SMConfiguration(final SMConfiguration config)
    {
        // Replaced by setHeavyWeight further down, so the final value is the one taken from
        // config.
        this.heavyWeight = true;

        this.setSmoothShading(config.isSmoothShading());
        this.setBackFaceRemoval(config.isBackFaceRemoval());
        this.enableLineStyle(config.isLineStyleEnabled());
        this.setHiddenLinePrecise(config.isHiddenLinePrecise());
        this.setAxesShow(config.isAxesShow());
        this.enableTriStrip(config.isTriStripEnabled());
        this.setDynRendering(config.getDynRendering());
        this.setSelHighlight(config.getSelHighlight());
        this.setDefMeshRes(config.getDefMeshRes());
        this.setDigitNumber(config.getDigitNumber());
        this.setLoadMesh(config.isLoadMesh());
        this.setDynamicLoadManager(config.isDynamicLoadManager());
        this.setManipulatorAlignedWithCurUCS(config.isManipulatorAlignedwithCurUCS());
        this.setExpandTreeLevel(config.getExpandTreeLevel());
        this.setInitialVisibility(config.getInitialVisibility());
        this.setPreferredFrameRate(config.getPreferredFrameRate());
        
        // A null source color profile yields a new default profile instead of a null field.
        // equals, copy, needUpdates and the profile methods all call methods on getColorProfile(),
        // so they need an object to call.
        if(config.getColorProfile()!=null)
            this.colorProfile = new SMColorsConfiguration(config.getColorProfile());
        else this.colorProfile = new SMColorsConfiguration();

        this.setPmiRenderingStyle(config.getPmiRenderingStyle());
        this.setPmiInitialVisibility(config.getPmiInitialVisibility());
        this.setPmiThreshold(config.getPmiThreshold());

        this.setBackgroundType(config.getBackgroundType());
        this.setBackgroundImages(config.getBackgroundImages());
        this.setAxesSize(config.getAxesSize());

        this.setHeavyWeight(config.isHeavyWeight());
        this.setConstructTreeOnDemand(config.isConstructTreeOnDemand());
        this.showWalkthroughDialog(config.isWalkthroughDialogShowing());
        this.saveWalkthroughState(config.isWalkthroughSaveStateEnabled());
    }

    /**
     * Applies the DEF constants to most settings and attaches colorProfile by reference.
     * preferredFrameRate, the three PMI settings, the two background strings and axesSize are not
     * assigned here. They keep Java's zero, false or null until setProfile, setOptions or copy
     * sets them; for example, getPmiThreshold() returns 0 and getBackgroundType() returns null
     * right after this constructor.
     */
    public SMConfiguration(final SMColorsConfiguration colorProfile)
    {
        // Set directly and then again by setHeavyWeight(DEF_HEAVYWEIGHT) below, ending true either
        // way.
        this.heavyWeight = true;

        this.setSmoothShading(DEF_SHADING);
        this.setBackFaceRemoval(DEF_BACKFACE);
        this.enableLineStyle(DEF_LINESTYLE);
        this.setHiddenLinePrecise(DEF_HIDDENLINE);
        this.setAxesShow(DEF_SHOWAXES);
        this.enableTriStrip(DEF_TRISTRIP);
        this.setDynRendering(DEF_RENDERING);
        this.setSelHighlight(DEF_SELECT_HIGHLT);
        this.setDefMeshRes(DEF_MESHRESOL);
        this.setDigitNumber(DEF_NBDIGITS);
        this.setLoadMesh(DEF_MESHDATA);
        this.setDynamicLoadManager(DEF_DYNLOADMANAGER);
        this.setManipulatorAlignedWithCurUCS(DEF_MANIPALIGNWITHUCS);
        this.setExpandTreeLevel(DEF_TREEMODELTREE);
        this.setInitialVisibility(DEF_INITIALVISIBILITY);
        this.setHeavyWeight(DEF_HEAVYWEIGHT);

        this.setColorProfile(colorProfile);
    }
      
    /**
     * Bound for the loops in setProfile and getProfile() and the size of the local part of
     * getProfile(). A subclass can override this protected method to change both. getOptions and
     * setOptions use NB_LOCAL_ENTRIES directly and are unaffected.
     */
    protected int getEntryCount()
    {
        return NB_LOCAL_ENTRIES;
    }

    public boolean isSmoothShading()
    {
        return this.smoothShading;
    }
    
    public boolean isBackFaceRemoval()
    {
        return this.backFaceRemoval;
    }
    
    public boolean isLineStyleEnabled()
    {
        return this.lineStyleEnabled;
    }

    public boolean isHiddenLinePrecise()
    {
        return this.hiddenLinePrecise;
    }
    
    public boolean isAxesShow()
    {
        return this.axesShow;
    }
    
    public boolean isTriStripEnabled()
    {
        return this.triStripEnabled;
    }

    public int getDynRendering()
    {
        return this.dynRendering;
    }
    
    public int getSelHighlight()
    {
        return this.selHighlight;
    }
    
    public int getDefMeshRes()
    {
        return this.defMeshRes;
    }
       
    public int getDigitNumber()
    {
        return this.digitNumber;
    }    
    
    public boolean isLoadMesh()
    {
        return this.loadMesh;
    }    
    
    public boolean isDynamicLoadManager()
    {
        return this.dynamicLoadManager;
    }   

    public int getExpandTreeLevel()
    {
        return expandTreeLevel;
    }

    public boolean isManipulatorAlignedwithCurUCS()
    {
        return this.manipulatorAlignedWithCurUCS;
    }

    public int getInitialVisibility()
    {
        return this.initialVisibility;
    }
    
    public int getPreferredFrameRate()
    {
        return(this.preferredFrameRate);
    }
        
    public int getPmiRenderingStyle()
    {
        return this.pmiRenderingStyle;
    }
    
    /**
     * Stores any int; no range is applied, and the default is 0.
     */
    public void setPreferredFrameRate(final int framerate)
    {
        this.preferredFrameRate = framerate;
    }

    public SMColorsConfiguration getColorProfile()
    {
        return this.colorProfile;
    }

    public void setSmoothShading(final boolean smoothShading)
    {
        this.smoothShading = smoothShading;
    }
    
    public void setBackFaceRemoval(final boolean backFaceRemoval)
    {
        this.backFaceRemoval = backFaceRemoval;
    }
    
    public void enableLineStyle(final boolean lineStyleEnabled)
    {
        this.lineStyleEnabled = lineStyleEnabled;
    }    

    public void setHiddenLinePrecise(final boolean hiddenLinePrecise)
    {
        this.hiddenLinePrecise = hiddenLinePrecise;
    }
    
    public void setAxesShow(final boolean axesShow)
    {
        this.axesShow = axesShow;
    }
    
    public void enableTriStrip(final boolean triStripEnabled)
    {
        this.triStripEnabled = triStripEnabled;
    }    
    
    public void setDynRendering(final int dynRendering)
    {
        this.dynRendering = dynRendering;
    }
    
    public void setSelHighlight(final int selHighlight)
    {
        this.selHighlight = selHighlight;
    }
    
    public void setDefMeshRes(final int defMeshRes)
    {
        this.defMeshRes = defMeshRes;
    }
        
    public void setDigitNumber(final int digitNumber)
    {
        this.digitNumber = digitNumber;
    }    
    
    public void setLoadMesh(final boolean loadMesh)
    {
        this.loadMesh = loadMesh;
    }    
    
    public void setDynamicLoadManager(final boolean dynamicLoadManager)
    {
        this.dynamicLoadManager = dynamicLoadManager;
    }     
    
    public void setManipulatorAlignedWithCurUCS(final boolean manipulatorAlignedWithCurUCS)
    {
        this.manipulatorAlignedWithCurUCS = manipulatorAlignedWithCurUCS;
    }
    
    public void setExpandTreeLevel(final int expandTreeLevel)
    {
        this.expandTreeLevel = expandTreeLevel;
    }  

    public void setInitialVisibility(final int initialVisibility)
    {
        this.initialVisibility = initialVisibility;
    }
    
    /**
     * Stores the reference without copying. Later equals, copy, needUpdates, setProfile and
     * getProfile() calls operate on this same object.
     */
    public void setColorProfile(final SMColorsConfiguration colorProfile)
    {
        this.colorProfile = colorProfile;
    }

    public void setPmiRenderingStyle(final int pmiRenderingStyle)
    {
        this.pmiRenderingStyle = pmiRenderingStyle;
    }
        
    public void setPmiInitialVisibility(final boolean pmiInitialVisibility)
    {
        this.pmiInitialVisibility = pmiInitialVisibility;
    }

    public boolean getPmiInitialVisibility()
    {
        return this.pmiInitialVisibility;
    }    

    public void setPmiThreshold(final int pmiThreshold)
    {
        this.pmiThreshold = pmiThreshold;
    }

    public int getPmiThreshold()
    {
        return this.pmiThreshold;
    }

    public void setBackgroundType(final String backgroundType)
    {
        this.backgroundType = backgroundType;
    }

    public String getBackgroundType()
    {
        return this.backgroundType;
    }

    public void setBackgroundImages(final String backgroundImages)
    {
        this.backgroundImages = backgroundImages;
    }

    public String getBackgroundImages()
    {
        return this.backgroundImages;
    }

    /**
     * Returns the fixed bound used by setAxesSize, independent of the current axesSize.
     */
    public int getAxesMaximumSize()
    {
        return MAXIMUM_AXES_SIZE;
    }

    public int getAxesSize()
    {
        return this.axesSize;
    }

    /**
     * Clamps into 0 to MAXIMUM_AXES_SIZE before storing: -5 becomes 0, 150 becomes 100 and 40
     * stays 40. readProfile, setOptions, copy and the copy constructor all set the size through
     * here, so the clamp applies on every path.
     */
    public void setAxesSize(int size)
    {
        if (size < 0)
		{
			size = 0;
		}
		else if (size > MAXIMUM_AXES_SIZE)
		{
			size = MAXIMUM_AXES_SIZE;
		}
        this.axesSize = size;
    }

    public boolean isHeavyWeight()
    {
        return heavyWeight;
    }

    public void setHeavyWeight(final boolean heavyWeight)
    {
        this.heavyWeight = heavyWeight;
    }

    public boolean isConstructTreeOnDemand()
    {
        return constructTreeOnDemand;
    }

    public void setConstructTreeOnDemand(final boolean set)
    {
        constructTreeOnDemand = set;
    }

    /**
     * Only stores the flag. The method shows nothing itself, and the flag is read back by
     * isWalkthroughDialogShowing.
     */
    public void showWalkthroughDialog(final boolean showDialog)
    {
        walkthroughShowDialog = showDialog;
    }

    public boolean isWalkthroughDialogShowing()
    {
        return walkthroughShowDialog;
    }

    /**
     * Only stores the flag read back by isWalkthroughSaveStateEnabled; no state is saved here.
     */
    public void saveWalkthroughState(final boolean saveState)
    {
        walkthroughSaveState = saveState;
    }

    public boolean isWalkthroughSaveStateEnabled()
    {
        return walkthroughSaveState;
    }

    /**
     * Compares each setting, the two strings with null-aware checks, and the color profile through
     * its own equals. A null argument gives false. The parameter type is SMConfiguration, so this
     * overloads Object.equals rather than overriding it. A call made with an argument whose static
     * type is Object resolves to Object.equals instead.
     */
    public boolean equals(final SMConfiguration config)
    {
        if (config==null)
            return false;

        // Stops at the first differing setting. The color profile comparison runs only when every
        // earlier field already matches.
        return  (this.isSmoothShading()==config.isSmoothShading() &&
                            this.isBackFaceRemoval()==config.isBackFaceRemoval() &&
                            this.isLineStyleEnabled()==config.isLineStyleEnabled() &&
                            this.isHiddenLinePrecise()==config.isHiddenLinePrecise() &&
                            this.isAxesShow()==config.isAxesShow() &&
                            this.isTriStripEnabled()==config.isTriStripEnabled() &&
                            this.getDynRendering()==config.getDynRendering() &&
                            this.getSelHighlight()==config.getSelHighlight() &&
                            this.getDefMeshRes()==config.getDefMeshRes() &&
                            this.getDigitNumber()==config.getDigitNumber() &&
                            this.isLoadMesh()==config.isLoadMesh() &&
                            this.isDynamicLoadManager()==config.isDynamicLoadManager() &&
                            this.isManipulatorAlignedwithCurUCS()==config.isManipulatorAlignedwithCurUCS() &&
                            this.getExpandTreeLevel()==config.getExpandTreeLevel() &&
                            this.getInitialVisibility()==config.getInitialVisibility() &&
                            this.getPreferredFrameRate()==config.getPreferredFrameRate() &&
                            this.getPmiRenderingStyle()==config.getPmiRenderingStyle() &&
                            this.getPmiInitialVisibility()==config.getPmiInitialVisibility() &&
                            this.getPmiThreshold() == config.getPmiThreshold() &&
                            (this.getBackgroundType() == null ? config.getBackgroundType() == null
                                    : this.getBackgroundType().equals(config.getBackgroundType())) &&
                            (this.getBackgroundImages() == null ? config.getBackgroundImages() == null
                                    : this.getBackgroundImages().equals(config.getBackgroundImages())) &&
                            this.getColorProfile().equals(config.getColorProfile()) &&
                            this.getAxesSize()==config.getAxesSize() &&
                            this.isHeavyWeight()==config.isHeavyWeight() &&
                            this.isConstructTreeOnDemand()==config.isConstructTreeOnDemand() &&
                            this.isWalkthroughDialogShowing()==config.isWalkthroughDialogShowing() &&
                            this.isWalkthroughSaveStateEnabled()==config.isWalkthroughSaveStateEnabled());
    }

    /**
     * Copies every setting from config, including the two strings and the clamped axes size. It
     * then calls copy on the existing color profile object rather than replacing the reference, so
     * code already holding getColorProfile() keeps the same object. Always returns true; a null
     * config throws at the first getter.
     */
    public boolean copy(final SMConfiguration config)
    {
        this.setSmoothShading(config.isSmoothShading());
        this.setBackFaceRemoval(config.isBackFaceRemoval());
        this.enableLineStyle(config.isLineStyleEnabled());
        this.setHiddenLinePrecise(config.isHiddenLinePrecise());
        this.setAxesShow(config.isAxesShow());
        this.enableTriStrip(config.isTriStripEnabled());
        this.setDynRendering(config.getDynRendering());
        this.setSelHighlight(config.getSelHighlight());
        this.setDefMeshRes(config.getDefMeshRes());
        this.setDigitNumber(config.getDigitNumber());
        this.setLoadMesh(config.isLoadMesh());
        this.setDynamicLoadManager(config.isDynamicLoadManager());
        this.setInitialVisibility(config.getInitialVisibility());
        this.setPreferredFrameRate(config.getPreferredFrameRate());
        this.setManipulatorAlignedWithCurUCS(config.isManipulatorAlignedwithCurUCS());
        this.setExpandTreeLevel(config.getExpandTreeLevel());
        this.setPmiRenderingStyle(config.getPmiRenderingStyle());
        this.setPmiInitialVisibility(config.getPmiInitialVisibility());
        this.setPmiThreshold(config.getPmiThreshold());
        this.setBackgroundType(config.getBackgroundType());
        this.setBackgroundImages(config.getBackgroundImages());
        this.setAxesSize(config.getAxesSize());
        this.setHeavyWeight(config.isHeavyWeight());
        this.setConstructTreeOnDemand(config.isConstructTreeOnDemand());
        this.showWalkthroughDialog(config.isWalkthroughDialogShowing());
        this.saveWalkthroughState(config.isWalkthroughSaveStateEnabled());
        this.getColorProfile().copy(config.getColorProfile());
        return true;
    }

    /**
     * Returns true when any of the following differ from config: smooth shading, back face
     * removal, line style, hidden line precision, axes visibility or axes size, or when the color
     * profile's own needUpdates returns true. Differences in every other setting, such as mesh
     * resolution or PMI threshold, leave the result false.
     */
    public boolean needUpdates(final SMConfiguration config)
    {
        return  (this.isSmoothShading()!=config.isSmoothShading() ||
                            this.isBackFaceRemoval()!=config.isBackFaceRemoval() ||
                            this.isLineStyleEnabled()!=config.isLineStyleEnabled() ||
                            this.isHiddenLinePrecise()!=config.isHiddenLinePrecise() ||
                            this.isAxesShow()!=config.isAxesShow() ||
                            this.getAxesSize() != config.getAxesSize() ||
                            this.getColorProfile().needUpdates(config.getColorProfile()));
    }

    /**
     * Reads each local index and then the color entries. The call to readProfile comes before &&
     * so it still runs for every later index after one read has failed; with success first, &&
     * would skip the remaining reads. The result is true only when every read succeeds. With the
     * base count of 26 every index has a case, so without overrides only the color read can return
     * false.
     */
    public boolean setProfile(final Profile profile)
    {
        boolean        success = true;
        for(int idx=0; idx<this.getEntryCount(); idx++)
            success = readProfile(profile, idx) && success;
        // The color read sits on the left of && for the same reason, so it always runs.
        return getColorProfile().readProfile(profile) && success;
    }  

    /**
     * Packs the int and boolean settings into an array that setOptions unpacks. The
     * BACKGROUND_TYPE (19) and BACKGROUND_IMAGES (20) slots are never assigned and stay 0, and the
     * color profile is not included.
     */
    public int[] getOptions()
    {
        // The array length is always NB_LOCAL_ENTRIES (26), and each slot is addressed by the
        // index constant of the same name. Booleans are stored as 1 or 0.
        int[]    options = new int[NB_LOCAL_ENTRIES];

        options[SHADING]       = (isSmoothShading())?1:0;
        options[BACKFACE]      = (isBackFaceRemoval())?1:0;
        options[HIDDENLINE]    = (isHiddenLinePrecise())?1:0;
        options[SHOWAXES]      = (isAxesShow())?1:0;
        options[RENDERING]     = this.getDynRendering();
        options[SELECT_HIGHLT] = this.getSelHighlight();
        options[MESHRESOL]     = this.getDefMeshRes();
        options[NBDIGITS]      = this.getDigitNumber();
        options[DYNLOADMANAGER]= (isDynamicLoadManager())?1:0;
        options[MANIPALIGNWITHUCS]=  (isManipulatorAlignedwithCurUCS())?1:0;
        options[TREEMODELTREE] =  this.getExpandTreeLevel();
        options[MESHDATA]      = (isLoadMesh())?1:0;
        options[INITIALVISIBILITY]  = this.getInitialVisibility();
        options[PREFFRAMERATE] = getPreferredFrameRate();
        options[TRISTRIP]      = (isTriStripEnabled())?1:0;
        options[LINESTYLE]     = (isLineStyleEnabled())?1:0;
        options[PMI_RENDERING_STYLE] = this.getPmiRenderingStyle();
        options[PMI_INITIALVISIBILITY] = (this.getPmiInitialVisibility())?1:0;
        options[PMI_THRESHOLD] = this.getPmiThreshold();
        options[AXES_SIZE] = this.getAxesSize();
        options[HEAVYWEIGHT] = isHeavyWeight()?1:0;
        options[CONSTRUCTTREEONDEMAND] = isConstructTreeOnDemand()?1:0;
        options[WALKTHROUGH_SHOWDIALOG] = isWalkthroughDialogShowing()?1:0;
        options[WALKTHROUGH_SAVESTATE] = isWalkthroughSaveStateEnabled()?1:0;

        return options;
    }

    /**
     * Unpacks an array laid out as getOptions produces it. A null array, or one shorter than
     * NB_LOCAL_ENTRIES, returns false with no field changed; elements past index 25 are ignored. A
     * boolean is set true only for exactly 1, so 2 or -1 give false. The axes size is clamped, so
     * 250 becomes 100. The background strings and the color profile are left as they were.
     */
    public boolean setOptions(final int[] options)
    {
        if(options==null || options.length<NB_LOCAL_ENTRIES)
            return false;

        // Each slot is read by its index constant, so the order of these calls does not affect the
        // result.
        this.setSmoothShading(options[SHADING]==1);
        this.setBackFaceRemoval(options[BACKFACE]==1);
        this.setHiddenLinePrecise(options[HIDDENLINE]==1);
        this.setAxesShow(options[SHOWAXES]==1);
        this.setDynRendering(options[RENDERING]);
        this.setSelHighlight(options[SELECT_HIGHLT]);
        this.setDefMeshRes(options[MESHRESOL]);
        this.setDigitNumber(options[NBDIGITS]);
        this.setDynamicLoadManager(options[DYNLOADMANAGER]==1);
        this.setManipulatorAlignedWithCurUCS(options[MANIPALIGNWITHUCS]==1);
        this.setExpandTreeLevel(options[TREEMODELTREE]);
        this.setLoadMesh(options[MESHDATA]==1);
        this.setInitialVisibility(options[INITIALVISIBILITY]);
        this.setPreferredFrameRate(options[PREFFRAMERATE]);
        this.enableTriStrip(options[TRISTRIP]==1);
        this.enableLineStyle(options[LINESTYLE]==1);
        this.setPmiRenderingStyle(options[PMI_RENDERING_STYLE]);
        this.setPmiInitialVisibility(options[PMI_INITIALVISIBILITY]==1);
        this.setPmiThreshold(options[PMI_THRESHOLD]);
	 this.setAxesSize(options[AXES_SIZE]);
        this.setHeavyWeight(options[HEAVYWEIGHT]==1);
        this.setConstructTreeOnDemand(options[CONSTRUCTTREEONDEMAND]==1);
        this.showWalkthroughDialog(options[WALKTHROUGH_SHOWDIALOG]==1);
        this.saveWalkthroughState(options[WALKTHROUGH_SAVESTATE]==1);

        return true;
    }

	/**
	 * Reads one setting, chosen by idx, from section Options, passing a fallback as the third
	 * argument of the Profile getter. Returns true for indexes 0 to 25. Any other idx matches no
	 * case and returns false with nothing changed.
	 */
	public boolean readProfile(final Profile profile, final int idx)
	{
		switch (idx)
		{
            case SHADING:
                this.setSmoothShading(profile.getBoolean(SECTION_SM_OPTIONS, ENTRY_SHADING, DEF_SHADING));
                return true;

            case BACKFACE:
                this.setBackFaceRemoval(profile.getBoolean(SECTION_SM_OPTIONS, ENTRY_BF_REMOVAL, DEF_BACKFACE));
                return true;

            case HIDDENLINE:
                this.setHiddenLinePrecise(profile.getBoolean(SECTION_SM_OPTIONS, ENTRY_HID_LINE, DEF_HIDDENLINE));
                return true;

            case SHOWAXES:
                this.setAxesShow(profile.getBoolean(SECTION_SM_OPTIONS, ENTRY_SHOW_AXES, DEF_SHOWAXES));
                return true;

            case RENDERING:
                this.setDynRendering(profile.getInteger(SECTION_SM_OPTIONS, ENTRY_DYN_RENDER, DEF_RENDERING));
                return true;

            case SELECT_HIGHLT:
                this.setSelHighlight(profile.getInteger(SECTION_SM_OPTIONS, ENTRY_SEL_HIGHLT, DEF_SELECT_HIGHLT));
                return true;

            case MESHRESOL:
                this.setDefMeshRes(profile.getInteger(SECTION_SM_OPTIONS, ENTRY_DEF_MESH, DEF_MESHRESOL));
                return true;

            case NBDIGITS:
                this.setDigitNumber(profile.getInteger(SECTION_SM_OPTIONS, ENTRY_NB_DIGITS, DEF_NBDIGITS));
				return true;

            case DYNLOADMANAGER:
				this.setDynamicLoadManager(profile.getBoolean(SECTION_SM_OPTIONS, ENTRY_LOADER_MNGR, DEF_DYNLOADMANAGER));
				return true;

            case MANIPALIGNWITHUCS:
				this.setManipulatorAlignedWithCurUCS(profile.getBoolean(SECTION_SM_OPTIONS, ENTRY_DEF_MANIP, DEF_MANIPALIGNWITHUCS));
				return true;

            case TREEMODELTREE:
				this.setExpandTreeLevel(profile.getInteger(SECTION_SM_OPTIONS, ENTRY_INITIAL_EXPANDTREELEVEL, DEF_TREEMODELTREE));
				return true;

            case MESHDATA:
                this.setLoadMesh(profile.getBoolean(SECTION_SM_OPTIONS, ENTRY_LOAD_MESH, DEF_MESHDATA));
                return true;

            case INITIALVISIBILITY:
                this.setInitialVisibility(profile.getInteger(SECTION_SM_OPTIONS, ENTRY_INITIAL_VISIBILITY, DEF_INITIALVISIBILITY));
                return true;

            case PREFFRAMERATE:
                this.setPreferredFrameRate(profile.getInteger(SECTION_SM_OPTIONS, ENTRY_PREF_FRAME_RATE, DEF_PREFFRAMERATE));
				return true;

            case TRISTRIP:
                this.enableTriStrip(profile.getBoolean(SECTION_SM_OPTIONS, ENTRY_TRISTRIP, DEF_TRISTRIP));
				return true;

            case LINESTYLE:
                this.enableLineStyle (profile.getBoolean(SECTION_SM_OPTIONS, ENTRY_LINE_STYLE, DEF_LINESTYLE));
				return true;

            // The fallback is PMIRENDERMODE_NATIVE, which is 0.
            case PMI_RENDERING_STYLE:
                this.setPmiRenderingStyle(profile.getInteger(SECTION_SM_OPTIONS, ENTRY_PMI_RENDERING, PMIRENDERMODE_NATIVE));
				return true;

            case PMI_INITIALVISIBILITY:
                this.setPmiInitialVisibility(profile.getBoolean(SECTION_SM_OPTIONS, ENTRY_PMI_INITIAL_VISIBILITY, DEF_PMI_INITIALVISIBILITY));
				return true;

            case PMI_THRESHOLD:
                this.setPmiThreshold(profile.getInteger(SECTION_SM_OPTIONS, ENTRY_PMI_THRESHOLD, DEF_PMI_THRESHOLD));
				return true;

            // The fallback is NO_GRADIENT, the string PLAIN, which equals DEF_BACKGROUND_TYPE.
            case BACKGROUND_TYPE:
                this.setBackgroundType(profile.getString(SECTION_SM_OPTIONS, ENTRY_BACKGROUND_TYPE, NO_GRADIENT));
                return true;

            case BACKGROUND_IMAGES:
                this.setBackgroundImages(profile.getString(SECTION_SM_OPTIONS, ENTRY_BACKGROUND_IMAGES, DEF_BACKGROUND_IMAGES));
                return true;

            // The value read goes through setAxesSize, so a stored 500 is kept as 100 and a stored
            // -3 as 0.
            case AXES_SIZE:
                this.setAxesSize(profile.getInteger(SECTION_SM_OPTIONS, ENTRY_AXES_SIZE, DEF_AXES_SIZE));
                return true;

            // This case and the two walkthrough cases pass the current field value as the
            // fallback. The outcome therefore depends on the state before the read, while every
            // other case uses a fixed DEF constant or named constant.
            case HEAVYWEIGHT:
                this.setHeavyWeight(profile.getBoolean(SECTION_SM_OPTIONS, ENTRY_HEAVYWEIGHT, this.isHeavyWeight()));
                return true;

            case CONSTRUCTTREEONDEMAND:
                this.setConstructTreeOnDemand(profile.getBoolean(SECTION_SM_OPTIONS, ENTRY_CONSTRUCT_TREE_ONDEMAND, DEF_CONSTRUCTTREEONDEMAND));
                return true;

            case WALKTHROUGH_SHOWDIALOG:
                this.showWalkthroughDialog(profile.getBoolean(SECTION_SM_OPTIONS, ENTRY_WALKTHROUGH_SHOWDIALOG, this.isWalkthroughDialogShowing()));
                return true;

            case WALKTHROUGH_SAVESTATE:
                this.saveWalkthroughState(profile.getBoolean(SECTION_SM_OPTIONS, ENTRY_WALKTHROUGH_SAVESTATE, this.isWalkthroughSaveStateEnabled()));
                return true;
		}
		
		return false;
	}
	
     /**
      * Builds the record for one setting: section Options, its key, and its value as text.
      * Booleans become "1" or "0" and ints their decimal string. An idx with no case returns null.
      */
     public WIN_INIENTRY getProfile(final int idx)
     {
        WIN_INIENTRY    entry = null;
        switch(idx)
        {
            case SHADING:
                entry = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_SHADING, (isSmoothShading())?"1":"0");
                break;

            case BACKFACE:
                entry = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_BF_REMOVAL, (isBackFaceRemoval())?"1":"0");
                break;
            
            case HIDDENLINE:
                entry = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_HID_LINE, (isHiddenLinePrecise())?"1":"0");
                break;
            
            case SHOWAXES:
                entry = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_SHOW_AXES, (isAxesShow())?"1":"0");
                break;
            
            case RENDERING:
                entry = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_DYN_RENDER, Integer.toString(this.getDynRendering()));
                break;
            
            case SELECT_HIGHLT:
                entry = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_SEL_HIGHLT, Integer.toString(this.getSelHighlight()));
                break;
            
            case MESHRESOL:
                entry = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_DEF_MESH, Integer.toString(this.getDefMeshRes()));
                break;
            
            case NBDIGITS:
                entry = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_NB_DIGITS, Integer.toString(this.getDigitNumber()));
                break;
            
            case DYNLOADMANAGER:
                entry = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_LOADER_MNGR, (isDynamicLoadManager())?"1":"0");
                break;

            case MANIPALIGNWITHUCS:
                entry = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_DEF_MANIP, (isManipulatorAlignedwithCurUCS())?"1":"0");
                break;

            // Passes the int itself rather than a string, so this case uses a different
            // WIN_INIENTRY constructor from the other cases.
            case TREEMODELTREE:
                entry = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_INITIAL_EXPANDTREELEVEL, this.getExpandTreeLevel());
                break;

            case MESHDATA:
                entry = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_LOAD_MESH, (isLoadMesh())?"1":"0");
                break;
            
            case INITIALVISIBILITY:
                entry = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_INITIAL_VISIBILITY, Integer.toString(this.getInitialVisibility()));
                break;

            case PREFFRAMERATE:
                entry = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_PREF_FRAME_RATE, Integer.toString(getPreferredFrameRate()));
                break;

            case TRISTRIP:
                entry = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_TRISTRIP, (isTriStripEnabled())?"1":"0");
                break;

            case LINESTYLE:
                entry = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_LINE_STYLE, (isLineStyleEnabled())?"1":"0");
                break;
                
            case PMI_RENDERING_STYLE:
                entry = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_PMI_RENDERING, Integer.toString(this.getPmiRenderingStyle()));
                break;
                 
            case PMI_INITIALVISIBILITY:
                entry = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_PMI_INITIAL_VISIBILITY, (this.getPmiInitialVisibility())?"1":"0");
                break;
                
            case PMI_THRESHOLD:
                entry = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_PMI_THRESHOLD, Integer.toString(this.getPmiThreshold()));
                break;

            // Both background strings are passed as stored. After the SMColorsConfiguration
            // constructor they are null until set.
            case BACKGROUND_TYPE:
                entry = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_BACKGROUND_TYPE, this.getBackgroundType());
                break;

            case BACKGROUND_IMAGES:
                entry = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_BACKGROUND_IMAGES, this.getBackgroundImages());
                break;

            case AXES_SIZE:
                entry = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_AXES_SIZE, Integer.toString(this.getAxesSize()));
                break;
                 
            case HEAVYWEIGHT:
                entry = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_HEAVYWEIGHT, this.isHeavyWeight() ? "1" : "0");
                break;

            case CONSTRUCTTREEONDEMAND:
                entry = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_CONSTRUCT_TREE_ONDEMAND, this.isConstructTreeOnDemand() ? "1" : "0");
                break;

            case WALKTHROUGH_SHOWDIALOG:
                entry = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_WALKTHROUGH_SHOWDIALOG, this.isWalkthroughDialogShowing() ? "1" : "0");
                break;

            case WALKTHROUGH_SAVESTATE:
                entry = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_WALKTHROUGH_SAVESTATE, this.isWalkthroughSaveStateEnabled() ? "1" : "0");
                break;
        }
        return entry;
     }

    /**
     * Concatenates the local records, in index order, with the color profile's records. For
     * example, 26 local entries and 12 color entries give 38 elements, with local ones at 0 to 25
     * and color ones from 26. A null returned by getProfile(int) keeps its slot.
     */
    public WIN_INIENTRY[] getProfile()
    {
        WIN_INIENTRY[]    entriesUSF = new WIN_INIENTRY[getEntryCount()];

        for(int idx=0; idx<getEntryCount(); idx++)
            entriesUSF[idx] = getProfile(idx);
        
        WIN_INIENTRY[] colorEntries = getColorProfile().getProfile();
        WIN_INIENTRY[] entries = new WIN_INIENTRY[entriesUSF.length + colorEntries.length];
        System.arraycopy(entriesUSF, 0, entries, 0,  entriesUSF.length);
        System.arraycopy(colorEntries, 0, entries, entriesUSF.length,  colorEntries.length);

        return entries;
    }

    /**
     * Adds the combined local and color records in one call and always returns true.
     */
    public boolean writeProfile(final Profile profile)
    {
        profile.add(getProfile());
        return true;
    }

    /**
     * Writes one local setting only; color entries are not written here. profile.add is called
     * even when idx has no case and the entry is null, and the return value is false in exactly
     * that case.
     */
    public boolean writeProfile(final Profile profile, final int idx)
    {
        WIN_INIENTRY  entry = getProfile(idx);
        profile.add(entry);
        return entry!=null;
    }

	
}
