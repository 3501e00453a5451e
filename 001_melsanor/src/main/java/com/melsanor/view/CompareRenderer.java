package com.melsanor.view;

import com.melsanor.common.Raster;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.RenderOptions;
import com.melsanor.util.Profile;
import com.melsanor.util.Resources;
import com.melsanor.util.StringUtil;
import com.melsanor.util.Util;
import com.melsanor.vuebean.CompareVueBean;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueModelEvent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.StringTokenizer;

/**
 * CompareRenderer renders a CompareVueBean by drawing its base and
 * compared documents.
 */
public class CompareRenderer extends BufferedViewer {
  /** drawing mode for added <> */
  private static final int MODE_ADDED = 1;
  /** drawing mode for deleted <> */
  private static final int MODE_DELETED = 2;
  /** drawing mode for unchanged <> */
  private static final int MODE_UNCHANGED = 3;

  // colors converted with Util.jToWinRGB
  private static final int BLACK = Util.jToWinRGB(Color.black.getRGB());
  private static final int WHITE = Util.jToWinRGB(Color.white.getRGB());
  private static final int GRAY = Util.jToWinRGB(Color.gray.getRGB());
  /**
   * Color.black.brighter() yields a near-black (3, 3, 3), so DARK_GRAY differs from BLACK while
   * looking almost the same.
   */
  private static final int DARK_GRAY = Util.jToWinRGB(Color.black.brighter().getRGB());
  private static final int RED = Util.jToWinRGB(Color.red.getRGB());
  private static final int GREEN = Util.jToWinRGB(Color.green.getRGB());
  private static final int BLUE = Util.jToWinRGB(Color.blue.getRGB());

  /** section where to save active draw colors */
  private static final String PROFILE_SECTION = "Compare";
  /** color for added */
  private static final String ADDED_COLOR_KEY = "COLOR_ADDED";
  /** color for deleted */
  private static final String DELETED_COLOR_KEY = "COLOR_DELETED";
  /** color for unchanged */
  private static final String UNCHANGED_COLOR_KEY = "COLOR_UNCHANGED";

  /**
   * Creates a renderer for a comparison VueBean
   @param vueBean VueBean to be rendered by this renderer
   */
  public CompareRenderer(CompareVueBean vueBean) {
    // The bean's client area is the component drawn into.
    this(vueBean, vueBean.getClientArea());
  }

  /**
   * Creates a renderer for a comparison VueBean
   @param vueBean VueBean to be rendered by this renderer
   @param component Component to be offscreened
   */
  public CompareRenderer(CompareVueBean vueBean, Component component) {
    super(vueBean, component);
    // Buffering is off for this renderer; blendBeans builds its own offscreen images instead.
    setBufferingEnabled(false);
  }

  /**
   * Returns the comparison VueBean for this renderer.
   @return VueBean
   */
  private final CompareVueBean getCompareBean() {
    // The cast relies on the bean given to the constructor, which both constructors require to be
    // a CompareVueBean.
    return (CompareVueBean) getVueBean();
  }

  /**
   * Answers whether differences/added should be rendered.
   @return boolean <code>true</code> if differences/added should be rendered;
   *                             <code>false</code> otherwise.
   */
  private final boolean isAddedShown() {
    return getCompareBean().isAddedEnabled();
  }

  /**
   * Answers whether differences/deleted should be rendered.
   @return boolean <code>true</code> if differences/deleted should be rendered;
   *                             <code>false</code> otherwise.
   */
  private final boolean isDeletedShown() {
    return getCompareBean().isDeletedEnabled();
  }

  /**
   * Answers whether differences/unchanged should be rendered.
   @return boolean <code>true</code> if differences/unchanged should be rendered;
   *                             <code>false</code> otherwise.
   */
  private final boolean isUnchangedShown() {
    return getCompareBean().isUnchangedEnabled();
  }

  /**
   * Note: This is the base document's bean. The method name
   * is just consistent with CompareVueBean
   @return VueBean
   */
  private final VueBean getBaseBean() {
    return getCompareBean().getBaseVueBean();
  }

  /**
   * @return VueBean
   */
  private final VueBean getComparedBean() {
    return getCompareBean().getComparedVueBean();
  }

