/*
 * Outlines a source polygon in a numbered stroke style through StrokeOutliner, passing it a scale
 * taken either from the fixed lineScale or from the inherited stroke scale.
 */
package com.melsanor.graphics2d.impl;

import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.graphics2d.CComplexStroke;
import com.melsanor.graphics2d.base.StrokeOutliner;

class ComplexScaledStroke extends ScaledBasicStroke implements CComplexStroke {
  private int strokeStyle = 1;
  private double lineScale = 1.0;

  public ComplexScaledStroke(float width, int aStrokeStyle, int endCap, int lineJoin, double lineScale){
    super(width, endCap, lineJoin, 10.0f, null, 0.0f);
    strokeStyle = aStrokeStyle;
    this.lineScale = lineScale;
  }

  public PAN_CtlPolygon computeOutline(PAN_CtlPolygon source, boolean reverse, PAN_CtlPolygon dest){

    double scale;

    // With scaled line styles, the outliner gets the reciprocal of lineScale. Otherwise it gets
    // the reciprocal of scale times the line width factor; for example, a scale of 2 and a factor
    // of 1 give 0.5.
    if(isScaledLineStyle()){
      scale = (1.0);
      scale /= lineScale;
    }
    else{
      scale = (1.0);
      scale /= (getScale() * getLineWidthFactor());
    }
    return StrokeOutliner.outline(strokeStyle, source, scale, reverse, dest);
  }

  public boolean isComplex(){
    return true;
  }
}
