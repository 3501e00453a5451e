package com.melsanor.smaction.profiles;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;

import java.awt.Color;
import java.util.Vector;

/**
 Profile of the light sources used by the renderer, stored in the SMLight
 section: ambient light, light count, default light and one entry per light.
 */

public final class LightProfile extends AbstractSMProfile {
    /** Index of ambient light. */
    public static final int AMBIENT_ENTRY = 0;
    /** Index of light count. */
    public static final int LIGHT_COUNT_ENTRY = 1;
    /** Index of default light. */
    public static final int DEFAULT_LIGHT_ENTRY = 2;
    /** First index of light description. */
    public static final int FIRST_LIGHT_ENTRY = 3;

    /** Default value for ambient light. */
    public static final double DEFAULT_AMBIENT_LIGHT = -1.0;
    /** Default value for number of lights. */
    public static final int DEFAULT_LIGHT_COUNT = 1;
    /** Default property determining default light. */
    public static final int DEFAULT_LIGHT_INDEX = 0;
    /** Default color. */
    public static final Color DEFAULT_COLOR = Color.WHITE;
    /** Default color in string form. */
    public static final String DEFAULT_COLOR_STRING = DEFAULT_COLOR.getRed() + ","
                                               + DEFAULT_COLOR.getGreen() + "," + DEFAULT_COLOR.getBlue();

    /** Default light profile entry "0,0,1,(r,g,b),(r,g,b),1,1.0,1.0" . */
    public static final String DEFAULT_LIGHT_STRING = "0,0,1," + DEFAULT_COLOR_STRING + ","
                                               + DEFAULT_COLOR_STRING + ",1,1.0,1.0";

    /** List of Light objects. */
    private final Vector lights;

    /** default ambient lighting [0,1], or -1 for none */
    private double ambientLight;

    /** maximum number of lights */
    private int maxLights;

    /** default light number [0,getLightCount()]. */
    private int defaultLight;

    /** Create empty light profile holding at most maxLights lights. */
    public LightProfile(int maxLights) {
        // Initial capacity only; maxLights alone caps how many lights addLightEntry accepts.
        lights = new Vector(8);

        this.maxLights = 0;
        defaultLight = 0;
        ambientLight = DEFAULT_AMBIENT_LIGHT;

        // A negative or zero maxLights is stored as given, in which case addLightEntry rejects
        // every light.
        setMaxLights(maxLights);
    }

    /** Construct deep copy of src. */
    public LightProfile(LightProfile src) {
        // Reuses the source's cap so copy() can admit as many lights as the source holds.
        this(src.getMaxLights());

        copy(src);
    }

    /** @return if scene has ambient light. */
    public boolean hasAmbientLight() {
        // Exact comparison is sound here because setAmbientLight only stores -1.0 as that exact
        // literal.
        return getAmbientLight() != -1.0;
    }

    /** @return number of light entries in ini. */
    protected int entryCount() {
        // Three fixed entries precede the lights, so two lights give 3 + 2 = 5 entries.
        return FIRST_LIGHT_ENTRY + getLightCount();
    }

    /** See field. @return value of ambient light. */
    public double getAmbientLight() {
        return ambientLight;
    }

    /**
     Set ambient lighting.
     @return true if successful.  Value must be in range [0,1] or -1.
     */
    public boolean setAmbientLight(double ambLight) {
        // The check rejects NaN too, because every comparison with NaN is false.
        if (!(ambLight >= 0.0 && ambLight <= 1.0 || ambLight == -1.0))
            return false;

        ambientLight = ambLight;

        return true;
    }

    /** @return default light. */
    public int getDefaultLight() {
        return defaultLight;
    }

    /** Set default light number [0,getLightCount()]. */
    public void setDefaultLight(int lightNumber) {
        // No range check is made, so any int is stored, including values beyond the light count.
        defaultLight = lightNumber;
    }

    /** See field. */
    public int getMaxLights() {
        return maxLights;
    }

    /** Set maximum number of lights. */
    private void setMaxLights(int maxLights) {
        this.maxLights = maxLights;
    }

    /** @return light list. */
    private Vector getLights() {
        return lights;
    }

    /** @return index from light list. */
    private Light getLight(int index) {
        if (index < 0 || index >= getLightCount())
            return null;
        else
            return (Light) getLights().elementAt(index);
    }

    /** @return light entry count. */
    public int getLightCount() {
        return (getLights() != null) ? getLights().size() : 0;
    }

    /** Add light entry if it will result in a valid light. */
    private boolean addLightEntry(Light entry) {
        boolean valid = false;

        // A null entry or a full list leaves the list unchanged and returns false.
        if (entry != null && getLightCount() < getMaxLights()) {
            getLights().addElement(entry);
            valid = true;
        }

        return valid;
    }

