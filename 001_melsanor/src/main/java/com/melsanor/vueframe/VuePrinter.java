/*
 * Prints the pages of a document viewer bean through printer hooks that subclasses supply: the
 * printable area, the graphics to draw on, printer setup and release, and the native dialog. A
 * print first resolves the properties. That means the printer name from the profile, printer
 * setup, values for %X header tokens, the pen and the page range. Then it loops over pages, or
 * over compare sides in compare mode. For each one, buildTileProperties switches the clone bean to
 * the page, applies 3D or highlight state and works out the margin-reduced tile and the tile
 * count. Each tile is then drawn by renderPage: headers, watermark, the drawing clipped to the
 * tile's source range, and markup on top. Shared fields carry state between these calls, so their
 * order matters: printProperties, tileIndex, tileCount, aborted, has3DState and viewMatrix.
 */
package com.melsanor.vueframe;

import com.melsanor.common.PrintHeaders;
import com.melsanor.common.PrintMargins;
import com.melsanor.common.PrintOptions;
import com.melsanor.common.PrintPenSettings;
import com.melsanor.common.PrintProperties;
import com.melsanor.common.PrintWatermark;
import com.melsanor.core.DocID;
import com.melsanor.core.HMatrix;
import com.melsanor.core.NodeModifier;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_CtlReleaseData;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_Shape;
import com.melsanor.core.Property;
import com.melsanor.core.Rect;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.TreeModifier;
import com.melsanor.core.Vec2DShowEntity;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.CTextMetrics;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.graphics.TransformPair;
import com.melsanor.graphics.ViewportTransform;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueCamera;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueLighting;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;
import com.melsanor.util.Resources;
import com.melsanor.util.StringUtil;
import com.melsanor.util.Util;
import com.melsanor.vueaction.dialogs.PrintController;
import com.melsanor.vueaction.dialogs.PrintPageDialog;
import com.melsanor.view.Watermark;
import com.melsanor.vuebean.CompareVueBean;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.VueBean;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Base class for printing the documents of a VueFrame
 */
public abstract class VuePrinter implements PrintController {
  /**
   * Upper bound on tiles per page. When countTiles exceeds it, buildTileProperties falls back to
   * fit-to-page scaling, and the dimension queries report such pages as a single 1x1 tile.
   */
  public final static int MAX_TILES = 32;

  /**
   * Location codes handed to formatHeaderText. expandHeaderText uses them to pick the file print
   * settings header at the same position for %F, and HEADER_NONE always yields an empty %F.
   */
  protected static final int HEADER_NONE = 0;
  protected static final int HEADER_TOP_LEFT = 1;
  protected static final int HEADER_TOP_CENTER = 2;
  protected static final int HEADER_TOP_RIGHT = 3;
  protected static final int HEADER_BOTTOM_LEFT = 4;
  protected static final int HEADER_BOTTOM_CENTER = 5;
  protected static final int HEADER_BOTTOM_RIGHT = 6;
  /** Compare modes */
  protected static final int SIDE_BASE = 1;
  /**
   * Side numbers double as page numbers in compare printing. printCompareSides runs from SIDE_BASE
   * up to getSideCount, so a 2D compare prints all five sides, a 3D compare sides 1 to 3, and any
   * other compare only the base and compared sides.
   */
  protected static final int SIDE_COMPARED = 2;
  protected static final int SIDE_ADDED = 3;
  protected static final int SIDE_DELETED = 4;
  protected static final int SIDE_UNCHANGED = 5;
  /**
   * Supplies the active bean, the profile and the owner frame that is set as image creator for
   * watermark and markup painting.
   */
  private VueFrame frame;
  /**
   * Bean the user sees. Notifications go to its controller and its page is restored after a print;
   * in compare mode selectSide swaps it for the bean of the chosen side.
   */
  private VueBean baseBean;
  /**
   * Shared by all print paths and replaced by applyProperties, printWithDialog, printWithAbort,
   * preparePreview, printToGraphics, getTileBounds and getTileDimension. Calling a query method
   * therefore changes what a later render reads through getPrintProperties.
   */
  private PrintProperties printProperties = null;
  /**
   * Values of the %X<name> tokens found in headers and watermark, fetched in one call by
   * loadDmsProperties; null when no token is present.
   */
  private Property[] pageProperties = null;
  /**
   * Index of the tile being drawn. The print loops and paintTile set it so that header and
   * watermark expansion can show the tile number.
   */
  protected int tileIndex = 0;
  /**
   * Number of tiles of the current page; -1 until buildTileProperties computes it, and the tile
   * loops stop at it.
   */
  protected int tileCount = -1;
  /**
   * Set by cancel, possibly from the abort dialog's thread, and polled by the page and tile loops;
   * printWithAbort clears it when the print ends.
   */
  protected volatile boolean aborted = false; // used by multiple threads - force volatile
  /**
   * Bean that is actually rendered. Normally it is a client clone, so switching pages for printing
   * leaves the visible view alone; when the base bean is not the frame's active bean, the clone is
   * the base bean itself.
   */
  private VueBean cloneBean = null;
  /**
   * Default resolution; header heights measured in points are scaled by getResolution() / 72 into
   * device units.
   */
  private static final int POINTS_PER_INCH = 72;
  /**
   * True once apply3DOptions has pushed a camera state to the clone's controller. restore3DState2
   * and cancel undo that push and clear the flag.
   */
  protected boolean has3DState = false;
  /**
   * Set by apply3DOptions. createProjection fills it from the controller's model view transform
   * when it is null and uses it to place markup on 3D pages.
   */
  private HMatrix viewMatrix = null;
    
  // used for non-modal print
  private PrintPageDialog abortDialog = null;
  /**
   * True when the clone is the base bean itself; dispose then skips destroying it.
   */
  private boolean cloneStale = false;
  // used for compare page print
  private CompareVueBean compareBean = null;
  /**
   * Clone of the compare bean whose side beans are rendered in compare mode; it is destroyed
   * together with its side beans in dispose.
   */
  private CompareVueBean compareCloneBean = null;
  /**
   * Last side passed to selectSide; -1 until then.
   */
  private int currentSide = -1;
  /**
   * When set, getPage3DController reads page controllers from this bean instead of the base bean.
   */
  private VueBean overrideBean = null;

  /**
   * Constructs a VuePrinter for the active bean of the frame
   * @param frame <code>VueFrame</code> to use
   */
  public VuePrinter(VueFrame frame) {
    // Prints whatever bean is active in the frame at construction time.
    this(frame, frame.getActiveBean());
  }

  /**
   * Constructs a VuePrinter
   * @param frame <code>VueFrame</code> to use
   * @param baseBean <code>VueBean</code> to use
   */
  public VuePrinter(VueFrame frame, VueBean baseBean) {
    // The frame must be stored before setBaseBean runs, because setBaseBean reads the frame's
    // active bean to decide whether the clone is stale.
    this.frame = frame;
    // The base bean field starts null, so a non-null argument always counts as a change here and
    // builds the first clone.
    setBaseBean(baseBean);
  }

  /**
   * Replaces the shared properties without any printer setup, page normalisation or token loading.
   */
  protected void setPrintProperties(PrintProperties printProperties) {
    this.printProperties = printProperties;
  }

  /**
   * Picks one of three clone strategies. In compare mode the compare bean is cloned and serves as
   * both clone fields. For a stale base the base bean itself is reused. Otherwise prepareClone
   * makes a client clone with the base bean's page, view state and layer flags.
   */
  private void createClones() {
    Messages.debugMsg(30, "Creating print clones " + this);
    if (isCompareMode()) {
      CompareVueBean compareClone = (CompareVueBean) prepareClone(getCompareBean());
      // The compare clone needs the owner frame as image creator before it paints anything.
      compareClone.setImageCreator(getFrame().getOwnerFrame());
      setCompareCloneBean(compareClone);
      // cloneBean points at the whole compare clone until selectSide replaces it with the bean of
      // one side.
      setCloneBean(compareClone);
      // The compare clone is a real clone, so it is not treated as stale.
      cloneStale = false;
    }
    else if (cloneStale) {
      // No copy is made: printing then changes pages on the base bean directly.
      setCloneBean(getBaseBean());
    }
    else {
      setCloneBean(prepareClone(getBaseBean()));
    }
    Messages.debugMsg("Created clone " + cloneBean);
  }

  /**
   * Returns the base bean unchanged when it has no file info. Otherwise it builds a client clone
   * that shows the same page as the base and either zooms to fit (file type 5) or copies the
   * base's view state. ECAD pages also get their layers synchronised to the printable flags.
   */
  static VueBean prepareClone(VueBean base) {
    if (base.getFileInfo() == null) {
      return base;
    }
    VueBean vb = base.createClientClone();
    // Compare clones skip the page copy; their side beans are handled through selectSide.
    if (!(vb instanceof CompareVueBean)) {
      vb.setPage(base.getPage());
    }
    // File type 5 is zoomed to fit instead of inheriting the base viewer's view state.
    if (vb.getFileInfo().getType() == 5) {
      vb.getController().zoomFit(true, false);
    }
    else {
      int viewState = base.getViewer().getViewState();
      vb.getViewer().setViewState(viewState);
    }
    if (vb.isEcadPage()) {
      // apply the printable flags of the base layers to the clone
      syncLayers(base, vb);
    }
    return vb;
  }

  /**
   * Stores the print properties and passes them to {@link #printDocument(PrintProperties)}
   * @param printProperties <code>PrintProperties</code> to apply
   * @return <code>PrintProperties</code> applied
   * @throws InstantiationException
   */
  public PrintProperties applyProperties(PrintProperties printProperties)
      throws InstantiationException {
    // Stored first so that the subclass can read the same properties through getPrintProperties
    // while printing.
    this.printProperties = printProperties;
    return printDocument(printProperties);
  }

  /**
   * Subclass hook that performs the print for applyProperties and returns the properties it
   * finally used.
   */
  protected abstract PrintProperties printDocument(PrintProperties printProperties) throws
      InstantiationException;

  /**
   * Subclass hook that printWithDialog calls after configurePrinter, showing the platform print
   * dialog for the given properties.
   */
  protected abstract void showNativeDialog(PrintProperties printProperties) throws
      InstantiationException;

  /**
   * Configures the printer for the given properties and shows the native print dialog.
   * @param initialProperties <code>PrintProperties</code> to apply
   * @return <code>PrintProperties</code> applied
   * @throws InstantiationException
   */
  public PrintProperties printWithDialog(PrintProperties initialProperties) throws
      InstantiationException {
    // The copy is taken before the printer name is filled in from the profile, so the stored
    // properties keep the caller's printer value while the returned argument carries the resolved
    // one.
    this.printProperties = new PrintProperties(initialProperties);
    Messages.debugMsg(20, "Printing " + initialProperties);
    String printer = initialProperties.getOptions().getPrinter();
    // A null or blank printer falls back to the profile entry PrintOptions/PrinterName, with the
    // original value as default when the entry is missing.
    if (printer == null || printer.trim().equals("")) {
      String profilePrinter = getProfile().getString("PrintOptions", "PrinterName", printer);
      initialProperties.getOptions().setPrinter(profilePrinter);
    }
    // The printer is configured before the dialog so that the dialog starts from these settings.
    configurePrinter(initialProperties);
    showNativeDialog(initialProperties);
    return initialProperties;
  }

  /**
   * Prints the document for the specific page properties.
   * @param printProperties <code>PrintProperties</code> to apply
   * @param isNonModal - shows an abort dialog while printing
   * @throws InstantiationException
   */
  public void printWithAbort(PrintProperties printProperties, boolean isNonModal) throws
      InstantiationException {
    // preparePrint returns a copy with the printer resolved, token values loaded, the pen cleared
    // when it holds only defaults, and the page range clamped; the loops read this copy.
    this.printProperties = preparePrint(printProperties);
    if (isNonModal) {
      showAbortDialog();
    }
    // The finally block hides the dialog, sends the document notification and frees the printer
    // even when rendering throws.
    try {
      if (isCompareMode()) {
        printCompareAll();
      }
      else {
        printAll();
      }
      Messages.debugMsg(30, "Document printed");
    }
    finally {
      hideAbortDialog();
      if (!isCompareMode()) {
        // Printing moves the clone from page to page, so it is set back to the base bean's page.
        // Compare mode skips this, because selectSide has replaced the bean fields.
        setCurrentPage(getBaseBean().getPage());
      }
      // Reported as "FALSE" when the print was cancelled and "TRUE" otherwise.
      notifyDocumentPrinted(aborted ? "FALSE" : "TRUE");
      // Cleared so that the next print is not stopped at its first page.
      aborted = false;
      freePrinter();
    }
  }

  /**
   * Releases the printer and destroys the print clones. In compare mode both side beans of the
   * compare clone are destroyed as well as the clone itself. Otherwise the clone is destroyed only
   * when it is a real clone, not the stale base bean, and ECAD clones first get their layer states
   * copied from the base. The clone fields are cleared, so a later getCloneBean builds new clones.
   */
  public void dispose() {
    freePrinter();
    if (compareCloneBean != null) {
      compareCloneBean.getBaseVueBean().destroy();
      compareCloneBean.getComparedVueBean().destroy();
      compareCloneBean.destroy();
      setCompareCloneBean( (CompareVueBean) null);
      setCloneBean( (VueBean) null);
    }
    else {
      if (!cloneStale && cloneBean != null) {
        if (getCloneBean().isEcadPage()) {
          copyLayerStates();
        }
        getCloneBean().destroy();
      }
      setCloneBean( (VueBean) null);
    }
  }

  /**
   * Subclass hook that releases printer resources; it runs at the end of every printWithAbort and
   * in dispose.
   */
  protected abstract void freePrinter();

