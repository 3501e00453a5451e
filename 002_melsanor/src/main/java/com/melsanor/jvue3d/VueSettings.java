/*
 * Declares getter/setter pairs for viewer display options: axes, back-face culling, line style,
 * dynamic display mode, section colors, default foreground and background colors, smooth shading,
 * mouse actions and PMI text style.
 */
package com.melsanor.jvue3d;

import java.awt.Color;

public interface VueSettings {
   
   /**
    * Values 0 to 6 for setOptionDynamicDisplayMode and its getter; being a plain int, nothing here
    * limits callers to this range.
    */
   int DYNAMIC_MODE_KEEP_ORIGINAL = 0;
   int DYNAMIC_MODE_FLAT_SHADDING = 1;
   int DYNAMIC_MODE_WIRE_POLYGONS = 2;
   int DYNAMIC_MODE_WIRE_FRAME = 3;
   int DYNAMIC_MODE_POINTS = 4;
   int DYNAMIC_MODE_FAST_FRAME = 5;
   int DYNAMIC_MODE_BOUNDING_BOX = 6;
   
   void setOptionShowAxes(boolean option);
   boolean getOptionShowAxes();

   void setOptionBackFaceCulling(boolean option);
   boolean getOptionBackFaceCulling();

   void setOptionLineStyle(boolean option);
   boolean getOptionLineStyle();

   void setOptionDynamicDisplayMode(int option);
   int getOptionDynamicDisplayMode();

   Color getOptionSectionEdgeColor();
   Color getOptionSectionFillHatchColor();
   Color getOptionSectionFillColor();
   
   void setOptionSectionEdgeColor(Color option);
   void setOptionSectionFillHatchColor(Color option);
   void setOptionSectionFillColor(Color option);

   
   void setOptionDefaultForegroundColor(Color option);
   Color getOptionDefaultForegroundColor();

   void setOptionBackgroundColor(Color option);
   Color getOptionBackgroundColor();

   void setOptionSmoothShading(boolean option);
   boolean getOptionSmoothShading();
   
   void setOptionMouseActionActivated(boolean option);
   boolean getOptionMouseActionActivated();

   /**
    * The PMI text style is a bare int with no named constants declared here.
    */
   int getPmiTextRenderingStyle();

   void setPmiTextRenderingStyle(int renderingStyle);
}
