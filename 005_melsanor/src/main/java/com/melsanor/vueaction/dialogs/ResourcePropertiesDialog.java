/*
 * Extends the file properties dialog with a tab listing the fonts, shape files, line styles and
 * external references a file uses, each marked found, missing or substituted. The constructor runs
 * initComponents, which creates the labels, lists and scroll panes and loads the icons, and then
 * centers the dialog. buildDialog lays out the properties tab, the resources tab and the optional
 * DMS and native-properties tabs, then selects selectedTab. setFileInfo fills the property labels.
 * setResources rebuilds four Vectors in which each dependency adds two consecutive rows, a state
 * row and a path row, and ResourceCellRenderer draws the state icon or an arrow for each.
 * selectedTab is read only when buildDialog selects the tab, so selectInfoTab has to be called
 * before that.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_RESOURCEINFO;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CList;
import com.melsanor.gui.CListCellRenderer;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.FilePathUtil;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Window;
import java.text.DateFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.JList;

/**
 *  The File Property Dialog. This version of the file properties also lists the
 *  resources used by the file.
 *
 *@see        FilePropertiesDialog
 */
public class ResourcePropertiesDialog extends FilePropertiesDialog
{
  // Static data
  private static final Dimension listViewportSize = new Dimension(240,130);

  // Tab
  private int selectedTab = 0;

  // GUI Components dynamic
  CLabel pagesLabel;
  /**
   * Two-column grid of caption and value labels, shown as the first tab.
   */
  CPanel propertiesPanel;
  CPanel resourcesPanel;

  CLabel pagesCaptionLabel;

  CLabel textResourcesLabel;
  CLabel shapeResourcesLabel;
  CLabel lineResourcesLabel;
  CLabel xrefResourcesLabel;
  CLabel foundLabel;
  CLabel missingLabel;
  CLabel substitutedLabel;
  CLabel foundIconLabel;
  CLabel missingIconLabel;
  CLabel substitutedIconLabel;

  /**
   * Each scroll pane below is paired with the list it shows; the list is attached as its viewport
   * view in buildDialog.
   */
  CScrollPane textFontScroll;
  CList textFontList;

  CScrollPane shapeFileScroll;
  CList shapeFileList;

  CScrollPane lineStyleScroll;
  CList lineStyleList;

  CScrollPane xrefScroll;
  CList xrefList;

  //Image Icons
  CIcon missingIcon = null;
  CIcon foundIcon = null;
  CIcon substitutedIcon = null;
  CIcon smallMissingIcon = null;
  CIcon smallFoundIcon = null;
  CIcon smallSubstitutedIcon = null;
  CIcon arrowIcon = null;

  /**
   * Each Vector holds String[2] rows: {state key, string ID} followed by {"ARROW", display path},
   * two rows per dependency of that kind.
   */
  Vector textFontResources = null;
  Vector lineStyleResources = null;
  Vector shapeFileResources = null;
  Vector xrefResources = null;

  /**
      Create the resource file properties dialog for the given parent window
  */
  public ResourcePropertiesDialog(Window frame)
  {
    super(frame);

    // This override calls super.initComponents first, so base labels such as fileNameLabel exist
    // before the resource widgets are added.
    initComponents();
    center();
  }