  /**
   * Subclass hook run before the printable area is read, so that getPrintableArea reflects the
   * printer and paper of these properties.
   */
  protected abstract void configurePrinter(PrintProperties printProperties) throws
      InstantiationException;

  /** Prints the document for the specified page properties */
  protected void printAll() {
    // Prints without releasing model data between pages.
    printRange(false);
  }

  /**
   * Prints the document for the specified page properties
   * @param cleanupModified3dModels releases the model data after each page
   */
  protected void printRange(boolean cleanupModified3dModels) {
    // Counts tiles across all pages; the abort dialog shows this running total.
    int count = 0;
    // Clamps from and to against the document's page count and the page mode.
    normalizePages(printProperties.getOptions());
    int from = printProperties.getOptions().getFromPage();
    int to = printProperties.getOptions().getToPage();
    Rectangle tile = new Rectangle();
    Rectangle region = new Rectangle();
    VueBean clone = getCloneBean();
    // A negative page count is re-read on each page until it becomes known. A page beyond a
    // positive count ends the print, while a count of zero leaves the range unchecked.
    int totalPages = clone.getPagesNumber();
    for (int page = from; page <= to && ! (aborted); page++) {
      if (totalPages < 0) {
        totalPages = clone.getPagesNumber();
      }
      if (totalPages > 0 && page > totalPages) {
        break;
      }
      // Fills tile (the margin-reduced area) and region (the full printable area) as side effects;
      // null means the page could not be shown or is blank without markup, and it is then skipped.
      PrintProperties cloneProperties = buildTileProperties(page, tile, region);
      if (cloneProperties != null) {
        // The shared tileIndex field is the loop variable, so header expansion during renderPage
        // sees the current tile.
        for (tileIndex = 0; tileIndex < tileCount && ! (aborted);
             tileIndex++) {
          count++;
          updateAbortProgress(count);
          // Each tile gets new graphics, disposed in the finally block even when rendering throws.
          // A null result still reaches renderPage, whose header and watermark drawing return
          // early for null.
          CGraphics2D graphics = createGraphics();
          try {
            renderPage(graphics, cloneProperties, tileIndex, tile, region);
          }
          finally {
            if (graphics != null) {
              graphics.dispose();
              graphics = null;
            }
          }
        }
        // The 3D camera state pushed for this page is undone before the next page.
        if (has3DState) {
          restore3DState2();
        }
        // The notification takes its page number from the clone's current page.
        notifyPagePrinted(getCloneBean().getPage());
      }
      // Model data is released after every page in the range when requested, including pages that
      // were skipped.
      if ( cleanupModified3dModels ) {
          PAN_CtlReleaseData rd =
              new PAN_CtlReleaseData(2, 6, null);
          if (getCloneBean().is3dPage()) {
              clone.getController().
                get3DController().simplifyModel(rd);
          }
          else {
              clone.getController().get2DController().simplifyModel(rd);
          }
      }
    }
  }

  /**
   * Prepares one page for printing and returns a working copy of the properties, or null. It
   * switches the clone to the page, rejecting invalid pages and blank pages with no markup
   * extents, and keeps the markup page in step. It then applies 3D camera options or copies ECAD
   * highlights. Finally it fills region with the printable area and tile with that area less
   * margins and header space, and sets tileCount for the scaled options.
   */
  private PrintProperties buildTileProperties(int page, Rectangle tile, Rectangle region) {
    PrintProperties printProperties = new PrintProperties(this.printProperties);
    PrintOptions options = printProperties.getOptions();
    // Page checks run only when the clone is not already on the requested page.
    if (getCloneBean().getPage() != page) {
      try {
        getCloneBean().setPage(page);
      }
      catch (IllegalArgumentException e) {
        // An invalid page number is logged and the page is skipped.
        Messages.error(new StringBuffer().append("Tried to switch to non-existant page ").append(page).toString(), e);
        return null;
      }
      // The clone can also ignore the request without an exception; a page it did not reach is
      // skipped.
      if (getCloneBean().getPage() != page) {
        return null;
      }
      // check for blank pages
      if (getCloneBean().getFileInfo().isPageEmpty()) {
        PAN_CtlRange pageSize = null;
        if (getCloneBean().getMarkupBean() != null) {
          pageSize = getBaseBean().getMarkupBean().getWorldExtents(getCloneBean().getPage());
        }
        if (pageSize == null) {
          return null;
        }
      }
      // Keeps the clone's markup bean on the same page as the clone, except for file type 5.
      if (getBaseBean().getFileType() != 5 &&
          getCloneBean().getMarkupBean() != null &&
          getCloneBean().getMarkupBean().getPage() != page) {
        getCloneBean().getMarkupBean().setPage(page);
      }
    }
    // A failure while setting 3D or ECAD options is only logged; the page still prints with
    // whatever state the clone has.
    if (getCloneBean().is3dPage()) {
      try {
        apply3DOptions(options);
      }
      catch (Exception e) {
        Messages.msg("Error while setting 3D options.", e);
      }
    }
    else if (getCloneBean().isEcadPage()) {
      try {
        copyHighlights(page);
      }
      catch (Exception e) {
        Messages.msg("Error while setting 2D options.", e);
      }
    }
    // applyScaling rewrites the options it is given, so it works on a separate copy and the
    // original options stay available for the fallback below.
    PrintOptions tileOptions = new PrintOptions(options);
    printProperties.setOptions(tileOptions);

    // Orientation 2 is first resolved to portrait or landscape from the print extents; the hook
    // receives 2 for landscape and 1 otherwise.
    if (getEffectiveOrientation(tileOptions) == 1) {
      supportsMultiTile(2);
    }
    else {
      supportsMultiTile(1);
    }
    // region keeps the whole printable area for the headers and watermark, while tile starts as
    // the same rectangle and is shrunk by margins and header lines.
    Rectangle printableArea = getPrintableArea();
    region.x = printableArea.x;
    region.y = printableArea.y;
    region.width = printableArea.width;
    region.height = printableArea.height;
    Rect intTile = toRect(region);
    tile.x = region.x;
    tile.y = region.y;
    tile.width = region.width;
    tile.height = region.height;
    applyHeaderMargins(printProperties, intTile, tile);
    applyScaling(tileOptions);
    // Counts columns times rows for the converted scaling options.
    tileCount = countTiles(tileOptions, tile);
    // For example, printing at factor 1 with a tile of 8 by 10 source units over a drawing 100 by
    // 50 wide needs 13 x 5 = 65 tiles. That exceeds MAX_TILES, so the page is refitted with
    // scaling 0, which always counts a single tile.
    if (tileCount > MAX_TILES) {
      // Scale to fit to limit tiles
      PrintOptions fitOptions = new PrintOptions(options);
      printProperties.setOptions(fitOptions);
      fitOptions.setScaling(0);
      applyScaling(fitOptions);
      tileCount = countTiles(fitOptions, tile);
    }
    return printProperties;
  }

  /**
   * Override this method to provide the printer resolution
   * @return 72 points per inch
   */
  protected int getResolution() {
    // Device units per inch used for margins, header heights, pen widths and tile conversions
    // throughout.
    return POINTS_PER_INCH;
  }

  /**
   * Override this method to provide information about physical constraints of printer
   * @return <code>Rectangle</code> of the printable area
   */
  protected abstract Rectangle getPrintableArea();

  /**
   * Override to provide the unprintable insets of the printer
   * @return <code>Rect</code> filled with 0's
   */
  protected Rect toRect(Rectangle rect) {
    // Returns zero insets, meaning the whole printable area can be used; the rectangle argument is
    // not read here.
    return new Rect(0, 0, 0, 0);
  }

  /**
   * Override for a different <code>CGraphics2D</code> subclass
   * @return <code>CGraphics2D</code> to print on
   */
  protected abstract CGraphics2D createGraphics();

  protected VueBean getBaseBean() {
    return baseBean;
  }

  /**
   * Switches to a new base bean and updates compare mode from its type. The clones are rebuilt
   * when the bean or its markup bean changed, or when no clone exists yet.
   */
  protected void setBaseBean(VueBean baseBean) {
    boolean imageChange = false;
    // The clone is rebuilt when either the bean or its markup bean changes. A stale clone is the
    // base bean, so it is only dropped, never destroyed, when it is being replaced.
    if (this.baseBean != baseBean || this.baseBean.getMarkupBean() != baseBean.getMarkupBean()) {
      this.baseBean = baseBean;
      imageChange = true;
    }
    // Compare mode is recomputed on each call, so passing a plain bean leaves compare mode.
    if (baseBean instanceof CompareVueBean) {
      setCompareBean( (CompareVueBean) baseBean);
    }
    else {
      setCompareBean( (CompareVueBean) null);
    }
    if (cloneBean == null || imageChange) {
      if (cloneStale && cloneBean != null) {
        cloneBean = null;
      }
      // A base bean that is not the frame's active bean is marked stale, and createClones then
      // prints from the base bean directly.
      cloneStale = frame.getActiveBean() != this.baseBean;
      createClones();
    }
  }

  /**
   * Creates the clones lazily, so a call after dispose builds a new clone from the current base
   * bean.
   */
  protected VueBean getCloneBean() {
    if (cloneBean == null) {
      createClones();
    }
    return cloneBean;
  }

  protected void setCloneBean(VueBean cloneBean) {
    this.cloneBean = cloneBean;
  }

  protected VueFrame getFrame() {
    return frame;
  }

  protected PrintProperties getPrintProperties() {
    return printProperties;
  }

  /**
   * Sends a CSI_Notifications property that wraps CSI_PagePrinted with the clone's current page
   * number to the base bean's controller.
   */
  protected void notifyPagePrinted(int pageNumber) {
    Property p = new Property("CSI_PagePrinted",
                              new Integer(getCloneBean().getPage()).toString());
    Property[] props = new Property[] {p};
    p = new Property("CSI_Notifications", (String) null, props);
    getBaseBean().getController().setDMSProperty(p);
  }

  /**
   * Wraps CSI_DocumentPrinted with the given flag in a CSI_Notifications property for the base
   * bean's controller.
   */
  protected void notifyDocumentPrinted(String isAllPagesPrinted) {
    Property p = new Property("CSI_DocumentPrinted", isAllPagesPrinted);
    Property[] props = new Property[] {p};
    p = new Property("CSI_Notifications", (String) null, props);
    getBaseBean().getController().setDMSProperty(p);
  }

  /**
   * Fetches the values of all %X tokens in one getProperties call; with no tokens the previous
   * values are dropped and pageProperties becomes null.
   */
  protected void loadDmsProperties(PrintProperties printProperties) {
    Vector v = collectDmsNames(printProperties);
    if (v.size() == 0) {
      pageProperties = null;
    }
    else {
      String[] names = new String[v.size()];
      for (int i = 0; i < names.length; i++) {
        names[i] = (String) v.elementAt(i);
      }
      pageProperties = getBaseBean().getProperties(names);
    }
  }

  /**
   * Scans the six header texts and the watermark text, keeping names in order of first appearance.
   */
  private Vector collectDmsNames(PrintProperties printProperties) {
    Vector results = new Vector();
    PrintHeaders headers = printProperties.getHeaders();
    parseDmsNames(results, headers.getTopLeftText());
    parseDmsNames(results, headers.getTopCenterText());
    parseDmsNames(results, headers.getTopRightText());
    parseDmsNames(results, headers.getBottomLeftText());
    parseDmsNames(results, headers.getBottomCenterText());
    parseDmsNames(results, headers.getBottomRightText());
    PrintWatermark watermark = printProperties.getWatermark();
    parseDmsNames(results, watermark.getText());
    return results;
  }

  /** Collects the names of the %X&lt;name&gt; tokens */
  private void parseDmsNames(Vector v, String s) {
    String name = null;
    char c;
    int i = 0;
    try {
      while (i < s.length()) {
        c = s.charAt(i++);
        // A '%' that ends the string starts no token.
        if (c == '%' && i < s.length()) {
          c = s.charAt(i++);
          switch (c) {
            case 'X':
            case 'x':
              int left;
              int right;
              String rest = s.substring(i);
              left = rest.indexOf('<');
              right = rest.indexOf('>');
              // The scan continues just past the closing '>' of the token.
              i += right + 1;
              name = rest.substring(left + 1, right);
              addUnique(v, name);
              break;
            default:
              break;
          }
        }
      }
    }
    catch (Exception e) {
      Messages.debugMsg(10, "DMS property parse error", e);
    }
  }

  /**
   * Linear search, so each name is stored once and the first occurrence keeps its position.
   */
  private void addUnique(Vector v, String str) {
    Enumeration j = v.elements();
    while (j.hasMoreElements()) {
      if ( ( (String) j.nextElement()).equals(str)) {
        return;
      }
    }
    v.addElement(str);
  }

  /** renders the tiled page to a <code>Graphics2D</code> object */
  private void renderPage(CGraphics2D g, PrintProperties printProperties, int tileIndex,
                          Rectangle extents, Rectangle tile) {
    drawHeaders(g, printProperties.getHeaders(), tile, extents);
    if (!isWatermarkOnTop()) {
      drawWatermark(g, printProperties.getWatermark(), new Rectangle(tile));
    }
    // A null pointer while rendering is logged so that the watermark can still be drawn on the
    // page.
    try {
      renderTile(g, printProperties.getOptions(), tileIndex, extents,
                 printProperties.getPenSettings().getPen());
    }
    catch (NullPointerException e) {
      Messages.error("Null rendition", e);
    }
    if (isWatermarkOnTop()) {
      drawWatermark(g, printProperties.getWatermark(), new Rectangle(tile));
    }
  }

  /**
   * The watermark is painted after the drawing unless a subclass returns false.
   */
  protected boolean isWatermarkOnTop() {
    return true;
  }