  /**
   @modify This method is overridden to ignore model events while in 2D
   mode.
   */
  public void onModelEvent(VueModelEvent vue) {
    CompareVueBean bean = getCompareBean();
    // With no bean, events are dropped rather than forwarded.
    if (bean == null) return;
    // events are ignored in 2D mode
    if (!bean.is2DMode()) {
      super.onModelEvent(vue);
    }
  }

  /**
   * Returns the result after any filtering has been applied.  This is the
   * base implementation.
   @param display
   @param options render options
   @param result result of the draw operations
   @return int result after filtering has been done
   @throws InterruptedException
   */
  public int filterResult(Graphics display, RenderOptions options, int result) throws InterruptedException {
    // Passes the result through unchanged; a subclass may override this to filter it.
    return result;
  }

  /**
   * Main root rendering method.
   @param display
   @param options
   @return int result of rendering
   @throws InterruptedException
   */
  @Override
  protected int playDisplayLists(Graphics display, RenderOptions options) throws InterruptedException {
    int result = MODE_UNCHANGED;

    // do a mixed mode comparison
    if (getCompareBean().isMixedMode()) {
      // Mixed mode draws only the message and never renders either document.
      drawCannotCompare(display);
      return MODE_UNCHANGED;
    }

    // do a 3D mode comparison
    else if (getCompareBean().is3DMode()) {
      result = super.playDisplayLists(display, options);
    }

    // do a 2D comparison
    else { /* 2D */
      // In 2D mode, documents of different file types draw nothing and report MODE_UNCHANGED.
      if (isSameFileType()) {
        // get the comparison drawn
        result = MODE_UNCHANGED;
        result = renderComparison(display, options);
        // A negative result is reported as MODE_ADDED, so callers never see a negative value from
        // the 2D path.
        if (result < 0) {
          result = MODE_ADDED;
        }
      }
    }
    return result;
  }


  /**
   * @return boolean
   */
  private boolean isSameFileType() {
    return getBaseBean().getFileType() == getComparedBean().getFileType();
  }

