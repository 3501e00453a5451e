package com.melsanor.graphics2d.impl;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.CTextMetrics;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

/**
 * A Font that keeps its extended style and its measured size.
 */
class JFont extends Font implements CFont {

  /**
   * Size at which metrics are measured before being scaled down, so small requested sizes still
   * get precise ratios.
   */
  public static final int REFERENCE_SIZE = 1024;

  /**
   * Measured size of the font: average character width (x), height (y) and font size (z).
   */
  protected final PAN_CtlPoint m_size = new PAN_CtlPoint(10.0, 6.0, 12.0);

  /**
   * Mixes letters and spaces so the average width reflects typical running text; the result is
   * divided by its full length, spaces included.
   */
  private static final String SAMPLE_CHARS = "abcdefghijklmnopqrstuvwxyz      .";

  private double m_avgCharWidth;
  private int m_style;

  public JFont(Font baseFont){
    this(baseFont.getName(), extendedStyleOf(baseFont), baseFont.getSize());
  }

  /**
   * Delegates to Font (name, style, new scale).  Handles extended font styles and measures
   * remaining size of font.
   */

  public JFont(String name, int style, int scale){
    // Font only understands bold and italic, so extended style bits are stripped here and kept
    // separately in m_style.
    super(nonNullName(name), toBasicStyle(style), scale);

    // Metrics are measured at the reference size and then scaled linearly; for example a height of
    // 1200 at size 1024 becomes about 14.06 at size 12.
    fillMetrics(getName(), style, REFERENCE_SIZE, m_size);
    m_size.scale((double) scale / (double) REFERENCE_SIZE);
    m_style = style;
  }

  public JFont(String name, int style, double scale, double aspectRatio){
    this(name, style, new PAN_CtlPoint(scale, aspectRatio));
  }

  /**
   * @param name Font name
   * @param style extended style
   * @param size desired width and height; adjusted to the fitted size
   */

  public JFont(String name, int style, PAN_CtlPoint size){
    // fitScale runs before the superclass is built and also writes the fitted values into size,
    // which is copied just below; the scale is rounded to the nearest int for Font.
    super(nonNullName(name), toBasicStyle(style), (int) (fitScale(nonNullName(name), style, size) + 0.5));

    // Here size already holds the fitted width, height and scale set by fitScale.
    m_size.setPoint(size);

    m_style = style;
  }

  public int getExtendedStyle(){
    return m_style;
  }

  public double getDoubleFontSize(){
    return m_size.z;
  }

  public double getHeightToWidthRatio(){
    // Division by zero width yields infinity or NaN rather than an exception, since these are
    // doubles.
    return m_size.y / m_size.x;
  }

  private static int toBasicStyle(int style){
    int basicStyle = 0;

    if((style & Font.BOLD) != 0){
      basicStyle = basicStyle | Font.BOLD;
    }

    if((style & Font.ITALIC) != 0){
      basicStyle = basicStyle | Font.ITALIC;
    }

    return basicStyle;
  }
  /**
   * Keeps the extended bits when copying another CFont; a plain Font only supplies bold and
   * italic.
   */
  private final static int extendedStyleOf(Font font){
    int extendedStyle;

    if(font instanceof CFont){
      CFont cFont = (CFont) font;
      extendedStyle = cFont.getExtendedStyle();
    }
    else{
      extendedStyle = font.getStyle();
    }

    return extendedStyle;
  }

  /**
   * A null name falls back to the logical "Dialog" font so that every constructor can measure
   * metrics.
   */
  private static String nonNullName(String fontName){
    String nonNullName;
    if(fontName == null){
      nonNullName = "Dialog";
    }
    else{
      nonNullName = fontName;
    } return nonNullName;
  }

