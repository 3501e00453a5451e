/*
 * Draws a possibly multi-line string at a position in user space, using the font, transform and
 * stroke held in GraphicsState. drawText scales the font by the transform, asks MSFont to fit an
 * AWT font size, and then chooses how to draw. It can call drawString directly, place single
 * characters, or render into an offscreen image that the image renderer draws through the full
 * transform. Very small text is replaced by filled rectangles. Alignment offsets come from the low
 * bits of the mode arguments. drawText shares GeometryScratch slots with its helpers, and it
 * restores the original font and transform at the end.
 */
package com.melsanor.graphics2d.base;

import com.melsanor.core.PAN_CtlDimensions;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.CStroke;
import com.melsanor.graphics2d.CTextMetrics;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.util.Messages;
import com.melsanor.util.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;

public class TextRenderer
{
  /**
   * The low two bits (value 3) carry horizontal alignment, and bits 2 and 3 (value 12) carry
   * vertical block alignment. getHorizontalOffset and getVerticalOffset apply these same bit
   * patterns to hMode.
   */
  private static final int HORIZONTAL_MASK = 3;
  private static final int VERTICAL_MASK = 12;
  private Graphics graphics;
  private GraphicsState state;
  private GeometryScratch scratch;
  private Drawer drawer;
  private AbstractImageRenderer imageRenderer;
  private Component component;

  public TextRenderer(Graphics graphics, GraphicsState state, GeometryScratch scratch, Drawer drawer, AbstractImageRenderer imageRenderer, Component component)
  {
    this.component = null;

    this.graphics = graphics;
    this.state = state;
    this.scratch = scratch;
    this.drawer = drawer;
    this.imageRenderer = imageRenderer;

    this.component = component;
  }

  protected Graphics getGraphics() {
    return this.graphics; }

  protected GraphicsState getState() {
    return this.state; }

  protected GeometryScratch getScratch() {
    return this.scratch; }

  private Drawer getDrawer() {
    return this.drawer; }

  private AbstractImageRenderer getImageRenderer() {
    return this.imageRenderer;
  }

  void setComponent(Component component) {
    this.component = component; }

  private Component getComponent() {
    return this.component;
  }

  /**
   * Maps the x-axis vector (point.x, 0) and the y-axis vector (0, point.y) through the transform,
   * shifting each by the transform's offset, and stores their lengths back into point. The
   * caller's point is overwritten and returned.
   */
  private static final PAN_CtlPoint transformExtent(Transform2D transform, PAN_CtlPoint point)
  {
    PAN_CtlPoint outPoint = new PAN_CtlPoint(0.0D, 0.0D);
    PAN_CtlPoint trans = transform.getOffset();

    outPoint.setPoint(point.x, 0.0D, 0.0D);
    outPoint = transform.transform(outPoint, outPoint);
    outPoint = outPoint.offset(trans);
    double x = outPoint.norm();

    outPoint.setPoint(0.0D, point.y, 0.0D);
    outPoint = transform.transform(outPoint, outPoint);
    outPoint = outPoint.offset(trans);

    point.setPoint(x, outPoint.norm(), 0.0D);

    return point;
  }

