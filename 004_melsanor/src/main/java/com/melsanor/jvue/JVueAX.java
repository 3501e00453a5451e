/*
 * Embeds a JVue viewer in an AWT container and turns a flat set of string- and number-based calls
 * into viewer commands. The viewer is created late: initActiveX starts a thread that builds and
 * initializes it. When the viewer then reports onInitDone, this class sizes it, notifies the
 * single registered JVueAXEventListener and subscribes to file, view, markup and state events,
 * which it forwards as JVueAXEvent objects. Settings stored by setValue before initialization, and
 * print and convert options gathered in hashtables, are turned into the viewer's own option
 * objects when initJVue, printIt or convertIt runs. Many commands do nothing until the viewer
 * exists and then block through waitForIdle; conversion, BOM export and the explicit-path markup
 * save and export calls first check the target path with isAllowedFilePath.
 */
package com.melsanor.jvue;

import com.melsanor.common.PrintProperties;
import com.melsanor.core.ConvertOptions;
import com.melsanor.core.ConvertOptions2D;
import com.melsanor.core.ConvertOptions3D;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.Property;
import com.melsanor.core.RasterConvertOptions;
import com.melsanor.core.VectorConvertOptions;
import com.melsanor.graphics.TransformUtil2;
import com.melsanor.graphics.ViewportTransform;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.gui.CRootPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;
import com.melsanor.vueaction.OfflineFileManager;
import com.melsanor.vuebean.Overlay;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueFileListener;
import com.melsanor.vuebean.event.VueMarkupListener;
import com.melsanor.vuebean.event.VueStateListener;
import com.melsanor.vuebean.event.VueViewListener;
import com.melsanor.vueframe.FrameHost;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Acts as its own listener for viewer events and for changes to its parent container, and as the
 * FrameHost handed to the viewer, so the viewer's callbacks such as onInitDone land here.
 */
