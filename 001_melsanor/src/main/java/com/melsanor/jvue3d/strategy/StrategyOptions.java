/*
 * Holds the settings that steer strategy application, with static defaults and per-instance
 * values. loadFromProfile fills most instance fields from the "Options" section of an attached
 * Profile the first time it runs with a profile set, and refreshes the default mesh resolution and
 * preferred frame rate on every call. The static memory helpers read the Java Runtime, caching the
 * maximum heap size once, and feed both the memory cap applied while loading and the free-budget
 * calculation.
 */
package com.melsanor.jvue3d.strategy;

import com.melsanor.util.Profile;

/**
 * Collects options that control strategy application performance and general
 * view behavior. Defaults are given as static field values.
 */
public class StrategyOptions {
    public static final int DEFAULT_LOW_PRIORITY = 25;
    public static final int DEFAULT_PMI_LOW_PRIORITY = 4;
    static final int MAX_POLYGONS_DEFAULT = 100000;
    static final int MIN_POLYGONS_DEFAULT = 100;
    /**
     * StrategyManager.computeMeshLevel scans these from the last entry down and returns index + 1
     * for the first threshold the point count reaches, e.g. 25000 points pass 20000 at index 2,
     * giving level 3; index 0 is never checked, so under 1000 points gives level 1.
     */
    static final int[] LEVEL_POLYGON_THRESHOLDS = {1, 1000, 20000, MAX_POLYGONS_DEFAULT, 200000};
    static final int MEMORY_RESERVE = 5000;
    public static final int DEFAULT_DOWNLOAD_TIME = 5;
    static final int DEFAULT_LEVEL_COUNT = 3;
    /**
     * ViewNode sizes its per-level arrays to this plus one and clamps its strategy level to it;
     * loadFromProfile caps the default mesh resolution here.
     */
    static final int MAX_LEVEL = 5;
    static final int MIN_LEVEL = 2;
    static final int DEFAULT_DETAIL_LEVEL = 32;
    /**
     * Used when the profile has no MemoryMaxSize entry or a negative one.
     */
    static final int NO_LIMIT = Integer.MAX_VALUE;

    static final boolean DEFAULT_POLICY_ENABLED = true;
    static final int ZERO = 0;
    static final int DEFAULT_SCALE = 3;
    static final int MAX_SCALE = 7;
    public static final int MIN_DETAIL_POLYGONS = 25;
    public static final double MIN_DETAIL_RATIO = 0.01;

    // TODO: Reorganize to match possible architecture with different filters
    private boolean displayListGrouping = false;
    private int defaultMeshResolution = StrategyOptions.MIN_LEVEL;
    /**
     * loadFromProfile lowers this to at most 60% of the maximum heap.
     */
    private int memoryMaxSize = Integer.MAX_VALUE; // Bytes
    private boolean meshCacheEnabled = true;
    private int triStripMinPolygons = DEFAULT_DETAIL_LEVEL;
    private int maxPolygonRequest = MAX_POLYGONS_DEFAULT;
    private int minPolygonRequest = MIN_POLYGONS_DEFAULT;
    private boolean policyManagerEnabled = false;
    private int maxDownloadTime = DEFAULT_DOWNLOAD_TIME;
    /**
     * While this is not positive and maxPolygonRequest is not positive,
     * StrategyManager.getPolygonLimit skips lastLevel * maxDownloadTime and returns
     * MAX_POLYGONS_DEFAULT.
     */
    private int lastLevel = -1;
    private int preferredFrameRate = 5;
    private int levelOverride = -1;
    private Profile profile;
    /**
     * Set at the start of the one-time block, so a read that throws there still leaves it true and
     * the block is not run again.
     */
    private boolean profileLoaded = false;
    /**
     * Static, so all instances share one cached value; -1 means the Runtime has not been asked
     * yet.
     */
    private static long cachedMaxMemory = -1;
    private int lowPriority = DEFAULT_LOW_PRIORITY;
    private int pmiLowPriority = DEFAULT_PMI_LOW_PRIORITY;

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public Profile getProfile() {
        return profile;
    }

