package com.melsanor.jvue3d.common;

import com.melsanor.core.PAN_CtlPoint;

import java.awt.Color;

/**
 * Plain holder for one light's colors, position and enabled state; a null color or position means
 * unset.
 */
class LightSource {
	private Color diffuseColor, specularColor;
	private PAN_CtlPoint position;
	private boolean enabled;
	private final RenderSettings owner;

	/**
	 * Creates a new light source object
	 * 
	 * @param rs
	 *            Owner render setting object
	 */
	LightSource(final RenderSettings rs) {
		owner = rs;
		diffuseColor = null;
		specularColor = null;
		position = null;
		enabled = false;
	}

	LightSource(final RenderSettings rs, final PAN_CtlPoint pos, final Color color,
			final boolean enabled) {
		this(rs, pos, color, color, enabled);
	}

	/**
	 * Fields are reset before assignment, so the constructor ends with the given values.
	 */
	LightSource(final RenderSettings rs, final PAN_CtlPoint pos, final Color d,
			final Color s, final boolean enabled) {
		owner = rs;
		diffuseColor = null;
		specularColor = null;
		position = null;
		this.enabled = false;
		diffuseColor = d;
		specularColor = s;
		position = pos;
		this.enabled = enabled;
	}

	void setDiffuseColor(final Color c) {
		diffuseColor = c;
	}

	Color getDiffuseColor() {
		return diffuseColor;
	}

	void setSpecularColor(final Color c) {
		specularColor = c;
	}

	Color getSpecularColor() {
		return specularColor;
	}

	void setPosition(final PAN_CtlPoint p) {
		position = p;
	}

	PAN_CtlPoint getPosition(PAN_CtlPoint retVal) {
		if (retVal == null) {
			// A null position is passed to the copy or setPoint; the render settings getter treats
			// the resulting NullPointerException as unset.
			retVal = new PAN_CtlPoint(position);
		} else {
			retVal.setPoint(position);
		}
		return retVal;
	}

	void setEnabled(final boolean e) {
		enabled = e;
	}

	boolean isEnabled() {
		return enabled;
	}

	/**
	 * Set the color components for this light source using a bright color and a
	 * falloff factor (in the range [0.0, 1.0]). The specular intensity is
	 * 1 - falloff*falloff and the diffuse intensity is
	 * 1 - (1 - falloff)*(1 - falloff).
	 * 
	 * @param r
	 *            Red component
	 * @param g
	 *            Green component
	 * @param b
	 *            Blue component
	 * @param falloff
	 *            fall off factor, in the range [0.0, 1.0], values outside
	 *            this range are clamped to it
	 */
	void setColorFromRgbWithFalloff(final int r, final int g, final int b,
			float falloff) {
		if (falloff < 0) {
			falloff = 0;
		}
		if (falloff > 1) {
			falloff = 1;
		}
		// Example with falloff 0.5: specular intensity 0.75 and diffuse 1 - 0.25 = 0.75. With
		// falloff 0.2: specular 0.96 and diffuse 0.36.
		final float specIntensity = 1 - (falloff * falloff);
		final float ambIntensity = 1 - falloff;
		final float diffIntensity = 1 - (ambIntensity * ambIntensity);
		final float hsbVals[] = Color.RGBtoHSB(r, g, b, null);
		// Only the HSB brightness is scaled, so hue and saturation of the base color are kept.
		diffuseColor = Color.getHSBColor(hsbVals[0], hsbVals[1], hsbVals[2]
				* diffIntensity);
		specularColor = Color.getHSBColor(hsbVals[0], hsbVals[1], hsbVals[2]
				* specIntensity);
	}
}
