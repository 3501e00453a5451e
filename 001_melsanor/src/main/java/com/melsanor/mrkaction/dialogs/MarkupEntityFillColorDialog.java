package com.melsanor.mrkaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.MarkupEntitySpec;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.mrkaction.MrkActionModifyFillColor;
import com.melsanor.vueframe.VueFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;

/**
 * Dialog for choosing the fill color of the selected markup entity, or of
 * the default entity spec when nothing is selected.
 */
public class MarkupEntityFillColorDialog extends VueBasicDialog {

   private CComboBox fillColorCombo = GUIFactory.createComboBox();  

   private MrkActionModifyFillColor fillColorAction = null;

   /** Construct the markup entity fill color dialog box. */
   public MarkupEntityFillColorDialog(VueFrame frame) {
      super(frame, "MARKUP_ENTITY_FILL_COLOR");
   }

   /** Initialize the action. */
   private final void initAction() {
      VueFrame frame = getFrame();

      // Immediate apply is off; the chosen color is copied into the specs only in applySettings()
      // when OK is pressed.
      fillColorAction = new FillColorDialogAction(this);
      fillColorAction.setApplyImmediately(false);
      fillColorAction.setFrame(frame);
   }

   // ***************************************************
   // Implement the VueBasicDialog methods.

   /** 
    * Build the dialog from the resources and initialize the action 
    * and values. 
    */
   public void buildDialog() {
      super.buildDialog();
      initAction();
      // Create required labels.
      CLabel fillColorLabel = createLabel("FILLCOLOR");

      // Dialog panel:  use fill color combo for property
      CPanel panel = GUIFactory.createPanel(new StackLayout(2, 4, 4, 6));
      panel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 2, 0)));

      panel.add((Component) fillColorLabel);
      panel.add((Component) fillColorCombo);

      // Attached before applyComboHeight() so the height is applied to the combo as filled by the
      // action.
      attachAction();
      applyComboHeight();

      addCenterComponent(panel);
   }

   /**
    * Give the combo box a fixed row height.
    */
   private void applyComboHeight() {
      Dimension size = fillColorCombo.getPreferredSize();
      // Same fixed row height as the entity properties dialog.
      size.height = 29;
      fillColorCombo.setPreferredSize(size);
   }

   /**
    * Handle ok or cancel request.
    */
   public void buttonAction(int index) {
      switch (index) {
         case 0:
            applySettings();
            setResult(true);
            close();
            break;
         case 1:
            setResult(false);
            close();
            break;
      }
   }

   /** Close the dialog and detach action. */
   public void close() {
      super.close();
      // Detaching after the superclass close releases the combo on both OK and Cancel.
      detachAction();
   }

   /**
    * Attach this dialog and action to the interface.
    */
   private void attachAction() {
      fillColorAction.addViewToContext(fillColorCombo);
      fillColorAction.updateData();
      fillColorAction.viewActivated();
   }

   /**
    * Detach the action from the combo box.
    */
   public void detachAction() {
      if (fillColorAction != null) {
         fillColorAction.removeViewFromContext(fillColorCombo);
      }
   }

   /** 
    * Apply the settings in the dialog.
    */
   private void applySettings() {
      MarkupBean mbean = getBean().getMarkupBean();
      // Dereferenced without a null check, so a markup bean must exist when OK is pressed.
      MarkupEntitySpec spec = getEntitySpec();

      // Set the fill color.
      Color color = fillColorAction.getSelectedFillColor();
      spec.setFillColor(color);
      // Written to both the entity's spec and the bean's default spec, so new entities use the
      // same fill color.
      mbean.getMarkupEntitySpec().setFillColor(color);

      mbean.selectionSetSpec(spec);

      // In mode 'A' the entity class is reset so the next created entity picks up the new default.
      if (mbean.getActionMode() == 'A') {
         mbean.setMarkupEntityClass(mbean.getMarkupEntityName());
         mbean.setActionMode('A', false);
      }
      
      // Event type 16 tells markup listeners, such as the properties dialog, to refresh from the
      // new spec.
      MarkupEvent event = new MarkupEvent(mbean, MarkupEvent.MARKUPSETPROPERTY, 
                                            mbean.getActiveMarkup());
      mbean.getMarkupBroadcaster().notifyListeners(event);
   }

   /**
    * Get the markup entity specification of interest.
    */
   private MarkupEntitySpec getEntitySpec() {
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
}
