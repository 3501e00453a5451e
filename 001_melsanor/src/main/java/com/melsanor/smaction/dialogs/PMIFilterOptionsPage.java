/*
 * Lets the user filter PMI categories and choose the PMI text rendering style. A table holds one
 * row per category with a tree flag and a view state. When the active view is 3D, the rows are
 * seeded from the entity's effective tree-visibility attribute; otherwise, and for view states,
 * they come from the VueBean's profile. updateProperties calls applyVisibility, which writes the
 * table back to the profile and, on a 3D page, to the entity's user attributes, then stores the
 * rendering style in the SMConfiguration. setConfiguration must run before updateProperties
 * because the stored Configuration is dereferenced there.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.common.Configuration;
import com.melsanor.common.PMIProfile;
import com.melsanor.common.SMConfiguration;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTriStateCheckBox;
import com.melsanor.gui.GUIFactory;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueModelAttributes;
import com.melsanor.util.Util;
import com.melsanor.vueaction.dialogs.AbstractConfigPage;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.VueBean;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
 * A dialog page for the Pmi options configuration.
 */
public class PMIFilterOptionsPage extends AbstractConfigPage {

  /** The PMI Options table. */
  private CTable pmiTable;
  /**
   * Created in initTable with one PMIFilterOption per row; applyVisibility reads the edited
   * options back from it.
   */
  private PMIFilterTableModel tableModel;

  private CRadioButton nativeSettingsRadio;
  private CRadioButton view3DRadio;
  private CRadioButton flatToScreenRadio;

  /**
   * Recorded by setReadOnly and exposed through the static isReadOnly.
   */
  private boolean readOnly = false;

  private Component cachedPage = null;
  private Configuration configuration = null;

  public PMIFilterOptionsPage(VueBasicDialog dialog) {
    super(dialog);
    initControls();
  }

  private void initControls() {
    pmiTable = GUIFactory.createTable();
    pmiTable.setColumnReorderingAllowed(false);
    // Building the table calls createRows, which queries the dialog's active view, so the page
    // needs a frame with an active view at construction.
    initTable();
    CButtonGroup group = GUIFactory.createButtonGroup();
    nativeSettingsRadio = getDialog().addRadioButton("NATIVESETTINGS", group, null);
    view3DRadio =  getDialog().addRadioButton("3D", group, null);
    flatToScreenRadio = getDialog().addRadioButton("FLATTOSCREEN", group, null);
  }

  @Override
  public String getName() {
    return getString("PMI");
  }
  
  @Override
  public String getTitle() {
    return getString("3D-PMI");
  }

  @Override
  public void updateProperties() {
    applyVisibility();
    //Apply 3dPMIRenderingStyle
    SMConfiguration smConfiguration = configuration.getSMConfiguration();
    // The three style codes must match those in setConfiguration; with no radio selected, the
    // stored style is left unchanged.
    if (nativeSettingsRadio.isSelected()) {
      smConfiguration.setPmiRenderingStyle(0);
    } else if (view3DRadio.isSelected()) {
      smConfiguration.setPmiRenderingStyle(2097152);
    } else if (flatToScreenRadio.isSelected()) {
      smConfiguration.setPmiRenderingStyle(1048576);
    }
  }

  @Override
  public Component getPage() {
    if (cachedPage != null) { return cachedPage; }
    String columns = "6dlu, default:grow, 10dlu, default:grow";
    FormLayout layout = new FormLayout(columns);
    DefaultFormBuilder builder = new DefaultFormBuilder(layout);
    builder.setLeadingColumnOffset(1);
    builder.setDefaultDialogBorder();
    builder.appendSeparator(getString("PMI_FILTERING"));
    builder.nextLine();
    // The scroll pane spans three columns, across the gap column into the last one.
    builder.append((Component) createTablePane(), 3);
    builder.appendSeparator(getString("PMI_TEXT_RENDERING_STYLE"));
    builder.append((Component) nativeSettingsRadio, (Component) view3DRadio);
    builder.nextLine();
    builder.append((Component) flatToScreenRadio);
    cachedPage = builder.getPanel();
    return cachedPage;
  }

