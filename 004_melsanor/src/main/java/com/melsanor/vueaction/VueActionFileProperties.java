/*
 * Offers a file properties command as a menu item, toolbar button and status bar button, and keeps
 * a row of status bar fields (path, size, description, date, page, document counter, zoom, pointer
 * coordinates) in step with the performer's current file. File events re-read the cached file
 * info, either from the performer or from an active compare view, and then rebuild the fields from
 * it. The zoom view event refreshes only the zoom field, and mouse moves write pointer
 * coordinates. Invoking the action opens a dialog chosen by file type. The status button is shown
 * only while resources are missing or substituted.
 */
package com.melsanor.vueaction;

import com.melsanor.core.DocID;
import com.melsanor.core.PAN_CtlCompareFile;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_RESOURCEINFO;
import com.melsanor.core.Property;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CMenu;
import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.CStatusBar;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.CToolBar;
import com.melsanor.gui.GUIFactory;
import com.melsanor.job.Job;
import com.melsanor.util.Resources;
import com.melsanor.vueaction.dialogs.BaseInfoDialog;
import com.melsanor.vueaction.dialogs.DefaultFilePropertiesDialog;
import com.melsanor.vueaction.dialogs.FilePropertiesDialog;
import com.melsanor.vueaction.dialogs.VectorFilePropertiesDialog;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vueframe.CompareView;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Manages the File Properties dialogs.
 */

