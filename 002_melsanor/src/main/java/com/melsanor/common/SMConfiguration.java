/*
 * Holds a set of viewer display and loading options, with their defaults, and moves them between
 * three forms: the object's fields, a flat int array indexed by the option constants from SHADING
 * to WALKTHROUGH_SAVESTATE, and named entries in the Options section of a Profile. The index
 * constants are the shared key. getOptions and setOptions use them as array slots, while
 * readProfile and getProfile(int) switch on them to pick the entry name. setProfile and
 * getProfile() loop over every index below getLocalEntryCount and then hand over to the attached
 * SMColorsConfiguration, which also takes part in equals, copy and needUpdates. Setters store
 * values as given, except the axes size, which is clamped to the range 0 through 100.
 */
package com.melsanor.common;

import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.util.JavaVendor;
import com.melsanor.util.Profile;

import java.io.Serializable;

/**
 * No field is transient, so serializing an instance also serializes its color profile, and that
 * object must itself be serializable for serialization to succeed.
 */
public class SMConfiguration implements Serializable {
    /**
     * Every local entry read by readProfile and built by getProfile(int) uses this single section
     * name.
     */
    public static final String SECTION_SM_OPTIONS = "Options";
    /**
     * Key strings for the profile, each paired with one index constant in both readProfile and
     * getProfile(int). They do not always echo the field names: the line style flag is stored
     * under SHOWLINESTYLE and the dynamic loader flag under 3DPolicyManager. Renaming a key means
     * values written under the old key are no longer looked up by this code.
     */
    public static final String ENTRY_SHADING = "SmoothShading";
    public static final String ENTRY_BF_REMOVAL = "BackFaceRemoval";
    public static final String ENTRY_LINE_STYLE = "SHOWLINESTYLE";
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
    public static final String ENTRY_CONSTRUCT_TREE_ONDEMAND = "ConstructTreeOnDemand";
    public static final String ENTRY_PMI_RENDERING = "PmiTextRenderingStyle";
    public static final String ENTRY_PMI_INITIAL_VISIBILITY = "PmiInitialVisibility";
    public static final String ENTRY_PMI_THRESHOLD = "PmiThreshold";
    public static final String ENTRY_BACKGROUND_TYPE = "BkType";
    public static final String ENTRY_AXES_SIZE = "AxesSize";
    public static final String ENTRY_HEAVYWEIGHT = "HeavyWeight";
    public static final String ENTRY_WALKTHROUGH_SHOWDIALOG = "WalkthroughShowDialog";
    public static final String ENTRY_WALKTHROUGH_SAVESTATE = "WalkthroughSaveState";
    
    /**
     * Values for the initial visibility setting; DEF_INITIALVISIBILITY is 0, the same as
     * DEFAULTVISIBILITY, and setInitialVisibility stores any int without checking it against
     * these.
     */
    public static final int DEFAULTVISIBILITY = 0;
    public static final int ALLVISIBLE = 1;
    public static final int ALLINVISIBLE = 2;
    
    /**
     * Values for the selection highlight setting; DEF_SELECT_HIGHLT equals BBOX_HIGHLIGHT, and
     * setSelHighlight accepts any int.
     */
    public static final int BBOX_HIGHLIGHT = 0;
    public static final int ENTCOLOR_HIGHLIGHT = 1;   
    
    /**
     * PMI rendering style values: NATIVE is zero and each of the other two sets one separate bit,
     * 0x100000 and 0x200000.
     */
    public static final int PMIRENDERMODE_NATIVE = 0;
    public static final int PMIRENDERMODE_2D = 0x100000;
    public static final int PMIRENDERMODE_3D = 0x200000;

    /**
     * Option indices, 0 to 24 without gaps; each is a slot in the getOptions array and a case
     * label in readProfile and getProfile(int). Their order differs from the entry names above, so
     * a new option needs a fresh index, a raised NB_LOCAL_ENTRIES and a case in all four methods.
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
    public static final int AXES_SIZE = 20;
    public static final int HEAVYWEIGHT = 21;
    public static final int WALKTHROUGH_SHOWDIALOG = 22;
    public static final int CONSTRUCTTREEONDEMAND    = 23;
    public static final int WALKTHROUGH_SAVESTATE = 24;
    
    //Note: NB_LOCAL_ENTRIES is the largest index plus 1.
    public static final int NB_LOCAL_ENTRIES = 25;

    /**
     * Bounds the loops in setProfile and getProfile() and can be overridden. getOptions and
     * setOptions use NB_LOCAL_ENTRIES directly, so an override changes only the profile paths.
     */
    protected int getLocalEntryCount() {return NB_LOCAL_ENTRIES;}
    
    /**
     * Background type values kept as strings; setBackgroundType takes any string, and equals
     * compares it by content.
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
    /**
     * Unlike the RADIAL names, these values are numeric strings stepping by 45, from 0 for RIGHT
     * to 315 for BOTTOM_RIGHT; they go into the same background type field.
     */
    public static final String DIRECTIONAL_TOP_LEFT = "135";
    public static final String DIRECTIONAL_TOP = "90"; 
    public static final String DIRECTIONAL_TOP_RIGHT = "45";
    public static final String DIRECTIONAL_LEFT = "180"; 
    public static final String DIRECTIONAL_RIGHT = "0";
    public static final String DIRECTIONAL_BOTTOM_LEFT = "225";
    public static final String DIRECTIONAL_BOTTOM = "270";
    public static final String DIRECTIONAL_BOTTOM_RIGHT = "315";
    
