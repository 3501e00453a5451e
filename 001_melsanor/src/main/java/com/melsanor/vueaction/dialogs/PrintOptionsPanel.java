/*
 * Builds the options page of a print dialog, a set of controls that mirror one PrintOptions
 * object. setFileInfo turns controls on or off by file type and fills the scale list, and
 * setProperties then copies the options into the controls through loadOptions, which reads
 * fileInfo, so setFileInfo should come first. Every control reports to one action handler that
 * keeps the enabled and selected states consistent with each other. validateProperties checks the
 * page range and factor fields, and updateProperties writes the controls back into the same
 * options object and may fall back to fit-to-page. Paper sizes come from the javax.print service
 * whose name equals the options' printer.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.common.PrintOptions;
import com.melsanor.common.PrintProperties;
import com.melsanor.core.PAN_CtlDimensions;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.JavaVendor;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PrinterJob;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.print.PrintService;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.PrinterName;

/**
 * Registered as the ActionListener of nearly every control, so all user actions arrive at
 * actionPerformed and are told apart by their source object.
 */
class PrintOptionsPanel extends PropertyPage implements ActionListener
{
   /**
    * Null until loadOptions runs; commitOptions, updatePaperSize, setSelectedArea and the
    * current-page and high-res handlers all dereference it, so options must be loaded before any
    * of them is reached.
    */
   private PrintOptions options = null;

   /**
    * Shared by all instances and copied into scaleCombo on every setFileInfo call; the trailing
    * '%' is stripped again before any entry is parsed.
    */
   private static String scaleChoices[] = {"25%","33%","35%","50%","71%","75%","100%","141%","150%","200%","250%","283%","300%","400%","500%"};
   /**
    * The index in this array is the offset type stored in the options (loadOptions selects by
    * getOffsetType and commitOptions stores getSelectedIndex), and index 0 is the one that enables
    * the X/Y offset fields. Entries are replaced in place by their translations in
    * createOffsetPanel.
    */
   private String offsetChoices[] = {"CUSTOM","OFFSETTOPLEFT","OFFSETTOPCENTER","OFFSETTOPRIGHT","OFFSETCENTERLEFT","OFFSETCENTERED","OFFSETCENTERRIGHT","OFFSETBOTTOMLEFT","OFFSETBOTTOMCENTER","OFFSETBOTTOMRIGHT"};
   /**
    * The index is the unit code used throughout: 0 pixels, 1 inches, 2 millimetres; commitOptions,
    * updateUnitLabels and the unit combo handler all rely on this order.
    */
   private String unitChoices[] = {"PIXELS","INCHES","MMS"};
   
   private final static int defaultColumns = 12;
   private final static int narrowColumns = 6;
    /**
     * Names of the two cards of paperSizePanel: a read-only text field shown in high-resolution
     * mode, and a combo of the printer's media sizes otherwise.
     */
    private static final String HIGH_RES_CARD = "HighRes_Paper";
    private static final String PAPER_LIST_CARD = "Java2_Paper_List";

    /**
     * Loaded once when the class initialises; a null bundle makes localizeMediaName hand media
     * names back unchanged.
     */
    private static ResourceBundle serviceUiBundle = loadServiceUiBundle();

    /**
     * The JDK's media name texts live in the java.desktop module; they load only where the run opens
     * sun.print.resources to the class path (--add-opens), otherwise media names stay untranslated.
     */
    private static ResourceBundle loadServiceUiBundle()
    {
        try {
            // The module argument asks for the bundle as seen from the module that holds Media,
            // where the JDK keeps these texts.
            return ResourceBundle.getBundle("sun.print.resources.serviceui", Locale.getDefault(), Media.class.getModule());
        } catch (RuntimeException e) {
            // Any runtime failure, such as a missing bundle or a refused module access, is reduced
            // to null rather than stopping class initialisation.
            return null;
        }
    }

   /**
    * When true, loadOptions forces all pages and the extents area, the preview is kept off, and
    * updateProperties skips verifyOptions.
    */
   private boolean updateSuppressed = false;
   /**
    * When true, loadOptions forces the current page and locks the page controls, and canUseHighRes
    * returns false.
    */
   private boolean fixedPageMode = false;
   
   private CTextField printerNameField = GUIFactory.createTextField();
   private CTextField paperSizeField = GUIFactory.createTextField();
   private CComboBox paperSizeCombo = GUIFactory.createComboBox();
   private CPanel paperSizePanel = GUIFactory.createPanel();
   private CardLayout paperCardLayout = new CardLayout();
   /**
    * Hands control to PrintDialog.queuePrintDialog; the printer name field itself is never
    * editable.
    */
   private CButton modifyButton = GUIFactory.createButton(getString("MODIFY"));
   /**
    * Created in createScalingPanel, createOffsetPanel and createPrinterPanel, so they are null
    * until the constructor has run those methods.
    */
   private CComboBox scaleCombo;
   private CComboBox offsetCombo;
   private CComboBox unitCombo;
   
   // controls that are enabled/disabled, so we keep a reference
   private CRadioButton fitToPageRadio,factorRadio,scaleRadio;
   private CTextField factorField,drawingUnitsField;
   private CLabel drawingUnitsLabel,inchLabel,xOffsetUnitLabel,yOffsetUnitLabel;
   private CRadioButton limitsRadio,extentsRadio,displayRadio,selectedAreaRadio,allPagesRadio,
                         currentPageRadio,rangeRadio,portraitRadio, landscapeRadio,autoOrientationRadio;
   private CTextField fromPageField,toPageField;
   private CButton selectAreaButton;
   private CLabel fromPageLabel,toPageLabel;
   private CCheckBox forceBlackCheck,highResCheck,columnHeaderCheck,rowHeaderCheck,limitOneTileCheck;
   private CTextField offsetXField,offsetYField;
   private CButtonGroup scaleGroup = GUIFactory.createButtonGroup();
   private CButtonGroup pagesGroup = GUIFactory.createButtonGroup();
   private CButtonGroup areaGroup = GUIFactory.createButtonGroup();
   private CButtonGroup orientationGroup = GUIFactory.createButtonGroup();
      
   /**
    * Set by setFileInfo; null is treated as file type 0 by every check that reads it.
    */
   private PAN_CtlFileInfo fileInfo = null;
   /**
    * Last values parsed from factorField and drawingUnitsField; validateFactors overwrites them,
    * and a unit change converts drawingUnitsValue into the new unit.
    */
   double factorValue = 1, drawingUnitsValue = 1;
   /**
    * Unit code the drawing-units and offset fields are currently expressed in, used by the unit
    * combo handler as the source of each conversion; it only advances after a successful
    * conversion.
    */
   int unitIndex = 1;
   
  
   /**
    * Only builds the layout, with the printer group on top and the scaling, offset, pages and
    * area, and copies groups beneath; no option values are shown until setFileInfo and
    * setProperties run.
    */
   PrintOptionsPanel(VueBasicDialog parent) 
   {
      super(parent);
      getPanel().setLayout(new StackLayout(1,5,0,0));
      getPanel().setBorder(GUIFactory.createEmptyBorder(new Insets(5,5,5,5)));
      
      // PRINT SETTINGS
      CPanel dlgPanel = GUIFactory.createPanel(new StackLayout(2,15,5,5));
      dlgPanel.setBorder(null);
 
      // print group: "scaling"
      dlgPanel.add((Component)createScalingPanel());

      // print group: "alignment offset"
      dlgPanel.add((Component)createOffsetPanel());

      // Pages and area groups are packed into one panel so they take a single place in dlgPanel.
      CPanel pageAreaPanel = GUIFactory.createPanel(new StackLayout(2,15,5,5,false));
      pageAreaPanel.setBorder(null);
      // print group: "range of pages"
      pageAreaPanel.add((Component)createPagesPanel());

      // print group: "page area"
      pageAreaPanel.add((Component)createAreaPanel());
      
      dlgPanel.add((Component)pageAreaPanel);
       
      // print group: "copies"
      dlgPanel.add((Component)createCopiesPanel());

      // print group: "printer"
      CPanel topPanel = GUIFactory.createPanel(new StackLayout(1,3,10,10));
      topPanel.setBorder(null);
      topPanel.add((Component)createPrinterPanel());

      topPanel.add((Component)dlgPanel);
      
      getPanel().add((Component)topPanel);
      // the scale list is filled, and its choice made, by setFileInfo and the print options
  }

