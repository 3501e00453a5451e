/*
 * Runs a design rule check on the loaded board and lets the user browse, locate and export the
 * rule violations it finds. Rule settings, the maximum violation count and the distance units are
 * loaded from the profile when the dialog is built, edited in a table, and turned into a
 * DRCRequest that a background job executes. The job reports results through onResultsUpdate,
 * which keeps the shared violations vector sorted and moves the dialog through idle, running and
 * done states. Selecting a violation resolves its entities in the 2D controller, highlights them
 * and zooms the view to them; unresolved entities are retried when the model reports changed
 * entities. On close the settings go back to the profile.
 */
package com.melsanor.ecadaction.dialogs;

import com.melsanor.core.Constants;
import com.melsanor.core.DRCRequest;
import com.melsanor.core.DRCViolation;
import com.melsanor.core.DialogState;
import com.melsanor.core.DocumentInsertionInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.TaskResults;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CList;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTextArea;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.CTextScrollPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.event.CListSelectionListener;
import com.melsanor.job.Job;
import com.melsanor.job.TaskProgressListener;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;
import com.melsanor.util.Resources;
import com.melsanor.util.Units;
import com.melsanor.util.Util;
import com.melsanor.vuebean.Vue2DController;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vuebean.event.VueModelListener;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Vector;

public class VerifyDesignDialog extends VueBasicDialog implements CListSelectionListener, ItemListener, VueModelListener, TaskProgressListener {
   //Button Names
   private static final String[] buttonNames = {"ECAD_RUNDRC", "RESET", "CLOSE", "HELP"};
   /**
    * Profile section and key under which the maximum violation count is stored; initializeValues
    * reads them and saveSettings writes them.
    */
   private static final String profileSection = "ECAD";
   private static final String maxViolationKey = "ECAD_DRC_EDIT_MAXVIOLATION";
   /**
    * The units combo has one entry per element of this array in the same order, so a combo index
    * can be used directly as an index here.
    */
   private static final int[] lengthUnits = Constants.LENGTHUNITS_LIST;

   // DRC verification states ( verifyState )
   private static final int STATE_IDLE = 0;
   private static final int STATE_RUNNING = 1;
   private static final int STATE_DONE = 2;

   //Keys used for saving the Dialog state
   private static final Short rulesStateKey = new Short((short) 100);
   /**
    * Hashtable keys under which getDialogState stores rule values, table row order and the
    * selected violation; setDialogState reads the same keys back.
    */
   private static final Short columnsStateKey = new Short((short) 101);
   private static final Short selectionStateKey = new Short((short) 102);

   //GUI components
   private CTable ruleTable;
   private RuleTableModel ruleModel;

   private CTextField maxViolationField;
   private CComboBox unitsCombo;

   private CList violationList;
   private CButton exportButton;

   private CTextArea descriptionArea;

   /**
    * Violations found so far, kept sorted by brief description. Indexes in violationList point
    * into this vector.
    */
   private Vector violations;
   /**
    * False only while a search job is running. valueChanged ignores selections until it is true,
    * and cancelJob sets it as soon as a job is cancelled.
    */
   private boolean searchFinished = false;
   /**
    * Set when a selected violation names an entity the 2D controller cannot resolve yet;
    * onModelEvent then retries the highlight.
    */
   private boolean pendingHighlight = false;
   /**
    * Units code that the values in the rule table are currently expressed in. itemStateChanged
    * scales from this to the newly chosen units.
    */
   private int lastUnits = 1;

   //Drc Rule items
   private DrcRule ruleItems[];
   private int verifyState = STATE_IDLE;
   private Job searchJob = null;
   /**
    * Set to true by the Run button before the search task is posted; the static accessors below
    * let other classes in the package read and change it.
    */
   private boolean searchRequested = true;

   /**
    * The dialog is non-modal, and it registers as a model listener so that entity-change events
    * can finish a pending highlight.
    */
   public VerifyDesignDialog(VueFrame frame) {
      super(frame, "ECAD_VERIFYDESIGN", buttonNames, null, true);
      setModal(false);
      violations = new Vector();
      getFrame().getVueBroadcaster().addModelListener(this);

      setDefaultCloseOperation(2);
   }

