/*
 * Shows a modal table of PMI types and writes the edited choices back. Each row holds one type
 * with a tree-visibility check and a view-visibility state. buildDialog creates the controls and
 * lays out the table beside a tree button panel and a view button panel. It then fills the table
 * from buildRows, which reads tree visibility from the 3D model's effective attributes on a 3D
 * page and takes anything still missing from the stored PMI profile. The ALL, NONE and DEFAULT
 * buttons change a whole column through the table model and its header check box. OK runs
 * saveProfile, which rebuilds 15-slot arrays from the rows and writes them to the profile and, on
 * a 3D page, to the model's user attributes.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.common.PMIProfile;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTriStateCheckBox;
import com.melsanor.gui.GUIFactory;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueModelAttributes;
import com.melsanor.util.Util;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vueframe.VueFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

public class SMVuePMIFilterDialog
  extends VueBasicDialog
{
  /**
   * buttonAction handles index 0 by saving, 1 by closing and 2 by showing help, which matches this
   * label order; getStateComponents also takes button 0 as the OK button.
   */
  private static final String[] buttonLabels = { "OK", "CANCEL", "HELP" };
  private CTable table = null;
  private PMIVisibilityTableModel tableModel = null;
  private CButton treeAllButton = null;
  private CButton treeNoneButton = null;
  private CButton viewAllButton = null;
  private CButton viewNoneButton = null;
  private CButton defaultButton = null;
  private CTriStateCheckBox treeCheckBox = null;
  private CTriStateCheckBox viewCheckBox = null;
  /**
   * Read only inside buildDialog and isReadOnly, so setReadOnly must be called before the dialog
   * is built for the controls to be made non-editable.
   */
  private boolean readOnly = false;
  
  public SMVuePMIFilterDialog(VueFrame frame)
  {
    super(frame, "PMI_FILTERING", null, buttonLabels, false);
    setDefaultCloseOperation(2);
    setModal(true);
  }
  
  /**
   * Registers the dialog as action listener on every button so their clicks reach dialogAction; it
   * must run before the panel builders, which add these fields to the layout.
   */
  private void initControls()
  {
    this.table = GUIFactory.createTable();
    this.table.setColumnReorderingAllowed(false);
    this.treeAllButton = createButton("ALL");
    this.treeAllButton.addActionListener(this);
    this.treeNoneButton = createButton("NONE");
    this.treeNoneButton.addActionListener(this);
    this.viewAllButton = createButton("ALL");
    this.viewAllButton.addActionListener(this);
    this.viewNoneButton = createButton("NONE");
    this.viewNoneButton.addActionListener(this);
    this.defaultButton = createButton("DEFAULT");
    this.defaultButton.addActionListener(this);
  }
  
  /**
   * Column 0 holds the table spanning three grid rows; column 1 holds the tree panel in row 0 and
   * the view panel in row 1.
   */
  protected void buildDialog()
  {
    super.buildDialog();
    initControls();
    CPanel mainPanel = GUIFactory.createPanel(new GridBagLayout());
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.gridheight = 3;
    mainPanel.add((Component)createTablePanel(), constraints);
    constraints.gridx = 1;
    constraints.gridheight = 1;
    // Fill 2 is GridBagConstraints.HORIZONTAL, so both button panels stretch to the width of
    // column 1.
    constraints.fill = 2;
    mainPanel.add((Component)createButtonPanel(true), constraints);
    constraints.gridy = 1;
    mainPanel.add((Component)createButtonPanel(false), constraints);
    addCenterComponent(mainPanel);
    initTable();
    // The read-only switch runs last, after initTable has given the table its model and every
    // button exists.
    if (this.readOnly) {
      setComponentsEditable(false);
    }
  }
  
  private CPanel createTablePanel()
  {
    CPanel tablePanel = GUIFactory.createPanel();
    tablePanel.setBorder(null);
    CScrollPane scrollPane = GUIFactory.createScrollPane(this.table);
    scrollPane.setOpaque(true);
    scrollPane.setPreferredSize(new Dimension(285, 250));
    ((Component)this.table).getParent().setBackground(Color.white);
    tablePanel.add((Component)scrollPane);
    return tablePanel;
  }
  
  /**
   * The tree variant holds ALL and NONE in rows 0 and 1, and the view variant adds DEFAULT in row
   * 2; the 10-pixel side insets and horizontal fill give the buttons the panel's width.
   */
  private CPanel createButtonPanel(boolean treePanel)
  {
    Object title = treePanel ? "TREE" : "VIEW";
    CPanel buttonPanel = createTitledPanel((String)title);
    buttonPanel.setLayout(new GridBagLayout());
    GridBagConstraints constraints = new GridBagConstraints();
    if (treePanel)
    {
      constraints.insets.left = 10;
      constraints.insets.right = 10;
      constraints.fill = 2;
      constraints.gridx = 0;
      constraints.gridy = 0;
      buttonPanel.add((Component)this.treeAllButton, constraints);
      constraints.gridy = 1;
      buttonPanel.add((Component)this.treeNoneButton, constraints);
    }
    else
    {
      constraints.insets.left = 10;
      constraints.insets.right = 10;
      constraints.fill = 2;
      constraints.gridx = 0;
      constraints.gridy = 0;
      buttonPanel.add((Component)this.viewAllButton, constraints);
      constraints.gridy = 1;
      buttonPanel.add((Component)this.viewNoneButton, constraints);
      constraints.gridy = 2;
      buttonPanel.add((Component)this.defaultButton, constraints);
    }
    return buttonPanel;
  }
  
  private void initTable()
  {
    // The column order TYPE, TREE, VIEW gives the tree column index 1 and the view column index 2,
    // the indexes dialogAction passes to the table model.
    String[] columnNames = new String[] { getBundleString("TYPE"), getBundleString("TREE"), getBundleString("VIEW") };
    this.tableModel = new PMIVisibilityTableModel(this, columnNames, buildRows());
    this.table.setModel(this.tableModel);
    this.table.setSelectionMode(0);
    this.table.setAutoResizeMode(0);
    this.treeCheckBox = GUIFactory.createTriStateCheckBox();
    this.treeCheckBox.setText(getBundleString("TREE"));
    this.viewCheckBox = GUIFactory.createTriStateCheckBox();
    this.viewCheckBox.setText(getBundleString("VIEW"));
    this.table.setHeaderAutoCheck(true);
    // The tree and view headers are tri-state check boxes rather than text, and dialogAction sets
    // their state directly alongside each bulk column change.
    this.table.setColumnTitles(new Object[] { getBundleString("TYPE"), this.treeCheckBox, this.viewCheckBox });
    // The preferred widths total 160 + 60 + 60 = 280, which fits inside the 285-pixel scroll pane
    // from createTablePanel.
    this.table.setPreferredColumnWidth(0, 160);
    this.table.setPreferredColumnWidth(1, 60);
    this.table.setPreferredColumnWidth(2, 60);
  }
  
  private PMIVisibilityRow[] buildRows()
  {
    boolean[] treeVisibility = null;
    int[] viewVisibility = null;
    // Only tree visibility is read from the model, and its effective attribute may still be null;
    // view visibility here always comes from the profile.
    if (getBean().is3dPage())
    {
      treeVisibility = (boolean[])get3DViewController().getVueEntity().getEntityAttributes().getEffectiveAttribute(VueModelAttributes.ATTRIB_PMI_TREE_VISIBILITY);
    }
    // Fall back to the stored PMI profile for whatever is not set on the model
    if ((treeVisibility == null) || (viewVisibility == null))
    {
      PMIProfile pmiProfile = new PMIProfile();
      pmiProfile.setProfile(getBean().getProfile());
      if (treeVisibility == null) {
        treeVisibility = pmiProfile.getTreeVisibility();
      }
      if (viewVisibility == null) {
        viewVisibility = pmiProfile.getViewVisibility();
      }
    }
    // The array is sized by the longer input and every slot is filled.
    PMIVisibilityRow[] rows = new PMIVisibilityRow[Math.max(viewVisibility.length, treeVisibility.length)];
    // Slots past the end of the shorter array get the defaults, tree true and view state 2; with
    // 15 tree entries and 13 view entries, rows 13 and 14 get view state 2.
    for (int i = 0; i < rows.length; i++)
    {
      boolean treeVisible = i < treeVisibility.length ? treeVisibility[i] : true;
      int viewState = i < viewVisibility.length ? viewVisibility[i] : 2;
      // The row id is the array index, which getRowLabel turns into display text and saveProfile
      // later uses as the slot to write back.
      rows[i] = new PMIVisibilityRow(this, i, getRowLabel(i), new Boolean(treeVisible), new Integer(viewState));
    }
    return rows;
  }
  
  /**
   * Covers every id from 0 to 14; any other id yields an empty label.
   */
  private String getRowLabel(int type)
  {
    switch (type)
    {
    case 3: 
      return getBundleString("DIMENSIONS");
    case 7: 
      return getBundleString("NOTES");
    case 1: 
      return getBundleString("DATUM_FEATURE_SYMBOLES");
    case 2: 
      return getBundleString("DATUM_TARGETS");
    case 4: 
      return getBundleString("FEATURE_CONTROL_FRAMES");
    case 8: 
      return getBundleString("REFERENCE_GEOMETRY");
    case 10: 
      return getBundleString("SURFACE_FINISHES");
    case 13: 
      return getBundleString("VIEWS");
    case 11: 
      return getBundleString("WIRES");
    case 5: 
      return getBundleString("LINE_WELDS");
    case 9: 
      return getBundleString("SPOT_WELDS");
    case 6: 
      return getBundleString("LOCATORS");
    case 0: 
      return getBundleString("COORDINATE_SYSTEMS");
    case 12: 
      return getBundleString("CAPTURES");
    case 14: 
      return getBundleString("REFERENCES");
    }
    return "";
  }
  
  protected void buttonAction(int button)
  {
    switch (button)
    {
    case 0: 
      saveProfile();
      // OK saves, then closes like CANCEL
    case 1: 
      close();
      break;
    case 2: 
      // HELP leaves the dialog open.
      getFrame().showHelp();
    }
  }
  
  private void saveProfile()
  {
    PMIVisibilityRow[] rows = this.tableModel.getRows();
    boolean[] treeVisibility = new boolean[15];
    int[] viewVisibility = new int[15];
    // All 15 slots start with the same defaults buildRows uses, tree true and view state 2, so a
    // type with no row keeps them.
    for (int i = 0; i < 15; i++)
    {
      treeVisibility[i] = true;
      viewVisibility[i] = 2;
    }
    for (int i = 0; i < rows.length; i++)
    {
      // Each row writes to the slot named by its id, not its position, so row order does not
      // matter; ids must lie in 0 to 14 to fit the arrays.
      treeVisibility[rows[i].getId()] = rows[i].getChecked().booleanValue();
      viewVisibility[rows[i].getId()] = rows[i].getState().intValue();
    }
    PMIProfile pmiProfile = new PMIProfile();
    pmiProfile.setTreeVisibility(treeVisibility);
    pmiProfile.setViewVisibility(viewVisibility);
    // The profile is written on every OK, whether or not a 3D page is shown.
    pmiProfile.writeProfile(getBean().getProfile());
    if (getBean().is3dPage())
    {
      VueEntityAttributes attributes = get3DViewController().getVueEntity().getEntityAttributes();
      // The tree attribute is replaced only when the new array differs element by element from the
      // current user value; the view attribute is set every time.
      if (!Util.equals((boolean[])attributes.getUserAttribute(VueModelAttributes.ATTRIB_PMI_TREE_VISIBILITY), treeVisibility)) {
        attributes.setUserAttribute(VueModelAttributes.ATTRIB_PMI_TREE_VISIBILITY, treeVisibility);
      }
      attributes.setUserAttribute(VueModelAttributes.ATTRIB_PMI_VIEW_VISIBILITY, viewVisibility);
    }
  }
  
  protected void dialogAction(ActionEvent event)
  {
    Object source = event.getSource();
    // Tree ALL and NONE act on column 1; view ALL, NONE and DEFAULT act on column 2.
    if (source == this.treeAllButton)
    {
      this.treeCheckBox.setState(1);
      this.tableModel.checkAll(1);
    }
    else if (source == this.treeNoneButton)
    {
      this.treeCheckBox.setState(0);
      this.tableModel.uncheckAll(1);
    }
    else if (source == this.viewAllButton)
    {
      this.viewCheckBox.setState(1);
      this.tableModel.checkAll(2);
    }
    else if (source == this.viewNoneButton)
    {
      this.viewCheckBox.setState(0);
      this.tableModel.uncheckAll(2);
    }
    else if (source == this.defaultButton)
    {
      // DEFAULT changes only the view column, putting the header and every row into state 2
      // through setAllIndeterminate, the same state buildRows uses as its fallback.
      this.viewCheckBox.setState(2);
      this.tableModel.setAllIndeterminate(2);
    }
    // The layout refresh runs for every action source, including ones that matched no button.
    this.table.updateLayout();
  }
  
  private Vue3DController get3DViewController()
  {
    return getBean().getController().get3DController();
  }
  
  public void setReadOnly(boolean readOnly)
  {
    this.readOnly = readOnly;
  }
  
  protected CComponent[] getStateComponents()
  {
    // CANCEL and HELP are left out, so they keep their editable state when the rest is switched.
    return new CComponent[] { this.table, this.treeAllButton, this.treeNoneButton, this.viewAllButton, this.viewNoneButton, this.defaultButton, getButtons()[0] };
  }
  
  // Static accessor for the read-only flag
  static boolean isReadOnly(SMVuePMIFilterDialog dialog)
  {
    return dialog.readOnly;
  }
}
