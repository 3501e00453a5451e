/*
 * Contract for views that render onto an AWT Graphics with RenderOptions and report a rendition
 * status code.
 */
package com.melsanor.vuebean;

import com.melsanor.core.RenderOptions;

import java.awt.Graphics;

public interface VueView {

  int NO_RENDITION = 0;
  int PARTIAL_RENDITION = 1;
  int PARTIAL_LOAD = 2;
  int FULL_RENDITION = 3;

  int renderOntoGraphics(Graphics g, RenderOptions options) 
   throws InterruptedException;

}