    /**
     * Upper clamp for setAxesSize; getAxesMaximumSize returns this constant, so the limit is the
     * same for every instance.
     */
    public static final int MAXIMUM_AXES_SIZE = 100;  
    
    /**
     * Defaults applied by the color-profile constructor and supplied to the profile lookups in
     * readProfile, each alongside its entry key.
     */
    public static final boolean DEF_SHADING = true;
    public static final boolean DEF_BACKFACE = false;
    public static final boolean DEF_LINESTYLE = true;
    public static final boolean DEF_HIDDENLINE = false;
    public static final boolean DEF_SHOWAXES = true;
    public static final boolean DEF_TRISTRIP = true;
    public static final boolean DEF_MESHDATA = true;
    public static final boolean DEF_DYNLOADMANAGER = true;
    public static final boolean DEF_MANIPALIGNWITHUCS = false;
    public static final int DEF_TREEMODELTREE = 3;
    public static final int DEF_RENDERING = 5;
    public static final int DEF_SELECT_HIGHLT = 0;
    public static final int DEF_MESHRESOL = 2;
    public static final int DEF_NBDIGITS = 6;
    public static final int DEF_NB_INTEGRAL_DIGITS = 5;
    public static final int DEF_INITIALVISIBILITY = 0;
    public static final int DEF_PREFFRAMERATE = 0;
    public static final boolean DEF_PMI_INITIALVISIBILITY = false;
    public static final int DEF_PMI_THRESHOLD = 200;
    public static final String DEF_BACKGROUND_TYPE = NO_GRADIENT;
    public static final int DEF_AXES_SIZE = 100;
    /**
     * Evaluated once at class initialization: true only when JavaVendor.isWindows7OrLater()
     * returns false.
     */
    public static final boolean DEF_HEAVYWEIGHT = !JavaVendor.isWindows7OrLater();
    public static final boolean DEF_WALKTHROUGH_SHOWDIALOG = true;
    public static final boolean DEF_WALKTHROUGH_SAVESTATE = false;
    public static final boolean DEF_CONSTRUCTTREEONDEMAND = false;

    /**
     * Option state. Every setter below, apart from setAxesSize, stores its argument unchanged with
     * no range check.
     */
    private boolean m_shading;
    private boolean m_backFace;
    private boolean m_lineStyle;
    private boolean m_hiddenLine;
    private boolean m_showAxes;
    private boolean m_triStrip;
    private boolean m_meshData;
    private boolean m_dynamicLoadManager;
    private int m_expandTreeLevel;
    private boolean m_manipAlignwithCurUCS;
    private int m_initialVisibility;
    private int m_rendering;
    private int m_highlight;
    private int m_meshResol;
    private int m_nbDigits;
    private int m_defUnit;
    private int m_frameRate;
    private int m_pmiRenderingStyle;
    private boolean m_pmiInitialVisibility;
    private int m_pmiThreshold;
    private String m_backgroundType;
    private int m_axesSize;
    /**
     * These four get their defaults before the constructor body runs, and the main constructor
     * then sets them again through their setters.
     */
    private boolean m_heavyWeight = DEF_HEAVYWEIGHT; 
    private boolean m_walkthroughShowDialog = true;
    private boolean m_walkthroughSaveState = DEF_WALKTHROUGH_SAVESTATE;
    private boolean m_constructTreeOnDemand = DEF_CONSTRUCTTREEONDEMAND;


    /**
     * The color settings attached to this object. equals, needUpdates, copy, setProfile and
     * getProfile() all call into it, so those methods throw NullPointerException when it is null;
     * getOptions and setOptions ignore it.
     */
    private SMColorsConfiguration m_colorProfile;
    
    /**
     * Applies the DEF_ value of each listed option through its setter. It keeps the given color
     * profile by reference, so a caller that changes that object later also changes what this
     * configuration holds.
     */
    public SMConfiguration(SMColorsConfiguration colorProfile) {        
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
        this.setConstructTreeOnDemand(DEF_CONSTRUCTTREEONDEMAND);
        this.setInitialVisibility(DEF_INITIALVISIBILITY);
        this.setHeavyWeight(DEF_HEAVYWEIGHT);
        this.showWalkthroughDialog(DEF_WALKTHROUGH_SHOWDIALOG);
        this.saveWalkthroughState(DEF_WALKTHROUGH_SAVESTATE);
        this.setColorProfile(colorProfile);
        
    }
    
    /**
     * Gives the configuration its own new SMColorsConfiguration, so the color profile is non-null
     * after this constructor.
     */
    public SMConfiguration() { 
        this(new SMColorsConfiguration());
    }
    
