package com.melsanor.smaction.profiles;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;

import java.awt.Color;
import java.text.ParseException;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.StringTokenizer;

/**
 Single light source for renderer.
 @see LightProfile
 */

final class Light {
    /** Light source position (normalized). */
    private PAN_CtlPoint position;

    /** Light primary color. */
    private Color primaryColor;

    /** Light secondary color. */
    private Color secondaryColor;

    /** Light primary intensity from [0 to 1]. */
    private double intensity;

    /** Light secondary intensity from [0 to 1]. */
    private double secondaryIntensity;

    /** Light associated light profile. */
    private final LightProfile owner;

    /** Create white light with no direction from reference. */
    public Light(LightProfile profile) {
        super();

        owner = profile;
        // Each light owns its own point, so setPosition copies values into it rather than sharing
        // the caller's object.
        position = new PAN_CtlPoint();
        primaryColor = Color.WHITE;
        secondaryColor = Color.WHITE;
        intensity = 1.0;
        secondaryIntensity = 1.0;
    }

    /**
     Create light.
     @param reference light centered direction
     @param primColor light primary color
     @param secColor light secondary color
     @param profile light associated light profile
     @param primaryModulation light primary modulation, from [0:1]
     @param secondaryModulation light secondary modulation, from [0:1]
     */
    public Light(LightProfile profile, PAN_CtlPoint reference, Color primColor, Color secColor,
                 double primaryModulation, double secondaryModulation) {
        owner = profile;
        position = new PAN_CtlPoint();
        primaryColor = Color.WHITE;
        secondaryColor = Color.WHITE;
        intensity = 1.0;
        secondaryIntensity = 1.0;

        // The setters normalise the position and clamp the intensities to [0,1].
        setPosition(reference);
        setPrimaryColor(primColor);
        setSecondaryColor(secColor);
        setIntensity(primaryModulation);
        setSecondaryIntensity(secondaryModulation);
    }

    /** Create deep copy of src. */
    public Light(LightProfile profile, Light src) {
        // Colors are immutable, so sharing them is safe; the position is copied by setPosition.
        this(profile, src.position, src.primaryColor, src.secondaryColor, src.intensity, src.secondaryIntensity);
    }

    /**
     Create light from ini buffer, such as passed in by a light profile.
     <P>
     Format is: x,y,z,r,g,b,r,g,b,ambient,intensity,secondaryIntensity
     The first two rgb triples give primary then secondary colors.
     The comma separated list begins with the primary direction, then
     primary color, then secondary color.
     <P>
     Missing entries keep the default white light values.
     */
    public Light(LightProfile profile, String buffer) throws NumberFormatException {
        owner = profile;
        position = new PAN_CtlPoint();
        primaryColor = Color.WHITE;
        secondaryColor = Color.WHITE;
        intensity = 1.0;
        secondaryIntensity = 1.0;

        // Fields are read in order; a stored string with only "0,0,1" keeps white colors and full
        // intensities.
        StringTokenizer st = new StringTokenizer(buffer, ",");

        try {
            double x = Profile.parseDouble(st.nextToken());
            double y = Profile.parseDouble(st.nextToken());
            double z = Profile.parseDouble(st.nextToken());
            setPosition(new PAN_CtlPoint(x, y, z));

            if (st.hasMoreTokens()) {
                // Each color needs all three components; a partial triple throws
                // NoSuchElementException, which is caught below with the earlier fields kept.
                // Out-of-range components make Color throw IllegalArgumentException, which is not
                // caught here.
                x = new Integer(st.nextToken()).intValue();
                y = new Integer(st.nextToken()).intValue();
                z = new Integer(st.nextToken()).intValue();
                setPrimaryColor(new Color((int) x, (int) y, (int) z));
            }
            if (st.hasMoreTokens()) {
                x = new Integer(st.nextToken()).intValue();
                y = new Integer(st.nextToken()).intValue();
                z = new Integer(st.nextToken()).intValue();
                setSecondaryColor(new Color((int) x, (int) y, (int) z));
            }
            if (st.hasMoreTokens()) {
                // The ambient specification is ignored, but must be parsed:
                int dummy = new Integer(st.nextToken()).intValue();
            }
            if (st.hasMoreTokens()) {
                // A malformed number throws NumberFormatException, which is not caught here and so
                // reaches the caller.
                setIntensity(new Double(st.nextToken()).doubleValue());
            }
            if (st.hasMoreTokens()) {
                setSecondaryIntensity(new Double(st.nextToken()).doubleValue());
            }
        } catch (ParseException e) {
            Messages.error("Error parsing light source: " + buffer, e);
        } catch (NoSuchElementException e) {
            Messages.error("Bad light info entry in profile: " + buffer
                    + "\nUsing default values for light source.");
        }
    }

    /**
     @return position of light source.
     @see #setPosition
     */
    public PAN_CtlPoint getPosition() {
        return position;
    }
    /**
     Set position of light source. Automatic normalization.
     @return true if successful. Note it is possible to make an invalid
     (zero length) direction for a light source.
     @see #getPosition
     */
    public boolean setPosition(PAN_CtlPoint value) {
        if (value != null) {
            position.setPoint(value);
            // A zero-length point cannot be normalised into a valid direction.
            position.normalize();
            return true;
        } else
            return false;
    }

    /** @return color of light source. */
    public Color getPrimaryColor() { return primaryColor; }

    /** Set primary color of light source. */
    public void setPrimaryColor(Color value) {
        primaryColor = value;
    }

    /** @return secondary color of light source. */
    public Color getSecondaryColor() { return secondaryColor; }

    /** Set secondary color of light source. */
    public void setSecondaryColor(Color value) {
        secondaryColor = value;
    }

    /** @return intensity of light source. */
    public double getIntensity() { return intensity; }

    /** Set intensity of light source. */
    public void setIntensity(double value) {
        intensity = clampUnit(value);
    }

    /** @return value limited to [0:1]. */
    private double clampUnit(double value) {
        if (value < 0.0)
            value = 0.0;
        else if (value > 1.0)
            value = 1.0;
        return value;
    }

    /** @return secondary intensity of light source. */
    public double getSecondaryIntensity() { return secondaryIntensity; }

    /** Set secondary intensity of light source. */
    public void setSecondaryIntensity(double value) {
        secondaryIntensity = clampUnit(value);
    }

    /** @return true if all values identical. */
    public boolean matches(Light other) {
        // The directions are compared by cross product, so parallel directions match whether they
        // point the same way or opposite. The colors are compared by value, so equal colors
        // held in different objects match.
        return getPosition().cross(other.getPosition()).norm() < 1e-08
            && Objects.equals(getPrimaryColor(), other.getPrimaryColor())
            && Objects.equals(secondaryColor, other.secondaryColor)
            && intensity == other.intensity
            && secondaryIntensity == other.secondaryIntensity;
    }

    /**
     Represent as comma separated list of numbers.
     "x,y,z,r,g,b,r,g,b,ambient,primary,secondary".
     */
    public String toString() {
        Color primColor = getPrimaryColor();
        Color secColor = getSecondaryColor();

        // The output must keep the field order the String constructor parses.
        return Profile.formatDouble(getPosition().x) + "," + Profile.formatDouble(getPosition().y) + ","
               + Profile.formatDouble(getPosition().z) + "," + primColor.getRed() + "," + primColor.getGreen() + ","
               + primColor.getBlue() + "," + secColor.getRed() + "," + secColor.getGreen() + ","
               + secColor.getBlue() + "," + 1 + "," + getIntensity() + "," + getSecondaryIntensity();
    }
}