  @Override
  protected void initComponents()
  {
    // First call the base class components method
    super.initComponents();

    resourcesPanel = GUIFactory.createPanel();

    textFontScroll = GUIFactory.createScrollPane();
    textFontList = GUIFactory.createList();
    ((JList) textFontList).setToolTipText(Resources.loadString("RESOURCEFILEPROPERTIES_TEXTFONT", "VueDialog"));

    shapeFileScroll = GUIFactory.createScrollPane();
    shapeFileList = GUIFactory.createList();
    ((JList) shapeFileList).setToolTipText(Resources.loadString("RESOURCEFILEPROPERTIES_SHAPEFILE", "VueDialog"));

    lineStyleScroll = GUIFactory.createScrollPane();
    lineStyleList = GUIFactory.createList();
    ((JList) lineStyleList).setToolTipText(Resources.loadString("RESOURCEFILEPROPERTIES_LINESTYLE", "VueDialog"));

    xrefScroll = GUIFactory.createScrollPane();
    xrefList = GUIFactory.createList();
    ((JList) xrefList).setToolTipText(Resources.loadString("RESOURCEFILEPROPERTIES_XREFFILE", "VueDialog"));

    // buildLabel turns each resource key into a caption label, used for the page row, the list
    // headings and the legend.
    pagesCaptionLabel = buildLabel("PGNUM");
    textResourcesLabel = buildLabel("TXTRES");
    shapeResourcesLabel = buildLabel("SHPRES");
    lineResourcesLabel = buildLabel("LINERES");
    xrefResourcesLabel = buildLabel("XREFRES");
    foundLabel = buildLabel("FOUND");
    missingLabel = buildLabel("MISSING");
    substitutedLabel = buildLabel("SUBSTITUTED");
    pagesLabel = GUIFactory.createLabel();
    foundIconLabel = GUIFactory.createLabel();
    missingIconLabel = GUIFactory.createLabel();
    substitutedIconLabel = GUIFactory.createLabel();
    // If one load throws, the icons after it stay null; their labels then show no icon and the
    // renderer sets a null icon.
    try
    {
      missingIcon = IconCache.loadIcon("/com/melsanor/vueaction/dialogs/images/missing.gif");
      missingIconLabel.setIcon(missingIcon);
      foundIcon = IconCache.loadIcon("/com/melsanor/vueaction/dialogs/images/found.gif");
      foundIconLabel.setIcon(foundIcon);
      substitutedIcon = IconCache.loadIcon("/com/melsanor/vueaction/dialogs/images/substituted.gif");
      substitutedIconLabel.setIcon(substitutedIcon);

      smallMissingIcon = IconCache.loadIcon("/com/melsanor/vueaction/dialogs/images/smallMissing.gif");
      smallFoundIcon = IconCache.loadIcon("/com/melsanor/vueaction/dialogs/images/smallFound.gif");
      smallSubstitutedIcon = IconCache.loadIcon("/com/melsanor/vueaction/dialogs/images/smallSubstituted.gif");
      arrowIcon = IconCache.loadIcon("/com/melsanor/vueaction/dialogs/images/arrow.gif");
    } catch (Exception e)
    {
      Messages.debugMsg("... image icon  for file properties not found");
      // image icon not found
    }
  }

