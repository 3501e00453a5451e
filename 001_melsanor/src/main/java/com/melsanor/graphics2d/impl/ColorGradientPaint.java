/*
 * Wraps the AWT GradientPaint so that a two-color gradient can be used as a CPaint, with all
 * arguments passed through unchanged.
 */
package com.melsanor.graphics2d.impl;

import com.melsanor.graphics2d.CPaint;

import java.awt.Color;
import java.awt.GradientPaint;

/**
 * A class for color gradient paints
 */
class ColorGradientPaint extends GradientPaint implements CPaint {
 public ColorGradientPaint(float x1,float y1,Color c1,float x2,float y2,Color c2, boolean cs) {
    super(x1,y1,c1,x2,y2,c2,cs);
 }
}
