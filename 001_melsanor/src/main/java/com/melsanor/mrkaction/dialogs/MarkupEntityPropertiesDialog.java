/*
 * Edits line, fill, arrow, layer, leader alignment and text box settings for the selected markup
 * entity, or for the default entity spec when nothing is selected. Each combo box is bound to a
 * modify action that has immediate apply turned off, so nothing changes until OK. `buildDialog`
 * creates the actions, populates the combo boxes, attaches the actions and registers this dialog
 * as a markup listener. `close` detaches them again. On OK the custom line width is validated, and
 * `applySettings` writes every value both to the entity spec and to the bean's default spec. It
 * then broadcasts `MARKUPSETPROPERTY`, which this dialog also receives in order to refresh the
 * width field.
 */
package com.melsanor.mrkaction.dialogs;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.MarkupEntitySpec;
import com.melsanor.markupbean.MarkupLayer;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.markupbean.event.MarkupEventListener;
import com.melsanor.mrkaction.MrkActionModifyArrowStyle;
import com.melsanor.mrkaction.MrkActionModifyFillColor;
import com.melsanor.mrkaction.MrkActionModifyFillType;
import com.melsanor.mrkaction.MrkActionModifyLineColor;
import com.melsanor.mrkaction.MrkActionModifyLineStyle;
import com.melsanor.mrkaction.MrkActionModifyLineThickness;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueframe.VueFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.text.ParseException;

/**
 * Dialog for editing the properties of the selected markup entity, or of
 * the default entity spec when nothing is selected.
 */
