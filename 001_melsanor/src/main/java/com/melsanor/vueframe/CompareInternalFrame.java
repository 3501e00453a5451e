/*
 * Hosts three bean panels in one internal frame (two source files and a comparison result) and
 * keeps them in step. Construction runs on the event dispatch thread. It wraps each bean in a
 * titled panel with minimize, maximize and restore buttons and hands the panels to a
 * CompareLayoutManager, keyed by each bean's hash code. The frame listens on the frame
 * broadcaster. File loads update titles and re-render the compare bean. View changes on the active
 * bean are copied to the other two through each bean's user transform via captureSource and
 * propagateView, and ECAD page and layer changes can be mirrored between the two files. Mouse
 * presses choose the active bean, while updateView detaches everything and nulls the beans.
 */
package com.melsanor.vueframe;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlCompareFile;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.graphics.TransformUtil2;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue3d.VueModelAttributes;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.vuebean.CompareVueBean;
import com.melsanor.vuebean.Vue2DController;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueFileListener;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vuebean.event.VueModelListener;
import com.melsanor.vuebean.event.VueViewListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Enumeration;

import javax.swing.border.BevelBorder;

/**
 * This class implements functionality of a frame that has 2 VueBeans
 * and 1 CompareVueBean.  The two VueBeans always contain files to
 * be compared and the CompareVueBean shows the results of the comparison.
 */
