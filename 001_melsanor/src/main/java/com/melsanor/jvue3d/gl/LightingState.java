package com.melsanor.jvue3d.gl;

import com.melsanor.jvue3d.VueLighting;
import com.melsanor.util.Messages;

import java.util.HashMap;

import javax.media.opengl.GL;

/**
 * Contains lighting information from a VueLighting model object, and
 * pushes those properties on to the GL context as needed.
 */
class LightingState {
  /**
   * These keys and the per-light keys share one static cache, so every LightingState instance sees
   * the ambient and smooth-shading values last stored by any of them.
   */
  private static final Object lightKey = new Object();
  private static final Object smoothKey = new Object();

  private Object[] lightStates = null;
  private static final HashMap valueCache = new HashMap(11);

  /**
   * Stash away the relavant lighting info for later when applyToGl is called.
   *
   * @param lighting the light source definitions from the VUE model object.
   * @return true if lighting model has changed.
   */
  boolean updateLights(VueLighting lighting) {
    boolean updated = false; // lighting model not updated (yet)
    synchronized(lighting) {
      // The entries for the previous lights are removed before new ones are made, so there is
      // never a prior value to compare against for a light.
      clearLights();
      lightStates = new Object[lighting.getMaxSources()];

      // update ambient light info
      double amb = lighting.getAmbientLight();
      Float ambient = (Float)putCached(lightKey, new Float(amb));
      // Changes of up to 1e-4 in the ambient level are not reported as updates; a first call
      // always reports one.
      if ((ambient==null) || (Math.abs(amb-ambient.floatValue()) > 1.0e-4)) {
        updated = true; // ambient has changed
      }

      for (int i=0; i<lightCount(); i++) {
        if (lighting.isEnabled(i)) {
          try {
            LightSource lightSource =
              new LightSource(lighting.getPosition(i,null),
                              lighting.getColor(i),
                              lighting.getSpecularColor(i));
            // a fresh key object identifies this light in the cache
            Object key = new Object();
            LightSource prior = (LightSource)putCached(key, lightSource);
            lightStates[i] = key;
            if (prior == null) {
              updated = true; // a new light source
            } else {
              // detect changes in light properties
              if (!sameVector(lightSource.getPosition(),prior.getPosition())) {
                updated = true;
              }
              if (!sameVector(lightSource.getDiffuse(),prior.getDiffuse())) {
                updated = true;
              }
              if (!sameVector(lightSource.getSpecular(),prior.getSpecular())) {
                updated = true;
              }
            }
          } catch (IllegalArgumentException e) {
            // A light rejected by LightSource, such as a zero-length direction, is logged and left
            // empty, so applyToGl disables it.
            Messages.debugMsg("Can't set light source "+i, e);
          }
        }
      }
    }
    return updated;
  }

  private boolean sameVector(float[] vector, float[] other) {
    if (vector == null) {
      return other == null;
    } else if (other == null) {
      return vector == null;
    } else if (vector.length != other.length) {
      return false;
    } else {
      for (int i=0; i<vector.length; i++) {
        // Components within 1e-3 of each other count as equal.
        if (Math.abs(vector[i] - other[i]) > 1.0e-3) {
          return false;
        }
      }
    }
    return true;  // vector is not significantly different.
  }