    /**
     * Create the "printer" panel
     */
   protected CPanel createPrinterPanel()
   {
      // The title key is resolved by the dialog, while the label texts here go through getString
      // directly.
      CPanel panel = getDialog().createTitledPanel("PRINTER");
      panel.setLayout(new StackLayout(1,15,0,5));
      
      CPanel fieldsPanel = GUIFactory.createPanel();
      fieldsPanel.setLayout(new StackLayout(3,15,5,5));
      fieldsPanel.add((Component)GUIFactory.createLabel(getString("PRINTER") + ":"));
      printerNameField.setColumns(32);
      // Read-only: the printer can only change through the Modify button and the PrintDialog it
      // opens.
      printerNameField.setEditable(false);
      printerNameField.setBackground(Color.lightGray);
      fieldsPanel.add((Component)printerNameField);
      fieldsPanel.add((Component)modifyButton);
      modifyButton.addActionListener(this);
      panel.add((Component)fieldsPanel);
      
      fieldsPanel.add((Component)GUIFactory.createLabel(getString("PAPERSIZE") + ":"));
      paperSizeField.setColumns(32);
      paperSizeField.setEditable(false);
      paperSizeField.setBackground(Color.lightGray);
      // This listener is removed and re-added by updatePaperSize around each refill of the combo.
      paperSizeCombo.addActionListener(this);
      paperSizePanel.setLayout(paperCardLayout);
      // Both cards live in the same panel; updatePaperSize chooses which one is visible from
      // options.isHighResolution.
      paperSizePanel.add((Component)paperSizeField, HIGH_RES_CARD);
      paperSizePanel.add((Component)paperSizeCombo, PAPER_LIST_CARD);
      fieldsPanel.add((Component)paperSizePanel);
      
      // Keys without a translation keep their key text, so indices and therefore unit codes stay
      // the same.
      for(int i=0; i<unitChoices.length;i++){
         String translated = getString(unitChoices[i]);
         if (translated != null) 
            unitChoices[i]=translated;
      }
      // Built after the translation loop so the combo shows translated labels.
      unitCombo = GUIFactory.createComboBox(unitChoices);
      unitCombo.addActionListener(this);
      unitCombo.setEditable(false);
      fieldsPanel.add((Component)unitCombo);
      
      // orientation radios:
      fieldsPanel.add((Component)GUIFactory.createLabel(getString("ORIENTATION") + ":"));
      CPanel orientationPanel = GUIFactory.createPanel();
      orientationPanel.setLayout(new StackLayout(3,0,5,0));
      // All three orientation radios share orientationGroup; commitOptions stores orientation 2
      // whenever neither portrait nor landscape is selected.
      portraitRadio = GUIFactory.createRadioButton();
      portraitRadio.setText(getString("PORTRAIT"));
      orientationPanel.add((Component)portraitRadio);
      orientationGroup.add(portraitRadio);
      portraitRadio.addActionListener(this);
      
      landscapeRadio = GUIFactory.createRadioButton();
      landscapeRadio.setText(getString("LANDSCAPE"));
      orientationPanel.add((Component)landscapeRadio);
      orientationGroup.add(landscapeRadio);
      landscapeRadio.addActionListener(this);
      
      autoOrientationRadio = GUIFactory.createRadioButton();
      autoOrientationRadio.setText(getString("AUTO"));
      orientationPanel.add((Component)autoOrientationRadio);
      orientationGroup.add(autoOrientationRadio);
      autoOrientationRadio.addActionListener(this);

      fieldsPanel.add((Component)orientationPanel);
      panel.add((Component)fieldsPanel);

      return panel;
   }
   
   /**
      * Create the "scaling" panel
       */
   protected CPanel createScalingPanel()
   {
      // Fixed width so the editable scale combo does not stretch to the longest entry.
      final int textWidth = 72;    // preferred width of the scale combo
      
      CPanel panel = getDialog().createTitledPanel("SCALING");
      // vertical arrangement, to be flexible
      panel.setLayout(new StackLayout(1,0,0,0));
      
      // scale field is a combo
      scaleCombo = GUIFactory.createComboBox();
      scaleCombo.addActionListener(this);
      // Editable so any percentage can be typed; the scaleCombo branch of onComponentAction
      // normalises what is typed.
      scaleCombo.setEditable(true);
      scaleCombo.setPreferredSize(new Dimension(textWidth,24));
      
      // radio buttons for controlling mode:
      fitToPageRadio = GUIFactory.createRadioButton();
      fitToPageRadio.setText(getString("FITTOPAGE"));
      // Action commands carry translated text, but onComponentAction compares sources, not
      // commands.
      fitToPageRadio.setActionCommand(getString("FITTOPAGE"));
      scaleGroup.add(fitToPageRadio);
      fitToPageRadio.addActionListener(this);
      
      factorRadio = GUIFactory.createRadioButton();
      factorRadio.setText(getString("FACTOR"));
      factorRadio.setActionCommand(getString("FACTOR"));
      scaleGroup.add(factorRadio);
      factorRadio.addActionListener(this);
      
      scaleRadio = GUIFactory.createRadioButton();
      scaleRadio.setText(getString("SCALE"));
      scaleRadio.setActionCommand(getString("SCALE"));
      scaleGroup.add(scaleRadio);
      scaleRadio.addActionListener(this);
      
      factorField = GUIFactory.createTextField();
      factorField.setText(getString("ONE"));
      factorField.addActionListener(this);
      factorField.setColumns(4);   
         
      
      // Holds drawing units in the currently displayed unit; commitOptions converts it to inches
      // before storing it as factor 2.
      drawingUnitsField = GUIFactory.createTextField();
      drawingUnitsField.setText(getString("ONE"));
      drawingUnitsField.addActionListener(this);
      drawingUnitsField.setColumns(4);

      // Placeholder text; updateUnitLabels replaces it with the name of the selected unit.
      inchLabel = getDialog().createLabel("INCH");
      
      drawingUnitsLabel = getDialog().createLabel("DRAWINGUNITSPER");
      CPanel fieldsPanel = GUIFactory.createPanel(new StackLayout(3,0,10,5));
      fieldsPanel.setBorder(null);
      fieldsPanel.add((Component)fitToPageRadio);
      fieldsPanel.add((Component)scaleRadio);
      fieldsPanel.add((Component)scaleCombo);
      fieldsPanel.add((Component)factorRadio);
      fieldsPanel.add((Component)factorField);
      fieldsPanel.add((Component)drawingUnitsLabel);
      fieldsPanel.add((Component)GUIFactory.createLabel(""));            
      fieldsPanel.add((Component)drawingUnitsField);
      fieldsPanel.add((Component)inchLabel);
      panel.add((Component)fieldsPanel);

      return panel;
   }

