/*
 * Builds a "3D" options property page whose controls mirror an SMConfiguration. initialize creates
 * every control and lays them out in two stacked columns. setConfiguration copies the
 * configuration's values into the controls, and updateProperties writes them back through
 * applyToConfiguration. Most combo boxes store their selected index directly, but mesh resolution
 * and decimal digits differ by one between combo index and stored value. The color profile is a
 * separate object that the color options dialog edits and that is written back with the rest,
 * while validateProperties checks only the tree expand level, which must be an integer from 1 to
 * 20.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.common.SMColorsConfiguration;
import com.melsanor.common.SMConfiguration;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CSlider;
import com.melsanor.gui.CTextComponent;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.gui.StackLayout;
import com.melsanor.smaction.dialogs.units.AngleUnits;
import com.melsanor.smaction.dialogs.units.UnitComboController;
import com.melsanor.smaction.dialogs.units.event.UnitBroadcaster;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.Units;
import com.melsanor.vueaction.dialogs.PropertyPage;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

public class SMOptions extends com.melsanor.vueaction.dialogs.PropertyPage implements ActionListener
{
  /**
   * Upper bound of the decimal digits combo, which is filled with the items "1" through "18".
   */
  private static final int MAX_DIGITS = 18;

  /**
   * These values equal the item indexes of highlightCombo, which applyToConfiguration passes to
   * setSelHighlight unchanged.
   */
  public static final int HIGHLIGHT_BBOX = 0;
  public static final int HIGHLIGHT_ENTCOLOR = 1;

  public static final String[] HIGHLIGHT_NAMES =
  {"BBOX","ENTCOLOR" };

  /**
   * These are combo indexes; the configuration stores index + 1, so MESH_RES_HIGH (2) is stored as
   * 3 and a stored 4 selects MESH_RES_VERYHIGH.
   */
  public static final int MESH_RES_LOW = 0;
  public static final int MESH_RES_MEDIUM = 1;
  public static final int MESH_RES_HIGH = 2;
  public static final int MESH_RES_VERYHIGH = 3;

  public static final String[] MESH_RES_NAMES =
  {"LOW","MEDIUM","HIGH","VERYHIGH" };

  public static final String[] PMI_STYLE_NAMES =
  {"NATIVESETTINGS","3D","FLATTOSCREEN" };

  public static final String[] INITIAL_VISIBILITY_NAMES =
  {"DEFAULTVISIBILITY","ALLVISIBLE","ALLINVISIBLE" };

  private UnitComboController unitsController;
  private CComboBox unitsComboBox;
  private CComboBox dynRenderingCombo;
  private CComboBox highlightCombo;
  private CComboBox meshResCombo;
  private CComboBox pmiStyleCombo;
  private CComboBox digitsCombo;
  private CComboBox visibilityCombo;
  private CButton colorOptionsButton;
  private CButton pmiFilterButton;
  private CCheckBox smoothShadingCheck;
  private CCheckBox backFaceCheck;
  private CCheckBox lineStyleCheck;
  private com.melsanor.gui.CCheckBox preciseHiddenLineCheck;
  private CCheckBox axesCheck;
  private CCheckBox triStripCheck;
  private com.melsanor.gui.CCheckBox unusedCheck;
  private CCheckBox loadManagerCheck;
  private CCheckBox manipAlignCheck;
  private CTextField expandLevelField;
  private SMConfiguration configuration;
  private SMColorsConfiguration colorsConfiguration;
  private CSlider frameRateSlider;
  private CLabel lowLabel;
  private CLabel highLabel;

  // Dynamic rendering modes; the values match the indexes of DYN_RENDERING_NAMES
  public static final int DYN_CURRENT_MODE = 0;
  public static final int DYN_FLAT_SHADING = 1;
  public static final int DYN_WIRE_POLYGONS = 2;
  public static final int DYN_WIRE_FRAME = 3;
  public static final int DYN_POINTS = 4;
  public static final int DYN_BOUNDING_BOX = 6;
  public static final int DYN_FAST_FRAME = 5;

  /**
   * Resource keys resolved through getString in fillComboBox; their order fixes the combo indexes,
   * so index 5 is "DM_FAST_FRAME" (DYN_FAST_FRAME) and index 6 is "DM_BOUNDING_BOX"
   * (DYN_BOUNDING_BOX).
   */
  public static final String[] DYN_RENDERING_NAMES =
  {
    "CURRENT_MODE", "FLAT_SHADING", 
    "WIRE_POLYGONS", "DM_WIRE_FRAME",  "DM_POINTS", "DM_FAST_FRAME", "DM_BOUNDING_BOX"
  };

  /**
   * Constructor for main property page
   * @param dialog  Dialog
   */
  public SMOptions(VueBasicDialog dialog)
  {
    super(dialog);
    initialize();
  }
  
  /**
   * Every control is created before any createXxxPanel call, because those builders read the
   * fields and add them to panels.
   */
  protected void initialize()
  {
    dynRenderingCombo = GUIFactory.createComboBox();
    fillComboBox(dynRenderingCombo, DYN_RENDERING_NAMES);
    highlightCombo = GUIFactory.createComboBox();
    fillComboBox(highlightCombo, HIGHLIGHT_NAMES);
    meshResCombo = GUIFactory.createComboBox();
    fillComboBox(meshResCombo, MESH_RES_NAMES);
    pmiStyleCombo = GUIFactory.createComboBox();
    fillComboBox(pmiStyleCombo, PMI_STYLE_NAMES);
    visibilityCombo = GUIFactory.createComboBox();
    fillComboBox(visibilityCombo, INITIAL_VISIBILITY_NAMES);

    // unitsComboBox is filled and managed by the UnitComboController built from the list that
    // Units.getList returns.
    int[] list = Units.getList(AngleUnits.DEFAULT_UNITS, 1);
    unitsComboBox = GUIFactory.createComboBox();
    unitsController = new UnitComboController(unitsComboBox, 1, list, new UnitBroadcaster(), 16);

    digitsCombo = GUIFactory.createComboBox();
    // i is incremented inside the condition, so the body sees 1 to 18 and the item at combo index
    // k reads k + 1.
    for (int i = 0; i++ < MAX_DIGITS; )
    {
      digitsCombo.addItem(new Integer(i).toString());
    }

    pmiFilterButton = getButton("PMI_FILTERING_");
    colorOptionsButton = getButton("COLOR_OPTIONS_");
    smoothShadingCheck = getCheckBox("SMOUTH_SHADING");
    backFaceCheck = getCheckBox("BACK_FACE_RMOVAL");
    lineStyleCheck = getCheckBox("LINESTYLE");
    preciseHiddenLineCheck = getCheckBox("PRECISE_HIDDEN_LINE");
    axesCheck = getCheckBox("SHOW_GLOBAL_AXES");
    triStripCheck = getCheckBox("TRISTRIP");
    unusedCheck = GUIFactory.createCheckBox();
    loadManagerCheck = getCheckBox("LOAD_MANAGER");
    // These listeners route events to actionPerformed.
    loadManagerCheck.addActionListener(this);
    manipAlignCheck = getCheckBox("MANIPALIGNWITHUCS");
    manipAlignCheck.addActionListener(this);

    // The field shows "3" only until setConfiguration replaces it with the stored level.
    expandLevelField = GUIFactory.createTextField(Integer.toString(3));
    expandLevelField.setColumns(8);
    lowLabel = getLabel("LOW");
    highLabel = getLabel("HIGH");
    frameRateSlider = GUIFactory.createSlider();
    // The 0 to 10 range bounds the value later written by setPreferredFrameRate.
    frameRateSlider.setIntRange(0, 10);
    frameRateSlider.setPreferredSize(new Dimension(160, 20));
    // Two columns: p12 (display and frame rate) on the left and p2345 on the right.
    getPanel().setLayout(new StackLayout(2));

    CPanel p1 = createDisplayPanel();
    CPanel p11 = createFrameRatePanel();
    CPanel p12 = GUIFactory.createPanel(new StackLayout(1, 0, 10, 10));
    p12.setBorder(null);
    p12.add(p1);
    p12.add(p11);

    CPanel p2 = createMeasurePanel();
    CPanel p3 = createModelPanel();
    CPanel p4 = createManipulatorPanel();
    CPanel p5 = createModelTreePanel();
    CPanel p6 = GUIFactory.createPanel(new StackLayout(1, 5, 10, 10));
    p6.setBorder( GUIFactory.createEmptyBorder(new Insets(5, 0, 10, 0) ));
    p6.add(pmiFilterButton);
    pmiFilterButton.addActionListener(this);
    p6.add(colorOptionsButton);
    colorOptionsButton.addActionListener(this);
    // Right column order from top: measure, model tree, manipulator, model, then the two option
    // buttons.
    CPanel p2345 = GUIFactory.createPanel(new StackLayout(1, 0, 10, 10));
    p2345.setBorder(null);
    p2345.add(p2);
    p2345.add(p5);
    p2345.add(p4);
    p2345.add(p3);
    p2345.add(p6);
    getPanel().add(p12);
    getPanel().add(p2345);
  }

  /**
   * The checkboxes come first, then each label is followed by the combo it describes.
   */
  protected CPanel createDisplayPanel()
  {
    CPanel panel = GUIFactory.createPanel(new StackLayout(1, 5, 5, 5));
    panel.setBorder(GUIFactory.createTitledBorder(getString("DISPLAY")));
    panel.add(smoothShadingCheck);
    panel.add(backFaceCheck);
    panel.add(axesCheck);
    panel.add(triStripCheck);
    CLabel l5 = getLabel("DYN_RENDERING");
    panel.add(l5);
    panel.add(dynRenderingCombo);
    l5 = getLabel("HIGHLIGHT_SELCTION");
    panel.add(l5);
    panel.add(highlightCombo);
    l5 = getLabel("DEF_MESH_RES");
    panel.add(l5);
    panel.add(meshResCombo);
    l5 = getLabel("PMI_TEXT_RENDERING_STYLE_");
    panel.add(l5);
    panel.add(pmiStyleCombo);
    return panel;
  }

  protected CPanel createFrameRatePanel()
  {
    CPanel panel = GUIFactory.createPanel(new BorderLayout());
    panel.setBorder(GUIFactory.createTitledBorder(getString("FRAME_RATE")));
    CPanel p = GUIFactory.createPanel(new BorderLayout());
    p.setBorder(null);
    p.add(lowLabel, BorderLayout.WEST);
    p.add(highLabel, BorderLayout.EAST);
    panel.add(p, BorderLayout.NORTH);
    panel.add(frameRateSlider, BorderLayout.CENTER);
    return panel;
  }

  protected CPanel createMeasurePanel()
  {
    CPanel panel = GUIFactory.createPanel(new StackLayout(2, 0, 10,
      10));
    panel.setBorder(GUIFactory.createTitledBorder(getString("MEASURE")));
    CLabel l8 = getLabel("DEF_UNITS");
    panel.add(getLabel("DECIMAL_DIGITS"));
    panel.add(digitsCombo);
    panel.add(l8);
    panel.add(unitsComboBox);
    return panel;
  }

  protected CPanel createModelPanel()
  {
    CPanel panel = GUIFactory.createPanel(new StackLayout(1, 0, 5, 5));
    panel.setBorder(GUIFactory.createTitledBorder(getString("MODEL")));
    panel.add(loadManagerCheck);
    CLabel l7 = getLabel("INITIALVISIBILITY");
    panel.add(l7);
    panel.add(visibilityCombo);
    return panel;
  }

  protected CPanel createModelTreePanel()
  {
    CPanel panel = GUIFactory.createPanel(new StackLayout(2, 0, 10,
      10));
    panel.setBorder(GUIFactory.createTitledBorder(getString("MODELTREE")));
    CLabel l8 = getLabel("TREELEVEL");
    panel.add(l8);
    panel.add(expandLevelField);
    return panel;
  }

  protected CPanel createManipulatorPanel()
  {
    CPanel panel = GUIFactory.createPanel(new StackLayout(1, 0, 5, 5));
    panel.setBorder(GUIFactory.createTitledBorder(getString("MANIPULATOR")));
    panel.add(manipAlignCheck);
    return panel;
  }

  /**
   * Controls are disabled only when readOnly is true; passing false leaves their enabled state as
   * it is, and the slider and both buttons are not touched.
   */
  public void setReadOnly(boolean readOnly)
  {
    if (readOnly)
    {
      unitsComboBox.setEnabled(false);
      dynRenderingCombo.setEnabled(false);
      highlightCombo.setEnabled(false);
      meshResCombo.setEnabled(false);
      pmiStyleCombo.setEnabled(false);
      digitsCombo.setEnabled(false);
      visibilityCombo.setEnabled(false);
      smoothShadingCheck.setEnabled(false);
      backFaceCheck.setEnabled(false);
      lineStyleCheck.setEnabled(false);
      preciseHiddenLineCheck.setEnabled(false);
      axesCheck.setEnabled(false);
      triStripCheck.setEnabled(false);
      unusedCheck.setEnabled(false);
      loadManagerCheck.setEnabled(false);
      manipAlignCheck.setEnabled(false);
      expandLevelField.setEnabled(false);
    }
  }

  public SMColorsConfiguration getColorsConfiguration()
  {
    return colorsConfiguration;
  }
  private void setColorsConfiguration(SMColorsConfiguration config)
  {
    colorsConfiguration = config;
  }

  /**
   * Does nothing if setConfiguration has not supplied a configuration. Dynamic rendering,
   * highlight, visibility and PMI style are stored as raw combo indexes.
   */
  void applyToConfiguration()
  {
    if (configuration == null)
    {
      return;
    }
    configuration.setSmoothShading(smoothShadingCheck.isSelected());
    configuration.setBackFaceRemoval(backFaceCheck.isSelected());
    configuration.setAxesShow(axesCheck.isSelected());
    configuration.enableTriStrip(triStripCheck.isSelected());
    configuration.setDynRendering(dynRenderingCombo.getSelectedIndex());
    configuration.setSelHighlight(highlightCombo.getSelectedIndex());
    // Index offsets: meshResCombo index 0 (LOW) is stored as 1, and digitsCombo index 2 (item "3")
    // is stored as 3.
    configuration.setDefMeshRes(meshResCombo.getSelectedIndex() + 1);
    configuration.setDigitNumber(digitsCombo.getSelectedIndex() + 1);
    configuration.setColorProfile(getColorsConfiguration());
    configuration.setDynamicLoadManager(loadManagerCheck.isSelected());
    configuration.setManipulatorAlignedWithCurUCS(manipAlignCheck.isSelected());
    // If the text is not an integer, the exception is dropped and the stored expand level keeps
    // its previous value; validateProperties is what rejects such text.
    try
    {
      configuration.setExpandTreeLevel(
        Integer.valueOf(expandLevelField.getText()).intValue());
    }

    catch (Exception e)
    {}

    configuration.setInitialVisibility(visibilityCombo.getSelectedIndex());
    configuration.setPreferredFrameRate(frameRateSlider.getIntValue());
    configuration.setPmiRenderingStyle( pmiStyleCombo.getSelectedIndex() );
  }

  public SMConfiguration getConfiguration()
  {
    return configuration;
  }

  /**
   * config is dereferenced at once, so it must not be null; the steps below are the reverse of
   * applyToConfiguration.
   */
  public void setConfiguration(SMConfiguration config)
  {
    configuration = config;
    smoothShadingCheck.setSelected(configuration.isSmoothShading());
    backFaceCheck.setSelected(configuration.isBackFaceRemoval());
    axesCheck.setSelected(configuration.isAxesShow());
    triStripCheck.setSelected(configuration.isTriStripEnabled());
    dynRenderingCombo.setSelectedIndex(configuration.getDynRendering());
    highlightCombo.setSelectedIndex(configuration.getSelHighlight());

    int meshRes = configuration.getDefMeshRes();
    try
    {
      // A stored resolution of 4 selects index 3. If setSelectedIndex throws, the error goes to
      // Messages.error and the remaining fields still load.
      meshResCombo.setSelectedIndex(meshRes - 1);
    }

    catch (Exception e)
    {
      Messages.error("Wrong mesh resolutuion ... "+e);
    }

    digitsCombo.setSelectedIndex(configuration.getDigitNumber() - 1);
    // The page keeps the object returned by duplicate(); the color dialog edits that object and
    // applyToConfiguration hands it back through setColorProfile.
    setColorsConfiguration( configuration.getColorProfile().
      duplicate() );

    boolean align = configuration.isManipulatorAlignedwithCurUCS();
    manipAlignCheck.setSelected(align);

    int expandLevel = configuration.getExpandTreeLevel();
    expandLevelField.setText(new Integer(expandLevel).toString());

    boolean load = configuration.isDynamicLoadManager();
    loadManagerCheck.setSelected(load);
    visibilityCombo.setSelectedIndex(configuration.getInitialVisibility());
    frameRateSlider.setIntValue(configuration.getPreferredFrameRate());
    pmiStyleCombo.setSelectedIndex( configuration.getPmiRenderingStyle() );
  }

  public void selectNotify()
  {
  }

  public void updateProperties()
  {
    applyToConfiguration();
  }

  /**
   * Accepts only an integer from 1 to 20; for "25" or "abc" it shows the ENTERRANGEINT warning
   * with arguments 1 and 20, focuses the field and returns false.
   */
  public boolean validateProperties()
  {
    boolean invalid = false;
    try
    {
      int i = Integer.valueOf(expandLevelField.getText()).intValue();
      if (i >= 1 && i <= 20)
      {
        return true;
      }
      invalid = true;
    }
    catch (NumberFormatException e)
    {
      invalid = true;
    }
    if (invalid)
    {
      String[] args = new String[]{"1", "20"};
      showValidationError("ENTERRANGEINT", args, expandLevelField);
      return false;
    }
    return false;
  }

  /**
   * A null key shows nothing. Otherwise the message text is looked up, placeholders are filled by
   * MessageFormat when args is given, and a warning dialog titled with the frame string is shown
   * over the owner component before the offending field is focused and selected.
   */
  private void showValidationError(String key, Object[] args, CTextComponent field)
  {
    if (key != null)
    {
      String errorMsg = getString(key);
      if (args != null)
      {
        errorMsg = (new MessageFormat(errorMsg)).format(args);
      }
      GUIFactory.createOptionPane().showMessageDialog(getDialog().getOwnerComponent(),
        errorMsg, Resources.loadFrameString("JVUE_SHORTNAME"), JOptionPane.WARNING_MESSAGE);
      if (field != null)
      {
        field.requestFocus();
        field.selectAll();
      }

    }
  }

  public void setProperties(Object properties)
  {
  }

  public String getTitle()
  {
    return "3D";
  }

  /**
   * The color dialog receives the same object that applyToConfiguration later writes back, so its
   * edits reach the configuration on the next update. A load manager event triggers no action.
   */
  public void actionPerformed(ActionEvent e)
  {
    Object src = e.getSource();
    if (src == colorOptionsButton)
    {
      ( new SMVueColorOptionDialog(getDialog().getFrame(), getColorsConfiguration()) ).show();
    }
    else if (src == loadManagerCheck)
    {
    }
    else if (src == pmiFilterButton)
    {
      ( new SMVuePMIFilterDialog(getDialog().getFrame()) ).show();
    }
  }

  /**
   * If a lookup throws, that name adds no item and every later item moves up one index.
   */
  private void fillComboBox(CComboBox cb, String[] names)
  {
    for (int i = 0; i < names.length; i++)
    {
      try
      {
        cb.addItem(getString(names[i] ));
      }

      catch (Throwable t)
      {}

    }
  }

  /**
   * Tries three locations in turn and stops at the first icon found: a path cut at the last '/' of
   * the class name, the package path plus "images/", then "3d/" plus the name. If none loads, a
   * debug message is logged and the button keeps its icon.
   */
  protected void setButtonIcon(CButton button, String iconName)
  {
    String name = getString(iconName );
    CIcon icon = null;
    int pos = getClass().getName().lastIndexOf('/');
    String base = null;
    if (pos != -1)
    {
      base = getClass().getName().substring(0, pos) + "/";
    }

    if (base != null)
    {
      icon = IconCache.loadIcon("URL:" + base + name);
    }

    if (icon == null)
    {
      StringTokenizer tokenizer = new StringTokenizer(getClass().getName(),".");
      int count = tokenizer.countTokens();
      // With no cut point, the path starts at "/"; otherwise the earlier base is reused with a
      // "URL:" prefix.
      base = (base == null) ? "/" : ("URL:" + base);
      // Runs count-1 times, dropping the class name itself. For example,
      // com.melsanor.smaction.dialogs.SMOptions (5 tokens) gives
      // "/com/melsanor/smaction/dialogs/images/" + name.
      for (int i = 1; i++ < count; )
      {
        base = base + tokenizer.nextToken() + "/";
      }
      icon = IconCache.loadIcon(base + "images/" + name);
    }

    if (icon == null)
    {
      icon = IconCache.loadIcon("3d/" + name);
    }

    if (icon == null)
    {
      Messages.debugMsg("icon not found from download path");
    }

    else
    {
      button.setIcon(icon);
    }

  }

  /**
   * The dialog creates the control from the resource key; getCheckBox and getLabel work the same
   * way.
   */
  private CButton getButton(String key)
  {
    return getDialog().createButton(key);
  }

  private CCheckBox getCheckBox(String key)
  {
    return getDialog().createCheckBox(key);
  }

  private CLabel getLabel(String key)
  {
    return getDialog().createLabel(key);
  }
}