   /**
    * Builds both panels and then initializes them in a fixed order. The units selection has to be
    * in place before initializeValues, because the profile values are converted using the selected
    * combo index. Rows are reordered only after the enabled flags have been loaded, and
    * setState(STATE_IDLE) comes last because it inspects the buttons and the rule items.
    */
   protected void buildDialog() {
      super.buildDialog();
      CPanel clientMain = GUIFactory.createPanel(new GridBagLayout());
      clientMain.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 0, 0)));

      GridBagConstraints c = new GridBagConstraints();
      c.fill = GridBagConstraints.HORIZONTAL;
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 1.0;
      c.weighty = 0.0;
      c.anchor = GridBagConstraints.CENTER;

      //Add the sub panels to the Dialog
      clientMain.add((Component) createRulesPanel(), c);
      c.gridy = 1;
      clientMain.add((Component) createResultsPanel(), c);

      addCenterComponent(clientMain);

      //Set the default values for the dialog options
      loadUnitsSelection();
      initializeValues();

      //Ensure enabled rules are first
      reorderRows();

      //Set the current Dialog State
      setState(STATE_IDLE);
      refreshViolationList();
      updateDescription();
   }

   /**
    * Creates ruleItems and the table model together, so the model holds the same DrcRule objects
    * that the profile, report and state code later read and change.
    */
   private CPanel createRulesPanel() {
      CPanel borderPanel = GUIFactory.createPanel(new GridBagLayout());
      borderPanel.setBorder(GUIFactory.createTitledBorder(resolveDialogString("DESIGN_RULES")));

      //Rule table setup
      ruleTable = GUIFactory.createTable();
      ruleItems = createRuleItems();
      ruleModel = new RuleTableModel(this, getColumnNames(), ruleItems);
      ruleTable.setModel(ruleModel);
      ruleTable.setPreferredColumnWidth(0, 50);
      ruleTable.setPreferredColumnWidth(1, 220);
      ruleTable.setPreferredColumnWidth(2, 90);

      CScrollPane scroll = GUIFactory.createScrollPane();
      scroll.setPreferredSize(new Dimension(400, 118));
      scroll.setViewportView((Component) ruleTable);

      // Place the rules list in the panel
      GridBagConstraints c = new GridBagConstraints();
      c.fill = GridBagConstraints.BOTH;
      c.gridx = 0;
      c.gridy = 0;
      c.gridwidth = 2;
      borderPanel.add((Component) scroll, c);

      c.fill = GridBagConstraints.NONE;
      c.anchor = GridBagConstraints.WEST;
      c.gridy = 1;
      c.gridx = 0;
      c.gridwidth = 1;
      borderPanel.add((Component) createLimitPanel(), c);

      c.anchor = GridBagConstraints.EAST;
      c.gridx = 1;
      borderPanel.add((Component) createUnitsPanel(), c);
      return borderPanel;
   }

   private CPanel createLimitPanel() {
      CPanel panel = GUIFactory.createPanel(new FlowLayout());
      panel.setBorder(null);
      CLabel label = GUIFactory.createLabel(resolveDialogString("ECAD_MAX_VIOLATION"));

      maxViolationField = GUIFactory.createTextField();
      maxViolationField.setPreferredSize(new Dimension(85, 21));

      panel.add((Component) label);
      panel.add((Component) maxViolationField);
      return panel;
   }

   private CPanel createUnitsPanel() {
      CPanel panel = GUIFactory.createPanel(new GridBagLayout());
      panel.setBorder(null);
      CLabel label = GUIFactory.createLabel(resolveDialogString("DISTANCE_UNITS"));

      GridBagConstraints gb = new GridBagConstraints();
      gb.gridx = 0;
      gb.gridy = 0;
      gb.anchor = GridBagConstraints.EAST;
      panel.add((Component) label, gb);

      gb.gridx = 1;
      gb.anchor = GridBagConstraints.WEST;
      panel.add((Component) createUnitsCombo(), gb);

      return panel;
   }

   /**
    * dummyItem is always null, so each combo entry is the unit string for the matching lengthUnits
    * element, and combo index i corresponds to lengthUnits[i].
    */
   private CComboBox createUnitsCombo() {
      unitsCombo = GUIFactory.createComboBox();
      unitsCombo.setMaximumRowCount(3);

      Object dummyItem = null;
      for (int i = 0; i < lengthUnits.length; i++) {
         String entry = Units.getUnitString(1, lengthUnits[i], getFileUnits());
         unitsCombo.addItem(dummyItem != null ? dummyItem : entry);
      }
      unitsCombo.setEditable(false);
      unitsCombo.setFont(new Font("SansSerif", Font.PLAIN, 12));
      unitsCombo.addItemListener(this);
      return unitsCombo;
   }

   private String[] getColumnNames() {
      String columnNames[] = {resolveDialogString("ENABLED"), resolveDialogString("DESCRIPTION"), resolveDialogString("VALUE")};
      return columnNames;
   }

   /**
    * n is false, so labels carry no number prefix. Rule types run from 1 to 19 in array order,
    * which lets reorderRows use getRuleType() - 1 as the position of a rule in this array.
    */
   public DrcRule[] createRuleItems() {
      boolean n = false;
      DrcRule ri[] = {
         new DrcRule(1, (n ? " 1. " : "") + resolveDialogString("ECAD_MINCLEARANCE_PADTOPAD"), 1),
         new DrcRule(2, (n ? " 2. " : "") + resolveDialogString("ECAD_MINCLEARANCE_PADTOTRACE"), 1),
         new DrcRule(3, (n ? " 3. " : "") + resolveDialogString("ECAD_MINCLEARANCE_TRACETOTRACE"), 1),
         new DrcRule(4, (n ? " 4. " : "") + resolveDialogString("ECAD_MINCLEARANCE_COMPTOCOMP"), 1),
         new DrcRule(5, (n ? " 5. " : "") + resolveDialogString("ECAD_MINANNULARRING"), 1),
         new DrcRule(6, (n ? " 6. " : "") + resolveDialogString("ECAD_MINPADDIAMETER"), 1),
         new DrcRule(7, (n ? " 7. " : "") + resolveDialogString("ECAD_MAXVIACOUNT"), 0),
         new DrcRule(8, (n ? " 8. " : "") + resolveDialogString("ECAD_ACUTEANGLE"), 1),
         new DrcRule(9, (n ? " 9. " : "") + resolveDialogString("ECAD_MINDRILLHOLESIZE"), 1),
         new DrcRule(10, (n ? "10. " : "") + resolveDialogString("ECAD_MAXDRILLHOLESIZE"), 1),
         new DrcRule(11, (n ? "11. " : "") + resolveDialogString("ECAD_MINROUTEWIDTH"), 1),
         new DrcRule(12, (n ? "12. " : "") + resolveDialogString("ECAD_MAXROUTEWIDTH"), 1),
         new DrcRule(13, (n ? "13. " : "") + resolveDialogString("ECAD_MINROUTELENGTH"), 1),
         new DrcRule(14, (n ? "14. " : "") + resolveDialogString("ECAD_MAXROUTELENGTH"), 1),
         new DrcRule(15, (n ? "15. " : "") + resolveDialogString("ECAD_EMPTYNETS"), -1),
         new DrcRule(16, (n ? "16. " : "") + resolveDialogString("ECAD_UNROUTEDTRACES"), -1),
         new DrcRule(17, (n ? "17. " : "") + resolveDialogString("ECAD_SINGLECONNECTION"), -1),
         new DrcRule(18, (n ? "18. " : "") + resolveDialogString("ECAD_SHORTCIRCUIT"), -1),
         new DrcRule(19, (n ? "19. " : "") + resolveDialogString("ECAD_UNCONNECTEDPIN"), -1)
      };

      return ri;
   }

   /**
    * Selects the combo entry whose units code equals the profile MEASUREMENTUNITS value (default
    * 1). If no entry matches, the selection is left unchanged and lastUnits keeps its previous
    * value.
    */
   private void loadUnitsSelection() {
      int measurementUnits = getBean().getProfile().getInteger("Options", "MEASUREMENTUNITS", 1);
      for (int i = 0; i < lengthUnits.length; i++) {
         if (measurementUnits == lengthUnits[i]) {
            unitsCombo.setSelectedIndex(i);
            lastUnits = lengthUnits[i];
            break;
         }
      }
   }

   /**
    * A file units value of 65535 means the file does not say which units it uses; in that case the
    * profile DEFAULTFILEUNITS value is used, defaulting to 1.
    */
   private int getFileUnits() {
      int fileUnits = getBean().getFileInfo().getInsertion().units;

      // units not known from the file
      if (fileUnits == 65535) {
         fileUnits = getBean().getProfile().getInteger("Options", "DEFAULTFILEUNITS", 1);
      }

      return fileUnits;
   }

   /**
    * Ratio between the conversion factor for units code 2 and the factor for the selected units at
    * the file's horizontal dpi. initializeValues passes the reciprocal when loading rules and
    * saveSettings passes the factor itself when saving, so the two conversions undo each other.
    */
   private double getUnitsFactor() {
      int selectedUnits = lengthUnits[unitsCombo.getSelectedIndex()];
      int res = (int) getBean().getFileInfo().getInsertion().dpi.x;

      return Util.getConversionFactor(2, res) / Util.getConversionFactor(selectedUnits, res, getFileUnits());
   }

   /**
    * Loads every rule from the profile and then the maximum violation count. A stored count of
    * zero or less is replaced by 500, so the field always starts with a positive number.
    */
   private void initializeValues() {
      double unitsFactor = 1.0 / getUnitsFactor();

      Profile profile = getBean().getProfile();
      for (int i = 0; i < ruleItems.length; i++) {
         ruleItems[i].loadFromProfile(profile, unitsFactor);
      }

      final int DefaultMaxViolations = 500;
      int maxViolations = profile.getInteger(profileSection, maxViolationKey, DefaultMaxViolations);
      maxViolationField.setText("" + (maxViolations > 0 ? maxViolations : DefaultMaxViolations));

      broadcastDialogState(0);
   }

   /**
    * Puts enabled rules first and disabled rules after them, keeping creation order inside each
    * group. For example, if every rule except rule 2 is enabled, the row order becomes 0, 2, 3,
    * ..., 18, 1. Only the model's row order changes; ruleItems keeps its order.
    */
   private void reorderRows() {
      //Sort by enabled state
      Vector firstItems = new Vector();
      Vector lastItems = new Vector();
      for (int i = 0; i < ruleItems.length; i++) {
         if (ruleItems[i].isEnabled()) {
            firstItems.addElement(ruleItems[i]);
         }
         else {
            lastItems.addElement(ruleItems[i]);
         }
      }
      int[] newOrder = new int[ruleItems.length];
      int idx = 0;
      for (int i = 0; i < firstItems.size(); i++) {
         DrcRule ri = (DrcRule) firstItems.elementAt(i);
         newOrder[idx++] = ri.getRuleType() - 1;
      }
      for (int i = 0; i < lastItems.size(); i++) {
         DrcRule ri = (DrcRule) lastItems.elementAt(i);
         newOrder[idx++] = ri.getRuleType() - 1;
      }
      ruleModel.setRowOrder(newOrder);
   }

   private CPanel createResultsPanel() {
      CPanel borderPanel = GUIFactory.createPanel(new GridBagLayout());
      borderPanel.setBorder(GUIFactory.createTitledBorder(resolveDialogString("RESULTS")));

      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 1;
      c.weighty = 0;
      c.fill = GridBagConstraints.BOTH;
      borderPanel.add((Component) createViolationListPanel(), c);
      c.gridy = 1;
      borderPanel.add((Component) createDescriptionPanel(), c);

      return borderPanel;
   }

   /**
    * Selection mode 0 allows one selection at a time, which matches the single-index handling in
    * getSelectedViolation and valueChanged. The fixed cell height comes from the list font so rows
    * are not measured one by one.
    */
   private CPanel createViolationListPanel() {
      CPanel panel = GUIFactory.createPanel(new GridBagLayout());
      panel.setBorder(null);

      violationList = GUIFactory.createList();
      // single selection
      violationList.setSelectionMode(0);
      violationList.addListSelectionListener(this);
      violationList.setFixedCellHeight(violationList.getFontMetrics(violationList.getFont()).getHeight());

      CScrollPane scroll = GUIFactory.createScrollPane(violationList);
      scroll.setPreferredSize(new Dimension(315, 125));

      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 1.0;
      c.anchor = GridBagConstraints.WEST;
      c.fill = GridBagConstraints.BOTH;
      panel.add((Component) scroll, c);

      exportButton = GUIFactory.createButton(resolveDialogString("ECAD_EXPORT"));
      exportButton.addActionListener(this);
      c.gridx = 0;
      c.gridy = 1;
      c.weightx = 0;
      c.anchor = GridBagConstraints.EAST;
      c.fill = GridBagConstraints.NONE;
      c.insets.top = 3;
      panel.add((Component) exportButton, c);

      return panel;
   }

   private CPanel createDescriptionPanel() {
      CPanel panel = GUIFactory.createPanel(new GridBagLayout());
      panel.setBorder(null);

      CLabel label = GUIFactory.createLabel(resolveDialogString("DESCRIPTION_"));

      CTextScrollPane scroll = GUIFactory.createTextScrollPane();
      scroll.setPreferredSize(new Dimension(400, 67));
      descriptionArea = scroll.getTextArea();
      descriptionArea.setEditable(false);
      descriptionArea.setLineWrap(true);

      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0;
      c.gridy = 0;
      c.anchor = GridBagConstraints.WEST;
      c.insets.bottom = 5;
      panel.add((Component) label, c);

      c.gridx = 0;
      c.gridy = 1;
      c.insets.bottom = 0;
      c.anchor = GridBagConstraints.CENTER;
      c.fill = GridBagConstraints.HORIZONTAL;
      panel.add((Component) scroll, c);

      return panel;
   }

   /**
    * Rebuilds the list from the brief descriptions and restores the previously selected index.
    * Because new violations are inserted in sorted order, that index can now point at a different
    * violation than before.
    */
   private void refreshViolationList() {
      int idx = violationList.getSelectedIndex();
      String strs[] = new String[violations.size()];
      for (int i = 0; i < violations.size(); i++) {
         strs[i] = ((DRCViolation) violations.elementAt(i)).getBriefDescription();
      }
      violationList.setListData(new Vector(java.util.Arrays.asList(strs)));
      if (idx >= 0) {
         violationList.setSelectedIndex(idx);
      }
   }

   /**
    * Shows the full description of the selected violation in the status text, or an empty string
    * when nothing is selected.
    */
   private void updateDescription() {
      DRCViolation violation = getSelectedViolation();
      String desc = "";
      if (violation != null) {
         desc = violation.getDescription();
      }
      setStatusText(desc);
   }

   /**
    * Fetches entity details in one controller call for the selected violation and for up to two
    * neighbours on each side that still have no entities. For example, with sel = 1 and ten
    * violations the window is clamped to indexes 0..3; with sel = 8 it is 6..9. The base violation
    * is appended if the window did not already include it. Results are copied back index by index,
    * so todetails must line up with neededDetails.
    */
   private void fetchViolationDetails(DRCViolation baseViolation) {
      // get 2 values on either side of selected
      final int halfWindow = 2;
      int windowSize = halfWindow * 2;

      Vector tmpViolat = new Vector();
      int sel = getSelectedIndex();
      boolean foundSel = false;

      int startIdx = sel - windowSize / 2;
      startIdx = startIdx >= 0 ? startIdx : 0;

      int endIdx = sel + windowSize / 2;
      endIdx = endIdx < violations.size() ? endIdx : violations.size() - 1;

      for (int i = startIdx; i <= endIdx; i++) {
         DRCViolation violation = (DRCViolation) violations.elementAt(i);

         if (violation.getNumOfEntities() == 0) {
            tmpViolat.addElement(violation);
            if (violation == baseViolation) {
               foundSel = true;
            }
         }
      }
      if (!foundSel) {
         tmpViolat.addElement(baseViolation);
      }

      DRCViolation neededDetails[] = new DRCViolation[tmpViolat.size()];
      tmpViolat.copyInto(neededDetails);

      DRCViolation todetails[] = getController2D().getDRCViolationDetails(neededDetails);
      if (todetails != null) {
         for (int i = 0; i < neededDetails.length; i++) {
            copyEntities(todetails[i], neededDetails[i]);
         }
      }
   }

   /**
    * Appends the source's entity type/name pairs to dest. Either argument may be null, in which
    * case nothing is copied.
    */
   private void copyEntities(DRCViolation source, DRCViolation dest) {
      if (source == null || dest == null) {
         return;
      }

      int num = source.getNumOfEntities();
      for (int i = 0; i < num; i++) {
         dest.addEntity(source.getEntityType(i), source.getEntityName(i));
      }
   }

   /**
    * Returns null when nothing is selected or no violations are held.
    */
   private DRCViolation getSelectedViolation() {
      int index = violationList.getSelectedIndex();
      if (index >= 0 && violations.size() > 0) {
         return (DRCViolation) violations.elementAt(index);
      }
      return null;
   }

   public void selectViolation(int index) {
      if (index >= 0 && index < violations.size()) {
         violationList.setSelectedIndex(index);
      }
   }

   public int getSelectedIndex() {
      return violationList.getSelectedIndex();
   }

   /**
    * Only the true case acts: it makes the components non-editable. Passing false leaves them
    * unchanged.
    */
   public void setRunning(boolean enable) {
      if (enable) {
         setComponentsEditable(false);
      }
   }

   /**
    * Converts the rule values from the previous units to the new ones by the ratio of the two
    * conversion factors. For example, if the new units' factor is ten times the previous one,
    * every rule value is scaled by 10. lastUnits is updated before scaling, so a repeated event
    * for the same selection yields a factor of 1 and leaves the values unchanged.
    */
   public void itemStateChanged(ItemEvent e) {
      if (e.getSource() == unitsCombo) {
         int index = unitsCombo.getSelectedIndex();
         if (index < 0) {
            return;
         }
         int selectedUnits = lengthUnits[index];
         int res = (int) getBean().getFileInfo().getInsertion().dpi.x;
         double factor = Util.getConversionFactor(selectedUnits, res, getFileUnits()) /
                         Util.getConversionFactor(lastUnits, res, getFileUnits());
         lastUnits = selectedUnits;

         scaleRules(factor);

         // update the table
         ruleTable.updateLayout();
         broadcastDialogState(0);
      }
   }

   private void scaleRules(double factor) {
      for (int i = 0; i < ruleItems.length; i++) {
         ruleItems[i].applyScale(factor);
      }
   }

   /**
    * Ignores selection changes while the view is locked or a search is running. Otherwise it
    * clears pendingHighlight, resolves the selected violation's entities, selects and highlights
    * them and zooms to them. findEntities can set pendingHighlight again if some entity cannot be
    * resolved yet.
    */
   public void valueChanged(EventObject e) {
      if (isViewLocked() || !searchFinished) {
         return;
      }

      // Update the message describing the selected violation
      updateDescription();

      if (searchFinished) {
         pendingHighlight = false;
         DRCViolation curDRC = getSelectedViolation();
         if (curDRC != null) {
            Vue2DEntity selObjs[] = findEntities(curDRC);

            Vue2DController controller = getController2D();
            controller.getSelector().set(selObjs, null);
            controller.getHighlight().set(selObjs);

            if (selObjs != null) {
               zoomToEntities(selObjs);
            }
         }
      }
      broadcastDialogState(0);
   }

   private Vue2DController getController2D() {
      return getBean().getController().get2DController();
   }

   /**
    * Entity changes in the model can make entities resolvable that were missing when the violation
    * was first selected, so the pending highlight is retried on each such event.
    */
   public void onModelEvent(VueModelEvent event) {
      if (event.getType() == VueModelEvent.ONENTITYCHANGED) {
         highlightPendingSelection();
      }
   }

   /**
    * Clears pendingHighlight only after some entities are found and zoomed to, or when there is no
    * selection any more. While nothing resolves, the flag stays set for the next event.
    */
   private void highlightPendingSelection() {
      if (pendingHighlight) {
         DRCViolation curDRC = getSelectedViolation();
         if (curDRC != null) {
            Vue2DEntity selObjs[] = findEntities(curDRC);

            Vue2DController controller = getController2D();
            controller.getSelector().set(selObjs, null);
            controller.getHighlight().set(selObjs);

            if (selObjs != null) {
               zoomToEntities(selObjs);
               pendingHighlight = false;
            }
         }
         else {
            pendingHighlight = false;
         }
      }
   }

   /**
    * If the violation has no entities yet, they are fetched first. Each type/name pair is then
    * looked up in the 2D controller; a pair that cannot be resolved marks the highlight as
    * pending. Returns null rather than an empty array when nothing resolves, and callers test for
    * null before zooming.
    */
   private Vue2DEntity[] findEntities(DRCViolation curDRC) {
      Vue2DEntity retVal[] = null;
      Vector entities = new Vector();
      int numEntities = curDRC.getNumOfEntities();

      Vue2DController controller = getController2D();

      if (numEntities == 0) {
         fetchViolationDetails(curDRC);
         numEntities = curDRC.getNumOfEntities();
      }

      if (numEntities > 0) {
         Vue2DEntity entity = null;

         for (int i = 0; i < numEntities; i++) {
            entity = controller.getEntity(curDRC.getEntityType(i), curDRC.getEntityName(i));
            if (entity != null) {
               entities.addElement(entity);
            }
            else {
               pendingHighlight = true;
            }
         }
      }

      if (entities.size() > 0) {
         retVal = new Vue2DEntity[entities.size()];
         entities.copyInto(retVal);
      }

      return retVal;
   }

   /**
    * Combines the extents of all entities whose min.x <= max.x, makes the box y-ascending, and
    * then grows it by half its size on every side. A 10 by 4 box becomes 20 by 8 around the same
    * centre. A zero width takes the height (and the reverse), and both become 1 when both are
    * zero. The y values are then swapped back to descending order before the page rotation and
    * flip are applied. If no entity has usable extents, an EmptyExtentsRunnable is posted instead
    * of changing the view.
    */
   private void zoomToEntities(Vue2DEntity selObjs[]) {
      PAN_CtlRange combinedBounds = null;
      PAN_CtlRange extents = null;

      // loop through the selected objects and get bounding box
      for (int i = 0; i < selObjs.length; i++) {
         extents = selObjs[i].getExtents();
         if (extents != null && extents.min.x <= extents.max.x) {
            if (combinedBounds == null) {
               combinedBounds = new PAN_CtlRange(extents);
            }
            else {
               combinedBounds = combinedBounds.union(extents);
            }
         }
      }

      if (combinedBounds != null) {
         if (combinedBounds.min.y > combinedBounds.max.y) {
            combinedBounds.swapY();
         }

         double xSize = combinedBounds.width();
         double ySize = combinedBounds.height();
         if (xSize == 0) {
            xSize = (ySize != 0 ? ySize : 1);
         }

         if (ySize == 0) {
            ySize = (xSize != 0 ? xSize : 1);
         }

         combinedBounds.min.x -= xSize / 2;
         combinedBounds.min.y -= ySize / 2;
         combinedBounds.max.x += xSize / 2;
         combinedBounds.max.y += ySize / 2;
         if (combinedBounds.min.y < combinedBounds.max.y) {
            combinedBounds.swapY();
         }

         int flip = getBean().getFlip();
         int rotate = getBean().getRotate();
         // Flip bit 1 negates x and bit 2 negates y of both corners. This happens between
         // offset(center) and translate(center), and the corners are re-sorted afterwards.
         if (flip != 0 || rotate != 0) {
            PAN_CtlPoint center = getBean().getPageSize().center();
            if (rotate != 0) {
               combinedBounds.rotate(center, rotate);
               combinedBounds.swapY();
            }
            combinedBounds.offset(center);
            if (flip != 0) {
               combinedBounds.min.scale(((flip & 1) != 0 ? -1.0 : 1.0),
                                        ((flip & 2) != 0 ? -1.0 : 1.0));
               combinedBounds.max.scale(((flip & 1) != 0 ? -1.0 : 1.0),
                                        ((flip & 2) != 0 ? -1.0 : 1.0));
               combinedBounds.sortpoints();
               combinedBounds.swapY();
            }
            combinedBounds.translate(center);
         }
         getBean().setViewExtents(combinedBounds);
      }
      else {
         // none of the entities has usable extents
         GUIFactory.getUtilities().invokeLater(new EmptyExtentsRunnable(this));
      }
   }

   protected void dialogAction(ActionEvent event) {
      if (event.getSource() == exportButton) {
         exportResults();
      }
   }

   /**
    * Button indexes follow buttonNames: 0 run or stop, 1 reset, 2 close, 3 help.
    */
   protected void buttonAction(int buttonIndex) {
      switch (buttonIndex) {
         case 0: //RUN/STOP
         {
            // Pending cell edits are committed before the run task is posted, so the request built
            // later sees the edited values. The run is deferred through invokeLater instead of
            // starting directly here.
            if (verifyState == STATE_IDLE) {
               searchRequested = true;
               stopCellEditing();
               RunDrcRunnable verifyTask = new RunDrcRunnable(this);
               GUIFactory.getUtilities().invokeLater(verifyTask);
            }
            else {
               cancelSearch();
            }
            break;
         }

         case 1: //RESET
         {
            clearResults();
            break;
         }

         case 2: //CLOSE, close the dialog
         {
            // Settings are saved after the dialog has closed, and only when the view is not
            // locked.
            close();
            if (!isViewLocked()) {
               saveSettings();
            }
            break;
         }

         case 3: //HELP
         {
            getFrame().showHelp();
            break;
         }
      }
   }

   /**
    * Commits an edit still open in the rule table; without this, a value being typed would not be
    * in the model when buildRequest reads it.
    */
   private void stopCellEditing() {
      // Force existing table edits to applied
      int row = ruleTable.getEditingRow();
      int col = ruleTable.getEditingColumn();
      if (row >= 0 && col >= 0) {
         ruleTable.stopCellEditing(row, col);
      }
   }

   /**
    * Returns without changing state if the request is invalid. Otherwise it cancels any earlier
    * job, clears searchFinished before the running state is shown, and queues a new search job on
    * the bean's root job group; the job reports back through onResultsUpdate.
    */
   private void startSearch() {
      DRCRequest request = buildRequest();
      if (request == null) {
         return;
      }

      cancelJob();
      VerifyDesignDialog myDlg = this;
      searchFinished = false;
      setState(STATE_RUNNING);

      searchJob = new ViolationSearchJob(this, "Get Violations", request, myDlg);
      getBean().getRootJobGroup().add(searchJob);
   }

   /**
    * Cancels the job unless the view is locked; the dialog moves to the done state in either case
    * and keeps the violations found so far.
    */
   private void cancelSearch() {
      if (!isViewLocked()) {
         cancelJob();
      }
      setState(STATE_DONE);
   }

   /**
    * Drops all results and returns to idle, which re-enables the rule controls that the running
    * and done states leave disabled.
    */
   private void clearResults() {
      if (!isViewLocked()) {
         cancelJob();
      }
      violations.removeAllElements();
      refreshViolationList();
      setState(STATE_IDLE);
   }

   /**
    * Applies each enabled row in table row order to the request, converted by computeUnitScale.
    * The maximum violation count must be an integer of at least 1. If it is not, the warning shown
    * by checkMinInteger is followed by focusing and selecting the field, and null is returned, so
    * the rules already applied are discarded.
    */
   private DRCRequest buildRequest() {
      DRCRequest request = new DRCRequest();

      double unitsFactor = computeUnitScale();
      RuleTableModel model = ruleModel;
      for (int ruleIdx = 0; ruleIdx < model.getRowCount(); ruleIdx++) {
         Boolean enabled = ((Boolean) model.getValueAt(ruleIdx, 0));
         if (enabled.booleanValue()) {
            model.getRule(ruleIdx).applyToRequest(request, unitsFactor);
         }
      }

      if (checkMinInteger(maxViolationField.getText(), 1)) {
         request.setMaxViolations(parseMaxViolations(maxViolationField));

         // display units of the viewer
         request.setUnitsFactor(1.0 / unitsFactor);
         request.setUnitsString((String) unitsCombo.getCSelectedItem());

         request.setInsertionInfo(new DocumentInsertionInfo(getBean().getFileInfo().getInsertion()));
         return request;
      }
      maxViolationField.requestFocus();
      maxViolationField.selectAll();
      return null;
   }

   /**
    * Ratio of the file-units conversion factor to that of the selected units. A selected units
    * code of 16 is treated as the file units, which makes the ratio the file units' factor divided
    * by itself.
    */
   private double computeUnitScale() {
      int fileUnits = getFileUnits();
      int unitsSelected = lengthUnits[unitsCombo.getSelectedIndex()];
      int res = (int) getBean().getFileInfo().getInsertion().dpi.x;
      // use the file units for this entry
      if (unitsSelected == 16) {
         unitsSelected = fileUnits;
      }
      return Util.getConversionFactor(fileUnits, res) /
             Util.getConversionFactor(unitsSelected, res, fileUnits);
   }

   /**
    * The maximum violation count is validated without a message and is skipped when invalid; rule
    * values and the selected units code are always written. loadUnitsSelection and
    * initializeValues read these same keys.
    */
   private void saveSettings() {
      Profile profile = getBean().getProfile();
      double unitsFactor = getUnitsFactor();

      if (isValidInteger(maxViolationField.getText(), 1, false)) {
         profile.addInteger(profileSection, maxViolationKey, parseMaxViolations(maxViolationField));
      }

      for (int i = 0; i < ruleItems.length; i++) {
         ruleItems[i].saveToProfile(profile, unitsFactor);
      }
      profile.addInteger("Options", "MEASUREMENTUNITS", lengthUnits[unitsCombo.getSelectedIndex()]);
   }

   /**
    * Returns -1 if the field is null or its text is not an integer.
    */
   private int parseMaxViolations(CTextField maxComp) {
      int retVal = -1;
      try {
         if (maxComp != null) {
            retVal = (new Integer(maxComp.getText())).intValue();
         }
      }
      catch (Exception exp) {
         // not a number, -1 is returned
      }
      return retVal;
   }

   /**
    * Cancels a running search, queues a SimplifyModelJob when the view is not locked, and releases
    * the rule table. Any exception is logged so that super.close() still runs.
    */
   public void close() {
      try {
         if (!searchFinished) {
            cancelJob();
         }

         if (!isViewLocked()) {
            VueBean currentBean = getBean();

            if (currentBean != null) {
               currentBean.getRootJobGroup().add(new SimplifyModelJob(this, "Simplify Model"));
            }
         }

         ruleTable.destroy();
      }
      catch (Exception e) {
         Messages.error("Dialog dispose exception: " + e);
      }

      super.close();
   }

   /**
    * The file type is chosen by the chosen name only: a name ending in ".csv" (case-sensitive)
    * gets the CSV report, any other name the text report. The default name is DRC_Results.txt.
    * Write errors are reported through Messages.error.
    */
   private void exportResults() {
      FileDialog dialog = createFileDialog("ECAD_SAVE_AS", FileDialog.SAVE);
      dialog.setFile("DRC_Results.txt");
      dialog.show();
      String filePath = null;

      if (dialog.getFile() != null) {
         filePath = dialog.getDirectory() + dialog.getFile();

         try {
            if (filePath.endsWith(".csv")) {
               writeCsvReport(filePath);
            }
            else {
               writeTextReport(filePath);
            }
         }
         catch (IOException exp) {
            Messages.error("Error while export data to file", exp);
         }
      }
   }

   /**
    * Labels are padded to the longest label among all rules, including disabled ones, so the
    * values line up. With labels of 10 and 14 characters, the shorter one gets 4 spaces. Rules
    * whose getValueType() is -1 are listed without a value. The settings block is followed by the
    * violation count and each full description, separated by dashed lines.
    */
   private void writeTextReport(String filePath) throws IOException {

      FileOutputStream fileOutputStream = new FileOutputStream(filePath);
      OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
      BufferedWriter bufWriter = new BufferedWriter(outputStreamWriter);
      PrintWriter printWriter = new PrintWriter(bufWriter);

      printWriter.println("Design Rule Violation Report:");
      printWriter.println("");
      printWriter.println("");
      printWriter.println("\t\t\t\tVerify Design Settings");
      printWriter.println("Design Rules:");
      int maxLabelLength = 0;
      int currentLabelLength = 0;
      for (int i = 0; i < ruleItems.length; ++i) {
         currentLabelLength = ruleItems[i].getLabel().length();
         if (currentLabelLength > maxLabelLength) {
            maxLabelLength = currentLabelLength;
         }
      }

      for (int i = 0; i < ruleItems.length; ++i) {
         if (ruleItems[i].isEnabled()) {
            currentLabelLength = ruleItems[i].getLabel().length();
            String ruleLine = "";
            for (int j = 0; j < maxLabelLength - currentLabelLength; ++j) {
               ruleLine += " ";
            }
            ruleLine = "\t" + ruleItems[i].getLabel() + ruleLine + "\t\t"
                       + (ruleItems[i].getValueType() != -1 ? ruleItems[i].getValueText() : "");
            printWriter.println(ruleLine);
         }
      }

      printWriter.println("Maximum Violations: " + maxViolationField.getText());
      printWriter.println("Distance Units:     " + unitsCombo.getCSelectedItem());
      printWriter.println("");
      printWriter.println("");
      printWriter.println("Total Number Of Violation Found = " + violations.size());
      printWriter.println("");
      printWriter.println("---------------------------------------------");

      for (int i = 0; i < violations.size(); i++) {
         printWriter.println(((DRCViolation) violations.elementAt(i)).getDescription());
         printWriter.println("---------------------------------------------");
      }
      printWriter.close();
   }

   /**
    * The header starts with a newline, so the file begins with an empty line. After the header
    * comes one getCSVDescription line per violation, in list order.
    */
   private void writeCsvReport(String filePath) throws IOException {

      FileOutputStream fileOutputStream = new FileOutputStream(filePath);
      OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
      BufferedWriter bufWriter = new BufferedWriter(outputStreamWriter);
      PrintWriter printWriter = new PrintWriter(bufWriter);

      printWriter.println(
         "\nViolation Type, Value Title, Value, Units, Entity Type 1, Entity Name, Point 1 X, Point 1 Y, " +
         "Entity Type 2, Entity Name, Point 2 X, Point 2 Y ");

      for (int i = 0; i < violations.size(); i++) {
         printWriter.println(((DRCViolation) violations.elementAt(i)).getCSVDescription());
      }
      printWriter.close();
   }

   /**
    * Prefixes the message with indent spaces, so an indent of 3 puts three spaces in front of it.
    */
   private void writeIndented(PrintWriter pw, String message, int indent) {
      for (int i = 0; i < indent; i++) {
         message = " " + message;
      }
      pw.println(message);
   }

   /**
    * A null result means the search has ended; a non-null result carries a batch of new
    * violations. Each one is inserted before the first held violation whose brief description is
    * greater, so equal descriptions stay in arrival order. For example, with A and C held, B goes
    * to index 1 and a second C is appended. The list is refreshed only for non-null batches, and
    * the state then follows searchFinished.
    */
   public Object onResultsUpdate(TaskResults result) {
      Object resultsArray[] = null;

      if (result != null) {
         resultsArray = result.getResults();
      }

      // insert the new violations sorted by brief description
      for (int i = 0; resultsArray != null && i < resultsArray.length; i++) {
         String resDesc = ((DRCViolation) resultsArray[i]).getBriefDescription();
         int newIdx = -1;
         for (int j = 0; j < violations.size(); j++) {
            if (((DRCViolation) violations.elementAt(j)).getBriefDescription().compareTo(resDesc) > 0) {
               newIdx = j;
               break;
            }
         }

         if (newIdx == -1) {
            violations.addElement(resultsArray[i]);
         }
         else {
            violations.insertElementAt(resultsArray[i], newIdx);
         }
      }

      if (result == null) {
         searchFinished = true;
      }
      else {
         refreshViolationList();
      }

      setState(searchFinished ? STATE_DONE : STATE_RUNNING);

      broadcastDialogState(0);

      return null;
   }

   /**
    * Does nothing when no bean is attached. Otherwise it marks the search finished and clears
    * searchJob before cancelling, so the field no longer refers to the cancelled job.
    */
   private void cancelJob() {
      if (getBean() == null) {
         return;
      }

      searchFinished = true;
      Job job = searchJob;

      if (job != null) {
         searchJob = null;
         job.cancel();
      }
   }

   /**
    * Run is enabled only if at least one rule is enabled; reset and export stay disabled because
    * there are no results in this state.
    */
   private void setIdleState() {
      //Enable GUI components
      ruleTable.setEnabled(true);
      maxViolationField.setEditable(true);
      unitsCombo.setEnabled(true);

      CButton buttons[] = getButtons();
      boolean enabled = false;
      for (int i = 0; i < ruleItems.length; i++) {
         if (ruleItems[i].isEnabled()) {
            enabled = true;
            break;
         }
      }
      buttons[0].setEnabled(enabled);
      buttons[1].setEnabled(false);
      exportButton.setEnabled(false);
      setStatusText("");
   }

   /**
    * Locks the rule controls, turns the run button into a stop button, and disables reset and
    * close until the search ends or is stopped.
    */
   private void setRunningState() {
      //Disable GUI components
      ruleTable.setEnabled(false);
      maxViolationField.setEditable(false);
      unitsCombo.setEnabled(false);

      //The RunDRC button is now a STOP button
      CButton buttons[] = getButtons();
      buttons[0].setText(resolveDialogString("STOP"));
      buttons[1].setEnabled(false);
      buttons[2].setEnabled(false);
      setStatusText(resolveDialogString("MSG_VERIFY_DESIGN_"));
   }

   /**
    * Restores the run label but leaves it disabled; the rule controls also stay disabled, so reset
    * is the way back to a new run. The violation count is passed as the single MessageFormat
    * argument, and export is enabled only when violations exist.
    */
   private void setDoneState() {
      CButton buttons[] = getButtons();
      buttons[0].setText(resolveDialogString("ECAD_RUNDRC"));
      buttons[0].setEnabled(false);

      String status = "";
      if (violations.size() > 0) {
         status = resolveDialogString("MSG_VERIFY_DESIGN_DONE");

         String num = "";
         num += violations.size();
         Object args[] = {num};
         status = new MessageFormat(status).format(args);
      }
      else {
         status = resolveDialogString("MSG_VERIFY_DESIGN_NOERR");
      }

      setStatusText(status);
      exportButton.setEnabled(violations.size() > 0);
      buttons[1].setEnabled(true);
      buttons[2].setEnabled(true);
   }

   /**
    * verifyState is stored before the matching layout method runs; buttonAction reads it to decide
    * between run and stop.
    */
   private void setState(int newState) {
      verifyState = newState;

      switch (newState) {
         case STATE_IDLE:
            setIdleState();
            break;

         case STATE_RUNNING:
            setRunningState();
            break;

         case STATE_DONE:
            setDoneState();
            break;

         default:
            break;
      }
   }

   /**
    * Eight components: the editable controls and result views, plus the run and close buttons
    * (indexes 0 and 2).
    */
   protected CComponent[] getStateComponents() {
      CComponent components[] = new CComponent[8];
      int idx = 0;
      components[idx++] = ruleTable;
      components[idx++] = maxViolationField;
      components[idx++] = unitsCombo;
      components[idx++] = violationList;
      components[idx++] = exportButton;
      components[idx++] = descriptionArea;

      CButton[] buttons = getButtons();
      components[idx++] = buttons[0]; //RUN
      components[idx++] = buttons[2]; //CLOSE

      return components;
   }

   protected int getDialogType() {
      return 4;
   }

   /**
    * Only state type 0 is extended. It adds one {enabled, value} pair per rule in ruleItems order,
    * the model's row order and the selected list index.
    */
   public DialogState getDialogState(int stateType) {
      DialogState dialogState = super.getDialogState(stateType);

      if (stateType == 0) {
         Hashtable ht = (Hashtable) dialogState.getState();
         Object[] ruleItemsState = new Object[ruleItems.length];
         for (int i = 0; i < ruleItemsState.length; i++) {
            ruleItemsState[i] = new Object[] {new Boolean(ruleItems[i].isEnabled()), ruleItems[i].getValue()};
         }

         ht.put(rulesStateKey, ruleItemsState);
         ht.put(columnsStateKey, ruleModel.getRowOrder());
         ht.put(selectionStateKey, new Integer(violationList.getSelectedIndex()));
      }
      return dialogState;
   }

   /**
    * Restores what getDialogState stored, pairing stored entries with ruleItems by position, so
    * both sides need the same rule order. A selected index below zero leaves the list selection
    * alone.
    */
   public void setDialogState(DialogState state) {
      super.setDialogState(state);

      Hashtable ht = (Hashtable) state.getState();

      if (ht != null) {
         Object[] ruleItemsState = (Object[]) ht.get(rulesStateKey);
         for (int i = 0; i < ruleItemsState.length; i++) {
            Object[] ruleItemState = (Object[]) ruleItemsState[i];
            ruleItems[i].setEnabled(((Boolean) ruleItemState[0]).booleanValue());
            ruleItems[i].setValue(ruleItemState[1]);
         }

         int[] columnsOrder = (int[]) ht.get(columnsStateKey);
         ruleModel.setRowOrder(columnsOrder);
         ruleTable.updateLayout();

         int selected = ((Integer) ht.get(selectionStateKey)).intValue();
         if (selected >= 0) {
            violationList.setSelectedIndex(selected);
         }
      }
   }

   /**
    * Returns null and warns for text that is not a number or is negative; zero is accepted. For
    * example, "-2" and "abc" both give null with the ASKPOSITIVEVALUE message, and "0" gives 0.0.
    */
   private Double parseDouble(String value) {
      Double retVal = null;
      try {
         retVal = Double.valueOf(value);
      }
      catch (NumberFormatException exp) {
         /*Do nothing*/
      }

      if (retVal == null) {
         showMessage("ASKPOSITIVEVALUE", null);
      }
      else if (retVal.doubleValue() < 0) {
         showMessage("ASKPOSITIVEVALUE", null);
         retVal = null;
      }

      return retVal;
   }

   private boolean checkMinInteger(String value, int min) {
      return isValidInteger(value, min, true);
   }

   /**
    * Text that is not an integer, including an empty string, fails just like a value below min;
    * with min 1, "0" fails. The ASKPOSITIVEINTEGER message appears only when showMessage is true.
    */
   private boolean isValidInteger(String value, int min, boolean showMessage) {
      boolean retVal = true;
      try {
         if (Integer.valueOf(value).intValue() < min) {
            retVal = false;
         }
      }
      catch (NumberFormatException exp) {
         retVal = false;
      }

      if (retVal == false && showMessage) {
         showMessage("ASKPOSITIVEINTEGER", null);
      }
      return retVal;
   }

   /**
    * Resolves the key as a dialog string, formats it with MessageFormat when args are given, and
    * shows it over the client area titled with the frame's short name. A null key shows nothing.
    */
   private void showMessage(String key, Object args[]) {
      if (key != null) {
         String msg = resolveDialogString(key);
         if (args != null) {
            msg = new MessageFormat(msg).format(args);
         }
         GUIFactory.createOptionPane().showMessageDialog(getClientArea(),
                                                         msg,
                                                         Resources.loadFrameString("JVUE_SHORTNAME"),
                                                         2);
      }
   }

   /**
    * A null text becomes an empty string, and the update is deferred through invokeLater rather
    * than applied directly.
    */
   private void setStatusText(String text) {
      final String statusText = text != null ? text : "";
      GUIFactory.getUtilities().invokeLater(new StatusTextRunnable(this, statusText));
   }

   /**
    * The static methods from here down let other classes in this package read and change the
    * dialog's private state and call its private methods without widening their visibility.
    */
   static boolean isSearchRequested( VerifyDesignDialog dialog )
   {
      return dialog.searchRequested;
   }

   static void runSearch( VerifyDesignDialog dialog )
   {
      dialog.startSearch();
   }

   static VueBean getVueBean( VerifyDesignDialog dialog )
   {
      return dialog.getBean();
   }

   static Vue2DController getController2DOf( VerifyDesignDialog dialog )
   {
      return dialog.getController2D();
   }

   static boolean checkIntegerOf( VerifyDesignDialog dialog, String value, int min )
   {
      return dialog.checkMinInteger( value, min );
   }

   static CTable getRuleTable( VerifyDesignDialog dialog )
   {
      return dialog.ruleTable;
   }

   /**
    * Returns the value it stored, so a caller can set the flag and test it in one expression.
    */
   static boolean setSearchRequested( VerifyDesignDialog dialog, boolean requested )
   {
      dialog.searchRequested = requested;
      return requested;
   }

   static Double parseDoubleOf( VerifyDesignDialog dialog, String value )
   {
      return dialog.parseDouble( value );
   }

   static int getVerifyState( VerifyDesignDialog dialog )
   {
      return dialog.verifyState;
   }

   static void setIdleStateOf( VerifyDesignDialog dialog )
   {
      dialog.setIdleState();
   }

   /**
    * broadcastDialogStateOf and broadcastDialogStateFor both forward to broadcastDialogState with
    * the value unchanged.
    */
   static void broadcastDialogStateOf( VerifyDesignDialog dialog, int value )
   {
      dialog.broadcastDialogState( value );
   }

   static boolean isViewLockedOf( VerifyDesignDialog dialog )
   {
      return dialog.isViewLocked();
   }

   static void broadcastDialogStateFor( VerifyDesignDialog dialog, int value )
   {
      dialog.broadcastDialogState( value );
   }

   static CTextArea getDescriptionArea( VerifyDesignDialog dialog )
   {
      return dialog.descriptionArea;
   }
}