    /**
     * Copies each option through the setters, reading the source with its getters, so the axes
     * size passes through setAxesSize and its clamp still holds; config must not be null.
     */
    public SMConfiguration(SMConfiguration config) {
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
        this.setConstructTreeOnDemand(config.isConstructTreeOnDemand());
        this.setInitialVisibility(config.getInitialVisibility());
        this.setPreferredFrameRate(config.getPreferredFrameRate());
        // The color profile is never shared with the source: a new object is built from the
        // source's profile, or a default one when the source has none, so the two configurations
        // never hold the same color profile object.
        if (config.getColorProfile() != null) {
            m_colorProfile = new SMColorsConfiguration(config.getColorProfile());
        }
        else {
            m_colorProfile = new SMColorsConfiguration();
        }
        this.setPmiRenderingStyle(config.getPmiRenderingStyle());
        this.setPmiInitialVisibility(config.getPmiInitialVisibility());
        this.setPmiThreshold(config.getPmiThreshold());
        this.setBackgroundType(config.getBackgroundType());
        this.setAxesSize(config.getAxesSize());
        this.setHeavyWeight(config.isHeavyWeight());
        this.showWalkthroughDialog(config.isWalkthroughDialogShowing());
        this.saveWalkthroughState(config.isWalkthroughSaveStateEnabled());
    }
    
    /**
     * Plain accessors with no side effects. equals, copy, getOptions and the profile writers read
     * state through these rather than the fields, so an override here changes what those methods
     * see.
     */
    public boolean isSmoothShading() {return m_shading;}
    public boolean isBackFaceRemoval() {return m_backFace;}
    public boolean isLineStyleEnabled() {return m_lineStyle;}
    public boolean isHiddenLinePrecise() {return m_hiddenLine;}
    public boolean isAxesShow() {return m_showAxes;}
    public boolean isTriStripEnabled() {return m_triStrip;}
    public int getDynRendering() {return m_rendering;}
    public int getSelHighlight() {return m_highlight;}
    public int getDefMeshRes() {return m_meshResol;}
    public int getDigitNumber() {return m_nbDigits;}
    public boolean isLoadMesh() {return m_meshData;}
    public boolean isDynamicLoadManager() {return m_dynamicLoadManager;}
    public int getExpandTreeLevel() {return m_expandTreeLevel;}
    public boolean isConstructTreeOnDemand() {return m_constructTreeOnDemand; }
    public boolean isManipulatorAlignedwithCurUCS() {return m_manipAlignwithCurUCS;}
    public int getInitialVisibility() {return m_initialVisibility;}
    public int getPreferredFrameRate() {return m_frameRate;}
    public int getPmiRenderingStyle() {return m_pmiRenderingStyle;}
    
    public void setPreferredFrameRate(int preferredFrameRate) {
        m_frameRate = preferredFrameRate;
    }
    
    /**
     * Returns the held object itself, not a copy, so changes made through it affect this
     * configuration.
     */
    public SMColorsConfiguration getColorProfile() {return m_colorProfile;}
    
    /**
     * Like the setters that follow, this stores the argument as is; the constructors, copy,
     * setOptions and readProfile all route through these setters.
     */
    public void setSmoothShading(boolean set) {
       m_shading = set; 
    }
    
    public void setBackFaceRemoval(boolean set) {
        m_backFace = set;
    }

    public void enableLineStyle(boolean set) {
        m_lineStyle = set;
    }

    public void setHiddenLinePrecise(boolean set) {
        m_hiddenLine = set;
    }
    
    public void setAxesShow(boolean set) {
        m_showAxes = set;
    }
    
    public void enableTriStrip(boolean set) {
        m_triStrip = set;
    }
    
    public void setDynRendering(int set) {
        m_rendering = set;
    }
    
    public void setSelHighlight(int set) {
        m_highlight = set;
    }
    
    public void setDefMeshRes(int set) {
        m_meshResol = set;
    }
    
    public void setDigitNumber(int set) {
        m_nbDigits = set;
    }
    
    public void setLoadMesh(boolean set) {
        m_meshData = set;
    }
    
    public void setDynamicLoadManager(boolean set) {
        m_dynamicLoadManager = set;
    }
    
    public void setManipulatorAlignedWithCurUCS(boolean set) {
        m_manipAlignwithCurUCS = set;
    }
    
    public void setExpandTreeLevel(int set) {
        m_expandTreeLevel = set;
    } 
    
    public void setConstructTreeOnDemand(boolean set) {
        m_constructTreeOnDemand = set;
    } 
    
    public void setInitialVisibility(int set) {
        m_initialVisibility = set;
    }
    
    public void setColorProfile(SMColorsConfiguration colorProfile) {
        m_colorProfile = colorProfile;
    }
    
    public void setPmiRenderingStyle(int style) {
        m_pmiRenderingStyle = style;
    }
    
    public void setPmiInitialVisibility(boolean initVisibility) {
        m_pmiInitialVisibility = initVisibility;
    }
    
    public boolean getPmiInitialVisibility() {
        return m_pmiInitialVisibility;
    }
    
    public void setPmiThreshold(int pmiThreshold) {
        m_pmiThreshold = pmiThreshold;
    }
    
    public int getPmiThreshold() {
        return m_pmiThreshold;    
    }
    
    public void setBackgroundType(String backgroundType) {
        m_backgroundType = backgroundType;
    }
    