  /**
   * Converts the margins to device units and subtracts the unprintable insets already outside the
   * printable area, so each side moves in only by the part of the margin beyond them. For example,
   * at 72 dpi a 0.5 inch left margin is 36 units; with a 10-unit unprintable left edge the tile
   * moves right by 26. A margin smaller than the unprintable edge moves that side by 0.
   */
  private void applyMargins(PrintMargins margins, Rect printable, Rectangle tile) {
    double dpi = getResolution();
    // Margin unit 2 divides the resolution by 25.4, the number of millimetres in an inch, so the
    // margin values are read as millimetres.
    if (margins.getUnits() == 2) {
      dpi /= 25.4;
    }
    int leftInset = (int) Math.max(dpi * margins.getLeft(), printable.left) - printable.left;
    int topInset = (int) Math.max(dpi * margins.getTop(), printable.top) - printable.top;
    int rightInset = (int) Math.max(dpi * margins.getRight(), printable.right) - printable.right;
    int bottomInset = (int) Math.max(dpi * margins.getBottom(), printable.bottom) -
                             printable.bottom;

    tile.x += leftInset;
    tile.y += topInset;
    tile.width -= (leftInset + rightInset);
    tile.height -= (topInset + bottomInset);
  }

  /**
   * Prints headers for the specified PrintHeaders object
   * @param g Graphics2D to print on
   * @param headers <code>PrintHeaders</code> to print
   * @param tile <code>Rectangle</code> of the printable area
   * @param extents <code>Rectangle</code> inside the margins
   */
  protected void drawHeaders(CGraphics2D g, PrintHeaders headers, Rectangle tile,
                             Rectangle extents) {
    // Nothing is drawn without graphics.
    if (g == null) {
      return;
    }
    Rectangle region = new Rectangle(tile);
    CFont headerFont = headers.getFont();
    // With alignment to margins the headers start from the margin-reduced area and grow outward by
    // the header height. For example, a 12-point font with two top lines at 300 dpi adds 24 * 300
    // / 72 = 100 units above the top margin.
    if (headers.isAlignedToMargins()) {
      // Align the headers to the margins
      region = new Rectangle(extents);
      int headerHeight;
      int topHeaderLines = getTopHeaderLines(headers);
      if (topHeaderLines > 0) {
        headerHeight = (int) Math.rint(headerFont.getHeight() * topHeaderLines);
        headerHeight = headerHeight * getResolution() / POINTS_PER_INCH;
        region.y = region.y - headerHeight;
        region.height += headerHeight;
      }
      int bottomHeaderLines = getBottomHeaderLines(headers);
      if (bottomHeaderLines > 0) {
        headerHeight = (int) Math.rint(headerFont.getHeight() * bottomHeaderLines);
        headerHeight = headerHeight * getResolution() / POINTS_PER_INCH;
        region.height += headerHeight;
      }
    }
    CFont saveFont = g.getFont();
    CTextMetrics metrics = headerFont.getTextMetrics();
    // Bottom text is raised by all lines but the first, plus the font descent, so that multi-line
    // bottom headers end inside the region.
    double bottomHeight = metrics.getHeight() * (getBottomHeaderLines(headers) - 1);
    double bottomDescent = metrics.getDescent();
    double y = 0;
    double x = 0;
    // Horizontal centre of the region, used by both centred headers.
    double middle = region.x + region.width / 2;
    g.setFont(headerFont);
    g.setColor(Color.black);
    String s = formatHeaderText(headers.getTopLeftText(), HEADER_TOP_LEFT);
    if (s != null && s.length() > 0) {
      y = region.y;
      x = region.x;
      // The three header positions pass different alignment codes matching their anchor x: the
      // left edge, the centre and the right edge.
      g.drawText(s, x, y, 0, 2);
    }
    s = formatHeaderText(headers.getTopCenterText(), HEADER_TOP_CENTER);
    if (s != null && s.length() > 0) {
      g.drawText(s, middle, region.y, 1, 2);
    }
    s = formatHeaderText(headers.getTopRightText(), HEADER_TOP_RIGHT);
    if (s != null && s.length() > 0) {
      g.drawText(s, region.x + region.width, region.y, 2, 2);
    }
    // Bottom headers share one baseline computed from the region's lower edge.
    s = formatHeaderText(headers.getBottomLeftText(), HEADER_BOTTOM_LEFT);
    if (s != null && s.length() > 0) {
      y = region.y + region.height - bottomDescent - bottomHeight;
      x = region.x;
      g.drawText(s, x, y, 0);
    }
    s = formatHeaderText(headers.getBottomCenterText(), HEADER_BOTTOM_CENTER);
    if (s != null && s.length() > 0) {
      g.drawText(s, middle, region.y + region.height - bottomDescent - bottomHeight, 1);
    }
    s = formatHeaderText(headers.getBottomRightText(), HEADER_BOTTOM_RIGHT);
    if (s != null && s.length() > 0) {
      g.drawText(s, region.x + region.width, region.y + region.height - bottomDescent - bottomHeight,
                 2);
    }
    // The caller's font is restored; the colour stays black.
    g.setFont(saveFont);
  }

  protected final Profile getProfile() {
    return frame.getProfile();
  }

  /**
   * Draw a watermark onto the graphics extends typically the tile region
   * @param g dest Graphics2D
   * @param watermark keeps info to draw
   * @param region the extents of the watermark
   */
  protected void drawWatermark(CGraphics2D g, PrintWatermark watermark,
                               Rectangle region) {
    // Nothing is drawn without graphics.
    if (g == null) {
      return;
    }
    CFont watermarkFont = watermark.getFont();
    String watermarkText = watermark.getText();
    // Evaluation sessions replace any watermark text with the ERROR_EVALUATIONCOPY resource string
    // at size 70 in the configured font face and style.
    if (isEvaluationCopy()) {
      watermarkText = Resources.loadFrameString("ERROR_EVALUATIONCOPY");
      watermarkFont = Graphics2DFactory.createFont(watermarkFont.getName(),
          watermarkFont.getStyle(), 70);
    }
    // An empty or missing text draws nothing, so unset watermarks cost no transform changes.
    if (watermarkText == null || watermarkText.length() == 0) {
      return;
    }
    // The watermark gets the same token expansion as headers, with %F always empty.
    watermarkText = formatHeaderText(watermarkText,
                                     HEADER_NONE);

    CFont saveFont = g.getFont();
    Color saveColor = g.getColor();
    g.setFont(watermarkFont);
    g.setColor(getWatermarkColor());
    // Centre of the region in user space; it is transformed below into device space so that the
    // rotation pivots there.
    int centerX = (region.x + region.width / 2);
    int centerY = (region.y + region.height / 2);
    double tilt = 0;
    Transform2D transform = g.getTransform();
    PAN_CtlPoint center = new PAN_CtlPoint(centerX, centerY);
    PAN_CtlPoint pt = transform.transform(center, center);
    // Orientation 0 tilts by -45 degrees, 2 by -90 degrees; 1 and any other value draw level.
    switch (watermark.getOrientation()) {
      case 0:
        tilt = -Math.PI / 4.0;
        break;
      case 1:
        tilt = 0.0;
        break;
      case 2:
        tilt = -Math.PI / 2.0;
        break;
      default:
        break;
    }
    // A transform that mirrors one axis reverses the rotation direction, so the sign of the tilt
    // is flipped to keep the text tilting the same way on paper.
    if ( (transform.getScaleX() * transform.getScaleY()) < 0) {
      tilt = -tilt;
    }
    // The rotation is applied around the transformed centre point by translating to the origin,
    // rotating and translating back.
    if (tilt != 0) {
      transform.translate( -pt.x, -pt.y);
      transform.rotate(tilt);
      transform.translate(pt.x, pt.y);
      g.setTransform(transform);
    }
    g.setImageCreator(frame.getOwnerFrame());
    g.drawText(watermarkText, centerX, centerY, 5);
    // The inverse rotation about the same point returns the transform to its earlier state for the
    // following drawing.
    if (tilt != 0) {
      transform.translate( -pt.x, -pt.y);
      transform.rotate( -tilt);
      transform.translate(pt.x, pt.y);
      g.setTransform(transform);
    }
    // Font and colour are restored for the next painting step.
    g.setFont(saveFont);
    g.setColor(saveColor);
  }

  protected boolean isEvaluationCopy() {
    // A missing RunTime/SessionType entry defaults to "DEMO", so printing counts as an evaluation
    // copy unless the profile names another session type.
    String profile5 = frame.getProfile().getString("RunTime", "SessionType", "DEMO");
    return profile5.equals("DEMO") || profile5.equals("OVERLOADED");
  }

  protected Color getWatermarkColor() {
    return Color.lightGray;
  }

  /**
   * For file types other than 5 it returns the file's page size. For type 5 the page is shrunk by
   * the margins and then widened again wherever the tight extents reach beyond it, so no content
   * is cut. Any failure falls back to the plain page size.
   */
  protected PAN_CtlRange getPageExtents() {
    PAN_CtlFileInfo info = getCloneBean().getFileInfo();
    PAN_CtlRange pageSize = info.getPageSize();
    if (info.getType() != 5) {
      return pageSize;
    }
    try {
      int units = getPrintProperties().getMargins().getUnits();
      PAN_CtlPoint pt = new PAN_CtlPoint();
      pt.x = getPrintProperties().getMargins().getLeft();
      pt.y = getPrintProperties().getMargins().getTop();
      // The margins are converted with the current resolution and scaled by 1440, the
      // twips-per-inch factor this class uses elsewhere, into page coordinates.
      Util.convertPhysPoint(pt, getResolution(), units, 1);
      pageSize.min.x = pageSize.min.x + pt.x * 1440.0;
      pageSize.min.y = pageSize.min.y + pt.y * 1440.0;
      pt.x = getPrintProperties().getMargins().getRight();
      pt.y = getPrintProperties().getMargins().getBottom();
      Util.convertPhysPoint(pt, getResolution(), units, 1);
      pageSize.max.x = pageSize.max.x - pt.x * 1440.0;
      pageSize.max.y = pageSize.max.y - pt.y * 1440.0;

      PAN_CtlRange tightExtents = info.getTightExtents();
      // Each side only moves outward back to the tight extents, never further inward.
      if (pageSize.min.x > tightExtents.min.x) {
        pageSize.min.x = tightExtents.min.x;
      }
      if (pageSize.min.y > tightExtents.min.y) {
        pageSize.min.y = tightExtents.min.y;
      }
      if (pageSize.max.x < tightExtents.max.x) {
        pageSize.max.x = tightExtents.max.x;
      }
      if (pageSize.max.y < tightExtents.max.y) {
        pageSize.max.y = tightExtents.max.y;
      }
    }
    catch (Exception e) {
      pageSize = info.getPageSize();
    }
    return pageSize;
  }

  /**
   * Chooses the source range to print. File type 5 uses the margin-adjusted page, positioned
   * vertically by the file coordinates. Otherwise the print area decides: 1 takes the base view's
   * extents, 2 the selected area and 3 the file's stored source extents. With no area, or when
   * those are missing, the page size is used, or the model's bounding box for 3D pages. That range
   * is then widened by markup and turned by the clone's rotation.
   */
  protected PAN_CtlRange getPrintExtents(PrintOptions options) {
    PAN_CtlFileInfo info = getCloneBean().getFileInfo();
    PAN_CtlRange extents = null;
    if (info.getType() == 5) {
      PAN_CtlRange coords = info.getCoordinates();
      PAN_CtlRange pageSize = getPageExtents();
      extents = new PAN_CtlRange();
      extents.min.x = pageSize.min.x;
      extents.max.x = pageSize.max.x;
      extents.min.y = coords.min.y + pageSize.min.y;
      extents.max.y = extents.min.y + pageSize.height();
    }
    else {
      if (options.getArea() == 1) {
        extents = getBaseBean().getController().getViewExtents();
        if (getCloneBean().is3dPage()) {
          // 3D view extents are stored with y reversed relative to print extents, so y is swapped
          // back.
          extents.swapY();
        }
      }
      else if (options.getArea() == 2) {
        extents = options.getSelectedArea();
      }
      else if (options.getArea() == 3) {
        // Stored source extents are mapped through the insertion scale and offset before use, and
        // y is swapped as for the other 3D ranges.
        Hashtable settings = info.getFilePrintSettings();
        if (settings != null) {
          PAN_CtlRange sourceExtents = (PAN_CtlRange) settings.get("sourceExtents");
          if (sourceExtents != null) {
            extents = new PAN_CtlRange(sourceExtents);
            extents.scale(info.getInsertion().scale);
            extents.translate(info.getInsertion().offset);
            extents.swapY();
          }
        }
      }
      if (extents == null) {
        if (info.getType() == 2 ||
            info.getType() == 1) {
          // 3D pages use the page controller's bounding box, transformed into world space and
          // centred on the camera's translation. Without a controller, the page's maximal extents
          // are centred on the default view position.
          if (getCloneBean().is3dPage()) {
            Vue3DController pageController = getPage3DController(getCloneBean().getPage());
            if (pageController != null) {
              HMatrix matrix = new HMatrix();
              VueEntity entity = pageController.getVueEntity();
              HMatrix transform = entity.
                  getEntityTransform().getCompleteTransform(matrix);
              PAN_CtlRange tempExtents = entity.getEntityInfo().getBoundingBox(extents);
              tempExtents = tempExtents.getMaxExtents(tempExtents);
              extents = Vue3DUtil.transform(transform, tempExtents, null, tempExtents);
              extents.moveTo(pageController.
                             getCamera().
                             getViewTransform(transform).
                             getTranslation(null));
            }
            else {
              extents = getCloneBean().getPageSizeEx().getMaxExtents();
              extents.moveTo(getDefaultViewMatrix().getTranslation(null));
            }
            extents.swapY();
          }
          else {
            extents = getCloneBean().getController().getPageSizeEx();
          }
        }
        else {
          extents = info.getPageSize();
        }
        // Get the matching extents from the markup Bean  if any
        boolean layoutFitted = false;
        // Markup extents on the current page widen the range so that annotations outside the
        // drawing are printed.
        if (getBaseBean().isMarkupModeEnabled()) {
          double w = extents.width();
          double h = extents.height();
          PAN_CtlRange content = getBaseBean().getMarkupBean().getWorldExtents(getCloneBean().getPage());
          if (content != null) {
            if (getCloneBean().is3dPage()) {
              // The z range is saved before the 2D markup extents are added, so that the added
              // range does not alter the depth.
              double minZ = extents.getMinZ();
              double maxZ = extents.getMaxZ();
              extents.swapY();
              extents.add(content);
              extents.swapY();
              extents.min.z = minZ;
              extents.max.z = maxZ;
            }
            else {
              layoutFitted = fitToMarkup(getBaseBean(), extents, getCloneBean().getPage());
            }
            // Adding markup can turn a reversed axis around. For example, a width of -10 that
            // becomes 12 gives a negative product, so x is swapped back to keep the original
            // direction.
            if (w * extents.width() < 0) {
              extents.swapX();
            }
            if (h * extents.height() < 0) {
              extents.swapY();
            }
          }
        }
        // only do this if it was not already taken care of in the fitToMarkup
        if (!layoutFitted) {
          // File type 2 is rotated with y flipped, then y is restored, so that the turn runs in
          // the same direction as for other types.
          if (info.getType() == 2) {
            extents.swapY();
            extents.rotate(extents.center(), getCloneBean().getRotate());
            extents.swapY();
          }
          else {
            extents.rotate(extents.center(), getCloneBean().getRotate());
          }
        }

      }
    }
    return extents;
  }