public class JVueAX
  extends Container
  implements VueFileListener, VueMarkupListener, VueStateListener, VueViewListener, FrameHost, ContainerListener
{
  /**
   * Taken from the viewer after JVue.init returns; stays null until then, so getCRootPane and
   * onInitDone depend on initialization having finished.
   */
  private CRootPane m_rootPane = null;
  /**
   * Assigned only on the thread started by initActiveX; every public command tests it for null, so
   * calls made before that thread runs are silently ignored.
   */
  private JVue m_jvue = null;
  
  /**
   * Holds at most one listener; a new registration replaces the previous one rather than adding to
   * it.
   */
  private JVueAXEventListener m_eventListener = null;
  /**
   * Startup settings keyed by upper-cased name; they are read once by initJVue, so later changes
   * have no effect on an already initialized viewer.
   */
  private Hashtable m_parameter = new Hashtable();
  /**
   * Print and convert options build up across calls and are never cleared here, so every later
   * printIt or convertIt reuses all values set so far.
   */
  private Hashtable m_printOptions = new Hashtable();
  private Hashtable m_convertOptions = new Hashtable();
  
  /**
   * Sets the Messages verbosity as soon as the container is constructed, before any viewer exists.
   */
  public JVueAX()
  {
    Messages.setVerbosity("100011#100");
  }
  
  public void addJVueAXEventListener(JVueAXEventListener eventListener)
  {
    this.m_eventListener = eventListener;
  }
  
  /**
   * Clears the listener only when the same instance is passed; any other argument leaves the
   * current listener in place.
   */
  public void removeJVueAXEventListener(JVueAXEventListener eventListener)
  {
    if (this.m_eventListener == eventListener) {
      this.m_eventListener = null;
    }
  }
  
  /**
   * Keys are upper-cased, so "file" and "FILE" refer to the same entry; a null value removes the
   * entry instead of storing it, and a null key is ignored.
   */
  public void setValue(String key, String value)
  {
    if (key != null)
    {
      key = key.toUpperCase();
      if (value != null) {
        this.m_parameter.put(key, value);
      } else {
        this.m_parameter.remove(key);
      }
    }
  }
  
  /**
   * Walks parent links from the current thread's group until a group with no parent is reached,
   * which is the top of the hierarchy.
   */
  private ThreadGroup getRootThreadGroup()
  {
    ThreadGroup t = Thread.currentThread().getThreadGroup();
    for (;;)
    {
      ThreadGroup t2 = t.getParent();
      if (t2 == null) {
        break;
      }
      t = t2;
    }
    return t;
  }
  
  /**
   * Returns the root group at index 0, followed by every group under it that enumerate reports.
   */
  private ThreadGroup[] getThreadGroups()
  {
    ThreadGroup rootThreadGroup = getRootThreadGroup();
    
    // enumerate silently stops when the array is full, so the array size is doubled and the call
    // repeated until fewer groups than slots come back; for example, a count of 3 gives 6 slots,
    // and a result of exactly 6 forces another try with 12.
    int size = rootThreadGroup.activeGroupCount();
    ThreadGroup[] list;
    int results;
    do
    {
      size *= 2;
      list = new ThreadGroup[size];
      results = rootThreadGroup.enumerate(list, true);
    } while (results == size);
    ThreadGroup[] result = new ThreadGroup[results + 1];
    result[0] = rootThreadGroup;
    System.arraycopy(list, 0, result, 1, results);
    return result;
  }
  
  /**
   * Returns before initialization is done; the viewer is built on a separate thread, so a caller
   * must wait for onInitDone before relying on the other methods.
   */
  public void initActiveX()
  {
    Messages.debugMsg("JVueAX.initActiveX invoked.");
    
    // A second call after the viewer has been created does nothing, so the container listener and
    // the thread are set up only once.
    if (this.m_jvue != null) {
      return;
    }
    // Registers for changes to the parent so that componentRemoved can destroy the viewer;
    // getParent must be non-null at this point.
    getParent().addContainerListener(this);
    
    // Initialize in the last thread group whose name contains a file URL, if any
    ThreadGroup t = null;
    ThreadGroup[] tts = getThreadGroups();
    for (int i = 0; i < tts.length; i++) {
      // Because the loop keeps overwriting t, the last match in enumeration order wins; if none
      // matches, t stays null and the Thread constructor uses the current thread's group.
      if (tts[i].getName().contains("file:/")) {
        t = tts[i];
      }
    }
    
    Runnable r = new Runnable()
    {
      public void run()
      {
        JVueAX.this.initJVue();
      }
    };
    Thread th = new Thread(t, r);
    th.start();
  }
  
  /**
   * Runs on the thread started by initActiveX; builds the viewer, gives it its connection and
   * parameter values, then calls init, so everything set here is in place before init runs.
   */
  private void initJVue()
  {
    this.m_jvue = new JVue(true, true);
    setLayout(new BorderLayout());
    add(this.m_jvue, "Center");
    
    this.m_jvue.setFrameHost(this);
    
    boolean directConnection = false;
    try
    {
      Profile profile = OfflineFileManager.getOfflineProfile();
      if ((profile != null) && (!profile.isEmpty()))
      {
        String installDir = profile.getString("Work Offline", "installDir", "");
        if ((installDir != null) && (installDir.length() > 0))
        {
          String key = "JVUESERVER";
          String value = "direct://" + installDir + File.separator + "bin" + File.separator + "autovue.properties";
          this.m_jvue.setValue(key, value);
          directConnection = true;
          Messages.debugMsg("JVueAX.initActiveX: (jvueserver=" + value + ")");
        }
      }
    }
    catch (SecurityException e)
    {
      Messages.error("JVueAX.initActiveX: cannot access offline configuration file.", e);
    }
    if (!directConnection) {
      Messages.error("JVueAX.initActiveX: cannot initialize direct connection.");
    }
    // Stored parameters are passed after the server value, so a JVUESERVER entry given through
    // setValue is handed to the viewer after the derived one.
    Enumeration e = this.m_parameter.keys();
    while (e.hasMoreElements())
    {
      String key = (String)e.nextElement();
      if (key != null)
      {
        String value = (String)this.m_parameter.get(key.toUpperCase());
        if (value != null)
        {
          this.m_jvue.setValue(key, value);
          Messages.debugMsg("JVueAX.initActiveX: (" + key + "=" + value + ")");
        }
      }
    }
    this.m_jvue.init();
    this.m_rootPane = this.m_jvue.getRootPane();
    
    GUIFactory.createTextPane();
  }
  
  /**
   * Like the other file and markup commands, waits through waitForIdle after the call, so it
   * returns only once waitForLastMethod returns.
   */
  public void setFile(String file)
  {
    if (this.m_jvue != null)
    {
      this.m_jvue.setFile(file);
      waitForIdle();
    }
  }
  
  /**
   * Returns an empty string, not null, when there is no viewer or no active bean.
   */
  public String getFile()
  {
    if ((this.m_jvue != null) && (this.m_jvue.getActiveVueBean() != null)) {
      return this.m_jvue.getActiveVueBean().getFile();
    }
    return "";
  }

  public void closeDocument()
  {
    if (this.m_jvue != null)
    {
      this.m_jvue.closeDocument();
      waitForIdle();
    }
  }
  
  public void setCompareFile(String file)
  {
    if (this.m_jvue != null)
    {
      this.m_jvue.setCompareFile(file);
      waitForIdle();
    }
  }
  
  public void setPage(int page)
  {
    if (this.m_jvue != null)
    {
      this.m_jvue.setPage(page);
      waitForIdle();
    }
  }
  
  /**
   * Returns 0 when the viewer has not been created; unlike getFile, it does not check for an
   * active bean.
   */
  public int getPage()
  {
    if (this.m_jvue != null) {
      return this.m_jvue.getActiveVueBean().getPage();
    }
    return 0;
  }
  
  public int getPagesNumber()
  {
    if (this.m_jvue != null) {
      return this.m_jvue.getActiveVueBean().getPagesNumber();
    }
    return 0;
  }
  
  /**
   * Each page-size and view-extents getter yields 0.0 when there is no viewer, no active bean, no
   * range or a range that fails isValidRange, so a real coordinate of 0 looks the same as "not
   * available".
   */
  public double getPageSizeMinX()
  {
    if ((this.m_jvue != null) && (this.m_jvue.getActiveVueBean() != null))
    {
      PAN_CtlRange range = this.m_jvue.getActiveVueBean().getPageSize();
      if ((range != null) && (range.isValidRange())) {
        return range.getMinX();
      }
    }
    return 0.0D;
  }
  
  public double getPageSizeMinY()
  {
    if ((this.m_jvue != null) && (this.m_jvue.getActiveVueBean() != null))
    {
      PAN_CtlRange range = this.m_jvue.getActiveVueBean().getPageSize();
      if ((range != null) && (range.isValidRange())) {
        return range.getMinY();
      }
    }
    return 0.0D;
  }
  
  public double getPageSizeMaxX()
  {
    if ((this.m_jvue != null) && (this.m_jvue.getActiveVueBean() != null))
    {
      PAN_CtlRange range = this.m_jvue.getActiveVueBean().getPageSize();
      if ((range != null) && (range.isValidRange())) {
        return range.getMaxX();
      }
    }
    return 0.0D;
  }
  
  public double getPageSizeMaxY()
  {
    if ((this.m_jvue != null) && (this.m_jvue.getActiveVueBean() != null))
    {
      PAN_CtlRange range = this.m_jvue.getActiveVueBean().getPageSize();
      if ((range != null) && (range.isValidRange())) {
        return range.getMaxY();
      }
    }
    return 0.0D;
  }
  
  /**
   * Builds the range from the two given corners and passes it on unchanged; nothing happens when
   * there is no viewer or active bean, and the call does not wait.
   */
  public void setViewExtents(double x1, double y1, double x2, double y2)
  {
    if ((this.m_jvue != null) && (this.m_jvue.getActiveVueBean() != null))
    {
      PAN_CtlRange viewExtents = new PAN_CtlRange(x1, y1, x2, y2);
      this.m_jvue.getActiveVueBean().setViewExtents(viewExtents);
    }
  }
  
  public double getViewExtentsMinX()
  {
    if ((this.m_jvue != null) && (this.m_jvue.getActiveVueBean() != null))
    {
      PAN_CtlRange range = this.m_jvue.getActiveVueBean().getViewExtents();
      if ((range != null) && (range.isValidRange())) {
        return range.getMinX();
      }
    }
    return 0.0D;
  }
  
  public double getViewExtentsMinY()
  {
    if ((this.m_jvue != null) && (this.m_jvue.getActiveVueBean() != null))
    {
      PAN_CtlRange range = this.m_jvue.getActiveVueBean().getViewExtents();
      if ((range != null) && (range.isValidRange())) {
        return range.getMinY();
      }
    }
    return 0.0D;
  }
  
  public double getViewExtentsMaxX()
  {
    if ((this.m_jvue != null) && (this.m_jvue.getActiveVueBean() != null))
    {
      PAN_CtlRange range = this.m_jvue.getActiveVueBean().getViewExtents();
      if ((range != null) && (range.isValidRange())) {
        return range.getMaxX();
      }
    }
    return 0.0D;
  }
  
  public double getViewExtentsMaxY()
  {
    if ((this.m_jvue != null) && (this.m_jvue.getActiveVueBean() != null))
    {
      PAN_CtlRange range = this.m_jvue.getActiveVueBean().getViewExtents();
      if ((range != null) && (range.isValidRange())) {
        return range.getMaxY();
      }
    }
    return 0.0D;
  }
  
  public void setZoom(double factor)
  {
    if (this.m_jvue != null) {
      this.m_jvue.getActiveVueBean().setZoom(factor);
    }
  }
  
  /**
   * Passes the timeout through to the active bean; returns 0 when there is no viewer or active
   * bean.
   */
  public long getImageEx(int timeout)
  {
    if ((this.m_jvue != null) && (this.m_jvue.getActiveVueBean() != null)) {
      return this.m_jvue.getActiveVueBean().getImageEx(timeout);
    }
    return 0L;
  }
  
  public void addOverlay(String file)
  {
    if (this.m_jvue != null)
    {
      this.m_jvue.addOverlay(file);
      waitForIdle();
    }
  }
  
  /**
   * Reads the overlay array once, then removes each entry; no waitForIdle follows.
   */
  public void removeOverlays()
  {
    if ((this.m_jvue != null) && (this.m_jvue.getActiveVueBean() != null))
    {
      Overlay[] layers = this.m_jvue.getActiveVueBean().getOverlays();
      for (int i = 0; i < layers.length; i++) {
        this.m_jvue.getActiveVueBean().removeOverlay(layers[i]);
      }
    }
  }
  
  /**
   * Stores the pair exactly as given; buildPrintProperties matches only upper-case names and
   * values, so lower-case input is kept but ignored, and a null parameter or value makes
   * Hashtable.put throw NullPointerException.
   */
  public void setPrintOptions(String parameter, String value)
  {
    this.m_printOptions.put(parameter, value);
  }
  
  /**
   * Rebuilds the print properties from every option stored so far each time it runs.
   */
  public void printIt()
  {
    if (this.m_jvue != null)
    {
      PrintProperties props = buildPrintProperties(this.m_printOptions);
      this.m_jvue.printFile(props, true);
      waitForIdle();
    }
  }
  
  public void setConvertOptions(String parameter, String value)
  {
    this.m_convertOptions.put(parameter, value);
  }
  
  /**
   * Builds the options, refuses any output path that isAllowedFilePath rejects, and for 2D options
   * adds markups, rotation, flip and a print area derived from the current view before handing
   * everything to convertFile.
   */
  public void convertIt(boolean silent)
  {
    if (this.m_jvue != null)
    {
      VueBean vueBean = this.m_jvue.getActiveVueBean();
      
      ConvertOptions options = createConvertOptions(vueBean, this.m_convertOptions);
      
      String outputPath = options.getFileName();
      if (!isAllowedFilePath(outputPath)) {
        return;
      }
      if ((options instanceof ConvertOptions2D))
      {
        PAN_CtlRange pageSize = vueBean.getPageSizeEx();
        PAN_CtlFileInfo fileInfo = vueBean.getFileInfo();
        // For a file info type of 5, the file info's own page size replaces the bean's extended
        // page size in the transform below.
        if (fileInfo.getType() == 5) {
          pageSize = fileInfo.getPageSize();
        }
        boolean threeDPage = false;
        // A 3D page whose camera is in walkthrough counts as threeDPage, which leaves out markups
        // and their rotation and flip.
        if ((vueBean.is3dPage()) && (vueBean.getController().get3DController().getCamera().isWalkthrough())) {
          threeDPage = true;
        }
        if ((vueBean.isMarkupModeEnabled()) && (vueBean.isMarkupVisible()) && (!threeDPage))
        {
          MarkupBean markupBean = vueBean.getMarkupBean();
          // The HARD_LINE_BREAKS property is set only while the markups are uploaded, and the
          // finally block resets it even if uploadMarkups throws.
          markupBean.setProperty("HARD_LINE_BREAKS", Boolean.TRUE);
          try
          {
            Property[] properties = vueBean.uploadMarkups();
            ((ConvertOptions2D)options).setProperties(properties);
          }
          finally
          {
            markupBean.setProperty("HARD_LINE_BREAKS", null);
          }
        }
        // For a bean file type of 2, the Y values of the input range are swapped before it is
        // stored back.
        if (vueBean.getFileType() == 2)
        {
          PAN_CtlRange range = ((ConvertOptions2D)options).getInputRange();
          range.swapY();
          ((ConvertOptions2D)options).setInputRange(range);
        }
        // The profile's FORCETOBLACK option switches mode 256 on or off, so the result follows the
        // profile rather than the FORCETOBLACK print option.
        if (vueBean.getProfile().getBoolean("Options", "FORCETOBLACK", false)) {
          ((ConvertOptions2D)options).enableMode(256);
        } else {
          ((ConvertOptions2D)options).disableMode(256);
        }
        ((ConvertOptions2D)options).setBaseFileRotation(vueBean.getRotate());
        ((ConvertOptions2D)options).setBaseFileFlip(vueBean.getFlip());
        if ((vueBean.isMarkupModeEnabled()) && (vueBean.isMarkupVisible()) && (!threeDPage))
        {
          ((ConvertOptions2D)options).setMrkRotation(vueBean.getMarkupBean().getRotationAngle());
          ((ConvertOptions2D)options).setMrkFlip(vueBean.getMarkupBean().getFlip());
        }
        // A range starting at the origin and sized to the width and height of the current view
        // extents stands for the viewport; the inverse of the view transform maps its corners back
        // into page space.
        PAN_CtlRange saveSize = vueBean.getViewExtents();
        PAN_CtlRange viewSize = new PAN_CtlRange(0.0D, 0.0D, 0.0D, saveSize.getWidth(), saveSize.getHeight(), 0.0D);
        Transform2D viewXform = ViewportTransform.computeTransform(viewSize, saveSize, pageSize, ViewportTransform.toRadians((double)vueBean.getRotate()), vueBean.getFlip());
        Transform2D deviceXform = new Transform2D();
        viewXform.inverse(deviceXform);
        PAN_CtlPolygon inputArea = TransformUtil2.transformRangeToPolygon(deviceXform, viewSize, (PAN_CtlPolygon)null);
        // The bounding box of the mapped polygon replaces any input range set earlier in this
        // method or by createConvertOptions.
        PAN_CtlRange rangeTmp = new PAN_CtlRange(inputArea.getBounds(null));
        ((ConvertOptions2D)options).setInputRange(rangeTmp);
        
        // A copy of the stored range is passed through sortpoints and then stored back.
        rangeTmp = new PAN_CtlRange(((ConvertOptions2D)options).getInputRange());
        rangeTmp.sortpoints();
        ((ConvertOptions2D)options).setInputRange(rangeTmp);
      }
      this.m_jvue.convertFile(options);
      waitForIdle();
    }
  }
  
  /**
   * Writes only when the format is csv or pdx in any case and the path ends in that same
   * extension; for example, "out.CSV" with format "csv" passes.
   */
  public void exportEdaBom(String path, String format, String columns, boolean hideViewBox) {
    if (this.m_jvue == null) {
      return;
    }
    // The export call below goes through the 2D controller, while this guard checks for the 3D
    // controller.
    if ( this.m_jvue.getActiveVueBean() == null ||
    		this.m_jvue.getActiveVueBean().getController() == null ||
    		this.m_jvue.getActiveVueBean().getController().get3DController() == null) {
      return;
    }

    if (! isAllowedFilePath(path)) {
      return;
    }
    
    if (((format.compareToIgnoreCase("csv") == 0) || (format.compareToIgnoreCase("pdx") == 0)) && (hasFileExtension(path, format)))
    {
      // Columns are comma-separated, so "Name,Qty" becomes two entries; an empty string still
      // gives one empty entry and passes the length test.
      String[] ss = columns.split(",");
      if (ss.length > 0) {
        this.m_jvue.getActiveVueBean().getController().get2DController().exportBOM(path, format, ss, hideViewBox, null);
      }
    }
  }
  
  /**
   * Writes only when the path passes isAllowedFilePath and has a csv extension in any case.
   */
  public void export3DBom(String path) {
	    if (this.m_jvue == null) {
	      return;
	    }
	    if ( this.m_jvue.getActiveVueBean() == null ||
			this.m_jvue.getActiveVueBean().getController() == null ||
			this.m_jvue.getActiveVueBean().getController().get3DController() == null) {
	      return;
	    }
	
	    if (! isAllowedFilePath(path)) {
	      return;
	    }
	    if ((hasFileExtension(path, "csv")))
	    {
	    	this.m_jvue.getActiveVueBean().getController().get3DController().exportBOM(path);
	    }
	}
  
  public boolean isMarkupModeEnabled()
  {
    if ((this.m_jvue != null) && (this.m_jvue.getActiveVueBean() != null)) {
      return this.m_jvue.getActiveVueBean().isMarkupModeEnabled();
    }
    return false;
  }
  
  public void openMarkup(String file)
  {
    if (this.m_jvue != null)
    {
      this.m_jvue.openMarkup(file);
      waitForIdle();
    }
  }
  
  /**
   * The path check runs before anything else, so an existing file or one outside the allowed
   * folders is never overwritten.
   */
  public void saveActiveMarkup(String file)
  {
    if ((this.m_jvue != null) && (isAllowedFilePath(file)))
    {
      this.m_jvue.saveActiveMarkup(file);
      waitForIdle();
    }
  }
  
  /**
   * Saves through the viewer without a path check, since no path is passed here.
   */
  public void saveModifiedMarkups()
  {
    if (this.m_jvue != null)
    {
      this.m_jvue.saveModifiedMarkups();
      waitForIdle();
    }
  }
  
  public void invokeAction(String actionItemVID)
  {
    if (this.m_jvue != null)
    {
      this.m_jvue.invokeAction(actionItemVID);
      waitForIdle();
    }
  }
  
  public void invokeSubAction(String actionItemVID, String subAction)
  {
    if (this.m_jvue != null)
    {
      this.m_jvue.invokeAction(actionItemVID, subAction);
      waitForIdle();
    }
  }
  
  public void importMarkup(String file)
  {
    if (this.m_jvue != null)
    {
      this.m_jvue.importMarkup(file);
      waitForIdle();
    }
  }
  
  public void exportMarkup(String file)
  {
    if ((this.m_jvue != null) && (isAllowedFilePath(file)))
    {
      this.m_jvue.exportMarkup(file);
      waitForIdle();
    }
  }
  
  /**
   * Lets event forwarding pass an empty string instead of null when a VueEvent has no parameter.
   */
  private static String toStringOrEmpty(Object obj)
  {
    if (obj != null) {
      return obj.toString();
    }
    return "";
  }
  
  /**
   * Each recognized key sets one field; unknown keys, unknown values and numbers that fail to
   * parse are ignored without error.
   */
  private static PrintProperties buildPrintProperties(Hashtable printOptions)
  {
    PrintProperties props = new PrintProperties();
    Enumeration e = printOptions.keys();
    while (e.hasMoreElements())
    {
      String parameter = (String)e.nextElement();
      String value = (String)printOptions.get(parameter);
      if (parameter.equals("ORIENTATION"))
      {
        if (value.equals("LANDSCAPE")) {
          props.getOptions().setOrientation(1);
        } else if (value.equals("PORTRAIT")) {
          props.getOptions().setOrientation(0);
        } else if (value.equals("AUTO")) {
          props.getOptions().setOrientation(2);
        }
      }
      else if (parameter.equals("AREA"))
      {
        if (value.equals("DISPLAY")) {
          props.getOptions().setArea(1);
        } else if (value.equals("EXTENTS")) {
          props.getOptions().setArea(0);
        }
      }
      else if (parameter.equals("SCALE"))
      {
        if (value.equals("FIT"))
        {
          props.getOptions().setScaling(0);
        }
        else if ((value.length() > 2) && (value.charAt(value.length() - 1) == '%'))
        {
          String numberString = value.substring(0, value.length() - 1);
          try
          {
            double scale = Double.parseDouble(numberString);
            props.getOptions().setScaling(2);
            props.getOptions().setScale(scale);
          }
          catch (NumberFormatException nfe) {}
        }
        else
        {
          try
          {
            double scale = Double.parseDouble(value);
            props.getOptions().setScaling(1);
            props.getOptions().setFactor1(1.0D);
            props.getOptions().setFactor2(scale);
          }
          catch (NumberFormatException nfe) {}
        }
      }
      else if (parameter.equals("UNITS"))
      {
        if (value.equals("INCH")) {
          props.getOptions().setUnits(1);
        } else if (value.equals("MM")) {
          props.getOptions().setUnits(2);
        }
      }
      else if (parameter.equals("FORCETOBLACK"))
      {
        if (value.equals("TRUE")) {
          props.getOptions().setForceToBlack(true);
        } else if (value.equals("FALSE")) {
          props.getOptions().setForceToBlack(false);
        }
      }
      else if (parameter.equals("ALIGNMENT"))
      {
        if (value.equals("CUSTOM")) {
          props.getOptions().setOffsetType(0);
        } else if (value.equals("TOPLEFT")) {
          props.getOptions().setOffsetType(1);
        } else if (value.equals("TOPCENTER")) {
          props.getOptions().setOffsetType(2);
        } else if (value.equals("TOPRIGHT")) {
          props.getOptions().setOffsetType(3);
        } else if (value.equals("MIDDLELEFT")) {
          props.getOptions().setOffsetType(4);
        } else if (value.equals("CENTER")) {
          props.getOptions().setOffsetType(5);
        } else if (value.equals("MIDDLERIGHT")) {
          props.getOptions().setOffsetType(6);
        } else if (value.equals("BOTTOMLEFT")) {
          props.getOptions().setOffsetType(7);
        } else if (value.equals("BOTTOMCENTER")) {
          props.getOptions().setOffsetType(8);
        } else if (value.equals("BOTTOMRIGHT")) {
          props.getOptions().setOffsetType(9);
        }
      }
      else if (parameter.equals("PRINTOFFSETX"))
      {
        // Reads the current custom offset, changes only x and writes it back, so PRINTOFFSETX and
        // PRINTOFFSETY combine whatever order the enumeration visits them in.
        try
        {
          PAN_CtlPoint pt = props.getOptions().getCustomOffset();
          pt.x = Double.parseDouble(value);
          props.getOptions().setCustomOffset(pt);
        }
        catch (NumberFormatException nfe) {}
      }
      else if (parameter.equals("PRINTOFFSETY"))
      {
        try
        {
          PAN_CtlPoint pt = props.getOptions().getCustomOffset();
          pt.y = Double.parseDouble(value);
          props.getOptions().setCustomOffset(pt);
        }
        catch (NumberFormatException nfe) {}
      }
      else if (parameter.equals("PRINTROWHEADERS"))
      {
        if (value.equals("TRUE")) {
          props.getOptions().setPrintSSRowHeaders(true);
        } else if (value.equals("FALSE")) {
          props.getOptions().setPrintSSRowHeaders(false);
        }
      }
      else if (parameter.equals("PRINTCOLHEADERS"))
      {
        if (value.equals("TRUE")) {
          props.getOptions().setPrintSSColHeaders(true);
        } else if (value.equals("FALSE")) {
          props.getOptions().setPrintSSColHeaders(false);
        }
      }
      else if (parameter.equals("LH"))
      {
        props.getHeaders().setTopLeftText(value);
      }
      else if (parameter.equals("CH"))
      {
        props.getHeaders().setTopCenterText(value);
      }
      else if (parameter.equals("RH"))
      {
        props.getHeaders().setTopRightText(value);
      }
      else if (parameter.equals("LF"))
      {
        props.getHeaders().setBottomLeftText(value);
      }
      else if (parameter.equals("CF"))
      {
        props.getHeaders().setBottomCenterText(value);
      }
      else if (parameter.equals("RF"))
      {
        props.getHeaders().setBottomRightText(value);
      }
      else if (parameter.equals("PRINTDRIVER"))
      {
        props.getOptions().setPrinter(value);
      }
      else if (parameter.equals("PAPERSIZE"))
      {
        try
        {
          props.getOptions().setPaperSize(Integer.parseInt(value));
        }
        catch (NumberFormatException nfe) {}
      }
      else if (parameter.equals("PAGERANGE"))
      {
        if (value.equals("ALL"))
        {
          props.getOptions().setPages(0);
        }
        else if (value.equals("CURRENT"))
        {
          props.getOptions().setPages(1);
        }
        else
        {
          // "3-7" gives pages mode 2 from 3 to 7; "3-" splits into a single element because
          // trailing empty strings are dropped, so it is ignored.
          String[] v = value.split("-");
          if ((v != null) && (v.length == 2)) {
            try
            {
              int from = Integer.parseInt(v[0]);
              int to = Integer.parseInt(v[1]);
              props.getOptions().setPages(2);
              props.getOptions().setFromPage(from);
              props.getOptions().setToPage(to);
            }
            catch (NumberFormatException nfe) {}
          }
        }
      }
    }
    return props;
  }
  
  /**
   * Chooses the option class from FORMAT, applies the keys that class understands, sets a default
   * input range for 2D options, and finally applies the format, subformat and output file name.
   */
  private static ConvertOptions createConvertOptions(VueBean vueBean, Hashtable options)
  {
    ConvertOptions convertOptions = null;
    // FORMAT must be stored before convertIt runs; without it, format.equals throws
    // NullPointerException.
    String format = (String)options.get("FORMAT");
    if (format.equals("PCVC_PDF"))
    {
      convertOptions = new VectorConvertOptions();
    }
    else if (format.indexOf("PC3D_") == 0)
    {
      convertOptions = new ConvertOptions3D();
      Enumeration e = options.keys();
      while (e.hasMoreElements())
      {
        String parameter = (String)e.nextElement();
        String value = (String)options.get(parameter);
        if (parameter.equals("STL_POSITIVE_TRIANGLES"))
        {
          int flags = ((ConvertOptions3D)convertOptions).getFlags();
          if (value.equals("ON")) {
            // ON sets bit 0x2 and OFF clears only that bit, leaving the other flags as they were;
            // for example, flags 5 become 7 with ON, and 7 become 5 with OFF.
            flags |= 0x2;
          } else if (value.equals("OFF")) {
            flags &= 0xFFFFFFFD;
          }
          ((ConvertOptions3D)convertOptions).setFlags(flags);
        }
        else if (parameter.equals("AREA"))
        {
          int[] selectedEntities = null;
          if (value.equals("SELECTED"))
          {
            VueEntity[] entities = vueBean.getController().get3DController().getSelector().get();
            
            // With no selection (a null array), the list of selected IDs is empty; any AREA value
            // other than "SELECTED" also gives an empty list.
            selectedEntities = new int[entities == null ? 0 : entities.length];
            for (int i = 0; i < selectedEntities.length; i++) {
              selectedEntities[i] = entities[i].getID();
            }
          }
          else
          {
            selectedEntities = new int[0];
          }
          ((ConvertOptions3D)convertOptions).setSelectedEntities(selectedEntities);
        }
      }
    }
    else
    {
      // The raster size starts at 640 by 480 and is changed only by SIZEX or SIZEY.
      convertOptions = new RasterConvertOptions();
      ((RasterConvertOptions)convertOptions).setWidth(640.0D);
      ((RasterConvertOptions)convertOptions).setHeight(480.0D);
      Enumeration e = options.keys();
      while (e.hasMoreElements())
      {
        String parameter = (String)e.nextElement();
        String value = (String)options.get(parameter);
        if (parameter.equals("AREA"))
        {
          if (value.equals("DISPLAY")) {
            ((RasterConvertOptions)convertOptions).setArea(1);
          } else if (value.equals("EXTENTS")) {
            ((RasterConvertOptions)convertOptions).setArea(0);
          }
        }
        else if (parameter.equals("SIZEX"))
        {
          try
          {
            ((RasterConvertOptions)convertOptions).setWidth(Double.parseDouble(value));
            ((RasterConvertOptions)convertOptions).setScaleType(0);
          }
          catch (NumberFormatException nfe) {}
        }
        else if (parameter.equals("SIZEY"))
        {
          try
          {
            ((RasterConvertOptions)convertOptions).setHeight(Double.parseDouble(value));
            ((RasterConvertOptions)convertOptions).setScaleType(0);
          }
          catch (NumberFormatException nfe) {}
        }
        else if (parameter.equals("SCALE"))
        {
          try
          {
            ((RasterConvertOptions)convertOptions).setScaleFactor(Integer.parseInt(value));
            ((RasterConvertOptions)convertOptions).setScaleType(1);
          }
          catch (NumberFormatException nfe) {}
        }
        else if (parameter.equals("COLORDEPTH"))
        {
          // "ORIGINAL", and any value that does not parse, leaves the color depth at -1.
          int colorDepth = -1;
          if (!value.equals("ORIGINAL")) {
            try
            {
              colorDepth = Integer.parseInt(value);
            }
            catch (NumberFormatException nfe) {}
          }
          ((RasterConvertOptions)convertOptions).setColorDepth(colorDepth);
        }
        else if (parameter.equals("PAGERANGE"))
        {
          // The numbers used for the raster page range differ from the ones buildPrintProperties
          // uses for the same words: CURRENT is 2 here and 1 there, and an explicit range is 1
          // here and 2 there.
          if (value.equals("ALL"))
          {
            ((RasterConvertOptions)convertOptions).setPages(0);
          }
          else if (value.equals("CURRENT"))
          {
            ((RasterConvertOptions)convertOptions).setPages(2);
          }
          else
          {
            String[] v = value.split("-");
            if ((v != null) && (v.length == 2)) {
              try
              {
                int from = Integer.parseInt(v[0]);
                int to = Integer.parseInt(v[1]);
                ((RasterConvertOptions)convertOptions).setPages(1);
                ((RasterConvertOptions)convertOptions).setFromPage(from);
                ((RasterConvertOptions)convertOptions).setToPage(to);
              }
              catch (NumberFormatException nfe) {}
            }
          }
        }
      }
    }
    if ((convertOptions instanceof ConvertOptions2D))
    {
      // An area of 1 takes the controller's view extents as the input range; any other area takes
      // the extended page size. Without a controller or range, the input range is left as it was.
      if (((ConvertOptions2D)convertOptions).getArea() == 1)
      {
        if ((vueBean.getController() != null) && (vueBean.getController().getViewExtents() != null))
        {
          PAN_CtlRange range = vueBean.getController().getViewExtents();
          ((ConvertOptions2D)convertOptions).setInputRange(range);
        }
      }
      else if ((vueBean.getController() != null) && (vueBean.getController().getPageSizeEx() != null))
      {
        PAN_CtlRange range = vueBean.getController().getPageSizeEx();
        ((ConvertOptions2D)convertOptions).setInputRange(range);
      }
    }
    // Runs for every option class, so FORMAT, SUBFORMAT and OUTPUT are applied after the
    // class-specific keys; a SUBFORMAT that does not parse is skipped.
    Enumeration e = options.keys();
    while (e.hasMoreElements())
    {
      String parameter = (String)e.nextElement();
      String value = (String)options.get(parameter);
      if (parameter.equals("FORMAT"))
      {
        convertOptions.setFormat(value);
      }
      else if (parameter.equals("SUBFORMAT"))
      {
        try
        {
          convertOptions.setSubFormatID(Integer.parseInt(value));
        }
        catch (NumberFormatException nfe) {}
      }
      else if (parameter.equals("OUTPUT"))
      {
        convertOptions.setFileName(value);
      }
    }
    return convertOptions;
  }
  
  /**
   * The short sleep comes before waitForLastMethod; an interrupt during the sleep is caught and
   * discarded, which also clears the thread's interrupt status.
   */
  private void waitForIdle()
  {
    if (this.m_jvue != null)
    {
      try
      {
        Thread.sleep(50L);
      }
      catch (InterruptedException ie) {}
      this.m_jvue.waitForLastMethod();
    }
  }
  
  /**
   * Compares the text after the last dot, ignoring case: "a.csv" matches "csv", while "a." and "a"
   * return false. The text after the dot can include path separators, such as "v1/out" for
   * "dir.v1/out", which does not match.
   */
  private boolean hasFileExtension(String filename, String ext)
  {
    int i = filename.lastIndexOf(".");
    if ((i >= 0) && (i < filename.length() - 1))
    {
      filename.substring(0, i);
      String ext1 = filename.substring(i + 1, filename.length());
      return ext1.compareToIgnoreCase(ext) == 0;
    }
    return false;
  }
  
  /**
   * Compares canonical forms while walking up from aFile through each parent, so a file counts as
   * inside its own path; for example, /home/u/out/a.pdf is under /home/u. An IOException during
   * canonicalization yields false.
   */
  public boolean isSubDirectory(File aParentFile, File aFile) {
    try {
      File f1 = aParentFile.getCanonicalFile();
      for (File f2 = aFile.getCanonicalFile(); f2 != null; f2 = f2.getParentFile()) {
        if (f1.equals(f2))
          return true;
      }
      return false;
    }
    catch (IOException e) {
    }
    return false;
  }
  
  // Only allows paths to files that do not exist yet, located under the user's
  // home, working or temporary directory.
  private boolean isAllowedFilePath(String aPath) {
	  // Null or empty paths are rejected. A path is accepted only if it does not exist yet and
	  // lies under the user.home, user.dir or java.io.tmpdir folder; for example, a new file in
	  // the temp folder passes, but an existing file there does not.
	  boolean lRetval = false;
	  if ( (aPath != null) && (aPath.length() != 0) ) {
		  File f = new File(aPath);
		  if ( (! f.exists()) ) {
			  String s = System.getProperty("user.home");
			  String s2 = System.getProperty("user.dir");
			  String s3 = System.getProperty("java.io.tmpdir");
			  if ( (isSubDirectory(new File(s), new File(aPath))) ||
					  (isSubDirectory(new File(s2), new File(aPath))) ||
					  (isSubDirectory(new File(s3), new File(aPath)))) {
				  lRetval = true;
			  }
		  }
	  }
	  return lRetval;
  }
  
  public void componentAdded(ContainerEvent arg0) {}
  
  /**
   * Any component removed from the parent triggers destroy, not only this container, because the
   * listener was registered on the parent in initActiveX.
   */
  public void componentRemoved(ContainerEvent arg0)
  {
    if (this.m_jvue != null) {
      this.m_jvue.destroy();
    }
  }
  
  /**
   * Does anything only when both the viewer and a listener exist, so a listener added after this
   * callback never gets doneInit, and the bean's events are not subscribed to.
   */
  public void onInitDone()
  {
    Messages.debugMsg("JVueAX.onInitDone invoked.");
    if ((this.m_jvue != null) && (this.m_eventListener != null))
    {
      Container parent = getParent();
      if (parent != null)
      {
        // Matches this container and the root pane to the parent's current size, then invalidates
        // the root pane so it is laid out again.
        Dimension d = parent.getSize();
        setSize(d);
        this.m_rootPane.setSize(d);
        this.m_rootPane.invalidate();
      }
      JVueAXEvent evt = new JVueAXEvent(this, 0, 0, null);
      this.m_eventListener.doneInit(evt);
      // The four listeners are added to the active bean present at this moment; events from beans
      // that become active later do not reach this container through these registrations.
      this.m_jvue.getActiveVueBean().getVueEventBroadcaster().addFileListener(this);
      this.m_jvue.getActiveVueBean().getVueEventBroadcaster().addViewListener(this);
      this.m_jvue.getActiveVueBean().getVueEventBroadcaster().addMarkupListener(this);
      this.m_jvue.getActiveVueBean().getVueEventBroadcaster().addStateListener(this);
      Messages.debugMsg("JVueAX.onInitDone: VueEvent listeners registered.");
    }
  }
  
  /**
   * Returns null until initJVue has finished calling init on the viewer.
   */
  public CRootPane getCRootPane()
  {
    return this.m_rootPane;
  }
  
  /**
   * The viewer is always told that the system tray and single-instance mode are unsupported.
   */
  public boolean isSupportSystemTray()
  {
    return false;
  }
  
  public boolean isSupportSingleInstance()
  {
    return false;
  }
  
  /**
   * Gives the viewer the AWT parent this container is placed in, which is null when it is not
   * attached.
   */
  public Container getContainerParent()
  {
    return getParent();
  }
  
  /**
   * Each of the four event callbacks copies the source, type and event code into a JVueAXEvent,
   * turns the parameter into a string (or "" when it is null) and drops the event when no listener
   * is registered.
   */
  public void onFileEvent(VueEvent evt)
  {
    if (this.m_eventListener != null)
    {
      JVueAXEvent axEvt = new JVueAXEvent(evt.getSource(), evt.getType(), evt.getEvent(), toStringOrEmpty(evt.getParameter()));
      
      this.m_eventListener.onFileEvent(axEvt);
    }
  }
  
  public void onViewEvent(VueEvent evt)
  {
    if (this.m_eventListener != null)
    {
      JVueAXEvent axEvt = new JVueAXEvent(evt.getSource(), evt.getType(), evt.getEvent(), toStringOrEmpty(evt.getParameter()));
      
      this.m_eventListener.onViewEvent(axEvt);
    }
  }
  
  public void onMarkupEvent(VueEvent evt)
  {
    if (this.m_eventListener != null)
    {
      JVueAXEvent axEvt = new JVueAXEvent(evt.getSource(), evt.getType(), evt.getEvent(), toStringOrEmpty(evt.getParameter()));
      
      this.m_eventListener.onMarkupEvent(axEvt);
    }
  }
  
  public void onStateEvent(VueEvent evt)
  {
    if (this.m_eventListener != null)
    {
      JVueAXEvent axEvt = new JVueAXEvent(evt.getSource(), evt.getType(), evt.getEvent(), toStringOrEmpty(evt.getParameter()));
      
      this.m_eventListener.onStateEvent(axEvt);
    }
  }
}