    public String getBackgroundType() {
        return m_backgroundType;
    }

    /**
     * Returns the class constant, which is also the clamp used by setAxesSize.
     */
    public int getAxesMaximumSize () {
        return MAXIMUM_AXES_SIZE;
    }
    
    public int getAxesSize() {
        return m_axesSize;
    }
    
    /**
     * Clamps into 0 to MAXIMUM_AXES_SIZE: -5 becomes 0, 150 becomes 100 and 40 stays 40.
     * setOptions, readProfile, copy and the copy constructor all set the axes size through here.
     */
    public void setAxesSize(int size) {
        if ( size < 0 )
            size = 0 ;
        else if ( size > MAXIMUM_AXES_SIZE )
            size = MAXIMUM_AXES_SIZE;
        m_axesSize = size;
    }
    
    public boolean isHeavyWeight() {
        return m_heavyWeight;
    }
    
    public void setHeavyWeight(boolean heavyWeight) {
        m_heavyWeight = heavyWeight;
    }
    
    public void showWalkthroughDialog(boolean showDialog) {
        m_walkthroughShowDialog = showDialog;
    }
    
    public boolean isWalkthroughDialogShowing() {
        return m_walkthroughShowDialog;
    }
    
    public void saveWalkthroughState(boolean saveState) {
        m_walkthroughSaveState = saveState;
    }
    
    public boolean isWalkthroughSaveStateEnabled() {
        return m_walkthroughSaveState;
    }
    
    /**
     * Returns false for a null argument; otherwise it compares every option field and the color
     * profile. The background type is compared null-safely by content, so two null values match.
     */
    public boolean equals(SMConfiguration sm) {
        if (sm == null) 
            return false;
        // && short-circuits, so the color profile's equals runs only when all earlier fields
        // match.
        return this.isSmoothShading() == sm.isSmoothShading() &&
               this.isBackFaceRemoval() == sm.isBackFaceRemoval() &&
               this.isLineStyleEnabled() == sm.isLineStyleEnabled() &&
               this.isHiddenLinePrecise() == sm.isHiddenLinePrecise() &&
               this.isAxesShow() == sm.isAxesShow() &&
               this.isTriStripEnabled() == sm.isTriStripEnabled() &&
               this.getDynRendering() == sm.getDynRendering() &&
               this.getSelHighlight() == sm.getSelHighlight() &&
               this.getDefMeshRes() == sm.getDefMeshRes() &&
               this.getDigitNumber() == sm.getDigitNumber() &&
               this.isLoadMesh() == sm.isLoadMesh() &&
               this.isDynamicLoadManager() == sm.isDynamicLoadManager() &&
               this.isManipulatorAlignedwithCurUCS() == sm.isManipulatorAlignedwithCurUCS() &&
               this.getExpandTreeLevel() == sm.getExpandTreeLevel() &&
               this.isConstructTreeOnDemand() == sm.isConstructTreeOnDemand() &&
               this.getInitialVisibility() == sm.getInitialVisibility() &&
               this.getPreferredFrameRate() == sm.getPreferredFrameRate() &&
               this.getPmiRenderingStyle() == sm.getPmiRenderingStyle() &&
               this.getPmiInitialVisibility() == sm.getPmiInitialVisibility() &&
               this.getPmiThreshold() == sm.getPmiThreshold()  &&
               (this.getBackgroundType() == null ? sm.getBackgroundType() == null
                       : this.getBackgroundType().equals(sm.getBackgroundType()))  &&
               this.getColorProfile().equals(sm.getColorProfile()) &&
               this.getAxesSize() == sm.getAxesSize() &&
               this.isHeavyWeight() == sm.isHeavyWeight()  &&
               this.isWalkthroughDialogShowing() == sm.isWalkthroughDialogShowing()  &&
               this.isWalkthroughSaveStateEnabled() == sm.isWalkthroughSaveStateEnabled();

    }
    
    /**
     * Overwrites this object's option fields with sm's, then copies sm's color profile into this
     * object's existing one rather than replacing the reference. Both objects and both color
     * profiles must be non-null. It always returns true; if the color copy throws, the scalar
     * fields have already been overwritten.
     */
    public boolean copy(SMConfiguration sm)
    {

        this.setSmoothShading(sm.isSmoothShading());
        this.setBackFaceRemoval(sm.isBackFaceRemoval());
        this.enableLineStyle(sm.isLineStyleEnabled());
        this.setHiddenLinePrecise(sm.isHiddenLinePrecise());
        this.setAxesShow(sm.isAxesShow());
        this.enableTriStrip(sm.isTriStripEnabled());
        this.setDynRendering(sm.getDynRendering());
        this.setSelHighlight(sm.getSelHighlight());
        this.setDefMeshRes(sm.getDefMeshRes());
        this.setDigitNumber(sm.getDigitNumber());
        this.setLoadMesh(sm.isLoadMesh());
        this.setDynamicLoadManager(sm.isDynamicLoadManager());
        this.setInitialVisibility(sm.getInitialVisibility());
        this.setPreferredFrameRate(sm.getPreferredFrameRate());
        this.setManipulatorAlignedWithCurUCS(sm.isManipulatorAlignedwithCurUCS());
        this.setExpandTreeLevel(sm.getExpandTreeLevel());
        this.setConstructTreeOnDemand(sm.isConstructTreeOnDemand());
        this.setPmiRenderingStyle(sm.getPmiRenderingStyle());
        this.setPmiInitialVisibility(sm.getPmiInitialVisibility());
        this.setPmiThreshold(sm.getPmiThreshold());
        this.setBackgroundType(sm.getBackgroundType());
        this.setAxesSize(sm.getAxesSize());
        this.setHeavyWeight(sm.isHeavyWeight());
        this.showWalkthroughDialog(sm.isWalkthroughDialogShowing());
        this.saveWalkthroughState(sm.isWalkthroughSaveStateEnabled());
        this.getColorProfile().copy(sm.getColorProfile());
        return true;
    }