    /**
     Add default light.
     @return index of the new light, or -1 if it could not be added.
     */
    public int addDefaultLight() {
        // On success this gives count - 1, the new index; on failure it gives 0 - 1 = -1.
        return (addLightEntry(new Light(this)) ? getLightCount() : 0) - 1;
    }

    /**
     Add new light entry.
     @param position position of light.
     @param primaryColor primary color.
     @param secondaryColor secondary color.
     @param primaryIntensity primary intensity.
     @param secondaryIntensity secondary intensity.
     @return If valid data supplied.
     */
    public boolean addLight(PAN_CtlPoint position, Color primaryColor, Color secondaryColor,
                            double primaryIntensity, double secondaryIntensity) {
        // The position and primary color are both required.
        if (position == null || primaryColor == null)
            return false;         // note secondaryColor can be optional

        // When no secondary color is given, the light uses its primary color for both.
        if (secondaryColor == null)
            secondaryColor = primaryColor;

        return addLightEntry(new Light(this, position, primaryColor, secondaryColor, primaryIntensity, secondaryIntensity));
    }

    /**
     Remove light entry.
     @return if valid index number.
     */
    public boolean removeLight(int index) {
        if (index < 0 || index >= getLightCount())
            return false;

        getLights().removeElementAt(index);
        return true;
    }

    /** Remove all light entry */
    private void clearLights() {
        // Removing from the front until the list is empty also clears any null placeholders left
        // by setSize.
        while (getLightCount() > 0)
            removeLight(0);
    }

    /**
     Get light direction.
     @return null if invalid index number.
     */
    public PAN_CtlPoint getLightPosition(int index) {
        return (getLight(index) != null) ? getLight(index).getPosition() : null;
    }

    /**
     Set light direction.
     @return if valid index number.
     */
    public boolean setLightPosition(int index, PAN_CtlPoint position) {
        // The bounds are checked before getLight, so getLight cannot return null here.
        return (index < 0 || index >= getLightCount()) ? false : getLight(index).setPosition(position);
    }

    /**
     Get light primary color modulated by the primary intensity.
     @return 0 if invalid index number.
     */
    public int getLightPrimaryRgb(int index) {
        Light light = getLight(index);
        if (light != null) {
            Color c = light.getPrimaryColor();
            double intensity = light.getIntensity();
            // Each channel is scaled and truncated; for example, 255 at intensity 0.5 gives 127.
            // Light clamps intensity to [0,1], so every channel stays within 0..255.
            return new Color((int) (intensity * c.getRed()), (int) (intensity * c.getGreen()),
                    (int) (intensity * c.getBlue())).getRGB();
        } else
            return 0;
    }

    /**
     Get unmodulated light primary color.
     @return null if invalid index number.
     */
    public Color getLightPrimaryColor(int index) {
        return (getLight(index) != null) ? getLight(index).getPrimaryColor() : null;
    }

    /**
     Get light secondary color modulated by the secondary intensity.
     @return 0 if invalid index number.
     */
    public int getLightSecondaryRgb(int index) {
        Light light = getLight(index);
        if (light != null) {
            Color c = light.getSecondaryColor();
            double intensity = light.getSecondaryIntensity();
            return new Color((int) (intensity * c.getRed()), (int) (intensity * c.getGreen()),
                    (int) (intensity * c.getBlue())).getRGB();
        } else
            return 0;
    }

    /**
     Set light primary color.  Note true only for 0 <= index < getLightCount().
     */
    public boolean setLightPrimaryColor(int index, Color color) {
        if (index < 0 || index >= getLightCount())
            return false;

        // Any color is stored, including null, which getLightPrimaryRgb would then dereference.
        getLight(index).setPrimaryColor(color);

        return true;
    }

    /** Set light secondary color. Note true only if 0 <= index < getLightCount(). */
    public boolean setLightSecondaryColor(int index, Color color) {
        Light light = getLight(index);
        if (light != null) {
            light.setSecondaryColor(color);
            return true;
        } else
            return false;
    }

    /** Set light intensity. Note true only if 0 <= index < getLightCount(). */
    public boolean setLightIntensity(int index, double intensity) {
        Light light = getLight(index);
        if (light != null) {
            light.setIntensity(intensity);
            return true;
        } else
            return false;
    }

    /** @return light intensity. Note -1 unless 0 <= index < getLightCount(). */
    public double getLightIntensity(int index) {
        Light light = getLight(index);
        return (light != null) ? light.getIntensity() : -1.0;
    }

    /** Set light secondary intensity. Note true only if 0 <= index < getLightCount(). */
    public boolean setLightSecondaryIntensity(int index, double secondaryIntensity) {
        Light light = getLight(index);
        if (light != null) {
            light.setSecondaryIntensity(secondaryIntensity);
            return true;
        } else
            return false;
    }