public class CompareInternalFrame 
       extends AbstractInternalFrame 
       implements VueFileListener, VueViewListener, VueModelListener,
                  MouseListener, MouseMotionListener, ActionListener {
  //
  // The strings to be displayed for the title bars.
  //
  private String m_compareTitleNormal = "Compare";
  /**
   * Default compare titles; updateTitles may replace both with parts of the COMPARE_RESULT_STRINGS
   * resource, and the error text is shown whenever the two files' types differ.
   */
  private String m_compareTitleError = "Cannot compare";
  /**
   * One-shot flag rather than a count: onFileEvent moves it from 0 to 1 the first time both beans
   * have file info, so the black background, showFile call and mouse listener hookup happen once.
   */
  private int m_numBeans = 0;

  /**
   * Title labels for the three panels; findBeanFor compares event sources against them to tell
   * which bean a click on a title belongs to.
   */
  private CLabel m_firstTitle = null;
  private CLabel m_secondTitle = null;
  private CLabel m_compareTitle = null;
  private String m_firstFileName = "File 1", m_secondFileName = "File 2";
  /**
   * highlightTitle paints the active bean's title with the darker selected color and the other two
   * titles with this lighter one.
   */
  private Color m_unSelectedTitleColor = new Color(163,163,209);
  private Color m_selectedTitleColor = new Color(100,100, 180);

  /**
   * Opaque value held only through the package-level setViewState and getViewState pair.
   */
  private Object m_viewState = null;

  /**
   * Outer file panels built by createFilePanel; each is the parent of its client panel and title
   * bar, which is how findBeanFor maps clicks and button actions back to a bean.
   */
  private CPanel m_panel1;
  private CPanel m_panel2;
  private CPanel m_panel3;

  /**
   * Bean that currently takes input; set through setVueBean and read by view propagation, page
   * queries and getCompareFile.
   */
  private VueBean m_activeVueBean;
  /**
   * Text that getFrameName appends after the application short name; updateTitles overwrites it
   * with the first part of the result strings when that part exists.
   */
  private String   m_title = null;
  private VueBean m_firstVueBean, m_secondVueBean;
  private CompareVueBean m_compareVueBean;
  /**
   * View propagation state: m_srcVueBean is the bean whose view is copied and the two dirty fields
   * hold the beans still to update; captureSource fills them and propagateView drains and clears
   * them.
   */
  private VueBean m_srcVueBean = null, m_dirtyVueBean1 = null,
                  m_dirtyVueBean2 = null;
  /**
   * Set for ONVIEWCHANGED so that copyView also carries rotation and flip; propagateView clears it
   * after the second target is copied.
   */
  private boolean m_viewChanged = false;

  static final long serialVersionUID = -8505732910400174843L;

  /**
   * Creates a new frame to compare the contents of two wrapped VueBeans.
   */
  public CompareInternalFrame(VueFrame frame,
                              VueBean first, VueBean second,
                              CompareVueBean compareBean) {
    // The layout must be built on the event dispatch thread. When the constructor already runs
    // there, initComponents is called directly; otherwise construction is handed to a
    // CompareStartTask through invokeAndWait. Any exception is only reported through
    // Messages.error, so the frame can exist with its beans unset.
    super(frame);
    m_title = "";
    try {
      if (GUIFactory.getUtilities().isEventDispatchThread()) {
        initComponents(frame, first, second, compareBean);
      }
      else {
        GUIFactory.getUtilities().invokeAndWait(
            new CompareStartTask(this, frame, first, second, compareBean));
      }
    }
    catch (Exception e) {
      Messages.error("Failed to initialize compare frame", e);
    }
  }

  private void initComponents(
      VueFrame frame, VueBean first, VueBean second, CompareVueBean compareBean) {
    // Registration on the frame broadcaster routes file, view and model events into onFileEvent,
    // onViewEvent and onModelEvent; updateView undoes it.
    registerListeners();

    m_firstVueBean = first;
    // These label texts are placeholders; updateTitles and updateTitle replace them with document
    // names once files are known.
    m_firstTitle = GUIFactory.createLabel("File 1");
    m_panel1 = createFilePanel(m_firstVueBean, m_firstTitle);
    // All three viewers start inactive; initialize then activates the first one through
    // setVueBean.
    m_firstVueBean.getViewer().setActive(false);

    m_secondVueBean = second;
    m_secondTitle = GUIFactory.createLabel("File 2 with a very long name");
    m_panel2 = createFilePanel(m_secondVueBean, m_secondTitle);
    m_secondVueBean.getViewer().setActive(false);
    
    // The compareBean has already been created.
    m_compareVueBean = compareBean;
    m_compareTitle = GUIFactory.createLabel("Compare");
    m_panel3 = createFilePanel(m_compareVueBean, m_compareTitle);
    m_compareVueBean.getViewer().setActive(false);

    // Visibility flags come from the Compare profile section, with additions and deletions shown
    // and unchanged regions hidden by default.
    setAdditionsVisible(
        getFrame().getProfile().getBoolean("Compare", "ViewAdditions", true));
    setDeletionsVisible(
        getFrame().getProfile().getBoolean("Compare", "ViewDeletions", true));
    setUnchangedVisible(
        getFrame().getProfile().getBoolean("Compare", "ViewUnchanged", false));
    // finally, lay out all the stuff.
    layoutPanels();
  }

  private CompareInternalFrame getSelf() {
    return this;
  }
  private void setButtonIcon(CButton btn, String iconName) {
    btn.setIcon(IconCache.loadIcon(iconName));
  }

  /**
   * Builds a bar with the title label in the centre and a one-row strip of minimize, maximize and
   * restore buttons at the east. The buttons send their action command to actionPerformed, which
   * walks back up from the button through this bar to find the bean.
   */
  private CPanel createTitleBar(CLabel title) {
    CButton minimize, maximize, restore;
    CPanel tmp = GUIFactory.createPanel(new GridLayout(1, 3));

    minimize = GUIFactory.createButton();
    maximize = GUIFactory.createButton();
    restore = GUIFactory.createButton();
    setButtonIcon(minimize, "/com/melsanor/vueframe/images/minimize.gif");
    setButtonIcon(maximize, "/com/melsanor/vueframe/images/maximize.gif");
    setButtonIcon(restore, "/com/melsanor/vueframe/images/restore.gif");
    // One Dimension object is reused for every size: the title is set to its own width at height
    // 20, each button to 20 by 20, and the three-button strip to 60 by 20.
    Dimension preferredSize = title.getPreferredSize();
    preferredSize.height = 20;
    title.setPreferredSize(preferredSize);
    preferredSize.width = 20;
    minimize.setPreferredSize(preferredSize);
    maximize.setPreferredSize(preferredSize);
    restore.setPreferredSize(preferredSize);

    preferredSize.width = 60;
    preferredSize.height = 20;
    tmp.setPreferredSize(preferredSize);

    tmp.setBorder(null);
    minimize.setActionCommand("MINIMIZE");
    maximize.setActionCommand("MAXIMIZE");
    restore.setActionCommand("RESTORE");
    maximize.addActionListener(this);
    minimize.addActionListener(this);
    restore.addActionListener(this);

    tmp.add((Component) minimize);
    tmp.add((Component) maximize);
    tmp.add((Component) restore);

    CPanel pnlBar = GUIFactory.createPanel(new BorderLayout());
    pnlBar.add((Component) title, BorderLayout.CENTER);
    pnlBar.add((Component) tmp, BorderLayout.EAST);

    return pnlBar;
  }

  /**
   * Wraps a bean in a raised, bordered panel with the title bar on top and the bean centred in a
   * client panel. This frame listens on both the title and the client panel so that a press
   * selects the bean.
   */
  private CPanel createFilePanel(VueBean vue, CLabel title) {
    title.setOpaque(true);
    title.setForeground(Color.white);

    vue.setOwner(this);

    CPanel titleBar = createTitleBar(title);
    title.addMouseListener(getSelf());

    CPanel clientPanel = GUIFactory.createPanel();
    clientPanel.setLayout(new BorderLayout());
    clientPanel.add(vue, BorderLayout.CENTER);
    clientPanel.addMouseListener(getSelf());


    CPanel pnlFile = GUIFactory.createPanel();
    pnlFile.setLayout(new BorderLayout());
    pnlFile.add((Component) titleBar, BorderLayout.NORTH);
    pnlFile.add((Component) clientPanel, BorderLayout.CENTER);

    pnlFile.setBorder(GUIFactory.createBevelBorder(
                            BevelBorder.RAISED, Color.lightGray, Color.darkGray));

    return pnlFile;
  }

  public VueBean getVueBean() {
    return m_activeVueBean;
  }

  /**
   * Switches input to another bean: the old viewer is deactivated, the new one activated and its
   * title highlighted, then an ONACTIVEVIEW file event carrying the previously active bean is
   * broadcast. Passing null only deactivates the current viewer and leaves the title colors alone.
   */
  public void setVueBean(VueBean activeBean) {
    VueBean oldBean = m_activeVueBean;

    // deactivate the viewer of the current active bean
    if(m_activeVueBean != null) {
      m_activeVueBean.getViewer().setActive(false);
    }

    m_activeVueBean = activeBean;

    // activate the viewer of the newly active bean
    if(m_activeVueBean != null) {
      m_activeVueBean.getViewer().setActive(true);
    }
    
    highlightTitle(activeBean);

    //notify others of that change.
		VueEvent ev = new VueEvent(VueEvent.FILEEVENT,
			                         VueEvent.ONACTIVEVIEW,
			                         getFrame(),
			                         oldBean);
		getFrame().getVueBroadcaster().notifyListeners(ev);
  }

  public VueBean getFirstVueBean() {
    return m_firstVueBean;
  }

  public VueBean getSecondVueBean() {
    return m_secondVueBean;
  }

  public CompareVueBean getCompareVueBean() {
    return m_compareVueBean;
  }

  /**
   * Change the page(pages) firstVueBean and secondVueBean(compareVueBean) shown.
   * This method has no effect if fromPage or toPage exceed the page count.
   * If only fromPage is specified (toPage is -1), the second file keeps its current page.
   * If only toPage is specified, the first page is not changed.
   */
  public void setComparePages(int fromPage, int toPage) {
    // Either argument may be -1 to leave that side unchanged. The guards use <, so a page equal to
    // the page count passes: with 3 pages, fromPage 4 returns at once and 3 proceeds.
    PAN_CtlCompareFile compare = null;
    if (getPageCount(getFirstVueBean()) < fromPage) {
      return;
    }
    if (getPageCount(getSecondVueBean()) < toPage) {
      return;
    }

    // In 3D mode the running comparison is read from the compare bean's 3D entity and stopped, and
    // its compare file is kept so that its document and page can be reused below.
    if (getCompareVueBean().is3DMode()) {
      // we need to stop old compare
      // before we can change the files individually.
      compare = (PAN_CtlCompareFile) getCompareVueBean().getController().get3DController().getVueEntity().getEntityAttributes().getUserAttribute(
          VueModelAttributes.ATTRIB_COMPARE_MODEL);

      getCompareVueBean().getController().get3DController().endCompare();
      getCompareVueBean().reset3DCompare();
    }
    // When the first file moves to another page and no target page was given, toPage is taken from
    // the stopped comparison or from the second bean's current page, so the second side is set
    // again too.
    if(fromPage != -1 &&
       fromPage != getFirstVueBean().getPage()) {
      getFirstVueBean().setPage(fromPage);
      //need to reset toPage as well
      if(toPage == -1) {
        toPage = compare != null ? compare.getPage() : getSecondVueBean().getPage();
      }
    }

    if(toPage != -1) {
      // reloadFile starts true only when a 3D comparison was stopped, because the second bean must
      // then get that document back. A successful 3D compare clears both flags and sets up the 3D
      // compare view instead.
      boolean reloadFile = compare != null, resetPage = true;
      if (getFirstVueBean().is3dPage()) {
        if (compare == null) {
           // With no stopped comparison, a compare file is built from the second bean's document
           // ID so that the 3D controller has a document and page to compare.
           compare = new PAN_CtlCompareFile(getSecondVueBean().getDocID());
        }
        compare.setPage(toPage);

        if (getFirstVueBean().getController().get3DController().
            compare3DFile(compare)) {
          reloadFile = resetPage = false;
          getCompareVueBean().setup3DCompare();
           // we start old compare again...
        }
      }

      if (reloadFile) {
        getSecondVueBean().setFile(compare.getDocID());
      }
      if (resetPage) {
        if (toPage != getSecondVueBean().getPage()) {
           getSecondVueBean().setPage(toPage);
        }
      }
    }

    // Afterwards titles are recomputed, the compare bean is notified, the frame's active view is
    // pointed at this frame's active bean, and that bean is zoomed to fit.
    updateTitles();
    getCompareVueBean().notifyVueEvent(1, 12);
    getFrame().getActiveView().setVueBean(getVueBean());
    getVueBean().getController().zoomFit();
  }
  
  public String getFrameName() {
    // With m_title still empty, as the constructor leaves it, the result is the short name
    // followed by " - ".
    String frameName = Resources.loadFrameString("JVUE_SHORTNAME");
    return frameName + " - " + m_title;
  }

  /**
   * Sets the title shown after the application name.
   */
  public void setFrameTitle(String title) {
    m_title = title;
  }


  public void onFrameReady() {
    // does nothing.
  }

  public void initialize() {
    setVueBean(m_firstVueBean);
    updateTitles();
  }

  /**
   * Update the titles on compareFrame.
   * Compare happens after the files have been set in the vueBeans.
   */
  public void updateTitles() {
    // loadedFromIPC becomes true only when the first bean's 3D compare file names a first or
    // second set; both titles then show set labels and the file-name logic below is skipped.
    boolean loadedFromIPC = false;

    // first, see if we need an update because the first bean is 3D.
    if (m_firstVueBean.is3dPage()) {
      PAN_CtlCompareFile compareFile =
      (PAN_CtlCompareFile) m_firstVueBean.getController().get3DController().getVueEntity().getEntityAttributes().getUserAttribute(
          VueModelAttributes.ATTRIB_COMPARE_MODEL);
      if (compareFile != null) {
        if(compareFile.getFirstSet() != null ||
           compareFile.getSecondSet() != null) {
            m_firstTitle.setText(Resources.loadFrameString("SET1"));
            m_secondTitle.setText(Resources.loadFrameString("SET2"));
            loadedFromIPC = true;
          }
        // Without sets, the second title comes from the compare file's document name, falling back
        // to the last path segment of its original URL.
        if (!loadedFromIPC) {
          // hopefully, from IPC, the sets are set, and this is not necessary.
          String displayName = compareFile.getDocID().getDocName();
          if (displayName == null)  {
            String origURL = compareFile.getDocID().getOriginalUrl();
            displayName = getBaseName(origURL);
          }
          m_secondFileName = displayName;
          m_secondTitle.setText(displayName);
        }
      }
    }

    if (!loadedFromIPC) {
      String displayName = getDocName(m_firstVueBean);
      if (displayName == null) {
        displayName = getBaseName(m_firstVueBean.getFileInfo().getFileName());
      }
      m_firstFileName = displayName;
      m_firstTitle.setText(displayName);

      // For a 3D first page the second name was already taken from the compare file above, so the
      // second bean's own file info is read only for non-3D pages.
      if (!m_firstVueBean.is3dPage()) {
        // get name of second file only if it is not a 3d model and therefore file has not been loaded via IPC callback (loadedFromIPC == false).
        displayName = getDocName(m_secondVueBean);
        if (displayName == null) {
          displayName = getBaseName(m_secondVueBean.getFileInfo().getFileName());
        }
        m_secondFileName = displayName;
        m_secondTitle.setText(displayName);
      }
    }

    // COMPARE_RESULT_STRINGS is read as up to three parts in order: frame title, normal compare
    // title and error compare title. A missing part leaves the current value in place.
    StringBuffer buffer = Resources.loadFrameStringBuffer("COMPARE_RESULT_STRINGS");
    String string;
    string  = Resources.nextPart(buffer);
    if (string != null) {
      m_title = string;
    }
    string = Resources.nextPart(buffer);
    if (string != null) {
      m_compareTitleNormal = string;
    }
    string = Resources.nextPart(buffer);
    if (string != null) {
      m_compareTitleError = string;
    }

    // Unlike updateTitle, this reads both beans' file info without a null check, so both files
    // must be loaded when it runs.
    if (m_firstVueBean.getFileInfo().getType() !=
        m_secondVueBean.getFileInfo().getType()) {
      m_compareTitle.setText(m_compareTitleError);
    }
    else {
      m_compareTitle.setText(m_compareTitleNormal);
    }
  }

  /**
   * Returns null both when the bean has no file info and when its file info has no document name;
   * callers then fall back to getBaseName.
   */
  private String getDocName(VueBean vue) {
    String name = null;
    PAN_CtlFileInfo info = vue.getFileInfo();
    if (info != null) {
      name = info.getDocName();
    }
    return name;
  }

  /**
   * Keeps what follows the last backslash, or else the last slash: "C:\dir\a.dwg" gives "a.dwg"
   * and "/x/y.pdf" gives "y.pdf". A name with neither separator comes back whole, because
   * lastIndexOf yields -1 and the substring starts at 0.
   */
  String getBaseName(String fileName) {
    if(fileName.lastIndexOf('\\') != -1) {
      return fileName.substring(fileName.lastIndexOf('\\')+1);
    }
    else {
      return fileName.substring(fileName.lastIndexOf('/')+1);
    }
  }

  private void layoutPanels() {

    // The frame itself is the container; each panel is added under the string form of its bean's
    // hash code, the same key actionPerformed builds to maximize, minimize or restore that panel.
    Container contentPane = this;
    contentPane.setLayout(new CompareLayoutManager());

    // each panel is keyed by the hash code of its bean.
    contentPane.add("" + m_firstVueBean.hashCode(), (Component) m_panel1);
    contentPane.add("" + m_secondVueBean.hashCode(), (Component) m_panel2);
    contentPane.add("" + m_compareVueBean.hashCode(), (Component) m_panel3);

    contentPane.validate();
  }

  public void updateView() {
    // Detaches the frame: broadcaster callbacks stop, this listener leaves the first bean's child
    // components, all three panels are removed and the bean references dropped, after which the
    // bean getters return null.
    unregisterListeners();

    removeFirstMouseListener(getSelf());
    remove((Component) m_panel1);
    remove((Component) m_panel2);
    remove((Component) m_panel3);
    m_compareVueBean = null;
    m_firstVueBean = null;
    m_secondVueBean = null;
  }

  void highlightTitle(VueBean vueBean) {
    // A bean that is none of the three, including null, leaves all title colors as they are.
    if(vueBean == m_firstVueBean) {
      m_firstTitle.setBackground(m_selectedTitleColor);
      m_secondTitle.setBackground(m_unSelectedTitleColor);
      m_compareTitle.setBackground(m_unSelectedTitleColor);
    }
    else if(vueBean == m_secondVueBean) {
      m_secondTitle.setBackground(m_selectedTitleColor);
      m_firstTitle.setBackground(m_unSelectedTitleColor);
      m_compareTitle.setBackground(m_unSelectedTitleColor);
    }
    else if(vueBean == m_compareVueBean) {
      m_compareTitle.setBackground(m_selectedTitleColor);
      m_firstTitle.setBackground(m_unSelectedTitleColor);
      m_secondTitle.setBackground(m_unSelectedTitleColor);
    }

  }

  void updateTitle(VueBean vueBean) {
    // Only the title of the bean that changed is refreshed. The compare title is recomputed only
    // when both files have file info, choosing the error text when their types differ.
    String displayName;

    if(vueBean == m_firstVueBean) {
      displayName = getDocName(vueBean);
      if(displayName == null) {
        displayName = getBaseName(vueBean.getFileInfo().getFileName());
      }
      m_firstTitle.setText(displayName);
    }
    else if(vueBean == m_secondVueBean) {
      displayName = getDocName(vueBean);
      if(displayName == null) {
        displayName = getBaseName(vueBean.getFileInfo().getFileName());
      }
      m_secondTitle.setText(displayName);
    }
    
    if(m_firstVueBean.getFileInfo() != null &&
       m_secondVueBean.getFileInfo() != null) {
      if(m_firstVueBean.getFileInfo().getType() !=
         m_secondVueBean.getFileInfo().getType()) {
        m_compareTitle.setText(m_compareTitleError);
      }
      else {
        m_compareTitle.setText(m_compareTitleNormal);
      }
    }

  }

  public void onFileEvent(VueEvent event) {
    Object source = event.getSource();
    switch(event.getEvent()) {
      case VueEvent.ONSETFILE:
        // Before titles are touched, the compare bean gets a chance to refit the second file's
        // scale and offset to the newly loaded file.
        refreshAutoScale();
        if(source instanceof VueBean) {
          VueBean vueBean = (VueBean) source;

          if(source == m_firstVueBean || source == m_secondVueBean) {
            updateTitle(vueBean);
          }

          // The first time both files are loaded, the compare panel is prepared once, guarded by
          // m_numBeans. Later file loads only re-render the compare bean, and only while both
          // files are present.
          if(m_numBeans == 0 &&
             getFirstVueBean().getFileInfo() != null &&
             getSecondVueBean().getFileInfo() != null) {
            m_numBeans = 1;
            m_compareVueBean.setBackground(Color.black);
            m_firstVueBean.showFile(true);

            // With the Options NOVIEWPORTS profile flag set, both source beans switch to tile mode
            // 2 and the first is zoomed to fit.
            if(m_firstVueBean.getProfile().getBoolean(
                  "Options", "NOVIEWPORTS", false)) {
              getFirstVueBean().setTileMode(2);
              getSecondVueBean().setTileMode(2);
              getFirstVueBean().getController().zoomFit();
            }
            // Listeners go on the beans' child components, which is where findBeanFor expects a
            // VueBean parent.
            addMouseListenerToAll(getSelf());
          }
          else {
            // transfer event to compare bean
            if(getFirstVueBean().getFileInfo() != null &&
                 getSecondVueBean().getFileInfo() != null) {
              getCompareVueBean().reRender();
            }
          }
        }

        // This check runs for every ONSETFILE event, whatever its source. For a PCB pair, the bean
        // whose file has hint bit 0x100000 is searched for physical layers, and the artwork
        // comparison dialog is shown only if it has any.
        boolean isPcbPair = isPcbPair();
        if (isPcbPair) {
          if ((getFirstVueBean().getFileInfo().getHints()
              & 0x100000) != 0) {
            if (hasPhysicalLayers(getFirstVueBean())) {
              showPcbArtworkDialog();
            }
          }
          else {
            if (hasPhysicalLayers(getSecondVueBean())) {
              showPcbArtworkDialog();
            }
          }
        }
        break;
      case VueEvent.ONREGENERATE:
        getCompareVueBean().reRender();
        break;
      case VueEvent.ONSETPAGE:
          // A page change from a bean re-renders the compare view. With ECAD
          // COMPARE_PROPAGATE_PAGE on (default true) and both pages ECAD, the other bean moves to
          // the source bean's page; the inequality check leaves a bean alone if it is already on
          // that page.
          if (!(source instanceof VueBean)) {
              break;
          }
          getCompareVueBean().reRender();

          boolean sync_pages = getFirstVueBean().getProfile().getBoolean("ECAD", "COMPARE_PROPAGATE_PAGE", true);
          if (sync_pages && getFirstVueBean().isEcadPage() && getSecondVueBean().isEcadPage()) {
              int src_page = getFirstVueBean().getPage();
              if (getSecondVueBean().getPage() != src_page) {
                  if (source == getFirstVueBean()) {
                      getSecondVueBean().setPage(getFirstVueBean().getPage());
                  } else if (source == getSecondVueBean()) {
                      getFirstVueBean().setPage(getSecondVueBean().getPage());
                  }
              }
          }
          break;
    }

  }

  private boolean hasPhysicalLayers(VueBean bean) {
    // Forces the LAYER entity list to load, then returns true on the first layer whose Physical
    // Layer attribute is non-blank after trimming. A null enumeration, or no such layer, gives
    // false.
    Vue2DController c2d = bean.getController().get2DController();
    c2d.forceEntityListLoad(new String[]{"LAYER"});
    Enumeration layers = c2d.getEntities("LAYER");
    boolean hasPL = false;
    if (layers != null) {
        while (layers.hasMoreElements()) {
            Vue2DEntity layer = (Vue2DEntity) layers.nextElement();
            String phLayer = (String)layer.getAttribute("Physical Layer");
            if (phLayer != null && !phLayer.trim().equals("")) {
                hasPL = true;
                break;
            }
        }
    }

    return hasPL;
  }

  private void showPcbArtworkDialog() {
      // The dialog class is loaded by name and built reflectively with the frame as its only
      // constructor argument, then its no-argument show method is invoked. Any failure, including
      // the class being absent, is reported through Messages.msg instead of propagating.
      try {
          Class c = Class.forName("com.melsanor.ecadaction.dialogs.ArtworkComparisonDialog");
          Constructor con = c.getConstructor(VueFrame.class);
          Object inst = con.newInstance(getFrame());
          Method m = c.getMethod("show", null);
          m.invoke(inst, null);
      } catch (Exception ex) {
          Messages.msg("Cann't show PCBArtworkCompareDialog!", ex);
      }
  }

  private boolean isPcbPair() {
    // True only when both files have info and one carries hint bit 0x100000 while the other
    // carries 0x1000000, in either order. For example, hints 0x100000 and 0x1000000 give true,
    // while 0x100000 on both give false.
    PAN_CtlFileInfo file1 = getFirstVueBean().getFileInfo();
    PAN_CtlFileInfo file2 = getSecondVueBean().getFileInfo();

    boolean result = false;
    if (file1 != null && file2 != null) {
      result = ((file1.getHints() & 0x100000) != 0
                && (file2.getHints() & 0x1000000) != 0)
          || ((file1.getHints() & 0x1000000) != 0
              && (file2.getHints() & 0x100000) != 0);
    }
    return result;
  }

  public void onViewEvent(VueEvent event) {
    // In the compare bean's mixed mode every view event is ignored.
    if(getCompareVueBean().isMixedMode()) {
      return;
    }
      
    switch(event.getEvent()) {
      case VueEvent.ONREFRESHED:
        // Repaints of either source bean are mirrored in the compare viewer, except while the
        // compare bean shows a 3D page.
        if((getFirstVueBean() == event.getSource() ||
           getSecondVueBean() == event.getSource())
           && !getCompareVueBean().is3dPage()) {
          // refresh the compare window
          getCompareVueBean().getViewer().refresh();
        }
        break;
      // Extents are propagated only when both files are loaded and the event comes from the active
      // bean, so extent events raised by the other beans are not passed on.
      case VueEvent.ONVIEWEXTENTS:
        if(getFirstVueBean().getFileInfo() == null) {
          break;
        }

        if(getSecondVueBean().getFileInfo() == null) {
          break;
        }

        // Only the active view propagates its view to the other beans.
        if(getVueBean() != event.getSource())
          break;

        captureSource();
        propagateView(event.getSource());
        break;
      case VueEvent.ONVIEWCHANGED:
        // Any bean may be the source here, but the active bean's view is what gets copied, and
        // only when it has extents; m_viewChanged makes copyView also carry rotation and flip.
        if (!(event.getSource() instanceof VueBean)) {
          break;
        }

        if(getFirstVueBean().getFileInfo() == null) {
          break;
        }

        if(getSecondVueBean().getFileInfo() == null) {
          break;
        }

        VueBean sourceBean = getVueBean();
        if (sourceBean != null) {
          if (sourceBean.getViewExtents() == null) {
            break;
          }
          m_viewChanged = true;

          captureSource();
          propagateView(event.getSource());
        }

        break;
      case VueEvent.ONLAYERSCHANGED:
          // With ECAD COMPARE_PROPAGATE_LAYER on (default true), a layer change in one source bean
          // is mirrored in the other. sameLayers decides whether there is anything to copy. Each
          // slot of the target array then takes name, state, color and printability from the same
          // slot of the source, and a SetLayersStateJob applies the result through the target's
          // root job group.
          if (getFirstVueBean().isEcadPage() && getSecondVueBean().isEcadPage()) {
              boolean sync_layers = getFirstVueBean().getProfile().getBoolean("ECAD", "COMPARE_PROPAGATE_LAYER", true);
              if (sync_layers) {
                  Object source = event.getSource();
                  VueBean targetVue = null;
                  if (source == getFirstVueBean()) {
                      targetVue = getSecondVueBean();
                  } else if (source == getSecondVueBean()) {
                      targetVue = getFirstVueBean();
                  }
                  if (targetVue == null) {
                      break;
                  }
                  PAN_LAYER[] layers1 = ((VueBean) source).getLayersState();
                  PAN_LAYER[] layers2 = targetVue.getLayersState();
                  if (sameLayers(layers1, layers2)) {
                      PAN_LAYER[] layers = layers2;
                      for (int i = 0; i < layers2.length; i++) {
                          layers[i].setName(layers1[i].getName());
                          layers[i].setState(layers1[i].getState());
                          layers[i].setColor(layers1[i].getColor());
                          layers[i].setPrintable(layers1[i].isPrintable());
                      }
                      targetVue.getRootJobGroup().add(new SetLayersStateJob(this, "Set Layers", targetVue, layers));
                  }
              }
          }
      default:
        break;
    }
  }

  public void onModelEvent(VueModelEvent event) {
    // Any model event refreshes all three viewers, but only while the first bean shows a 3D page.
    if(getFirstVueBean().is3dPage()) {
      getFirstVueBean().getViewer().refresh();
      getSecondVueBean().getViewer().refresh();
      getCompareVueBean().getViewer().refresh();
    }
  }

  /**
   * Compare the content of layers arrays.
   * Returns true if both arrays hold the same layer names and at least one
   * layer differs in name order, state, color or printability.
   */
  private  boolean sameLayers(PAN_LAYER[] layers1,PAN_LAYER[] layers2) {
            // First pass: null arrays or different lengths give false at once, then every name in
            // layers1 must occur somewhere in layers2. Only presence is checked, so {A, A} against
            // {A, B} passes this pass.
            boolean result = true;
            if( layers1 == null || layers2 == null ) return false;
            if ( layers1.length != layers2.length ) return false;
            for ( int i = 0 ; i<layers1.length; i++ ) {
                boolean found = false;
                PAN_LAYER l = null;
                String name = layers1[i].getName();
                for( int j = 0; j<layers2.length; j++){
                    l = layers2[j];
                    if (l.getName().equals(name)) {
                        found = true;
                        break;
                    }
                }
                if( ! found) {
                    result = false;
                    break;
                }
            }
            
            // Second pass compares slot by slot, so the same layers in another order count as a
            // change: {A, B} against {B, A} returns true, while identical arrays return false.
            boolean changed = false;
            if (result) { // all layers found..
                //check is states are the same. If not then treat as layer set changed,
                for ( int i = 0 ; i<layers1.length; i++ ) {
                    if ( !layers1[i].getName().equals(layers2[i].getName())
                    
                        || layers1[i].getState() != layers2[i].getState()
                        || layers1[i].getColor() != layers2[i].getColor()
                        || layers1[i].isPrintable() != layers2[i].isPrintable() ) {
                        changed = true;
                        break;
                    }
                }
            } else {
                return false;
            }
            
            return changed;
  }

  /**
   * This method lets the compare bean update the scale and offset of the
   * second Vue Bean and, if it did, redraws the second bean and the
   * compare bean.
   */
  public void refreshAutoScale() {
    // autoScaleOffset reports whether it adjusted anything; only then are the second bean and the
    // compare view redrawn.
    boolean fixed = getCompareVueBean().autoScaleOffset();
    if (fixed)  {
      // first redraw the beans to refresh offsets
      getSecondVueBean().redraw();
      // now get the compareVueBean, make it repaint
      getCompareVueBean().reRender();
    }
  }

  /**
   * @param A The HMatrix to be applied to the bean
   * @param B  Compare that to the transform on second bean
   * @return True if the given matrix is equivalent to the second bean transform
   *         Returns false otherwise.
   */
  private boolean sameTransform(HMatrix A, HMatrix B) {
    // Only the x scale and the translation are compared, each through nearlyEqual. Two null
    // matrices are equal, and exactly one null matrix is not.
    if (A == null && B == null) {
      return true;
    }
    if (A != null && B != null) {
      double scaleA = A.getScales().x;
      double scaleB = B.getScales().x;
      PAN_CtlPoint transA, transB;
      transA = A.getTranslation(null);
      transB = B.getTranslation(null);
      return (nearlyEqual(scaleA, scaleB)) &&
        (nearlyEqual(transA.x, transB.x)) &&
        (nearlyEqual(transA.y, transB.y));
    }
    return false;
  }

  private boolean nearlyEqual(double a, double b) {
    // Relative tolerance: 10e-7 is 1e-6 of the larger magnitude. Equal values return true before
    // the division, so two zeros never divide by zero. 0 against any non-zero value gives ratio 1
    // and false, while 1000 against 1000.0005 gives about 5e-7 and true.
    double diff = Math.abs(a - b);
    double sum = Math.max(Math.abs(a), Math.abs(b));
    return  (diff == 0) ? true :
      ((diff / sum) < 10e-7);
  }

  /**
   * Applies the specified scale and offset to second vue bean.s
   * @param scale The scale to be applied.
   * @param offset_x The X offset to be applied.
   * @param offset_y The y offset to be applied
   */
  public void applyTransform(double scale, double offset_x, double offset_y) {
    // The matrix scales first and then translates by the offset. It replaces the second bean's
    // user transform, with a redraw of that bean and the compare view, only when it differs from
    // the current one, so repeated calls with the same values do no work.
    HMatrix tmp = new HMatrix();
    tmp.scale(scale, true);
    tmp.translate(new PAN_CtlPoint(offset_x, offset_y), true);
    if (!sameTransform(tmp, getSecondVueBean().getUserTransform())) {
      getSecondVueBean().setUserTransform(tmp);
      getSecondVueBean().redraw();
      getCompareVueBean().reRender();
    }
  }
  
  /**
   * This method resets scale and offset of second twin.
   * Scale and offsets are calculated so that page size of pages of compare 
   * beans remain same.
   */
  public void syncPageScale() {
    // Scales the second page onto the first by whichever axis ratio has the larger magnitude, and
    // moves its minimum corner onto the first page's. A first page 200 by 100 at (0,0) and a
    // second page 100 by 50 at (10,10) give scale 2 and offset (-20,-20). A second page of zero
    // width or height makes that ratio infinite or NaN.
    PAN_CtlRange range1 = getFirstVueBean().getPageSize();
    PAN_CtlRange range2 = getSecondVueBean().getPageSize();
    
    double scaleX = range1.width( ) / range2.width( );
    double scaleY = range1.height( ) / range2.height( );
    double scale = ( Math.abs(scaleX) > Math.abs(scaleY) ) ? 
      scaleX : scaleY;
    
    double offsetX = range1.min.x - range2.min.x * scale;
    double offsetY = range1.min.y - range2.min.y * scale;
    
    HMatrix tmp = new HMatrix();
    tmp.scale(scale, true);
    tmp.translate(new PAN_CtlPoint(offsetX, offsetY), true);
    getSecondVueBean().setUserTransform(tmp);
    
    getSecondVueBean().getController().zoomFit(true, true);
    getCompareVueBean().reRender();
  }
    /* Here is to propogate view between
     vue beans......*/
  private void captureSource() {
    // Does nothing while a capture is still pending. Otherwise the active bean becomes the source
    // and the other two fill the dirty slots. Source first gives second and compare, source second
    // gives first and compare, and source compare gives first and second.
    if(m_srcVueBean != null) {
      return;
    } else {
      m_srcVueBean = getVueBean();

      if(m_firstVueBean != m_srcVueBean) {
        m_dirtyVueBean1 = m_firstVueBean;
      }
      if(m_secondVueBean != m_srcVueBean) {
        if(m_dirtyVueBean1 == null) {
          m_dirtyVueBean1 = m_secondVueBean;
        } else {
          m_dirtyVueBean2 = m_secondVueBean;
        }
      }
      if(m_compareVueBean != m_srcVueBean) {
        m_dirtyVueBean2 = m_compareVueBean;
      }
    }

  }

  private void propagateView(Object sourceBean) {
    // Copies the source view into each pending target and clears that slot. The source is released
    // once the second slot is handled. The view-changed flag is cleared only after both copies, so
    // both targets receive rotation and flip.
    if(m_srcVueBean == null) {
      return;
    }

    if(m_dirtyVueBean1 != null) {
      copyView(m_dirtyVueBean1);
      m_dirtyVueBean1 = null;
    }

    if(m_dirtyVueBean2 != null) {
      copyView(m_dirtyVueBean2);
      m_dirtyVueBean2 = null;
      if(m_viewChanged) {
        m_viewChanged = false;
      }
      m_srcVueBean = null;
    }
    
    highlightTitle(getVueBean());
  }
  
  // Copies the view of the source bean to the target bean, adjusting for
  // the user transforms of both beans.
  private void copyView(VueBean target) {
    // Rotation and flip are copied only for ONVIEWCHANGED. The source extents then go through the
    // source user transform into common coordinates and through the inverse of the target's user
    // transform into target coordinates. With a source at scale 1 and a target at scale 2, a
    // 100-unit-wide view becomes 50 units wide in the target.
    if(m_viewChanged) {
      int sourceRotate = m_srcVueBean.getRotate();
      int sourceFlip = m_srcVueBean.getFlip();

      if(target.getRotate() != sourceRotate) {
        target.setRotate(sourceRotate);
      }
      if(target.getFlip() != sourceFlip) {
        target.setFlip(sourceFlip);
      }
    }

    PAN_CtlRange viewRange = m_srcVueBean.getViewExtents();
    HMatrix M2 = m_srcVueBean.getUserTransform();
    // apply the user transform of the source
    if(M2 != null) {
      TransformUtil2.transformRange(M2, viewRange);
    }
    // then apply the target's inverse transform
    M2 = target.getUserTransform();
    if(M2 != null) {
      TransformUtil2.transformRange(M2.invert(), viewRange);
    }

    // target page size.
    PAN_CtlRange validRange = target.getPageSize();

    // if things went haywire, fix up.
    if(validRange.width() * viewRange.width() < 0) {
      viewRange.swapX();
    }
    if(validRange.height() * viewRange.height() < 0) {
      viewRange.swapY();
    }

    target.setViewExtents(viewRange);
  }

  // Turn on/off drawing additions.
  public void setAdditionsVisible(boolean showAdditions) {
    getCompareVueBean().enableAdditions(showAdditions);
  }

  // Turn on/off drawing deletions.
  public void setDeletionsVisible(boolean showDeletions) {
    getCompareVueBean().enableDeletions(showDeletions);
  }

  // Turn on/off drawing unchanged regions
  public void setUnchangedVisible(boolean showUnchanged) {
    getCompareVueBean().enableUnchanged(showUnchanged);
  }

  public void mousePressed(MouseEvent event) {
      // A press on any title, client panel or bean child makes that bean active. When findBeanFor
      // returns null while a bean is active, setVueBean(null) deactivates it.
      VueBean vueBean = findBeanFor(event.getSource());
      if(vueBean != getVueBean()) {
          setVueBean(vueBean);
      }
  }

  public void mouseReleased(MouseEvent event) {
    // does nothing.
  }

  public void mouseEntered(MouseEvent event) {
    // currently, does nothing.
  }

  public void mouseExited(MouseEvent event) {
    // currently, does nothing.
  }

  public void mouseClicked(MouseEvent event) {
    // currently, does nothing.
  }

  public void mouseMoved(MouseEvent event) {

  }

  public void mouseDragged(MouseEvent event) {
  }

  private void addMouseListenerToAll(MouseListener listener) {
    // Listeners go on each bean's direct child components rather than on the bean itself.
    addMouseListenerTo(getFirstVueBean(), listener);
    addMouseListenerTo(getSecondVueBean(), listener);
    addMouseListenerTo(getCompareVueBean(), listener);
  }

  private void addMouseListenerTo(VueBean vue, MouseListener listener) {
    Component[] comps = vue.getComponents();
    for(int i = 0; i < comps.length; i++) {
      comps[i].addMouseListener(listener);
    }
  }

  private void removeFirstMouseListener(MouseListener listener) {
    // Used by updateView; only the first bean's children are detached here.
    Component[] comps = getFirstVueBean().getComponents();
    for(int i = 0; i < comps.length; i++) {
      comps[i].removeMouseListener(listener);
    }
  }

  public MouseListener replaceMouseListener(MouseListener listener) {
    // Each bean is asked to install the listener itself; the return value is always null, as it is
    // for the motion variant below.
    getFirstVueBean().setMouseListener(listener);
    getSecondVueBean().setMouseListener(listener);
    getCompareVueBean().setMouseListener(listener);

    return null;
  }

  public MouseMotionListener replaceMouseMotionListener(MouseMotionListener listener) {
    getFirstVueBean().setMouseMotionListener(listener);
    getSecondVueBean().setMouseMotionListener(listener);
    getCompareVueBean().setMouseMotionListener(listener);

    return null;
  }

  public void clearMouseListeners() {
    // we ask the vue beans to do it for us.
    getFirstVueBean().setMouseListener(null);
    getFirstVueBean().setMouseMotionListener(null);
    getSecondVueBean().setMouseListener(null);
    getSecondVueBean().setMouseMotionListener(null);
    getCompareVueBean().setMouseListener(null);
    getCompareVueBean().setMouseMotionListener(null);
  }

  private VueBean findBeanFor(Object obj) {
    // Components that addMouseListenerTo reached have a VueBean parent. A title label is matched
    // directly, while a client panel or a title bar is matched through its parent, the outer file
    // panel. The cast requires the source to be a Component.
    Component comp = (Component) obj;
    Container parent = comp.getParent();
    VueBean vue = null;

    if(parent instanceof VueBean) {
      vue = (VueBean) parent;
    } else if(comp == m_firstTitle || parent == m_panel1) {
      vue = m_firstVueBean;
    } else if(comp == m_secondTitle || parent == m_panel2) {
      vue = m_secondVueBean;
    } else if(comp == m_compareTitle || parent == m_panel3) {
      vue = m_compareVueBean;
    }

    return vue;
  }

  public void setClientCursor(Cursor cursor) {
    getFirstVueBean().setClientCursor(cursor);
    getSecondVueBean().setClientCursor(cursor);
    getCompareVueBean().setClientCursor(cursor);
  }

  public void actionPerformed(ActionEvent event) {
    // A button's parent is the three-button strip, whose parent is the title bar, and the title
    // bar's parent file panel lets findBeanFor identify the bean. The key then matches the one
    // layoutPanels used.
    VueBean vueBean = null;

    //the doubly nested container
    Component tmp = (Component) event.getSource();
    tmp = tmp.getParent();
    tmp = tmp.getParent();
    vueBean = findBeanFor(tmp);
    if(vueBean != null) {
      String key = "" + vueBean.hashCode();
      // Each branch hides the bean while the layout manager acts, and the applet is revalidated
      // only when the manager reports success. Maximize hides the other panels and restore shows
      // them, both making the bean visible again either way; a successful minimize shows the
      // others and leaves this bean hidden.
      if(event.getActionCommand().equals("MAXIMIZE")) {
        vueBean.setVisible(false);
        if( ((CompareLayoutManager)getLayout()).maximizeWindow(key, vueBean)) {
          ((CompareLayoutManager)getLayout()).setOtherWindowsVisible(key, false);
          vueBean.setVisible(true);
          getFrame().getApplet().validate();
        }
        vueBean.setVisible(true);
      }
      else if(event.getActionCommand().equals("MINIMIZE")) {
        vueBean.setVisible(false);
        if( ((CompareLayoutManager)getLayout()).minimizeWindow(key, vueBean)) {
          ((CompareLayoutManager)getLayout()).setOtherWindowsVisible(key, true);
          getFrame().getApplet().validate();
        }
      }
      else if(event.getActionCommand().equals("RESTORE")) {
        vueBean.setVisible(false);
        if( ((CompareLayoutManager)getLayout()).restoreWindow(key, vueBean, this)) {
          ((CompareLayoutManager)getLayout()).setOtherWindowsVisible(key, true);
          vueBean.setVisible(true);
          getFrame().getApplet().validate();
        }
        vueBean.setVisible(true);
      }
    }
  }

  private void registerListeners() {
    // Without a frame nothing is registered, and broadcaster events never reach this frame.
    VueFrame frame = getFrame();
    if(frame != null) {
      frame.getVueBroadcaster().addViewListener(this);
      frame.getVueBroadcaster().addModelListener(this);
      frame.getVueBroadcaster().addFileListener(this);
    }
  }

  private void unregisterListeners() {
    VueFrame frame = getFrame();
    if(frame != null) {
      frame.getVueBroadcaster().removeViewListener(this);
      frame.getVueBroadcaster().removeModelListener(this);
      frame.getVueBroadcaster().removeFileListener(this);
    }
  }

  /**
   * @return  the compare file of the active bean if it shows a 3D page,
   * null otherwise.
   * The return value can be used to get info like the page number etc.
   */
  public PAN_CtlCompareFile getCompareFile() {
   // The compare file is read from the active bean's 3D entity, so the result depends on which
   // bean is active, not on which bean a caller asks about.
   if (getVueBean().is3dPage()) {
     return 
       (PAN_CtlCompareFile) getVueBean().getController().get3DController().
       getVueEntity().getEntityAttributes().
       getUserAttribute(VueModelAttributes.ATTRIB_COMPARE_MODEL);
   }
   return null;
 }

 /**
  * @return the page number associated with the active document in this frame.
  * If the active document is not part of a compare operation,
  * returns the page of the activeVueBean.
  */
 public int getCurrentPage() {
    // Only the second bean's page can be replaced by the compare file's page, and only while that
    // bean is active and showing a 3D page; otherwise the active bean's own page is returned.
    if (getSecondVueBean() == getVueBean()) {
      PAN_CtlCompareFile compareFile = getCompareFile();
      return compareFile == null ? getSecondVueBean().getPage() 
                                 : compareFile.getPage();
    }
    return getVueBean().getPage();
  }

  /**
   * @return the PAN_CtlFileInfo associated with the active document in this frame.
   * If the activeVueBean is not part of a compare operation,
   * returns the fileInfo for the activeVueBean
   */
  public PAN_CtlFileInfo getCurrentFileInfo() {
    // Same rule as getCurrentPage, applied to the file info instead of the page.
    if (getSecondVueBean() == getVueBean()) {
        PAN_CtlCompareFile compareFile = getCompareFile();
        if (compareFile != null) {
          return compareFile.getFileInfo();
        }
    }
    return getVueBean().getFileInfo();
  }

  /**
   * Get first file name in compare.
   */
  public String getFirstFileName() {
    return m_firstFileName;
  }

  /**
   * Get second file name in compare.
   */
  public String getSecondFileName() {
    return m_secondFileName;
  }

  /**
   * Gets the number of pages in a vueBean.
   * @param vue the VueBean about which page info is needed.
   *
   * For the second bean the page count of the compare file is returned
   * if there is one.
   */
  public int getPageCount(VueBean vue) {
    // getCompareFile reads the active bean, so for the second bean the compare file's page count
    // is used whenever the active bean shows a 3D page, whichever bean that is. Otherwise the
    // bean's own file info gives the count.
    if (vue == getSecondVueBean()) {
      PAN_CtlCompareFile compareFile = getCompareFile();
       if (compareFile != null) {
        return compareFile.getFileInfo().getPagesNumber();
       }
    }
    return vue.getFileInfo().getPagesNumber();
  }

  void setViewState(Object view) {
    m_viewState = view;
  }

  Object getViewState() {
    return m_viewState;
  }

  static void initializeFrame(
      CompareInternalFrame cif, VueFrame frame,
      VueBean first, VueBean second, CompareVueBean compare) {

    // Package-level static entry that runs initComponents on a given frame, for code that builds
    // the frame outside the constructor's own branch.
    cif.initComponents(frame, first, second, compare);
  }

}
