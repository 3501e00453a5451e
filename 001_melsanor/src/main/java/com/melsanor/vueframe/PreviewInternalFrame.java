package com.melsanor.vueframe;

import com.melsanor.common.PrintOptions;
import com.melsanor.common.PrintProperties;
import com.melsanor.core.PAN_CtlDimensions;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Resources;
import com.melsanor.vuebean.VueBean;

import java.awt.Adjustable;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * An internal frame used for display of printer previews.
 *
 * @see VueFrame
 */
public class PreviewInternalFrame extends AbstractInternalFrame
    implements ComponentListener, MouseListener {

  private static final int SCREEN_DPI = 75;
  private static final double ZOOM_STEP = 1.5;

  private VuePrinter m_printer = null;
  private PrintProperties m_properties = null;

  private Hashtable/*<Integer, Dimension>*/ m_pageTiles = null;
  private int m_page = 1;
  private int m_tile = 0;

  private Dimension m_size = null;
  private Image m_image = null;
  private PAN_CtlRange m_zoomArea = null;
  private boolean m_reRender = true;
  private boolean m_isInitialized = false;

  private Component m_clientArea;
  private Adjustable m_scrollVertical;
  private Adjustable m_scrollHorizontal;

	static final long serialVersionUID = 1143018291963923245L;

  /**
   * Create a new preview internal frame.
   *
   * @param frame The main Vue frame
   * @param printer The printer used for this preview.
   * @param properties The print properties used when the printer is invoked.
   * @see VueFrame
   * @see VuePrinter
   * @see PrintProperties
   */
  public PreviewInternalFrame(VueFrame frame, VuePrinter printer,
      PrintProperties properties) {
    super(frame);

    m_printer = printer;
    m_properties = properties;
    addComponentListener(this);

    // In compare mode the first side is selected up front. Otherwise page mode 1 starts on the
    // bean's current page, and mode 2 starts on the first page of the range.
    if (m_printer.isCompareMode()) {
      // Compare default page is #1.
      printer.selectSide(1);
      m_page = 1;
    }
    else {
      PrintOptions printOptions = properties.getOptions();
      if (printOptions.getPages() == 1) {
        m_page = printer.getBaseBean().getPage();
      }
      else if (printOptions.getPages() == 2) {
        // Default page/side selected is the first one.
        m_page = printOptions.getFromPage();
      }
    }

    m_clientArea = new PreviewClientArea(this);
    m_scrollVertical = GUIFactory.createScrollBar(1);
    m_scrollHorizontal = GUIFactory.createScrollBar(0);

    // Lay out the internal frame.
    setLayout(new BorderLayout());
    add(m_clientArea, BorderLayout.CENTER);
    add((Component)m_scrollVertical, BorderLayout.EAST);
    add((Component)m_scrollHorizontal, BorderLayout.SOUTH);
    addListenerRecursively(m_scrollVertical, this);
    addListenerRecursively(m_scrollHorizontal, this);
  }

  /**
   * Adds the listener to the component and to its direct children only, not to deeper descendants.
   */
  private void addListenerRecursively(Object o, MouseListener l) {
    if (o instanceof Component) {
      ((Component)o).addMouseListener(l);
    }
    if (o instanceof Container) {
      Component[] cmps = ((Container)o).getComponents();
      for (int i=0; i<cmps.length; i++) {
        cmps[i].addMouseListener(l);
      }
    }
  }

  /**
   * Get the print properties used for this preview.
   *
   * @return The print properties for this preview.
   * @see PrintProperties
   */
  public PrintProperties getPrintProperties() {
    return m_properties;
  }

  /**
   * Get the total number of tiles to be printed. Used to display the GUI.
   *
   * @return the total number of tiles to be printed.
   * @see VueFrame
   */
  public int getTotalTileArea() {
    // Total tiles across all pages. This requires initialize to have filled m_pageTiles.
    int area = 0;
    // Iterate over the tiles hashtable and add up the total number of tiles.
    Enumeration elements = m_pageTiles.elements();
    while (elements.hasMoreElements()) {
      Dimension d = (Dimension)elements.nextElement();
      int pageTiles = d.width * d.height;
      area += pageTiles;
    }
    return area;
  }

  /**
   * Configure the internal frame for printing.
   */
  public void initialize() {
    // Get a set of page dimensions hashed by page number.
    m_pageTiles = m_printer.getPageDimensions(m_properties);
    // In compare mode the page is chosen with selectSide instead of on the bean.
    if (!m_printer.isCompareMode()) {
      getVueBean().setPage(m_page);
    }
  }

  /**
   * Get the tile count for the active page.
   *
   * @return The tile count for the active page.
   */
  private int getTileCountForPage() {
    // m_pageTiles is filled by initialize. Calling this earlier, or for a page with no entry,
    // fails.
    Dimension pageDim = (Dimension)m_pageTiles.get(new Integer(m_page));
    return pageDim.width * pageDim.height;
  }


  public void onDeactivate() {
    repaint();
  }

  /**
   * Determine if the preview internal frame has been initialized yet.
   *
   * @return <tt>true</tt> if the preview frame has been initialized.
   */
  public boolean isInitialized() {
    return m_isInitialized;
  }

  /**
   * Does nothing.
   *
   * @param vueBean The Vue bean, ignored.
   */
  public void setVueBean(VueBean vueBean) {}

  /**
   * Get the Vue bean for this preview internal frame.
   *
   * @return The underlying Vue bean for the preview internal frame.
   * @see VuePrinter
   */
  public VueBean getVueBean() {
    return m_printer.getCloneBean();
  }

  /**
   * Retrieve the underlying VuePrinter.
   *
   * @return The printer used for this preview.
   * @see VuePrinter
   */
  public VuePrinter getPrinter() {
    return m_printer;
  }

  /**
   * Remove the internal frames component listener and flush any internal
   * graphics.
   */
  public void updateView() {
    // After this call, resizes no longer trigger re-rendering or scroll bar updates.
    removeComponentListener(this);
    if (m_image != null) {
      m_image.flush();
      m_image = null;
    }
  }

  public String getFrameName() {
    return Resources.loadFrameString("PRINTPREVIEW");
  }

  /**
   * Before a zoom area exists, the whole client area stands in for it.
   */
  private Dimension getZoomAreaSize() {
    if (m_zoomArea == null) {
      return getClientSize();
    } else {
      return new Dimension((int)Math.rint(m_zoomArea.width()),
                           (int)Math.rint(m_zoomArea.height()));
    }
  }

  /**
   * Renders only when m_reRender is set, then reuses m_image for later paints. pageOrigin is the
   * negative part of the zoom origin, so only the part of the page inside the client area is drawn
   * into the image.
   */
  public void paintPreview(Graphics g) {
    // Get the zoom origin.
    Point origin = getZoomOrigin();

   if (m_reRender) {
      PAN_CtlPoint pageOrigin = new PAN_CtlPoint(
          Math.min(0, origin.x), Math.min(0, origin.y));
      Graphics pg = createPageGraphics();
      if (pg != null) {
        try {
          m_printer.printToGraphics(pg, m_properties, getScaledPageSize(),
              pageOrigin, m_page, m_tile);

          // Flags are cleared only after printToGraphics returns. If it throws, the next paint
          // tries again.
          m_reRender = false;
          m_isInitialized = true;
          // Records the client size at render time; componentResized compares against it to decide
          // whether newly exposed area needs rendering.
          m_size = new Dimension(getClientSize());
        } finally {
          if (pg != null) {
            pg.dispose();
            pg = null;
          }
        }
      }
    }
    Dimension pageSize = getScaledPageSize();
    g.setColor(Color.gray);
    // Draws the drop shadow offset by the same ws used in computeScale, so the shadow stays inside
    // the space reserved by the scale.
    int ws = (int)Math.max(1, Math.rint(pageSize.width / SCREEN_DPI));
    g.fillRect(origin.x + ws, origin.y + ws, pageSize.width, pageSize.height);
    g.setColor(Color.black);
    g.drawRect(origin.x - 1, origin.y - 1, pageSize.width + 1, pageSize.height + 1);

    // The image was cut off at the client edge, so it is drawn at the origin clamped to 0.
    g.drawImage(m_image, Math.max(0, origin.x), Math.max(0, origin.y), null);
  }

  /**
   * Lazily creates the zoom area centered in the client. It therefore depends on the client area
   * already having its size.
   */
  private Point getZoomOrigin() {
    if (m_zoomArea == null) {
      m_zoomArea = centerRange(new PAN_CtlRange());
    }
    return new Point((int)m_zoomArea.min.x, (int)m_zoomArea.min.y);
  }

  /**
   * Get the current scale for the active page.
   *
   * @return The current scale.
   */
  private double getScale() {
	return computeScale(getZoomAreaSize());
  }

  /**
   * Fits the paper plus a shadow margin of ws into dim, limited by whichever side is tighter.
   * Example: dim 600x800, portrait paper 850x1100 gives ws = 850/75 ≈ 11.33. The paper aspect is
   * 861.33/1111.33 ≈ 0.775, above the client's 0.75, so the width limits and the scale is
   * 600/861.33 ≈ 0.697.
   */
  private double computeScale(Dimension dim) {
    PrintOptions pOptions = m_properties.getOptions();
    // Get the paper size.
    PAN_CtlDimensions pDims = pOptions.getPaperDimensions();
    // The shadow offset grows with paper width but is never below 1, matching the offset drawn in
    // paintPreview.
    double ws = Math.max(1.0, pDims.getWidth() / SCREEN_DPI);

    double paperLong = Math.max(pDims.getWidth(), pDims.getHeight());
    double paperShort = Math.min(pDims.getWidth(), pDims.getHeight());
    double wh;
    double ww;
    // Orientation 1 lays the long edge horizontally; any other resolved value is treated as
    // portrait.
    if (getEffectiveOrientation() == 1) {
      wh = paperShort;
      ww = paperLong;
    }
    else {
      wh = paperLong;
      ww = paperShort;
    }

    if ((dim.width / ((double)dim.height)) > ((ww + ws) / (wh + ws))) {
      return dim.height / (wh + ws);
    }
    else {
      return dim.width / (ww + ws);
    }
  }

  // Compute the scaled paper size.
  private Dimension getScaledPageSize() {
    return scalePageDimension(getScale());
  }

  /**
   * Rounds both edges down with int casts. Example: scale 0.697 on 850x1100 gives 592x766 for
   * orientation 0, and 766x592 otherwise.
   */
  private Dimension scalePageDimension(double scale) {
    PrintOptions pOptions = m_properties.getOptions();
    // Get the paper size.
    PAN_CtlDimensions pDims = pOptions.getPaperDimensions();

    int long_edge = (int)Math.max(scale * pDims.getWidth(), scale * pDims.getHeight());
    int short_edge = (int)Math.min(scale * pDims.getWidth(), scale * pDims.getHeight());

    if (getEffectiveOrientation() == 0) {
      return new Dimension (short_edge, long_edge);
    }
    else {
      return new Dimension (long_edge, short_edge);
    }
  }

  /**
   * Orientation 2 is resolved through the printer, so the result is always a concrete orientation
   * and never 2.
   */
  private int getEffectiveOrientation() {
    PrintOptions options = m_properties.getOptions();
    int orientation = options.getOrientation();
    if (orientation == 2) {
      orientation = getPrinter().getAutoOrientation(options);
    }
    return orientation;
  }

  // Returns the image size (which is the intersection of the scaled page size with the client area size).
  private Dimension getImageSize() {
    if (m_image == null) {
      return getScaledPageSize();
    } else {
      PAN_CtlRange intersection = getPageRange()
          .intersection(new PAN_CtlRange(0.0, 0.0, getClientSize().width, getClientSize().height));
      if (intersection != null) {
    	return new Dimension((int)intersection.width(), (int)intersection.height());
      }
      else {
        return null;
      }
    }
  }

  // Returns the range from the upper-left to the lower right pixel of the page in the zoom area.
  public PAN_CtlRange getPageRange() {
	Dimension dim = getScaledPageSize();
 	Point origin = getZoomOrigin();
 	return new PAN_CtlRange(origin.x, origin.y, origin.x + dim.width, origin.y + dim.height);
  }

  /**
   * Reuses m_image only when its size still matches, and clears it to white before each render.
   * Returns null when there is nothing to draw. The caller owns the returned Graphics and must
   * dispose it.
   */
  private Graphics createPageGraphics() {
    PrintOptions pOptions = m_properties.getOptions();
    // Get the paper size.
    PAN_CtlDimensions pDims = pOptions.getPaperDimensions();
    Dimension pageSize = getImageSize();

    if (pageSize == null || pageSize.width == 0 || pageSize.height == 0) {
      // Nothing to render.
      return null;
    }

    if (m_image != null) {
      if (m_image.getWidth(null) != pageSize.width ||
          m_image.getHeight(null) != pageSize.height) {
        m_image.flush();
        m_image = null;
      }
    }
    if (m_image == null) {
      m_image = createImage(pageSize.width, pageSize.height);
    }
    Graphics ig = m_image.getGraphics();
    ig.setColor(Color.white);
    ig.fillRect(0, 0, pageSize.width, pageSize.height);
    return ig;
  }

  /**
   * Zoom into the preview by a factor of <tt>ZOOM_STEP</tt>.
   */
  public void zoomIn() {
    zoomInAt((PAN_CtlPoint)null);
  }

  /**
   * After scaling, shifts the area so the given client point moves toward the client center.
   */
  public void zoomInAt(PAN_CtlPoint p) {
    m_zoomArea.scale(ZOOM_STEP);
    if (p != null) {
      PAN_CtlPoint translation = new PAN_CtlPoint(
          getClientSize().width / 2 - p.x,
          getClientSize().height / 2 - p.y);
    	m_zoomArea.translate(translation);
    }
    clampZoomArea();
    m_reRender = true;
    updateScrollBars();
    repaint();
  }

  /**
   * Zoom out of the preview by a factor of <tt>ZOOM_STEP</tt>.
   */
  public void zoomOut() {
    zoomOutAt(null);
  }

  /*
   * Zooms out only while the zoom area is larger than the client area.
   * The given point is not used; the center stays unset.
   */
  public void zoomOutAt(PAN_CtlPoint p) {
    PAN_CtlPoint center = null;
    if ((m_zoomArea.getWidth() - getClientSize().width > 1e-3) || (m_zoomArea.getHeight() - getClientSize().height > 1e-3)){
      m_zoomArea.scale(ZOOM_STEP / ZOOM_STEP / ZOOM_STEP);
      if (center != null) {
        PAN_CtlPoint translation = new PAN_CtlPoint(
            getClientSize().width / 2 - center.x,
            getClientSize().height / 2 - center.y);
      	m_zoomArea.offset(translation);
      }
      clampZoomArea();
      m_reRender = true;
      updateScrollBars();
      repaint();
    }
  }

  /**
   * Resets the zoom area to the page area centered on the page
   * regardless of the current size.
   */
  public void resetZoom() {
    m_zoomArea = centerRange(m_zoomArea);
    m_reRender = true;
    updateScrollBars();
    repaint();
  }

  /**
   * Mutates and returns the given range. The ints are divided before widening, so the offsets are
   * whole pixels. Example: client 600x800, page 592x766 gives x = 4, y = 17. The offsets go
   * negative when the page is larger than the client.
   */
  public PAN_CtlRange centerRange(PAN_CtlRange range) {
    Dimension dim = getClientSize();
    Dimension pageSize = scalePageDimension(computeScale(getClientSize()));
    double x = (dim.width - pageSize.width)/2;
    double y = (dim.height - pageSize.height)/2;
    range.min.x = x;
    range.min.y = y;
    range.max.x = x + pageSize.width;
    range.max.y = y + pageSize.height;
    return range;
  }

  /**
   * Keeps the zoom area covering the client edges when it is larger than the client, and centers
   * it on any axis where it is smaller.
   */
  private void clampZoomArea() {
    if (m_zoomArea == null) {
      return;
    }
    double w = m_zoomArea.getWidth();
    double h = m_zoomArea.getHeight();
    if (m_zoomArea.getHeight() > m_zoomArea.getWidth()) {
      m_zoomArea.offsetY(- Math.max(m_zoomArea.min.y, 0));
      m_zoomArea.offsetY(Math.max(getClientSize().height - m_zoomArea.max.y, 0));
    } else {
      m_zoomArea.offsetX(- Math.max(m_zoomArea.min.x, 0));
      m_zoomArea.offsetX(Math.max(getClientSize().width - m_zoomArea.max.x, 0));
    }
    if (w < getClientSize().width) {
      double x1 = getClientSize().width/2 - w/2;
      m_zoomArea.min.x = x1;
      m_zoomArea.max.x = x1 + w;
    } else {
      m_zoomArea.offsetX(- Math.max(m_zoomArea.min.x, 0));
      m_zoomArea.offsetX(Math.max(getClientSize().width - m_zoomArea.max.x, 0));
    }
    if (h < getClientSize().height) {
      double y1 = getClientSize().height/2 - h/2;
      m_zoomArea.min.y = y1;
      m_zoomArea.max.y = y1 + h;
    } else {
      m_zoomArea.offsetY(- Math.max(m_zoomArea.min.y, 0));
      m_zoomArea.offsetY(Math.max(getClientSize().height - m_zoomArea.max.y, 0));
    }

  }

  /**
   * Advance to the next tile in the preview.
   */
  public void nextTile() {
    // Crossing the last tile moves to tile 0 of the next page. If the page cannot change, nothing
    // changes and nothing repaints.
    if (m_tile == getTileCountForPage() - 1) {
      // The user is on the last tile of the current page, advance the page.
      if (setPageNumber(m_page + 1)) {
        m_tile = 0;
      }
      else {
        // Prevent scrolling the tile .
        return;
      }
    }
    else {
      // The user simply wants to advance a tile.
      if (!setTileIndex(m_tile + 1)) {
        // Prevent scrolling the tile .
        return;
      }
    }

    m_reRender = true;
    updateScrollBars();
    repaint();
  }

  /**
   * Display the first page of the document.
   */
  public void firstPage() {
    int newPage = 1;
    if (!m_printer.isCompareMode()) {
      PrintOptions printOptions = m_properties.getOptions();
      if (printOptions.getPages() == 2) {
        newPage = printOptions.getFromPage();
      }
    }
    boolean pageChanged = setPageNumber(newPage);
    boolean tileChanged = setTileIndex(0);
    // This will only be true if a change to the page and/or tile occurred.
    if (pageChanged || tileChanged) {
      m_reRender = true;
      updateScrollBars();
      repaint();
    }
  }

  /**
   * Advance to the previous tile in the preview.
   */
  public void previousTile() {
    // Backing up from tile 0 lands on the last tile of the previous page. The tile count is read
    // after the page has changed, so it belongs to the new page.
    if (m_tile == 0) {
      // The user is on the first tile of the current page, back up the page number.
      if (setPageNumber(m_page - 1)) {
        // Assigned directly rather than through setTileIndex, which would reject the value while
        // the page is unchanged.
        m_tile = getTileCountForPage() - 1;
      }
      else {
        // Prevent scrolling the tile.
        return;
      }
    }
    else {
      // The user simply wants to back up a tile.
      if (!setTileIndex(m_tile - 1)) {
        // Prevent scrolling the tile.
        return;
      }
    }

    m_reRender = true;
    updateScrollBars();
    repaint();
  }

  /**
   * Display the last page of the document.
   */
  public void lastPage() {
    int newPage;
    if (m_printer.isCompareMode()) {
      newPage = m_printer.getSideCount();
    }
    else {
      newPage = m_printer.getCloneBean().getPagesNumber();
      PrintOptions printOptions = m_properties.getOptions();
      if (printOptions.getPages() == 2) {
        newPage = printOptions.getToPage();
      }
    }
    boolean pageChanged = setPageNumber(newPage);
    boolean tileChanged = setTileIndex(getTileCountForPage() - 1);
    // This will only be true if a change to the page and/or tile occurred.
    if (pageChanged || tileChanged) {
      m_reRender = true;
      updateScrollBars();
      repaint();
    }
  }

  /**
   * Get the current one-based tile index, counting the tiles of all earlier pages.
   */
  public int getAbsoluteTileIndex() {
    // Find the total up to the previous page.
    int tileIndex = 0;
    Enumeration pageNumbers = m_pageTiles.keys();
    while (pageNumbers.hasMoreElements()) {
      Integer pageNumber = (Integer)pageNumbers.nextElement();
      if (m_page == pageNumber.intValue()) {
        tileIndex += m_tile + 1;
      } else {
        // Add all tiles of an earlier page.
        if (m_page > pageNumber.intValue()) {
          Dimension pageDim = (Dimension)m_pageTiles.get(pageNumber);
          tileIndex += pageDim.width * pageDim.height;
        }
      }
    }

    return tileIndex;
  }

  /**
   * Go to a given tile index.
   *
   * @param tileIndex The desired index of the tile.
   * @return <tt>true</tt> if the tile was found and the page or tile changed.
   */
  public boolean goToTile(int tileIndex) {
    PrintOptions options = m_properties.getOptions();
    // Normalizes the from and to pages before they are read as loop bounds.
    m_printer.normalizePages(options);

    int start, end;
    if (m_printer.isCompareMode()) {
      start = 1;    // # of the first-side to be compared.
      end = m_printer.getSideCount();
    }
    else {
      start = options.getFromPage();
      end = options.getToPage();
    }
    int currentPage = start;
    int newTile = -1;

    for (int i = start; i <= end; i++) {
      Dimension dim = (Dimension) m_pageTiles.get(new Integer(i));
      int tiles = dim.width * dim.height;

      // Determine if we need to increment past the page.
      if (tileIndex > tiles) {
        currentPage++;
        tileIndex -= tiles;
        continue;
      }
      // The tile was on this page.
      newTile = tileIndex - 1;
      break;
    }

    if (newTile >= 0) {
      boolean pageChanged = setPageNumber(currentPage);
      boolean tileChanged = setTileIndex(newTile);

      // Something changed, repaint on next request.
      if (pageChanged || tileChanged) {
        m_reRender = true;
        updateScrollBars();
        repaint();
        return true;
      }
    }

    return false;
  }

  /**
   * Set the active tile index for the current page.
   *
   * @param newIndex The new index.
   * @return <tt>true</tt> if the tile index was changed.
   */
  private boolean setTileIndex(int newIndex) {
    // Don't try to set anything.
    if (newIndex == m_tile || newIndex < 0 ||
        newIndex >= getTileCountForPage()) {
      return false;
    }

    m_tile = newIndex;
    return true;
  }

  /**
   * Set the page number.
   * Note: in compare-mode, selects the side with the given number.
   *
   * @param pageNumber The new page number.
   * @return <tt>true</tt> if the page number was changed; in compare-mode
   * <tt>true</tt> for any existing side.
   */
  private boolean setPageNumber(int pageNumber) {

    // In compare mode the side is always reselected, even when it equals the current one.
    if (m_printer.isCompareMode()) {
      if ((pageNumber < 1) || (pageNumber > m_printer.getSideCount())) {
        return false;
      }
      m_printer.selectSide(pageNumber);
      m_page = pageNumber;
      return true;
    }

    PrintOptions pageOptions = m_properties.getOptions();
    // don't try to set anything
    if (m_page == pageNumber || pageOptions.getPages() == 1) {
      return false;
    }

    if ((pageNumber < 1) || (pageNumber > m_printer.getCloneBean().getPagesNumber())) {
      return false;
    }
    // Other page modes than 0 check the from and to values.
    if (pageOptions.getPages() != 0) {
      if ((pageNumber < m_properties.getOptions().getFromPage()) || (pageNumber > m_properties.getOptions().getToPage())) {
        return false;
      }
    }
    // all other cases o.k.
    m_page = pageNumber;

    // The bean page is set before the zoom is reset, so centering uses the new page state.
    m_printer.getCloneBean().setPage(pageNumber);
    this.resetZoom();

    return true;
  }

  //////////////////////
  // ComponentListener
  //////////////////////

  /**
   * Handle the resizing of the window.
   *
   * @param evt The component event that triggered this callback.
   */
  public void componentResized(ComponentEvent evt) {
    // Re-renders only when the image reached the old client edge and the client has grown past it,
    // which means newly exposed page area would otherwise stay blank.
    if (m_image != null && m_size != null) {
      Point origin = getZoomOrigin();
      Dimension d = new Dimension(m_image.getWidth(null),
                                  m_image.getHeight(null));
      int lx = Math.max(0, origin.x) + d.width;
      int ly = Math.max(0, origin.y) + d.height;
      if ( (lx >= m_size.width && lx < getClientSize().width) ||
           (ly >= m_size.height && ly < getClientSize().height)) {
        m_reRender = true;
        clampZoomArea();
      }
    }
    updateScrollBars();
    repaint();
  }

  /**
   * Unused event: the component was hidden.
   *
   * @param event The component event that triggered this callback.
   */
  public void componentHidden(ComponentEvent event) {}

  /**
   * Unused event: the component was moved.
   *
   * @param event The component event that triggered this callback.
   */
  public void componentMoved(ComponentEvent event) {}

  /**
   * Unused event: the component was shown.
   *
   * @param event The component event that triggered this callback.
   */
  public void componentShown(ComponentEvent event) {}

  private Dimension getClientSize() {
    return m_clientArea.getSize();
  }

  public Component getClientArea() {
    return m_clientArea;
  }

  /**
   * Excludes the scroll bar thicknesses from the client area before clipping to the page.
   */
  public PAN_CtlRange getVisibleRange() {
    int scrw = ((Component)m_scrollVertical).getSize().width;
    int scrh = ((Component)m_scrollHorizontal).getSize().height;
    return (new PAN_CtlRange(0.0, 0.0, m_clientArea.getSize().width - scrw,
        m_clientArea.getSize().height - scrh))
        .intersection(getPageRange());
  }


  // Configure the current scroll bar
  private void configureScrollBar(Adjustable adj,
      int pos, int size, int min, int max) {
    // The range is set before the value so the value is not limited by a stale minimum or maximum.
    adj.setMinimum(min);
    adj.setMaximum(max);
    adj.setValue(pos);
    adj.setVisibleAmount(size);
    // One arrow click scrolls a tenth of the visible amount, and a block scrolls a full view.
    adj.setUnitIncrement( size / 10);
    adj.setBlockIncrement(size);
  }

  // Updates both scroll bars

  private void updateScrollBars() {
    // The zoom origin becomes negative as the page scrolls left or up, so its negation is the
    // scroll position.
    Point origin = getZoomOrigin();
    Dimension dim = getScaledPageSize();
    // getImageSize may return null when no part of the page is visible.
    Dimension imageSize = getImageSize();
    if (imageSize == null) {
      return;
    }
    configureScrollBar(m_scrollVertical, -origin.y, imageSize.height,
                       0, dim.height);
    configureScrollBar(m_scrollHorizontal, -origin.x, imageSize.width,
                       0, dim.width);
  }

  /**
   * Unused event: indicates when the mouse is clicked.
   *
   * @param e The mouse event which triggered this callback.
   */
  public void mouseClicked(MouseEvent e) {}

  /**
   * Unused event: indicates when the mouse is pressed.
   *
   * @param e The mouse event which triggered this callback.
   */
  public void mousePressed(MouseEvent e) {}

  /**
   * Handle mouse release events which indicate a scrolling event from either
   * scroll bar.
   *
   * @param e The mouse event that triggered this callback.
   * @see MouseListener
   * @see MouseEvent
   */
  public void mouseReleased(MouseEvent e) {
    // Events already consumed by the scroll bar itself are ignored.
    if (e.isConsumed()) {
      return;
    }

    double newX = m_scrollHorizontal.getValue() + m_zoomArea.min.x;
    double newY = m_scrollVertical.getValue() + m_zoomArea.min.y;
    m_zoomArea.offset(new PAN_CtlPoint(newX, newY));
    clampZoomArea();
    m_reRender = true;
    repaint();
  }

  /**
   * Unused event: indicates when the mouse enters the component.
   *
   * @param e The mouse event which triggered this callback.
   */
  public void mouseEntered(MouseEvent e) {}

  /**
   * Unused event: indicates when the mouse exits the component.
   *
   * @param e The mouse event which triggered this callback.
   */
  public void mouseExited(MouseEvent e) {}

}