    /**
     * Does the current options require updating the window. Only the settings
     * that affect the display are compared, so this method does not check whether
     * anything at all has changed and is complementary to equals rather than a
     * replacement for it.
     * @param sm - SMConfiguration to compare
     * 
     * @return boolean - true if the differences with sm require an update
     */
    public boolean needUpdates(SMConfiguration sm) {
        // A short-circuit OR over only the six settings listed plus the color profile's own
        // needUpdates. Two configurations that differ only in mesh resolution or PMI threshold
        // return false here yet are not equal. sm must not be null.
        return this.isSmoothShading() != sm.isSmoothShading() ||
        this.isBackFaceRemoval() != sm.isBackFaceRemoval() ||
        this.isLineStyleEnabled() != sm.isLineStyleEnabled() ||
        this.isHiddenLinePrecise() != sm.isHiddenLinePrecise() ||
        this.isAxesShow() != sm.isAxesShow() ||
        this.getAxesSize() != sm.getAxesSize() ||
        this.getColorProfile().needUpdates(sm.getColorProfile());
                
    } 
    
    /**
     * Reads every local entry by index and then the color entries, combining the success flags
     * with AND. The result is true only if each readProfile call and the color read returned true.
     */
    public boolean setProfile(Profile profile)
    {
        boolean result = true;
        // every entry is read even after a failure
        for(int i = 0; i < this.getLocalEntryCount();i++)
        {
         // readProfile sits to the left of && so it runs on every pass; with result first, one
         // false would short-circuit and skip the remaining reads. In this class all 25 indices
         // have a case, so the local reads all report true.
         result = readProfile(profile,i) && result;
        }
        
        
        
        // The color read also comes first in its && expression, so it runs even after a local read
        // has reported false.
        result = this.getColorProfile().readProfile(profile) && result;
        
        return result;
    }
    
    /**
     * @return options list of options
     */
    public int []getOptions() {
        // Sized by NB_LOCAL_ENTRIES and filled slot by slot from the getters, with booleans as 1
        // or 0. No line writes the BACKGROUND_TYPE slot, so it stays 0, and the color profile has
        // no slots here.
        int []options = new int[NB_LOCAL_ENTRIES];
        
        options[SHADING] = this.isSmoothShading() ? 1 : 0;
        options[BACKFACE] = this.isBackFaceRemoval() ? 1 : 0;
        options[HIDDENLINE] = this.isHiddenLinePrecise() ? 1 : 0;
        options[SHOWAXES] = this.isAxesShow() ? 1 : 0;
        options[RENDERING] = this.getDynRendering();
        options[SELECT_HIGHLT] = this.getSelHighlight();
        options[MESHRESOL] = this.getDefMeshRes();
        options[NBDIGITS] = this.getDigitNumber();
        options[DYNLOADMANAGER] = this.isDynamicLoadManager() ? 1 : 0;
        options[MANIPALIGNWITHUCS] = this.isManipulatorAlignedwithCurUCS() ? 1 : 0;
        options[TREEMODELTREE] = this.getExpandTreeLevel();
        options[CONSTRUCTTREEONDEMAND] = this.isConstructTreeOnDemand() ? 1 : 0;

        options[MESHDATA] = this.isLoadMesh() ? 1 : 0;
        options[INITIALVISIBILITY] = this.getInitialVisibility();
        options[PREFFRAMERATE] = this.getPreferredFrameRate();            
        options[TRISTRIP] = this.isTriStripEnabled() ? 1 : 0;
        options[LINESTYLE] = this.isLineStyleEnabled() ? 1 : 0;
        
        options[PMI_RENDERING_STYLE] = this.getPmiRenderingStyle();
        options[PMI_INITIALVISIBILITY] = this.getPmiInitialVisibility() ? 1 : 0;
        options[PMI_THRESHOLD] = this.getPmiThreshold();

        options[AXES_SIZE] = this.getAxesSize();
        options[HEAVYWEIGHT] = this.isHeavyWeight() ? 1 : 0;
        
        options[WALKTHROUGH_SHOWDIALOG]  = this.isWalkthroughDialogShowing() ? 1 : 0;
        options[WALKTHROUGH_SAVESTATE]  = this.isWalkthroughSaveStateEnabled() ? 1 : 0;

        return options;
    }
    