  private CScrollPane createTablePane() {
    CScrollPane pane = GUIFactory.createScrollPane(pmiTable);
    pane.setOpaque(true);
    pane.setPreferredSize(new Dimension(285, 235));
    ((Component) pmiTable).getParent().setBackground(Color.white);
    return pane;
  }

  private void initTable() {
    String[]columnLabels = {getString("TYPE"), getString("TREE"), getString("VIEW") };
    tableModel = new PMIFilterTableModel(this, columnLabels, createRows());
    pmiTable.setModel(tableModel);
    pmiTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    pmiTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    CTriStateCheckBox treeCheckBox = GUIFactory.createTriStateCheckBox();
    treeCheckBox.setText(getString("TREE"));
    CTriStateCheckBox viewCheckBox = GUIFactory.createTriStateCheckBox();
    viewCheckBox.setText(getString("VIEW"));
    pmiTable.setHeaderAutoCheck(true);
    // Columns 1 and 2 are titled with tri-state checkboxes instead of plain strings.
    pmiTable.setColumnTitles(new Object[] { getString("TYPE"), treeCheckBox,
        viewCheckBox});      
    pmiTable.setPreferredColumnWidth(0, 150);
    pmiTable.setPreferredColumnWidth(1, 60);
    pmiTable.setPreferredColumnWidth(2, 60);
  }

  private PMIFilterOption[] createRows() {
    boolean[] treeVisibility = null;
    int[] viewVisibility = null;

    // Only a 3D page reads tree flags from the entity's effective attribute; that attribute may
    // still be null.
    if (getVueBean().is3dPage()) {
      treeVisibility = (boolean[]) getController3D().getVueEntity().getEntityAttributes().
          getEffectiveAttribute(VueModelAttributes.ATTRIB_PMI_TREE_VISIBILITY);
    }

    // viewVisibility is not assigned above, so view states always come from the profile; tree
    // flags come from it only when still null.
    if (treeVisibility == null || viewVisibility == null) {
      //fall back to the profile of the VueBean for the missing values
      PMIProfile profile = new PMIProfile();
      profile.setProfile(getVueBean().getProfile());
      if (treeVisibility == null) {
        treeVisibility = profile.getTreeVisibility();
      }
      if (viewVisibility == null) {
        viewVisibility = profile.getViewVisibility();
      }
    }

    // Rows follow the longer array and pad the shorter one, e.g. 13 tree flags and 15 view states
    // give 15 rows, with rows 13 and 14 getting tree true.
    int arraySize = Math.max(viewVisibility.length, treeVisibility.length);
    PMIFilterOption[] options = new PMIFilterOption[arraySize];
    for (int i = 0; i < arraySize; i++) {
      boolean enabled = i < treeVisibility.length ? treeVisibility[i] : true;
      int state = i < viewVisibility.length ? viewVisibility[i]
           : 2;
      options[i] = new PMIFilterOption(this, i, getCategoryName(i),
          new Boolean(enabled), new Integer(state));
    }
    return options;
  }

  /**
   * Indices 0 to 14 map to category resource keys, the same 15 slots applyVisibility writes; any
   * other index yields an empty name.
   */
  private String getCategoryName(int type) {
      switch (type) {
          case 0:
              return getString("COORDINATE_SYSTEMS");
          case 1:
              return getString("DATUM_FEATURE_SYMBOLES");
          case 2:
              return getString("DATUM_TARGETS");
          case 3:
              return getString("DIMENSIONS");
          case 4:
              return getString("FEATURE_CONTROL_FRAMES");
          case 5:
              return getString("LINE_WELDS");
          case 6:
              return getString("LOCATORS");
          case 7:
              return getString("NOTES");
          case 8:
              return getString("REFERENCE_GEOMETRY");
          case 9:
              return getString("SPOT_WELDS");
          case 10:
              return getString("SURFACE_FINISHES");
          case 11:
              return getString("WIRES");
          case 12:
              return getString("CAPTURES");
          case 13:
              return getString("VIEWS");
          case 14:
              return getString("REFERENCES");
          }
          return "";
  }