  public void drawText(String text, double x, double y, int hMode, int vMode)
  {
    // Returns before touching any graphics or state when the text is null or empty.
    if ((text == null) || (text.length() == 0)) return;
    String[] lines = StringUtil.breakText(text);
    if ((lines == null) || (lines.length == 0)) return;

    Transform2D tr = getState().getTransform();
    Transform2D mT = getScratch().getTransform();
    mT.setTransform(tr);

    // The scale is written into scratch point 4 and then multiplies the font's width and height.
    // For example, a scale of 2 and a font height of 10 give a fontHeight of 20.
    PAN_CtlPoint scale = mT.getScale(getScratch().getPoint4());

    CFont font = getState().getFont();
    double fontWidth = scale.x * font.getWidth();
    double fontHeight = scale.y * font.getHeight();
    CFont renderFont = createScaledFont(font.getName(), font.getExtendedStyle(), fontWidth, fontHeight);

    PAN_CtlPoint sC = new PAN_CtlPoint(0.0D, fontHeight, 0.0D);
    // fitSize is given the target height in y and writes the fitted integer point size into z,
    // which is read on the next line.
    MSFont.fitSize(font.getName(), font.getExtendedStyle(), sC);
    int size = (int)sC.z;
    CFont ATFont = createFont(font.getName(), font.getExtendedStyle(), size);

    getGraphics().setFont((Font)ATFont);

    // xS and yS compare the ideally scaled font with the AWT font actually selected. A value of 1
    // means the AWT font already has the right size.
    double xS = renderFont.getWidth() / ATFont.getWidth();
    double yS = renderFont.getHeight() / ATFont.getHeight();

    // 0: draw lines directly, 1: draw character by character, 2: draw through an image
    int strategy = 0;
    if (mT.isRotated())
    {
      strategy = 2;
    }
    else if ((Math.abs(xS - 1.0D) > 0.0001D) && (Math.abs(yS - 1.0D) > 0.0001D))
    {
      double rS = xS / yS;
      if ((rS >= 0.75D) && (rS <= 1.33D))
      {
        strategy = 1;
      }
      else
      {
        strategy = 2;
      }

    }

    // The vertical offset is computed once from the whole text, so every line shares the same
    // block alignment and only the horizontal offset is computed per line.
    double yP = y + getVerticalOffset(font.getTextMetrics(text), hMode, vMode);

    double tS = 1.0D;

    if (strategy != 0) {
      // tS, the mean of the two ratios, later scales the underline thickness.
      tS = (xS + yS) * 0.5D;
    }

    if (strategy == 2) {
      new Transform2D(mT);
    }

    // Rounds to the nearest pixel: a fontHeight of 3.6 becomes 4.
    int pixelWidth = (int)(fontWidth + 0.5D);
    int pixelHeight = (int)(fontHeight + 0.5D);

    boolean lowRes = ((pixelWidth < 4) || (pixelHeight < 4)) && (strategy == 2);

    if ((pixelWidth < 3) || (pixelHeight < 3))
      lowRes = true;

    for (int i = 0; i < lines.length; i++) {
      if ((lines[i] == null) || (lines[i].length() == 0))
        continue;
      CTextMetrics tM = font.getTextMetrics(lines[i]);
      double xP = x + getHorizontalOffset(tM, hMode);

      // When both sizes are below 2 pixels, each line becomes a filled block of its width by its
      // ascent.
      if ((pixelWidth < 2) && (pixelHeight < 2))
      {
        getDrawer().fillRect(xP, yP - tM.getAscent(), tM.getWidth(), tM.getAscent());
      }
      else
      {
        // When both sizes are below 4 pixels and the metrics are scaled, each character becomes
        // its own block, advancing by that character's scaled width.
        if ((pixelWidth < 4) && (pixelHeight < 4) && ((tM instanceof ScaledTextMetrics)))
        {
          double x2 = xP;
          for (int j = 0; j < lines[i].length(); j++) {
            double cW = ((ScaledTextMetrics)tM).getCharWidth(lines[i].charAt(j));
            getDrawer().fillRect(x2, yP - tM.getAscent(), cW, tM.getAscent());
            x2 += cW;
          }
        }
        else {
          switch (strategy)
          {
          case 1:
            drawTransformedChars(xP, yP, mT, lines[i], tM);
            break;
          case 2:
            drawRotatedText(xP, yP, mT, lines[i], font, ATFont);
            break;
          default:
            // Strategy 0 maps the baseline point through the transform, rounds it, and draws the
            // line with the AWT font as is.
            PAN_CtlPoint pt2 = getScratch().getPoint2();
            pt2.setPoint(xP, yP);
            pt2 = mT.transform(pt2, pt2);

            getGraphics().drawString(lines[i], (int)Math.rint(pt2.x), (int)Math.rint(pt2.y));
          }

        }

      }

      if (ATFont.isUnderline())
        drawUnderline(xP, yP, tM, tS);
      // Blank lines hit the continue above and skip this step, so they add no vertical space.
      yP += tM.getHeight() + tM.getLeading();
    }

    // Puts the caller's font back on the Graphics and in the state, undoing the fitted font set
    // earlier.
    if (font != null) {
      getGraphics().setFont((Font)font);
      getState().setFont(font);
    }

    getState().setTransform(tr);
  }

  /**
   * The thickness is max(1, height × tS / 16), so height 32 with tS 1 gives 2. The line sits half
   * a descent below the baseline, starts half a thickness in, and is shortened by the same amount.
   */
  protected void drawUnderline(double xP, double yP, CTextMetrics tM, double tS)
  {
    tM.getTextDimensions(getScratch().getDimensions());

    double lineHeight = (float)Math.max(1.0D, tM.getHeight() * tS / 16.0D);

    double y = tM.getDescent() * 0.5D;
    double xOff = lineHeight / 2.0D;

    double length = tM.getWidth() - xOff;

    drawLine((float)lineHeight, xP + xOff, yP + y, length);
  }

  /**
   * Swaps a temporary stroke of the given width into the state and restores the previous one after
   * drawing, because the Drawer reads its stroke from the state.
   */
  private void drawLine(float lineWidth, double x, double y, double length)
  {
    CStroke oS = getState().getStroke();
    MSBasicStroke stroke = new MSBasicStroke(lineWidth);
    getState().setStroke(stroke);

    getDrawer().drawLine(x, y, x + length, y);
    getState().setStroke(oS);
  }