public class VueActionFileProperties extends VueActionAbstractMenu
    implements MouseMotionListener {
  /**
   * Fallback date format used when Resources supplies no locale.
   */
  private static final SimpleDateFormat slashDateFormat = new
      SimpleDateFormat("yyyy/MM/dd");
  /**
   * Formats each coordinate with exactly three decimals, e.g. 12.5 becomes 12.500.
   */
  private static final DecimalFormat coordinateFormat = new DecimalFormat(
      "0.000");

  /**
   * Label, tooltip and icon strings are filled once by loadResourceLabels from resource entries.
   */
  private String propertiesLabel = null;
  private String bytesUnit = null;
  private String propertiesTooltip = null;
  private String missingLabel = null;
  private String substituteLabel = null;
  private String missingTooltip = null;
  private String substituteTooltip = null;
  private String propertiesIcon = null;
  /**
   * Each visual component is created on first addViewToContext for its context type and cleared
   * again by removeViewFromContext.
   */
  private CMenuItem menuItem = null;
  private CButton toolBarButton = null;
  private CButton statusButton = null;
  /**
   * Status bar fields stay null until a status bar context is added, so the update methods check
   * each of them for null.
   */
  private CTextField pathField = null;
  private CTextField sizeField = null;
  private CTextField descriptionField = null;
  private CTextField dateField = null;
  private CTextField pageField = null;
  private CTextField multiContentField = null;
  private CTextField zoomField = null;
  private CTextField coordinatesField = null;
  private CStatusBar statusBar = null;
  /**
   * Cached info for the active document, set by refreshFileInfo or event 12 and cleared by event
   * 16; null means no properties can be shown.
   */
  private PAN_CtlFileInfo fileInfo = null;
  /**
   * Replaced in the constructor by a medium-length locale date format when a locale is available.
   */
  private DateFormat dateFormat = slashDateFormat;

  /**
   * VueActionFileProperties constructor.
   */
  public VueActionFileProperties() {
    super();
    setViewListener(true);
    // Labels must exist before any addViewToContext call, which passes them to
    // setupAbstractButton.
    loadResourceLabels();

    // Use the locale to format the date
    Locale l = Resources.getLocale();
    if (l != null) {
      dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, l);
    }
  }

  /**
   * Besides the base unregistration, detaches this object from the performer's mouse motion
   * events, which onFileEvent attaches.
   */
  public void unregister() {
    super.unregister();
    com.melsanor.vuebean.VueBean bean = getPerformer();
    if (bean != null) {
      bean.removeMouseMotionListener(this);
    }
  }

  private final PAN_CtlFileInfo getFileInfo() {
    return fileInfo;
  }

  /**
   * Implemented by subclasses to add their visual component to the supplied
   * context.
   *
   * @param context
   *        parent object
   * @param viewKey
   *        View type key (ie Toolbar)
   */
  public void addViewToContext(Object context, String viewKey) {
    // A component is built once per context type and reused; later calls only add the existing
    // instance to the given context.
    if (context instanceof CMenu) {
      if (menuItem == null) {
	registerContext(context);
	menuItem = GUIFactory.createMenuItem();
	menuItem.addActionListener(this);
	setupAbstractButton(menuItem, propertiesLabel, propertiesTooltip,
			    propertiesIcon);
      }
      ( (CMenu) context).add(menuItem);
    }
    else if (context instanceof CToolBar) {
      if (toolBarButton == null) {
	registerContext(context);
	toolBarButton = GUIFactory.createButton();
	toolBarButton.addActionListener(this);
	setupAbstractButton(toolBarButton, propertiesLabel, propertiesTooltip,
			    propertiesIcon);
      }
      ( (CToolBar) context).add(toolBarButton);
    }
    else if (context instanceof CStatusBar) {
      if (statusButton == null) {
	registerContext(context);
	statusButton = GUIFactory.createButton();
	statusButton.addActionListener(this);
	// The status button starts with no label, carries the missing-resources strings and is hidden;
	// updateStatusButton shows it and switches its strings when needed.
	setupAbstractButton(statusButton, null, missingLabel, missingTooltip);
	statusButton.setVisible(false);
	pathField = createTextField("");
	sizeField = createTextField("");
	descriptionField = createTextField("");
	dateField = createTextField("");
	pageField = createTextField("");
	multiContentField = createTextField("");
	zoomField = createTextField("");
	coordinatesField = createTextField("");
	// Path width defaults to 12 and is overridden by the Options/StatusBarPathPreferredWidth
	// profile integer when a frame and profile exist.
	int pathBarWidth = 12;
	if (getFrame() != null && getFrame().getProfile() != null) {
	  pathBarWidth = getFrame().getProfile().getInteger("Options",
	      "StatusBarPathPreferredWidth", 12);
	}

	setupPane(pathField, pathBarWidth);
	setupPane(descriptionField, 12);
	setupPane(zoomField, 4);
	setupPane(pageField, 5);
	setupPane(multiContentField, 7);
	setupPane(sizeField, 9);
	setupPane(dateField, 9);
	setupPane(coordinatesField, 10);
      }
      // Each part is added only when shouldAddView accepts its name for this viewKey, so a status
      // bar can show a subset, in the order of these calls.
      if (shouldAddView("MissingRes", viewKey)) {
	( (CStatusBar) context).add(statusButton);
      }
      if (shouldAddView("Path", viewKey)) {
	( (CStatusBar) context).add(pathField);
      }
      if (shouldAddView("Description", viewKey)) {
	( (CStatusBar) context).add(descriptionField);
      }
      if (shouldAddView("Zoom", viewKey)) {
	( (CStatusBar) context).add(zoomField);
      }
      if (shouldAddView("Multicontent", viewKey)) {
	( (CStatusBar) context).add(multiContentField);
      }
      if (shouldAddView("Page", viewKey)) {
	( (CStatusBar) context).add(pageField);
      }
      if (shouldAddView("Size", viewKey)) {
	( (CStatusBar) context).add(sizeField);
      }
      if (shouldAddView("Date", viewKey)) {
	( (CStatusBar) context).add(dateField);
      }
      if (shouldAddView("Coordinates", viewKey)) {
	( (CStatusBar) context).add(coordinatesField);
      }
      // Remembered so onFileEvent can tell that a status bar is present before hiding the
      // coordinates field on 3D pages.
      statusBar = (CStatusBar) context;
    }
    // Menu and toolbar entries start enabled only when the performer already has file info.
    boolean enabled = false;
    if (getPerformer().getFileInfo() != null) {
      enabled = true;
    }
    setEnabled(enabled);
  }

  /**
   * Implemented by subclasses to remove their visual component from the
   * supplied context.
   *
   * @param context
   *        parent object
   */
  public void removeViewFromContext(Object context) {
    // Clearing the references makes the next addViewToContext build fresh components, and the
    // nulled status fields are skipped by the update methods.
    if (context instanceof CMenu) {
      removeComponentFromContext(context, menuItem);
      menuItem = null;
    }
    else if (context instanceof CToolBar) {
      removeComponentFromContext(context, toolBarButton);
      toolBarButton = null;
    }
    else if (context instanceof CStatusBar) {
      removeComponentFromContext(context, statusButton);
      statusButton = null;
      this.pathField = null;
      this.descriptionField = null;
      this.pageField = null;
      this.zoomField = null;
      this.sizeField = null;
      this.dateField = null;
      this.coordinatesField = null;
      this.statusBar = null;
    }
  }

  /*
   * Enable and Disable either the Menu Item or or toolbar button
   */
  protected void setEnabled(boolean enabled) {
    // The status button is handled by updateStatusButton instead, so only the menu item and the
    // toolbar button follow this flag.
    setEnabled(menuItem, enabled);
    setEnabled(toolBarButton, enabled);
  }

  /**
   * Does nothing without a status button or when the file type is 0; missing resources take
   * priority over substituted ones, and visibility changes only when it differs.
   */
  private void updateStatusButton() {
    int fileType = getPerformer().getFileType();
    if (statusButton == null || fileType == 0) {
      return;
    }
    if (hasMissingResources() || hasSubstitutedResources()) {
      if (hasMissingResources()) {
	setupAbstractButton(statusButton, null, missingLabel, missingTooltip);
      }
      else if (hasSubstitutedResources()) {
	setupAbstractButton(statusButton, null, substituteLabel, substituteTooltip);
      }
      if (!statusButton.isVisible()) {
	statusButton.setVisible(true);
      }
    }
    else if (statusButton.isVisible()) {
      statusButton.setVisible(false);
    }
  }

  private boolean hasMissingResources() {
    PAN_RESOURCEINFO[] resourceInfoState = getPerformer().getResourceInfoState();
    if (resourceInfoState == null) {
      return false;
    }
    for (int i = 0; i < resourceInfoState.length; i++) {
      if (resourceInfoState[i].isMissing()) {
	// Only missing entries whose type is 0 to 4 count; entries of any other type are ignored.
	switch (resourceInfoState[i].getType()) {
	  case 0:
	  case 1:
	  case 2:
	  case 3:
	  case 4:
	    return true;
	}
      }
    }
    return false;
  }

  private boolean hasSubstitutedResources() {
    PAN_RESOURCEINFO[] resourceInfoState = getPerformer().getResourceInfoState();
    if (resourceInfoState == null) {
      return false;
    }
    for (int i = 0; i < resourceInfoState.length; i++) {
      // Same type filter as hasMissingResources, applied to substituted entries.
      if (resourceInfoState[i].isSubstituted()) {
	switch (resourceInfoState[i].getType()) {
	  case 0:
	  case 1:
	  case 2:
	  case 3:
	  case 4:
	    return true;
	}
      }
    }
    return false;
  }

  private void loadResourceLabels() {
    // Parts are read from each buffer in sequence by Resources.nextPart, so the order of these
    // calls must match the part order of the resource entry.
    StringBuffer buf = loadResourceStringBuffer("FILE_PROPERTIES");
    propertiesLabel = Resources.nextPart(buf);
    propertiesTooltip = Resources.nextPart(buf);
    propertiesIcon = Resources.nextPart(buf);
    buf = loadResourceStringBuffer("MISSING_RESOURCES");
    missingLabel = Resources.nextPart(buf);
    missingTooltip = Resources.nextPart(buf);
    buf = loadResourceStringBuffer("SUBSTITUTE_RESOURCES");
    substituteLabel = Resources.nextPart(buf);
    substituteTooltip = Resources.nextPart(buf);
    buf = loadResourceStringBuffer("UNIT_BYTES");
    bytesUnit = Resources.nextPart(buf);
  }

  /**
   * Builds every text from the cached info and writes a field only when its text changed; with no
   * info, all texts are empty and multiDoc stays null so the counter field hides.
   */
  private void updateStatusFields() {
    String path = "";
    String size = "";
    String description = "";
    String date = "";
    String page = "";
    String multiDoc = null;
    String zoomLevel = "";
    try {
      PAN_CtlFileInfo info = getFileInfo();
      if (info != null) {
	path = info.getDocName();
	if (path == null || path.length() == 0) {
	  path = info.getFileName();
	}
	size = "" + info.getFileSize();
	description = info.getDescription();
	// The info date is in seconds and Date expects milliseconds; e.g. 86400 becomes one day after
	// the epoch.
	Date fileDate = new Date(info.getDate() * 1000L);
	date = dateFormat.format(fileDate);
	int pages = info.getPagesNumber();
	int currentPage = getPerformer().getPage();
	// In a compare view, the page comes from the view rather than from the performer.
	if (getFrame().getActiveView() instanceof CompareView) {
	  currentPage = ( (CompareView) getFrame().getActiveView()).getCurrentPage();
	}
	// Clamp to the page count, then fall back to the insertion page and finally to 1; e.g. 3 pages
	// with current page 5 shows Pg 3/3, while 0 pages with current and insertion pages 0 shows Pg
	// 1.
	if ( (pages > 0) && (currentPage > pages)) {
	  currentPage = pages;
	}
	//fallback if pages number is unreliable
	if (currentPage < 1) {
	  currentPage = info.getInsertion().page;
	}
	if (currentPage < 1) {
	  currentPage = 1;
	}
	page = "Pg " + currentPage;
	if (pages > 0) {
	  page += "/" + Math.max(1, pages);
	}
	// The counter appears only for more than one content item, e.g. index 2 of 4 gives Doc 2/4.
	int multiContent = getPerformer().getMultiContentSize();
	if (multiContent > 1) {
	  multiDoc = "Doc " + (getPerformer().getMultiContentIndex()) + "/"
		     + multiContent;
	}
	// Zoom is rounded to a whole percent, e.g. 149.6 becomes 150%.
	zoomLevel = "" + Math.round(getPerformer().getZoom())
		    + "%";
      }
    }
    catch (Exception e) {
      // Any failure while reading info blanks the texts; multiDoc keeps whatever value it reached.
      path = "";
      size = "";
      description = "";
      date = "";
      page = "";
      zoomLevel = "";
    }

    // Only the part after the last backslash is shown, e.g. C:\dir\a.pdf becomes a.pdf; forward
    // slashes are left unchanged.
    if (path.indexOf('\\') != -1) {
      path = path.substring(path.lastIndexOf('\\') + 1);
    }

    if (pathField != null) {
      if (!path.equals(pathField.getText())) {
	Font f = pathField.getFont();
	// canDisplayUpTo returns -1 when the font can show the whole string, so a substitute font is
	// looked up only when some character cannot be displayed.
	if (f.canDisplayUpTo(path) >= 0) {
	  CFont cf = Graphics2DFactory.createFont(f);
	  CFont sub = cf.getSubstituteFontForText(path, getProfile());
	  if (sub != null) {
	    pathField.setFont( (Font) sub);
	  }
	}
	pathField.setText(path);
	// A caret at the end keeps the end of a long path in view.
	pathField.setCaretPosition(path.length());
      }
    }
    // The unit is appended only to a non-empty size; an empty size still gives a single space.
    String unit = (size.trim().length() > 0 ? bytesUnit : "");
    String displaySize = size + " " + unit;
    if (sizeField != null) {
      if (!displaySize.equals(sizeField.getText())) {
	sizeField.setText(displaySize);
	sizeField.setCaretPosition(0);
      }
    }

    if (descriptionField != null) {
      if (!description.equals(descriptionField.getText())) {
	descriptionField.setText(description);
	descriptionField.setCaretPosition(0);
      }
    }
    if (dateField != null) {
      if (!date.equals(dateField.getText())) {
	dateField.setText(date);
	dateField.setCaretPosition(0);
      }
    }
    if (pageField != null) {
      if (!page.equals(pageField.getText())) {
	pageField.setText(page);
	pageField.setCaretPosition(0);
      }
    }
    if (multiContentField != null) {
      // Text is written only when a counter exists; otherwise the field is hidden and keeps its
      // old text.
      if (multiDoc != null
	  && !multiDoc.equals(multiContentField.getText())) {
	multiContentField.setText(multiDoc);
	multiContentField.setCaretPosition(0);
      }
      multiContentField.setVisible(multiDoc != null);
    }
    if (zoomField != null) {
      if (!zoomLevel.equals(zoomField.getText())) {
	zoomField.setText(zoomLevel);
	zoomField.setCaretPosition(0);
      }
    }
    // Coordinates are cleared on each full refresh and refilled by mouseMoved.
    if (coordinatesField != null
	&& !"".equals(coordinatesField.getText())) {
      coordinatesField.setText("");
      coordinatesField.setCaretPosition(0);
    }
  }

  /**
   * Refresh for zoom-only changes, skipped when no file info is cached.
   */
  private void updateZoomField() {
    if (getFileInfo() != null && zoomField != null) {
      String zoomLevel = "" + Math.round(getPerformer().getZoom())
		       + "%";
      if (!zoomLevel.equals(zoomField.getText())) {
	zoomField.setText(zoomLevel);
	zoomField.setCaretPosition(0);
      }
    }
  }

  /**
   * Get all properties for the active viewer. If the result is Null no
   * properties are available
   */
  public Property[] getAllProperties() {

    // Asks for the list property and then fetches values for every child name in one getProperties
    // call; returns null if the list is absent, has another name or has no children.
    Property p = getPerformer().getProperty("CSI_ListAllProperties");
    if (p == null || !p.getName().equals("CSI_ListAllProperties")) {
      return null;
    }
    Property[] props = p.getChildren();
    if (props == null) {
      return null;
    }
    String s[] = new String[props.length];
    for (int i = 0; i < props.length; i++) {
      s[i] = props[i].getName();
    }
    return getPerformer().getProperties(s);
  }

  /**
   * Invoked when an action occurs.
   */
  public void actionPerformed(ActionEvent e) {
    // Retries once with freshly read info before giving up.
    PAN_CtlFileInfo info = getFileInfo();
    if (info == null) {
      refreshFileInfo();
      info = getFileInfo();
      if (info == null) {
        return;
      }
    }
    FilePropertiesDialog dlg;
    PAN_RESOURCEINFO[] rInfo = null;
    DocID docName = getPerformer().getDocID();
    boolean bIsDMS = ( (docName != null) && docName.isDMS());
    //if image type or vector type instantiate respectively
    if (info.getType() == 2) {
      dlg = new VectorFilePropertiesDialog(getFrame());
      rInfo = getPerformer().getResourceInfoState();
    }
    else if (info.getType() == 5
	     || info.getType() == 4) {
      dlg = new BaseInfoDialog(getFrame());
      rInfo = getPerformer().getResourceInfoState();
    }
    else {
      dlg = new DefaultFilePropertiesDialog(getFrame());
    }
    dlg.setFileInfo(info);
    dlg.setDMS(bIsDMS);
    dlg.setResourceInfo(rInfo);

    // DMS properties are fetched in a job added to the performer's root job group rather than
    // inline, and reach the dialog through setProperties.
    if (bIsDMS) {
      getPerformer().getRootJobGroup().add(new Job("Get DMS properties") {
	public void doWork() {
	  Property props[] = getAllProperties();
	  dlg.setProperties(props);
	}
      }
      );
    }
    // When opened from the status button, the vector dialog starts on its resources tab.
    if (e.getSource() instanceof CButton
	&& (CButton) e.getSource() == statusButton
	&& dlg instanceof VectorFilePropertiesDialog) {
      ( (VectorFilePropertiesDialog) dlg).showResourcesTab();
    }
    dlg.show();
  }

  /**
   * Respond to all view events
   */
  public void onViewEvent(VueEvent event) {
    // Only event 3012 is handled, and it refreshes just the zoom field.
    switch (event.getEvent()) {
      case 3012:
	updateZoomField();
	break;
    }
  }

  /**
   * Respond to file events of interest.
   */
  public void onFileEvent(VueEvent event) {
    switch (event.getEvent()) {
      case 1:
	// Fall through

      case 18: {
	int fileType = getPerformer().getFileType();
	// Enabled for any nonzero file type, except types 1 and 2 in a compare view when the performer
	// is the overlay bean or the compare file has a first or second set; an error while checking
	// leaves the earlier value.
	boolean shouldEnable = (fileType != 0);
	if (fileType == 2
	    || fileType == 1) {
	  try {
	    if (getFrame().getActiveView() instanceof CompareView) {
	      CompareView view = (CompareView) getFrame().getActiveView();
	      if (getPerformer() == view.getOverlayBean()) {
		shouldEnable = false;
	      }
	      else {
		PAN_CtlCompareFile cmp = view.getCompareFile();
		if (cmp != null) {
		  if (cmp.getFirstSet() != null || cmp.getSecondSet() != null) {
		    shouldEnable = false;
		  }
		}
	      }
	    }
	  }
	  catch (Exception e) {}
	}
	setEnabled(shouldEnable);
	if (getPerformer() != null) {
	  // When the event carries a bean, this listener is removed from it and the coordinates are
	  // cleared so stale values do not remain.
	  if (event.getParameter() instanceof com.melsanor.vuebean.VueBean) {
	    ( (com.melsanor.vuebean.VueBean) event.getParameter()).
		removeMouseMotionListener(this);
	    if (coordinatesField != null) {
	      coordinatesField.setText("");
	      coordinatesField.setCaretPosition(0);
	    }
	  }
	  if (! (getFrame().getActiveView() instanceof CompareView)
	      && fileType != 0 && !getPerformer().is3dPage()) {
	    // add here so we dont add multiple
	    getPerformer().removeMouseMotionListener(this);
	    getPerformer().addMouseMotionListener(this);
	  }
	  // Coordinates are hidden on 3D pages, where mouseMoved writes nothing.
	  if (statusBar != null && getPerformer().is3dPage()) {
	    coordinatesField.setVisible(false);
	  }
	  else if (coordinatesField != null) {
	    coordinatesField.setVisible(true);
	  }
	}
	// The cached info is refreshed before the fields are rebuilt from it.
	updateStatusButton();
	refreshFileInfo();
	updateStatusFields();
	break;
      }
      case 5:
      case 8: {
	// Events 5 and 8 only re-read the info and rebuild the fields.
	refreshFileInfo();
	updateStatusFields();
	break;
      }
      case 12: {
	// Event 12 supplies the info directly as its parameter.
	fileInfo = (PAN_CtlFileInfo) event.getParameter();
	updateStatusFields();
	break;
      }
      case 16: {
	// Event 16 clears the info and empties the fields, then falls through to disable the action
	// and hide the status button, as events 6 and 19 do.
	fileInfo = null;
	updateStatusFields();
      }
      // Fall through to disable the action

      case 6:
	// Fall through

      case 19: {
	setEnabled(false);
	if (statusButton != null && statusButton.isVisible()) {
	  statusButton.setVisible(false);
	}
        break;
      }
      case 3020: {
        // Event 3020 only refreshes the cached info; the fields wait for the next rebuild.
        refreshFileInfo();
        break;
      }
    }
  }
  private final void refreshFileInfo() {
    // In a compare view, info is null while the overlay bean is active or a compare set exists;
    // otherwise it comes from the view. Outside a compare view, it comes from the performer.
    if (getFrame().getActiveView() instanceof CompareView) {
      CompareView view = (CompareView) getFrame().getActiveView();
      if (view.getActiveBean() == view.getOverlayBean()) {
        fileInfo = null;
          } else {
          PAN_CtlCompareFile cmp = view.getCompareFile();
          if (cmp != null) {
            if (cmp.getFirstSet() != null || cmp.getSecondSet() != null) {
              fileInfo = null;
              return;
            }
          }
          fileInfo = view.getFileInfo();
        }
      }
      else {
        fileInfo = getPerformer().getFileInfo();
      }
  }
  public void mouseDragged(MouseEvent e) {}

  public void mouseMoved(MouseEvent e) {
    PAN_CtlFileInfo info = getFileInfo();
    // Skips when there is no info, performer or coordinates field, or when a 3D page is shown.
    if ( (info == null) || (getPerformer() == null)
	 || getPerformer().is3dPage() || (coordinatesField == null)) {
      return;
    }
    PAN_CtlPoint point = new PAN_CtlPoint(e.getX(), e.getY());
    // Type 1 shows world coordinates. Type 2 also removes the insertion offset and divides by the
    // scale, skipped if either scale is 0, then scales by 1/dpi when units is 0. For example,
    // world x 150, offset 50, scale 1 and dpi 100 give 1.000. Other types show the raw pixel
    // position.
    switch (info.getType()) {
      case 1:
	getPerformer().clientToWorld(point);
	break;
      case 2:
	getPerformer().clientToWorld(point);
	if ( (info.getInsertion().scale.x != 0.0)
	    && (info.getInsertion().scale.y != 0.0)) {
	  point.x = (point.x - info.getInsertion().offset.x)
	            / info.getInsertion().scale.x;
	  point.y = (point.y - info.getInsertion().offset.y)
	            / info.getInsertion().scale.y;
	}

	PAN_CtlPoint dpi = info.getInsertion().dpi;
	if ( (info.getInsertion().units == 0) && (dpi != null) && (dpi.x > 0)
	    && (dpi.y > 0)) {
	  point.scale(1.0 / dpi.x, 1.0 / dpi.y);
	}
    }
    coordinatesField.setText("[" + coordinateFormat.format(point.x)
			     + ", " + coordinateFormat.format(point.y) + "]");
    coordinatesField.setCaretPosition(0);
  }
}