  /**
   * Compute fit of markup and layout in terms of PAN_CtlRange scaled
   * using viewport transform defining inside viewBean viewport rect to page screen mapping.
   * Markup pixel values are converted to page coordinates.
   * @param viewBean
   * @param pageRange range to extend by the markup extents
   * @param page page of the markup
   * @return false if the markup has no extents on the page
   */
  private boolean fitToMarkup(VueBean viewBean, PAN_CtlRange pageRange, int page) {
    PAN_CtlRange layoutRange = new PAN_CtlRange(pageRange);
    Rectangle clientBounds = viewBean.getClientRectEx();
    PAN_CtlRange transformedRange = new PAN_CtlRange(layoutRange);
    ViewportTransform viewportTransform = new ViewportTransform();
    // The clip range takes the client rectangle's width to height ratio, so the mapping does not
    // distort the layout.
    transformedRange.setRatio((double) clientBounds.width / clientBounds.height);
    viewportTransform.assignClipRange(transformedRange);
    viewportTransform.setPageSize(layoutRange);
    viewportTransform.setViewRange(clientBounds);
    viewportTransform.setRotation(viewBean.getRotate());
    viewportTransform.setFlip(viewBean.getFlip());
    PAN_CtlRange pageBnd = new PAN_CtlRange(layoutRange);
    viewportTransform.deviceToPage(pageBnd);
    PAN_Rectangle extentsBnds = new PAN_Rectangle(pageBnd);
    if (getCloneBean().getFileInfo().getType() != 5) {
      MarkupBean markupBean = viewBean.getMarkupBean();
      if (markupBean != null) {
        PAN_CtlRange mrange;
        mrange = markupBean.getWorldExtents(page);
        // Without markup on the page, pageRange is left untouched and the caller applies its own
        // rotation.
        if (mrange == null) {
          return false;
        }
        ViewportTransform vptPage = new ViewportTransform(viewportTransform);
        vptPage.setFlip(markupBean.getFlip());
        vptPage.setRotationAngle(markupBean.getRotationAngle());
        vptPage.deviceToPage(mrange);
        extentsBnds.add(new PAN_Rectangle(mrange));
      }
    }
    pageBnd.setRange(extentsBnds);
    // The joined range already includes the rotation, so the return mapping must not rotate or
    // flip it again.
    viewportTransform.setRotationAngle(0.0);
    viewportTransform.setFlip(0);
    viewportTransform.pageToDevice(pageBnd);
    // A negative product means an axis ran the other way from the layout, so it is swapped back.
    if (pageBnd.width() * layoutRange.width() < 0) {
      pageBnd.swapX();
    }
    if (pageBnd.height() * layoutRange.height() < 0) {
      pageBnd.swapY();
    }
    pageRange.setRange(pageBnd);
    return true;
  }

  protected PAN_CtlRange computeTileRange(PrintOptions options, int tileIndex, PAN_CtlRange extents,
                                          Rectangle tile) {
    return computeTile(options, tileIndex, extents, tile, false);
  }

  /**
   * Computes the source range of a tile and fits the tile rectangle to it.
   * When translateStub is set, the offset is always applied to the tile rectangle.
   */
  private PAN_CtlRange computeTile(PrintOptions options, int tileIndex, PAN_CtlRange extents,
                                   Rectangle tile, boolean translateStub) {
    PAN_CtlFileInfo info = getCloneBean().getFileInfo();
    PAN_CtlRange clip = new PAN_CtlRange(extents);
    int tileYIndex = 0;
    int tileXIndex = 0;
    int columns = 1;
    int rows = 1;
    // tileSize starts in device units and is converted into print units with the unit code mapped
    // from the options' units.
    PAN_CtlPoint tileSize = new PAN_CtlPoint(tile.width, tile.height);
    // The original tile bounds are kept so that the offset shift below can be clamped back inside
    // them.
    int markupXMin = tile.x;
    int markupXMax = tile.x + tile.width;
    int markupYMin = tile.y;
    int markupYMax = tile.y + tile.height;
    Util.convertPhysPoint(tileSize, getResolution(), 0,
                          options.getUnits() == 0 ? 0
                          : options.getUnits() == 2 ? 2 : options.getUnits() == 3 ? 4 : 1);

    double adjustedHeight = extents.getHeight();
    double adjustedWidth = extents.getWidth();
    double secureWidth = tileSize.x;
    double secureHeight = tileSize.y;
    double scale = 1.0;
    double yFactor = 1.0;
    // For file type 2 tiles advance along y in the negative direction, so every y step and
    // comparison is multiplied by yFactor.
    if (info.getType() == 2) {
      yFactor = -1;
    }
    PAN_CtlPoint offset = new PAN_CtlPoint();
    // Scale mode: one source unit covers factor2 / factor1 print units. For example, with factors
    // 1 and 2 the scale is 2, so a tile of 8 by 10 units covers 4 by 5 source units. A drawing 10
    // by 12 needs ceil(10/4) = 3 columns and ceil(12/5) = 3 rows, and tile index 4 is column 1,
    // row 1.
    if (options.getScaling() == 1) {
      int columns2col;
      int rows2col;
      try {
        scale = options.getFactor2() / options.getFactor1();
        // A ratio above 1000 is treated as unusable and printing falls back to 1:1.
        if (scale > 1000) {
          scale = 1; // bad scale value returning invalid factor
        }
        adjustedHeight *= scale;
        adjustedWidth *= scale;
        tileSize.x /= scale;
        tileSize.y /= scale;
        columns2col = (int)Math.ceil(Math.abs(extents.width() / tileSize.x));
        rows2col = (int)Math.ceil(Math.abs(extents.height() / tileSize.y));
      }
      catch (Exception e) {
        scale = 1;
        rows2col = 1;
        columns2col = 1;
      }
      tileXIndex = tileIndex % columns2col;
      tileYIndex = tileIndex / columns2col;
      double secure2colWidth = tileSize.x * columns2col * scale;
      double secure2colHeight = tileSize.y * rows2col * scale;
      // When one tile is forced but more are needed, the clip becomes a single tile-sized window.
      // Its position comes from applyOffset over the overflow (drawing size minus tile size), and
      // the sign is reversed for any offset type other than custom.
      if (columns2col * rows2col > 1 && options.isLimitedToOneTile()) {
        offset = applyOffset(options, new PAN_CtlPoint(adjustedWidth / scale - tileSize.x,
                                                        adjustedHeight / scale - tileSize.y));
        if (options.getOffsetType() != 0) {
          offset.scale(-1.0);
        }
        clip.min.x = extents.min.x - offset.x;
        clip.min.y = extents.min.y - yFactor * offset.y;
        clip.max.x = clip.min.x + tileSize.x;
        clip.max.y = clip.min.y + yFactor * tileSize.y;
        // The tile-bounds query gets the full scaled drawing size at the offset position instead
        // of the clipped window, and returns early.
        if (translateStub) {
          offset.scale(getResolution() * scale);
          tile.setBounds((int) Math.rint(tile.x + offset.x),
                         (int) Math.rint(tile.y + offset.y),
                         (int) Math.rint(adjustedWidth * getResolution()),
                         (int) Math.rint(adjustedHeight * getResolution()));
          return clip;
        }
      }
      else {
        // The offset is the unused part of the tile grid. For example, 3 columns of 4 source units
        // at scale 2 cover 24 units over a drawing 20 units wide, so 2 source units are left, and
        // centring (offset type 5) shifts by 1.
        offset.setPoint((secure2colWidth - adjustedWidth) / scale, (secure2colHeight -
                        adjustedHeight) / scale);
        offset = applyOffset(options, offset);
        clip.min.x = extents.min.x + (tileXIndex * tileSize.x);
        clip.min.y = extents.min.y + tileYIndex * yFactor * tileSize.y;
        clip.max.x = clip.min.x + tileSize.x;
        clip.max.y = clip.min.y + yFactor * tileSize.y;
        // The tile-bounds query with a custom offset leaves the clip unshifted, because the offset
        // is applied to the tile rectangle instead.
        if (!translateStub || options.getOffsetType() != 0) {
          clip.min.x -= offset.x;
          clip.max.x -= offset.x;
          clip.min.y -= (yFactor * offset.y);
          clip.max.y -= (yFactor * offset.y);
        }
      }

      // shrink the tile where the clip passes the extents
      if (clip.max.x > extents.max.x) {
        double xpenfree = (extents.max.x - clip.min.x) / clip.width();
        if (xpenfree < 0) {
          tile.width = 0;
        }
        else {
          tile.width = (int) (tile.width * Math.abs(xpenfree));
        }
        clip.max.x = extents.max.x;
      }
      if (clip.min.x < extents.min.x) {
        double freeScale = (clip.max.x - extents.min.x) / clip.width();
        tile.width = (int) (tile.width * Math.abs(freeScale));
        clip.min.x = extents.min.x;
      }
      // The y tests use yFactor so that the same edge checks work for both directions of y.
      if (yFactor * clip.max.y > yFactor * extents.max.y) {
        double yPenFree = (extents.max.y - clip.min.y) / clip.height();
        tile.height = (int) (tile.height * Math.abs(yPenFree));
        clip.max.y = extents.max.y;
      }
      if (yFactor * clip.min.y < yFactor * extents.min.y) {
        double yPenFree = (clip.max.y - extents.min.y) / clip.height();
        tile.height = (int) (tile.height * Math.abs(yPenFree));
        clip.min.y = extents.min.y;
      }
    }
    else if (options.getScaling() == 0) {
      try {
        if (secureWidth / secureHeight
            > Math.abs(clip.width() / clip.height())) {
          // bounded by height
          Messages.debugMsg("Fit drawing to page bounded by height");
          offset.setPoint(secureWidth - adjustedWidth * (secureHeight /
              adjustedHeight), 0);
        }
        else {
          // bounded by width
          Messages.debugMsg("Fit drawing to page bounded by width");
          offset.setPoint(0, secureHeight - adjustedHeight * (secureWidth /
              adjustedWidth));
        }
        offset = applyOffset(options, offset);
        // A custom offset type in fit mode places the drawing with no shift.
        if (options.getOffsetType() == 0) {
          offset.setPoint(0, 0, 0); // force translate to zero
        }
      }
      catch (Exception e) {
      }
    }
    Messages.debugMsg("Offset tile " + tileIndex + " by " + offset);

    // Only the first column and the first row carry the offset, converted to device units by scale
    // and resolution; the rectangle is then clamped back inside the original tile bounds.
    if (tileXIndex == 0 || translateStub) {
      tile.translate( (int)Math.rint(scale * offset.x * getResolution()), 0);
      if (!translateStub) {
        if (tile.x < markupXMin) {
          tile.x = markupXMin;
        }
        else if (tile.x + tile.width > markupXMax) {
          tile.width = markupXMax - tile.x;
        }
      }
    }
    if (tileYIndex == 0 || translateStub) {
      tile.translate(0,
                     (int)Math.rint(scale * offset.y * getResolution()));
      if (!translateStub) {
        if (tile.y < markupYMin) {
          tile.y = markupYMin;
        }
        else if (tile.y + tile.height > markupYMax) {
          tile.height = markupYMax - tile.y;
        }
      }
    }
    // Shrinks one side so that the tile's aspect ratio equals the clip's, which prevents
    // distortion. For example, a 600 by 800 tile showing a 20 by 10 clip is bounded by width and
    // becomes 600 by 300.
    double realRemainingWidth = tile.width;
    double realRemainingHeight = tile.height;
    double realSecuredWidth = Math.abs(clip.width());
    double realSecuredHeight = Math.abs(clip.height());
    try {
      if (realRemainingWidth / realRemainingHeight >
          realSecuredWidth / realSecuredHeight) {
        // Bounded by height
        tile.width = (int) (realSecuredWidth / realSecuredHeight *
                            realRemainingHeight);
      }
      else {
        // Bounded by width
        tile.height = (int) (realSecuredHeight / realSecuredWidth *
                             realRemainingWidth);
      }
    }
    catch (Exception e) {
    }

    Messages.debugMsg("Extents for tile " + tileIndex + " = " + clip);
    Messages.debugMsg("Rendering Rectangle = " + tile);
    return clip;
  }

