package com.melsanor.graphics2d.impl;

import com.melsanor.graphics2d.CStroke;

import java.awt.BasicStroke;

/**
 * Holds dash and width values in model units and hands out versions scaled for the device; the
 * scaled dashes are cached until the scale or the factor changes.
 */
abstract class ScaledBasicStroke extends BasicStroke implements CStroke {
  private float[] scaledDashes;
  private boolean dashesValid = false;
  // used instead of the scale when scaledLineWidth == false
  private double lineWidthFactor = 1.0;
  // are varable line styles scaled, or are they of
  // fixed width?
  private boolean scaledLineStyle = true;
  // are plain line widths scaled, or drawn at a
  // fixed device width?
  private boolean scaledLineWidth = false;
  // scale applied to line widths and dash lengths; it
  // should be set before getting the line width or dash array.
  private double scale = 1;

  public ScaledBasicStroke(){
    super();
  }

  public ScaledBasicStroke(float width, int cap, int join, float miterlimit, float[] dash, float dash_phase){
    super(width, cap, join, miterlimit, dash, dash_phase);
  }

  public ScaledBasicStroke(float width){
    super(width);
  }

  public float getLineWidth(){
    // The superclass value is the unscaled width given at construction.
    double adjustedWidth = super.getLineWidth();

    if(isScaledLineWidth()){
      adjustedWidth = adjustedWidth * getScale();
    }
    else // at least scale by the line width factor
    {
      adjustedWidth = adjustedWidth * getLineWidthFactor();
    }
    return (float) adjustedWidth;
  }

  public float[] getDashArray(){
    float[] dashes = super.getDashArray();

    if(dashes == null){
      return null;
    }

    // The cache is reset by setScale, setLineWidthFactor, setScaledLineStyle and
    // setScaledLineWidth.
    if(dashesValid){
      return scaledDashes;
    }

    double currentScale = getScale();

    // The length is fixed by the dash array given at construction, so the buffer can be reused.
    if(scaledDashes == null){
      scaledDashes = new float[dashes.length];
    }

    // scale by the desired factor, but then constrain
    // scaled dashes to not become shorter than 1, so that
    // dashes or dots do not disappear.
    if((getLineWidthFactor() == 1) && !isScaledLineStyle()){
      System.arraycopy(dashes, 0, scaledDashes, 0, dashes.length);
    }
    else{
      for(int i = 0; i < scaledDashes.length; i++){
        scaledDashes[i] = dashes[i];

        // pen width or scaling should affect
        // the length of dashes in the
        // dash pattern
        if(isScaledLineStyle()){
          scaledDashes[i] *= currentScale;
          // Keeps dashes at least one unit long after shrinking, so that dots do not disappear at
          // small scales.
          if(scaledDashes[i] < 1){
            scaledDashes[i] = 1;
          }
        }
        else{
          // non-scaled line widths still
          // get scaled by the line width factor
          scaledDashes[i] *= getLineWidthFactor();
        }
      }
    }
    dashesValid = true;
    return scaledDashes;
  }

  public double getScale(){
    return scale;
  }

  public void setScale(double newScale){
    // Compares exactly; any change in the scale, however small, invalidates the cached dashes.
    if(scale != newScale){
      dashesValid = false;
    }
    scale = newScale;
  }

  public boolean isComplex(){
    return false;
  }

  public void setLineWidthFactor(double newFactor){
    if(newFactor != lineWidthFactor){
      dashesValid = false;
    }
    lineWidthFactor = newFactor;
  }

  protected double getLineWidthFactor(){
    return lineWidthFactor;
  }

  /**
   * scaled line styles are variable pen lines
   */
  public void setScaledLineStyle(boolean scaleLineStyle){
    if(scaledLineStyle != scaleLineStyle){
      dashesValid = false;
    }
    scaledLineStyle = scaleLineStyle;
  }

  /**
   * scaled line styles are variable pen lines
   */
  protected boolean isScaledLineStyle(){
    return scaledLineStyle;
  }

  /**
   * scaled line widths are variable-width pen lines, non-scaled line widths are fixed device pen
   * lines
   */
  public void setScaledLineWidth(boolean scaleLineWidth){
    if(scaledLineWidth != scaleLineWidth){
      dashesValid = false;
    }
    scaledLineWidth = scaleLineWidth;
  }

  /**
   * scaled line widths are variable-width pen lines, non-scaled line widths are fixed device pen
   * lines
   */
  protected boolean isScaledLineWidth(){
    return scaledLineWidth;
  }

  private BasicStroke cachedStroke = null;

  /**
   * If this pen is a simple pen, return this object. If it is a scaled device-independent pen,
   * convert it into a form for AWT.
   */
  protected BasicStroke toAwtStroke(){
    // The check for a cached stroke must come before getDashArray, which sets dashesValid back to
    // true.
    if(isScaledLineWidth() || isScaledLineStyle() || (getLineWidthFactor() != 1.0)){
      // rebuild the AWT stroke with the scaled line width
      // and dash array when the dashes have changed
      if((cachedStroke == null) || !dashesValid){
        // A stroke built from the scaled width changes only when the dashes are invalidated.
        cachedStroke = new BasicStroke(getLineWidth(), getEndCap(), getLineJoin(), getMiterLimit(), getDashArray(), getDashPhase());
      }
      return cachedStroke;
    }
    else{
      // No scaling applies, so this stroke can be passed to AWT unchanged.
      return this;
    }
  }
}