    /**
     * Update this SMConfiguration with the values in a new list
     * of options.
     * 
     * @param options values to update with
     * @return boolean true if no errors detected
     */
    public boolean setOptions(int[] options) {
        // Rejects null or a too-short array before touching anything, so a rejected call leaves
        // the object unchanged; longer arrays are accepted and their extra slots ignored.
        if (options == null || options.length < NB_LOCAL_ENTRIES) {
            return false;
        }
        else {  
            // A boolean slot is true only when it holds exactly 1, so 0, 2 and -1 all give false;
            // this matches the 1 and 0 that getOptions writes. The BACKGROUND_TYPE slot is never
            // read, so setOptions leaves the background type as it was.
            this.setSmoothShading(options[SHADING] == 1);
            this.setBackFaceRemoval(options[BACKFACE] == 1);
            this.setHiddenLinePrecise(options[HIDDENLINE] == 1);
            this.setAxesShow(options[SHOWAXES] == 1);
            this.setDynRendering(options[RENDERING]);
            this.setSelHighlight(options[SELECT_HIGHLT]);
            this.setDefMeshRes(options[MESHRESOL]);
            this.setDigitNumber(options[NBDIGITS]);
            this.setDynamicLoadManager(options[DYNLOADMANAGER] == 1);
            this.setManipulatorAlignedWithCurUCS(options[MANIPALIGNWITHUCS] == 1);
            this.setExpandTreeLevel(options[TREEMODELTREE]);
            this.setConstructTreeOnDemand(options[CONSTRUCTTREEONDEMAND] == 1);
            
            this.setLoadMesh(options[MESHDATA] == 1);
            this.setInitialVisibility(options[INITIALVISIBILITY]);
            this.setPreferredFrameRate(options[PREFFRAMERATE]);
            this.enableTriStrip(options[TRISTRIP] == 1);
            this.enableLineStyle(options[LINESTYLE] == 1);
            
            this.setPmiRenderingStyle(options[PMI_RENDERING_STYLE]);
            this.setPmiInitialVisibility(options[PMI_INITIALVISIBILITY] == 1);
            this.setPmiThreshold(options[PMI_THRESHOLD]);

            // The axes size is clamped on the way in, so a slot holding 250 stores 100.
            this.setAxesSize(options[AXES_SIZE]);
            this.setHeavyWeight(options[HEAVYWEIGHT] == 1);
            
            this.showWalkthroughDialog(options[WALKTHROUGH_SHOWDIALOG] == 1);
            this.saveWalkthroughState(options[WALKTHROUGH_SAVESTATE] == 1);
            
            return true;         
        }
    }
    
