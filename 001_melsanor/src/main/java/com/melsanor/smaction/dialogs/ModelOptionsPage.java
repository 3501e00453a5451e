/*
 * Edits the 3D model settings held in the configuration's SMConfiguration: dynamic load manager,
 * default mesh resolution, initial visibility and PMI text visibility with its threshold. The
 * constructor creates the controls. setConfiguration copies stored values into them and keeps the
 * Configuration, and getPage lays them out once. validateProperties checks the threshold text, and
 * updateProperties writes the controls back. setConfiguration must run before updateProperties,
 * because the write-back reads the kept Configuration. The PMI checkbox is stored inverted: a
 * checked box means PMI initial visibility is false.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.common.Configuration;
import com.melsanor.common.SMConfiguration;
import com.melsanor.dialogs.AbstractDialogBase;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CSlider;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Resources;
import com.melsanor.vueaction.dialogs.AbstractConfigPage;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/**
 * A dialog page for the 3D model configuration.
 */
public class ModelOptionsPage extends AbstractConfigPage implements ActionListener {

  /**
   * Slider positions 0 to 3; position n is stored as mesh resolution n + 1, so the slider covers
   * resolutions 1 to 4.
   */
  public static final int MESH_RES_LEVEL_0 = 0;
  public static final int MESH_RES_LEVEL_1 = 1;
  public static final int MESH_RES_LEVEL_2 = 2;
  public static final int MESH_RES_LEVEL_3 = 3;

  private CCheckBox loadManagerBox;
  private CSlider meshResSlider;
  private CLabel lowLabel;
  private CLabel highLabel;

  private CRadioButton defaultVisibilityRadio;
  private CRadioButton allVisibleRadio;
  private CRadioButton allInvisibleRadio;

  private CCheckBox pmiVisibilityBox;
  private CLabel pmiThresholdLabel;
  private CTextField pmiThresholdField;

  /**
   * Set by setConfiguration and read by applyConfiguration; calling updateProperties before
   * setConfiguration dereferences null.
   */
  private Configuration configuration = null;
  /**
   * Built on the first getPage call and returned unchanged afterwards, so the form over these
   * shared controls is assembled only once.
   */
  private Component cachedPage = null;

  public ModelOptionsPage(VueBasicDialog dialog) {
    super(dialog);
    initControls();
  }

  protected void initControls() {
    VueBasicDialog dialog = getDialog();
    loadManagerBox = dialog.createCheckBox("LOAD_MANAGER");
    // The shared group keeps the three radio buttons mutually exclusive; setConfiguration always
    // selects exactly one of them.
    CButtonGroup group = GUIFactory.createButtonGroup();
    defaultVisibilityRadio = dialog.addRadioButton("DEFAULTVISIBILITY", group, null);
    allVisibleRadio = dialog.addRadioButton("ALLVISIBLE", group, null);
    allInvisibleRadio = dialog.addRadioButton("ALLINVISIBLE", group, null);
    meshResSlider = GUIFactory.createSlider();
    // Combined with tick spacing 1 and snapping, the slider can only rest on the integers 0, 1, 2
    // and 3.
    meshResSlider.setIntRange(MESH_RES_LEVEL_0, MESH_RES_LEVEL_3);
    meshResSlider.setMajorTickSpacing(1);
    meshResSlider.setPaintTicks(true);
    meshResSlider.setSnapToTicks(true);
    lowLabel = dialog.createLabel("LOW");
    highLabel = dialog.createLabel("HIGH");

    pmiVisibilityBox = dialog.createCheckBox("PMI_VIS_TEXT");
    // actionPerformed enables the threshold field only while this box is checked.
    pmiVisibilityBox.addActionListener(this);
    pmiThresholdLabel = dialog.createLabel("PMI_THRESHOLD");
    // Placeholder threshold of 200 shown until setConfiguration replaces it with the stored value.
    pmiThresholdField = GUIFactory.createTextField(Integer.toString(200));
    pmiThresholdField.setColumns(8);
  }

