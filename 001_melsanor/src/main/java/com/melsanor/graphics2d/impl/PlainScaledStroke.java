/*
 * A concrete ScaledBasicStroke that adds no behaviour; each constructor passes its arguments
 * unchanged to the matching superclass constructor.
 */
package com.melsanor.graphics2d.impl;

import com.melsanor.graphics2d.CBasicStroke;

class PlainScaledStroke extends ScaledBasicStroke implements CBasicStroke {
  public PlainScaledStroke(){
    super();
  }

  public PlainScaledStroke(float width, int cap, int join, float miterlimit, float[] dash, float dash_phase){
    super(width, cap, join, miterlimit, dash, dash_phase);
  }

  public PlainScaledStroke(float width){
    super(width);
  }
}