  /**
   * Computes the font metrics used by JFont.
   * 
   * @param name font name
   * @param style extended style
   * @param scale font size
   * @param charMetrics stores the results of the font analysis
   * @return the given object, or a new one if it was null
   **/
  private final static PAN_CtlPoint fillMetrics(String name, int style, int scale, PAN_CtlPoint charMetrics){
    // Only reached when a caller passes null; both callers in this class pass a non-null point.
    if(charMetrics == null){
      charMetrics = new PAN_CtlPoint(6.0, 12.0, 10.0);
    }

    Font cachedFont = new Font(name, toBasicStyle(style), scale);
    FontMetrics fontOrigMetrics = Toolkit.getDefaultToolkit().getFontMetrics(cachedFont);

    // Compute the average character width
    charMetrics.x = computeAvgCharWidth(cachedFont);
    // Height comes from the toolkit metrics, which are integer pixels, while the width uses
    // fractional string bounds.
    charMetrics.y = fontOrigMetrics.getHeight();
    charMetrics.z = scale;

    return charMetrics;
  }

  /**
   * Computes the font size that matches the requested size. If desiredSize is null, 12 is
   * returned. If desiredSize.y is not positive, all its values are set to 0 and 1 is returned.
   * If desiredSize.x is not positive, it is set to the width matching the requested height;
   * otherwise the size is limited so that the requested width is not exceeded. desiredSize.z
   * receives the computed size.
   * 
   * @param name font name
   * @param style extended style
   * @param desiredSize the desired size for font
   * @return the new scale
   **/
  public static double fitScale(String name, int style, PAN_CtlPoint desiredSize){
    double scale = 12;

    if(desiredSize != null){
      // compute the base font from which we can extrapolate a scale
      PAN_CtlPoint referenceMetrics = fillMetrics(name, style, REFERENCE_SIZE, new PAN_CtlPoint(6.0, 12.0, 10.0));

      // A zeroed size marks text that should not be drawn, and scale 1 keeps the Font constructor
      // valid.
      if(desiredSize.y <= 0) // no height is a degenerate case... hide it
      {
        desiredSize.z = 0;
        desiredSize.y = 0;
        desiredSize.x = 0;
        scale = 1;
      }
      else{
        // The ratio of the requested height to the reference height; for example a requested 24
        // against a measured 1200 gives 0.02, and a scale of 20.48.
        double heightRatio = desiredSize.y / referenceMetrics.y;
        scale = REFERENCE_SIZE * heightRatio;
        if(desiredSize.x <= 0){
          desiredSize.x = referenceMetrics.x * heightRatio;
        }
        else{
          // Takes the smaller scale so that neither the requested height nor the requested width
          // is exceeded.
          scale = Math.min(scale, (double) REFERENCE_SIZE * desiredSize.x / referenceMetrics.x);
        }
        desiredSize.z = scale;
      }
    }
    return scale;
  }

  /**
   * The underline flag lives only in the extended style, because Font keeps bold and italic alone.
   */
  public boolean isUnderline(){
    // bit 4 of the extended style marks underlined text
    return (getExtendedStyle() & 4) != 0;
  }

  public double getWidth(){
    return m_size.x;
  }

  public double getHeight(){
    return m_size.y;
  }

  public CTextMetrics getTextMetrics(String text){
    return new AwtTextMetrics(text, this);
  }

  public CTextMetrics getTextMetrics(){
    return new AwtTextMetrics("X", this);
  }

  public double getAvgCharWidth(){
    return computeAvgCharWidth(this);
  }

  /**
   * @param currentFont font used to compute its average character width
   */
  private final static double computeAvgCharWidth(Font currentFont){
    String sampleText = SAMPLE_CHARS;

    // A null transform means identity; antialiased, fractional metrics give non-integer widths for
    // the average.
    FontRenderContext fontRenderContext = new FontRenderContext(null, true, true);

    Rectangle2D bounds = currentFont.getStringBounds(sampleText, fontRenderContext);
    return bounds.getWidth() / sampleText.length();

  }

  public String toString(){
    return super.toString() + ", " + m_size;
  }
}