    /**
     * Reads one option, chosen by index, from the Options section and stores it through its
     * setter; each lookup supplies the entry key and a fallback value. For an index with no case,
     * such as 25 or -1, it returns false and changes nothing.
     */
    public boolean readProfile(Profile profile,int index) {
        switch(index)
        {
            case SHADING: this.setSmoothShading(profile.getBoolean(SECTION_SM_OPTIONS,ENTRY_SHADING,DEF_SHADING)); break;
            case BACKFACE: this.setBackFaceRemoval(profile.getBoolean(SECTION_SM_OPTIONS,ENTRY_BF_REMOVAL,DEF_BACKFACE)); break;
            case LINESTYLE: this.enableLineStyle(profile.getBoolean(SECTION_SM_OPTIONS,ENTRY_LINE_STYLE,DEF_LINESTYLE)); break;
            case HIDDENLINE: this.setHiddenLinePrecise(profile.getBoolean(SECTION_SM_OPTIONS,ENTRY_HID_LINE,DEF_HIDDENLINE)); break;
            case SHOWAXES: this.setAxesShow(profile.getBoolean(SECTION_SM_OPTIONS,ENTRY_SHOW_AXES,DEF_SHOWAXES)); break;
            case TRISTRIP: this.enableTriStrip(profile.getBoolean(SECTION_SM_OPTIONS,ENTRY_TRISTRIP,DEF_TRISTRIP)); break;
            case RENDERING: this.setDynRendering(profile.getInteger(SECTION_SM_OPTIONS,ENTRY_DYN_RENDER,DEF_RENDERING)); break;
            case SELECT_HIGHLT: this.setSelHighlight(profile.getInteger(SECTION_SM_OPTIONS,ENTRY_SEL_HIGHLT,DEF_SELECT_HIGHLT)); break;
            case MESHRESOL: this.setDefMeshRes(profile.getInteger(SECTION_SM_OPTIONS,ENTRY_DEF_MESH,DEF_MESHRESOL)); break;
            case NBDIGITS: this.setDigitNumber(profile.getInteger(SECTION_SM_OPTIONS,ENTRY_NB_DIGITS,DEF_NBDIGITS)); break;
            case DYNLOADMANAGER: this.setDynamicLoadManager(profile.getBoolean(SECTION_SM_OPTIONS,ENTRY_LOADER_MNGR,DEF_DYNLOADMANAGER)); break;
            case MESHDATA: this.setLoadMesh(profile.getBoolean(SECTION_SM_OPTIONS,ENTRY_LOAD_MESH,DEF_MESHDATA)); break;
            case PREFFRAMERATE: this.setPreferredFrameRate(profile.getInteger(SECTION_SM_OPTIONS,ENTRY_PREF_FRAME_RATE,DEF_PREFFRAMERATE)); break;
            case INITIALVISIBILITY: this.setInitialVisibility(profile.getInteger(SECTION_SM_OPTIONS,ENTRY_INITIAL_VISIBILITY,DEF_INITIALVISIBILITY)); break;
            case MANIPALIGNWITHUCS: this.setManipulatorAlignedWithCurUCS(profile.getBoolean(SECTION_SM_OPTIONS,ENTRY_DEF_MANIP,DEF_MANIPALIGNWITHUCS)); break;
            case TREEMODELTREE: this.setExpandTreeLevel(profile.getInteger(SECTION_SM_OPTIONS,ENTRY_INITIAL_EXPANDTREELEVEL,DEF_TREEMODELTREE)); break;
            case CONSTRUCTTREEONDEMAND: this.setConstructTreeOnDemand(profile.getBoolean(SECTION_SM_OPTIONS,ENTRY_CONSTRUCT_TREE_ONDEMAND, DEF_CONSTRUCTTREEONDEMAND)); break;
            // This entry has no DEF_ constant and supplies PMIRENDERMODE_NATIVE in its place.
            case PMI_RENDERING_STYLE: this.setPmiRenderingStyle(profile.getInteger(SECTION_SM_OPTIONS, ENTRY_PMI_RENDERING, PMIRENDERMODE_NATIVE)); break;
            case PMI_INITIALVISIBILITY: this.setPmiInitialVisibility(profile.getBoolean(SECTION_SM_OPTIONS, ENTRY_PMI_INITIAL_VISIBILITY, DEF_PMI_INITIALVISIBILITY)); break;
            case PMI_THRESHOLD: this.setPmiThreshold(profile.getInteger(SECTION_SM_OPTIONS, ENTRY_PMI_THRESHOLD, DEF_PMI_THRESHOLD)); break;
            case BACKGROUND_TYPE: this.setBackgroundType(profile.getString(SECTION_SM_OPTIONS, ENTRY_BACKGROUND_TYPE, DEF_BACKGROUND_TYPE)); break;
            case AXES_SIZE: this.setAxesSize(profile.getInteger(SECTION_SM_OPTIONS, ENTRY_AXES_SIZE, DEF_AXES_SIZE)); break;                
            // These three supply the object's current value in place of a DEF_ constant, so their
            // outcome depends on what the object held before the read.
            case HEAVYWEIGHT: this.setHeavyWeight(profile.getBoolean(SECTION_SM_OPTIONS, ENTRY_HEAVYWEIGHT, this.isHeavyWeight())); break;
            case WALKTHROUGH_SHOWDIALOG : this.showWalkthroughDialog(profile.getBoolean(SECTION_SM_OPTIONS, ENTRY_WALKTHROUGH_SHOWDIALOG, this.isWalkthroughDialogShowing())); break;
            case WALKTHROUGH_SAVESTATE : this.saveWalkthroughState(profile.getBoolean(SECTION_SM_OPTIONS, ENTRY_WALKTHROUGH_SAVESTATE, this.isWalkthroughSaveStateEnabled())); break;
                default: return false;
        }
        return true;
    }
    