  /**
   * Each character is drawn at its own mapped position. Its untransformed x advances by its scaled
   * width, so spacing follows the scaled metrics while glyphs use the AWT font. tM must be a
   * ScaledTextMetrics, or the cast throws.
   */
  private void drawTransformedChars(double x, double y, Transform2D tr, String text, CTextMetrics tM)
  {
    double xOff = 0.0D;
    PAN_CtlPoint point = getScratch().getPoint2();
    char[] c = { '\000' };

    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      point.setPoint(x + xOff, y);
      point = tr.transform(point, point);
      c[0] = ch;
      getGraphics().drawChars(c, 0, 1, (int)Math.rint(point.x), (int)Math.rint(point.y));

      xOff += ((ScaledTextMetrics)tM).getCharWidth(ch);
    }
  }

  /**
   * Draws the line into an offscreen image, then has the image renderer place it through a
   * transform built from the glyph scale and the current transform. If there is no component, or
   * it returns no image, an error is logged and nothing is drawn.
   */
  private void drawRotatedText(double x, double y, Transform2D tr, String text, CFont font, CFont renderFont)
  {
    PAN_CtlDimensions dims = getScratch().getDimensions();
    CTextMetrics tM = renderFont.getTextMetrics(text);
    dims = tM.getTextDimensions(dims);

    // Adding 1.5 before truncating rounds up with a margin: a width of 20.3 gives 21.
    int width = (int)(dims.getWidth() + 1.5D);
    int height = (int)(dims.getHeight() + 1.5D);

    Component component = getComponent();
    if (component == null) {
      Messages.error("Couldn't create image from component " + component);
      return;
    }

    Image image = component.createImage(width, height);

    if (image == null) {
      Messages.error("Couldn't create image from component " + component);
      return;
    }

    Color fG = getGraphics().getColor();
    // The background is gray unless the foreground is gray, in which case it is black, so the two
    // colours always differ. The same colour is passed to drawImage.
    Color bG = fG.equals(Color.gray) ? Color.black : Color.gray;

    Graphics imageGraphics = image.getGraphics();
    imageGraphics.setFont((Font)renderFont);

    imageGraphics.setColor(bG);
    imageGraphics.fillRect(0, 0, width, height);

    imageGraphics.setColor(fG);
    imageGraphics.drawString(text, 0, (int)Math.rint(tM.getAscent()));

    PAN_Rectangle rect = getScratch().getRectangle1();

    // The steps run in this order: shift up by the ascent so the image's top row meets the text
    // top, scale from render-font size to logical font size, move to (x, y), then apply the
    // caller's transform.
    Transform2D lT = new Transform2D();
    lT.identity();
    lT.translate(0.0D, -tM.getAscent());
    lT.scale(font.getWidth() / renderFont.getWidth(), font.getHeight() / renderFont.getHeight());

    lT.translate(x, y);
    lT.applyTransform(tr);

    rect.setRectangle(0.0D, 0.0D, width, height);
    getImageRenderer().drawImage(image, rect, null, null, lT, null, bG);
    image.flush();
  }

  protected final double getHorizontalOffset(CTextMetrics tM, int hMode)
  {
    double xOffset = 0.0D;
    PAN_CtlDimensions dims = tM.getTextDimensions(getScratch().getDimensions());

    // Mode 1 centres the line, so a width of 40 gives -20. Mode 2 right-aligns it, giving -40.
    // Modes 0 and 3 leave the line left-aligned.
    switch (hMode & 0x3)
    {
    case 1:
      xOffset = -dims.getWidth() / 2.0D;
      break;
    case 2:
      xOffset = -dims.getWidth();
      break;
    default:
      break;
    }

    return xOffset;
  }

  protected final double getVerticalOffset(CTextMetrics tM, int hMode, int vMode)
  {
    double yOffset = 0.0D;
    PAN_CtlDimensions dims = tM.getTextDimensions(getScratch().getDimensions());

    // The block shift uses hMode rather than vMode: bit 4 raises the block by half its height, and
    // bit 8 raises it by its full height.
    switch (hMode & 0xC)
    {
    case 4:
      yOffset -= dims.getHeight() * 0.5D;
      break;
    case 8:
      yOffset -= dims.getHeight();
    }

    // vMode 0 raises the baseline by half the descent, and vMode 2 lowers it by the ascent. For
    // vMode 1, an ascent of 10 and a height of 14 give 10 - 12 = -2.
    switch (vMode)
    {
    case 0:
      yOffset -= tM.getDescent() * 0.5D;
      break;
    case 1:
      yOffset += tM.getAscent() - 0.5D * (tM.getAscent() + tM.getHeight());
      break;
    case 2:
      yOffset += tM.getAscent();
    }

    return yOffset;
  }

  /**
   * drawText uses this factory for the fitted AWT font and createScaledFont for the ideal size.
   * Overriding either one changes which font objects drawText measures against.
   */
  protected CFont createFont(String name, int style, int size)
  {
    return new MSFont(name, style, size);
  }

  protected CFont createScaledFont(String name, int style, double width, double height)
  {
    return new MSFont(name, style, width, height);
  }

  protected int getDpi() {
    return 144;
  }
}