  /**
   * @param display
   @param options
   * @throws InterruptedException
   * @return result
   */
  private int renderComparison(Graphics display, RenderOptions options) throws InterruptedException {
    // get the active beans
    VueBean base = getBaseBean();
    VueBean compare = getComparedBean();

    // get the active comparison colors
    Profile profile = base.getProfile();
    // Colors come from the base bean's profile, in the same jToWinRGB form as the defaults green,
    // red and blue.
    int added = profile.getInteger(PROFILE_SECTION, ADDED_COLOR_KEY, GREEN);
    int deleted = profile.getInteger(PROFILE_SECTION, DELETED_COLOR_KEY, RED);
    int unchanged = profile.getInteger(PROFILE_SECTION, UNCHANGED_COLOR_KEY, BLUE);
    // Look-ahead on both beans and this renderer's cache are switched off here and not restored by
    // this method.
    base.setLookAheadEnabled(false);
    compare.setLookAheadEnabled(false);
    // which areas to draw
    setCacheEnabled(false);
    boolean isAddedShown = isAddedShown();
    boolean isDeletedShown = isDeletedShown();
    boolean isUnchangedShown = isUnchangedShown();
    // default return type is unchanged
    int result = MODE_UNCHANGED;
    // The view background is used to paint over whatever both documents share when only one kind
    // of difference is shown.
    int background = Util.jToWinRGB(getVueBean().getBackground().getRGB());

    // This is a compare rendition
    options.setBackground(DARK_GRAY);
    options.setFillBackground(false);
    options.setShowHighlights(false);
    options.enableMode(1048576);
    options.enableMode(256);
    options.disableMode(8388608);
    // run in non-threaded mode
    options.setThreaded(false);
    // When printing, or when both documents have file type 1, rendering is
    // done via a raster difference algorithm.
    if (options.isPrinting() || (getBaseBean().getFileType() == 1 && getComparedBean().getFileType() == 1)) {
      // Printing, or two documents of file type 1, uses the raster blend for added and deleted.
      // Any pass returning something other than MODE_UNCHANGED ends the comparison early.
      if (isAddedShown) {
        result = blendBeans(display, options, base, compare, added, MODE_ADDED);
        if (result != MODE_UNCHANGED) {
          return result;
        }
      }
      if (isDeletedShown) {
        result = blendBeans(display, options, base, compare, deleted, MODE_DELETED);
        if (result != MODE_UNCHANGED) {
          return result;
        }
      }
    }
    // Render in color differentiating the 2 document's files.
    else {
      // Only added: the compared document is drawn in the added color, then the base is drawn over
      // it in the background color. Only strokes found in the compared document alone stay
      // visible.
      if (isAddedShown && !isDeletedShown) {
        result = renderBeans(display, options, compare, base, added, background);
        if (result != MODE_UNCHANGED) {
          return result;
        }
      }
      // Only deleted: this mirrors the case above and leaves strokes found only in the base
      // document in the deleted color.
      if (!isAddedShown && isDeletedShown) {
        result = renderBeans(display, options, base, compare, deleted, background);
        if (result != MODE_UNCHANGED) {
          return result;
        }
      }
      // Added and deleted without unchanged: the base is drawn in the deleted color and the
      // compared document over it in the added color. The unchanged blend, which the final pass
      // uses with the unchanged color, then uses the background color so that shared content is
      // hidden.
      if (isAddedShown && isDeletedShown && !isUnchangedShown) {
        result = renderBeans(display, options, base, compare, deleted, added);
        if (result != MODE_UNCHANGED) {
          return result;
        }
        result = blendBeans(display, options, base, compare, background, MODE_UNCHANGED);
        if (result != MODE_UNCHANGED) {
          return result;
        }
      }
      // With all three shown, only the two-color draw happens here; the unchanged pass below
      // paints shared content on top.
      if (isAddedShown && isDeletedShown && isUnchangedShown) {
        result = renderBeans(display, options, base, compare, deleted, added);
        if (result != MODE_UNCHANGED) {
          return result;
        }
      }
    }
    // Draw the unchanged objects after the added or deleted objects have
    // been drawn.
    if (isUnchangedShown) {
      // This runs after either branch, so unchanged content is drawn over added and deleted
      // content.
      result = blendBeans(display, options, base, compare, unchanged, MODE_UNCHANGED);
      if (result != MODE_UNCHANGED) {
        return result;
      }
    }
    return result;
  }


  /**
   * Renders the selected comparisons using colors specified by the user
   @param display
   @param options
   @param base
   @param compare
   @param topFileBackground
   @param bottomFileForeground
   @return result of comparison
   @throws InterruptedException
   */
  private int renderBeans(Graphics display, RenderOptions options, VueBean base, VueBean compare, int topFileBackground,
                          int bottomFileForeground) throws InterruptedException {
    int result = MODE_UNCHANGED;
    // The clip is reapplied before each document so that a clip left by the first renderView
    // cannot cut into the second.
    Rectangle clip = options.getDestination().toRectangle();
    // draw base vuebean
    if (base != null) {
      // Each document renders from its own RenderOptions built from the shared ones, with its own
      // doc, page, page size and user transform.
      RenderOptions baseOptions = new RenderOptions(options);
      baseOptions.setDoc(base.getRenderOptions().getDoc());
      baseOptions.setPage(base.getPage());
      baseOptions.setPageSize(base.getPageSize());
      applyUserTransform(baseOptions, base);
      // The first document is drawn entirely in topFileBackground and the second over it in
      // bottomFileForeground; callers rely on this order.
      baseOptions.setForeground(topFileBackground);
      display.setClip(clip.x, clip.y, clip.width, clip.height);
      result = base.getViewer().renderView(display, baseOptions);
      // A result other than MODE_UNCHANGED skips the second document.
      if (result != MODE_UNCHANGED) {
        return result;
      }
    }
    // draw compared vuebean
    if (compare != null) {
      RenderOptions comparedOptions = new RenderOptions(options);
      comparedOptions.setDoc(compare.getRenderOptions().getDoc());
      comparedOptions.setPage(compare.getPage());
      comparedOptions.setPageSize(compare.getPageSize());
      applyUserTransform(comparedOptions, compare);
      comparedOptions.setForeground(bottomFileForeground);
      display.setClip(clip.x, clip.y, clip.width, clip.height);
      result = compare.getViewer().renderView(display, comparedOptions);
      if (result != MODE_UNCHANGED) {
        return result;
      }
    }

    return result;
  }


