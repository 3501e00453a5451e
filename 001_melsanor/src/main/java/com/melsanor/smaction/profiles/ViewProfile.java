package com.melsanor.smaction.profiles;

import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.util.Profile;

/** Section view settings stored in the SMView section. */
public final class ViewProfile extends AbstractSMProfile {
    /** Constants */
    public static final int DYNAMIC_SECTION_ENTRY            = 0;
    /**
     * Index order is shared by readProfile and getProfile, which switch on the literal values 0 to
     * 2.
     */
    public static final int SHOW_SECTION_PLANE_ENTRY         = 1;
    public static final int SHOW_SHADED_SECTION_ENTRY        = 2;

    /**
     * Must stay equal to the number of entry indices above.
     */
    public static final int ENTRY_COUNT                      = 3;

    /** Default values */
    public static final boolean DEFAULT_DYNAMIC_SECTION      = true;
    public static final boolean DEFAULT_SHOW_SECTION_PLANE   = true;
    public static final boolean DEFAULT_SHOW_SHADED_SECTION  = false;

    /** Section plane options. */
    private boolean dynamicSection;
    private boolean showSectionPlane;
    private boolean showShadedSection;

    public ViewProfile() {
        super();

        // Set default values:
        setDynamicSection(DEFAULT_DYNAMIC_SECTION);
        setShowSectionPlane(DEFAULT_SHOW_SECTION_PLANE);
        setShowShadedSection(DEFAULT_SHOW_SHADED_SECTION);
    }

    public ViewProfile(ViewProfile src) {
        this();

        copy(src);
    }

    /** Return number of entries dealt with in the ini file. */
    protected int entryCount() { return ENTRY_COUNT; }

    /** @return value of dynamic section plane. */
    public boolean getDynamicSection() { return dynamicSection; }

    /** @return value of show section plane. */
    public boolean getShowSectionPlane() { return showSectionPlane; }

    /** @return value of show shaded section. */
    public boolean getShowShadedSection() { return showShadedSection; }

    /** Set value of show shaded section */
    public void setShowShadedSection(boolean dynamicSection) {
        // The parameter name differs from the field it sets, but the value goes to
        // showShadedSection.
        this.showShadedSection = dynamicSection;
    }

    /** Set value of dynamic section plane */
    public void setDynamicSection(boolean show) {
        dynamicSection = show;
    }

    /** Set value of show section plane */
    public void setShowSectionPlane(boolean show) {
        showSectionPlane = show;
    }

    /**
     @return if identical to src.
     @param src the profile to compare
     */
    public boolean equals(SMProfile src) {
        return (src instanceof ViewProfile)
            && getShowSectionPlane() == ((ViewProfile)src).getShowSectionPlane()
            && getShowShadedSection() == ((ViewProfile)src).getShowShadedSection()
            && getDynamicSection() == ((ViewProfile)src).getDynamicSection();
    }

    /**
     Copy a profile of identical type.
     @param src the profile to copy
     @return true if copy succeeded
     */
    public boolean copy(SMProfile src) {
        if(src == this) {
            return true;
        }

        if(!(src instanceof ViewProfile)) {
            return false;
        }

        // The instanceof test above already guarantees the casts succeed.
        try {
            setDynamicSection(((ViewProfile)src).getDynamicSection());
            setShowSectionPlane(((ViewProfile)src).getShowSectionPlane());
            setShowShadedSection(((ViewProfile)src).getShowShadedSection());
            return true;
        } catch(ClassCastException e) {
            return false;
        }
    }

    /**
     @return whether model needs update, based on current model and
     parameter profile.
     */
    public boolean needUpdates(SMProfile src) { return false; }

    /**
     Read one profile value.
     @return true if successful read
     */
    public boolean readProfile(Profile src, int index) {
        switch(index) {
            // The switch cases use literal values that must stay in step with the *_ENTRY
            // constants.
            case 0: setDynamicSection(src.getBoolean("SMView", "DynamicSection", DEFAULT_DYNAMIC_SECTION));
                break;
            case 1: setShowSectionPlane(src.getBoolean("SMView", "ShowSectionPlane", DEFAULT_SHOW_SECTION_PLANE));
                break;
            case 2: setShowShadedSection(src.getBoolean("SMView", "ShowShadedSection", DEFAULT_SHOW_SHADED_SECTION));
                break;
        // Any index outside 0 to 2 returns false without reading.
        default : return  false;
        }
        return true;
    }

    /** Get profile WIN_INIENTRY. */
    public WIN_INIENTRY getProfile(int i) {
        WIN_INIENTRY entry = null;
        switch(i) {
            // Booleans are written as "1" or "0".
            case 0: entry = new WIN_INIENTRY("SMView", "DynamicSection", (getDynamicSection() ? "1" : "0"));
                break;
            case 1: entry = new WIN_INIENTRY("SMView", "ShowSectionPlane", (getShowSectionPlane() ? "1" : "0"));
                break;
            case 2: entry = new WIN_INIENTRY("SMView", "ShowShadedSection", (getShowShadedSection() ? "1" : "0"));
                break;
        }
        // The result is null for any index outside 0 to 2.
        return entry;
    }
}