    /**
     * Loads the options from the profile. Most options are read only once;
     * the default mesh resolution and the preferred frame rate are read each time.
     */
    public void loadFromProfile() {
        // A null profile makes the call return at once and leaves profileLoaded false, so the
        // one-time block runs on the first call after a profile is attached.
        Profile profile = this.profile;
        if ( profile == null ) {
            return;
        }
        if ( ! profileLoaded ) {
            profileLoaded = true;
            String section = "Options";
            setPolicyManagerEnabled(profile.getBoolean(section, "3DPolicyManager", DEFAULT_POLICY_ENABLED));
            setMinPolygonRequest(profile.getInteger(section, "MinPolygonRequest", MIN_POLYGONS_DEFAULT));
            setMaxPolygonRequest(profile.getInteger(section, "MaxPolygonRequest", MAX_POLYGONS_DEFAULT));
            setMaxDownloadTime(profile.getInteger(section, "MaxDownloadTime", DEFAULT_DOWNLOAD_TIME));
            setMeshCacheEnabled(profile.getBoolean(section, "UseMeshCache", true));
            int memoryMax = profile.getInteger(section, "MemoryMaxSize", NO_LIMIT);
            // A negative configured size is treated as no limit rather than as a cap.
            if ( memoryMax < 0 ) {
                memoryMax = NO_LIMIT;
            }
            // Takes the smaller of the configured size and 60% of the heap: with a
            // 1,000,000,000-byte heap and no entry the result is 600,000,000. A product above
            // Integer.MAX_VALUE narrows to Integer.MAX_VALUE, as Java double-to-int casts
            // saturate.
            setMemoryMaxSize(Math.min(memoryMax, (int) (getMaxMemory() * 0.6)));
            setTriStripMinPolygons(profile.getInteger(section, "TriStripMinNumPolygons", DEFAULT_DETAIL_LEVEL));
            setLowPriority(profile.getInteger(section, "LowPriority", DEFAULT_LOW_PRIORITY));
            setPmiLowPriority(profile.getInteger(section, "PMILowPriority", DEFAULT_PMI_LOW_PRIORITY));
            displayListGrouping = profile.getBoolean(section, "EnableDisplayListGrouping", true);
        }

        // These values can change at any point
        setDefaultMeshResolution(Math.min(profile.getInteger("Options", "DefaultMeshResolution", MIN_LEVEL), MAX_LEVEL));
        // When the key is absent this sets 0, not the field's initial value of 5.
        setPreferredFrameRate(profile.getInteger("Options", "PreferredFrameRate", 0));
    }

    /**
     * Compute the memory still available within the configured maximum size.
     *
     * @return available memory in bytes
     */
    public long getFreeMemoryBudget() {
        // Cap minus used heap (total - free), floored at 0: a 600 MB cap with 400 MB total and 100
        // MB free leaves 300 MB; the int cap is widened to long before subtracting.
        return Math.max(getMemoryMaxSize() - getTotalMemory() + getFreeMemory(), 0);
    }

    /**
     * Compute max available java memory.
     *
     * @return memory in bytes
     */
    static long getMaxAvailableMemory() {
        // Maximum heap minus used heap, which includes memory the JVM has not yet committed.
        return getMaxMemory() - getTotalMemory() + getFreeMemory();
    }

    /**
     * Compute currently used java memory.
     *
     * @return memory in bytes
     */
    static long getUsedMemory() {
        return getTotalMemory() - getFreeMemory();
    }

    static long getFreeMemory() {
        return Runtime.getRuntime().freeMemory();
    }

    static long getTotalMemory() {
        return Runtime.getRuntime().totalMemory();
    }

    static long getMaxMemory() {
        // Read from the Runtime on the first call only; every later call returns the cached
        // number.
        if ( cachedMaxMemory == -1 ) {
            cachedMaxMemory = Runtime.getRuntime().maxMemory();
        }
        return cachedMaxMemory;
    }

    public void setTriStripMinPolygons(int minPolygons) {
        triStripMinPolygons = minPolygons;
    }

    public int getTriStripMinPolygons() {
        return triStripMinPolygons;
    }

    public void setMaxPolygonRequest(int polygons) {
        maxPolygonRequest = polygons;
    }

    public int getMaxPolygonRequest() {
        return maxPolygonRequest;
    }

    public void setMinPolygonRequest(int polygons) {
        if ( minPolygonRequest <= 0 ) {
            throw new IllegalArgumentException("Min polygons request must be greater than 0.");
        }
        minPolygonRequest = polygons;
    }

    public int getMinPolygonRequest() {
        return minPolygonRequest;
    }

    public boolean isPolicyManagerEnabled() {
        return policyManagerEnabled;
    }

    public void setPolicyManagerEnabled(boolean enabled) {
        policyManagerEnabled = enabled;
    }

    public void setMeshCacheEnabled(boolean enabled) {
        meshCacheEnabled = enabled;
    }

    public boolean isMeshCacheEnabled() {
        return meshCacheEnabled;
    }

    public void setMemoryMaxSize(int bytes) {
        memoryMaxSize = bytes;
    }

    public int getMemoryMaxSize() {
        return memoryMaxSize;
    }

    public void setDefaultMeshResolution(int level) {
        defaultMeshResolution = level;
    }

    public int getDefaultMeshResolution() {
        return defaultMeshResolution;
    }

    public void setLastLevel(int level) {
        lastLevel = level;
    }

    public int getLastLevel() {
        return lastLevel;
    }

    public void setMaxDownloadTime(int seconds) {
        maxDownloadTime = seconds;
    }

    public int getMaxDownloadTime() {
        return maxDownloadTime;
    }

    public void setPreferredFrameRate(int frameRate) {
        preferredFrameRate = frameRate;
    }

    public int getPreferredFrameRate() {
        return preferredFrameRate;
    }

    public void setLevelOverride(int level) {
        levelOverride = level;
    }

    public int getLevelOverride() {
        return levelOverride;
    }

    public void setLowPriority(int priority) {
        lowPriority = priority;
    }

    public int getLowPriority() {
        return lowPriority;
    }

    public void setPmiLowPriority(int priority) {
        pmiLowPriority = priority;
    }

    public int getPmiLowPriority() {
        return pmiLowPriority;
    }

    public boolean isDisplayListGrouping() {
        return displayListGrouping;
    }
}
