/*
 * Builds the dialog that gathers every choice for packing the current document for mobile use, and
 * turns those choices into a MobilePackOptions. The choices are the resources and markups to
 * include, the output file or e-mail, a password, an expiry date, whether to stream the metafile,
 * and an optional TIFF or PDF rendition. buildDialog creates the General and Advanced tabs and
 * then loadSettings fills them from the profile section. The resource and markup tables read
 * resourceInfos and property, so setResourceInfos and setProperty must be called before the dialog
 * is built. dialogAction keeps the linked controls consistent while the user edits. On OK,
 * buttonAction validates and stores defaults, and buildMobilePackOptions then reads the final
 * widget state.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.common.MrkFilterProperties;
import com.melsanor.common.SMColorsConfiguration;
import com.melsanor.core.ConvertOptions;
import com.melsanor.core.ConvertOptions2D;
import com.melsanor.core.MobilePackOptions;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Format;
import com.melsanor.core.PAN_RESOURCEINFO;
import com.melsanor.core.Property;
import com.melsanor.core.RasterConvertOptions;
import com.melsanor.core.ResourceFile;
import com.melsanor.core.VectorConvertOptions;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CDateChooser;
import com.melsanor.gui.CFileChooser;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.COptionPane;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CPasswordField;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTabbedPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.CTriStateCheckBox;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.gui.StackLayout;
import com.melsanor.markupbean.Markup;
import com.melsanor.util.Crypto;
import com.melsanor.util.Profile;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueframe.MarkupUtils;
import com.melsanor.vueframe.VueFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.WindowConstants;
import javax.swing.border.EtchedBorder;

public class MobilePackDialog extends VueBasicDialog
{

   /**
    * Profile section that holds every key below; loadSettings, saveSettings and
    * getStreamEncryption read or write only inside it.
    */
   private static final String PROFILE_SECTION = "AutoVueMobile";

   /**
    * Fixed keys: when one of these exists in the profile, its value wins over the matching default
    * and loadSettings disables the related controls so the user cannot change it.
    */
   private static final String EXPIRE_AFTER_KEY = "ExpireAfter";

   private static final String INCLUDE_STREAMING_KEY = "IncludeStreamingFile";

   private static final String RENDITION_KEY = "Rendition";

   /**
    * Default keys: these hold the user's last choice and are read only when the fixed key is
    * absent; saveSettings writes them back under the same condition.
    */
   private static final String DEFAULT_INCLUDE_STREAMING_KEY = "DefaultIncludeStreamingFile";

   private static final String DEFAULT_RENDITION_KEY = "DefaultRendition";

   private static final String DEFAULT_EXPIRE_AFTER_KEY = "DefaultExpireAfter";

   /**
    * Sentinel for "no expiry": saved when the expiry box is unchecked, and on load it leaves the
    * box unchecked while the text still shows a date seven days ahead.
    */
   private static final int NO_EXPIRY_VALUE = -1;

   /**
    * Rendition values are matched ignoring case when loaded and written in this exact spelling
    * when saved; any unknown or missing value loads as no rendition.
    */
   private static final String NONE_VALUE = "None";

   private static final String PDF_VALUE = "PDF";

   private static final String TIFF_VALUE = "TIFF";

   /**
    * Appended by the browse handler when the chosen name lacks it; the check lower-cases the name
    * first, so ".AVP" is not doubled.
    */
   private static final String AVP_EXTENSION = ".avp";

   /** controls and components */

   // main tabs
   private CTabbedPane tabs;

   // General panel properties
   private Property property = null;

   // file properties
   private CTable markupTable;

   /**
    * Stays null when the markup property has no single GUI/Display child, because buildMarkupTable
    * then returns early; getMarkupProperties handles that case.
    */
   private PropertyTableModel markupModel;

   /**
    * Header objects for the markup table: a tri-state checkbox, then the password title, then one
    * translated title per display column.
    */
   private Object[] markupColumnTitles;

   // resource properties
   private PAN_RESOURCEINFO[] resourceInfos = null;

   /**
    * Holds only the resources that passed the filter in buildResourceTable, one row per entry.
    */
   private CTable resourceTable;

   private ResourceTableModel resourceModel;

   private Object[] resourceColumnTitles;

   // password property
   private CCheckBox passwordCheck;

   private CPasswordField passwordField;

   // expiry date properties
   private CCheckBox expiryCheck;

   /**
    * Holds the expiry date as text in the MrkFilterProperties date format; enabled only while
    * expiryCheck is selected and the expiry key is not fixed in the profile.
    */
   CTextField expiryText;

   private CButton expiryButton;

   /**
    * Popup calendar opened by expiryButton; its DateChangeListener receives the picked date.
    */
   private CDateChooser expiryChooser;

   // Output properties
   private CCheckBox outputCheck;

   private CTextField outputField;

   private CButton browseButton;

   // Email properties
   private CCheckBox emailCheck;

   private CTextField emailText;

   // publishing panel
   CRadioButton includeMetafileRadio;

   CRadioButton includeNativeRadio;

   // rendition panel
   CRadioButton noRenditionRadio;

   CRadioButton tiffRadio;

   CRadioButton pdfRadio;

   /**
    * Enabled only while the TIFF rendition is selected; it opens the TIFF options dialog that
    * replaces rasterOptions.
    */
   private CButton optionsButton;

   // Raster formats
   PAN_Format rasterFormat = null;

   PAN_Format vectorFormat = null;

   /**
    * Created lazily from the profile by getRasterOptions, or replaced by the result of the TIFF
    * options dialog; it is kept for the dialog's lifetime, so user edits survive repeated builds.
    */
   private RasterConvertOptions rasterOptions = null;

   // Password calculated values
   private String password = null;

   /**
    * Maps a markup row name to the digest of its password; it is created on first use by
    * getMarkupPasswords and copied into the options by buildMobilePackOptions.
    */
   private HashMap markupPasswords = null;

   /**
    * Names of icons taken from IconCache by loadIcon, kept so releaseIcons can give each one back
    * when the dialog closes through OK or Cancel.
    */
   private Vector iconNames = new Vector();

   // Util variables
   static final int TABLE_HEIGHT = 100;

   private static final int CHECK_COLUMN_WIDTH = 25;

   private static final int TYPE_COLUMN_WIDTH = 80;

   /**
    * Order fixes the indices that buttonAction switches on: 0 is OK, 1 is Cancel and 2 is Help.
    */
   private static final String[] BUTTON_LABELS = new String[] { "OK", "CANCEL", "HELP" };

   /**
    * Used both as tab indices (General, Advanced) and as column index 0, the include checkbox
    * column of the markup table.
    */
   private static final int INDEX_ZERO = 0;
   private static final int INDEX_ONE = 1;

   static final int DIALOG_WIDTH = 400;

   // Create a new MobilePack Dialog
   public MobilePackDialog(VueFrame f)
   {
      super(f, "CREATE_PACKNGO", null, BUTTON_LABELS, false);
      // Closing with the window button disposes the dialog; that path skips buttonAction, so no
      // result is set, no settings are saved and no icons are released there.
      setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
   } // ***** c'tor

   // Build the content of this dialog
   protected void buildDialog()
   {
      // The order matters: the base dialog is built first, createTabs then creates every widget,
      // and only after that can loadSettings select and enable them.
      super.buildDialog();
      createTabs();
      loadSettings();
   } // ***** protected void buildDialog()

   // Create and add all the tabs
   protected void createTabs()
   {
      tabs = GUIFactory.createTabbedPane();
      CTabbedPane t = tabs;
      // Titles are set by index, so each panel must be added before its title is set and in this
      // order: General is tab 0 and Advanced is tab 1, which validateExpiryDate relies on.
      t.add(createGeneralPanel());
      t.setTitleAt(INDEX_ZERO, getBundleString("GENERAL"));
      t.add(createAdvancedPanel());
      t.setTitleAt(INDEX_ONE, getBundleString("ADVANCED"));
      addCenterComponent(t);
   } // *********** protected void createTabs()

   private CPanel createGeneralPanel()
   {
      CPanel genPanel = GUIFactory.createPanel(new StackLayout(1, 5, 5, 0));
      genPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(5, 5, 5, 5)));
      genPanel.add(createFilePanel());
      genPanel.add(createResourcePanel());
      genPanel.add(createMarkupPanel());
      genPanel.add(createOutputPanel());
      genPanel.add(createPasswordPanel());
      return genPanel;
   } // ********** private CPanel createGeneralPanel()

   private CPanel createAdvancedPanel()
   {
      // The Advanced tab stacks publishing, metafile and rendition panels in one column; each row
      // is anchored north and fills the width horizontally.
      CPanel advPanel = GUIFactory.createPanel(new GridBagLayout());
      advPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(5, 5, 5, 5)));
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.gridwidth = 1;
      gbc.weightx = 1;
      gbc.anchor = GridBagConstraints.NORTH;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      advPanel.add(createPublishingPanel(), gbc);
      gbc.gridy = 1;
      gbc.gridwidth = 1;
      advPanel.add(createMetafilePanel(), gbc);
      gbc.gridy = 2;
      gbc.gridx = 0;
      // Only the last row gets vertical weight, so any extra height goes below the rendition panel
      // and the upper panels stay packed at the top.
      gbc.weighty = 1;
      advPanel.add(createRenditionPanel(), gbc);
      return advPanel;
   } // ********** private CPanel createAdvancedPanel()

   /**
    * Applies the profile to the freshly built widgets, then locks the controls whose fixed key
    * exists and queues the format request job.
    */
   private void loadSettings()
   {
      // Load a Profile to activate default for this dialog
      Profile profile = getBean().getProfile();
      // Expire property
      int expire = getExpireAfter(profile);
      // Example: with neither expiry key present, getExpireAfter returns -1, so the box stays
      // unchecked and the text shows today plus 7 days; with a value of 30 the box is checked and
      // the date is 30 days ahead.
      if (expire == NO_EXPIRY_VALUE)
      {
         expire = 7;
         // expiryCheck is not checked
         // text and button are not enabled
      }
      else
      {
         expiryCheck.setSelected(true);
         expiryText.setEnabled(true);
         expiryButton.setEnabled(true);
      }
      // Adds the day count to the current date so the text always shows a date relative to today,
      // never an absolute stored date.
      Calendar cal = Calendar.getInstance();
      cal.add(Calendar.DATE, expire);
      String date = MrkFilterProperties.convertDateToString(cal.getTime());
      expiryText.setText(date);
      // Streaming property
      boolean stream = getIncludeStreamingFile(profile);
      if (stream)
      {
         includeMetafileRadio.setSelected(true);
      }
      else
      {
         includeNativeRadio.setSelected(true);
      }
      // Rendition property
      String rendition = getRendition(profile);
      // Comparison ignores case, so "pdf" or "Tiff" in the profile still selects the matching
      // radio.
      if (PDF_VALUE.equalsIgnoreCase(rendition))
      {
         pdfRadio.setSelected(true);
      }
      else if (TIFF_VALUE.equalsIgnoreCase(rendition))
      {
         tiffRadio.setSelected(true);
      }
      else
      // at this point, it is either None or missing...
      {
         noRenditionRadio.setSelected(true);
      }
      // Disable options button if tiff is not selected
      if (!tiffRadio.isSelected())
      {
         optionsButton.setEnabled(false);
      }
      // apply the read only restrictions
      // if the value comes from an administration file
      // then it will be read only
      // so expire / steam / rendition will be disabled
      // if they don't come from an administration file
      // they are read/write
      if (!isEntryMissing(profile, EXPIRE_AFTER_KEY))
      {
         expiryCheck.setEnabled(false);
         expiryText.setEnabled(false);
         expiryButton.setEnabled(false);
      }
      if (!isEntryMissing(profile, INCLUDE_STREAMING_KEY))
      {
         includeMetafileRadio.setEnabled(false);
         includeNativeRadio.setEnabled(false);
      }
      if (!isEntryMissing(profile, RENDITION_KEY))
      {
         noRenditionRadio.setEnabled(false);
         pdfRadio.setEnabled(false);
         tiffRadio.setEnabled(false);
      }
      // Adds a job to the bean's root job group with this dialog as its owner; the job runs
      // separately from this method.
      ConvertFormatsJob request = new ConvertFormatsJob(this, "Request Convert Formats");
      getBean().getRootJobGroup().add(request);
   } // ********** private void loadSettings()

   /**
    * True when the key is absent from the section, regardless of its value; every fallback to a
    * default key and every read-only decision depends on this test.
    */
   private boolean isEntryMissing(Profile profile, String entry)
   {
      return !profile.entryExists(PROFILE_SECTION, entry);
   } // ********** private boolean isEntryMissing(Profile profile, String entry)

   /**
    * Reads the fixed key with -1 as its fallback, then replaces it with the default key when the
    * fixed key is absent. Example: fixed absent and default 14 gives 14; both absent gives -1.
    */
   private int getExpireAfter(Profile profile)
   {
      int expire = profile.getInteger(PROFILE_SECTION, EXPIRE_AFTER_KEY, NO_EXPIRY_VALUE);
      if (isEntryMissing(profile, EXPIRE_AFTER_KEY))
      {
         expire = profile.getInteger(PROFILE_SECTION, DEFAULT_EXPIRE_AFTER_KEY, NO_EXPIRY_VALUE);
      }
      return expire;
   } // ********* private int getExpireAfter(Profile profile)

   /**
    * Same fallback as getExpireAfter: the fixed key when present, otherwise the default key, and
    * false when both are absent.
    */
   private boolean getIncludeStreamingFile(Profile profile)
   {
      boolean includeStream = profile.getBoolean(PROFILE_SECTION, INCLUDE_STREAMING_KEY, false);
      if (isEntryMissing(profile, INCLUDE_STREAMING_KEY))
      {
         includeStream = profile.getBoolean(PROFILE_SECTION, DEFAULT_INCLUDE_STREAMING_KEY, false);
      }
      return includeStream;
   } // ********** private boolean getIncludeStreamingFile(Profile profile)

   /**
    * Same fallback pattern, returning "None" when both keys are absent.
    */
   private String getRendition(Profile profile)
   {
      String rendition = profile.getString(PROFILE_SECTION, RENDITION_KEY, NONE_VALUE);
      if (isEntryMissing(profile, RENDITION_KEY))
      {
         rendition = profile.getString(PROFILE_SECTION, DEFAULT_RENDITION_KEY, NONE_VALUE);
      }
      return rendition;
   } // ********** private String getRendition(Profile profile)

   /**
    * The array is stored as given and read only when the resource table is built, so it must be
    * set before buildDialog runs.
    */
   public void setResourceInfos(PAN_RESOURCEINFO[] resourceInfos)
   {
      this.resourceInfos = resourceInfos;
   } // **** public void setResourceInfos(PAN_RESOURCEINFO[] resourceInfos)

   private PAN_RESOURCEINFO[] getResourceInfos()
   {
      return resourceInfos;
   } // **** private PAN_RESOURCEINFO[] getResourceInfos()

   /**
    * Shows the document name in a disabled text field, read-only context for the user.
    */
   private CPanel createFilePanel()
   {
      CPanel sourceFilePanel = GUIFactory.createPanel(new BorderLayout(10, 0));
      sourceFilePanel.setBorder(GUIFactory.createEmptyBorder(new Insets(5, 2, 2, 2)));
      // base file
      CLabel baseFileLabel = createLabel("BASEFILE_");
      sourceFilePanel.add(baseFileLabel, BorderLayout.WEST);
      // get name of base file
      CTextField baseFile = GUIFactory.createTextField();
      baseFile.setText(getBean().getDocID().getDocName());
      baseFile.setEnabled(false);
      sourceFilePanel.add(baseFile, BorderLayout.CENTER);
      return sourceFilePanel;
   } // ********** private CPanel createFilePanel()

   private CPanel createResourcePanel()
   {
      buildResourceTable();
      return createTablePanel(resourceTable, "SELECT_RESOURCE", new Dimension(DIALOG_WIDTH,
            TABLE_HEIGHT));
   } // ********** private CPanel createResourcePanel()

   /**
    * Fills the resource table with the entries that are not missing, have a supported type and
    * whose first resolved file has a size above zero; the others are dropped silently.
    */
   private void buildResourceTable()
   {
      // Table component.
      resourceTable = GUIFactory.createTable();
      // Get Data
      PAN_RESOURCEINFO[] data = getResourceInfos();
      Vector dataVec = new Vector();
      if (data != null)
      {
         for (int i = 0; i < data.length; i++)
         {
            if (!data[i].isMissing() && isSupportedType(data[i].getType())
                  && data[i].getResolvedFiles()[0].getSize() > 0)
            { // lets be optimistic that the first resolved file is the right one
               // Oh, god, is there a better way than this???
               dataVec.add(data[i]);
            }
         }
      }
      // Column Titles
      String resourceTypeTitle = getBundleString("RESOURCE_TYPE");
      String resourceFileTitle = getBundleString("RESOURCE_FILE");
      // IMPORTANT!!!!!!!!!!!!!!
      // The first column is the CheckBox column and we
      // delegate it's Title to a CheckBox component so
      // leave it "" here!!
      ResourceRow[] rows = new ResourceRow[dataVec.size()];
      for (int i = 0; i < dataVec.size(); i++)
      {
         rows[i] = new ResourceRow(this, (PAN_RESOURCEINFO) dataVec.elementAt(i));
      }
      // The empty first title is a placeholder; the header of that column is replaced by the
      // tri-state checkbox set through setColumnTitles below.
      resourceModel = new ResourceTableModel(this, rows, new String[] { "", resourceTypeTitle,
            resourceFileTitle });
      resourceTable.setModel(resourceModel);
      // With auto resize off, the widths set below stay fixed: 25 + 80 + 293 = 398 pixels, just
      // under the 400-pixel panel width, until the user drags a column.
      resourceTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF); // this is very important!!!

      // it means that the columns'
      // widths will not change must be
      // set manually and until the user
      // resizes them
      CTriStateCheckBox tristate = GUIFactory.createTriStateCheckBox();
      resourceColumnTitles = new Object[] { tristate, resourceTypeTitle, resourceFileTitle };
      // Lets the header checkbox reflect and drive the checkbox column, so one click can select or
      // clear all resources.
      resourceTable.setHeaderAutoCheck(true);
      resourceTable.setColumnTitles(resourceColumnTitles);
      resourceTable.setPreferredColumnWidth(0, CHECK_COLUMN_WIDTH);
      resourceTable.setPreferredColumnWidth(1, TYPE_COLUMN_WIDTH);
      resourceTable.setPreferredColumnWidth(2, 293);
   } // ********** private void buildResourceTable()

   /**
    * Accepts the resource type codes 0 to 4, the same codes that getTypeName turns into FONT,
    * LINESTYLE, SHAPE, XREF and IMAGE; every other code is filtered out of the table.
    */
   private boolean isSupportedType(int type)
   {
      switch (type)
      {
         case 3:
         case 4:
         case 2:
         case 1:
         case 0:
            {
               return true;
            }
         default:
            {
               return false;
            }
      }
   } // ********* private boolean isSupportedType(int type)

   /**
    * Maps each supported type code to its name; any other code gives "UNKNOWN".
    */
   private String getTypeName(int type)
   {
      switch (type)
      {
         case 4:
            {
               return "IMAGE";
            }
         case 2:
            {
               return "SHAPE";
            }
         case 1:
            {
               return "LINESTYLE";
            }
         case 3:
            {
               return "XREF";
            }
         case 0:
            {
               return "FONT";
            }
         default:
            {
               return "UNKNOWN";
            }
      }
   } // ********** private String getTypeName(int type)

   /**
    * Must be called before the dialog is built, because buildMarkupTable calls methods on the
    * property without a null check.
    */
   public void setProperty(Property property)
   {
      this.property = property;
   }

   private Property getProperty()
   {
      return property;
   }

   /**
    * The table height comes from the overridable getMarkupTableHeight, so a subclass can change it
    * without rebuilding the panel.
    */
   protected CPanel createMarkupPanel()
   {
      buildMarkupTable();
      return createTablePanel(markupTable, "SELECT_MARKUP", new Dimension(DIALOG_WIDTH,
               getMarkupTableHeight()));
   } // ********** protected CPanel createMarkupPanel()

   /**
    * Protected hook; the base value equals the resource table height.
    */
   protected int getMarkupTableHeight()
   {
      return TABLE_HEIGHT;
   }

   /**
    * Wraps the table in a scroll pane with a fixed preferred size inside a titled panel, so long
    * tables scroll instead of growing the dialog.
    */
   private CPanel createTablePanel(CTable table, String titleBundleString, Dimension size)
   {
      // Table Scroll Pane
      CScrollPane tableScroll = GUIFactory.createScrollPane();
      tableScroll.setViewportView(table);
      tableScroll.setPreferredSize(size);
      // Container panel for table
      CPanel tablePanel = createTitledPanel(titleBundleString);
      tablePanel.setLayout(new BorderLayout());
      tablePanel.add(tableScroll, BorderLayout.CENTER);
      return tablePanel;
   } // ********** private CPanel createTablePanel(CTable table,String titleBundleString)

   /**
    * Stacks the all-on and all-off buttons in one column, each filling the width with a left and
    * bottom inset of 10.
    */
   private CPanel createAllOnOffPanel()
   {
      CPanel panel = GUIFactory.createPanel();
      CButton allOnButton = createButton("ECAD_ALL_ON");
      CButton allOffButton = createButton("ECAD_ALL_OFF");
      panel.setLayout(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridy = 0;
      gbc.insets.left = 10;
      gbc.insets.bottom = 10;
      gbc.weightx = 1.0;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      panel.add(allOnButton, gbc);
      gbc.gridy = 1;
      panel.add(allOffButton, gbc);
      return panel;
   } // ********* private CPanel createAllOnOffPanel()

   /**
    * Requires the property to have exactly one GUI child holding exactly one Display child;
    * otherwise it returns before creating markupModel or markupTable, and both stay null.
    */
   private void buildMarkupTable()
   {
      // Table component
      // Get Data
      Property prop = getProperty();
      Property parent = prop;
      // Open parent's children sub properties
      Property[] parents = parent.getChildrenWithName("GUI");
      if (parents.length != 1)
      {
         return;
      }
      parent = parents[0];
      Property[] children = parent.getChildrenWithName("Display");
      if (children.length != 1)
      {
         return;
      }
      // Get the display column names and widths
      int[] displayValues = getDisplayValues(prop);
      String[] columnNames = getDisplayNames(prop);
      String[] columns = getMarkupNames(prop);
      Property[] markups = prop.getChildrenWithName("Markup");
      // The password column title is passed in because the model places that column between the
      // checkbox and the display columns.
      markupModel = new PropertyTableModel(columnNames, columns, markups,
            getBundleString("PASSWORD"));
      // Cell edits are reported to this dialog, and dialogAction forwards events whose source is
      // markupModel to handleMarkupEvent.
      markupModel.setChangeListener(this);
      // Named which markups to be checked FIRST LOAD
      // based on last checkboxes in mark up panel
      Markup[] markupList = null;
      // When a markup bean exists, only rows whose document name matches the name of a loaded
      // markup start checked; with no bean, every row starts checked. Example: markups A, B, C
      // with only B loaded check B alone.
      if (getBean().getMarkupBean() != null)
      {
         markupList = getBean().getMarkupBean().getMarkups();
         // if theres are markupproperties and markups and markups length isnt empty
         if ((markups != null)
               && ((markupList != null) && (markupList.length != INDEX_ZERO)))
         {
            // check if current markuplist names match the properties

            for (int i = 0; i < markups.length; i++)
            {
               String currentMarkName2 = MarkupUtils.getDocName(markups[i]);
               boolean found = false;
               for (int k = 0; k < markupList.length; k++)
               {
                  if (currentMarkName2.equals(markupList[k].getName()))
                  {
                     found = true;
                     break;
                  }
               }
               if (found)
               {
                  markupModel.setCellValue(Boolean.TRUE, i, INDEX_ZERO, false);
               }
            }
         }
      }
      else
      { // if no markup bean and its first load then check all the markups
         markupModel.setAllSelected(true);
      }
      markupTable = GUIFactory.createTable();
      markupTable.setHeaderAutoCheck(true);
      markupTable.setModel(markupModel);
      markupTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF); // this is very important!!!
      // it means that the columns'
      // widths will not change must be
      // set manually and until the user
      // resizes them.. is this really
      // what we want???????
      buildMarkupColumnTitles(columnNames);
      markupTable.setColumnTitles(markupColumnTitles);
      // This code is ugly but the only way i can use to calculate the width of the table
      // based on the items inside the combo
      int width = 8;
      try
      {
         FontMetrics fm = getFontMetrics(markupTable.getFont());
         width = fm.charWidth('a');
      }
      catch (Throwable t)
      {
         // DO NOTHING
      }
      markupTable.setPreferredColumnWidth(0, CHECK_COLUMN_WIDTH);
      // Display columns start at index 2, after the checkbox and password columns; each gets
      // characters times character width plus 10. Example: a value of 20 with 7-pixel characters
      // gives 150 pixels.
      for (int i = 0; i < displayValues.length; i++)
      {
         markupTable.setPreferredColumnWidth(i + 2, width * displayValues[i] + 10);
      }
   } // ******** private void buildMarkupTable()

   /**
    * Builds titles in model order: checkbox header at 0, password at 1, then one per display
    * column, giving two more entries than columnNames.
    */
   private void buildMarkupColumnTitles(String[] columnNames)
   {
      markupColumnTitles = new Object[columnNames.length + 2];
      CTriStateCheckBox tristate = GUIFactory.createTriStateCheckBox();
      markupColumnTitles[0] = tristate;
      markupColumnTitles[1] = getBundleString("PASSWORD");
      for (int i = 0; i < columnNames.length; i++)
      {
         markupColumnTitles[i + 2] = columnNames[i];
      }
   } // ******** private void buildMarkupColumnTitles(String[] columnNames)

   /**
    * Translates each raw display name through the "VueFrame" resource section; it returns null
    * when there are no display properties.
    */
   public static final String[] getDisplayNames(Property markupProperty)
   {
      String[] names = getMarkupNames(markupProperty);
      if ((names == null) || (names.length == 0))
      {
         return null;
      }
      String[] displayNames = new String[names.length];
      for (int i = 0; i < displayNames.length; i++)
      {
         displayNames[i] = loadString(names[i], "VueFrame");
      }
      return displayNames;
   }

   /**
    * Returns the names of the Display children in order, or null when the GUI/Display path is
    * missing or empty.
    */
   public static final String[] getMarkupNames(Property markupProperty)
   {
      Property[] properties = getDisplayProperties(markupProperty);
      if ((properties == null) || (properties.length == 0))
      {
         return null;
      }
      String[] names = new String[properties.length];
      for (int i = 0; i < names.length; i++)
      {
         names[i] = properties[i].getName();
      }
      return names;
   }

   /**
    * Parses each Display child's value as an integer width in characters; a non-numeric value
    * throws NumberFormatException.
    */
   public static final int[] getDisplayValues(Property markupProperty)
   {
      Property[] properties = getDisplayProperties(markupProperty);
      if ((properties == null) || (properties.length == 0))
      {
         return null;
      }
      int[] values = new int[properties.length];
      for (int i = 0; i < values.length; i++)
      {
         values[i] = new Integer(properties[i].getValue()).intValue();
      }
      return values;
   }

   /**
    * Walks markup → GUI → Display and returns the Display children; it returns null when either
    * level is missing or appears more than once.
    */
   public static final Property[] getDisplayProperties(Property markupProperty)
   {
      Property[] properties = markupProperty.getChildrenWithName("GUI");
      if (properties.length != 1)
      {
         return null;
      }
      properties = properties[0].getChildrenWithName("Display");
      if (properties.length != 1)
      {
         return null;
      }
      properties = properties[0].getChildren();
      return properties;
   }

   /**
    * The output checkbox starts selected and the e-mail checkbox unselected; dialogAction keeps at
    * least one of them selected.
    */
   private CPanel createOutputPanel()
   {
      CPanel outputPanel = createTitledPanel("OUTPUT");
      // Checkbox
      outputCheck = GUIFactory.createCheckBox();
      outputCheck.setSelected(true);
      outputCheck.addActionListener(this);
      // Output File label
      CLabel outputLabel = GUIFactory.createLabel(getBundleString("SAVEAS"));
      // Output File Text Field
      outputField = GUIFactory.createTextField();
      // Browse Button
      browseButton = createButton("BROWSE");
      browseButton.addActionListener(this);
      // Layout
      outputPanel.setLayout(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.anchor = GridBagConstraints.WEST;
      gbc.insets.right = 5;
      gbc.gridx = 0;
      outputPanel.add(outputCheck, gbc);
      gbc.gridx = 1;
      outputPanel.add(outputLabel, gbc);
      gbc.gridx = 2;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.weightx = 1.0;
      outputPanel.add(outputField, gbc);
      gbc.gridx = 3;
      gbc.fill = GridBagConstraints.NONE;
      gbc.weightx = 0.0;
      outputPanel.add(browseButton, gbc);
      // Checkbox
      emailCheck = GUIFactory.createCheckBox();
      emailCheck.addActionListener(this);
      // email label
      CLabel emailLabel = createLabel("EMAIL");
      // layout
      gbc.gridy = 1;
      gbc.gridx = 0;
      outputPanel.add(emailCheck, gbc);
      gbc.gridx = 1;
      outputPanel.add(emailLabel, gbc);
      gbc.fill = GridBagConstraints.HORIZONTAL;
      return outputPanel;
   } // ********** private CPanel createOutputPanel()

   /**
    * Checking the box opens the password dialog in dialogAction; the password itself is never
    * shown here.
    */
   private CPanel createPasswordPanel()
   {
      CPanel passPanel = GUIFactory.createPanel(new BorderLayout(0, 0));
      passPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(2, 2, 2, 2)));
      passwordCheck = createCheckBox("PASSWORD_PROTECTED");
      passwordCheck.addActionListener(this);
      passPanel.add(passwordCheck, BorderLayout.CENTER);
      return passPanel;
   } // ********** private CPanel createPasswordPanel()

   /**
    * The expiry text and calendar button start disabled and are enabled by the checkbox or by
    * loadSettings when the profile sets an expiry.
    */
   private CPanel createPublishingPanel()
   {
      Dimension boxDim = new Dimension(90, 20);
      CPanel publishing = createTitledPanel("PUBLISHING");
      expiryCheck = createCheckBox("EXPIRY_DATE");
      expiryCheck.setSelected(false);
      expiryCheck.addActionListener(this);
      // expiry box
      expiryText = GUIFactory.createTextField();
      expiryText.setPreferredSize(boxDim);
      expiryText.setEnabled(false);
      expiryButton = GUIFactory.createButton();
      expiryButton.setIcon(loadIcon("CALENDAR_BUTTON"));
      expiryButton.setPreferredSize(new Dimension(16, 16));
      expiryButton.setEnabled(false);
      expiryButton.addActionListener(this);
      // The chooser is attached to the publishing panel and pops up at the calendar button's
      // position when asked.
      expiryChooser = GUIFactory.createDateChooser((Component) publishing);
      expiryChooser.setBorder(GUIFactory.createBevelBorder(EtchedBorder.RAISED));
      expiryChooser.setChangeListener(new DateChangeListener(this));
      // Layout
      publishing.setLayout(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.anchor = GridBagConstraints.WEST;
      gbc.insets.right = 5;
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.insets.bottom = 5;
      gbc.gridy = 1;
      gbc.gridx = 0;
      gbc.gridwidth = 1;
      publishing.add(expiryCheck, gbc);
      gbc.gridx = 2;
      gbc.weightx = 1.0;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      publishing.add(expiryText, gbc);
      gbc.gridx = 3;
      gbc.fill = GridBagConstraints.NONE;
      publishing.add(expiryButton, gbc);
      return publishing;
   } // ********** private CPanel createPublishingPanel()

   /**
    * Both radios share one button group, so exactly one can be selected; loadSettings selects one
    * from the profile.
    */
   private CPanel createMetafilePanel()
   {
      CPanel panelStream = createTitledPanel("MELSANOR_METAFILE");
      panelStream.setLayout(new StackLayout(1, 0, 5, 0));
      CButtonGroup metaTypeGroup = GUIFactory.createButtonGroup();
      includeMetafileRadio = addRadioButton("INCLUDE_METAFILE", metaTypeGroup, null);
      includeNativeRadio = addRadioButton("INCLUDE_NATIVEFILE", metaTypeGroup, null);
      panelStream.add(includeNativeRadio);
      panelStream.add(includeMetafileRadio);
      return panelStream;
   } // ********** private CPanel createMetafilePanel()

   /**
    * All three rendition radios share one group with "none" selected by default, and each reports
    * to dialogAction so the options button follows the choice.
    */
   private CPanel createRenditionPanel()
   {
      CPanel panelRendition = createTitledPanel("RENDITION");
      panelRendition.setLayout(new GridBagLayout());
      GridBagConstraints gbc = new GridBagConstraints();
      CButtonGroup metaTypeGroup = GUIFactory.createButtonGroup();
      noRenditionRadio = addRadioButton("DONOT_INCLUDE_RENDITION", metaTypeGroup, null);
      tiffRadio = addRadioButton("INCLUDE_TIFF_RENDITION", metaTypeGroup, null);
      pdfRadio = addRadioButton("INCLUDE_PDF_RENDITION", metaTypeGroup, null);
      noRenditionRadio.setSelected(true);
      noRenditionRadio.addActionListener(this);
      tiffRadio.addActionListener(this);
      pdfRadio.addActionListener(this);
      optionsButton = createButton("OPTIONS_");
      optionsButton.addActionListener(this);
      // Layout
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.anchor = GridBagConstraints.WEST;
      gbc.weightx = 1;
      panelRendition.add(noRenditionRadio, gbc);
      gbc.gridy = 1;
      panelRendition.add(pdfRadio, gbc);
      gbc.gridy = 2;
      panelRendition.add(tiffRadio, gbc);
      gbc.gridx = 1;
      panelRendition.add(optionsButton, gbc);
      return panelRendition;
   } // ********** private CPanel createRenditionPanel()

   /**
    * Reads the current widget state into a new options object and is meant to be called after OK
    * has validated the dialog. The file name is null when output is unchecked, the expiry is set
    * only when checked, and convert options are set only when a rendition is chosen.
    */
   public MobilePackOptions buildMobilePackOptions()
   {
      MobilePackOptions options = new MobilePackOptions();
      options.setTransformation(getStreamEncryption());
      options.setStreamingFileIncluded(isStreamingIncluded());
      // Duplicate resource identifiers among the selected rows are merged first, so the options
      // carry one entry per identifier.
      options.setResources(mergeResources(resourceModel.getSelectedResources()));
      options.setMarkups(getMarkupProperties());
      options.setPassword(digestPassword(password));
      if (expiryCheck.isSelected())
      {
         options.setExpiryDate(getExpiryDate());
      }
      options.setFileName(getFileName());
      options.setMailToRequired(emailCheck.isSelected());
      if (!noRenditionRadio.isSelected())
      {
         options.setConvertOptions(getConvertOptions());
      }
      HashMap passwords = getMarkupPasswords();
      if (passwords != null)
      {
         Map.Entry entry;
         // The update clause of the for loop stores each entry after the body has fetched it, so
         // every markup password digest is copied before the next entry is read.
         for (Iterator iterator = passwords.entrySet().iterator(); iterator.hasNext(); options
               .setMarkupPassword((String) entry.getKey(), (byte[]) entry.getValue()))
         {
            entry = (Map.Entry) iterator.next();
         }

      }
      return options;
   } // ************ public MobilePackOptions buildMobilePackOptions()

   /**
    * One entry per unique Resource Identifier If the same resource comes pointing to
    * different files, they are merged into only ONE resource entry with all of its
    * pointing files
    */
   private PAN_RESOURCEINFO[] mergeResources(PAN_RESOURCEINFO[] resources)
   {
      if (resources == null)
      {
         return null;
      }
      ArrayList merged = new ArrayList(resources.length);
      for (int x = 0; x < resources.length; x++)
      {
         String id1 = resources[x].getIdentifier();
         PAN_RESOURCEINFO toBeMerged = null;
         if ((id1 != null) && !id1.trim().equals(""))
         {
            for (int y = 0; y < merged.size(); y++)
            {
               PAN_RESOURCEINFO info2 = (PAN_RESOURCEINFO) merged.get(y);
               String id2 = info2.getIdentifier();
               if ((id2 != null) && !id2.trim().equals(""))
               {
                  if (id2.equals(id1))
                  {
                     toBeMerged = info2;
                  }
               }
            }
         }
         if (toBeMerged != null)
         {
            ResourceFile[] existing = toBeMerged.getResolvedFiles();
            ResourceFile[] additional = resources[x].getResolvedFiles();
            toBeMerged.setResolvedFiles(concatResourceFiles(existing, additional));
         }
         else
         {
            merged.add(resources[x]);
         }
      }
      return (PAN_RESOURCEINFO[]) merged.toArray(new PAN_RESOURCEINFO[merged.size()]);
   } // ******* private PAN_RESOURCEINFO[] mergeResources(PAN_RESOURCEINFO[] resources)

   /**
    * Returns the other array when one side is null; otherwise a new array with a's files first,
    * then b's.
    */
   private ResourceFile[] concatResourceFiles(ResourceFile[] a, ResourceFile[] b)
   {
      if (a == null)
      {
         return b;
      }
      if (b == null)
      {
         return a;
      }
      ResourceFile[] concat = new ResourceFile[a.length + b.length];
      System.arraycopy(a, 0, concat, 0, a.length);
      System.arraycopy(b, 0, concat, a.length, b.length);
      return concat;
   } // ******** private ResourceFile[] concatResourceFiles(ResourceFile[] a,
     // ResourceFile[] b)

   private String getStreamEncryption()
   {
      // The cipher name comes from the profile and defaults to "RC4" when the key is absent.
      return getBean().getProfile().getString(PROFILE_SECTION, "FileStreamEncryption", "RC4");
   }

   private boolean isStreamingIncluded()
   {
      return includeMetafileRadio.isSelected();
   }

   /**
    * Blank or null input gives null, meaning no password; otherwise the trimmed text is digested
    * by Crypto, so surrounding spaces do not change the result.
    */
   private byte[] digestPassword(String passwordString)
   {
      byte[] digest = null;
      if ((passwordString != null) && !passwordString.trim().equals(""))
      {
         // Only this completely encapsulate the algorithm used to digest the
         // password.
         digest = Crypto.digest(passwordString.trim());
      }
      return digest;
   }

   /**
    * Returns null when the text is not a valid date; callers treat null as "no date".
    */
   private Date getExpiryDate()
   {
      Date date = null;
      String dateText = expiryText.getText();
      if ((dateText != null) && MrkFilterProperties.validDate(dateText))
      {
         date = MrkFilterProperties.convertStringToDate(dateText.trim());
      }
      return date;
   }

   /**
    * Returns the trimmed path only while output is checked, so an unchecked output sends null and
    * the pack is handled through e-mail.
    */
   private String getFileName()
   {
      if (outputCheck.isSelected())
      {
         return outputField.getText().trim();
      }
      return null;
   }

   /**
    * Chooses raster options for TIFF or vector options for PDF and attaches the selected markup
    * properties to either; it returns null when neither radio is selected.
    */
   private ConvertOptions getConvertOptions()
   {
      ConvertOptions2D options = null;
      if (tiffRadio.isSelected())
      {
         options = getRasterOptions();
      }
      else if (pdfRadio.isSelected())
      {
         options = getVectorOptions();
      }
      if (options != null)
      {
         options.setProperties(getMarkupProperties());
      }
      return options;
   } // ********** private ConvertOptions getConvertOptions()

   /**
    * Reuses rasterOptions so choices from the TIFF dialog persist, but always resets the page
    * range to 1 through the document's page count and the input range to its page size.
    */
   private ConvertOptions2D getRasterOptions()
   {
      if (rasterOptions == null)
      {
         rasterOptions = new RasterConvertOptions();
         // Load a Profile to activate default for this dialog
         Profile profile = getBean().getProfile();
         ConvertDialog.loadRasterOptions(rasterOptions, profile);
      }
      // Pages page range
      RasterConvertOptions options = rasterOptions;
      PAN_CtlFileInfo info = getBean().getFileInfo();
      options.setPages(0);
      options.setFromPage(1);
      options.setToPage(info.getPagesNumber());
      options.setInputRange(info.getPageSize());
      options.setArea(0);
      // The sub-format and color depth are reset only when the format module changed, so settings
      // made for the same module are kept.
      if (!options.getFormat().equals(rasterFormat.getModule()))
      {
         options.setFormat(rasterFormat.getModule()); // Format module
         options.setSubFormatID(0);
         options.setColorDepth(-1);
      }
      options.setUnits(0);
      applyColor(options);
      return options;
   }

   /**
    * Builds new vector options from the profile on every call, so nothing from earlier builds
    * carries over.
    */
   private ConvertOptions2D getVectorOptions()
   {
      VectorConvertOptions options = new VectorConvertOptions();
      // Load a Profile to activate default for this dialog
      Profile profile = getBean().getProfile();
      ConvertDialog.loadVectorOptions(options, profile);
      // We always use 1 step per inch.
      options.setStepsPerInch(1);
      PAN_CtlFileInfo info = getBean().getFileInfo();
      PAN_CtlRange size = getBean().getPageSizeEx();
      // For file type 5 the page size comes from the file info instead of the bean's page size.
      if (info.getType() == 5)
      {
         size = info.getPageSize();
      }
      PAN_CtlRange range = size;
      options.setInputRange(range);
      options.setArea(0);
      options.setScaleFactor(100);
      options.setScaleType(1);
      // Absolute values are used because the range's width or height can be negative depending on
      // its corner order.
      options.setWidth(Math.abs(range.width()));
      options.setHeight(Math.abs(range.height()));
      options.setUnits(1);
      options.setFromPage(1);
      options.setToPage(info.getPagesNumber());
      options.setFormat(vectorFormat.getModule());
      options.setSubFormatID(0);
      applyColor(options);
      return options;
   } // ********** private ConvertOptions2D getVectorOptions()

   /**
    * Sets a foreground color only for 3D pages and only when the profile defines that color;
    * otherwise the loaded options keep their own foreground.
    */
   private void applyColor(ConvertOptions2D options)
   {
      VueBean bean = getBean();
      Color foreground = SMColorsConfiguration.getColor(bean.getProfile(), 1);
      if (bean.is3dPage() && (foreground != null))
      {
         options.setForeground(Util.jToWinRGB(foreground));
      }
   }

   /**
    * An empty array, not null, when the markup table was never built, so callers can pass it on
    * directly.
    */
   protected Property[] getMarkupProperties()
   {
      if (markupModel == null)
      {
         return new Property[0];
      }
      return markupModel.getSelectedProperties();
   } // *************** protected Property[] getMarkupProperties() ****************

   /**
    * Dispatches by event source; each branch keeps related controls consistent or opens a
    * sub-dialog, and events from unknown sources are ignored.
    */
   public void dialogAction(ActionEvent evt)
   {
      Object source = evt.getSource();
      if (source == browseButton)
      {
         // The file chooser starts in the last directory stored in the profile, and the chosen
         // directory is saved back so the next browse opens there.
         String lastOpenPath = getBean().getProfile().getString("Options", "LASTOPENPATH", "");
         CFileChooser fc = GUIFactory.createFileChooser(new File(lastOpenPath));
         fc.addExtensionFilter(".avp", "AVP files");
         int returnVal = fc.showSaveDialog(getFrame(), getBundleString("SAVEAS"));
         // A return value of 0 is the accepted path; any other value leaves the output field
         // unchanged.
         if (returnVal == 0)
         {
            File newFile = fc.getSelectedFile();
            // Update last open path in Profile.
            File dir = fc.getCurrentDirectory();
            String openPath = dir != null ? dir.getPath() : null;
            if (openPath != null)
            {
               getBean().getProfile().addString("Options", "LASTOPENPATH", dir.getPath());
            }
            String newFileName = newFile.getAbsolutePath();
            // Example: "C:\out\pack" becomes "C:\out\pack.avp", while "pack.AVP" is left as it is.
            if (!newFileName.toLowerCase().endsWith(AVP_EXTENSION))
            {
               newFileName = newFileName + AVP_EXTENSION;
            }
            outputField.setText(newFileName);
         }
      }
      else if (source == expiryButton)
      {
         // Get starting date from text box (if possible)
         Date dialogDate = getExpiryDate();
         // Seeds the calendar with the date typed in the text field when that date is valid, and
         // sets today as the start date; otherwise the chooser opens with its current state.
         if (dialogDate != null)
         {
            expiryChooser.setDate(dialogDate);
            expiryChooser.setStartDate(new Date());
         }
         // Display the chooser
         expiryChooser.showPopup(expiryButton.getBounds().x, expiryButton.getBounds().y);
      }
      else if (source == expiryCheck)
      {
         // Enable/disable the date entry fields.
         boolean checkSelected = expiryCheck.isSelected();
         expiryText.setEnabled(checkSelected);
         expiryButton.setEnabled(checkSelected);
      }
      else if (source == passwordCheck)
      {
         if (passwordCheck.isSelected())
         {
            PasswordDialog2 passDialog = new PasswordDialog2(getFrame());
            passDialog.show();
            password = passDialog.getPassword();
            // A null password means the dialog was cancelled, so the checkbox is cleared to match.
            if (password == null)
            {
               passwordCheck.setSelected(false);
            }
         }
         else
         {
            password = null;
         }
      }
      else if (source == outputCheck)
      {
         // Clearing the output selects e-mail, and clearing e-mail reselects output, so at least
         // one delivery choice stays selected. Example: unchecking output with e-mail off turns
         // e-mail on and empties the path.
         if (outputCheck.isSelected())
         {
            outputField.setEnabled(true);
            browseButton.setEnabled(true);
         }
         else
         {
            outputField.setText("");
            outputField.setEnabled(false);
            browseButton.setEnabled(false);
            if (!emailCheck.isSelected())
            {
               emailCheck.setSelected(true);
            }
         }
      }
      else if (source == emailCheck)
      {
         if (!emailCheck.isSelected())
         {
            outputCheck.setSelected(true);
            browseButton.setEnabled(true);
            outputField.setEnabled(true);
         }
      }
      else if ((source == tiffRadio) || (source == pdfRadio) || (source == noRenditionRadio))
      {
         // The rendition radios only switch the options button, which is enabled for TIFF alone.
         optionsButton.setEnabled(tiffRadio.isSelected());
      }
      else if (source == optionsButton)
      {
         TiffConvertDialog rasterDialog = new TiffConvertDialog(getFrame(), rasterFormat);
         rasterDialog.show();
         // rasterOptions is replaced only when the TIFF dialog is confirmed; cancelling keeps the
         // earlier options.
         if (rasterDialog.getResult())
         {
            rasterOptions = rasterDialog.getOptions();
         }
      }
      else if (source == markupModel)
      {
         handleMarkupEvent(evt);
      }
   } // ********** public void dialogAction(ActionEvent evt) {

   /**
    * Handles the two checkbox columns of the markup table: column 1 is the per-markup password and
    * column 0 is the include flag.
    */
   private void handleMarkupEvent(ActionEvent actionEvent)
   {
      if (actionEvent instanceof TableChangeEvent)
      {
         TableChangeEvent tce = (TableChangeEvent) actionEvent;
         int row = tce.getRow();
         int col = tce.getColumn();
         if (col == 1)
         {
            // Checking a password cell prompts for a password: on confirm the digest is stored
            // under the row's name, and on cancel the cell is cleared again without a new event.
            if (((Boolean) markupModel.getValueAt(row, col)).booleanValue())
            {
               // Then prompt to enter password
               PasswordDialog2 passDialog = new PasswordDialog2(getFrame());
               passDialog.show();
               if (passDialog.getResult())
               {
                  String passString = passDialog.getPassword();
                  String markupID = markupModel.getRow(row).getName();
                  getMarkupPasswords().put(markupID, digestPassword(passString));
               }
               else
               {
                  markupModel.setCellValue(Boolean.FALSE, row, col, false);
               }
            }
            else
            {
               // Clearing a password cell drops that row's stored digest.
               String markupID = markupModel.getRow(row).getName();
               getMarkupPasswords().remove(markupID);
            }
         }
         else if (col == 0)
         {
            Boolean mark = (Boolean) markupModel.getValueAt(row, col);
            Boolean pass = (Boolean) markupModel.getValueAt(row, 1);
            // Unchecking a markup that had a password also removes its digest and clears the
            // password cell, so excluded markups carry no password.
            if (!mark.booleanValue() && pass.booleanValue())
            {
               String markupID = markupModel.getRow(row).getName();
               getMarkupPasswords().remove(markupID);
               markupModel.setCellValue(Boolean.FALSE, row, 1, false);
            }
         }
      }
   } // ********** private void handleMarkupEvent(ActionEvent actionEvent)

   /**
    * Created on first use, so the map exists only once a markup password has been set or cleared.
    */
   private HashMap getMarkupPasswords()
   {
      if (markupPasswords == null)
      {
         markupPasswords = new HashMap();
      }
      return markupPasswords;
   } // ********** private HashMap getMarkupPasswords()

   /**
    * The indices follow BUTTON_LABELS; Help leaves the dialog open.
    */
   protected void buttonAction(int index)
   {
      switch (index)
      {
         // OK Button
         case 0:
            {
               // Close only if the dialog is valid
               if (validateExpiryIfSelected() && validateOutputPath())
               {
                  setResult(true);
                  saveSettings();
                  releaseIcons();
                  close();
               }
            }
            break;
         // Close Button
         case 1:
            {
               setResult(false);
               releaseIcons();
               close();
            }
            break;
         // Help Button
         case 2:
            {
               getFrame().showHelp();
            }
            break;
      }
   } // ********** protected void buttonAction(int)

   /**
    * Writes only the default keys, and only for keys not fixed in the profile, so locked values
    * are never overwritten and the next dialog starts from the user's last choice.
    */
   private void saveSettings()
   {
      Profile profile = getBean().getProfile();
      // IncludeMetafileRadio
      if (isEntryMissing(profile, INCLUDE_STREAMING_KEY))
      {
         profile.addBoolean(PROFILE_SECTION, DEFAULT_INCLUDE_STREAMING_KEY,
               includeMetafileRadio.isSelected());
      }
      // Rendition
      if (isEntryMissing(profile, RENDITION_KEY))
      {
         String rendition = null;
         if (pdfRadio.isSelected())
         {
            rendition = PDF_VALUE;
         }
         else if (tiffRadio.isSelected())
         {
            rendition = TIFF_VALUE;
         }
         else
         {
            rendition = NONE_VALUE;
         }
         profile.addString(PROFILE_SECTION, DEFAULT_RENDITION_KEY, rendition);
      }
      // ExpiryDate
      if (isEntryMissing(profile, EXPIRE_AFTER_KEY))
      {
         int expiry = NO_EXPIRY_VALUE;
         if (expiryCheck.isSelected())
         {
            // Converts the chosen date into a day count from now so the next dialog can rebuild a
            // date relative to its own today.
            Date exipryDate = getExpiryDate();
            GregorianCalendar someIncomingDate = new GregorianCalendar();
            someIncomingDate.setTime(exipryDate);
            GregorianCalendar now = new GregorianCalendar();
            // Clears minutes, seconds and milliseconds and sets the AM_PM and HOUR fields, so the
            // result does not depend on the time part of the parsed date.
            someIncomingDate.set(Calendar.AM_PM, Calendar.PM);
            someIncomingDate.set(Calendar.HOUR, 12);
            someIncomingDate.set(Calendar.MINUTE, 0);
            someIncomingDate.set(Calendar.SECOND, 0);
            someIncomingDate.set(Calendar.MILLISECOND, 0);
            long difference = someIncomingDate.getTimeInMillis() - now.getTimeInMillis();
            // A day is 86,400,000 ms, which fits in an int; integer division truncates, so 6.6
            // days becomes 6.
            final int DAY = 1000 * 60 * 60 * 24;
            expiry = (int) (difference / DAY);
         }
         profile.addInteger(PROFILE_SECTION, DEFAULT_EXPIRE_AFTER_KEY, expiry);
      }
   } // ********** private void saveSettings()

   /**
    * Create and return an icon specified with the 2nd string in the dialog.dat section
    * for the key.
    * 
    * @param key the dialog resource key
    * @return the loaded icon
    */
   private final CIcon loadIcon(String key)
   {
      StringBuffer info = Resources.loadDialogStringBuffer(key);
      Resources.nextPart(info);
      String iconName = Resources.nextPart(info);
      CIcon icon = IconCache.loadIcon(iconName);
      if (icon != null)
      {
         iconNames.addElement(iconName);
      }
      return icon;
   } // ********* private final CIcon loadIcon(String key)

   /**
    * Releases every recorded icon and empties the list, so a second call releases nothing.
    */
   private void releaseIcons()
   {
      for (Enumeration enu = iconNames.elements(); enu.hasMoreElements();)
      {
         IconCache.releaseIcon((String) enu.nextElement());
      }
      iconNames.removeAllElements();
   } // ********** private void releaseIcons()

   /**
    * True while output is unchecked; otherwise the result of the full path validation.
    */
   private boolean validateOutputIfSelected()
   {
      boolean result = true;
      if (outputCheck.isSelected())
      {
         result = validateOutputPath();
      }
      return result;
   } // ********* private boolean validateOutputIfSelected()

   /**
    * Checks that the parent folder exists, asks before overwriting an existing file and tests that
    * the file can be opened for writing; each failure shows a message and returns false.
    */
   private boolean validateOutputPath()
   {
      // disabled is always valid
      if (!outputCheck.isSelected())
      {
         return true;
      }
      boolean result = true;
      String path = outputField.getText();
      path = path != null ? path.trim() : "";
      try
      {
         if (path.length() > 0)
         {
            File file = new File(path);
            String dirPath = file.getAbsolutePath();
            // The folder is the absolute path with the file name cut off. Example:
            // "/tmp/out/p.avp" gives "/tmp/out/".
            File outputDir = new File(dirPath.substring(0, dirPath
                  .lastIndexOf(file.getName())));
            if (!outputDir.exists())
            {
               COptionPane op = GUIFactory.createOptionPane();
               String errorMsg = Resources.loadDialogString("NOT_VALID_FOLDER_TRY_AGAIN");

               op.showMessageDialog(getFrame(), errorMsg, Resources
                     .loadDialogString("ERROR"), 0);
               return false;
            }
            if (file.exists())
            {
               // display overwrite popup.
               COptionPane pane = GUIFactory.createOptionPane();
               String overwriteMessage = Resources.loadDialogString("OVERWRITE_OUTPUT_FILE");
               Object[] args = new Object[] { file.getName() };
               String formatted = MessageFormat.format(overwriteMessage, args);
               int response = pane.showConfirmDialog(getFrame(), formatted, Resources
                     .loadDialogString("WARNING"), 0);
               // Any reply other than 0 to the overwrite question keeps the dialog open.
               if (response != 0)
               {
                  return false;
               }
            }
            try
            {
               // Opening in append mode tests write access without truncating an existing file;
               // when no file exists, an empty one is created.
               FileOutputStream fos = new FileOutputStream(path, true);
               fos.close();
            }
            catch (IOException io)
            {
               COptionPane pane = GUIFactory.createOptionPane();
               String errPerMess = Resources.loadDialogString("ERROR_WRITE_PERMISSION");
               MessageFormat mf = new MessageFormat(errPerMess);
               errPerMess = mf.format(new Object[] { path });
               pane.showMessageDialog(getFrame(), errPerMess, Resources
                     .loadDialogString("ERROR"), 0);
               return false;
            }
         }
         else
         {
            // An empty path, or any exception during the checks, falls through to the generic
            // "valid file" message below; the earlier specific errors return before reaching it.
            result = false;
         }
      }
      catch (Exception e)
      {
         result = false;
      }
      if (!result)
      {
         COptionPane op = GUIFactory.createOptionPane();
         op.showMessageDialog(getFrame(), Resources.loadDialogString("ASKFORVALIDFILE"),
               Resources.loadDialogString("ERROR"), 0);
      }
      return result;
   } // ********** private boolean validateOutputPath()

   /**
    * True when the expiry box is unchecked; otherwise the result of validateExpiryDate.
    */
   private boolean validateExpiryIfSelected()
   {
      boolean result = true;
      if (result)
      {
         if (expiryCheck.isSelected())
         {
            result = validateExpiryDate();
         }
      }
      return result;
   } // ********** private boolean validateExpiryIfSelected()

   /**
    * Rejects text that is not a valid date and dates before today; after either error it switches
    * to the Advanced tab, where the expiry field is.
    */
   private boolean validateExpiryDate()
   {
      String date = expiryText.getText();
      if (!MrkFilterProperties.validDate(date))
      {
         COptionPane op = GUIFactory.createOptionPane();
         String errPerMess = Resources.loadDialogString("MARKUP_FILTER_INVALID_DATE");
         op.showMessageDialog(getFrame(), errPerMess, Resources.loadDialogString("ERROR"),
               0);
         tabs.setSelectedIndex(INDEX_ONE);
         return false;
      }
      if (Util.isBeforeToday(MrkFilterProperties.convertStringToDate(date)))
      {
         COptionPane op = GUIFactory.createOptionPane();
         String errPerMess = Resources
               .loadDialogString("ERROR_EXPIRYDATE_BEFORE_CURRDATE");
         op.showMessageDialog(getFrame(), errPerMess, Resources.loadDialogString("ERROR"),
               0);
         tabs.setSelectedIndex(INDEX_ONE);
         return false;
      }
      return true;
   } // ********** private boolean validateExpiryDate()

} // ********** public class MobilePackDialog extends VueBasicDialog
// *************************************************************************************