  /**
   * Returns the bounding rectangle used during printing
   * @param cprops PrintProperties to use
   * @param tileIndex tile or page index
   * @return PAN_Rectangle top-left, width and height in inches
   */
  public PAN_Rectangle getTileBounds(PrintProperties cprops, int tileIndex) {
    printProperties = new PrintProperties(cprops);
    PrintOptions options = new PrintOptions(cprops.getOptions());
    printProperties.setOptions(options);
    try {
      configurePrinter(printProperties);
    }
    catch (InstantiationException e) {
    }
    PAN_CtlRange printRange = getPrintExtents(options);
    Messages.debugMsg(50, "extents = " + printRange);
    Rectangle printableArea = getPrintableArea();
    Rect intTile = toRect(printableArea);
    Rectangle tile = new Rectangle(printableArea);
    applyHeaderMargins(printProperties, intTile, tile);
    applyScaling(options);
    Rectangle region = new Rectangle(tile);
    computeTile(options, tileIndex, printRange, region,
                options.isLimitedToOneTile() || options.getOffsetType() == 0);
    PAN_Rectangle result = new PAN_Rectangle(region);
    double resolution = getResolution();
    result.scale(1.0 / resolution);
    return result;
  }

  /**
   * Returns the tile dimensions of each page to print
   * @param cprops <code>PrintProperties</code> to use
   * @return Hashtable of page numbers and tile dimensions keys:Integer() - values:Dimension()
   */
  public Hashtable getPageDimensions(PrintProperties cprops) {
    if (isCompareMode()) {
      return getCompareDimensions(cprops);
    }
    PrintProperties printProperties = new PrintProperties(cprops);
    PrintOptions options = printProperties.getOptions();
    normalizePages(options);
    int from = options.getFromPage();
    int to = options.getToPage();
    Hashtable result = new Hashtable();
    int totalPages = getCloneBean().getPagesNumber();
    Dimension tileDimension;
    for (int pageNumber = from; pageNumber <= to; pageNumber++) {
      if (totalPages < 0) {
        totalPages = getCloneBean().getPagesNumber();
      }
      if (totalPages > 0 && pageNumber > totalPages) {
        break;
      }
      if (totalPages > 0 && options.getScaling() == 0) {
        tileDimension = new Dimension(1, 1);
      }
      else {
        if (getCloneBean().getPage() != pageNumber) {
          getCloneBean().setPage(pageNumber);
        }
        tileDimension = getTileDimension(cprops);
        if (tileDimension.width * tileDimension.height > MAX_TILES) {
          tileDimension.width = 1;
          tileDimension.height = 1;
        }
      }
      result.put(new Integer(pageNumber), tileDimension);
    }
    return result;
  }

  /**
   * Returns the number of tiles of the current page for the specified properties
   * @param cprops <code>PrintProperties</code> to use
   * @return Dimension of tile columns and rows
   */
  public Dimension getTileDimension(PrintProperties cprops) {
    printProperties = new PrintProperties(cprops);
    PrintOptions options = new PrintOptions(cprops.getOptions());
    printProperties.setOptions(options);
    try {
      configurePrinter(printProperties);
    }
    catch (InstantiationException e) {
    }
    Rectangle printableArea = getPrintableArea();
    Rect intTile = toRect(printableArea);
    Rectangle region = new Rectangle(printableArea);
    applyHeaderMargins(printProperties, intTile, region);
    applyScaling(options);
    return getTileCounts(options, region);
  }

  /**
   * Places the free space given in offset according to the offset type. 1 uses none, 2 and 3 half
   * and all of x, 4 and 7 half and all of y, 5 centres, 6 takes all x with half y, 8 half x with
   * all y, 9 both. For example, free space (4, 6) with type 5 becomes (2, 3). Type 0 uses the
   * custom offset, divided by the scale in scale mode, and without one falls through to type 1.
   * Other values keep offset unchanged.
   */
  private PAN_CtlPoint applyOffset(PrintOptions options, PAN_CtlPoint offset) {
    switch (options.getOffsetType()) {
      case 0:
        if (options.getCustomOffset() != null) {
          offset.setPoint(options.getCustomOffset());
          if (options.getScaling() == 1) {
            double scale = (options.getFactor2() / options.
                            getFactor1());
            offset.scale(1 / scale);
          }
          break;
        }
      case 1:
        offset.setPoint(0, 0);
        break;
      case 2:
        offset.setPoint(offset.x / 2, 0);
        break;
      case 3:
        offset.setPoint(offset.x, 0);
        break;
      case 4:
        offset.setPoint(0, offset.y / 2);
        break;
      case 5:
        offset.setPoint(offset.x / 2, offset.y / 2);
        break;
      case 6:
        offset.setPoint(offset.x, offset.y / 2);
        break;
      case 7:
        offset.setPoint(0, offset.y);
        break;
      case 8:
        offset.setPoint(offset.x / 2, offset.y);
        break;
      case 9:
        offset.setPoint(offset.x, offset.y);
        break;
    }
    return offset;

  }

  /**
   * Renders one tile of the clone. It computes the source range of the tile, fills render options
   * with pen, colours, page, source and device destination, and adds the spreadsheet header modes.
   * It then clips the graphics just around the tile, renders the clone and draws markup on top.
   */
  private void renderTile(CGraphics2D g, PrintOptions options, int tileIndex, Rectangle tile,
                          double[] pen) {
    PAN_CtlFileInfo info = getCloneBean().getFileInfo();
    PAN_CtlRange printRange = getPrintExtents(options);
    Messages.debugMsg(50, "extents = " + printRange);
    Rectangle tileBounds = new Rectangle(tile);
    // The tile rectangle is copied because computeTileRange shrinks and moves it.
    PAN_CtlRange renderRange = computeTileRange(options, tileIndex, printRange, tileBounds);
    RenderOptions renderOptions = getCloneBean().getRenderOptions();
    renderOptions.setPen(pen);
    renderOptions.setBackground(0xffffff); // white background
    // Forcing to black sets foreground 0 and turns on its mode; otherwise that mode is turned off
    // explicitly, since the clone's render options are reused between tiles.
    if (options.isForceToBlack()) {
      renderOptions.setForeground(0);
      renderOptions.enableMode(256);
    }
    else {
      renderOptions.disableMode(256);
    }
    renderOptions.enableMode(2097152);
    renderOptions.setNoPageBorder(true);
    // Large destinations pass a fraction to the renderer. For example, 1200 by 1600 = 1,920,000
    // units divided by 480,000 gives 4; areas below 960,000 units leave it unset.
    long fraction = tileBounds.width * tileBounds.height / 480000;
    if (fraction > 1) {
      renderOptions.setFraction( (int) fraction);
    }
    renderOptions.setPage(getCloneBean().getPage());
    renderOptions.setSource(renderRange);
    // The destination is mapped through the graphics scale and offset, so the renderer receives
    // device coordinates even when paintTile has scaled the graphics for a preview.
    if (g != null) {
      Transform2D transform = g.getTransform();
      PAN_CtlPoint scale = transform.getScale();
      tileBounds.x = (int) (tileBounds.x * scale.x);
      tileBounds.y = (int) (tileBounds.y * scale.y);
      tileBounds.width = (int) (tileBounds.width * scale.x);
      tileBounds.height = (int) (tileBounds.height * scale.y);
      PAN_CtlPoint offset = transform.getOffset();
      tileBounds.y += offset.y;
      tileBounds.x += offset.x;
    }
    renderOptions.setDestination(tileBounds);

    RenderOptions renderOption2 = setupRenderOptions(renderOptions);
    int type = info.getType();
    // For file types 4, 3 and 6 the row and column header options set mode bits that suppress
    // those headers when they are not wanted.
    if (type == 4 ||
        type == 3 ||
        type == 6) {
      // Text suppresion
      int modes = renderOption2.getModes();
      if (!options.printSSRowHeaders()) {
        modes |= 0x2000;
      }
      if (!options.printSSColHeaders()) {
        modes |= 0x4000;
      }
      renderOption2.setModes(modes);
    }

    try {
      // Threaded rendering is switched off for the print, and markup is drawn right after the
      // render call.
      renderOption2.setThreaded(false);
      PAN_Shape clip = null;
      Graphics clientGraphics = null;
      if (g != null) {
        clip = g.getClip();
        // The clip extends one unit beyond the tile on each side and is mapped back through the
        // inverse transform into user space, where the graphics clip is expressed.
        PAN_Rectangle clipRect = new PAN_Rectangle(tileBounds.x - 1, tileBounds.y - 1,
                                                   tileBounds.width + 2, tileBounds.height + 2);
        PAN_CtlPolygon clipPolygon = clipRect.to2DPolygon(null);
        Transform2D inverse = new Transform2D();
        g.getTransform().inverse(inverse);
        g.setClip(inverse.transform(clipPolygon, clipPolygon).getBounds(clipRect));
        clientGraphics = g.getGraphics();
      }
      // The clone's own view state is handed to the renderer.
      renderOption2.setViewState(getCloneBean().getViewer().getViewState());
      getCloneBean().renderOntoGraphics(clientGraphics, renderOption2);
      drawMarkup(g, renderOption2);
      // The previous clip is restored only when the graphics existed and were clipped.
      if (clientGraphics != null) {
        g.setClip(clip);
      }
    }
    catch (InterruptedException e) {
      Messages.msg("Rendering interrupted", e);
    }

  }

  /**
   * Apply additional options to prevent subclasses from having to override rendering methods.
   * Marks the options as printing and scales the pen widths by the resolution.
   * @param renderOptions
   * @return the altered options
   */
  protected RenderOptions setupRenderOptions(RenderOptions renderOptions) {
    renderOptions.setPrinting(true);
    int dpi = getResolution();
    double[] pen = renderOptions.getPen();
    if (pen != null) {
      double[] virtualPen = new double[pen.length];
      for (int i = 0; i < pen.length; i++) {
        virtualPen[i] = pen[i] * dpi;
      }
      renderOptions.setPen(virtualPen);
    }
    return renderOptions;
  }

  /**
   * Default reports no multi-tile support; buildTileProperties ignores the result.
   */
  protected boolean supportsMultiTile(int orientation) {
    return false;
  }

  /** Sets the markupBean LineWidthFactor property, which scales the markup pen. */
  protected void setLineWidthFactor(MarkupBean markupBean, double newValue) {
    // Boxed into a Double because getLineWidthFactor reads the property back with that type.
    markupBean.setProperty("LineWidthFactor", new Double(newValue));
  }

  /** @return lineWidthFactor, or 1.0 if not set */
  protected double getLineWidthFactor(MarkupBean markupBean) {
    Double val = (Double) markupBean.getProperty("LineWidthFactor");
    return val != null ? val.doubleValue() : 1.0;
  }

  /**
   * Draws the clone's markup over a rendered tile, only when markup mode is on, markup is visible
   * and the base bean's markup has extents on the clone's page. It works on a copy of the render
   * options. On 3D pages markup is placed through the projection from createProjection, shifted by
   * the difference between view centres according to the print area. Otherwise it uses a viewport
   * transform with the markup's rotation and flip.
   */
  protected void drawMarkup(CGraphics2D g, RenderOptions renderOptions) {
    if (getBaseBean().isMarkupModeEnabled() && getBaseBean().isMarkupVisible()) {
      MarkupBean markupBean = getCloneBean().getMarkupBean();
      if (markupBean != null) {
        if (getBaseBean().getMarkupBean()
            .getWorldExtents(getCloneBean().getPage()) == null) {
          return;
        }
        RenderOptions markupOptions = new RenderOptions(renderOptions);
        PAN_CtlRange clip = markupOptions.getSource();
        Rectangle region = markupOptions.getDestination().toRectangle();
        Transform2D viewTransform = null;
        if (getCloneBean().is3dPage()) {
          markupBean.setPageTransform(createProjection(region, clip));
          clip.swapY();
          // The shift depends on the same print area code that getPrintExtents used to pick the
          // range.
          PrintOptions pov = getPrintProperties().getOptions();
          PAN_CtlPoint layersCenter = getBaseBean().
              getController().getViewExtents().center();
          if (pov.getArea() == 1) {
            clip.offset(layersCenter.
                        offset(getBaseBean().getViewExtents().center()));
            markupOptions.setSource(clip);
          }
          else if (pov.getArea() == 2) {
            clip.offset(layersCenter.offset(pov.getSelectedArea().center()));
            markupOptions.setSource(clip);
          }
          else if (pov.getArea() == 3) {
            PAN_CtlFileInfo info = getCloneBean().getFileInfo();
            Hashtable settings = info.getFilePrintSettings();
            if (settings != null) {
              PAN_CtlRange sourceExtents = (PAN_CtlRange) settings.get("sourceExtents");
              if (sourceExtents != null) {
                PAN_CtlRange tempExtents = new PAN_CtlRange(sourceExtents);
                tempExtents.scale(info.getInsertion().scale);
                tempExtents.translate(info.getInsertion().offset);
                tempExtents.swapY();
                clip.offset(layersCenter.offset(tempExtents.center()));
                markupOptions.setSource(clip);
              }
            }
          }
        }
        else {
          // File type 5 always draws the markup of page 1.
          if (getBaseBean().getFileType() == 5) {
            // render the first page of the layout
            markupOptions.setPage(1);
          }
          markupOptions.setRotate(markupBean.getRotationAngle());
          markupOptions.setFlip(markupBean.getFlip());
          viewTransform = ViewportTransform.computeTransform(markupOptions);
        }
        markupBean.setViewExtents(clip);
        markupBean.setDeviceExtents(region);
        getCloneBean().setBackground(Color.white);
        markupBean.getGraphicsSource().setBackground(Color.white);
        // set the image creator for painting and restore it afterwards
        Component imageCreator = markupBean.getImageCreator();
        markupBean.setImageCreator(frame.getOwnerFrame());
        try {
             // scale the line width by the graphics transform while painting
             double lineWidthFactor = getLineWidthFactor(markupBean);
             // The line width factor is set to the average of the graphics x and y scales. For
             // example, scales 2 and 4 give 3, so markup lines thicken with a scaled preview. The
             // previous factor is put back after painting.
             PAN_CtlPoint scale = g.getTransform().getScale();
             setLineWidthFactor(markupBean, (scale.x + scale.y) *0.5);
             markupBean.paint(g.getGraphics(), viewTransform,
                              markupOptions.getPage());
             // restore lineWidthFactor
             setLineWidthFactor(markupBean, lineWidthFactor);
        }
        finally {
          markupBean.setImageCreator(imageCreator);
        }
      }
    }
  }