  /** Sets the values in the dialog to those stored in the configuration. */
  public void setConfiguration(Configuration configuration) {
    this.configuration = configuration;
    int renderingStyle = configuration.getSMConfiguration().getPmiRenderingStyle();
    // A style outside the three known codes leaves the radio selection unchanged.
    switch (renderingStyle) {
      case 0:
        nativeSettingsRadio.setSelected(true);
        break;
      case 1048576:
        flatToScreenRadio.setSelected(true);
        break;
      case 2097152:
        view3DRadio.setSelected(true);
    }
  }

  private void applyVisibility() {
    PMIFilterOption[] pmiOptions = tableModel.getOptions();
    // Fixed at 15 categories, defaulting to tree true and view state 2 for any category missing
    // from the table; each option index must lie in 0 to 14.
    boolean[] treeVisibility = new boolean[15];
    int[] viewVisibility = new int[15];
    for (int i = 0; i < 15; i++) {
      treeVisibility[i] = true;
      viewVisibility[i] =  2;
    }
    for (int i = 0; i < pmiOptions.length; i++) {
      treeVisibility[pmiOptions[i].getIndex()] = pmiOptions[i].isEnabled();
      viewVisibility[pmiOptions[i].getIndex()] = pmiOptions[i].getState();
    }
    PMIProfile profile = new PMIProfile();
    profile.setProfile(getVueBean().getProfile());
    boolean[] oldTreeVisibility = profile.getTreeVisibility();
    int[] oldViewVisibility = profile.getViewVisibility();
    // If both arrays equal the profile's, it returns early, so neither the profile nor the entity
    // attributes are touched.
    if (Util.equals(oldTreeVisibility, treeVisibility)
        && Util.equals(oldViewVisibility, viewVisibility)) { return; }
    profile.setTreeVisibility(treeVisibility);
    profile.setViewVisibility(viewVisibility);
    profile.writeProfile(getVueBean().getProfile());
    if (getVueBean().is3dPage()) {
      VueEntityAttributes entityAttributes =
        getController3D().getVueEntity().getEntityAttributes();
      // The tree attribute is replaced only when it differs, while the view attribute is always
      // set on a 3D page.
      if (!Util.equals((boolean[]) entityAttributes.getUserAttribute(VueModelAttributes.ATTRIB_PMI_TREE_VISIBILITY),
          treeVisibility)) {
        entityAttributes.setUserAttribute(VueModelAttributes.ATTRIB_PMI_TREE_VISIBILITY,
            treeVisibility);
      }
      entityAttributes.setUserAttribute(VueModelAttributes.ATTRIB_PMI_VIEW_VISIBILITY,
          viewVisibility);
    }  
  }

  /**
   * Resolved through the dialog's frame on each call, so it follows whichever view is active at
   * that moment.
   */
  private VueBean getVueBean() {
    return getDialog().getFrame().getActiveView().getVueBean();
  }

  private Vue3DController getController3D() {
    return getVueBean().getController().get3DController();
  }

  @Override
  public void setReadOnly(boolean readOnly) {
    // Toggles in both directions: passing false re-enables the table and radio buttons.
    pmiTable.setEnabled(!readOnly);
    nativeSettingsRadio.setEnabled(!readOnly);
    view3DRadio.setEnabled(!readOnly);
    flatToScreenRadio.setEnabled(!readOnly);
    this.readOnly  = readOnly; 
  }

  /**
   * Static and package-visible, giving the same package access to a page's read-only flag.
   */
  static boolean isReadOnly(PMIFilterOptionsPage page) {
    return page.readOnly;
  }

}