    /**
     * Builds one profile entry for the option at index, with booleans written as "1" or "0" and
     * most ints converted with Integer.toString; returns null for an index with no case.
     */
    public WIN_INIENTRY getProfile(int index)
    {
        WIN_INIENTRY wIni = null;
        switch(index)
        {           
            case SHADING: wIni = new WIN_INIENTRY(SECTION_SM_OPTIONS,ENTRY_SHADING,this.isSmoothShading() ? "1" : "0"); break;
            case BACKFACE: wIni = new WIN_INIENTRY(SECTION_SM_OPTIONS,ENTRY_BF_REMOVAL,this.isBackFaceRemoval() ? "1" : "0"); break;
            case HIDDENLINE: wIni = new WIN_INIENTRY(SECTION_SM_OPTIONS,ENTRY_HID_LINE,this.isHiddenLinePrecise() ? "1" : "0"); break;
            case SHOWAXES: wIni = new WIN_INIENTRY(SECTION_SM_OPTIONS,ENTRY_SHOW_AXES,this.isAxesShow() ? "1" : "0"); break;                      
            case RENDERING: wIni = new WIN_INIENTRY(SECTION_SM_OPTIONS,ENTRY_DYN_RENDER,Integer.toString(this.getDynRendering())); break;                      
            case SELECT_HIGHLT: wIni = new WIN_INIENTRY(SECTION_SM_OPTIONS,ENTRY_SEL_HIGHLT,Integer.toString(this.getSelHighlight())); break;                      
            case MESHRESOL: wIni = new WIN_INIENTRY(SECTION_SM_OPTIONS,ENTRY_DEF_MESH,Integer.toString(this.getDefMeshRes())); break;                      
            case NBDIGITS: wIni = new WIN_INIENTRY(SECTION_SM_OPTIONS,ENTRY_NB_DIGITS,Integer.toString(this.getDigitNumber())); break;                      
            case DYNLOADMANAGER: wIni = new WIN_INIENTRY(SECTION_SM_OPTIONS,ENTRY_LOADER_MNGR,this.isDynamicLoadManager() ? "1" : "0"); break;                      
            case MESHDATA: wIni = new WIN_INIENTRY(SECTION_SM_OPTIONS,ENTRY_LOAD_MESH,this.isLoadMesh() ? "1" : "0"); break;                      
            case INITIALVISIBILITY: wIni = new WIN_INIENTRY(SECTION_SM_OPTIONS,ENTRY_INITIAL_VISIBILITY,Integer.toString(this.getInitialVisibility())); break;                      
            case PREFFRAMERATE: wIni = new WIN_INIENTRY(SECTION_SM_OPTIONS,ENTRY_PREF_FRAME_RATE,Integer.toString(this.getPreferredFrameRate())); break;                      
            case TRISTRIP: wIni = new WIN_INIENTRY(SECTION_SM_OPTIONS,ENTRY_TRISTRIP,this.isTriStripEnabled() ? "1" : "0"); break;                      
            case LINESTYLE: wIni = new WIN_INIENTRY(SECTION_SM_OPTIONS,ENTRY_LINE_STYLE,this.isLineStyleEnabled() ? "1" : "0"); break;                      
            case MANIPALIGNWITHUCS: wIni = new WIN_INIENTRY(SECTION_SM_OPTIONS,ENTRY_DEF_MANIP,this.isManipulatorAlignedwithCurUCS() ? "1" : "0"); break;                      
            // Unlike the other int options, the tree level is passed as an int with no string
            // conversion, so a different WIN_INIENTRY constructor overload is chosen.
            case TREEMODELTREE: wIni = new WIN_INIENTRY(SECTION_SM_OPTIONS,ENTRY_INITIAL_EXPANDTREELEVEL,this.getExpandTreeLevel()); break;                      
            case CONSTRUCTTREEONDEMAND: wIni = new WIN_INIENTRY(SECTION_SM_OPTIONS,ENTRY_CONSTRUCT_TREE_ONDEMAND, this.isConstructTreeOnDemand() ? "1" : "0"); break;
            case PMI_RENDERING_STYLE: wIni = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_PMI_RENDERING, Integer.toString(this.getPmiRenderingStyle())); break;
            case PMI_INITIALVISIBILITY: wIni = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_PMI_INITIAL_VISIBILITY, this.getPmiInitialVisibility() ? "1" : "0"); break;
            case PMI_THRESHOLD: wIni = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_PMI_THRESHOLD, Integer.toString(this.getPmiThreshold())); break;
            // The background string is passed as stored, with no conversion.
            case BACKGROUND_TYPE: wIni = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_BACKGROUND_TYPE, this.getBackgroundType()); break;
            case AXES_SIZE: wIni = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_AXES_SIZE, Integer.toString(this.getAxesSize())); break;                      
            case HEAVYWEIGHT:wIni = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_HEAVYWEIGHT, this.isHeavyWeight() ? "1" : "0"); break;
            case WALKTHROUGH_SHOWDIALOG: wIni = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_WALKTHROUGH_SHOWDIALOG, this.isWalkthroughDialogShowing() ? "1" : "0"); break;    
            case WALKTHROUGH_SAVESTATE: wIni = new WIN_INIENTRY(SECTION_SM_OPTIONS, ENTRY_WALKTHROUGH_SAVESTATE, this.isWalkthroughSaveStateEnabled() ? "1" : "0"); break;    
        }
        return wIni;
    }    
    
    /**
     * Collects the local entries in index order and appends the color profile's entries after
     * them. With 25 local entries and, say, 8 color entries, the result has 33 slots, and the
     * color entries start at position 25.
     */
    public WIN_INIENTRY [] getProfile()
    {
        WIN_INIENTRY wIni[] = new WIN_INIENTRY[this.getLocalEntryCount()];
        
        for(int i = 0; i < this.getLocalEntryCount();i++)
        {
            wIni[i] = this.getProfile(i);
        } 
        
        // This array must not be null, since its length sizes the combined array.
        WIN_INIENTRY entries[] = this.getColorProfile().getProfile();
     
        // Two arraycopy calls place the local block at offset 0 and the color block at offset
        // wIni.length, so the two blocks never overlap.
        WIN_INIENTRY finalEntries[] = new WIN_INIENTRY[wIni.length + entries.length];
        System.arraycopy(wIni, 0, finalEntries, 0, wIni.length);
        System.arraycopy(entries, 0, finalEntries, wIni.length, entries.length);
        
        return finalEntries;
    }
    
    /**
     * Adds the whole combined array in one call and always returns true.
     */
    public boolean writeProfile(Profile profile)
    {
        profile.add(this.getProfile());
        return true;
    }
    
    /**
     * Adds the single entry for index and reports whether one existed; an index with no case, such
     * as 30, yields a null entry and false.
     */
    public boolean writeProfile(Profile profile,int index)
    {
        WIN_INIENTRY wIni = this.getProfile(index);
        profile.add(wIni);
        return (wIni != null ? true : false);
    }
}
