/*
 * Builds and drives a conversion dialog. It shows the input file's name, format and coordinate
 * range, and lets the user choose an output format, sub-format, file, colour depth, scale or size,
 * region and pages. Those choices go into one ConvertOptions object per format type (raster,
 * vector, sized vector or 3D), which getOptions creates lazily from the frame's Profile and from
 * the file info, ranges and page handed in by the setters. Control events arrive in dialogAction,
 * which validates the fields and commits widget values into the current options, then refreshes
 * the widgets from the options; the updating flag mutes the events that this refresh fires itself.
 * On OK the committed options are written back to the Profile by the static load and save helpers,
 * which share the "Output Options" and "Pen Mapping" keys.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.common.PrintPenSettings;
import com.melsanor.common.SMColorsConfiguration;
import com.melsanor.core.ConvertOptions;
import com.melsanor.core.ConvertOptions2D;
import com.melsanor.core.ConvertOptions3D;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Format;
import com.melsanor.core.Pen;
import com.melsanor.core.RasterConvertOptions;
import com.melsanor.core.VectorConvertOptions;
import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;
import com.melsanor.util.Util;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueframe.VueFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.StringTokenizer;
import java.util.Vector;

public class ConvertDialog extends VueBasicDialog
{
  /**
   * Button indexes follow this order: 0 OK, 1 CANCEL, 2 BATCHCONVERT, 3 PENS, 4 HELP.
   * buttonAction, buildDialog and updateVisibility address buttons by these indexes, so reordering
   * the labels changes which button each of them acts on.
   */
  private static final String[] buttonLabels =
  {
    "OK", "CANCEL", "BATCHCONVERT", "PENS", "HELP"
  };

  /**
   * Width, in columns, of the read-only field that shows the input file name.
   */
  private static final int textColumns = 45;
  /**
   * Preferred size of the compact controls in the scale panel; its width is also added to
   * fieldSize.width when sizing the output panel.
   */
  private static final Dimension buttonSize = new Dimension(80, 20);
  private static final Dimension pageFieldSize = new Dimension(30, 20);
  /**
   * Preferred size of the output file field; createOutputPanel adds its width to buttonSize.width
   * plus 10, giving a 330 pixel wide output grid.
   */
  private static final Dimension fieldSize = new Dimension(240, 20);

  /**
   * Appended to the FILE and FORMAT captions through createLabel(key, space).
   */
  private static final String separator = " : ";
  /**
   * Preset entries of the editable scale combo. write2DOptions cuts each entry at the % sign and
   * parses the rest as an integer, so a typed value such as "175%" or "175" is read the same way.
   */
  private static final String[] scaleValues =
  {
    "25%","50%","100%","150%","200%","250%","300%","400%","500%"
  };
  
  private CTextField fileField;
  private CLabel formatLabel;
  private CLabel minXLabel, minYLabel, minZLabel;
  private CLabel maxXLabel, maxYLabel, maxZLabel;
  private CCheckBox renditionCheckBox;

  private FileDialog saveDialog;
  private CButton browseButton;
  private CTextField outputField;

  private CComboBox formatCombo;
  private CPanel subFormatPanel;
  private CComboBox subFormatCombo;
  private CCheckBox triangulationCheckBox;
  private CPanel colorDepthPanel;
  private CComboBox colorDepthCombo;

  private CComboBox scaleCombo, unitsCombo;
  private CLabel xLabel, yLabel;
  private CTextField widthField, heightField;
  private CComboBox pageSizeCombo;
  private CLabel stepsLabel;
  private CTextField stepsField;

  private CRadioButton scaleRadio, sizeRadio;
  private CRadioButton extentsRadio, displayRadio, selectedRadio;
  private CRadioButton allPagesRadio, rangeRadio, currentRadio;

  private CPanel regionPanel;
  private CPanel scalePanel;
  private CPanel pagesPanel;

  private CTextField fromField, toField;
  private CLabel fromLabel, toLabel;

  /**
   * Static, so all dialogs share it; buildDialog refills it from unitKeys in that order. Entries 0
   * and 1 are offered for type 2 formats and entry 2 alone for the others, and write2DOptions maps
   * the chosen text back to unit codes 1, 2 and 0 by string comparison.
   */
  private static String[] unitNames;
  /**
   * Extra last entry of the colour depth combo that stands for colour depth -1 in the options.
   */
  private static String autoText;
  /**
   * Caption texts for the steps field, filled by createScalePanel: index 0 is used by default, 1
   * when the options' units are 2, and 2 for type 1 formats.
   */
  private static String[] stepsLabels;
  /**
   * Combo index equals the stored page size, so the list order must match what setPageSize
   * expects; metricPageSizeNames is used instead when the options' units are 2.
   */
  private static String[] letterPageSizeNames = { "A", "B", "C", "D", "E" };
  private static String[] metricPageSizeNames = { "A4", "A3", "A2", "A1", "A0" };
  private static final String[] unitKeys = 
  {
    "INCHES_SMALL",
    "MMS_SMALL",
    "PIXELS_SMALL",
  };

  /**
   * Module names whose formats may be rendered; updateFormatControls enables the rendition check
   * box only when the selected format's module is in this list.
   */
  private Vector renditionModules = new Vector();
  /**
   * True while updateFormatControls fills and selects combos; buttonAction and dialogAction return
   * at once while it is set, so programmatic changes are not treated as user input.
   */
  private boolean updating = false;

  /**
   * Index into formats and formatCombo; getOptions reads the type of formats[formatIndex] to pick
   * which cached options object to return.
   */
  private int formatIndex = 0;
  private PAN_Format[] formats = null;
  private PAN_CtlFileInfo fileInfo = null;

  /**
   * Handed in by the caller and used unchanged: as the input range when the current page is
   * chosen, as the base of the 3D range, and as the size source for type 4 options.
   */
  private PAN_CtlRange selectionRange = null;
  private PAN_CtlRange displayRange = null;
  /**
   * Page number used for both ends of the page range when pages mode 2 (current) is chosen.
   */
  private int currentPage = 1;

  /**
   * One lazily built options object per format type, so switching the format combo back and forth
   * keeps each type's settings. vectorOptions serves type 2, sizedVectorOptions type 4,
   * rasterOptions type 1 and options3D type 3.
   */
  private VectorConvertOptions vectorOptions = null;
  private VectorConvertOptions sizedVectorOptions = null;
  private RasterConvertOptions rasterOptions = null;
  private ConvertOptions3D options3D = null;

  /**
   * Uses "CONVERT" as the help key.
   */
  public ConvertDialog(VueFrame frame)
  {
    this(frame, "CONVERT");
  }

  public ConvertDialog(VueFrame frame, String help)
  {
    // Passes buttonLabels so the base dialog creates the five buttons that buttonAction dispatches
    // on by index.
    super(frame, help, buttonLabels, null, false);
  }

  /**
   * Label with the given alignment and no suffix after the bundle text.
   */
  private final CLabel createAlignedLabel(String s, int i)
  {
    return createLabel(s, i, "");
  }

  /**
   * Looks up the text through createLabel(key, space), which appends space, then sets the
   * alignment.
   */
  private final CLabel createLabel(String s, int i, String space)
  {
    CLabel label = createLabel(s, space);
    label.setCHorizontalAlignment(i);
    return label;
  }

  /**
   * Radio button with no mnemonic, added to the given group.
   */
  private final CRadioButton createRadioInGroup(String key,
      CButtonGroup buttongroup)
  {
    return createRadioButton(key, '\0', buttongroup);
  }

  /**
   * Sets the action command to the localized text, not to the key. A mnemonic of '\0' means none,
   * and a null group leaves the button ungrouped.
   */
  public CRadioButton createRadioButton(String key, char mnemonic,
      CButtonGroup group)
  {
    CRadioButton button = GUIFactory.createRadioButton();
    String text = getBundleString(key);
    button.setText(text);
    button.setActionCommand(text);
    if (mnemonic != '\0')
    {
      button.setMnemonic(mnemonic);
    }
    if (group != null)
    {
      group.add(button);
    }
    return button;
  }

  /**
   * Builds every widget, so it has to run before setFormats or setRenditionModules, which read
   * those widgets. Layout from top to bottom: the input panel with the base dialog's primary panel
   * beside it, the output panel, then the region and pages panels side by side.
   */
  public void buildDialog()
  {
    super.buildDialog();
    // Fills the shared static unit names and the auto text that updateScaleControls and
    // write2DOptions compare against.
    unitNames = this.getBundleStrings(unitKeys);
    autoText = this.getBundleString("AUTO");
    // Hides button index 2 (BATCHCONVERT); buttonAction still handles that index.
    getButtons()[2].setVisible(false);

    CPanel southPanel = GUIFactory.createPanel();
    southPanel.setLayout(new BorderLayout());
    CPanel centerPanel = GUIFactory.createPanel(new StackLayout(1,
        15, 0, 0));
    centerPanel.add((Component) southPanel);
    southPanel.add((Component) getPrimaryPanel(), BorderLayout.EAST);

    southPanel.add((Component) createInputPanel(), BorderLayout.WEST);

    centerPanel.add((Component) createOutputPanel());

    CPanel bottomPanel = GUIFactory.createPanel();
    bottomPanel.setLayout(new StackLayout(2, 15,
        0, 7));

    centerPanel.add((Component) bottomPanel);
    bottomPanel.add((Component) createRegionPanel());
    // The field named regionPanel holds the pages panel, not the one built by createRegionPanel.
    // updateVisibility's regionPanel toggles therefore show or hide the pages box.
    regionPanel = createPagesPanel();
    bottomPanel.add((Component) regionPanel);

    addCenterComponent(centerPanel);
    // One save dialog is created here and reused by every browseForFile call.
    saveDialog = createFileDialog("SAVEAS", FileDialog.SAVE);
  }

  /**
   * Two stacked parts: file name and format captions, then a size table whose first row holds the
   * SIZE, MIN and MAX headers and whose next rows are X, Y and Z. The six value labels stay empty
   * until updateLabels fills them.
   */
  protected CPanel createInputPanel()
  {
    CPanel inputPanel = createTitledPanel("INPUT");

    CPanel labelPanel = GUIFactory.createPanel();
    CPanel sizePanel = GUIFactory.createPanel();

    inputPanel.setLayout(new StackLayout(1, 3, 5, 5));
    // Three columns, so the header row and each axis row line up as caption, min, max.
    sizePanel.setLayout(new StackLayout(3, 0, 50, 10));
    labelPanel.setLayout(new StackLayout(2, 0, 10, 5));

    inputPanel.add((Component) labelPanel);
    inputPanel.add((Component) sizePanel);

    fileField = GUIFactory.createTextField();
    fileField.setColumns(textColumns);
    // Read-only; updateLabels sets it from fileInfo when it is asked to refresh the file info.
    fileField.setEditable(false);
    formatLabel = GUIFactory.createLabel();

    labelPanel.add((Component) createLabel("FILE", separator));
    labelPanel.add((Component) fileField);
    labelPanel.add((Component) createLabel("FORMAT", separator));
    labelPanel.add((Component) formatLabel);

    minXLabel = GUIFactory.createLabel();
    minYLabel = GUIFactory.createLabel();
    minZLabel = GUIFactory.createLabel();
    maxXLabel = GUIFactory.createLabel();
    maxYLabel = GUIFactory.createLabel();
    maxZLabel = GUIFactory.createLabel();

    sizePanel.add((Component) createAlignedLabel("SIZE", 1));
    sizePanel.add((Component) createAlignedLabel("MIN_LABEL", 1));
    sizePanel.add((Component) createAlignedLabel("MAX_LABEL", 1));

    sizePanel.add((Component) createAlignedLabel("X_LABEL", 1));
    sizePanel.add((Component) minXLabel);
    sizePanel.add((Component) maxXLabel);

    sizePanel.add((Component) createAlignedLabel("Y_LABEL", 1));
    sizePanel.add((Component) minYLabel);
    sizePanel.add((Component) maxYLabel);

    sizePanel.add((Component) createAlignedLabel("Z_LABEL", 1));

    sizePanel.add((Component) minZLabel);
    sizePanel.add((Component) maxZLabel);
    return inputPanel;
  }

  /**
   * Left part is a GridBag grid of rendition box, output file with Browse, format with colour
   * depth, sub-format and triangulation box; right part is the scale panel. Each control that
   * later hides is wrapped in a holder with a fixed preferred size, so hiding it does not shift
   * the grid.
   */
  protected CPanel createOutputPanel()
  {
    CPanel outputPanel = createTitledPanel("OUTPUT");
    CPanel panel1 = GUIFactory.createPanel();
    outputPanel.setLayout(new StackLayout(2, 0, 0, 0));
    // Width 80 + 240 + 10 = 330 covers the field column, the button column and the gap; the height
    // is fixed at 205.
    panel1.setPreferredSize(new Dimension(buttonSize.width + fieldSize.width
        + 10, 205));
    outputPanel.add((Component) panel1);

    panel1.setLayout(new GridBagLayout());

    GridBagConstraints fillConstraints = fillConstraints();
    GridBagConstraints constraints = defaultConstraints();

    renditionCheckBox = createCheckBox("RENDITION");
    // The dialog is the listener for these controls, so their events arrive in dialogAction.
    renditionCheckBox.addActionListener(this);

    outputField = GUIFactory.createTextField();
    outputField.setPreferredSize(ConvertDialog.fieldSize);
    browseButton = createButton("BROWSE");
    browseButton.addActionListener(this);
    formatCombo = GUIFactory.createComboBox();
    subFormatCombo = GUIFactory.createComboBox();
    colorDepthCombo = GUIFactory.createComboBox();
    formatCombo.addActionListener(this);
    subFormatCombo.addActionListener(this);
    // isSaveInMode chooses whether the field caption asks for a folder or a file name.
    String saveKey = this.isSaveInMode() ? "SAVEIN" : "SAVEAS";

    this.setGridPosition(constraints, 0, 0);
    // Top inset is 0 only for the first row, then set back to 5 for the rows after it, because the
    // constraints object is reused.
    constraints.insets.top = 0;
    panel1.add((Component) renditionCheckBox, constraints);
    constraints.insets.top = 5;
    this.setGridPosition(fillConstraints, 0, 1);
    panel1.add((Component) this.createLabeledPanel(saveKey, (Component) outputField), fillConstraints);
    outputField.setPreferredSize(fieldSize);
    this.setGridPosition(constraints, 1, 1);
    panel1.add((Component) this.browseButton, constraints);
    this.setGridPosition(fillConstraints, 0, 2);
    panel1.add((Component) this.createLabeledPanel("CONVERTTOFORMAT", (Component) formatCombo),
        fillConstraints);
    colorDepthPanel = this.createLabeledPanel("COLORDEPTH", (Component) colorDepthCombo);
    this.setGridPosition(constraints, 1, 2);
    panel1.add((Component) colorDepthPanel, constraints);
    // panel3 keeps the sub-format panel's preferred size even when updateFormatControls hides the
    // panel, so the rows below keep their places.
    CPanel panel3 = GUIFactory.createPanel(new BorderLayout());
    subFormatPanel = this.createLabeledPanel("SUBFORMAT", (Component) subFormatCombo);
    panel3.add((Component) subFormatPanel, BorderLayout.CENTER);
    panel3.setPreferredSize(subFormatPanel.getPreferredSize());
    this.setGridPosition(fillConstraints, 0, 3);
    panel1.add((Component) panel3, fillConstraints);

    this.triangulationCheckBox = this.createCheckBox("POSITIVE_TRIANGULATION");
    this.setGridPosition(constraints, 0, 4);
    panel1.add((Component) this.triangulationCheckBox, constraints);
    // Same fixed-size holder idea for the scale panel, which updateVisibility hides for type 3 and
    // 4 formats.
    CPanel scaleHolder = GUIFactory.createPanel(new BorderLayout());
    this.scalePanel = this.createScalePanel();
    this.scalePanel.setPreferredSize(new Dimension(200, 180));
    scaleHolder.add((Component) this.scalePanel, "Center");
    scaleHolder.setPreferredSize(this.scalePanel.getPreferredSize());
    outputPanel.add((Component) scaleHolder);
    return outputPanel;
  }

  /**
   * anchor 16 is GridBagConstraints.SOUTHWEST; with a right and top inset of 5 and single-cell
   * spans, controls sit at the lower left of their cells.
   */
  private GridBagConstraints defaultConstraints()
  {
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.anchor = 16;
    constraints.insets.right = 5;
    constraints.insets.top = 5;
    constraints.gridwidth = 1;
    constraints.gridheight = 1;
    return constraints;
  }

  private GridBagConstraints fillConstraints()
  {
    GridBagConstraints constraints = this.defaultConstraints();
    // fill 2 is GridBagConstraints.HORIZONTAL, so the labelled panels stretch to the column width.
    constraints.fill = 2;
    return constraints;
  }

  /**
   * Only moves the cell; every other setting stays from earlier uses of the same constraints
   * object.
   */
  private void setGridPosition(GridBagConstraints constraints, int gridx, int gridy)
  {
    constraints.gridx = gridx;
    constraints.gridy = gridy;
  }

  /**
   * Two-row grid with the caption above the component, and no border.
   */
  private CPanel createLabeledPanel(String key, Component component)
  {
    CPanel panel = GUIFactory.createPanel();
    panel.setBorder(null);
    panel.setLayout(new GridLayout(2, 1));
    panel.add((Component) this.createLabel(key));
    panel.add(component);
    return panel;
  }

  /**
   * Grid rows: scale radio and combo; size radio, X caption and width field, with the page size
   * combo in the same cell as the width field; Y caption and height field; units caption and
   * combo; steps caption and field. updateScaleControls shows either the width field or the page
   * size combo, never both.
   */
  private CPanel createScalePanel()
  {
    CPanel panel = GUIFactory.createPanel();
    panel.setPreferredSize(new Dimension(200, 180));
    // Filled here rather than in buildDialog because the steps caption is created in this method.
    stepsLabels = new String[3];
    stepsLabels[0] = this.getBundleString("STEPSPERINCH");
    stepsLabels[1] = this.getBundleString("STEPSPERMM");
    stepsLabels[2] = this.getBundleString("STEPSDPI");
    CButtonGroup group = GUIFactory.createButtonGroup();
    this.scaleRadio = this.createRadioInGroup("SCALE", group);
    this.sizeRadio = this.createRadioInGroup("SIZE", group);
    this.scaleRadio.addActionListener(this);
    this.sizeRadio.addActionListener(this);
    GridBagLayout layout = new GridBagLayout();
    panel.setLayout(layout);
    // Starts with the per-inch caption; updateScaleControls replaces it according to the format
    // type and units.
    this.stepsLabel = this.createAlignedLabel("STEPSPERINCH", 2);
    this.scaleCombo = GUIFactory.createComboBox(scaleValues);
    this.scaleCombo.setEditable(true);
    // The combo starts at 100%, matching the fallback write2DOptions uses when the text does not
    // parse.
    this.scaleCombo.setSelectedItem("100%");
    this.widthField = GUIFactory.createTextField("0");
    this.heightField = GUIFactory.createTextField("0");
    this.pageSizeCombo = GUIFactory.createComboBox();
    this.unitsCombo = GUIFactory.createComboBox();
    this.stepsField = GUIFactory.createTextField("0");
    this.scaleCombo.setPreferredSize(buttonSize);
    this.widthField.setPreferredSize(buttonSize);
    this.heightField.setPreferredSize(buttonSize);
    this.pageSizeCombo.setPreferredSize(buttonSize);
    this.unitsCombo.setPreferredSize(buttonSize);
    this.stepsField.setPreferredSize(buttonSize);
    this.scaleCombo.addActionListener(this);
    this.unitsCombo.addActionListener(this);
    this.xLabel = this.createAlignedLabel("X_LABEL", 2);
    this.yLabel = this.createAlignedLabel("Y_LABEL", 2);
    GridBagConstraints constraints = new GridBagConstraints();
    // fill 1 is GridBagConstraints.BOTH, and weightx 1.0 lets every column share extra width.
    constraints.fill = 1;
    constraints.insets = new Insets(5, 5, 5, 5);
    constraints.weightx = 1.0D;
    constraints.gridwidth = 2;
    this.addConstrained(panel, layout, constraints, this.scaleRadio);
    // gridwidth 0 is GridBagConstraints.REMAINDER, which ends the row after this component; -1
    // (RELATIVE) later makes a component the next-to-last in its row.
    constraints.gridwidth = 0;
    this.addConstrained(panel, layout, constraints, this.scaleCombo);
    constraints.gridwidth = 1;
    this.addConstrained(panel, layout, constraints, this.sizeRadio);
    this.addConstrained(panel, layout, constraints, this.xLabel);
    constraints.gridwidth = 0;
    this.addConstrained(panel, layout, constraints, this.widthField);
    // Explicit cell (2, 1) is the cell the width field took, so the page size combo overlaps it
    // and the two are shown alternately.
    constraints.gridx = 2;
    constraints.gridy = 1;
    this.addConstrained(panel, layout, constraints, this.pageSizeCombo);
    // Back to RELATIVE placement, so the following components flow after the last one added.
    constraints.gridx = -1;
    constraints.gridy = -1;
    constraints.gridwidth = -1;
    this.addConstrained(panel, layout, constraints, this.yLabel);
    constraints.gridwidth = 0;
    this.addConstrained(panel, layout, constraints, this.heightField);
    constraints.gridwidth = -1;
    this.addConstrained(panel, layout, constraints,
        this.createAlignedLabel("CONVERT_UNITS", 2));
    constraints.gridwidth = 0;
    this.addConstrained(panel, layout, constraints, this.unitsCombo);
    // The steps caption is pinned to column 0 to start its row, then placement goes back to
    // relative for the field.
    constraints.gridx = 0;
    constraints.gridwidth = -1;
    this.addConstrained(panel, layout, constraints, this.stepsLabel);
    constraints.gridx = -1;
    constraints.gridwidth = 0;
    this.addConstrained(panel, layout, constraints, this.stepsField);
    return panel;
  }

  /**
   * Constraints are copied by setConstraints, which is why callers can keep changing the same
   * object between calls.
   */
  private final void addConstrained(CPanel panel,
      GridBagLayout layout,
      GridBagConstraints constraints,
      CComponent component)
  {
    layout.setConstraints((Component) component, constraints);
    panel.add((Component) component);
  }

  /**
   * Three grouped radios for extents, display and selected region; dialogAction maps them to area
   * codes 0, 1 and 3 in the 2D options.
   */
  protected CPanel createRegionPanel()
  {
    CPanel panel = this.createTitledPanel("CONVERT_REGION");
    CButtonGroup group = GUIFactory.createButtonGroup();
    this.extentsRadio = this.createRadioInGroup("EXTENTS", group);
    this.displayRadio = this.createRadioInGroup("DISPLAY", group);
    this.selectedRadio = this.createRadioInGroup("SELECTED", group);
    this.extentsRadio.addActionListener(this);
    this.displayRadio.addActionListener(this);
    this.selectedRadio.addActionListener(this);
    panel.setLayout(new StackLayout(1, 0, 0, 0));
    panel.add((Component) this.extentsRadio);
    panel.add((Component) this.displayRadio);
    panel.add((Component) this.selectedRadio);
    // Only the first radio gets a preferred size, which sets the column width of the stacked
    // panel.
    this.extentsRadio.setPreferredSize(buttonSize);
    return panel;
  }

  /**
   * All, current and range radios plus From and To fields; the fields are enabled only for range
   * by updatePageControls.
   */
  protected CPanel createPagesPanel()
  {
    CPanel panel = this.createTitledPanel("CONVERT_PAGES");
    panel.setLayout(new StackLayout(2, 0, 10, 0));
    CButtonGroup group = GUIFactory.createButtonGroup();
    this.allPagesRadio = this.addRadioButton("ALL", group, this);
    this.rangeRadio = this.addRadioButton("RANGE", group, this);
    this.currentRadio = this.addRadioButton("CURRENT", group, this);
    // Save-in mode hides the current-page choice; updatePageControls also turns pages mode 2 into
    // 0 in that mode.
    if (this.isSaveInMode()) {
      this.currentRadio.setVisible(false);
    }

    this.fromField = GUIFactory.createTextField("1");
    this.fromLabel = this.createLabel("FROM");
    this.toField = GUIFactory.createTextField("1");
    this.toLabel = this.createLabel("TO");
    this.fromField.setPreferredSize(pageFieldSize);
    this.toField.setPreferredSize(pageFieldSize);
    this.pagesPanel = GUIFactory.createPanel();
    this.pagesPanel.setLayout(new StackLayout(2, 0, 10, 10));
    this.pagesPanel.add((Component) this.createRowPanel(this.fromLabel, this.fromField, true));
    this.pagesPanel.add((Component) this.createRowPanel(this.toLabel, this.toField, true));
    // Added in the order All, Current, Range, which differs from the creation order above.
    panel.add((Component) this.allPagesRadio);
    panel.add((Component) this.currentRadio);
    panel.add((Component) this.rangeRadio);
    panel.add((Component) this.pagesPanel);
    return panel;
  }

  /**
   * Indexes match buttonLabels. Index 1 and any unknown index go to the base class.
   */
  protected void buttonAction(int buttonIndex)
  {
    if (this.updating) {
      return;
    }
    switch (buttonIndex)
    {
    case 0: //OK
      // validateFile may create the output folder as a side effect before validateInputs runs; if
      // either check fails a message is shown and the dialog stays open.
      if (this.validateFile() && this.validateInputs()) {
        this.commitOptions();
        this.setResult(true);
        this.close();
        // Fetched after close so the options of the format chosen at OK time are saved.
        // VectorConvertOptions is tested first, so type 4 options, which are also of that class,
        // go through saveVectorOptions.
        ConvertOptions options = this.getOptions();
        if (options instanceof VectorConvertOptions) {
          this.saveVectorOptions((VectorConvertOptions) options, this.getFrame().getProfile());
        } else if (options instanceof RasterConvertOptions) {
          saveRasterOptions((RasterConvertOptions) options, this.getFrame().getProfile());
        } else if (options instanceof ConvertOptions3D) {
          this.save3DOptions((ConvertOptions3D) options, this.getFrame().getProfile());
        }
      }
      return;
    case 2: //Batch Convert
      // Passes this dialog's file info, ranges and formats to the batch dialog, closes this one
      // with a false result, then shows the batch dialog.
      BatchConvertDialog batchDialog = new BatchConvertDialog(this.getFrame());
      batchDialog.setFileInfo(this.fileInfo);
      batchDialog.setSelectionRange(this.selectionRange);
      batchDialog.setDisplayRange(this.displayRange);
      batchDialog.setFormats(this.formats);
      this.setResult(false);
      this.close();
      batchDialog.show();
      return;
    case 3: //Pens
      // The cast is safe in practice because updateVisibility hides this button for type 3 and 4
      // formats, leaving only types 1 and 2.
      ConvertOptions2D options2D = (ConvertOptions2D) this.getOptions();
      // Type 2 formats edit the options' pen table through the pen assignments dialog; other
      // formats use the pen settings dialog.
      if (this.getSelectedFormat().getType() == 2) {
        PenAssignmentsDialog penDialog = new PenAssignmentsDialog(this.getFrame());
        penDialog.setPens((Pen[]) options2D.getPens());
        penDialog.show();
      } else {
        // Settings of type 1 are read from the frame profile; only when that dialog returns true
        // are the pens copied into the options and the settings' profile entries added to the
        // frame profile.
        PrintPenSettings settings = new PrintPenSettings();
        settings.setType(1);
        settings.setProfile(this.getFrame().getProfile());
        PenSettingsDialog settingsDialog = new PenSettingsDialog(this.getFrame());
        settingsDialog.setPenSettings(settings);
        settingsDialog.show();
        if (settingsDialog.getResult()) {
          options2D.setPens(settings.getPen());
          this.getFrame().getProfile().add(settings.getProfile());
        }
      }
      return;
    case 4: //Help
      this.getFrame().showHelp();
      return;
    case 1: //Cancel
    default:
      super.buttonAction(buttonIndex);
      return;
    }
  }

  /**
   * Handles every control event except dialog buttons. Most branches commit the current widgets
   * into the options first and then refresh widgets from the options; the colour depth combo
   * branch does nothing.
   */
  protected void dialogAction(ActionEvent event)
  {
    if (this.updating) {
      return;
    }
    Object source = event.getSource();
    if (source == this.formatCombo) {
      // The old format's options receive the widget values before formatIndex changes. If
      // validation fails, formatIndex keeps its old value and updateFormatControls reselects it,
      // so the combo jumps back to the previous format.
      if (this.validateInputs()) {
        this.commitOptions();
        this.formatIndex = this.formatCombo.getSelectedIndex();
        this.updateVisibility();
      }

      this.updateFormatControls(false, true);
      this.updatePageControls();
    } else if (source == this.renditionCheckBox) {
      if (this.validateInputs()) {
        this.commitOptions();
      }

      this.updateFormatControls(false, true);
    } else if (source == this.subFormatCombo) {
      // A sub-format change keeps the format, so the sub-format list is not reloaded and only the
      // dependent scale and page controls refresh.
      this.commitOptions();
      this.updateFormatControls(false, false);
      this.updatePageControls();
    } else if (source == this.colorDepthCombo) {
      // colour depth is only read back when the options are committed
    } else if (source != this.scaleCombo && source != this.unitsCombo) {
      if (source != this.scaleRadio && source != this.sizeRadio) {
        // For type 3 there are no 2D options, so only the range and labels are refreshed; for
        // other types the area code is set before applyInputRange picks the range.
        if (source == this.extentsRadio) {
          if (this.getSelectedFormat().getType() != 3) {
            ((ConvertOptions2D) this.getOptions()).setArea(0);
          }

          this.applyInputRange();
          this.updateLabels(false);
        } else if (source == this.displayRadio) {
          if (this.getSelectedFormat().getType() != 3) {
            ((ConvertOptions2D) this.getOptions()).setArea(1);
          }

          this.applyInputRange();
          this.updateLabels(false);
        } else if (source == this.selectedRadio) {
          if (this.getSelectedFormat().getType() != 3) {
            ((ConvertOptions2D) this.getOptions()).setArea(3);
          }

          this.applyInputRange();
          this.updateLabels(false);
        } else if (source == this.allPagesRadio) {
          this.updatePageSelection();
          this.updatePageControls();
        } else if (source == this.rangeRadio) {
          this.updatePageSelection();
          this.updatePageControls();
        } else if (source == this.currentRadio) {
          this.updatePageSelection();
          this.updatePageControls();
        } else if (source == this.browseButton) {
          this.browseForFile();
        }
      } else {
        // Reached for the scale and size radios: committing writes the new scale type, then
        // updateScaleControls shows the matching fields.
        this.commitOptions();
        this.updateFormatControls(false, false);
      }
    } else {
      // Reached for the scale and units combos, so a new factor or unit is committed before the
      // derived sizes are recomputed.
      this.commitOptions();
      this.updateFormatControls(false, false);
    }
  }

  /**
   * Disables the dialog while the save dialog is up and enables it again afterwards. A cancelled
   * save dialog returns a null file and leaves the output field as it was; in save-in mode only
   * the chosen directory is kept.
   */
  private void browseForFile()
  {
    this.setEnabled(false);
    this.saveDialog.show();
    if (this.saveDialog.getFile() != null) {
      String path;
      if (this.isSaveInMode()) {
        path = this.saveDialog.getDirectory();
      } else {
        path = (new StringBuffer()).append(this.saveDialog.getDirectory()).append(this.saveDialog.getFile()).toString();
      }

      this.outputField.setText(path);
    }

    this.setEnabled(true);
  }

  /**
   * Full rebuild after new formats or rendition modules: base construct, file labels, format and
   * sub-format lists, then area and page controls for non-3D formats, and finally visibility and
   * layout. Needs fileInfo and formats set first.
   */
  private void refreshAfterFormats()
  {
    this.construct();
    this.updateLabels(true);
    this.updateFormatControls(true, true);
    if (this.getSelectedFormat().getType() != 3) {
      this.restoreAreaSelection();
      this.updatePageControls();
    }

    this.updateVisibility();
  }

  /**
   * Does nothing when a field is invalid; validateInputs has then already shown the message. Order
   * matters: the range is applied before the widgets are written, and area and pages are saved
   * only for non-3D formats, whose options are ConvertOptions2D.
   */
  private void commitOptions()
  {
    if (this.validateInputs()) {
      this.applyInputRange();
      this.writeCommonOptions();
      if (this.getSelectedFormat().getType() != 3) {
        this.saveAreaSelection();
        this.updatePageSelection();
      }
    }
  }

  /**
   * Shows or hides whole control groups by format type, then the selected-region radio by page
   * kind, and finally re-packs the dialog. Type 3 hides colour depth, pages, scale and the display
   * radio, and relabels extents as ALL; type 4 forces all pages; other types show colour depth
   * only for type 1.
   */
  private void updateVisibility()
  {
    if (this.getSelectedFormat().getType() == 3) {
      this.colorDepthPanel.setVisible(false);
      this.regionPanel.setVisible(false);
      this.scalePanel.setVisible(false);
      // The triangulation box is shown for type 3 only when the format's hints have this bit set.
      this.triangulationCheckBox.setVisible((this.getSelectedFormat().getHints() & 262144) != 0);
      this.extentsRadio.setText(this.getBundleString("ALL"));
      this.displayRadio.setSelected(false);
      this.displayRadio.setVisible(false);
      this.getButtons()[3].setVisible(false);
    } else if (this.getSelectedFormat().getType() == 4) {
      this.colorDepthPanel.setVisible(false);
      this.triangulationCheckBox.setVisible(false);
      this.scalePanel.setVisible(false);
      // Type 4 selects all pages and disables the display radio but leaves the pages panel
      // visibility as it was.
      this.allPagesRadio.setSelected(true);
      this.displayRadio.setSelected(false);
      this.displayRadio.setEnabled(false);
      this.getButtons()[3].setVisible(false);
    } else {
      this.colorDepthPanel.setVisible(this.getSelectedFormat().getType() == 1);
      this.regionPanel.setVisible(true);
      this.scalePanel.setVisible(true);
      this.triangulationCheckBox.setVisible(false);
      this.extentsRadio.setText(this.getBundleString("EXTENTS"));
      this.displayRadio.setVisible(true);
      this.displayRadio.setEnabled(true);
      this.getButtons()[3].setVisible(true);
    }

    // On a 3D page the selected-region radio is shown but enabled only while the selector holds a
    // selection; otherwise it is hidden.
    if (this.getBean().is3dPage()) {
      VueEntity[] selected = this.controller3D().getSelector().get();
      this.selectedRadio.setVisible(true);
      this.selectedRadio.setEnabled(selected != null);
    } else {
      this.selectedRadio.setEnabled(false);
      this.selectedRadio.setVisible(false);
    }

    this.pack();
  }

  /**
   * Both number fields and page range must pass; the number check runs first and the first failure
   * shows its message.
   */
  private boolean validateInputs()
  {
    if (this.validateNumbers()) {
      if (this.validatePageRange()) {
        return true;
      }

      return false;
    }
    return false;
  }

  /**
   * Refreshes the min and max labels from computeRange on every call; the file name and format
   * captions change only when asked and fileInfo is set. A null range leaves the labels as they
   * were.
   */
  protected void updateLabels(boolean updateFileInfo)
  {
    if (updateFileInfo && this.fileInfo != null) {
      this.fileField.setText(this.fileInfo.getFileName());
      this.formatLabel.setText(this.fileInfo.getDescription());
    }

    PAN_CtlRange range = this.computeRange();
    if (range != null) {
      NumberFormat numberFormat = NumberFormat.getInstance();
      numberFormat.setMaximumFractionDigits(6);
      this.minXLabel.setText(formatNumber(range.min.x));
      this.minYLabel.setText(formatNumber(range.min.y));
      this.maxXLabel.setText(formatNumber(range.max.x));
      this.maxYLabel.setText(formatNumber(range.max.y));
      this.minZLabel.setText(formatNumber(range.min.z));
      this.maxZLabel.setText(formatNumber(range.max.z));
    }
  }

  /**
   * Chooses the 2D input range from the radios: display radio uses displayRange, current-page
   * radio uses selectionRange, anything else uses the file's page size. Type 3 options are left
   * alone.
   */
  protected void applyInputRange()
  {
    if (this.getSelectedFormat().getType() != 3) {
      ConvertOptions2D options = (ConvertOptions2D) this.getOptions();
      if (this.displayRadio.isSelected()) {
        options.setInputRange(this.displayRange);
      } else if (this.currentRadio.isSelected()) {
        options.setInputRange(this.selectionRange);
      } else {
        options.setInputRange(this.fileInfo.getPageSize());
      }
    }
  }

  /**
   * For 3D pages the range comes from the selected entities' bounding box, from selectionRange, or
   * from the view extents; the first two are mapped through the camera's model-view transform in
   * place. The view extents are returned without that transform.
   */
  private PAN_CtlRange computeRange()
  {
    if (this.getBean().is3dPage()) {
      PAN_CtlRange range = new PAN_CtlRange();
      if (this.selectedRadio.isSelected()) {
        range.setRange(Vue3DUtil.getBoundingBox(this.controller3D()
            .getSelector().get()));
      } else if (this.displayRadio.isSelected()) {
        return this.getBean().getController()
            .getViewExtents();
      } else {
        range.setRange(this.selectionRange);
      }

      return Vue3DUtil.transform(this.controller3D()
          .getCamera().getModelViewTransform(null),
          range, null, range);
    }
    // In 2D this adjusts the options' input range; adjustForInsertion works on a copy of it, so the
    // stored range (shared with the display, selection or page range) stays as it was.
    return this.adjustForInsertion(((ConvertOptions2D) this.getOptions()).getInputRange());
  }

  /**
   * Example for a file of type 2: insertion offset.x 10 and scale.x 2 turn min.x 30 into (30 - 10)
   * / 2 = 10. When an axis scale is within a small tolerance of 0, 1 or -1, neither the offset nor
   * the scale is removed on that axis.
   */
  private PAN_CtlRange adjustForInsertion(PAN_CtlRange range)
  {
    if (this.fileInfo.getType() == 2) {
      // Y is swapped before the inverse transform for vector files (type 2) only, on a copy so the
      // caller's range is left as it is. Ranges for other file types are returned unchanged.
      range = new PAN_CtlRange(range);
      range.swapY();
      double scaleX = this.fileInfo.getInsertion().scale.x;
      double scaleY = this.fileInfo.getInsertion().scale.y;
      double scaleZ = this.fileInfo.getInsertion().scale.z;
      // undo the insertion scale and offset unless the scale is zero or one
      if (Math.abs(scaleX) > 1.1920928955078125E-7D
          && Math.abs(Math.abs(scaleX) - 1.0D) > 1.1920928955078125E-7D) {
        range.min.x = (range.min.x - this.fileInfo.getInsertion().offset.x)
            / scaleX;
        range.max.x = (range.max.x - this.fileInfo.getInsertion().offset.x)
            / scaleX;
      }

      if (Math.abs(scaleY) > 1.1920928955078125E-7D
          && Math.abs(Math.abs(scaleY) - 1.0D) > 1.1920928955078125E-7D) {
        range.min.y = (range.min.y - this.fileInfo.getInsertion().offset.y)
            / scaleY;
        range.max.y = (range.max.y - this.fileInfo.getInsertion().offset.y)
            / scaleY;
      }

      if (Math.abs(scaleZ) > 1.1920928955078125E-7D
          && Math.abs(Math.abs(scaleZ) - 1.0D) > 1.1920928955078125E-7D) {
        range.min.z = (range.min.z - this.fileInfo.getInsertion().offset.z)
            / scaleZ;
        range.max.z = (range.max.z - this.fileInfo.getInsertion().offset.z)
            / scaleZ;
      }
    }

    return range;
  }

  /**
   * Rebuilds the format combo (when reloadFormats), the rendition and output controls, the
   * sub-format list (when reloadSubFormats), the output file name and the scale controls. Runs
   * with updating set so the combo events it fires are ignored; finally clears the flag even if a
   * step throws.
   */
  protected void updateFormatControls(boolean reloadFormats, boolean reloadSubFormats)
  {
    this.updating = true;

    try {
      ConvertOptions options = this.getOptions();
      if (reloadFormats) {
        this.formatCombo.removeAllItems();

        for (int i = 0; i < this.formats.length; ++i) {
          this.formatCombo.addItem(this.formats[i].getName());
        }

        // The stored format module picks the combo index; options is fetched again because a new
        // index can mean a different options type.
        this.formatIndex = PAN_Format.getFormatID(this.formats, options.getFormat());
        options = this.getOptions();
      }

      // Also restores the previous index after a rejected format change in dialogAction.
      this.formatCombo.setSelectedIndex(this.formatIndex);

      boolean rendition = false;
      // Rendition stays false unless the module is listed, so an unchecked or disabled box always
      // leaves the output field usable.
      if (this.renditionModules.indexOf(this.getSelectedFormat().getModule()) >= 0) {
        rendition = true;
      }

      this.renditionCheckBox.setEnabled(rendition);
      if (rendition) {
        rendition = this.renditionCheckBox.isSelected();
      }

      // With rendition on, the output file field and Browse are both disabled, and validateFile
      // then accepts an empty name.
      this.outputField.setEnabled(!rendition);
      this.outputField.setEditable(!rendition);
      this.browseButton.setEnabled(!rendition);

      // The sub-format combo is refilled only when the format has sub-formats; the panel is hidden
      // when it has none, and getSelectedSubFormat then falls back to the format itself.
      if (reloadSubFormats) {
        int selectedIndex = this.formatCombo.getSelectedIndex();
        PAN_Format[] subFormats = this.formats[selectedIndex].getSubFormats();
        boolean hasSubFormats = subFormats != null && subFormats.length > 0;
        if (hasSubFormats) {
          this.subFormatCombo.removeAllItems();

          for (int i = 0; i < subFormats.length; ++i) {
            this.subFormatCombo.addItem(subFormats[i].getName());
          }
        }

        if (this.subFormatPanel.isVisible() != hasSubFormats) {
          this.subFormatPanel.setVisible(hasSubFormats);
        }
      }

      // The sub-format ID from the options is used as a combo index. When it is not below the
      // number of sub-formats of the selected format, the first sub-format is selected.
      if (this.subFormatPanel.isVisible()) {
        this.subFormatCombo.setSelectedIndex(options.getSubFormatID() < this.subFormatCombo.getItemCount() ? options.getSubFormatID() : 0);
      }

      PAN_Format format = this.getSelectedSubFormat();
      // The name comes from the output field, then the options, then the input file, and its
      // extension is replaced. Example: "plan.old" becomes "plan." plus the sub-format extension;
      // "plan" gets a dot and the extension appended; a name whose only dot is at index 0 is kept
      // unchanged.
      String fileName = this.outputField.getText();
      if (fileName == null || fileName.length() == 0) {
        fileName = options.getFileName();
      }

      if (fileName == null || fileName.length() == 0) {
        fileName = this.fileInfo.getFileName();
      }

      // replace or append the extension of the selected format
      int dotIndex = fileName.lastIndexOf(".");
      if (dotIndex > 0) {
        fileName = (new StringBuffer()).append(fileName.substring(0, dotIndex + 1)).append(format.getExtension()).toString();
      } else if (dotIndex < 0) {
        fileName = (new StringBuffer()).append(fileName).append(".").append(format.getExtension()).toString();
      }

      this.outputField.setText(fileName);
      // Only 2D options have scale controls; the dialog is re-packed when any of them changed
      // visibility.
      if (options instanceof ConvertOptions2D && this.updateScaleControls()) {
        this.pack();
      }
    } finally {
      this.updating = false;
    }
  }

  /**
   * Syncs colour depth, scale, size, units, page size and steps widgets from the 2D options and
   * the selected sub-format. Returns true when a control was shown or hidden, so the caller knows
   * to re-pack.
   */
  protected boolean updateScaleControls()
  {
    boolean layoutChanged = false;
    ConvertOptions2D options = (ConvertOptions2D) this.getOptions();
    PAN_Format format = this.getSelectedSubFormat();
    int[] colorDepths = format.getColorDepth();
    // The colour depth list is shown only for type 1 formats whose sub-format lists depths; it
    // holds each depth as text followed by the auto entry.
    boolean showColorDepth = this.getSelectedFormat().getType() == 1
        && colorDepths != null
        && colorDepths.length != 0;
    if (showColorDepth) {
      this.colorDepthCombo.removeAllItems();

      for (int i = 0; i < colorDepths.length; ++i) {
        this.colorDepthCombo.addItem((new StringBuffer()).append("").append(colorDepths[i]).toString());
      }

      this.colorDepthCombo.addItem(autoText);
    }

    if (this.colorDepthPanel.isVisible() != showColorDepth) {
      this.colorDepthPanel.setVisible(showColorDepth);
      layoutChanged = true;
    }

    if (this.colorDepthPanel.isVisible()) {
      // Depth -1 selects the auto entry; any other depth is selected by its text, so a depth not
      // in the list leaves the selection unchanged.
      if (options.getColorDepth() == -1) {
        this.colorDepthCombo.setSelectedItem(autoText);
      } else {
        this.colorDepthCombo.setSelectedItem((new StringBuffer()).append("").append(options.getColorDepth()).toString());
      }
    }

    // A sub-format with a fixed width or height cannot be scaled; the scale type is then forced to
    // 0 (size), which also drives the radio below.
    boolean scalable = format.getFixedWidth() == 0
        && format.getFixedHeight() == 0;
    if (this.scaleRadio.isEnabled() != scalable) {
      this.scaleRadio.setEnabled(scalable);
    }

    if (!scalable) {
      options.setScaleType(0);
    }

    // Scale type 1 selects the scale radio; the combo is editable only in that mode and always
    // shows the stored factor as e.g. "150%".
    this.scaleRadio.setSelected(options.getScaleType() == 1);
    boolean scaleSelected = this.scaleRadio.isSelected();
    if (this.scaleCombo.isEnabled() != scaleSelected) {
      this.scaleCombo.setEnabled(scaleSelected);
    }

    this.scaleCombo.setSelectedItem((new StringBuffer())
        .append("")
        .append(options.getScaleFactor())
        .append("%").toString());
    this.unitsCombo.removeAllItems();
    // Type 2 formats offer units entries 0 and 1, with units code 2 selecting entry 1; other
    // formats show the single entry 2, disabled.
    if (this.getSelectedFormat().getType() == 2) {
      this.unitsCombo.addItem(unitNames[0]);
      this.unitsCombo.addItem(unitNames[1]);
      this.unitsCombo.setEnabled(true);
      int unitIndex = options.getUnits() == 2 ? 1 : 0;
      this.unitsCombo.setSelectedIndex(unitIndex);
    } else {
      this.unitsCombo.addItem(unitNames[2]);
      this.unitsCombo.setSelectedIndex(0);
      this.unitsCombo.setEnabled(false);
    }

    boolean sizeSelected = options.getScaleType() == 0;
    this.sizeRadio.setSelected(sizeSelected);
    // usesFixedSize chooses between the width and height fields and the page size combo; each flip
    // counts as a layout change.
    boolean showSize = this.usesFixedSize();
    if (this.widthField.isVisible() != showSize) {
      this.widthField.setVisible(showSize);
      this.heightField.setVisible(showSize);
      this.xLabel.setVisible(showSize);
      this.yLabel.setVisible(showSize);
      layoutChanged = true;
    }

    if (this.pageSizeCombo.isVisible() != !showSize) {
      this.pageSizeCombo.setVisible(!showSize);
      layoutChanged = true;
    }

    if (showSize) {
      // In size mode, or in save-in mode, a fixed sub-format width or height is shown read-only
      // and a free one shows the stored size, editable only in size mode. In scale mode the fields
      // show the scaled input size, read-only, and keep their old text when that size is not
      // positive.
      if (sizeSelected || this.isSaveInMode()) {
        if (format.getFixedWidth() > 0) {
          this.widthField.setText(this.formatNumber((double) format.getFixedWidth()));
          this.widthField.setEnabled(false);
        } else {
          this.widthField.setText(this.formatNumber(options.getWidth()));
          this.widthField.setEnabled(sizeSelected);
        }

        if (format.getFixedHeight() > 0) {
          this.heightField.setText(this.formatNumber((double) format.getFixedHeight()));
          this.heightField.setEnabled(false);
        } else {
          this.heightField.setText(this.formatNumber(options.getHeight()));
          this.heightField.setEnabled(sizeSelected);
        }
      } else {
        PAN_CtlRange scaledRange = this.computeScaledRange(options.getScaleFactor() / 100.0D);
        if (scaledRange != null && scaledRange.width() > 0.0D && scaledRange.height() > 0.0D) {
          this.widthField.setText(this.formatNumber(scaledRange.width()));
          this.widthField.setEnabled(false);
          this.heightField.setText(this.formatNumber(scaledRange.height()));
          this.heightField.setEnabled(false);
        }
      }
    } else {
      // The page size list follows the units: metric names for units 2, letter names otherwise;
      // the stored page size is used as the combo index.
      this.pageSizeCombo.removeAllItems();
      if (options.getUnits() == 2) {
        for (int i = 0; i < metricPageSizeNames.length; ++i) {
          this.pageSizeCombo.addItem(metricPageSizeNames[i]);
        }
      } else {
        for (int i = 0; i < letterPageSizeNames.length; ++i) {
          this.pageSizeCombo.addItem(letterPageSizeNames[i]);
        }
      }

      this.pageSizeCombo.setSelectedIndex(options.getPageSize());
    }

    // Steps caption and field are toggled separately but always to the same value; the caption
    // text depends on format type first and units second.
    boolean showSteps = this.isStepsVisible();
    if (this.stepsLabel.isVisible() != showSteps) {
      this.stepsLabel.setVisible(showSteps);
      layoutChanged = true;
    }

    if (this.stepsField.isVisible() != showSteps) {
      this.stepsField.setVisible(showSteps);
      layoutChanged = true;
    }

    if (this.stepsLabel.isVisible()) {
      if (this.getSelectedFormat().getType() == 1) {
        this.stepsLabel.setText(stepsLabels[2]);
      } else if (options.getUnits() == 2) {
        this.stepsLabel.setText(stepsLabels[1]);
      } else {
        this.stepsLabel.setText(stepsLabels[0]);
      }
    }

    if (this.stepsField.isVisible()) {
      this.stepsField.setText(this.formatNumber(options.getStepsPerInch()));
    }

    return layoutChanged;
  }

  /**
   * Writes format module, sub-format index, rendition flag and output name into the current
   * options, then the type-specific values. A sub-format combo with no selection (-1) is stored as
   * 0.
   */
  protected void writeCommonOptions()
  {
    ConvertOptions options = this.getOptions();
    options.setFormat(this.getSelectedFormat().getModule());
    int subFormatIndex = this.subFormatCombo.getSelectedIndex();
    options.setSubFormatID(subFormatIndex < 0 ? 0 : subFormatIndex);
    options.setRendition(this.isRendition());
    options.setFileName(this.outputField.getText());
    if (options instanceof ConvertOptions2D) {
      this.write2DOptions();
    } else if (options instanceof ConvertOptions3D) {
      this.write3DOptions();
    }
  }

  /**
   * Copies colour depth, size or scale, steps and units from the widgets into the 2D options. The
   * branch for size or scale uses the scale type stored before this call; the scale radio's state
   * is written to the options only afterwards.
   */
  protected void write2DOptions()
  {
    ConvertOptions2D options = (ConvertOptions2D) this.getOptions();
    String colorDepthText = (String) this.colorDepthCombo.getCSelectedItem();
    // The auto entry stores -1; any other choice is passed with the combo index and the
    // sub-format's depth list for setColorDepth to resolve.
    if (colorDepthText != null && colorDepthText.equals(autoText)) {
      options.setColorDepth(-1);
    } else {
      options.setColorDepth(this.getSelectedSubFormat().getColorDepth(), this.colorDepthCombo.getSelectedIndex());
    }

    // A visible page size combo means usesFixedSize was false, so only the page size is stored and
    // width and height are kept.
    if (this.pageSizeCombo.isVisible()) {
      options.setPageSize(this.pageSizeCombo.getSelectedIndex());
    } else if (options.getScaleType() == 1) {
      String scaleText = (String) this.scaleCombo.getCSelectedItem();
      int percentIndex = scaleText.indexOf("%");
      if (percentIndex >= 0) {
        scaleText = scaleText.substring(0, percentIndex);
      }

      int scaleFactor = 100;

      try {
        scaleFactor = Integer.parseInt(scaleText.trim());
      } catch (NumberFormatException e) {
        Messages.error((new StringBuffer()).append("Error parsing int ").append(scaleText).toString());
        this.scaleCombo.setSelectedItem("100%");
      }

      options.setScaleFactor(scaleFactor);
    } else {
      // Fixed sub-format dimensions are not written; a field that does not parse leaves the stored
      // value unchanged.
      if (this.getSelectedSubFormat().getFixedWidth() == 0) {
        try {
          options.setWidth(Util.parseDouble(this.widthField.getText()));
        } catch (ParseException e) {
          Messages.debugMsg("Error parsing double", e);
        }
      }

      if (this.getSelectedSubFormat().getFixedHeight() == 0) {
        try {
          options.setHeight(Util.parseDouble(this.heightField.getText()));
        } catch (ParseException e) {
          Messages.debugMsg("Error parsing double", e);
        }
      }
    }

    if (this.scaleRadio.isSelected()) {
      options.setScaleType(1);
    } else {
      options.setScaleType(0);
    }

    // Steps are read only while their field is visible, which isStepsVisible decides.
    if (this.stepsField.isVisible()) {
      try {
        options.setStepsPerInch(Util.parseDouble(this.stepsField.getText()));
      } catch (ParseException e) {
        Messages.debugMsg("Error parsing double", e);
      }
    }

    // Type 4 options keep the units set when they were built. A source file of type 1 always
    // stores units 0; otherwise the combo text maps entry 0 to 1, entry 1 to 2, and anything else
    // to 0.
    if (this.getSelectedFormat().getType() != 4) {
      if (this.fileInfo.getType() == 1) {
        options.setUnits(0);
      } else {
        String unitText = (String) this.unitsCombo.getCSelectedItem();
        if (unitText != null && unitText.equals(unitNames[0])) {
          options.setUnits(1);
        } else if (unitText != null && unitText.equals(unitNames[1])) {
          options.setUnits(2);
        } else {
          options.setUnits(0);
        }
      }
    }
  }

  /**
   * Sets or clears the metafile bit from the bean's file info and the triangulation bit from the
   * check box, keeping other flag bits, then stores the selected entity IDs.
   */
  protected void write3DOptions()
  {
    ConvertOptions3D options = (ConvertOptions3D) this.getOptions();
    int flags = options.getFlags();
    if (this.getBean().getFileInfo().isFromMetafile()) {
      flags |= ConvertOptions3D.CONVERT_FROM_METAFILE;
    } else {
      flags &= ~ConvertOptions3D.CONVERT_FROM_METAFILE;
    }

    if (this.triangulationCheckBox.isSelected()) {
      flags |= ConvertOptions3D.POSITIVE_TRIANGULATION;
    } else {
      flags &= ~ConvertOptions3D.POSITIVE_TRIANGULATION;
    }

    options.setFlags(flags);
    options.setSelectedEntities(this.getSelectedEntityIds());
  }

  /**
   * Only visible fields are checked. Zero passes; a negative value shows ENTERPOSINT and text that
   * does not parse shows ENTERNUM, and the first failing field stops the check.
   */
  protected boolean validateNumbers()
  {
    try {
      if (this.widthField.isVisible()
          && Util.parseDouble(this.widthField.getText()) < 0.0D) {
        this.showMessage("ENTERPOSINT");
        return false;
      } else if (this.heightField.isVisible()
          && Util.parseDouble(this.heightField.getText()) < 0.0D) {
        this.showMessage("ENTERPOSINT");
        return false;
      } else if (this.stepsField.isVisible()
          && Util.parseDouble(this.stepsField.getText()) < 0.0D) {
        this.showMessage("ENTERPOSINT");
        return false;
      } else {
        return true;
      }
    } catch (ParseException e) {
      this.showMessage("ENTERNUM");
      return false;
    }
  }

  /**
   * An empty name fails with SPECIFY_FILE unless rendition is on. A name with a parent folder that
   * is missing has that folder created with mkdirs, and SPECIFY_DIR is shown only when creation
   * fails; a bare file name passes without touching the disk.
   */
  protected boolean validateFile()
  {
    String fileName = this.outputField.getText();
    File file = new File(fileName);
    if (this.isRendition() || fileName.length() > 0) {
      String parent = file.getParent();
      if (parent != null) {
        File directory = new File(parent);
        if (!directory.isDirectory()
            && !directory.mkdirs()) {
          this.showMessage("SPECIFY_DIR");
          return false;
        }
      }

      return true;
    } else {
      this.showMessage("SPECIFY_FILE");
      return false;
    }
  }

  /**
   * Steps are shown for every type 2 format, for sub-formats with this hint bit, and otherwise
   * only in scale mode for source files not of type 1.
   */
  private boolean isStepsVisible()
  {
    if (this.getSelectedFormat().getType() == 2) {
      return true;
    } else if ((this.getSelectedSubFormat().getHints() & 131072) != 0) {
      return true;
    } else {
      return this.scaleRadio.isSelected()
          && this.fileInfo.getType() != 1;
    }
  }

  /**
   * Returns null for a scale of zero or less. Only max.x and max.y of the result are set, from the
   * source range's extent times a factor; callers read width() and height(). Types other than 1
   * and 2 get the range as constructed.
   */
  private PAN_CtlRange computeScaledRange(double scale)
  {
    if (scale <= 0.0D) {
      return null;
    }
    PAN_CtlRange scaledRange = new PAN_CtlRange();
    PAN_CtlRange sourceRange = this.computeRange();
    int units = this.fileInfo.getInsertion().units;
    // Unit codes outside 0 to 16 are treated as 1, which, like every code without a table entry,
    // divides by 1.0.
    if (units < 0 || units > 16) {
      units = 1;
    }

    ConvertOptions2D options = (ConvertOptions2D) this.getOptions();
    // For type 1 output from a source not of type 1, the factor becomes pixels per drawing unit.
    // Example: units 2, scale 1.0 and 200 steps per inch give 1 / 25.4 * 200 = 7.874, so an extent
    // of 254 becomes 2000. For type 1 sources the scale is applied to the extent directly.
    if (this.getSelectedFormat().getType() == 1) {
      if (this.fileInfo.getType() != 1) {
        // Unit code 0 divides by the insertion's x dpi, or by 1000 when that dpi is 1 or less.
        double dpi = this.fileInfo.getInsertion().dpi.x > 1.0 ? this.fileInfo.getInsertion().dpi.x : 1000.0D;
        // divide by the number of drawing units per inch
        double perInch = scale / (units == 0 ? dpi
            : units == 2 ? 25.4D
            : units == 4 ? 1440.0D
            : units == 5 ? 2.54D
            : units == 6 ? 0.254D
            : units == 7 ? 0.0254D
            : units == 8 ? 2.54E-5D
            : units == 9 ? 0.08333333333333333D
            : units == 10 ? 0.027777777777777776D
            : units == 11 ? 1.5782828282828283E-5D
            : units == 12 ? 1000.0D
            : units == 13 ? 10000.0D : units == 15 ? 1000000.0D : units == 14 ? 25400.0D : 1.0D);
        double stepsPerInch = options.getStepsPerInch();
        // Steps entered per millimetre (units 2) are turned into steps per inch; values below 1
        // count as 1.
        if (options.getUnits() == 2) {
          stepsPerInch *= 25.4D;
        }
        scale = perInch * Math.max(stepsPerInch, 1.0D);
      }

      // The cast truncates to whole pixels, e.g. 7.874 * 100 = 787.4 becomes 787.
      scaledRange.max.x = (int) (scale * Math.abs(sourceRange.max.x - sourceRange.min.x));
      scaledRange.max.y = (int) (scale * Math.abs(sourceRange.max.y - sourceRange.min.y));
    } else if (this.getSelectedFormat().getType() == 2) {
      double factor = 1.0D;
      double dpi;
      // The fallback dpi for unit code 0 is 200 for source files of type 1 and 1000 for other
      // sources; any positive insertion dpi is used as is.
      if (this.fileInfo.getType() == 1) {
        dpi = this.fileInfo.getInsertion().dpi.x > 0.0 ? this.fileInfo.getInsertion().dpi.x : 200.0D;
      } else {
        dpi = this.fileInfo.getInsertion().dpi.x > 0.0 ? this.fileInfo.getInsertion().dpi.x : 1000.0D;
      }

      // divide by the number of drawing units per inch
      double perInch = scale / (units == 0 ? dpi
          : units == 2 ? 25.4D
          : units == 4 ? 1440.0D
          : units == 5 ? 2.54D
          : units == 6 ? 0.254D
          : units == 7 ? 0.0254D
          : units == 8 ? 2.54E-5D
          : units == 9 ? 0.08333333333333333D
          : units == 10 ? 0.027777777777777776D
          : units == 11 ? 1.5782828282828283E-5D
          : units == 12 ? 1000.0D : units == 15 ? 1000000.0D : units == 14 ? 25400.0D : 1.0D);
      if (options.getUnits() == 2) {
        perInch *= 25.4D;
      }

      // rounded down to two decimals
      scaledRange.max.x = (int) (perInch * Math.abs(sourceRange.max.x - sourceRange.min.x) * 100.0D)
          / 100.0D;
      scaledRange.max.y = (int) (perInch * Math.abs(sourceRange.max.y - sourceRange.min.y) * 100.0D)
          / 100.0D;
    }

    return scaledRange;
  }

  /**
   * Returns false, which shows the page size combo instead of width and height, only for type 2
   * formats whose sub-format has this hint bit and that are in size mode or save-in mode.
   */
  private boolean usesFixedSize()
  {
    if (this.getSelectedFormat().getType() == 2
        && (this.getSelectedSubFormat().getHints() & 65536) != 0
        && (((ConvertOptions2D) this.getOptions()).getScaleType() != 1 || this.isSaveInMode())) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Pushes the stored area code onto the radios. Code 3 survives only on a 3D page with a
   * selection; otherwise it becomes 0, so extents is selected.
   */
  protected void restoreAreaSelection()
  {
    ConvertOptions2D options = (ConvertOptions2D) this.getOptions();
    if (options.getArea() == 3) {
      if (this.getBean().is3dPage()
          && this.controller3D().getSelector().get() != null) {
        this.selectedRadio.setSelected(true);
      } else {
        options.setArea(0);
      }
    }

    this.displayRadio.setSelected(options.getArea() == 1);
    this.extentsRadio.setSelected(options.getArea() == 0);
  }

  /**
   * Reverse of restoreAreaSelection: extents is 0, display is 1, selected is 3. With no radio
   * selected the stored area is kept.
   */
  protected void saveAreaSelection()
  {
    ConvertOptions2D options = (ConvertOptions2D) this.getOptions();
    if (this.extentsRadio.isSelected()) {
      options.setArea(0);
    } else if (this.displayRadio.isSelected()) {
      options.setArea(1);
    } else if (this.selectedRadio.isSelected()) {
      options.setArea(3);
    }
  }

  /**
   * True only for source files of type 2 whose hints have any of the bits in this mask.
   */
  private boolean hasSpecialHints()
  {
    return this.fileInfo.getType() == 2
        && (this.fileInfo.getHints() & 132096) != 0;
  }

  /**
   * Syncs the page radios and fields from the options for non-3D formats. Page choice is disabled
   * for a single-page file, for sub-formats without the multi-page hint bit, and on beans holding
   * both 2D and 3D pages unless the format is type 1.
   */
  protected void updatePageControls()
  {
    if (this.getSelectedFormat().getType() != 3) {
      ConvertOptions2D options = (ConvertOptions2D) this.getOptions();
      PAN_Format format = this.getSelectedSubFormat();
      boolean multiPage = (format.getHints() & 128) != 0;
      int pageCount = this.fileInfo.getPagesNumber();
      // Example: 1 page disables it whatever the hints say; 0 pages (count unknown) or 5 pages
      // follow the hint bit.
      boolean pagesEnabled = pageCount <= 1 && pageCount > 0 ? false : multiPage;
      if (this.getBean().is2dAnd3dPages()
          && this.getSelectedFormat().getType() != 1) {
        pagesEnabled = false;
      }

      if (this.allPagesRadio.isEnabled() != pagesEnabled) {
        this.allPagesRadio.setEnabled(pagesEnabled);
        this.rangeRadio.setEnabled(pagesEnabled);
        this.currentRadio.setEnabled(pagesEnabled);
      }

      // Type 4 always converts all pages (0); otherwise a disabled page choice forces the current
      // page (2).
      if (this.getSelectedFormat().getType() == 4) {
        options.setPages(0);
      } else if (!pagesEnabled && options.getPages() != 2) {
        options.setPages(2);
      }

      if (this.pagesPanel.isEnabled() != pagesEnabled) {
        this.pagesPanel.setEnabled(pagesEnabled);
      }

      // Save-in mode has no current-page radio, so mode 2 becomes all pages.
      if (this.isSaveInMode()
          && options.getPages() == 2) {
        options.setPages(0);
      }

      this.allPagesRadio.setSelected(options.getPages() == 0);
      this.rangeRadio.setSelected(options.getPages() == 1);
      this.currentRadio.setSelected(options.getPages() == 2);
      // All and range both reset the fields to 1 through the page count, or 1 through 1 when the
      // count is 0 or less; current shows currentPage in both fields. Only range mode enables the
      // fields.
      if (options.getPages() != 0 && options.getPages() != 1) {
        if (options.getPages() == 2) {
          this.fromField.setText((new StringBuffer()).append("").append(this.currentPage).toString());
          this.toField.setText((new StringBuffer()).append("").append(this.currentPage).toString());
        }
      } else {
        this.fromField.setText("1");
        pageCount = this.fileInfo.getPagesNumber();
        if (pageCount <= 0) {
          this.toField.setText(this.fromField.getText());
        } else {
          this.toField.setText((new StringBuffer()).append("").append(pageCount).toString());
        }
      }

      boolean rangeSelected = options.getPages() == 1;
      this.toField.setEnabled(rangeSelected);
      this.toLabel.setEnabled(rangeSelected);
      this.fromField.setEnabled(rangeSelected);
      this.fromLabel.setEnabled(rangeSelected);
    }
  }

  /**
   * Stores the page mode and range from the radios. All and range force the extents region and
   * disable display; only current-page mode enables display. Range mode parses the From and To
   * fields with no guard here; commitOptions calls it only after validatePageRange has accepted
   * them.
   */
  protected void updatePageSelection()
  {
    ConvertOptions2D options = (ConvertOptions2D) this.getOptions();
    if (this.allPagesRadio.isSelected()) {
      options.setPages(0);
      options.setFromPage(1);
      options.setToPage(this.fileInfo.getPagesNumber());
      this.displayRadio.setSelected(false);
      this.extentsRadio.setSelected(true);
      this.displayRadio.setEnabled(false);
    } else if (this.rangeRadio.isSelected()) {
      options.setPages(1);
      options.setFromPage(Integer.parseInt(this.fromField.getText()));
      options.setToPage(Integer.parseInt(this.toField.getText()));
      this.displayRadio.setSelected(false);
      this.extentsRadio.setSelected(true);
      this.displayRadio.setEnabled(false);
    } else {
      options.setPages(2);
      options.setFromPage(this.currentPage);
      options.setToPage(this.currentPage);
      this.displayRadio.setEnabled(true);
    }
  }

  /**
   * Negative or non-integer input shows ENTERPOSINT. Otherwise both pages must lie at or below the
   * last page and from must not exceed to; e.g. with 10 pages, 3 to 12 fails and shows the range 1
   * to 10. A page count of 0 or less uses the To value as the last page, so only from <= to is
   * checked.
   */
  protected boolean validatePageRange()
  {
    int pageCount = this.fileInfo.getPagesNumber();

    try {
      int fromPage = Integer.parseInt(this.fromField.getText());
      int toPage = Integer.parseInt(this.toField.getText());
      if (fromPage >= 0 && toPage >= 0) {
        int lastPage = pageCount > 0 ? pageCount : toPage;
        if (fromPage <= lastPage
            && toPage <= lastPage
            && fromPage <= toPage) {
          return true;
        } else {
          this.showFormattedMessage("ENTERRANGEINT",
              new String[] { "1", Integer.toString(lastPage)});
          return false;
        }
      } else {
        this.showMessage("ENTERPOSINT");
        return false;
      }
    } catch (NumberFormatException e) {
      this.showMessage("ENTERPOSINT");
      return false;
    }
  }

  /**
   * Assumes formats is set and formatIndex is within it.
   */
  protected PAN_Format getSelectedFormat()
  {
    return this.formats[this.formatIndex];
  }

  /**
   * Uses the combo index against the selected format's own sub-format list, which
   * updateFormatControls keeps filled from that same list.
   */
  protected PAN_Format getSelectedSubFormat()
  {
    PAN_Format format = this.getSelectedFormat();
    PAN_Format[] subFormats = format.getSubFormats();
    if (subFormats != null && subFormats.length > 0) {
      int selectedIndex = this.subFormatCombo.getSelectedIndex();
      if (selectedIndex >= 0) {
        format = subFormats[selectedIndex];
      }
    }

    return format;
  }

  /**
   * The file info is needed by getOptions, the labels and the page and scale code, so it must be
   * set before setFormats.
   */
  public void setFileInfo(PAN_CtlFileInfo fileInfo)
  {
    this.fileInfo = fileInfo;
  }

  public void setSelectionRange(PAN_CtlRange range)
  {
    this.selectionRange = range;
  }

  public void setDisplayRange(PAN_CtlRange range)
  {
    this.displayRange = range;
  }

  public void setCurrentPage(int page)
  {
    this.currentPage = page;
  }

  /**
   * Triggers a full refresh, so file info, ranges and current page must already be set and
   * buildDialog must have run.
   */
  public void setFormats(PAN_Format[] formats)
  {
    this.formats = formats;
    this.refreshAfterFormats();
  }

  /**
   * Also triggers a full refresh, which reads the selected format, so setFormats has to come
   * first. A null array just clears the list.
   */
  public void setRenditionModules(String[] modules)
  {
    this.renditionModules.removeAllElements();

    for (int i = 0; modules != null
        && i < modules.length; ++i) {
      Messages.debugMsg(20, (new StringBuffer()).append("Adding rendition format :").append(modules[i]).toString());
      this.renditionModules.addElement(modules[i]);
    }

    this.refreshAfterFormats();
  }

  /**
   * False before the output panel has been built.
   */
  public boolean isRendition()
  {
    return this.renditionCheckBox != null ? this.renditionCheckBox.isSelected() : false;
  }

  /**
   * Picks the cached options for the selected format's type, creating and loading them on first
   * use; type 2 is assumed while no valid format is selected, and an unknown type returns null.
   * Once created, each object is reused until setOptions replaces it.
   */
  public ConvertOptions getOptions()
  {
    int type = 2;
    if (this.formats != null
        && this.formatIndex >= 0
        && this.formatIndex < this.formats.length) {
      type = this.formats[this.formatIndex].getType();
    }

    if (type == 1) {
      if (this.rasterOptions == null) {
        this.rasterOptions = new RasterConvertOptions();
        loadRasterOptions(this.rasterOptions, this.getFrame().getProfile());
        this.populateOptions2D(this.rasterOptions);
      }

      return this.rasterOptions;
    } else if (type == 2) {
      if (this.vectorOptions == null) {
        this.vectorOptions = new VectorConvertOptions();
        loadVectorOptions(this.vectorOptions, this.getFrame().getProfile());
        this.populateOptions2D(this.vectorOptions);
      }

      return this.vectorOptions;
    } else if (type == 4) {
      // Type 4 options start from the vector profile values, then get fixed values: 1 step per
      // inch, scale type 1 at 100%, area 0, units 1, and width and height from the absolute size
      // of selectionRange. populateOptions2D runs last and, outside save-in mode, replaces the
      // input range again.
      if (this.sizedVectorOptions == null) {
        this.sizedVectorOptions = new VectorConvertOptions();
        loadVectorOptions(this.sizedVectorOptions, this.getFrame().getProfile());
        this.sizedVectorOptions.setStepsPerInch(1.0D);
        double scalePercent = 100.0D;
        PAN_CtlRange range = this.selectionRange;
        this.sizedVectorOptions.setInputRange(this.displayRange);
        this.sizedVectorOptions.setArea(0);
        this.sizedVectorOptions.setScaleFactor(100);
        this.sizedVectorOptions.setScaleType(1);
        this.sizedVectorOptions.setWidth(Math.abs(range.width()));
        this.sizedVectorOptions.setHeight(Math.abs(range.height()));
        this.sizedVectorOptions.setUnits(1);
        this.populateOptions2D(this.sizedVectorOptions);
      }

      return this.sizedVectorOptions;
    } else if (type == 3) {
      if (this.options3D == null) {
        this.options3D = new ConvertOptions3D();
        this.load3DOptions(this.options3D, this.getFrame().getProfile());
        this.populateOptions3D(this.options3D);
      }

      return this.options3D;
    } else {
      return null;
    }
  }

  /**
   * Fills the parts of freshly loaded 2D options that depend on this dialog: output name, input
   * range, page range and foreground colour. Outside save-in mode the range follows the stored
   * area and pages: display area uses displayRange, current page uses selectionRange, anything
   * else the file's page size.
   */
  private void populateOptions2D(ConvertOptions2D options)
  {
    this.populateBaseOptions(options);
    if (!this.isSaveInMode()) {
      if (options.getArea() == 1) {
        options.setInputRange(this.displayRange);
      } else if (options.getPages() == 2) {
        options.setInputRange(this.selectionRange);
      } else {
        options.setInputRange(this.fileInfo.getPageSize());
      }
    }

    // All pages means 1 through the file's page count; a range is read from the fields and kept
    // unchanged when they do not parse; current uses currentPage at both ends.
    if (options.getPages() == 0) {
      options.setFromPage(1);
      options.setToPage(this.fileInfo.getPagesNumber());
    } else if (options.getPages() == 1) {
      try {
        options.setFromPage(Integer.parseInt(this.fromField.getText()));
        options.setToPage(Integer.parseInt(this.toField.getText()));
      } catch (NumberFormatException e) {
        // keep the previous page range
      }
    } else {
      options.setFromPage(this.currentPage);
      options.setToPage(this.currentPage);
    }

    // On 3D pages a configured colour from the active bean's profile becomes the foreground,
    // converted to the Windows RGB layout by Util.jToWinRGB.
    VueBean bean = this.getFrame().getActiveBean();
    Color color = SMColorsConfiguration.getColor(bean.getProfile(), 1);
    if (bean.is3dPage() && color != null) {
      options.setForeground(Util.jToWinRGB(color));
    }
  }

  /**
   * Same flag handling as write3DOptions, applied when the 3D options are first built; it reads
   * the check box state that load3DOptions has just restored.
   */
  private void populateOptions3D(ConvertOptions3D options)
  {
    this.populateBaseOptions(options);
    int flags = options.getFlags();
    if (this.getBean().getFileInfo().isFromMetafile()) {
      flags |= ConvertOptions3D.CONVERT_FROM_METAFILE;
    } else {
      flags &= ~ConvertOptions3D.CONVERT_FROM_METAFILE;
    }

    if (this.triangulationCheckBox.isSelected()) {
      flags |= ConvertOptions3D.POSITIVE_TRIANGULATION;
    } else {
      flags &= ~ConvertOptions3D.POSITIVE_TRIANGULATION;
    }

    options.setFlags(flags);
  }

  /**
   * IDs of the selector's entities when the selected radio is chosen; an empty array when it is
   * not chosen or nothing is selected.
   */
  private int[] getSelectedEntityIds()
  {
    if (this.selectedRadio.isSelected()) {
      VueEntity[] entities = this.controller3D().getSelector().get();
      int[] ids = new int[entities == null ? 0 : entities.length];

      for (int i = 0; i < ids.length; ++i) {
        ids[i] = entities[i].getID();
      }

      return ids;
    } else {
      return new int[0];
    }
  }

  /**
   * Appends the IDs of the direct children that Vue3DUtil reports visible, boxed as Integer;
   * grandchildren are not visited and a null entity adds nothing.
   */
  private void collectVisibleChildIds(VueEntity entity, Vector ids)
  {
    if (entity != null) {
      VueEntity[] children = entity.getChildren();
      if (children != null) {
        for (int i = 0; i < children.length; ++i) {
          VueEntity child = children[i];
          if (Vue3DUtil.isVisible(child)) {
            ids.addElement(new Integer(child.getID()));
          }
        }
      }
    }
  }

  private Vue3DController controller3D()
  {
    return this.getBean().getController().get3DController();
  }

  /**
   * Outside save-in mode the output name becomes the stored output name, which loadBaseOptions
   * reads from OUTPUTDIR, joined with the input file's base name. Example: input "in/sub/plan.abc"
   * with "out" stored gives "out" joined with "plan.abc"; updateFormatControls later swaps the
   * extension.
   */
  private void populateBaseOptions(ConvertOptions options)
  {
    if (!this.isSaveInMode()) {
      // output goes into the configured directory under the input file's name
      String name = new String(this.fileInfo.getFileName());
      int separatorIndex = name.lastIndexOf("\\");
      if (separatorIndex < 0) {
        separatorIndex = name.lastIndexOf("/");
      }

      // A separator at index 0 leaves the name whole, leading separator included.
      if (separatorIndex > 0) {
        name = name.substring(separatorIndex + 1);
      }

      // File with a null parent keeps only the child, so a missing stored name yields just the
      // base name.
      options.setFileName(new File(options.getFileName(), name).getPath());
    }
  }

  /**
   * Replaces the cached options of the matching type so getOptions returns them instead of loading
   * from the profile; VectorConvertOptions go to the type 2 cache, not the type 4 one, and other
   * classes are ignored.
   */
  public void setOptions(ConvertOptions options)
  {
    if (options instanceof VectorConvertOptions) {
      this.vectorOptions = (VectorConvertOptions) options;
    } else if (options instanceof RasterConvertOptions) {
      this.rasterOptions = (RasterConvertOptions) options;
    } else if (options instanceof ConvertOptions3D) {
      this.options3D = (ConvertOptions3D) options;
    }
  }

  /**
   * Returns false in this class. The behaviour it gates (folder-only browse, hidden current-page
   * choice, page mode 2 turned into 0, no output name built from the input) applies only when an
   * override returns true.
   */
  protected boolean isSaveInMode()
  {
    return false;
  }

  protected String getFileRequiredMessage()
  {
    return this.getBundleString("SPECIFY_FILE");
  }

  /**
   * Each value defaults to what the options already hold, so a missing profile entry leaves it
   * unchanged. OUTPUTDIR is read into the options' file name.
   */
  public static void loadBaseOptions(ConvertOptions options, Profile profile)
  {
    options.setFormat(profile.getString("Output Options", "CONVERTTO", options.getFormat()));
    options.setSubFormatID(profile.getInteger("Output Options", "CONVERTTOSUB", options.getSubFormatID()));
    options.setFileName(profile.getString("Output Options", "OUTPUTDIR", options.getFileName()));
    options.setOverwrite(profile.getInteger("Output Options", "OVERWRITE", options.isOverwrite() ? 1 : 0) == 1);
  }

  /**
   * Reads the 2D keys after the base ones. Units and area are stored as strings and converted
   * through ConvertOptions2D's lookups; the page mode and range use the keys Pages, FromPage and
   * ToPage.
   */
  public static void load2DOptions(ConvertOptions2D options, Profile profile)
  {
    loadBaseOptions(options, profile);
    options.setColorDepth(profile.getInteger("Output Options", "COLORREDUCTION", options.getColorDepth()));
    options.setScaleType(profile.getInteger("Output Options", "SCALING", options.getScaleType()));
    String scaleText = profile.getString("Output Options", "SCALINGFACTOR",
        (new StringBuffer()).append("").append(options.getScaleFactor()).append("%").toString());

    try {
      // Takes the text before the first %, so "150%" gives 150; any failure, including an empty
      // entry, keeps the current factor.
      options.setScaleFactor(Integer.parseInt((new StringTokenizer(scaleText, "%")).nextToken()));
    } catch (Exception e) {
      // keep the current scale factor
    }

    options.setPageSize(profile.getInteger("Output Options", "OUTPUTPAGESIZE", options.getPageSize()));
    options.setUnits(ConvertOptions2D.getUnitInt(profile.getString("Output Options", "UNITS",
        ConvertOptions2D.getUnitString(options.getUnits()))));
    options.setArea(ConvertOptions2D.getAreaInt(profile.getString("Output Options",
        "CONVERTAREA", ConvertOptions2D.getAreaString(options.getArea()))));
    options.setPages(profile.getInteger("Output Options", "Pages", options.getPages()));
    options.setFromPage(profile.getInteger("Output Options", "FromPage", options.getFromPage()));
    options.setToPage(profile.getInteger("Output Options", "ToPage", options.getToPage()));
  }

  /**
   * Default size text is 10.5 and 8.0 formatted with the profile's digit settings and joined with
   * "X"; it is split on "X" into width then height. Steps per inch default to 1016 and the pen
   * table comes from loadPens.
   */
  public static void loadVectorOptions(VectorConvertOptions options, Profile profile)
  {
    load2DOptions(options, profile);
    int integralDigits = ConvertDialog.readIntegralDigitsNumber(profile);
    int digits = readDigitsNumber(profile);
    String sizeText = profile.getString("Output Options", "VECTOROUTSIZE",
        (new StringBuffer()).append(formatNumberWithDigitsAndScale(10.5D, integralDigits, digits)).append("X").append(formatNumberWithDigitsAndScale(8.0D, integralDigits, digits)).toString());

    try {
      StringTokenizer tokenizer = new StringTokenizer(sizeText, "X");
      options.setWidth(Profile.parseDouble(tokenizer.nextToken()));
      options.setHeight(Profile.parseDouble(tokenizer.nextToken()));
    } catch (Exception e) {
      // keep the current size
    }

    options.setStepsPerInch(profile.getDouble("Output Options", "VECSTEPSPERINCH", 1016.0D));
    options.setPens(loadPens(profile));
  }

  /**
   * Always returns 256 pens. Each of 32 profile entries, keyed "PENS0-7", "PENS8-15" up to
   * "PENS248-255", holds eight pens, each taken as a token split on "["; a missing or unparsable
   * token gives new Pen(index) for that slot.
   */
  public static Pen[] loadPens(Profile profile)
  {
    Pen[] pens = new Pen[256];

    // pens are stored eight to an entry
    for (int first = 0; first < 256; first += 8) {
      String entry = profile.getString("Pen Mapping", (new StringBuffer()).append("PENS").append(first).append("-").append(first + 7).toString(), "");
      StringTokenizer tokenizer = new StringTokenizer(entry, "[");

      for (int i = 0; i < 8; ++i) {
        try {
          pens[first + i] = Pen.parsePen(tokenizer.nextToken());
        } catch (Exception e) {
          pens[first + i] = new Pen(first + i);
        }
      }
    }

    return pens;
  }

  /**
   * Same pattern as loadVectorOptions, with a 640 X 480 default size and 200 as the default for
   * the RASTERDPI key.
   */
  public static void loadRasterOptions(RasterConvertOptions options, Profile profile)
  {
    load2DOptions(options, profile);
    int integralDigits = ConvertDialog.readIntegralDigitsNumber(profile);
    int digits = readDigitsNumber(profile);
    String sizeText = profile.getString("Output Options", "RASTEROUTSIZE",
        (new StringBuffer()).append(formatNumberWithDigitsAndScale(640.0D, integralDigits, digits)).append("X").append(formatNumberWithDigitsAndScale(480.0D, integralDigits, digits)).toString());

    try {
      StringTokenizer tokenizer = new StringTokenizer(sizeText, "X");
      options.setWidth(Profile.parseDouble(tokenizer.nextToken()));
      options.setHeight(Profile.parseDouble(tokenizer.nextToken()));
    } catch (Exception e) {
      // keep the current size
    }

    options.setStepsPerInch(profile.getDouble("Output Options", "RASTERDPI", 200.0D));
  }

  /**
   * Not static, because the triangulation box and region radios carry the stored 3D choices.
   * CONVERT_SELECTED is dropped when nothing is selected, so extents is chosen instead.
   */
  private void load3DOptions(ConvertOptions3D options, Profile profile)
  {
    loadBaseOptions(options, profile);
    boolean triangulate = profile.getBoolean("Output Options", "POSITIVE_TRIANGULATION", false);
    this.triangulationCheckBox.setSelected(triangulate);
    boolean convertSelected = profile.getBoolean("Output Options", "CONVERT_SELECTED", false);
    if (this.controller3D().getSelector().get() == null) {
      convertSelected = false;
    }

    this.selectedRadio.setSelected(convertSelected);
    this.extentsRadio.setSelected(!convertSelected);
  }

  /**
   * Writes OUTPUTDIR from getOutputDir(), the counterpart to loadBaseOptions reading it into the
   * file name; OVERWRITE is stored as "1" or "0".
   */
  public static void saveBaseOptions(ConvertOptions options, Profile profile)
  {
    WIN_INIENTRY[] entries = new WIN_INIENTRY[4];
    entries[0] = new WIN_INIENTRY("Output Options", "CONVERTTO", options.getFormat());
    entries[1] = new WIN_INIENTRY("Output Options", "CONVERTTOSUB", (new StringBuffer()).append("").append(options.getSubFormatID()).toString());
    entries[2] = new WIN_INIENTRY("Output Options", "OUTPUTDIR", options.getOutputDir());
    entries[3] = new WIN_INIENTRY("Output Options", "OVERWRITE", options.isOverwrite() ? "1" : "0");
    profile.add(entries);
  }

  /**
   * Uses the same keys and string forms that load2DOptions reads, including the "%" after the
   * scale factor and the string forms of units and area.
   */
  public static void save2DOptions(ConvertOptions2D options, Profile profile)
  {
    saveBaseOptions(options, profile);
    WIN_INIENTRY[] entries = new WIN_INIENTRY[9];
    entries[0] = new WIN_INIENTRY("Output Options", "COLORREDUCTION", (new StringBuffer()).append("").append(options.getColorDepth()).toString());
    entries[1] = new WIN_INIENTRY("Output Options", "SCALING", (new StringBuffer()).append("").append(options.getScaleType()).toString());
    entries[2] = new WIN_INIENTRY("Output Options", "SCALINGFACTOR", (new StringBuffer()).append("").append(options.getScaleFactor()).append("%").toString());
    entries[3] = new WIN_INIENTRY("Output Options", "OUTPUTPAGESIZE", (new StringBuffer()).append("").append(options.getPageSize()).toString());
    entries[4] = new WIN_INIENTRY("Output Options", "UNITS", ConvertOptions2D.getUnitString(options.getUnits()));
    entries[5] = new WIN_INIENTRY("Output Options", "CONVERTAREA", ConvertOptions2D.getAreaString(options.getArea()));
    entries[6] = new WIN_INIENTRY("Output Options", "Pages", (new StringBuffer()).append("").append(options.getPages()).toString());
    entries[7] = new WIN_INIENTRY("Output Options", "FromPage", (new StringBuffer()).append("").append(options.getFromPage()).toString());
    entries[8] = new WIN_INIENTRY("Output Options", "ToPage", (new StringBuffer()).append("").append(options.getToPage()).toString());
    profile.add(entries);
  }

  /**
   * Size is written as width "X" height through Profile.formatDouble, the form loadVectorOptions
   * splits; the pen table follows as 32 entries from penEntries.
   */
  private void saveVectorOptions(VectorConvertOptions options, Profile profile)
  {
    save2DOptions(options, profile);
    WIN_INIENTRY[] entries = new WIN_INIENTRY[2];
    String sizeText = (new StringBuffer()).append(Profile.formatDouble(options.getWidth())).append("X").append(Profile.formatDouble(options.getHeight())).toString();
    entries[0] = new WIN_INIENTRY("Output Options", "VECTOROUTSIZE", sizeText);
    entries[1] = new WIN_INIENTRY("Output Options", "VECSTEPSPERINCH", Profile.formatDouble(options.getStepsPerInch()));
    profile.add(entries);
    profile.add(penEntries((Pen[]) options.getPens()));
  }

  /**
   * Inverse of loadPens: 32 entries of eight pens, each pen appended through its string form.
   * Returns null for a null table and reads indexes 0 to 255, so a shorter array fails.
   */
  public static WIN_INIENTRY[] penEntries(Pen[] pens)
  {
    if (pens == null) {
      return null;
    } else {
      WIN_INIENTRY[] entries = new WIN_INIENTRY[32];

      for (int first = 0; first < 256; first += 8) {
        String key = (new StringBuffer()).append("PENS").append(first).append("-").append(first + 7).toString();
        String value = "";

        for (int i = 0; i < 8; ++i) {
          value = (new StringBuffer()).append(value).append(pens[first + i]).toString();
        }

        entries[first / 8] = new WIN_INIENTRY("Pen Mapping", key, value);
      }

      return entries;
    }
  }

  /**
   * Writes the raster size and RASTERDPI in the forms loadRasterOptions reads.
   */
  public static void saveRasterOptions(RasterConvertOptions options, Profile profile)
  {
    save2DOptions(options, profile);
    WIN_INIENTRY[] entries = new WIN_INIENTRY[2];
    String sizeText = (new StringBuffer()).append(Profile.formatDouble(options.getWidth())).append("X").append(Profile.formatDouble(options.getHeight())).toString();
    entries[0] = new WIN_INIENTRY("Output Options", "RASTEROUTSIZE", sizeText);
    entries[1] = new WIN_INIENTRY("Output Options", "RASTERDPI", Profile.formatDouble(options.getStepsPerInch()));
    profile.add(entries);
  }

  /**
   * CONVERT_SELECTED comes from the radio rather than from the options, matching how load3DOptions
   * restores it onto the radio.
   */
  private void save3DOptions(ConvertOptions3D options, Profile profile)
  {
    saveBaseOptions(options, profile);
    profile.addBoolean("Output Options", "POSITIVE_TRIANGULATION", (options.getFlags() & ConvertOptions3D.POSITIVE_TRIANGULATION) != 0);
    profile.addBoolean("Output Options", "CONVERT_SELECTED", this.selectedRadio.isSelected());
  }
}