  /**
   * Expands the header tokens of a text for the current page
   * @param text <code>String</code> to expand
   * @param headerLocation int parameter to substitute for %F
   * @return <code>String</code> with expanded tokens
   */
  protected String formatHeaderText(String text, int headerLocation) {
    if (text == null) {
      return null;
    }
    text = expandHeaderText(text, headerLocation);
    return Watermark.expandTextForPage(text,
                                       isCompare3D() ? getCompareCloneBean() : getCloneBean(),
                                       pageProperties, tileCount, tileIndex);
  }

  /** Replaces %F with the header of the file print settings at the same location */
  private String expandHeaderText(String text, int headerLocation) {
    // Replaces each %F with the header text at the same location in the file's own print settings,
    // or with an empty string when the file has none. For example, "Rev %F" with a file top-left
    // header "A" becomes "Rev A". Other characters, including '%' before any other letter, are
    // copied unchanged.
    if (text == null) {
      return text;
    }
    Hashtable filePrintSettings = getBaseBean().getFileInfo().
        getFilePrintSettings();
    PrintHeaders headers = null;
    if (filePrintSettings != null) {
      headers = (new PrintProperties(filePrintSettings)).getHeaders();
    }
    String fileHeader = "";
    switch (headerLocation) {
      case HEADER_NONE:
        fileHeader = "";
        break;
      case HEADER_TOP_LEFT:
        fileHeader = headers != null ? headers.getTopLeftText() : "";
        break;
      case HEADER_TOP_CENTER:
        fileHeader = headers != null ? headers.getTopCenterText() : "";
        break;
      case HEADER_TOP_RIGHT:
        fileHeader = headers != null ? headers.getTopRightText() : "";
        break;
      case HEADER_BOTTOM_LEFT:
        fileHeader = headers != null ? headers.getBottomLeftText() : "";
        break;
      case HEADER_BOTTOM_CENTER:
        fileHeader = headers != null ? headers.getBottomCenterText() : "";
        break;
      case HEADER_BOTTOM_RIGHT:
        fileHeader = headers != null ? headers.getBottomRightText() : "";
        break;
    }
    if (fileHeader == null) {
      fileHeader = "";
    }
    String newText = "";
    int i = 0;
    while (i < text.length()) {
      char key = text.charAt(i++);
      // The last character is copied without a lookahead, so a trailing '%' stays in the text.
      if (i < text.length()) {
        switch (key) {
          case '%':
            switch (text.charAt(i)) {
              case 'F':
                newText += fileHeader;
                i++;
                continue;
              default:
                break;
            }
          default:
            break;
        }
      }
      newText += key;
    }
    return newText;
  }

  /**
   * Total tiles is columns times rows.
   */
  protected int countTiles(PrintOptions options, Rectangle tile) {
    Dimension tileCount = getTileCounts(options, tile);
    return tileCount.width * tileCount.height;
  }

  /**
   * Forced single tiles and fit scaling count as 1x1. Scale mode divides the extents by the tile
   * size in source units, using the same unit mapping and ratio as computeTile, so both agree on
   * the grid. A failure is logged and treated as 1x1. Any other scaling value also gives 1x1,
   * because applyScaling has converted document scaling beforehand.
   */
  protected Dimension getTileCounts(PrintOptions options, Rectangle tile) {
    if (options.isLimitedToOneTile()) {
      return new Dimension(1, 1);
    }
    PAN_CtlRange clip = getPrintExtents(options);
    switch (options.getScaling()) {
      case 0:
        return new Dimension(1, 1);
      case 1: {
        double factor = 1.0;
        try {
          double scale = options.getFactor2() / options.getFactor1();
          PAN_CtlPoint tileSize = new PAN_CtlPoint(tile.width, tile.height);
          Util.convertPhysPoint(tileSize, getResolution(), 0,
                                options.getUnits() == 0 ? 0
                                : options.getUnits() == 2 ? 2 : options.getUnits() == 3 ? 4 : 1);
          tileSize.x = tileSize.x / scale;
          tileSize.y = tileSize.y / scale;
          int tileCountX = (int) Math.ceil(Math.abs(clip.width()) / tileSize.x);
          int tileCountY = (int) Math.ceil(Math.abs(clip.height()) / tileSize.y);
          return new Dimension(tileCountX, tileCountY);
        }
        catch (Exception e) {
          Messages.debugMsg("Failed to get tile count", e);
          return new Dimension(1, 1);
        }
      }
      default:
        return new Dimension(1, 1);
    }
  }