    /** @return light secondary intensity. Note -1 unless 0 <= index < getLightCount(). */
    public double getLightSecondaryIntensity(int index) {
        Light light = getLight(index);
        if (light != null)
            return light.getSecondaryIntensity();
        else
            return -1.0;
    }

    /**
     @param profile the profile to compare
     @return  if identical.
     */
    public boolean equals(SMProfile profile) {
        if (!(profile instanceof LightProfile))
            return false;

        LightProfile src = (LightProfile) profile;
        int i = 0;

        // The loop advances i only while lights at the same index match, so i equals the count
        // only when every pair matches.
        for (i = 0; i < getLightCount() && i < src.getLightCount() && getLight(i).matches(src.getLight(i)); i++) {
        }

        // Ambient light is compared exactly; the default light is not part of the comparison.
        return getAmbientLight() == src.getAmbientLight() && getLightCount() == src.getLightCount()
                && i == getLightCount();
    }

    /**
     Copy a profile of identical type.
     @param profile the profile to copy
     @return  if successful.
     */
    public boolean copy(SMProfile profile) {
        if (profile == this)
            return true;

        if (!(profile instanceof LightProfile))
            return false;

        LightProfile src = (LightProfile) profile;
        int i = 0;

        // An out-of-range ambient value from the source is silently ignored, and the previous
        // value is kept.
        setAmbientLight(src.getAmbientLight());

        // The list is cleared first so lights are replaced, not appended.
        clearLights();
        // Each light is copied deeply with this profile as owner, and the loop stops at the first
        // light that fails the maxLights cap.
        for (i = 0; i < src.getLightCount() && addLightEntry(new Light(this, src.getLight(i))); i++) {
        }

        // The copy reports false when this profile's cap truncated the list.
        return getLightCount() == src.getLightCount();
    }

    /** Read profile value. */
    public boolean readProfile(Profile profile, int entryIndex) {
        // entryCount depends on the current list size, so LIGHT_COUNT_ENTRY must be read before
        // any light entry.
        if (entryIndex < 0 || entryIndex >= entryCount())
            return false;

        if (entryIndex == AMBIENT_ENTRY) {
            setAmbientLight(profile.getDouble("SMLight", "AmbientLight", DEFAULT_AMBIENT_LIGHT));
        } else if (entryIndex == LIGHT_COUNT_ENTRY) {
            // setSize fills the list with null placeholders up to the stored count; a negative
            // stored count makes setSize throw.
            getLights().setSize(profile.getInteger("SMLight", "LightCount", DEFAULT_LIGHT_COUNT));
            // The count is clamped to maxLights; for example, a stored 10 with a cap of 4 leaves 4
            // placeholders.
            if (getLightCount() > getMaxLights())
                getLights().setSize(getMaxLights());
        } else if (entryIndex == DEFAULT_LIGHT_ENTRY) {
            setDefaultLight(profile.getInteger("SMLight", "DefaultLight", DEFAULT_LIGHT_INDEX));
        } else {

            // Get rid of dummy entry if there is an entry:
            getLights().removeElementAt(0);

            // Each light entry first removes one placeholder at index 0 and then appends the
            // parsed light at the end. Reading entries 3..n in order therefore replaces every
            // placeholder while keeping the count constant, so the size-based cap in addLightEntry
            // admits each one.
            String lightInfo = profile.getString("SMLight", "Light" + Integer.toString(entryIndex - FIRST_LIGHT_ENTRY),
                    DEFAULT_LIGHT_STRING);

            try {
                // On a parse failure the placeholder is already removed, so the list shrinks by
                // one.
                addLightEntry(new Light(this, lightInfo));
            } catch (NumberFormatException e) {
                Messages.debugMsg("Bad number format in light profile");
            }
        }

        return true;
    }

    /** Get profile INI entry. */
    public WIN_INIENTRY getProfile(int i) {
        // If light entries are read before all placeholders are replaced, a null light at this
        // index would make toString throw.
        if (i < 0 || i >= entryCount())
            return null;

        if (i == AMBIENT_ENTRY)
            return new WIN_INIENTRY("SMLight", "AmbientLight", Profile.formatDouble(getAmbientLight()));
        else if (i == LIGHT_COUNT_ENTRY)
            return new WIN_INIENTRY("SMLight", "LightCount", Integer.toString(getLightCount()));
        else if (i == DEFAULT_LIGHT_ENTRY)
            return new WIN_INIENTRY("SMLight", "DefaultLight", Integer.toString(getDefaultLight()));
        else
            return new WIN_INIENTRY("SMLight", "Light" + Integer.toString(i - FIRST_LIGHT_ENTRY),
                    getLight(i - FIRST_LIGHT_ENTRY).toString());
    }

    /** @return result of equals(profile). */
    public boolean needUpdates(SMProfile profile) {
        // The result equals equals(profile), so this is true when the profiles are identical.
        return equals(profile);
    }
}
