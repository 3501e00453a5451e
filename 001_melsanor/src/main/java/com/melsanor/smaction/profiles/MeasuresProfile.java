package com.melsanor.smaction.profiles;

import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.util.Profile;
import com.melsanor.util.Util;

/** Measures settings: default density and inertia tensor position, plus units. */
public final class MeasuresProfile extends SMProfileUnits {
    /** Constants */
    public static final int DENSITY_ENTRY    = 0;
    /**
     * Own entries come first, in indices 0 to 2; higher indices belong to the units superclass.
     */
    public static final int DENSITY_USE_ENTRY= DENSITY_ENTRY + 1;
    public static final int INERTIA_POSITION_ENTRY= DENSITY_USE_ENTRY + 1;

    /**
     * This gives 2 - 0 + 1 = 3.
     */
    public static final int OWN_ENTRY_COUNT  = INERTIA_POSITION_ENTRY - DENSITY_ENTRY + 1;

    /** Default values */
    /** default density */
    public static final double DEFAULT_DENSITY = 1.0;
    /** default density should be used in inertial properties */
    public static final boolean DEFAULT_DENSITY_USE = true;
    /** default where to compute inertial tensor properties
    (false -> coincident with the CM of the body)
    (true -> coincident with the world cs origin) */
    public static final boolean DEFAULT_INERTIA_POSITION = false;

    /** density to use for computing inertial properties; always positive */
    private double density;
    /** a false value means that getDensity() returns the density negated */
    private boolean densityUse;

    /** true -> compute the inertial tensor properties relative to the origin,
     false -> compute the inertial tensor properties relative to the CM*/
    private boolean inertiaTensorPosition;

    public MeasuresProfile() {
        super();

        // A positive default always succeeds, so both fields are initialised.
        setDensity(DEFAULT_DENSITY, true);
        setInertiaTensorPosition(DEFAULT_INERTIA_POSITION);
    }

    public MeasuresProfile(MeasuresProfile src) {
        this();
        copy(src);
    }

    /** Return number of entries dealt with in the ini file. */
    protected int entryCount() {
        // The total includes the superclass entries plus this class's 3 own entries.
        return super.entryCount() + getOwnEntryCount();
    }

    /**
     Return number of entries dealt with in the SMMeasures table by this class.
     @return number of own entries.
     */
    protected int getOwnEntryCount() {
        return OWN_ENTRY_COUNT;
    }

    /**
     Get density to use for computing inertial properties of bodies.
     The number is positive if the density is actually being used.
     Otherwise the absolute value is still usefull but should not be used
     for inertial properties.
     @return density in current units
    */
    public double getDensity() {
        // The sign carries the use flag; for example, density 2.5 with use off returns -2.5.
        return density * (densityUse ? 1 : -1);
    }

    /**
     Get the point to use for computing inertia tensor properties.
     The point is either the CM or the world cs origin.
     @return true if point is world cs origin. Origin is center of mass otherwise.
    */
    public boolean getInertiaTensorPosition() {
        return inertiaTensorPosition;
    }

    /**
     set density
     @param _density        density value in current units, must be positive
     @param _useDensity     use the density as the default density
     @return true if the density was positive and has been set
    */
    public boolean setDensity(double _density, boolean _useDensity) {
        // Zero, negative and NaN densities are rejected, and the previous density and flag are
        // kept.
        if (_density > 0) {
            density = _density;
            densityUse = _useDensity;
            return true;
        } else {
            return false;
        }
    }

    /**
     set inertia tensor position
     @param _inertiaTensorPosition   true -> compute all inertia tensor properties
                                            relative to origin
                                    false -> compute all inertia tensor properties
                                            relative to CM
    */
    public void setInertiaTensorPosition(boolean _inertiaTensorPosition) {
        inertiaTensorPosition = _inertiaTensorPosition;
    }


    /**
     @return if identical unit type and to src.
     @param profile the profile to compare
     */
    public boolean equals(SMProfile profile) {
        // Density is compared signed, so the same magnitude with a different use flag is unequal.
        return profile instanceof MeasuresProfile
            && super.equals(profile)
            && Math.abs(getDensity() - ((MeasuresProfile)profile).getDensity()) < 1e-12
            && getInertiaTensorPosition() == ((MeasuresProfile)profile).getInertiaTensorPosition();
    }

    /**
     Copy a profile of identical type.
     @param src the profile to copy
     */
    public boolean copy(SMProfile src) {
        if(src == this) return true;
        // The units part is copied first, and a failure there stops the copy before density is
        // touched.
        if(!(src instanceof MeasuresProfile) || !super.copy(src)) return false;

        // The signed getter is split back into a magnitude and a use flag.
        setDensity( Math.abs(((MeasuresProfile)src).getDensity()),
                    ((MeasuresProfile)src).getDensity() > 0);
        setInertiaTensorPosition(((MeasuresProfile)src).getInertiaTensorPosition());
        return true;
    }

    /**
     @return whether model needs update, based on current model and
     parameter profile.
     */
    public boolean needUpdates(SMProfile src) { return false; }

    /**
     Read one profile value.
     @return true  if successful read.
     */
    public boolean readProfile(Profile table, int i) {
        switch(i) {
            case DENSITY_ENTRY:
                // The sign of the current value is kept as the use flag, and a non-positive stored
                // density returns false.
                return setDensity(table.getDouble("SMMeasures", "DefaultDensity", DEFAULT_DENSITY),
                        getDensity() > 0);
            case DENSITY_USE_ENTRY:
                // Reading this entry after DENSITY_ENTRY applies the flag to the density just
                // read.
                return setDensity(Math.abs(getDensity()),
                        table.getBoolean("SMMeasures", "DensityUse", DEFAULT_DENSITY_USE));
            case INERTIA_POSITION_ENTRY:
                setInertiaTensorPosition(table.getBoolean("SMMeasures", "InertiaTensorPosition", DEFAULT_INERTIA_POSITION));
                return true;
            default:
                // The index is shifted down by 3 so the superclass sees its own indices starting
                // at 0.
                return super.readProfile(table, i - getOwnEntryCount());
        }
    }

    /**
     Get profile WIN_INIENTRY.
     @return the entry for index i.
      */
    public WIN_INIENTRY getProfile(int i) {
        if (i == DENSITY_ENTRY) {
            return new WIN_INIENTRY("SMMeasures", "DefaultDensity",
                                Util.formatDouble(Math.abs(getDensity()), 12, 12));
        } else if (i == DENSITY_USE_ENTRY) {
            return new WIN_INIENTRY("SMMeasures", "DensityUse",
                                getDensity() > 0 ? "1" : "0");
        } else if (i == INERTIA_POSITION_ENTRY) {
            return new WIN_INIENTRY("SMMeasures", "InertiaTensorPosition",
                                getInertiaTensorPosition()? "1":"0");
        } else {
            // The index is shifted the same way as in readProfile.
            return super.getProfile(i - getOwnEntryCount());
        }
    }
}