  @Override
  public Component getPage() {
    if (cachedPage != null) { return cachedPage; }
    String columns = "6dlu, default:grow, 10dlu, default:grow";
    FormLayout layout = new FormLayout(columns);
    DefaultFormBuilder builder = new DefaultFormBuilder(layout);

    // The offset skips the 6dlu indent column, so appended rows start one column in while
    // separators span the full width.
    builder.setLeadingColumnOffset(1);
    builder.setDefaultDialogBorder();
    builder.appendSeparator(getString("LOADING"));
    builder.nextLine();
    builder.append((Component) loadManagerBox);
    builder.nextLine();
    builder.appendSeparator(getString("DYNAMIC_LOAD_MESH_RES"));
    builder.nextLine();
    builder.append((Component) createSliderPanel());
    builder.nextLine();
    builder.appendSeparator(getString("INITIAL_VISIBILITY"));    
    builder.append((Component) defaultVisibilityRadio);
    builder.nextLine();
    builder.append((Component) allVisibleRadio);
    builder.nextLine();
    builder.append((Component) allInvisibleRadio);
    builder.nextLine();
    
    builder.appendSeparator(getString("PMI_INITIAL_VISIBILITY"));
    builder.append((Component) pmiVisibilityBox);
    builder.nextLine();
    
    
    // The 16-pixel left inset indents the threshold label and field under the PMI checkbox.
    CPanel panel = GUIFactory.createPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
    panel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 16, 0, 0)));
    panel.add((Component) pmiThresholdLabel);
    panel.add((Component) pmiThresholdField);
    builder.append((Component) panel);

    cachedPage =  builder.getPanel();
    return cachedPage;      
  }

  private CPanel createSliderPanel() {
    CPanel panel = GUIFactory.createPanel(new BorderLayout(5, 5));
    getDialog();
    panel.setBorder(GUIFactory.createEmptyBorder(AbstractDialogBase.EMPTY_INSETS));
    panel.add((Component) lowLabel, BorderLayout.WEST);
    panel.add((Component) highLabel, BorderLayout.EAST);
    panel.add((Component) meshResSlider, BorderLayout.CENTER);
    return panel;
  }

  @Override
  public void actionPerformed(ActionEvent event) {
    // Only the PMI checkbox is registered, so other sources are ignored.
    if (event.getSource() == pmiVisibilityBox) {
      pmiThresholdField.setEnabled(pmiVisibilityBox.isSelected());
    }
  }

  @Override
  public void setReadOnly(boolean readOnly) {
    // Passing false changes nothing; controls already disabled stay disabled.
    if (readOnly) {
      loadManagerBox.setEnabled(false);
      meshResSlider.setEnabled(false);
      defaultVisibilityRadio.setEnabled(false);
      allVisibleRadio.setEnabled(false);
      allInvisibleRadio.setEnabled(false);
      pmiVisibilityBox.setEnabled(false);
      pmiThresholdField.setEnabled(false);        
    }
  }

  private void applyConfiguration() {
    SMConfiguration smConfiguration = configuration.getSMConfiguration();
    smConfiguration.setDynamicLoadManager(loadManagerBox.isSelected());
    // the slider is zero-based, the mesh resolution starts at 1
    smConfiguration.setDefMeshRes(meshResSlider.getIntValue() + 1);
    // Visibility codes are 0 default, 1 all visible, 2 all invisible, the same codes
    // setConfiguration switches on.
    int initialVisibility = 0;
    if (allVisibleRadio.isSelected()) {
      initialVisibility = 1;
    } else if (allInvisibleRadio.isSelected()) {
      initialVisibility = 2;
    }
    smConfiguration.setInitialVisibility(initialVisibility);
    // Inverted mapping: checking the box stores false, unchecking stores true.
    smConfiguration.setPmiInitialVisibility(!pmiVisibilityBox.isSelected());
    // validateProperties rejects non-numeric and negative text before this normally runs; a value
    // such as "-5" would still parse here.
    try {
      smConfiguration.setPmiThreshold(Integer.valueOf(pmiThresholdField.getText()));            
    } catch (NumberFormatException e) {
      //do nothing and just use the previous threshold.
    }
  }

  public void setConfiguration(Configuration configuration) {
    this.configuration = configuration;
    SMConfiguration smConfiguration = configuration.getSMConfiguration();
    boolean isLoadManager = smConfiguration.isDynamicLoadManager();
    loadManagerBox.setSelected(isLoadManager);
    // Converts the stored 1-based resolution to a slider position, e.g. 3 becomes 2; values
    // outside 1 to 4 leave the slider where it was.
    int meshRes = smConfiguration.getDefMeshRes() - 1;
    if (meshRes >= 0 && meshRes <= 3) {
      meshResSlider.setIntValue(meshRes);      
    }
    // Any code other than 1 or 2 selects the default radio, the same as 0.
    switch(smConfiguration.getInitialVisibility()) {
      case 1:
        allVisibleRadio.setSelected(true);
        break;
      case 2:
        allInvisibleRadio.setSelected(true);
        break;
      case 0:
        defaultVisibilityRadio.setSelected(true);
        break;
      default:
        defaultVisibilityRadio.setSelected(true);
        break;
    }
    boolean pmiInitialVisibility = smConfiguration.getPmiInitialVisibility();
    pmiVisibilityBox.setSelected(!pmiInitialVisibility);
    // Keeps the field's enabled state in step with the checkbox, matching what actionPerformed
    // does on a click.
    pmiThresholdField.setEnabled(!pmiInitialVisibility);
    pmiThresholdField.setText(Integer.toString(smConfiguration.getPmiThreshold()));
  }

  @Override
  public String getName() {
    return getString("MODEL");
  }

  @Override
  public String getTitle() {
    return getString("3D-MODEL");
  }

  @Override
  public void updateProperties() {
    // Copies every control back into the SMConfiguration kept by setConfiguration.
    applyConfiguration();
  }

  @Override
  public boolean validateProperties() {
    // Accepts 0 and above. "-1" or "abc" shows a warning, focuses the field with its text
    // selected, and returns false.
    boolean invalid = false;
    try {
      if (Integer.valueOf(pmiThresholdField.getText()).intValue() > -1) { return true; }
      invalid = true;
    } catch (NumberFormatException e) {
      invalid = true;
    }
    if (invalid) {
      GUIFactory.createOptionPane().showMessageDialog(
          getDialog().getOwnerComponent(),
          getString("ENTERPOSINT"),
          Resources.loadFrameString("JVUE_SHORTNAME"),
          JOptionPane.WARNING_MESSAGE);
      pmiThresholdField.requestFocus();
      pmiThresholdField.selectAll();
    }
    return false;
  }

}
