/*
 * Keeps one light's diffuse, ambient, specular and position as float arrays, built from RGB color
 * codes and a control point, for glLightfv calls. Each setter replaces its whole array, and
 * getters return the held arrays themselves.
 */
package com.melsanor.jvue3d.gl;

import com.melsanor.core.PAN_CtlPoint;

/**
 * A light source defined by position and color properties.
 */
class LightSource {
  private float[] diffuse = null;
  private float[] ambient = null;
  private float[] specular = null;
  private float[] position = null;

  LightSource(PAN_CtlPoint position, int colorCode, int specularColorCode) throws IllegalArgumentException {
    setColor(colorCode);
    // A specular code of 0 means none was given, so the highlight reuses the main color.
    if (specularColorCode == 0) {
      specularColorCode = colorCode;
    }
    setSpecularColor(specularColorCode);
    setPosition(position);
  }

  void setColor(int rgbColorCode) throws IllegalArgumentException {
    diffuse = GlPrimitives.rgbCodeToRgbaFloats(rgbColorCode,1.0);
    // Ambient is a fiftieth of the diffuse color with opaque alpha: a diffuse red of 1.0 gives
    // 0.02.
    ambient = new float[] {
      diffuse[0]/50,
      diffuse[1]/50,
      diffuse[2]/50,
      1.0f
    };
  }

  float[] getAmbient() {
    return ambient;
  }

  float[] getDiffuse() {
    return diffuse;
  }

  void setSpecularColor(int specularColorCode) throws IllegalArgumentException {
    specular = GlPrimitives.rgbCodeToRgbaFloats(specularColorCode,1.0);
  }

  float[] getSpecular() {
    return specular;
  }

  void setPosition(PAN_CtlPoint lightPosition) throws IllegalArgumentException {
    // Only a near-zero vector is rejected; null passes through to the conversion.
    if ((lightPosition != null) && (lightPosition.norm() < 1e-9)) {
      throw new IllegalArgumentException("invalid light direction");
    }
    this.position = GlPrimitives.pointToRgbaFloats(lightPosition, 0.0);
  }

  float[] getPosition() {
    return position;
  }
}