  // transform source

  /**
   * @param options
   @param vue
   */
  private void applyUserTransform(RenderOptions options, VueBean vue) {
    PAN_CtlRange source = options.getSource();
    HMatrix transform = vue.getUserTransform();
    // Without a user transform the source is left as is. Otherwise only the min and max corners
    // are mapped, in place, through the inverted transform; invert() is applied to the object that
    // getUserTransform returns.
    if (transform != null) {
      transform.invert();
      transform.transform(source.min, source.min);
      transform.transform(source.max, source.max);
      options.setSource(source);
    }
  }

  /**
   * @param display
   @param options
   @param base
   @param compare
   @param BACKGROUND color used to combine the rasters
   @param MODE one of MODE_ADDED, MODE_DELETED or MODE_UNCHANGED
   * @throws InterruptedException
   * @return result
   */
  private int blendBeans(Graphics display,
                         RenderOptions options,
                         VueBean base,
                         VueBean compare,
                         int BACKGROUND,
                         int MODE) throws InterruptedException {
    // An unknown MODE returns -1 before any image is created.
    if ((MODE != MODE_ADDED) && (MODE != MODE_DELETED) && (MODE != MODE_UNCHANGED)) {
      return -1;
    }
    // use the compare bean's image creator, or else the bean itself
    Component creator = getCompareBean().getImageCreator();
    if (creator == null) {
      creator = getVueBean();
    }
    Rectangle clip = options.getDestination().toRectangle();
    // Offscreen images match the clip size and start at 0,0; the result is later drawn back at the
    // clip origin.
    Image offscreen = creator.createImage(clip.width, clip.height);
    int result = MODE_UNCHANGED;
    // rasterize the base drawing in black on white
    if (base != null) {
      Graphics g = offscreen.getGraphics();
      try {
        RenderOptions baseOptions = new RenderOptions(options);
        baseOptions.setDoc(base.getRenderOptions().getDoc());
        baseOptions.setPage(base.getPage());
        baseOptions.setPageSize(base.getPageSize());
        // set destination to rect of desired image
        baseOptions.setDestination(new PAN_CtlRange(0, 0, clip.width, clip.height));
        //applies any user transforms
        applyUserTransform(baseOptions, base);
        // Both documents are rasterized black on white whatever their own colors, so the rasters
        // depend only on what each document draws.
        baseOptions.setForeground(BLACK);
        baseOptions.setBackground(WHITE);
        g.setColor(Color.white);
        g.setClip(0, 0, clip.width, clip.height);
        // make sure that the area to be painted from the image is white
        g.fillRect(0, 0, clip.width, clip.height);

        result = base.getViewer().renderView(g, baseOptions);
      }
      finally {
        // Disposed even when renderView throws InterruptedException.
        g.dispose();
      }
    }
    // rasterize the compared drawing in black on white
    if (result == MODE_UNCHANGED) {
      // The compared document is rasterized only if the base render returned MODE_UNCHANGED.
      Image comparedOffscreen = creator.createImage(clip.width, clip.height);
      if (compare != null) {
        Graphics g = comparedOffscreen.getGraphics();
        try {
          RenderOptions comparedOptions = new RenderOptions(options);
          comparedOptions.setDoc(compare.getRenderOptions().getDoc());
          comparedOptions.setPage(compare.getPage());
          //applies any user transforms
          applyUserTransform(comparedOptions, compare);
          comparedOptions.setPageSize(compare.getPageSize());
          // set destination to rect of the desired image
          comparedOptions.setDestination(new PAN_CtlRange(0, 0, clip.width, clip.height));
          comparedOptions.setForeground(BLACK);
          comparedOptions.setBackground(WHITE);
          g.setColor(Color.white);
          g.setClip(0, 0, clip.width, clip.height);
          // make sure that the area to be painted from the image is white
          g.fillRect(0, 0, clip.width, clip.height);
          result = compare.getViewer().renderView(g, comparedOptions);
        }
        finally {
          g.dispose();
        }
      }
      if (result == MODE_UNCHANGED) {
        Raster baseRaster = new Raster(offscreen);
        Raster compareRaster = new Raster(comparedOffscreen);
        // draw the rasterized drawings into the offscreen buffer
        Image buffer = null;
        // MODE_UNCHANGED combines the compared raster straight into the base one. ADDED and
        // DELETED first pass each raster through the same WHITE step, then combine in opposite
        // directions: ADDED into the base raster, DELETED into the compared one.
        if (MODE == MODE_UNCHANGED) {
          // combine the compared raster into the base raster
          baseRaster.bitblt(compareRaster, 1, Util.winToJRGB(BACKGROUND));
          buffer = baseRaster.toImage(creator);
        }
        else if (MODE == MODE_ADDED) {
          compareRaster.bitblt(null, 2, Util.winToJRGB(WHITE));
          baseRaster.bitblt(null, 2, Util.winToJRGB(WHITE));
          // combine the compared raster into the base raster
          baseRaster.bitblt(compareRaster, 3, Util.winToJRGB(BACKGROUND));
          buffer = baseRaster.toImage(creator);
        }
        else { // MODE_DELETED
          baseRaster.bitblt(null, 2, Util.winToJRGB(WHITE));
          compareRaster.bitblt(null, 2, Util.winToJRGB(WHITE));
          // combine the base raster into the compared raster
          compareRaster.bitblt(baseRaster, 3, Util.winToJRGB(BACKGROUND));
          buffer = compareRaster.toImage(creator);
        }
        // now draw the result into the display graphics context
        display.drawImage(buffer, clip.x, clip.y, null);
        // The buffer is drawn with a null observer and flushed right after.
        buffer.flush();
      }
      comparedOffscreen.flush();
    }
    // Flushed on every normal return once created, including when the base render stopped early.
    offscreen.flush();
    return result;
  }