  /** File types that can be scaled by the document scale */
  private static boolean hasPrintableType(PAN_CtlFileInfo info) {
    switch (info.getType()) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 6:
        return true;
      default:
        return false;
    }
  }

  /**
   * Orientation 2 means automatic and is resolved from the shape of the print extents; other
   * values pass through.
   */
  protected int getEffectiveOrientation(PrintOptions options) {
    int result = options.getOrientation();
    if (options.getOrientation() == 2) {
      result = getAutoOrientation(options);
    }
    return result;
  }

  /**
   * Get auto orientation for this page
   * @param options PrintOptions to optimize
   * @return 1 if the print extents are wider than high, else 0
   */
  public int getAutoOrientation(PrintOptions options) {
    PAN_CtlRange extents = null;
    try {
      extents = getPrintExtents(options);
    }
    catch (Exception e) {
    }
    // Missing extents, or extents at least as high as wide, give portrait (0).
    if (extents == null || Math.abs(extents.height()) >= Math.abs(extents.width())) {
      return 0;
    }
    return 1;
  }

  /**
   * Resolves the page mode to a concrete range and writes it back into options. Mode 0 takes all
   * pages, 1 the base bean's current page (falling back to the insertion page, then page 1), 2 the
   * given range, and anything else page 1. An unknown page count uses 0x1fff as the ceiling. For
   * example, range 3 to 20 on a 12-page document becomes 3 to 12. A start above the end leaves the
   * print loops empty.
   */
  void normalizePages(PrintOptions options) {
    int to;
    int from;
    int totalPages = getBaseBean().getPagesNumber() > 0 ?
        getBaseBean().getPagesNumber() : 0x1fff;
    switch (options.getPages()) {
      case 0:
        from = 1;
        to = totalPages;
        break;
      case 1: {
        int currentPage = getBaseBean().getPage();
        if (currentPage <= 0) {
          currentPage = getBaseBean().getFileInfo().getInsertion().page;
        }
        from = to = currentPage > 0 ? currentPage : 1;
        break;
      }
      case 2:
        from = options.getFromPage();
        to = options.getToPage();
        break;
      default:
        from = to = 1;
        break;
    }
    if (to > totalPages) {
      to = totalPages;
    }
    if (from < 1) {
      from = 1;
    }
    options.setFromPage(from);
    options.setToPage(to);
  }

  /**
   * Rewrites the scaling of options for the current file. Scale mode has factor1 adjusted for file
   * type 2 by its insertion scale and dots per inch. Document scaling (2) becomes scale mode with
   * units 1, factor2 = scale percent / 100 and a factor1 that depends on the file type; a
   * non-positive scale or an unsupported type falls back to fit. For example, scale 50 on type 1
   * at 300 dpi gives factor1 300 and factor2 0.5. Each call multiplies factor1 again for type 2,
   * so callers pass fresh copies.
   */
  public void applyScaling(PrintOptions options) {
    // The clone's file info is preferred, because the clone is on the page being printed.
    PAN_CtlFileInfo info = (getCloneBean() == null ? getBaseBean() : getCloneBean()).getFileInfo();
    // Insertion unit 0 counts dots, using the insertion's x dpi when above 1 and 1000 otherwise.
    double defaultDpi = info.getInsertion().dpi.x > 1 ? info.getInsertion().dpi.x : 1000;
    double unitsPerInch;
    switch (info.getInsertion().units) {
      case 0:
        unitsPerInch = defaultDpi;
        break;
      case 2:
        unitsPerInch = 25.4;
        break;
      case 4:
        unitsPerInch = 1440.0;
        break;
      case 5:
        unitsPerInch = 2.54;
        break;
      case 6:
        unitsPerInch = 0.254;
        break;
      case 7:
        unitsPerInch = 0.0254;
        break;
      case 8:
        unitsPerInch = 2.54e-05;
        break;
      case 9:
        unitsPerInch = 1 / 12.;
        break;
      case 10:
        unitsPerInch = 1 / 36.;
        break;
      case 11:
        unitsPerInch = 1.5782828282828283e-05;
        break;
      case 12:
        unitsPerInch = 1000.0;
        break;
      case 13:
        unitsPerInch = 10000.0;
        break;
      case 14:
        unitsPerInch = 25400.0;
        break;
      case 15:
        unitsPerInch = 1e6;
        break;
      default:
        unitsPerInch = 1;
        break;
    }
    double unitConversion = 1 / Util.getConversionFactor(options.getUnits(), 600);
    switch (options.getScaling()) {
      case 1: {
        double oldScale = options.getFactor1();
        // For type 2 the factor grows with the average absolute insertion scale, and for unit 0
        // also with the average dpi, so that source units are measured the same way as the
        // document's.
        if (info.getType() == 2) {
          if (info.getInsertion().scale.x != 0) {
            oldScale *= 0.5 * (Math.abs(info.getInsertion().scale.x) +
                               Math.abs(info.getInsertion().scale.y));
          }
          if (info.getInsertion().units == 0 &&
              info.getInsertion().dpi.x > 1 &&
              info.getInsertion().dpi.y > 1) {
            oldScale *= 0.5 * (info.getInsertion().dpi.x + info.getInsertion().dpi.y);
          }
        }
        options.setFactor1(oldScale);
        break;
      }
      case 2:
        if (hasPrintableType(info)) {
          double documentUnitScale = options.getScale() / 100;
          if (documentUnitScale > 0 && info.getType() == 2) {
            double documentScale = 1;
            if (info.getInsertion().scale.x != 0) {
              documentScale = 0.5 * (Math.abs(info.getInsertion().scale.x) +
                                     Math.abs(info.getInsertion().scale.y));
            }
            double factor1 = documentScale * unitsPerInch;
            double factor2 = documentUnitScale;
            options.setScaling(1);
            options.setUnits(1);
            options.setFactor1(factor1);
            options.setFactor2(factor2);
          }
          else if (documentUnitScale > 0 && info.getType() == 1) {
            // Type 1 uses the average insertion dpi, or 200 when the x dpi is 0 or 1.
            double documentDpi = 200;
            if (info.getInsertion().dpi.x != 0 && info.getInsertion().dpi.x != 1) {
              documentDpi = 0.5 * (Math.abs(info.getInsertion().dpi.x) +
                                   Math.abs(info.getInsertion().dpi.y));
            }
            double factor1 = documentDpi;
            double factor2 = documentUnitScale;
            options.setScaling(1);
            options.setUnits(1);
            options.setFactor1(factor1);
            options.setFactor2(factor2);
          }
          else if (documentUnitScale > 0) {
            double factor1 = 1440; // twips per inch
            double factor2 = documentUnitScale;
            options.setScaling(1);
            options.setUnits(1);
            options.setFactor1(factor1);
            options.setFactor2(factor2);
          }
          else {
            options.setScaling(0);
          }
        }
        else {
          options.setScaling(0);
        }
        break;
      default:
        break;
    }
  }

  /**
   * Applies the margins, then reserves room for header lines. The printable bottom is recorded
   * before the margins, so the bottom reservation is measured from the paper's usable edge. For
   * example, with a 100-unit top header and a tile starting at 60 after margins, the tile moves
   * down to 100 and loses 40 units of height. A margin already larger than the header reserves
   * nothing extra.
   */
  protected void applyHeaderMargins(PrintProperties printProperties, Rect printable,
                                    Rectangle tile) {
    int bottom = tile.y + tile.height;
    applyMargins(printProperties.getMargins(), printable, tile);
    PrintHeaders headers = printProperties.getHeaders();
    CFont headerFont = headers.getFont();
    int headerHeight;
    int topHeaderLines = getTopHeaderLines(headers);
    int bottomHeaderLines = getBottomHeaderLines(headers);
    // Create margins for the header
    if (topHeaderLines > 0) {
      headerHeight = (int) Math.rint(headerFont.getHeight() * topHeaderLines);
      headerHeight = headerHeight * getResolution() / POINTS_PER_INCH;
      if (tile.y < headerHeight) {
        tile.height = tile.height - (headerHeight - tile.y);
        tile.y = headerHeight;
      }
    }
    if (bottomHeaderLines > 0) {
      headerHeight = (int) Math.rint(headerFont.getHeight() * bottomHeaderLines);
      headerHeight = headerHeight * getResolution() / POINTS_PER_INCH;
      // The tile is trimmed only when its bottom plus the header height would pass the recorded
      // bottom.
      if (tile.y + tile.height + headerHeight > bottom) {
        tile.height = bottom - headerHeight - tile.y;
      }
    }
  }

  /**
   * Header lines are separated by "%r"; the tallest of the three top headers sets the line count,
   * and empty texts count 0.
   */
  private int getTopHeaderLines(PrintHeaders headers) {
    int result = 0;
    String lineSeparator = "%r";
    String text = headers.getTopLeftText();
    if (text != null && text.length() > 0) {
      String[] array = StringUtil.breakText(text, lineSeparator);
      result = Math.max(result, array.length);
    }
    text = headers.getTopCenterText();
    if (text != null && text.length() > 0) {
      String[] array = StringUtil.breakText(text, lineSeparator);
      result = Math.max(result, array.length);
    }
    text = headers.getTopRightText();
    if (text != null && text.length() > 0) {
      String[] array = StringUtil.breakText(text, lineSeparator);
      result = Math.max(result, array.length);
    }
    return result;
  }

  /**
   * Same count for the three bottom headers.
   */
  private int getBottomHeaderLines(PrintHeaders headers) {
    int result = 0;
    String lineSeparator = "%r";
    String text = headers.getBottomLeftText();
    if (text != null && text.length() > 0) {
      String[] array = StringUtil.breakText(text, lineSeparator);
      result = Math.max(result, array.length);
    }
    text = headers.getBottomCenterText();
    if (text != null && text.length() > 0) {
      String[] array = StringUtil.breakText(text, lineSeparator);
      result = Math.max(result, array.length);
    }
    text = headers.getBottomRightText();
    if (text != null && text.length() > 0) {
      String[] array = StringUtil.breakText(text, lineSeparator);
      result = Math.max(result, array.length);
    }
    return result;
  }

  /**
   * Cancels a print job.
   */
  public void cancel() {
    // Stops the page and tile loops at their next check. A pushed 3D state is undone at once, so
    // the viewer does not stay in the print camera.
    aborted = true;
    if (has3DState) {
      has3DState = false;
      getCloneBean().getController().restore3DState(null);
    }
    Messages.msg("Printing canceled ...");
  }

  /**
   * Eye on the diagonal (1,1,1) at six times the page radius. Scaling (d,d,d) by sqrt(1/3) gives
   * length d; for example, radius 10 gives d 60 and an eye near (34.64, 34.64, 34.64), looking at
   * the origin with z up. apply3DOptions uses the same camera when a page has no controller.
   */
  protected HMatrix getDefaultViewMatrix() {
    // Camera distance from the radius of the page extents
    double diag = 6 * getCloneBean().getPageSizeEx().getMaxExtents().getRadius();
    return lookAtMatrix(new PAN_CtlPoint(diag, diag, diag).scale(Math.sqrt(1 / 3.)),
                               new PAN_CtlPoint(),
                               new PAN_CtlPoint(0,0,1));
  }

  /**
   * Builds a view matrix looking from eye to center with the given up vector
   */
  protected HMatrix lookAtMatrix(PAN_CtlPoint eye, PAN_CtlPoint center, PAN_CtlPoint up) {
    // Forms the camera axes: f points from the centre back to the eye, s is up crossed with f, and
    // U completes the right-handed frame. Each row's translation is the axis dotted with -eye, so
    // the eye maps to the origin.
    PAN_CtlPoint negEye = new PAN_CtlPoint(eye).scale(-1);
    PAN_CtlPoint F = new PAN_CtlPoint(center).translate(negEye).normalize();
    PAN_CtlPoint f = new PAN_CtlPoint(F).scale(-1);
    PAN_CtlPoint s = new PAN_CtlPoint(up).cross(f).normalize();
    PAN_CtlPoint U = f.cross(s);
    return new HMatrix(new double[][] {
                      {s.x, s.y, s.z, s.dot(negEye)},
                      {U.x, U.y, U.z, U.dot(negEye)},
                      {f.x, f.y, f.z, f.dot(negEye)},
                      {0, 0, 0, 1}});
  }

  /**
   * Set default view matrix for non instanced print
   * @param matrix HMatrix transform to camera viewing direction
   */
  private void setViewMatrix(HMatrix matrix) {
    viewMatrix = matrix;
  }

  private HMatrix getViewMatrix() {
    return viewMatrix;
  }

  /**
   * Maps the extents onto the viewport: x scales from minX to the viewport's left edge, y is
   * reversed so that maxY lands on the top edge, and z is scaled by the padded depth. For example,
   * a viewport at x 100 and width 600 over extents 20 wide starting at 0 maps x 10 to 400. The
   * result is multiplied by viewMatrix and returned wrapped as a direct and inverse transform
   * pair.
   */
  protected TransformPair createProjection(Rectangle viewport, PAN_CtlRange extents) {
    // Without a matrix from apply3DOptions, the controller's current model view transform is used.
    if (viewMatrix == null) {
      viewMatrix = new HMatrix(getCloneBean().getController().get3DModelViewTransform());
    }
    // Near and far are padded by 1/200 of the depth, at least 1e-09, so geometry on the box faces
    // is not cut.
    double factor = Math.max(extents.getDepth() / (2 * 100), 1e-09);
    double near = extents.getMinZ() - factor; // Slight cover for tight File BBox
    double far = extents.getMaxZ() + factor; // Slight cover for tight File BBox
    double depth = (far - near);
    double w2vX = viewport.width / extents.getWidth();
    double bc = viewport.x - extents.getMinX() * w2vX;
    double w2vY = -viewport.height / extents.getHeight();
    double fc = viewport.y - extents.getMaxY() * w2vY;
    double w2vZ = -1 / depth;
    double ab = near * w2vZ;
    HMatrix m = new HMatrix(new double[] {w2vX, 0, 0, bc,
                                          0, w2vY, 0, fc,
                                          0, 0, w2vZ, ab,
                                          0, 0, 0, 1}).mult(viewMatrix);
    DirectTransform dT = new DirectTransform(this, m); // 2d to 3d direct
    InverseTransform inverseTransform = new InverseTransform(this, m);
    TransformedViewport transformPair = new
        TransformedViewport(this, dT, inverseTransform);
    return transformPair;
  }

  /**
   * Builds the 3D state for the clone's page and hands it to the controller. With a page
   * controller it copies camera, model transform, modifiers and enabled lights, recentres on the
   * bounding box for area 0, and sets has3DState. Without one it uses the default diagonal camera,
   * no lights and a single node modifier with the profile's render mode, and leaves has3DState
   * false. The view matrix is recomputed or cleared either way, which feeds createProjection.
   */
  protected void apply3DOptions(PrintOptions options) {
    Vue3DController c = getPage3DController(getCloneBean().getPage());
    PAN_CtlPoint point = new PAN_CtlPoint();
    PAN_CtlRange clip = new PAN_CtlRange();
    TreeModifier treeModifier = new TreeModifier();
    treeModifier.setPmiTextRenderingStyle(getProfile().getInteger("Options",
        "PmiTextRenderingStyle", 0));
    treeModifier.setPerspectiveMode(getProfile().getBoolean("SMView",
        "Perspective", false));
    if (c != null) {
      VueCamera camera = c.getCamera();
      HMatrix modelTransform = camera.getModelTransform(null);
      // Area 0 shifts the model so that the centre of its transformed bounding box sits at the
      // origin before the camera sees it.
      if (options.getArea() == 0) {
        HMatrix modelBBoxTransform = c.getVueEntity().getEntityTransform().getCompleteTransform(null);
        PAN_CtlRange bBox = c.getVueEntity().getEntityInfo().getBoundingBox(clip).getMaxExtents(clip);
        PAN_CtlPoint pageCenter = Vue3DUtil.transform(modelBBoxTransform, bBox, null, bBox).center(point);
        point = modelTransform.transform(pageCenter, pageCenter).scale(-1);
        modelBBoxTransform.loadIdentity();
        modelBBoxTransform.translate(point, true);
        modelTransform = modelBBoxTransform.mult(modelTransform);
      }
      // View times model transform, used later to project markup onto the printed 3D page.
      viewMatrix = camera.getViewTransform(null).mult(modelTransform, null);
      treeModifier.setModelTransform(modelTransform);
      treeModifier.setCameraPosition(camera.getCameraPosition(point));
      treeModifier.setCameraTargetPosition(camera.getCameraTargetPosition(point));
      treeModifier.setCameraUpDirection(camera.getCameraUpDirection(point));
      treeModifier.setNodeModifiers(c.getModifiers());
      applyLighting(c, treeModifier);
      has3DState = true;
    }
    else {
      HMatrix modelTransform = HMatrix.IDENTITY();
      if (options.getArea() == 0) {
        PAN_CtlPoint pageCenter = getCloneBean().getPageSizeEx().getMaxExtents().center(point);
        pageCenter.scale( -1);
        modelTransform.translate(pageCenter, true);
      }
      viewMatrix = null;
      treeModifier.setModelTransform(modelTransform);
      double diag = 6 * getCloneBean().getPageSizeEx().getMaxExtents().getRadius();
      treeModifier.setCameraPosition(new PAN_CtlPoint(diag, diag, diag).scale
                                     (Math.sqrt(1/3.)));
      treeModifier.setCameraTargetPosition(new PAN_CtlPoint());
      treeModifier.setCameraUpDirection(new PAN_CtlPoint(0,0,1));
      treeModifier.setIsLightSet(false);
      NodeModifier nodeModifier = new NodeModifier(0);
      nodeModifier.setRenderMode(getProfile().getInteger("SMVIEW", "CURRENTRENDERMODE", 1));
      nodeModifier.addType(8);
      treeModifier.setNodeModifiers(new NodeModifier [] {nodeModifier});
      has3DState = false;
    }
    if (treeModifier != null) {
      getCloneBean().getController().set3DState(treeModifier);
    }
  }

  /**
   * Copies the enabled light sources of the controller into the modifier
   * @param c Vue3DController to read the lighting from
   * @param modifier TreeModifier to set
   */
  private void applyLighting(Vue3DController c, TreeModifier modifier) {
    // Counts enabled sources first so that the colour and position arrays have exactly that length
    // and are filled without gaps. For example, sources 0 and 2 of 4 give arrays of length 2.
    VueLighting lighting = c.getLighting();
    int max = lighting.getMaxSources();
    int n = 0;
    for (int i = 0; i < max; i++) {
      if (lighting.isEnabled(i)) {
        n++;
      }
    }

    if (n > 0) {
      modifier.setIsLightSet(true);
      modifier.setAmbientLight(lighting.getAmbientLight());
      int[] colors = new int[n];
      PAN_CtlPoint[] positions = new PAN_CtlPoint[n];
      n = 0;
      for (int i = 0; i < max; i++) {
        if (lighting.isEnabled(i)) {
          // Colours are converted with Util.jToWinRGB before they are stored in the modifier.
          colors[n] = Util.jToWinRGB(lighting.getColor(i));
          positions[n] = lighting.getPosition(i, null);
          n++;
        }
      }
      modifier.setNumLightSources(n);
      modifier.setLightColors(colors);
      modifier.setLightPositions(positions);
    }
    else {
      modifier.setIsLightSet(false);
    }
  }

  /**
   * Undoes a pushed 3D state once; further calls do nothing until apply3DOptions sets the flag
   * again.
   */
  protected void restore3DState2() {
    if (has3DState) {
      getCloneBean().getController().restore3DState(null);
      has3DState = false;
    }
  }

  /**
   * Prefers a non-blank name from the document ID. Otherwise it uses the text after the last
   * backslash, or else the last slash, of the file name; for example, "dir/plan.txt" gives
   * "plan.txt". A name without a separator, or with one only at the start, gives an empty string.
   * Without file info the name is "Unnamed" plus the current time in milliseconds.
   */
  protected String getDocumentName() {
    DocID docID = getBaseBean().getDocID();
    if (docID != null) {
      String docName = docID.getDocName();
      if (docName != null && docName.trim().length() > 0) {
        return docName;
      }
    }
    PAN_CtlFileInfo fileInfo = getBaseBean().getFileInfo();
    if (fileInfo == null) {
      return "Unnamed" + System.currentTimeMillis();
    }
    else {
      String fileName = fileInfo.getFileName();
      String stopToken = "\\";
      int ofs = fileName.lastIndexOf(stopToken);
      if (ofs < 0) {
        stopToken = "/";
        ofs = fileName.lastIndexOf(stopToken);
      }
      if (ofs > 0) {
        return fileName.substring(ofs + 1);
      }
    }
    return "";
  }

  protected boolean isAbortHidden() {
    return false;
  }

  /**
   * Places the dialog 50 units from the bottom-right corner of the screen. A failure to show it is
   * logged and the print goes on without it.
   */
  protected void showAbortDialog() {
    boolean isShowingCancel = !isAbortHidden();
    abortDialog = new PrintPageDialog(frame, this, isShowingCancel,
                                      getDocumentName());

    try {
      Messages.debugMsg(30, "Setting abort dialog");
      Dimension d = abortDialog.getToolkit().getScreenSize();
      Rectangle b = abortDialog.getBounds();
      abortDialog.setBounds(d.width - b.width - 50,
                            d.height - b.height - 50,
                            b.width, b.height);
      abortDialog.scheduleShow();
    }
    catch (Exception f) {
      Messages.debugMsg("Failed to show print abort dialog", f);
    }
  }

  protected void hideAbortDialog() {
    if (abortDialog != null) {
      abortDialog.setVisible(false);
      abortDialog.dispose();
      abortDialog = null;
    }
  }

  /**
   * Shows the running tile count of a print, or the side number in compare printing; does nothing
   * without the dialog.
   */
  protected void updateAbortProgress(int count) {
    if (abortDialog != null) {
      abortDialog.updatePageLabel(count);
    }
  }

  /**
   * Clears the pen of the settings if all its widths are the default -1.
   * @param inputPenSettings
   */
  protected void normalizePen(PrintPenSettings inputPenSettings) {
    // A pen whose entries are all -1, or an empty one, is cleared to null so that the renderer
    // falls back to its own pens; any other value keeps the whole array.
    double[] pen = inputPenSettings.getPen();
    boolean isDefaultPen = true;
    if (pen != null) {
      for (int i = 0; i < pen.length; i++) {
        if (pen[i] != -1) {
          isDefaultPen = false;
          break;
        }
      }
      if (isDefaultPen) {
        inputPenSettings.setPen(null);
      }
    }
  }

  /**
   * Returns null for beans not on a 3D page, which sends callers to their default camera path.
   */
  private Vue3DController getPage3DController(int page) {
    Vue3DController pageController = null;
    VueBean sourceBean = overrideBean != null ? overrideBean : getBaseBean();
    if (sourceBean.is3dPage()) {
      pageController = sourceBean.getController().get3DController().getPageController(page);
    }
    return pageController;
  }

  /**
   * Copies highlights only while the base bean shows the same page, because the highlights belong
   * to the base's current page.
   */
  protected void copyHighlights(int page) {
    // only copy highlights set in source bean page
    VueBean source = getBaseBean();
    if (source.getPage() != page) {
      return;
    }
    Vector highlights = new Vector();
    for (Enumeration e = source.getController().get2DController().getHighlight().getHighlights();
         e.hasMoreElements(); ) {
      highlights.addElement(e.nextElement());
    }
    Vec2DShowEntity[] array = new Vec2DShowEntity[highlights.size()];
    highlights.copyInto(array);
    getCloneBean().getController().get2DController().setHighlight(array);
  }

  /**
   * Normalizes the properties a print preview shows and keeps them for painting its pages.
   */
  public void preparePreview(PrintProperties initialProperties) {
    // Preview painting reads these prepared properties later through paintTile.
    printProperties = preparePrint(initialProperties);
  }

  /**
   * Resolves printer and paper of the given properties the way a print does.
   */
  public PrintProperties resolveProperties(PrintProperties initialProperties) throws InstantiationException {
    return preparePrint(initialProperties);
  }

  /**
   * Fills a blank printer name from the profile on the caller's object, configures the printer
   * (ignoring setup failures) and loads the %X token values. It returns a copy with the pen and
   * page range normalised, so later changes to the input do not affect the print.
   */
  private PrintProperties preparePrint(PrintProperties initialProperties) {
    Messages.debugMsg(20, "Printing " + initialProperties);
    String printer = initialProperties.getOptions().getPrinter();
    if (printer == null || printer.trim().equals("")) {
      String profilePrinter = getProfile().getString("PrintOptions", "PrinterName",
          printer);
      initialProperties.getOptions().setPrinter(profilePrinter);
    }
    try {
      configurePrinter(initialProperties);
    }
    catch (InstantiationException e) {
    }
    loadDmsProperties(initialProperties);
    PrintProperties result = new PrintProperties(initialProperties);
    normalizePen(result.getPenSettings());
    normalizePages(result.getOptions());
    return result;
  }

  /**
   * Prepares the properties like a print, then draws a single tile onto the given AWT graphics.
   */
  public void printToGraphics(Graphics graphics, PrintProperties initialProperties, Dimension dimension,
                               PAN_CtlPoint offset, int pageIndex, int tileIndex) {
        printProperties = preparePrint(initialProperties);
        paintTile(graphics, dimension, offset, pageIndex, tileIndex);
    }

    /**Paint a tile of the chosen dimensions onto a native Graphics context. */
    protected void paintTile(Graphics graphics, Dimension dimension, PAN_CtlPoint offset,
                             int pageIndex, int tileIndex) {
        if (isCompareMode()) {
          if (pageIndex > 0 && pageIndex <= getSideCount()) {
              selectSide(pageIndex);
        }
          pageIndex = getCloneBean().getPage();
        }
        CGraphics2D g = Graphics2DFactory.createGraphics2D(graphics);
        // The shared tile index is set so that header expansion shows this tile.
        this.tileIndex = tileIndex;
        PrintOptions options = printProperties.getOptions();
        Rectangle printableArea = getPrintableArea();
        PAN_CtlPoint proportions = new PAN_CtlPoint(
                dimension.width / (double)printableArea.width,
                dimension.height / (double)printableArea.height );
        Transform2D transform = g.getTransform();
        transform.scale(proportions);
        transform.translate(offset);
        g.setTransform(transform);
        Rectangle extents = new Rectangle();
        Rectangle region = new Rectangle();
        PrintProperties cloneProperties = buildTileProperties(pageIndex, extents,
                region);
        if (cloneProperties != null) {
          renderPage(g, cloneProperties, tileIndex, extents, region);
        }
        if (has3DState) {
          restore3DState2();
        }
    }

    /**
     * Changes the clone's page only when it differs.
     */
    public void setCurrentPage(int page) {
        if ( getCloneBean().getPage() != page ) {
            getCloneBean().setPage(page);
        }
    }

  /**
   * Reads a comma-separated list from PrintOptions/ThicknessScale and converts it to device units:
   * "dot", the default, keeps values, "mm" multiplies by resolution / 25.4 and "inch" by
   * resolution. For example, "0.25,0.5" in mm at 300 dpi gives about 2.95 and 5.91. An entry that
   * fails to parse is logged and becomes 0, and a missing or empty list returns null.
   */
  protected double [] getThicknessPens() {
    Profile profile = getProfile();
    String thicknessScale = profile.getString("PrintOptions", "ThicknessScale", null);
    if (thicknessScale == null) { return null; }
    String units = profile.getString("PrintOptions", "ThicknessScaleUnits", "dot");
    StringTokenizer thickness = new StringTokenizer(thicknessScale, ",");
    int n = thickness.countTokens();
    if (n <= 0) { return null; }
    double [] results = new double[n];
    int i = 0;
    while (thickness.hasMoreTokens()) {
      String token = thickness.nextToken();
      double value = 0.0;
      try {
        value = Profile.parseDouble(token);
      }
      catch (ParseException pe) {
        Messages.error(new StringBuffer().append("Error reading thickness from profile ").
                       append(pe).toString());
      }
      if (units.equals("mm")) {
        value = value * getResolution() / 25.4;
      }
      else if (units.equals("inch")) {
        value = value * getResolution();
      }
      results[i] = value;
      i++;
    }
    return results;
  }

  /**
   * Make layer states of the clone match the printable flags of the base bean
   *
   * @param src base
   * @param dst clone
   * @return true if layer states were modified
   */
  private static boolean syncLayers(VueBean src, VueBean dst) {
    PAN_LAYER[] srcLayers = src.getLayersState();
    PAN_LAYER[] dstLayers = dst.getLayersState();
    if (srcLayers == null || dstLayers == null) {
      return false;
    }
    boolean changed = false;
    for (int i = 0; i < srcLayers.length; i++) {
      boolean state = (dstLayers[i].getState() == 1); // current printable state
      boolean printable = srcLayers[i].isPrintable(); // new printable state
      if (state != printable) {
        dstLayers[i].setState( (printable ? 1 : 0));
        changed = true;
      }
    }
    if (changed) {
      dst.setLayersState(dstLayers);
    }
    return changed;
  }

  /*
   Restores the clone layer states from the base bean layer states.
   */
  private void copyLayerStates() {
    PAN_LAYER[] baseLayers = getBaseBean().getLayersState();
    PAN_LAYER[] cloneLayers = getCloneBean().getLayersState();
    if (baseLayers == null || cloneLayers == null) {
      return;
    }
    boolean changed = false;
    for (int i = 0; i < baseLayers.length; i++) {
      if (cloneLayers[i].getState() != baseLayers[i].getState()) {
        cloneLayers[i].setState(baseLayers[i].getState());
        changed = true;
      }
    }
    if (changed) {
      getCloneBean().setLayersState(cloneLayers);
    }
  }

  void setOverrideBean(VueBean overrideBean) {
    this.overrideBean = overrideBean;
  }

  protected void setCompareBean(CompareVueBean compareBean) {
    this.compareBean = compareBean;
  }

  protected CompareVueBean getCompareBean() {
    return compareBean;
  }

  protected void setCompareCloneBean(CompareVueBean compareCloneBean) {
    this.compareCloneBean = compareCloneBean;
  }

  protected CompareVueBean getCompareCloneBean() {
    return compareCloneBean;
  }

  protected boolean isCompareMode() {
    return compareBean != null;
  }

  protected boolean isCompare3D() {
    return isCompareMode() && getCompareBean().is3DMode();
  }

  protected boolean isCompare2D() {
    return isCompareMode() && getCompareBean().is2DMode();
  }

  /**
   * Points both base and clone at the beans of the given side and applies the compare filter for
   * it.
   */
  protected void selectSide(int side) {
    currentSide = side;
    chooseBaseBean(side);
    chooseCloneBean(side);
  }

  /**
   * 3D compare always prints from the base side bean, because the side is carried by its view
   * state. In 2D, side 1 is the base bean, side 2 the compared bean, and any other side the
   * compare bean itself.
   */
  private void chooseBaseBean(int side) {
    if (isCompare3D()) {
      baseBean = getCompareBean().getBaseVueBean();
    }
    else {
      switch (side) {
        case SIDE_BASE:
          baseBean = getCompareBean().getBaseVueBean();
          break;
        case SIDE_COMPARED:
          baseBean = getCompareBean().getComparedVueBean();
          break;
        default:
          baseBean = getCompareBean();
      }
    }
  }

  /**
   * Mirrors chooseBaseBean on the compare clone, then applies the filter.
   */
  private void chooseCloneBean(int side) {
    if (isCompare3D()) {
      cloneBean = getCompareCloneBean().getBaseVueBean();
    }
    else {
      switch (side) {
        case SIDE_BASE:
          cloneBean = getCompareCloneBean().getBaseVueBean();
          break;
        case SIDE_COMPARED:
          cloneBean = getCompareCloneBean().getComparedVueBean();
          break;
        default:
          cloneBean = getCompareCloneBean();
      }
    }
    applyCompareFilter(side);
  }

    /**
     * Set the correct server compare filter state for the current compare print mode
     */
  private void applyCompareFilter(int side) {
    // In 2D exactly one of additions, deletions and unchanged is enabled for sides 3 to 5, and all
    // three are disabled for sides 1 and 2. In 3D the side number becomes the view state of the
    // base side bean.
    if (isCompare2D()) {
      getCompareCloneBean().enableAdditions(side == SIDE_ADDED);
      getCompareCloneBean().enableDeletions(side == SIDE_DELETED);
      getCompareCloneBean().enableUnchanged(side == SIDE_UNCHANGED);
    }
    else if (isCompare3D()) {
      getCompareCloneBean().getBaseVueBean().getViewer().setViewState(side);
    }
  }

  protected int getSelectedSide() {
    return currentSide;
  }

  /**
   * Compare sides that are printed: 5 for 2D, 3 for 3D and 2 otherwise.
   */
  protected int getSideCount() {
    if (isCompare2D()) {
      return 5;
    }
    else if (isCompare3D()) {
      return 3;
    }
    else {
      return 2;
    }
  }

  /**
   * Keys the result by side number. Sides are not selected here, so every side gets the tile count
   * of the clone's current state, capped to 1x1 above MAX_TILES as in a print.
   */
  private Hashtable getCompareDimensions(PrintProperties cprops) {
    PrintProperties printProperties = new PrintProperties(cprops);
    PrintOptions options = printProperties.getOptions();
    normalizePages(options);
    int from = SIDE_BASE;
    int to = getSideCount();
    Hashtable result = new Hashtable();
    Dimension tileDimension;
    for (int pageNumber = from; pageNumber <= to; pageNumber++) {
      if (options.getScaling() == 0) {
        tileDimension = new Dimension(1, 1);
      }
      else {
        tileDimension = getTileDimension(cprops);
        if (tileDimension.width * tileDimension.height > MAX_TILES) {
          tileDimension.width = 1;
          tileDimension.height = 1;
        }
      }
      result.put(new Integer(pageNumber), tileDimension);
    }
    return result;
  }

  protected void printCompareAll() {
    printCompareSides(false);
  }

  /**
   * Prints each compare side as one page: it selects the side, builds tile properties for the
   * clone's page and renders its tiles. The abort dialog shows the side number, and model data is
   * released after each side when requested.
   */
  protected void printCompareSides(boolean cleanupModified3dModels) {
    normalizePages(printProperties.getOptions());
    Rectangle tile = new Rectangle();
    Rectangle region = new Rectangle();
    int totalPages = getSideCount();
    for (int pageNumber = SIDE_BASE; pageNumber <= totalPages; pageNumber++) {
      selectSide(pageNumber);
      PrintProperties cloneProperties = buildTileProperties(getCloneBean().getPage(), tile,
          region);
      if (cloneProperties != null) {
        for (tileIndex = 0; tileIndex < tileCount && !aborted; tileIndex++) {
          updateAbortProgress(pageNumber);
          CGraphics2D graphics = createGraphics();
          try {
              renderPage(graphics, cloneProperties, tileIndex, tile, region);
          }
          finally {
            if (graphics != null) {
              graphics.dispose();
              graphics = null;
            }
          }
        }
        if (has3DState) restore3DState2();
        notifyPagePrinted(getCloneBean().getPage());
        if ( cleanupModified3dModels ) {
            PAN_CtlReleaseData rd =
                new PAN_CtlReleaseData(2, 6, null);
            if (getCloneBean().is3dPage()) {
                getCloneBean().getController().
                  get3DController().simplifyModel(rd);
            }
            else {
                getCloneBean().getController().get2DController().simplifyModel(rd);
            }
        }
      }
    }
  }
}