  /**
   * Update the GL context with current lighting model info.
   */
  boolean applyToGl(GL gl) {
    boolean allLightsAreOK = true;

    gl.glEnable(GL.GL_LIGHTING);
    setMaterial(gl);

    // Two-sided lighting lights back faces too, which matters for open or sectioned surfaces.
    gl.glLightModelf(GL.GL_LIGHT_MODEL_TWO_SIDE, (float)GL.GL_TRUE);
    Float ambient = (Float)getCached(lightKey);
    // With no ambient value stored yet, full ambient intensity of 1.0 is used.
    float a = (ambient == null)? 1.0f : ambient.floatValue();
    float[] glambient = {a, a, a, 1.0f};
    gl.glLightModelfv(GL.GL_LIGHT_MODEL_AMBIENT, glambient, 0);

    Boolean smooth = (Boolean)getCached(smoothKey);
    // setSmoothShading must be called before this, or the missing cache entry throws
    // NullPointerException here.
    if (smooth.booleanValue()) {
      gl.glShadeModel(GL.GL_SMOOTH);
    } else {
      gl.glShadeModel(GL.GL_FLAT);
    }
    gl.glMatrixMode(GL.GL_MODELVIEW);
    gl.glPushMatrix();
    try {
      // Positions are set under an identity modelview, so lights stay fixed relative to the eye
      // instead of moving with the model; the push and pop restore the caller's matrix.
      gl.glLoadIdentity();
      for (int i=0; i<lightCount(); i++) {
        LightSource lightSource = (LightSource)getCached(lightStates[i]);
        try {
          int lightEnum = GlPrimitives.lightIndexToEnum(i);
          if (lightSource != null) {
            gl.glEnable(lightEnum);
            gl.glLightfv(lightEnum, GL.GL_AMBIENT, lightSource.getAmbient(), 0);
            gl.glLightfv(lightEnum, GL.GL_DIFFUSE, lightSource.getDiffuse(), 0);
            gl.glLightfv(lightEnum, GL.GL_SPECULAR, lightSource.getSpecular(), 0);
            gl.glLightfv(lightEnum, GL.GL_POSITION, lightSource.getPosition(), 0);
          } else {
            gl.glDisable(lightEnum);
          }
        } catch (IllegalArgumentException e) {
          allLightsAreOK = false;
        }
      }
    } finally {
      gl.glPopMatrix();
    }
    return allLightsAreOK;
  }

  private int lightCount() {
    return (lightStates == null)? 0 : lightStates.length;
  }

  private void clearLights() {
    for (int i=0; i<lightCount(); i++) {
      putCached(lightStates[i], null);
    }
    lightStates = null;
  }

  private Object getCached(Object key) {
    return (key == null)? null : valueCache.get(key);
  }

  private Object putCached(Object key, Object value) {
    // Storing null removes the entry; the return value is always the previous value, or null for a
    // null key.
    return (key == null)? null : ((value==null)? valueCache.remove(key) : valueCache.put(key, value));
  }

  private void setMaterial(GL gl) {
    // turns on surface color coloring. ambient and diffuse colors specify the color
    // of the surface.
    gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_AMBIENT, new float[] {0.0f, 1.0f, 0.0f, 1.0f}, 0);
    gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_DIFFUSE, new float[] {0.0f, 1.0f, 0.0f, 1.0f}, 0);

    // specular lighting define the color of the reflection. Combine this with the diffuse
    // light to fully light and shade the surface. The change in these values control
    // the 'plastic-ness' and shininess of the object.

    gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_SPECULAR, new float[] {0.6f, 0.6f, 0.6f, 1.0f}, 0);
    gl.glMaterialfv(GL.GL_FRONT_AND_BACK, GL.GL_SHININESS, new float[] {20.0f}, 0);
    // With color material on, the current vertex color replaces the material colors set above.
    gl.glEnable(GL.GL_COLOR_MATERIAL);
  }

  /**
   * Set whether smooth shading should be used (as opposed to flat shading).
   * Smooth (Gouraud) shading interpolates vertex color values across polygons, which will
   * be noticeably slower.
   * <BR><STRONG><em>Important:</em></STRONG> GL context not touched. This only sets up the lighting for later,
   * when applyToGl is called.
   * @param isSmooth true if Gouraud shading should be used instead of flat shading.
   * @return true if renderer's state has changed. Might not need to update lighting.
   */
  boolean setSmoothShading(boolean isSmooth) {
    // this really doesn't have anything to do with lighting, but gotta put it somewhere...
    boolean changed = false; // shading model has been changed;

    // The first call always reports a change, since no prior value exists.
    Boolean smooth = (Boolean)putCached(smoothKey,new Boolean(isSmooth));
    if ((smooth == null) || (isSmooth != smooth.booleanValue())) {
      changed = true;
    }

    return changed;
  }
}