  @Override
  public void buildDialog()
  {
    super.buildDialog();

    // Add the information panel
    infoPanel.setLayout(new StackLayout(1, 16, 20, 20));
    infoPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(10, 10, 10, 10)));
    // Add properties stack
    propertiesPanel = GUIFactory.createPanel(new StackLayout(2, 16, 20, 20));
    propertiesPanel.setBorder(null);

    propertiesPanel.add((Component) fileNameCaptionLabel);
    propertiesPanel.add((Component) fileNameLabel);
    propertiesPanel.add((Component) fileSizeCaptionLabel);
    propertiesPanel.add((Component) fileSizeLabel);
    propertiesPanel.add((Component) dateCaptionLabel);
    propertiesPanel.add((Component) dateLabel);

    // File Type
    fileTypeCaptionLabel.setText(getResource("FTYPE"));
    propertiesPanel.add((Component) fileTypeCaptionLabel);
    propertiesPanel.add((Component) descriptionLabel);

    // Dimensions
    if (fileInfo.getType() == 4)
    {
      // Only file type 4 gets a dimensions row. Height and width are rounded, so 1023.6 by 767.2
      // gives "1024 <ROWS> x 767 <COLUMNS>".
      CLabel dimsLabel = buildLabel("DIMS");
      propertiesPanel.add((Component) dimsLabel);
      CLabel dimsValueLabel = GUIFactory.createLabel();
      propertiesPanel.add((Component) dimsValueLabel);
      String s1 = Long.toString(Math.round(fileInfo.getDimensions().getHeight()));
      String s2 = Long.toString(Math.round(fileInfo.getDimensions().getWidth()));
      dimsValueLabel.setText(s1 + " " + getResource("ROWS") + " x " + s2 + " " + getResource("COLUMNS"));
    }

    // Page Count
    propertiesPanel.add((Component) pagesCaptionLabel);
    propertiesPanel.add((Component) pagesLabel);

    // Subclasses can turn off showMetafileInfo to hide the metafile note, which takes a single
    // cell of the two-column grid.
    if (showMetafileInfo() && fileInfo.isFromMetafile())
    {
      CLabel metafileLabel = GUIFactory.createLabel(getResource("LOADED_FROM_METAFILE"));
      propertiesPanel.add((Component) metafileLabel);
    }

    infoPanel.add((Component) propertiesPanel);

    // Two columns: a heading pair, then their list pair, twice over. The three legend panels
    // follow and fill cells in the same two-column flow.
    resourcesPanel.setLayout(new StackLayout(2, 5, 10, 5));
    resourcesPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(10, 10, 10, 10)));
    // Added as the second tab, index 1, which is titled INFO below.
    tabbedPane.add((Component) resourcesPanel);

    // Add the labels
    resourcesPanel.add((Component) textResourcesLabel);
    resourcesPanel.add((Component) shapeResourcesLabel);
    // Add the font scrollbar and attach the list
    resourcesPanel.add((Component) textFontScroll);
    textFontScroll.setViewportView((Component) textFontList);
    textFontScroll.setPreferredSize(listViewportSize);
    // Add the shape scrollbar and attach the list
    resourcesPanel.add((Component) shapeFileScroll);
    shapeFileScroll.setViewportView((Component) shapeFileList);
    shapeFileScroll.setPreferredSize(listViewportSize);

    // Add the labels
    resourcesPanel.add((Component) lineResourcesLabel);
    resourcesPanel.add((Component) xrefResourcesLabel);
    // Add the line style scrollbar and attach the list
    resourcesPanel.add((Component) lineStyleScroll);
    lineStyleScroll.setViewportView((Component) lineStyleList);
    lineStyleScroll.setPreferredSize(listViewportSize);
    // Add the external reference scrollbar and attach the list
    resourcesPanel.add((Component) xrefScroll);
    xrefScroll.setViewportView((Component) xrefList);
    xrefScroll.setPreferredSize(listViewportSize);

    // Each legend panel pairs the large state icon with its caption.
    CPanel foundPanel = GUIFactory.createPanel(new StackLayout(3, 16, 10, 10));
    foundPanel.setBorder(null);
    foundPanel.add((Component) foundIconLabel);
    foundPanel.add((Component) foundLabel);
    resourcesPanel.add((Component) foundPanel);

    CPanel missingPanel = GUIFactory.createPanel(new StackLayout(3, 16, 10, 10));
    missingPanel.setBorder(null);
    missingPanel.add((Component) missingIconLabel);
    missingPanel.add((Component) missingLabel);
    resourcesPanel.add((Component) missingPanel);

    CPanel substitutedPanel = GUIFactory.createPanel(new StackLayout(3, 16, 10, 10));
    substitutedPanel.setBorder(null);
    substitutedPanel.add((Component) substitutedIconLabel);
    substitutedPanel.add((Component) substitutedLabel);
    resourcesPanel.add((Component) substitutedPanel);

    // Setup the tab names
    tabbedPane.setTitleAt(0, getResource("FPROPS"));
    tabbedPane.setTitleAt(1, getResource("INFO"));

    textResourcesLabel.setForeground(Color.black);
    shapeResourcesLabel.setForeground(Color.black);
    lineResourcesLabel.setForeground(Color.black);
    xrefResourcesLabel.setForeground(Color.black);
    foundLabel.setForeground(Color.black);
    missingLabel.setForeground(Color.black);
    substitutedLabel.setForeground(Color.black);
    // Add the DM evaluation properties  tab if applicable
    if (hasDmsTab())
    {
      // The DMS tab takes index 2 when present.
      tabbedPane.add((Component) dmsPanel);
      tabbedPane.setTitleAt(2, getResource("DMS"));
      buildDmsTab();
    }

    // Add the Native properties detail tab
    if (fileInfo != null && fileInfo.getCustomProperties() != null)
    {
      CPanel nativePropertiesPanel = createNativePropertiesPanel(fileInfo);
      tabbedPane.add((Component) nativePropertiesPanel);
      // The native-properties tab lands at index 3 after a DMS tab, otherwise at 2, so the title
      // index tracks the tab count.
      tabbedPane.setTitleAt((hasDmsTab() ? 3 : 2), getResource("NATIVE_PROPERTIES"));
    }

    // Select the appropriate tab
    tabbedPane.setSelectedIndex(selectedTab);
  }

  protected boolean showMetafileInfo()
  {
    return true;
  }

  /**
   * Displays Info Tab
   */
  public void selectInfoTab()
  {
    // Index 1 is the resources tab.
    selectedTab = 1;
  }

  /**
   *  Sets the File Info for the PAN_CtlFileInfo
   *
   *@param  file  The new Info for the resource file properties dialog
   */
  @Override
  public void setFileInfo(PAN_CtlFileInfo file)
  {
    // fileInfo is stored before the try block, so it is kept even when filling a label fails.
    fileInfo = file;

    try
    {
      // File Name
      String docName = file.getDocName();
      Font font = fileNameLabel.getFont();
      // canDisplayUpTo returns -1 when the font can draw the whole name; otherwise it gives the
      // first index it cannot draw, and a substitute font is asked for.
      if (font.canDisplayUpTo(docName) >= 0)
      {
        CFont gdFont = Graphics2DFactory.createFont(font);
        CFont sfont = gdFont.getSubstituteFontForText(docName, getPerformer().getProfile());
        if (sfont != null)
        {
          fileNameLabel.setFont((Font) sfont);
        }
      }
      fileNameLabel.setText(docName);

      //File Size
      fileSizeLabel.setText(new Integer(file.getFileSize()).toString() + " " + getResource("BYTES"));

      // Time Stamp
      Date fileDate = new Date(file.getDate() * 1000L);
      // The timestamp is in seconds; the 1000L multiplier does the math in long, so large values
      // do not overflow int while becoming milliseconds. The date is shown in the FULL style of
      // the resource locale.
      dateLabel.setText(DateFormat.getDateInstance(DateFormat.FULL, Resources.getLocale()).format(fileDate));

      // Description
      descriptionLabel.setText(file.getDescription());

      // Page count
      int pageCount = file.getPagesNumber();
      // A count above zero is shown as the number; 0 or a negative count shows the MULTIPAGE text
      // instead.
      if (pageCount > 0)
        pagesLabel.setText("" + Math.max(1, pageCount));
      else
        pagesLabel.setText(getResource("MULTIPAGE"));

    } catch (NullPointerException npe)
    {
      // A null at any step ends the fill here, and the labels after that step keep their earlier
      // text.
      Messages.debugMsg("null file info recieved in resource file properties dialog.");

    }

  }

  /**
   *  Fills the resource lists from the given resources
   *
   *@param  dependencies  The resources used by the file
   */
  @Override
  public void setResources(PAN_RESOURCEINFO[] dependencies)
  {
    // Fresh Vectors on every call, so a second call replaces the lists instead of appending to
    // them.
    textFontResources = new Vector();
    lineStyleResources = new Vector();
    shapeFileResources = new Vector();
    xrefResources = new Vector();
    // Null dependencies leave all four lists empty.
    if (dependencies != null)
    {
      for (int i = 0; i < dependencies.length; i++)
      {
        String stateKey = null;

        // State 1 is FOUND and 2 is SUBSTITUTED; any other value, 0 included, is shown as MISSING.
        switch (dependencies[i].getState())
        {
          case 1:
            stateKey = "FOUND";
            break;
          case 2:
            stateKey = "SUBSTITUTED";
            break;
          default:
            stateKey = "MISSING";
        }

        String[] stateInfo = new String[]
        {stateKey, dependencies[i].getStringID()};

        // The resolved path is shortened for display; when it is null or empty the resource name
        // is shown instead.
        String displayPath = displayPath(dependencies[i].getResolvedPath());
        if (displayPath == null || displayPath.equals(""))
        {
          displayPath = dependencies[i].getName();
        }
        // "ARROW" matches none of the three state keys, so the renderer falls through to arrowIcon
        // for the path row.
        String[] path = new String[]
        {"ARROW", displayPath};

        // Type 0 goes to text fonts, 1 to line styles, 2 to shape files, and 3 and 4 to external
        // references; any other type is dropped without being shown.
        switch (dependencies[i].getType())
        {
          case 0:
            textFontResources.addElement(stateInfo);
            textFontResources.addElement(path);
            break;
          case 1:
            lineStyleResources.addElement(stateInfo);
            lineStyleResources.addElement(path);
            break;
          case 2:
            shapeFileResources.addElement(stateInfo);
            shapeFileResources.addElement(path);
            break;
          case 3:
          case 4:
            xrefResources.addElement(stateInfo);
            xrefResources.addElement(path);
            break;
          default:
            break;
        }

      }
    }
    textFontList.setListData(textFontResources);
    lineStyleList.setListData(lineStyleResources);
    shapeFileList.setListData(shapeFileResources);
    xrefList.setListData(xrefResources);
    // A new renderer is created for each list on every call.
    textFontList.setCellRenderer(new ResourceCellRenderer());
    lineStyleList.setCellRenderer(new ResourceCellRenderer());
    shapeFileList.setCellRenderer(new ResourceCellRenderer());
    xrefList.setCellRenderer(new ResourceCellRenderer());
  }

  private String displayPath(String path)
  {
    // Only qualified paths change. During a collaboration session only the file name is shown;
    // otherwise the path's display form is used. Other paths come back as given.
    if (FilePathUtil.isQualifiedPath(path))
    {
      CollaborationBean collabBean = getPerformer().getCollaborationBean();
      if (collabBean != null && collabBean.isInSession())
      {
        path = Util.getFileName(path);
      } else
      {
        path = FilePathUtil.toDisplayPath(path);
      }
    }
    return path;
  }

  /**
   *  Renders a resource entry with its state icon, or an arrow for its path
   */
  class ResourceCellRenderer implements CListCellRenderer
  {
    /**
     * One label is reused for every cell; each call resets its icon, text and font before
     * returning it.
     */
    private CLabel cellLabel;

    ResourceCellRenderer()
    {
      cellLabel = GUIFactory.createLabel();
    }

    /**
     *  Gets the ListCellRendererComponent attribute of the ResourceCellRenderer
     *  object
     *
     *@param  list          The list being rendered
     *@param  value         The state or path entry
     *@param  index         The cell index
     *@param  isSelected     Whether the cell is selected
     *@param  cellHasFocus  Whether the cell has focus
     *@return               The ListCellRendererComponent value
     */
    @Override
    public CComponent getListCellRendererComponent(CList list, Object value, int index,
                                                   boolean isSelected, boolean cellHasFocus)
    {
      // Each list value is one of the String[2] rows built by setResources: index 0 picks the icon
      // and index 1 is the text.
      String resourceState = ((String [])value)[0];
      String resourcePath = ((String [])value)[1];

      if (resourceState.equals("MISSING"))
      {
        cellLabel.setIcon(smallMissingIcon);
      } else if (resourceState.equals("FOUND"))
      {
        cellLabel.setIcon(smallFoundIcon);
      } else if (resourceState.equals("SUBSTITUTED"))
      {
        cellLabel.setIcon(smallSubstitutedIcon);
      } else
      {
        cellLabel.setIcon(arrowIcon);
      }
      cellLabel.setText(resourcePath);
      // listFont is inherited from the base dialog, so every resource row uses the same font.
      cellLabel.setFont(listFont);
      return cellLabel;
    }
  }

}