  /**
   * Draws the "cannot compare" message centered in the client area.
   */
  public void drawCannotCompare(Graphics graphics) {
    String prompt = Resources.loadFrameString("CAN_NOT_COMPARE");
    Rectangle area = getVueBean().getClientRect();
    Font font = new Font("Serif", Font.BOLD, 20);
    FontMetrics metrics = graphics.getFontMetrics(font);
    graphics.setFont(font);
    graphics.setColor(Color.red);
    // vertically center message
    int lineCount = 1;
    // An empty prompt still counts as one line; otherwise the count is the number of
    // newline-separated parts, at least 1.
    if (prompt.length() > 0) {
      lineCount = Math.max(1, StringUtil.breakText(prompt, "\n").length);
    }
    // Example: area.y 0, height 400, font height 24, three lines. y starts at 200 and moves up (3
    // / 2) * 24 = 24 to 176, and 176 + 72 fits inside 400, so it stays there. Integer division
    // leaves a one-line prompt unmoved.
    int y = area.y + (int) (area.height * .5);
    if (y > lineCount * metrics.getHeight()) {
      y = y - (lineCount / 2) * metrics.getHeight();
      if (y + lineCount * metrics.getHeight() > area.y + area.height) {
        y = area.y + area.height - lineCount * metrics.getHeight();
      }
    }
    else {
      // When the middle is not below the total text height, the first baseline goes one font
      // height down from 0, not from area.y.
      y = metrics.getHeight();
    }
    // horizontally center message
    int mid = area.x + (int) (area.width * .5);
    // StringTokenizer skips empty tokens, so consecutive newlines produce no blank line.
    StringTokenizer tokens = new StringTokenizer(prompt, "\n");
    while (tokens.hasMoreTokens()) {
      String line = tokens.nextToken();
      int halfWidth = metrics.stringWidth(line) / 2;
      int x = mid;
      if (halfWidth > x) {
        x = 5;
      }
      else if (area.width - x < halfWidth / 2) {
        x = area.width - halfWidth * 2 - 5;
      }
      else {
        x = x - halfWidth;
      }
      graphics.drawString(line, x, y);
      // y is the baseline and advances one font height per line.
      y = y + metrics.getHeight();
    }
  }
}
