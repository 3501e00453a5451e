/*
 * Color copied by RGB value and marked with StartOverride; Color(int) drops alpha, so the copy is
 * opaque.
 */
package com.melsanor.jvue3d.common;

import com.melsanor.jvue3d.StartOverride;

import java.awt.Color;

class OverrideColor extends Color implements StartOverride {
	
	OverrideColor(Color color) {
		super(color.getRGB());
	}

}