       /**
      * Create the "offset" panel
       */
   protected CPanel createOffsetPanel()
   {
      CPanel panel = getDialog().createTitledPanel("ALIGNMENTOFFSET");
      // vertical arrangement, to be flexible
      panel.setLayout(new StackLayout(1,0,0,0));
      
      CPanel fieldsPanel = GUIFactory.createPanel(new StackLayout(1,0,5,5));
      fieldsPanel.setBorder(null);  
      fieldsPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(0,10,0,0)));
      
      CPanel xOffsetPanel = GUIFactory.createPanel(new StackLayout(3,0,2,0));
      xOffsetPanel.setBorder(null);
      offsetXField = GUIFactory.createTextField();
      // Offsets start at zero and are reset to zero whenever fit-to-page is chosen.
      offsetXField.setText("0");
      offsetXField.addActionListener(this);
      offsetXField.setColumns(4);
      // Replaced by updateUnitLabels with a space-prefixed unit suffix.
      xOffsetUnitLabel = getDialog().createLabel("INCHES");
      xOffsetPanel.add((Component)GUIFactory.createLabel(getString("X")));
      xOffsetPanel.add((Component)offsetXField);
      xOffsetPanel.add((Component)xOffsetUnitLabel);

      CPanel yOffsetPanel = GUIFactory.createPanel(new StackLayout(3,0,2,0));
      yOffsetPanel.setBorder(null);
      offsetYField = GUIFactory.createTextField();
      offsetYField.setText("0");
      offsetYField.addActionListener(this);
      offsetYField.setColumns(4);
      yOffsetUnitLabel = getDialog().createLabel("INCHES");
      yOffsetPanel.add((Component)GUIFactory.createLabel(getString("Y")));
      yOffsetPanel.add((Component)offsetYField);
      yOffsetPanel.add((Component)yOffsetUnitLabel);

      // Same in-place translation as the unit list, so the index still matches the stored offset
      // type.
      for(int i=0; i<offsetChoices.length;i++){
         String translated = getString(offsetChoices[i]);
         if (translated != null) 
            offsetChoices[i]=translated;
      }
      // Not editable, so the selected index is always one of the offset types in offsetChoices.
      offsetCombo = GUIFactory.createComboBox(offsetChoices);
      offsetCombo.addActionListener(this);
      offsetCombo.setEditable(false);
      
      fieldsPanel.add((Component)offsetCombo);     
      fieldsPanel.add((Component)xOffsetPanel);     
      fieldsPanel.add((Component)yOffsetPanel);     
      panel.add((Component)fieldsPanel);

      return panel;
   }

   /**
    * Create the "pages" panel
    */
   protected CPanel createPagesPanel()
   {
      // Page selection: all pages, the current page, or a from/to range checked by
      // validatePageRange.
      CPanel panel = getDialog().createTitledPanel("DOCPAGES");
      panel.setLayout(new StackLayout(1,0,0,0));

      allPagesRadio = GUIFactory.createRadioButton();
      allPagesRadio.setText(getString("ALL"));
      allPagesRadio.setActionCommand(getString("ALL"));
      pagesGroup.add(allPagesRadio);
      allPagesRadio.addActionListener(this);
      
      currentPageRadio = GUIFactory.createRadioButton();
      currentPageRadio.setText(getString("CURRENT"));
      currentPageRadio.setActionCommand(getString("CURRENT"));
      pagesGroup.add(currentPageRadio);
      currentPageRadio.addActionListener(this);
      
      rangeRadio = GUIFactory.createRadioButton();
      rangeRadio.setText(getString("RANGE"));
      rangeRadio.setActionCommand(getString("RANGE"));
      pagesGroup.add(rangeRadio);
      rangeRadio.addActionListener(this);
      
      fromPageField = GUIFactory.createTextField();
      // Initial text only; loadOptions resets the range to 1 through the file's page count.
      fromPageField.setText(getString("ONE"));
      fromPageField.addActionListener(this);
      fromPageField.setColumns(2);

      toPageField = GUIFactory.createTextField();
      toPageField.setText(getString("ONE"));
      toPageField.addActionListener(this);
      toPageField.setColumns(2);
      
      fromPageLabel = getDialog().createLabel("FROM");
      toPageLabel = getDialog().createLabel("TO");

      CPanel radioPanel = GUIFactory.createPanel(new StackLayout(1,0,5,0));
      radioPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(0,10,0,0)));
      radioPanel.add((Component)allPagesRadio);
      radioPanel.add((Component)currentPageRadio);
      radioPanel.add((Component)rangeRadio);
      
      CPanel panel2 = GUIFactory.createPanel(new StackLayout(2,0,5,5));
      panel2.setBorder(GUIFactory.createEmptyBorder(new Insets(0,20,0,0)));
      panel2.add((Component)fromPageLabel);
      panel2.add((Component)fromPageField);
      panel2.add((Component)toPageLabel);
      panel2.add((Component)toPageField);
            
      panel.add((Component)radioPanel);
      panel.add((Component)panel2);
      return panel;
   }
   
   /**
    * Area choices; limits, selected area and the select-area button start disabled and are enabled
    * by setFileInfo, loadOptions and the current-page handler when the file and options allow
    * them.
    */
   protected CPanel createAreaPanel()
   {
      CPanel panel = getDialog().createTitledPanel("PGAREA");
      panel.setLayout(new StackLayout(1,0,5,0));
      
      extentsRadio = GUIFactory.createRadioButton();
      extentsRadio.setText(getString("EXTENTS"));
      extentsRadio.setActionCommand(getString("EXTENTS"));
      areaGroup.add(extentsRadio);
      extentsRadio.addActionListener(this);

      displayRadio = GUIFactory.createRadioButton();
      displayRadio.setText(getString("DISPLAID"));
      displayRadio.setActionCommand(getString("DISPLAID"));
      areaGroup.add(displayRadio);
      displayRadio.addActionListener(this);
      
      limitsRadio = GUIFactory.createRadioButton();
      limitsRadio.setText(getString("LIMITS"));
      limitsRadio.setActionCommand(getString("LIMITS"));
      areaGroup.add(limitsRadio);
      limitsRadio.addActionListener(this);
      // Only becomes usable when the file's print settings contain a sourceExtents entry.
      limitsRadio.setEnabled(false);
      
      selectedAreaRadio = GUIFactory.createRadioButton();
      selectedAreaRadio.setText(getString("SELECTED"));
      selectedAreaRadio.setActionCommand(getString("SELECTED"));
      areaGroup.add(selectedAreaRadio);
      selectedAreaRadio.addActionListener(this);
      // Enabled once a selected area exists in the options, see setSelectedArea.
      selectedAreaRadio.setEnabled(false);
      
      // Opens the print setup of the parent PrintDialog to pick an area, which comes back through
      // setSelectedArea.
      selectAreaButton = GUIFactory.createButton("<< " + getString("SELECTAREA"));
      selectAreaButton.addActionListener(this);
      selectAreaButton.setEnabled(false);
      
      CPanel radioPanel = GUIFactory.createPanel(new StackLayout(1,0,5,0));
      radioPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(0,10,0,0)));
      radioPanel.add((Component)extentsRadio);
      radioPanel.add((Component)displayRadio);
      radioPanel.add((Component)limitsRadio);
      radioPanel.add((Component)selectedAreaRadio);
      radioPanel.add((Component)selectAreaButton);

      panel.add((Component)radioPanel);
      return panel;
   }
   
   /**
    * Of these checkboxes only highResCheck has a listener, since it changes the paper display at
    * once; the rest are only read by commitOptions.
    */
   protected CPanel createCopiesPanel()
   {
      CPanel panel = getDialog().createTitledPanel("COPIES");
      panel.setLayout(new StackLayout(1,15,0,0));
      panel.setBorder(GUIFactory.createEmptyBorder(new Insets(10,5,5,0)));
              
      forceBlackCheck = GUIFactory.createCheckBox();
      forceBlackCheck.setText(getString("FORCETOBLACK"));
      forceBlackCheck.setActionCommand(getString("FORCETOBLACK"));
 
      highResCheck = GUIFactory.createCheckBox();
      highResCheck.setText(getString("HIGHRES"));
      highResCheck.setActionCommand(getString("HIGHRES"));
      highResCheck.addActionListener(this);
      
      rowHeaderCheck = GUIFactory.createCheckBox();
      rowHeaderCheck.setText(getString("PRINTROWHEADER"));
      rowHeaderCheck.setActionCommand(getString("PRINTROWHEADER"));
      // The header checkboxes stay disabled unless setFileInfo sees type 3, 4 or 6, or update
      // suppression is on in loadOptions.
      rowHeaderCheck.setEnabled(false);
      
      columnHeaderCheck = GUIFactory.createCheckBox();
      columnHeaderCheck.setText(getString("PRINTCOLUMNHEADER"));
      columnHeaderCheck.setActionCommand(getString("PRINTCOLUMNHEADER"));
      columnHeaderCheck.setEnabled(false);
      
      limitOneTileCheck = GUIFactory.createCheckBox();
      limitOneTileCheck.setText(getString("LIMIT1PAGE"));
      limitOneTileCheck.setActionCommand(getString("LIMIT1PAGE"));
      
      panel.add((Component)forceBlackCheck);
      panel.add((Component)rowHeaderCheck);
      panel.add((Component)highResCheck);
      panel.add((Component)limitOneTileCheck);
      panel.add((Component)rowHeaderCheck);
      panel.add((Component)columnHeaderCheck);   
      
      return panel;
   }


   
   /* --------- PropertyPage methods ------------- */
   
   public String getTitle() 
   {
      // Title under which the parent dialog lists this page.
      return getString("OPTIONS");
   }

   /**
    * Objects of any other type are ignored, leaving the controls as they were.
    */
   public void setProperties(Object obj) 
   {
      if (obj instanceof PrintProperties)
         loadOptions(((PrintProperties)obj).getOptions());
   }

   /**
    * The page range is checked first and && short-circuits, so factor errors are reported only
    * once the range is accepted.
    */
   public boolean validateProperties() 
   {
       if (validatePageRange() && validateFactors())
       {
         return true;
       }
       return false;
   }

   /**
    * Controls are written into options before verification, so verifyOptions judges what was just
    * entered.
    */
   public void updateProperties() 
   {
      commitOptions();
      
      if (!isUpdateSuppressed()) {
        //check to make sure the options are valid
        //for the currently defined preview
        verifyOptions(options);
      }
   }
   
   public void selectNotify() 
   {
      
   }
   
   // ----------------------------------------------------------
   
   void setFileInfo(PAN_CtlFileInfo fi)
   {
      fileInfo = fi;

      // determine what kinds of things we can do based on type of file
      switch (fi != null ? fi.getType() : 0) {
         case 0:
         case 5:
            // High resolution is only offered on Windows outside fixed page mode, see
            // canUseHighRes.
            highResCheck.setEnabled(canUseHighRes());
            fitToPageRadio.setSelected(true);
            fitToPageRadio.setEnabled(false);
            factorRadio.setEnabled(false);
            setOffsetsEnabled(false);
            scaleRadio.setEnabled(false);
            offsetCombo.setEnabled(false);
            extentsRadio.setEnabled(false);
            displayRadio.setEnabled(false);
            selectAreaButton.setEnabled(false);
            break;
         case 1:
            extentsRadio.setEnabled(true);
            // ... and fall thru
         case 2:
            // Limits are offered only when the file's print settings carry a sourceExtents entry.
            Hashtable settings = (fi != null ? fi.getFilePrintSettings() : null);
            if (settings != null && settings.get("sourceExtents") != null)
              limitsRadio.setEnabled(true);
            
            // Files carrying hint bit 0x400 never get the select-area button from this method.
            if (!hasPrintHint())
                selectAreaButton.setEnabled(true);
            
            highResCheck.setEnabled(canUseHighRes());
            break;
        case 3:
        case 4:
        case 6:
            rowHeaderCheck.setEnabled(true);
            columnHeaderCheck.setEnabled(true);
            // Cleared before the enable check so these types never start with high resolution
            // selected.
            highResCheck.setSelected(false);
            highResCheck.setEnabled(canUseHighRes());
            extentsRadio.setEnabled(false);
            selectAreaButton.setEnabled(false);
            displayRadio.setEnabled(false);
            break;
      }

      // Cleared first so repeated calls do not append the fifteen choices again.
      scaleCombo.removeAllItems();
      for (int i = 0; i < scaleChoices.length; i++) {
         scaleCombo.addItem(scaleChoices[i]);
      }
   }
   
   /**
    * False when no file is set; otherwise a plain bit test on the file's hints.
    */
   private boolean hasPrintHint()
   {
       return (fileInfo != null && (fileInfo.getHints() & 0x400) != 0);
   }
   
   /**
    * True for type 5 and for the paged types 3, 4 and 6; a null file counts as type 0 and gives
    * false.
    */
   private boolean isRestrictedType()
   {
       int type = (fileInfo != null ? fileInfo.getType() : 0);
       return ((type == 5)
        || isPagedType());
   }
   
   /**
    * Types 3, 4 and 6; only these keep the row and column header flags in loadOptions.
    */
   private boolean isPagedType()
   {
      int type = (fileInfo != null ? fileInfo.getType() : 0);
      return ((type == 4) ||
         (type == 3) ||
         (type == 6));
   }
   
      /**
     * Loads the data from the PrintOptions object into the GUI components.
       */ 
   private void loadOptions(PrintOptions o) 
   {
      // Every later read and write in this page goes to this object, including the writes
      // loadOptions itself makes below.
      options = o;
      
      String name = options.getPrinter();
      if (name != null) {
      printerNameField.setText(name);
      }
      // May write the matched paper size back into options, so loading alone can change the
      // options.
      updatePaperSize(); 
     
      factorField.setText("1.0");
      drawingUnitsField.setText("1.0");

      // setup default values for textfields
       factorField.setText(getDialog().formatNumber(options.getFactor1()));
      drawingUnitsField.setText(getDialog().formatNumber(options.getFactor2()));
      // scale is a %, needs the %
       scaleCombo.setSelectedItem(getDialog().formatNumber(options.getScale()) + "%");
         
      // these file types are always scaled to fit
      if(fileInfo==null || fileInfo.getType()==5 || fileInfo.getType()==0){
         options.setScaling(0);
      }
        
      // 0 is fit-to-page, 1 factor and 2 a specific scale; any other value leaves every scaling
      // radio unselected.
      switch(options.getScaling()){
         case 0:
            // fit to page:
            fitToPageRadio.setSelected(true);
            scaleCombo.setEnabled(false);
            setOffsetsEnabled(false);
            break;
         case 1:
            // factor:
            factorRadio.setSelected(true);
            scaleCombo.setEnabled(false);
            // setOffsetsEnabled switches the factor and drawing-units fields, so only factor mode
            // leaves them editable.
            setOffsetsEnabled(true);
            break;
         case 2:
            // scale specific:
            scaleRadio.setSelected(true);
            scaleCombo.setEnabled(true);
            setOffsetsEnabled(false);
            break;
      }

      // 0 portrait, 1 landscape, 2 automatic; other values select no orientation radio.
      int orientation = options.getOrientation();
      if (orientation == 0) {
         portraitRadio.setSelected(true);
      } else if (orientation == 1) {
         landscapeRadio.setSelected(true);
      } else if (orientation == 2) {
         autoOrientationRadio.setSelected(true);
      }

      // With no file the page count is 1, and Math.max keeps the end page at least 1, so a count
      // of 0 shows the range 1 to 1.
      int maxPageNum = (fileInfo != null ? fileInfo.getPagesNumber() : 1);
      fromPageField.setText(Integer.toString(1));
      toPageField.setText(Integer.toString(Math.max(1, maxPageNum)));
      // Fixed page mode pins the current page and disables all page controls, whatever page mode
      // the options hold.
      if (isFixedPageMode()) {
         // force the current page
         currentPageRadio.setSelected(true);
         setControlEnabled(allPagesRadio, false);
         setControlEnabled(currentPageRadio, false);
         setControlEnabled(rangeRadio, false);
         setControlEnabled(fromPageField, false);
         setControlEnabled(toPageField, false);
         selectedAreaRadio.setEnabled(options.getSelectedArea() != null);
      } else {
         switch(options.getPages()){
            case 0:
               // all pages
               allPagesRadio.setSelected(true);
               setControlEnabled(fromPageField, false);
               setControlEnabled(toPageField, false);
               displayRadio.setEnabled(false);
               selectedAreaRadio.setEnabled(false);
               selectAreaButton.setEnabled(false);
               break;
            case 1:
               // current page
               currentPageRadio.setSelected(true);
               setControlEnabled(fromPageField, false);
               setControlEnabled(toPageField, false);
               selectedAreaRadio.setEnabled(options.getSelectedArea() != null);
               
               // Same rule as the current-page handler: no select-area button with hint bit 0x400
               // or for restricted types.
               if (!hasPrintHint() && !isRestrictedType())
                 selectAreaButton.setEnabled(true);
               break;
            case 2:
               // page range
               rangeRadio.setSelected(true);
               setControlEnabled(fromPageField, true);
               setControlEnabled(toPageField, true);
               displayRadio.setEnabled(false);
               selectedAreaRadio.setEnabled(false);
               selectAreaButton.setEnabled(false);
               break;
         }
      }
      // default area is the extents
      extentsRadio.setSelected(true);
      switch(options.getArea()){
         case 1:
            // displayed area
            displayRadio.setSelected(true);
            break;
         case 2:
            // selected area goes back to the extents
            options.setArea(0);
                        
            break;
        case 3:
            // limits, only when the file defines source extents
            Hashtable settings = (fileInfo != null ? fileInfo.getFilePrintSettings() : null);
            
            // Without sourceExtents in the file settings a stored limits area stays shown as
            // extents.
            if (settings != null && settings.get("sourceExtents")!= null)
              limitsRadio.setSelected(true);
            break;            
      }
      forceBlackCheck.setSelected(options.isForceToBlack());
      // only allow high res in windows prints
      if (canUseHighRes())
          highResCheck.setSelected(options.isHighResolution());
      else
          highResCheck.setSelected(false);
            
      // The stored offset type must be a valid index into offsetChoices, since it is used directly
      // as the combo index.
      offsetCombo.setSelectedIndex(options.getOffsetType());
      // show the stored custom offset
      if(options.getOffsetType()==0 && options.getScaling()!=0){
         PAN_CtlPoint cp = options.getCustomOffset();
         if ((cp != null )){
            offsetXField.setText(getDialog().formatNumber(cp.x));
            offsetYField.setText(getDialog().formatNumber(cp.y));
        }
      }

      // Limiting to one tile only applies when not fitting to page, so with fit-to-page the box is
      // disabled and unchecked.
      limitOneTileCheck.setEnabled(options.getScaling() != 0);
      limitOneTileCheck.setSelected(options.isLimitedToOneTile() && options.getScaling() != 0);
      
      // Non-paged types have their header flags cleared in the options, so the checkboxes below
      // show them unchecked.
      if (!isPagedType())
    {
          options.setPrintSSRowHeaders(false);
          options.setPrintSSColHeaders(false);
      }
    
      rowHeaderCheck.setSelected(options.printSSRowHeaders());
      columnHeaderCheck.setSelected(options.printSSColHeaders());
      
      // Seeds the cached factors and the unit index used as the starting point of the next unit
      // conversion.
      factorValue = options.getFactor1();
      drawingUnitsValue = options.getFactor2();
      unitIndex = options.getUnits();
      
      boolean paperSupported = true;
      modifyButton.setEnabled(paperSupported);
      // Forwards to PrintDialog.setPreviewEnabled: the preview is on only for current-page mode
      // when updates are not suppressed.
      setRangeFieldsEnabled(!isUpdateSuppressed() && options.getPages() == 1);
      portraitRadio.setEnabled(paperSupported);
      landscapeRadio.setEnabled(paperSupported);
      autoOrientationRadio.setEnabled(paperSupported);
      if (!paperSupported)
          portraitRadio.setSelected(true);  //don't disable all three!
      
      // Suppressed updates override the choices made above: all pages, extents area, every scaling
      // mode available, and headers enabled.
      if (isUpdateSuppressed()) {
            // no page selection allowed...
            currentPageRadio.setEnabled(false);
            allPagesRadio.setSelected(true);
            fitToPageRadio.setEnabled(true);
            factorRadio.setEnabled(true);
            scaleRadio.setEnabled(true);
            // not area handling
			extentsRadio.setSelected(true);
            displayRadio.setEnabled(false);
            selectedAreaRadio.setEnabled(false);
            selectAreaButton.setEnabled(false);
            limitsRadio.setEnabled(false);
            rowHeaderCheck.setEnabled(true);
            columnHeaderCheck.setEnabled(true);
        }

      // the current units are saved between printer dialog invocations
      int currentUnits = getDialog().getFrame().getProfile().getInteger("PrintOptions", "VisibleUnits", options.getUnits());
      unitCombo.setSelectedIndex(currentUnits);
      // Keeps the unit labels next to the fields in step with the unit combo.
      updateUnitLabels(currentUnits);
   }

   /**
    * In high-resolution mode only shows the stored paper name. Otherwise rebuilds the combo from
    * the printer's media, picks the entry whose name equals the stored name, else one with the
    * same dimensions, else the first, and writes that choice back into options.
    */
   private void updatePaperSize()
   {
     if (options.isHighResolution()) {
        String paperString = options.getPaperSizeString();
        // A missing name shows the UNIT_UNKNOWN text instead of an empty field.
        if (paperString == null)
          paperString = getString("UNIT_UNKNOWN");
        paperSizeField.setText(paperString);
        paperCardLayout.show((Container)paperSizePanel, HIGH_RES_CARD);
     } else {
       paperSizeCombo.removeAllItems();
       // Detached while refilling so adding and selecting items does not reach the paperSizeCombo
       // branch and call setPaper for each item.
       paperSizeCombo.removeActionListener(this);

       PAN_CtlDimensions pageSize = options.getPaperDimensions();
       String pageString = options.getPaperSizeString();

       // Returns an empty array when no print service has exactly this printer name, leaving the
       // combo empty and the options untouched.
       PaperSizeItem sizeList[] = lookupPaperSizes(options.getPrinter());
       int nameIndex = -1;     
       int pageIndex = -1;
       for (int i = 0; i < sizeList.length; i++) {
         paperSizeCombo.addItem(sizeList[i]);
         if (pageString != null && pageString.equals(sizeList[i].name))
           nameIndex = i;
         // The loop keeps overwriting both indices, so with several matches the last matching
         // entry wins.
         if (pageSize != null && PrintOptions.samePaperSize(pageSize, sizeList[i].dimensions))
           pageIndex = i;
       }
       // Falls back to the first entry when neither name nor size matched, or -1 for an empty
       // list.
       int selection = (sizeList.length > 0 ? 0 : -1);
       if (nameIndex != -1) {
         paperSizeCombo.setSelectedIndex(nameIndex);
         selection = nameIndex;
       } else if (pageIndex != -1) {
         paperSizeCombo.setSelectedIndex(pageIndex);
         selection = pageIndex;
       }
       // this forces options to be updated with paper dimensions:
       if (selection >= 0)
         options.setPaper(-1, sizeList[selection].dimensions, sizeList[selection].name);
       paperSizeCombo.addActionListener(this);
       paperCardLayout.show((Container)paperSizePanel, PAPER_LIST_CARD);
     }
   }
    /**
     * Stores the state of the GUI components into the PrintOptions object.
         */
   void commitOptions() 
   {
      // Any parse failure below jumps to the catch and stops the remaining writes; setters already
      // called keep their new values.
      try {
        int units;
        double queryFactor = 1.0;

        // queryFactor converts the displayed unit to inches: pixels at 600 per inch, so 1200
        // pixels give 2.0, and millimetres at 25.4 per inch, so 50.8 mm give 2.0.
        if(unitCombo.getSelectedIndex()==0){
           queryFactor = 1.0/600.0;
           units=0;
        }else if(unitCombo.getSelectedIndex()==2){
           queryFactor = 1.0/25.4;
           units=2;
        }else{
           units=1;
        }
        // remember the visible units
        getDialog().getFrame().getProfile().addInteger("PrintOptions", "VisibleUnits", units);

        // The options are always stored in inches; only the display unit varies.
        options.setUnits(1);
        // Factor 1 is stored as typed, while factor 2, the drawing units, is converted from the
        // displayed unit.
        options.setFactor1(Util.parseDouble(factorField.getText()));
        options.setFactor2(queryFactor * Util.parseDouble(drawingUnitsField.getText()));
              
         // If no scaling radio is selected the stored scaling is left unchanged.
         if(fitToPageRadio.isSelected()){
            options.setScaling(0);
         }else if(scaleRadio.isSelected()){
            options.setScaling(2);
         }else if(factorRadio.isSelected()){
            options.setScaling(1);
         }
         
            
         // Parsed separately so a bad scale keeps the previous value instead of aborting the whole
         // commit; "150%" is cut to "150" and stored as 150.
         String scaleText = (String)scaleCombo.getCSelectedItem();
         try {
            options.getScale();
            // A null item makes endsWith throw, which the inner catch also absorbs.
            if (scaleText.endsWith("%"))    // strip the trailing % sign
               scaleText = scaleText.substring(0, scaleText.indexOf('%'));
            double value = Util.parseDouble(scaleText);
            options.setScale(value);
         } catch (Exception exc) {
            // keep the previous scale
         }
         
              
         if(portraitRadio.isSelected()){
            options.setOrientation(0);
         }else if(landscapeRadio.isSelected()){
            options.setOrientation(1);
         }else{
            options.setOrientation(2);
         }
         
         // new Integer throws on text that is not a whole number, which ends the commit through
         // the outer catch; validatePageRange normally rejects such text first.
         options.setFromPage(new Integer(fromPageField.getText()));
         options.setToPage(new Integer(toPageField.getText()));
         
         if(allPagesRadio.isSelected()){
            options.setPages(0);
         }else if(currentPageRadio.isSelected()){
            options.setPages(1);
         }else{
            options.setPages(2);
         }
         
         // Checked in order limits, extents, displayed, then selected; selected area is stored
         // only when one exists, otherwise an error is shown and the area stays as it was.
         if(limitsRadio.isSelected()){
            options.setArea(3);
         }else if(extentsRadio.isSelected()){
            options.setArea(0);
         }else if(displayRadio.isSelected()){
            options.setArea(1);
         }else if (options.getSelectedArea() != null) {
            options.setArea(2);
            } else Messages.error("ERROR! No Selected area defined");
         
         options.setForceToBlack(forceBlackCheck.isSelected());
         // only allow high res in windows prints
         if (canUseHighRes())
            options.setHighResolution(highResCheck.isSelected());
         else
            options.setHighResolution(false);
         options.setLimitedToOneTile(limitOneTileCheck.isSelected());
         options.setPrintSSRowHeaders(rowHeaderCheck.isSelected());
         options.setPrintSSColHeaders(columnHeaderCheck.isSelected());
         // Combo index stored directly as the offset type, index 0 being custom.
         options.setOffsetType(offsetCombo.getSelectedIndex());

            
         // A freshly constructed point is stored unless the offset is custom and scaling is not
         // fit-to-page.
         PAN_CtlPoint cp = new PAN_CtlPoint();
         
         if(options.getOffsetType() == 0 && options.getScaling()!=0)
         {
            cp.setPoint(Util.parseDouble(offsetXField.getText()), Util.parseDouble(offsetYField.getText()));
            // Offsets get the same conversion to inches as the drawing units, so 25.4 in
            // millimetres becomes 1.0.
            cp.scale(queryFactor);
        }
         options.setCustomOffset(cp);
         
           
      } catch(Exception ex) {
         Messages.error("Wrong type of information in print options.",ex);
      }
   }
         
   /**
    * Unit codes outside 0 to 2 leave all three labels empty.
    */
   private void updateUnitLabels(int unit)
   {
      String unitLabel = "";
      String unitSuffix = "";
      switch(unit){
         case 0:
            unitLabel = getString("PIXEL");
            unitSuffix = " " + getString("UNIT_PIXEL");
            break;
         case 1:
            unitLabel = getString("INCH");
            unitSuffix = " " + getString("UNIT_INCH");
            break;
         case 2:
            unitLabel = getString("MM");
            unitSuffix = " " + getString("UNIT_MM");
            break;
      }        
      
      inchLabel.setText(unitLabel);
      xOffsetUnitLabel.setText(unitSuffix);
      yOffsetUnitLabel.setText(unitSuffix);
   }


    /**
     * called for all components!  (handles all action events for this dialog's components)
     */
   public void actionPerformed(ActionEvent e) 
   {
       // verifyOptions calls onComponentAction directly, without an event, to reuse the
       // fit-to-page handling.
       onComponentAction(e.getSource());
   }

  /**
    * called for all components! (handles all action events for this dialog's components)
    */
   private void onComponentAction(Object src)
   {
      // Sources are matched by identity in one if/else chain; listening controls without a branch,
      // such as the factor, offset and page fields, do nothing here.
      if(src==fitToPageRadio){
         // Fit-to-page disables the factor fields, scale list and one-tile limit, and resets both
         // offsets to zero.
         setOffsetsEnabled(false);
         scaleCombo.setEnabled(false);
         limitOneTileCheck.setEnabled(false);
         limitOneTileCheck.setSelected(false);
       offsetXField.setEnabled(false);
         offsetYField.setEnabled(false);
         offsetXField.setText("0");
         offsetYField.setText("0");
      }else if(src==factorRadio){
         setOffsetsEnabled(true);
         scaleCombo.setEnabled(false);
         limitOneTileCheck.setEnabled(true);   
            // Offset fields open only when the offset type is custom, index 0.
            if(offsetCombo.getSelectedIndex()==0){
            offsetXField.setEnabled(true);
            offsetYField.setEnabled(true);
           }
      }else if(src==scaleRadio){
         setOffsetsEnabled(false);
         scaleCombo.setEnabled(true);
         limitOneTileCheck.setEnabled(true);   
            if(offsetCombo.getSelectedIndex()==0){
            offsetXField.setEnabled(true);
            offsetYField.setEnabled(true);
           }
      }else if(src==scaleCombo){
         // Normalises typed text: "75" or "75%" both become the dialog's formatting of 75 followed
         // by "%".
         String scaleText = (String)scaleCombo.getCSelectedItem();
         if (scaleText == null)
            return;
         double value = 100.0;
       if(scaleText.endsWith("%"))
                  // strip the trailing % sign
            scaleText = scaleText.substring(0, scaleText.indexOf('%'));
        try{
            value = Util.parseDouble(scaleText);
         }catch(ParseException ex){
            Messages.error("Error parsing scale " +value);
         }
         scaleCombo.setSelectedItem(getDialog().formatNumber(value) + "%");
         scaleCombo.hidePopup();
      }else if(src==unitCombo){
         // Drawing units and offsets are converted from the old unit to the new one; the factor
         // field is not, since it is unit-free.
         int newUnitIndex = unitCombo.getSelectedIndex();
         
         // If the factors do not parse or are out of range, nothing is converted and unitIndex
         // keeps the old unit while the combo shows the new one.
         if(validateFactors()){
            // 600 is the same pixels-per-inch figure commitOptions uses in its 1/600 pixel factor.
            drawingUnitsValue = Util.translateUnits(drawingUnitsValue, 600, unitIndex, newUnitIndex);
            drawingUnitsField.setText(getDialog().formatNumber(drawingUnitsValue));
            double xOff=0.0;
            double yOff=0.0;
            try{
               // The converted offsets are computed into xOff and yOff, and the offset fields are
               // rewritten with them.
               xOff = Util.translateUnits(Util.parseDouble(offsetXField.getText()), 600, unitIndex, newUnitIndex);
               yOff = Util.translateUnits(Util.parseDouble(offsetYField.getText()), 600, unitIndex, newUnitIndex);
               offsetXField.setText(getDialog().formatNumber(xOff));
               offsetYField.setText(getDialog().formatNumber(yOff));
            }catch(ParseException ex){
               Messages.error("Error parsing x = " + offsetXField.getText() + " y = " + offsetYField.getText());
            }
            
            // unitIndex moves only after conversion, so the next change converts from what the
            // fields now hold.
            unitIndex = newUnitIndex;
            // Labels change length, so the offset rows are laid out again.
            updateUnitLabels(unitIndex);
            ((Component)xOffsetUnitLabel).getParent().validate();
            ((Component)yOffsetUnitLabel).getParent().validate();
         }
         
      }else if(src==allPagesRadio){
         // All pages allows extents only; a selection on a now-disabled area radio moves back to
         // extents.
         setControlEnabled(fromPageField, false);
         setControlEnabled(toPageField, false);
         displayRadio.setEnabled(false);
         selectedAreaRadio.setEnabled(false);
         limitsRadio.setEnabled(false);
         selectAreaButton.setEnabled(false);
		 if (limitsRadio.isSelected() ||
                selectedAreaRadio.isSelected() ||
                displayRadio.isSelected())
               extentsRadio.setSelected(true);
         setRangeFieldsEnabled(false);
      }else if(src==currentPageRadio){
         // The current page opens the area choices the file allows: displayed area unless
         // restricted, selected area if one exists, select-area button without hint bit 0x400, and
         // limits with sourceExtents.
         setControlEnabled(fromPageField, false);
         setControlEnabled(toPageField, false);
         displayRadio.setEnabled(!isRestrictedType());
         // Reads options, so this handler requires loadOptions to have run.
         selectedAreaRadio.setEnabled(options.getSelectedArea() != null);
         
         if (!hasPrintHint() && !isRestrictedType())
           selectAreaButton.setEnabled(true);
         
        Hashtable settings = (fileInfo != null ? fileInfo.getFilePrintSettings() : null);
            
        if (settings != null && settings.get("sourceExtents")!= null)
           limitsRadio.setEnabled(true);
        
        setRangeFieldsEnabled(!isUpdateSuppressed() && currentPageRadio.isSelected());
        
      }else if(src==rangeRadio){
         // A range enables the page fields and, like all pages, allows extents only.
         setControlEnabled(fromPageField, true);
         setControlEnabled(toPageField, true);
         displayRadio.setEnabled(false);
         selectedAreaRadio.setEnabled(false);
         limitsRadio.setEnabled(false);
         selectAreaButton.setEnabled(false);
         if (limitsRadio.isSelected() ||
                selectedAreaRadio.isSelected() ||
                displayRadio.isSelected())
               extentsRadio.setSelected(true);
         setRangeFieldsEnabled(false);        
      }else if(src==modifyButton){
        // Does nothing unless the parent dialog is a PrintDialog.
        if (getDialog() instanceof PrintDialog)
        {
          ((PrintDialog) getDialog()).queuePrintDialog();
        }
      }else if(src==selectAreaButton){
       	((PrintDialog) getDialog()).openPrintSetup();
      }else if(src==offsetCombo){
         // Offsets are editable only for the custom type and a scaling other than fit-to-page.
         if(offsetCombo.getSelectedIndex()==0 && !fitToPageRadio.isSelected()){
            offsetXField.setEnabled(true);
            offsetYField.setEnabled(true);
         }else{
            offsetXField.setEnabled(false);
            offsetYField.setEnabled(false);
         }
      }else if (src == highResCheck) {
         boolean paperSupported = true;
         modifyButton.setEnabled(paperSupported);
         setRangeFieldsEnabled(!isUpdateSuppressed() && currentPageRadio.isSelected());
         portraitRadio.setEnabled(paperSupported);
         landscapeRadio.setEnabled(paperSupported);
         autoOrientationRadio.setEnabled(paperSupported);
         if (!paperSupported)
           portraitRadio.setSelected(true);  //don't disable all three!

         // Applied to the options at once because the paper display depends on it.
         options.setHighResolution(highResCheck.isSelected());
         // Clears the stored paper so updatePaperSize starts from no known size in either mode.
         options.setPaper(1, new PAN_CtlDimensions(-1.0,-1.0), "");
         updatePaperSize();
      }else if (src == paperSizeCombo) {
        // The selected size is written into the options immediately, without waiting for
        // commitOptions.
        PaperSizeItem psi = (PaperSizeItem)paperSizeCombo.getCSelectedItem();
        if (psi != null)
          options.setPaper(-1, psi.dimensions, psi.name);
     }
   }
   
   /**
    * Parses both fields into factorValue and drawingUnitsValue and accepts each only strictly
    * between 0 and 100001. With factor 5 and drawing units 200000 the error points at
    * drawingUnitsField, and with factor 0 at factorField whatever the other value.
    */
   private boolean validateFactors()
   {      
      String strEnterNum = getString("ENTERNUM");
      String strEnterRange =getString("ENTERRANGE");
      
      try{
         // A parse failure points at the field that failed and stops there.
         factorValue = Util.parseDouble(factorField.getText());
      }catch(Exception ex){         
         showError(strEnterNum, factorField);
         return false;
      }
      
      try{
         drawingUnitsValue = Util.parseDouble(drawingUnitsField.getText());
      }catch(Exception ex){
         showError(strEnterNum, drawingUnitsField);
         return false;
      }
      
      if(factorValue>0.0 && factorValue<100001.0 && drawingUnitsValue>0.0 && drawingUnitsValue<100001.0)
         return true;
      
      if(factorValue>0.0 && factorValue<100001.0)
         showError(strEnterRange, drawingUnitsField);
      else
         showError(strEnterRange, factorField);
      return false;
   }

   private boolean validatePageRange()
   {
      // With no file set any page text is accepted, even text that is not a number.
      if (fileInfo == null)
         return true;  // no file selected...
      
      // An unknown page count of 0 or less is replaced by 8191 as the upper bound.
      int nPages = fileInfo.getPagesNumber();
      // if 0/unknown, allow a large range
      int maxPage = (nPages > 0 ? nPages : 8191);

      String strEnterNum = getString("ENTERPOSINT");
      String strEnterRange = getString("ENTERRANGEINT");
      int from, to;
      
      // require positive integers...
      try{
         // Whole numbers only; "2.5" or an empty field gives the ENTERPOSINT message with no field
         // to focus.
         from = (new Integer(fromPageField.getText())).intValue();
         to = (new Integer(toPageField.getText())).intValue();
      }catch(Exception ex){         
         showError(strEnterNum, null); 
         return false;
      }
      
       // if the range is within bets, it's valid, we're done:        
       if (from >= 1 && from <= maxPage && from <= to && to >= 1 && to <= maxPage)
         return true;
       
       // For an invalid start or a reversed range the message offers 1 to a bound. With 10 pages,
       // from 0 and to 3 it says 1 to 3 on fromPageField; from 5 and to 3 it says 1 to 10 on
       // toPageField.
       if(!(from>=1 && from<=maxPage && from<=to))
       {
          int part1 = Math.min(maxPage,to);
          if (to < from) part1 = maxPage;
          CTextField currentItem = fromPageField;
          if (from>0 && from<=maxPage && to < from)
            currentItem = toPageField;
          Object arg[] = { "1", Integer.toString(part1)};
          String errorLabel = new MessageFormat(strEnterRange).format(arg);
          showError(errorLabel,currentItem);
          return false;
      }else if (to < 1 || to > maxPage)
      {
          Object arg[] = { Integer.toString(from), Integer.toString(maxPage)};
          String errorLabel = new MessageFormat(strEnterRange).format(arg);
          showError(errorLabel,toPageField);
          return false;
      }
      return true;  // valid range
   }
   
    /**
     * High resolution printing is only offered on Windows and outside fixed page mode.
         */
    private boolean canUseHighRes() 
    {
        // Fixed page mode must be set before loadOptions for this to affect what it shows.
        return JavaVendor.isWindows() && !isFixedPageMode();
    }
    
    /**
     * Called back from the area selection. A non-null area is stored and selected; null only
     * reverts to extents when the selected-area radio is chosen, and otherwise leaves that radio's
     * enabled state as it was.
     */
    protected void setSelectedArea(PAN_CtlRange area) {
        options.setSelectedArea(area);
         
        if (area != null) {
           options.setArea(2);
           selectedAreaRadio.setEnabled(true);
      selectedAreaRadio.setSelected(true);
    } else if (selectedAreaRadio.isSelected()) {
          options.setArea(0);
     extentsRadio.setSelected(true);
      selectedAreaRadio.setEnabled(false);
     }
    }
    
    /**
     * Switches the factor and drawing-units fields with their labels, not the X/Y offset fields,
     * which have their own enabling.
     */
    private void setOffsetsEnabled(boolean enable)
    {
        setControlEnabled(factorField, enable);
        setControlEnabled(drawingUnitsField, enable);
        
           inchLabel.setEnabled(enable);
           drawingUnitsLabel.setEnabled(enable);            
    }
    
    /**
     * Must be set before setProperties for loadOptions to apply the suppressed layout.
     */
    public void setUpdateSuppressed(boolean b) {
      updateSuppressed = b;
    }
    public boolean isUpdateSuppressed() {
      return updateSuppressed;
    }
    
    /**
     * The argument goes to PrintDialog.setPreviewEnabled; with any other parent dialog the call
     * does nothing.
     */
    public void setRangeFieldsEnabled(boolean showPreview) {
      if (getDialog() instanceof PrintDialog)
          ((PrintDialog)getDialog()).setPreviewEnabled(showPreview);
    }
    
    /**
     * Validate the selected options and tweak them for the 
     * current Preview, if necessary.
     */
    public void verifyOptions(PrintOptions opts)
    {
        // If the PrintDialog rejects the options, scaling falls back to fit-to-page in both the
        // options and the controls.
        if (getDialog() instanceof PrintDialog)
        {
            if (!((PrintDialog)getDialog()).validateOptions(opts)) 
            {
                // fall back to 'fit to page'
                opts.setScaling(0);
                fitToPageRadio.setSelected(true);
                
                //force it to perform the necessary actions of turning off
                //the off-sets
                onComponentAction(fitToPageRadio);
            }
        }
    }
    
    /**
     * Read by loadOptions and canUseHighRes, so it should be set before options are loaded.
     */
    public void setFixedPageMode(boolean b) {
      fixedPageMode = b;
    }
    public boolean isFixedPageMode() {
      return fixedPageMode;
    }

    /**
     * Cached Class objects of the print attribute categories.
     */
   static Class printerNameClass;
   /**
    * Both are filled through loadClass on the first lookup and shared by all instances afterwards.
    */
   static Class mediaClass;
   
   /**
    * Finds the print service whose PrinterName equals printerName and lists each supported
    * MediaSizeName that has a known MediaSize, in points at 72 per inch, so ISO A4 at about 8.27
    * by 11.69 inches gives about 595 by 842. A null or unmatched printer name gives an empty
    * array.
    */
   private PaperSizeItem[] lookupPaperSizes(String printerName) {
       PrinterJob.getPrinterJob();
       PrintService services[] = PrinterJob.lookupPrintServices();
       PrintService service = null;
       for (int i = 0; i < services.length; i++) {
         // getAttribute returns null when the service does not report a name, and such services
         // never match.
         PrinterName pn = (PrinterName)services[i].getAttribute(printerNameClass == null ? (printerNameClass = loadClass("javax.print.attribute.standard.PrinterName")) : printerNameClass);
         String name = (pn != null ? pn.getValue() : null);
         if (name != null && name.equals(printerName)) {
           service = services[i];
           break;
         }
       }
       Vector elements = new Vector();
     //find paper sizes supported by the printer
       if (service != null) {
         if (service.isAttributeCategorySupported(mediaClass == null ? (mediaClass = loadClass("javax.print.attribute.standard.Media")) : mediaClass)) {
           // The result may be null or not a Media array; only a Media array is used, and media
           // other than size names are skipped.
           Object values = service.getSupportedAttributeValues(mediaClass == null ? (mediaClass = loadClass("javax.print.attribute.standard.Media")) : mediaClass, null, null);
           if (values instanceof Media[]) {
             Media mediaArray[] = (Media[])values;
             for (int i = 0; i < mediaArray.length; i++) {
               if (mediaArray[i] instanceof MediaSizeName) {
                 MediaSizeName msn = (MediaSizeName) mediaArray[i];
                 MediaSize msObject = MediaSize.getMediaSizeForName(msn);
                 if (msObject != null) {
                   float width = msObject.getX(MediaSize.INCH) * 72.0f; //inches to points
                   float height = msObject.getY(MediaSize.INCH) * 72.0f; //inches to points
                   // The localized name is both shown in the combo and compared by updatePaperSize
                   // with the stored paper size string.
                   String name = localizeMediaName(mediaArray[i].toString());
                   elements.addElement(new PaperSizeItem(this, name, new PAN_CtlDimensions(width, height)));
                 }
               }
             }
           }
         }
       }       
       // Keeps the order in which the service reported its media.
       PaperSizeItem results[] = new PaperSizeItem[elements.size()];
       elements.copyInto(results);
       return results;
   }
   
   /**
    * Localization for media names.
       */
   private static String localizeMediaName(String sizeName)
    {
        // The key replaces spaces with '-' and '#' with 'n', so "na #10" is looked up as "na-n10";
        // a missing key is caught and the raw name returned.
        if (serviceUiBundle != null) {
            try {
                    String key = sizeName.replace(' ', '-');
                    key = key.replace('#', 'n');
                    return serviceUiBundle.getString(key);
            } catch (Exception e) {
            }
        }
        return sizeName;
    }

   /**
    * Loads a class by name.
    */
    static Class loadClass(String className)
    {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
                // A missing class is rethrown as NoClassDefFoundError with the
                // ClassNotFoundException as its cause, so callers need no checked exception.
                Error error = new NoClassDefFoundError();
                throw (NoClassDefFoundError) error.initCause(e);
        }
    } 
}