public class MarkupEntityPropertiesDialog extends VueBasicDialog
                                          implements MarkupEventListener {
   /**
    * The preferred height that `applyComboHeights` gives to every editor row.
    */
   static final int ROW_HEIGHT = 29;

   /**
    * Starts as resource keys. `getAlignmentNames` overwrites each entry in place with its loaded
    * text. The position in the array is the alignment value stored in the spec, and the array is
    * static, so all instances share the loaded names.
    */
   private static final String[] ALIGNMENT_NAMES = {"ALIGN_TOPLEFT",
                                                    "ALIGN_TOPCENTER",
                                                    "ALIGN_TOPRIGHT",
                                                    "ALIGN_CENTERLEFT",
                                                    "ALIGN_CENTERCENTER",
                                                    "ALIGN_CENTERRIGHT",
                                                    "ALIGN_BOTTOMLEFT",
                                                    "ALIGN_BOTTOMCENTER",
                                                    "ALIGN_BOTTOMRIGHT"};
   /**
    * The index of the center-center entry. It is forced when the leader alignment is locked.
    */
   static final int DEFAULT_ALIGNMENT = 4;
   /**
    * Static, so the alignment names are loaded at most once per class, not once per dialog.
    */
   private static boolean alignmentNamesLoaded = false;
   /**
    * True when the page transform is transformed. In that case the alignment combo is fixed to
    * `DEFAULT_ALIGNMENT` and disabled, and `applySettings` skips writing the alignment.
    */
   private boolean leaderAlignmentLocked = false;

   private CComboBox lineColorCombo = GUIFactory.createComboBox();  
   private CComboBox lineStyleCombo = GUIFactory.createComboBox();  
   private CComboBox lineThicknessCombo = GUIFactory.createComboBox();  
   private CTextField widthTextField = GUIFactory.createTextField();
   private CComboBox arrowStyleCombo = GUIFactory.createComboBox();  
   private CComboBox fillTypeCombo = GUIFactory.createComboBox();  
   private CComboBox fillColorCombo = GUIFactory.createComboBox();  
   private CComboBox layerCombo = GUIFactory.createComboBox();  
   private CComboBox leaderAlignmentCombo = GUIFactory.createComboBox();
   private CComboBox boundingBoxCombo = GUIFactory.createComboBox();

   private MrkActionModifyLineThickness lineThicknessAction = null;
   private MrkActionModifyLineStyle lineStyleAction = null;
   private MrkActionModifyLineColor lineColorAction = null;
   private MrkActionModifyFillType fillTypeAction = null;
   private MrkActionModifyFillColor fillColorAction = null;
   private MrkActionModifyArrowStyle arrowStyleAction = null;

   /** Construct the markup entity properties dialog box. */
   public MarkupEntityPropertiesDialog(VueFrame frame) {
      super(frame, "MARKUP_ENTITY_PROPERTIES");
      // The bean and its markup bean must already exist when the dialog is constructed.
      leaderAlignmentLocked = getBean().getMarkupBean().getPageTransform().isTransformed();
   }

   /** Initialize all actions. */
   private final void initActions() {
      VueFrame frame = getFrame();

      // Create an action for setting the line thickness.
      lineThicknessAction = new MrkActionModifyLineThickness();  
      // With immediate apply turned off, each action only records the user's choice.
      // `applySettings` reads the choices back when OK is pressed.
      lineThicknessAction.setApplyImmediately(false);
      lineThicknessAction.setItemViewPriority();
      lineThicknessAction.setFrame(frame);

      // Create an action for setting the line style.
      lineStyleAction = new MrkActionModifyLineStyle();  
      lineStyleAction.setApplyImmediately(false);
      lineStyleAction.setFrame(frame);

      // Create an action for setting the line color.
      lineColorAction = new PropertiesLineColorAction(this);
      lineColorAction.setApplyImmediately(false);
      lineColorAction.setFrame(frame);

      // The fill type action is seeded from the spec's current fill type, but only when a spec is
      // available.
      fillTypeAction = new MrkActionModifyFillType();
      MarkupEntitySpec spec = getEntitySpec();
      if (spec != null) {
         fillTypeAction.setFillType(spec.getFillType());
      }
      fillTypeAction.setApplyImmediately(false);
      fillTypeAction.setFrame(frame);

      fillColorAction = new PropertiesFillColorAction(this);
      fillColorAction.setApplyImmediately(false);
      fillColorAction.setFrame(frame);

      arrowStyleAction = new MrkActionModifyArrowStyle();
      arrowStyleAction.setApplyImmediately(false);
      arrowStyleAction.setFrame(frame);

      // The field is read-only at first. `onMarkupEvent` makes it editable only when the thickness
      // action is in custom width mode.
      widthTextField.setEditable(false);

      // These three methods dereference the result of `getEntitySpec` directly, so they expect the
      // bean to have a markup bean.
      populateLayers();
      populateLeaderAlignments();
      populateBoundingBoxChoices();
   }

   // ***************************************************
   // Implement the VueBasicDialog methods.

   /** Build the dialog from the resources and initialize the values. */
   public void buildDialog() {
      super.buildDialog();
      initActions();
      // Create required labels.
      CLabel lineStyleLabel = createLabel("LINESTYLE");
      CLabel lineColorLabel = createLabel("LINECOLOR");
      CLabel lineThicknessLabel = createLabel("LINETHICKNESS");
      CLabel widthLabel = createLabel("WIDTH_PIXELS");
      CLabel arrowStyleLabel = createLabel("ARROWSTYLE");
      CLabel fillTypeLabel = createLabel("FILLTYPE");
      CLabel fillColorLabel = createLabel("FILLCOLOR");
      CLabel layerLabel = createLabel("MARKUP_LAYER");
      CLabel leaderAlignmentLabel = createLabel("LEADER_ALIGNMENT");
      CLabel boundingBoxLabel = createLabel("TEXT_BOX_VISIBILITY");

      // Dialog panel:  two columns of labels and editors
      CPanel panel = GUIFactory.createPanel(new StackLayout(2, 4, 4, 6));
      panel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 2, 0)));

      panel.add((Component) lineColorLabel);
      panel.add((Component) lineColorCombo);

      panel.add((Component) lineStyleLabel);
      panel.add((Component) lineStyleCombo);

      panel.add((Component) lineThicknessLabel);
      panel.add((Component) lineThicknessCombo);

      panel.add((Component) widthLabel);
      panel.add((Component) widthTextField);

      panel.add((Component) arrowStyleLabel);
      panel.add((Component) arrowStyleCombo);

      panel.add((Component) fillTypeLabel);
      panel.add((Component) fillTypeCombo);

      panel.add((Component) fillColorLabel);
      panel.add((Component) fillColorCombo);

      panel.add((Component) layerLabel);
      panel.add((Component) layerCombo);      

      panel.add((Component) leaderAlignmentLabel);
      panel.add((Component) leaderAlignmentCombo);
      panel.add((Component) boundingBoxLabel);
      panel.add((Component) boundingBoxCombo);

      // Runs after every editor has been added. From this point the dialog receives markup events
      // until `detachActions` runs.
      attachActions();
      // Prevent dialog changes when in collaboration session.
      if (isInCollaborationSession()) {
         lineColorCombo.setEnabled(false);
         layerCombo.setEnabled(false);
      }
      applyComboHeights();

      addCenterComponent(panel);
   }

   /** Is a collaboration session active?
    @return True if in a session.
    */
   private boolean isInCollaborationSession() {
      // Reports false when there is no bean or no collaboration bean.
      boolean b = false;
      VueBean bean = getBean();
      if (bean != null) {
         CollaborationBean c = bean.getCollaborationBean();
         if (c != null) {
            b = c.isInSession();
         }
      }
      return b;
   }

   /**
    * Give all editors the same fixed row height.
    */
   private void applyComboHeights() {
      CComponent[] comps = {
            lineStyleCombo,
            lineColorCombo,
            lineThicknessCombo,
            widthTextField,
            arrowStyleCombo,
            fillTypeCombo,
            fillColorCombo,
            layerCombo,
            leaderAlignmentCombo,
            boundingBoxCombo
      };
      for (int i = 0; i < comps.length; i++) {
         Dimension size = comps[i].getPreferredSize();
         size.height = ROW_HEIGHT;
         comps[i].setPreferredSize(size);
      }
   }

   /**
    * Populate combo box with the layers of the entity's markup, falling
    * back to the active markup.
    */
   private void populateLayers() {
      // The markup whose layers are listed is the one in the bean's list that is identical to the
      // spec's markup. If none matches, the active markup is used.
      MarkupBean mbean = getBean().getMarkupBean();
      MarkupEntitySpec spec = getEntitySpec();
      MarkupLayer defaultLayer = spec.getMarkupLayer();
      Markup markupOfEntity = spec.getMarkup();
      Markup[] markups = mbean.getMarkups();
      Markup defaultMarkup = mbean.getActiveMarkup();
      for (int i = 0;  i < markups.length;  i++) {
         if (markupOfEntity == markups[i]) {
            defaultMarkup = markups[i];
            break;
         }
      }
      // Only an item whose layer is the same object as the spec's layer is selected explicitly.
      MarkupLayer[] layers = defaultMarkup.getLayers();
      for (int i = 0;  i < layers.length;  i++) {
         MarkupLayerItem item = new MarkupLayerItem(layers[i]);
         layerCombo.addItem(item);
         if (layers[i] == defaultLayer) {
            layerCombo.setSelectedItem(item);
         }
      }
   }

   /**
    * Populate combo box with legal leader alignments and select current.
    */
   private void populateLeaderAlignments() {
      MarkupEntitySpec spec = getEntitySpec();
      // The alignment value is used directly as a combo index. A value outside 0 to 8 leaves no
      // entry selected by this loop.
      int alignment = spec.getLeaderAlignment();
      String[] alignmentNames = getAlignmentNames();
      for (int i = 0;  i < alignmentNames.length;  i++) {
         leaderAlignmentCombo.addItem(alignmentNames[i]);
         if (i == alignment) {
            leaderAlignmentCombo.setSelectedIndex(i);
         }
      }
      // The lock overrides whatever selection the loop made.
      if (leaderAlignmentLocked) {
         leaderAlignmentCombo.setSelectedIndex(DEFAULT_ALIGNMENT);
         leaderAlignmentCombo.setEnabled(false);
      }
   }

   /** Populate the combo box and set selected to match markup entity. */
   private void populateBoundingBoxChoices() {
      MarkupEntitySpec spec = getEntitySpec();
      // Index 0 means on and index 1 means off. `applySettings` reads the combo back with the same
      // mapping.
      boolean visible = spec.isBoundingBoxVisible();
      boundingBoxCombo.addItem(getBundleString("ATTRIBUTE_ON"));
      boundingBoxCombo.addItem(getBundleString("ATTRIBUTE_OFF"));
      int n = visible ? 0 : 1;
      boundingBoxCombo.setSelectedIndex(n);
   }

   /**
    * Handle ok, cancel, or help request.
    */
   public void buttonAction(int index) {
      // Button 0 is OK, button 1 is Cancel and button 2 is Help. When the width is rejected, OK
      // returns without closing, so the user can correct the value.
      switch (index) {
         case 0:
            if (validateLineWidth() == false) {
               return;
            }
            applySettings();
            setResult(true);
            close();
            break;
         case 1:
            setResult(false);
            close();
            break;
         case 2:
            getFrame().showHelp();
            break;
      }
   }

   /** Close the dialog and detach actions. */
   public void close() {
      // `detachActions` runs after the base close, and it also removes this dialog from the markup
      // listener list.
      super.close();
      detachActions();
   }

   /**
    * Attach this dialog and action to the interface.
    */
   private void attachActions() {
      lineThicknessAction.addViewToContext(lineThicknessCombo);
      lineThicknessAction.updateData();
      lineThicknessAction.viewActivated();

      lineStyleAction.addViewToContext(lineStyleCombo);
      lineStyleAction.updateComboChoice();
      lineStyleAction.viewActivated();

      lineColorAction.addViewToContext(lineColorCombo);
      lineColorAction.updateData();
      lineColorAction.viewActivated();

      fillTypeAction.addViewToContext(fillTypeCombo);
      fillTypeAction.updateComboChoice();
      fillTypeAction.viewActivated();

      fillColorAction.addViewToContext(fillColorCombo);
      fillColorAction.updateData();
      fillColorAction.viewActivated();

      arrowStyleAction.addViewToContext(arrowStyleCombo);
      arrowStyleAction.updateData();
      arrowStyleAction.viewActivated();

      MarkupBean mbean = getBean().getMarkupBean();
      mbean.getMarkupBroadcaster().addMarkupEventListener(this);
   }

   /**
    * Detach actions from their combo boxes and stop listening to markup events.
    */
   public void detachActions() {
      // The null checks let the dialog be detached even when `initActions` never ran.
      if (lineThicknessAction != null) {
         lineThicknessAction.removeViewFromContext(lineThicknessCombo);
      }
      if (lineStyleAction != null) {
         lineStyleAction.removeViewFromContext(lineStyleCombo);
      }
      if (lineColorAction != null) {
         lineColorAction.removeViewFromContext(lineColorCombo);
      }
      if (fillTypeAction != null) {
         fillTypeAction.removeViewFromContext(fillTypeCombo);
      }
      if (fillColorAction != null) {
         fillColorAction.removeViewFromContext(fillColorCombo);
      }
      if (arrowStyleAction != null) {
         arrowStyleAction.removeViewFromContext(arrowStyleCombo);
      }
      // This undoes the listener registration made in `attachActions`.
      MarkupBean mbean = getBean().getMarkupBean();
      mbean.getMarkupBroadcaster().removeMarkupEventListener(this);
   }

   /**
    * Validate the custom line width and store it in the line thickness action.
    */
   private boolean validateLineWidth() {
      // Outside custom width mode the typed text is ignored and validation passes. The width then
      // comes from the thickness action's own choice.
      boolean okay = true;
      double n = 0;
      if (!lineThicknessAction.getCustomLineWidth()) {
         return true;
      }
      String s = widthTextField.getText().trim();
      try {
         n = Util.parseDouble(s);
         // A value below the minimum or above the maximum shows the allowed range and puts the
         // nearest limit into the field. It returns false, so the user must press OK again.
         if (n < LineThicknessDialog.minThickness) {
            this.showFormattedMessage("ENTERRANGEINT", 
                   new String[] { formatNumber((double) LineThicknessDialog.minThickness),
                                  formatNumber((double) LineThicknessDialog.maxThickness) });
            widthTextField.setText(formatNumber((double) LineThicknessDialog.minThickness));
            okay = false;
         }
         if (n > LineThicknessDialog.maxThickness) {
            this.showFormattedMessage("ENTERRANGEINT", 
                   new String[] { formatNumber((double) LineThicknessDialog.minThickness),
                                  formatNumber((double) LineThicknessDialog.maxThickness) });
            widthTextField.setText(formatNumber((double) LineThicknessDialog.maxThickness));
            okay = false;
         }
      }
      catch (ParseException pe) {
         // Text that cannot be parsed clears the field. In that case `n` is not stored, because
         // `okay` is false.
         showMessage(getBundleString("ASKDOUBLE"));
         widthTextField.setText("");
         okay = false;
      }
      if (okay) {
         // Only a value that is within range is handed to the thickness action, and
         // `applySettings` reads it back from there.
         lineThicknessAction.setSelectedLineWidth(n);
      }
      return okay;
   }

   /** 
    * Apply the settings in the dialog to the entity spec and the default spec.
    */
   private void applySettings() {
      MarkupBean mbean = getBean().getMarkupBean();
      MarkupEntitySpec spec = getEntitySpec();
      // A layer change is applied to the spec and also makes that layer the active one. If the
      // layer is hidden, the bean is told that the markup changed.
      MarkupLayerItem item = (MarkupLayerItem) layerCombo.getCSelectedItem();
      if (item != null) {
         MarkupLayer layer = item.getLayer();
         spec.setMarkupLayer(layer);
         if (layer != mbean.getActiveMarkupLayer()) {
            mbean.setActiveMarkupLayer(layer);
            if (layer.isVisible() == false) {
               mbean.notifyMarkupChanged();
            }
         }
      }

      // Set leader alignment.
      if (leaderAlignmentLocked == false) {
         int n = leaderAlignmentCombo.getSelectedIndex();
         if (isValidAlignment(n)) {
            spec.setLeaderAlignment(n);
            mbean.getMarkupEntitySpec().setLeaderAlignment(n);
         }
      }

      // Set bounding box visibility.
      boolean on = boundingBoxCombo.getSelectedIndex() == 0;
      // The text box visibility is written to the entity spec and to the bean's default spec, so
      // new entities inherit it.
      spec.setBoundingBoxVisible(on);
      mbean.getMarkupEntitySpec().setBoundingBoxVisible(on);

      // Set the line width.
      double n = lineThicknessAction.getSelectedLineWidth();
      spec.setLineWidth(n);

      // Set absolute line width.
      spec.setLineWidthAbsolute(true);
      mbean.getMarkupEntitySpec().setLineWidth(n);
      mbean.getMarkupEntitySpec().setLineWidthAbsolute(true);

      // Set the line style.
      n = lineStyleAction.getSelectedLineStyle();
      spec.setLineType((int) n);
      lineStyleAction.setLineStyle((int) n);
      mbean.getMarkupEntitySpec().setLineType((int) n);

      // Set the line color.
      Color color = lineColorAction.getSelectedLineColor();
      spec.setColor(color);
      mbean.getMarkupEntitySpec().setColor(color);

      // Set the fill type.
      int fillType = fillTypeAction.getSelectedFillType();
      spec.setFillType(fillType);
      // The fill type is also saved in the frame profile under `Markup Options` / `DEF_FILLTYPE`,
      // so the default survives this dialog.
      getFrame().getProfile().addInteger("Markup Options", "DEF_FILLTYPE", fillType);
      fillTypeAction.setFillType(fillType);
      mbean.getMarkupEntitySpec().setFillType(fillType);

      // Set the fill color.
      color = fillColorAction.getSelectedFillColor();
      spec.setFillColor(color);
      mbean.getMarkupEntitySpec().setFillColor(color);

      // Set arrows
      int arrowStyle = arrowStyleAction.getSelectedArrowStyle();
      // The arrow style is applied through the action to both specs, because the action knows how
      // the style maps onto a spec.
      arrowStyleAction.setArrowStyleChoice(arrowStyle, spec);
      arrowStyleAction.setArrowStyleChoice(arrowStyle, mbean.getMarkupEntitySpec());
      
      // The edited spec is pushed onto the current selection.
      mbean.selectionSetSpec(spec);

      // When the chosen layer is hidden, the selection is cleared, since its entity will no longer
      // be shown.
      if (spec.getMarkupLayer().isVisible() == false) {
         mbean.selectionClear();
      }

      // Only in action mode 'A', the entity class is reset to the current entity name and the mode
      // is set again with false.
      if (mbean.getActionMode() == 'A') {
         mbean.setMarkupEntityClass(mbean.getMarkupEntityName());
         mbean.setActionMode('A', false);
      }
      
      // This dialog is a listener too, so the broadcast also refreshes its width field through
      // `onMarkupEvent`.
      MarkupEvent event = new MarkupEvent(mbean, MarkupEvent.MARKUPSETPROPERTY, 
                                            mbean.getActiveMarkup());
      mbean.getMarkupBroadcaster().notifyListeners(event);
   }

   /** Monitor markup bean events for entity line width changes. */
   public void onMarkupEvent(MarkupEvent event) {
      // Only `MARKUPSETPROPERTY` events are handled. The width is rounded with `Math.rint`, which
      // rounds halves to even, so 2.5 pixels shows as 2 and 3.5 shows as 4.
      int eventType = event.getEvent();
      switch (eventType) {
         case MarkupEvent.MARKUPSETPROPERTY:
            if (lineThicknessAction != null) {
               double px = lineThicknessAction.getSelectedLineWidth();
               int n = (int) Math.rint(px);
               widthTextField.setText(Integer.toString(n));
               widthTextField.setEditable(lineThicknessAction.getCustomLineWidth());
            }
            break;
      }
   }
   
   /**
    * Get the markup entity specification of interest.
    */
   private MarkupEntitySpec getEntitySpec() {
      // Returns null when there is no markup bean. Otherwise it returns the spec of the selected
      // entity, or the bean's default spec when nothing is selected.
      MarkupBean mbean = getBean().getMarkupBean();
      if (mbean == null) {
         return null;
      }
      MarkupEntity entity = mbean.selectionGetEntity();
      MarkupEntitySpec spec = null;
      if (entity == null) {
         spec = mbean.getMarkupEntitySpec();
      }
      else {
         spec = mbean.getMarkupEntitySpec(entity);
      }
      return spec;
   }

   /** Get list of names describing alignment of leader text. */
   private static String[] getAlignmentNames() {
      // On the first call each key is replaced with its loaded text. A key whose text cannot be
      // loaded stays as the key.
      if (alignmentNamesLoaded == false) {
         for (int i = 0;  i < ALIGNMENT_NAMES.length;  i++) {
            String s = Resources.loadMrkDialogString(ALIGNMENT_NAMES[i]);
            if (s != null) {
               ALIGNMENT_NAMES[i] = s;
            }
         }
         alignmentNamesLoaded = true;
      }
      return ALIGNMENT_NAMES;
   }

   /** Check if alignment enum value is valid. */
   public boolean isValidAlignment(int n) {
      // Valid alignments are 0 to 8, one for each name in the table.
      return n >= 0 && n < ALIGNMENT_NAMES.length;
   }
}
