/*
 * Builds one step button of the transform dialog and reacts to its mouse and action events.
 * Hovering swaps the label icon and status text, pressing makes this listener the dialog's active
 * button and restarts the dialog's refresh timer, and releasing clears both. A click applies one
 * step, chosen by the mode bits as rotation, scaling or translation. With the absolute check box
 * selected the step is added to the dialog's numeric fields, which the dialog then applies;
 * otherwise a matrix built around the targets' bounding box is combined into each target's user
 * transform.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.gui.CButton;
import com.melsanor.gui.GUIFactory;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * Mouse and action listener of a step button of a
 * <code>SMVueTransformDialog</code>.
 */
class TransformButton implements MouseListener, ActionListener {
  /**
   * The button.
   */
  private CButton button;
  
  /**
   * The base name.
   */
  private String baseName;
  
  /**
   * The mode.
   */
  private int mode;
  
  /**
   * The owning <code>SMVueTransformDialog</code>.
   */
  private final SMVueTransformDialog dialog;
  
  /**
   * Constructs the button listener.
   * 
   * @param dialog
   * The owning <code>SMVueTransformDialog</code>.
   * 
   * @param baseName
   * The base name.
   * 
   * @param mode
   * The mode.
   */
  public TransformButton(SMVueTransformDialog dialog, String baseName, int mode) {
    this.dialog = dialog;
    
    button = GUIFactory.createButton();
    // baseName must be set before buildLabel runs below, or the first label would read "null_OFF".
    this.baseName = baseName;
    button.addMouseListener(this);
    button.addActionListener(this);
    SMVueTransformDialog.setLabelIconOf(dialog, button, buildLabel(false));
    
    this.mode = mode;
  }
  
  /**
   * Returns the button.
   */
  private CButton getButton() {
    return button;
  }
  
  /**
   * Enables/disables the button.
   * 
   * @param enabled
   * Whether the button is enabled.
   */
  private void setButtonEnabled(boolean enabled) {
    getButton().setEnabled(enabled);
  }
  
  /**
   * Builds the button label.
   * 
   * @param active
   * Whether the label is active.
   */
  private String buildLabel(boolean active) {
    // For baseName "ABC" this gives "ABC_ON" while hovered and "ABC_OFF" otherwise.
    return baseName + "_" + (active ? "ON" : "OFF");
  }
  
  /**
   * Builds the button tooltip.
   * 
   * @param active
   * Whether the tooltip is active. 
   */
  private String buildTooltip(boolean active) {
    // Hovering shows the bundle text under baseName + "_TOOLTIP"; leaving restores the "READY"
    // text.
    return dialog.getBundleString(active ? baseName + "_TOOLTIP" : "READY");
  }
  
  /**
   * @see java.awt.event.ActionListener#actionPerformed
   */
  public void actionPerformed(ActionEvent event) {
    if (event.getSource() == getButton()) {
      applyTransform();
    }
  }
  
  /**
   * Applies the transformation.
   */
  private void applyTransform() {
    if (SMVueTransformDialog.getAbsoluteCheck(dialog).isSelected()) {
      applyNumericTransform();
    } else {
      applyBoundingTransform();
    }
  }
  
  /**
   * Applies numerical transformations.
   */
  private void applyNumericTransform() {
    // Returns early when the button is disabled, so calls through applyTransformOf then change
    // nothing.
    if (!getButton().isEnabled())
      return;
    
    PAN_CtlPoint vector = new PAN_CtlPoint();
    PAN_CtlPoint readVector = new PAN_CtlPoint();
    // Mode bits: 0x4000 rotation, 0x2000 scaling, 0x1000 translation
    if ((mode & 0x4000) != 0) {
      // The axis is scaled by the rotate step and added to the current field values; with axis
      // (0,0,1), step 15 and fields 0, 0, 30 the fields become 0, 0, 45, written with two digits.
      vector = SMVueTransformDialog.rotationAxisOf(dialog, mode, vector);
      vector.scale(SMVueTransformDialog.getRotateStep(dialog));
      
      SMVueTransformDialog.readRotationFieldsOf(dialog, readVector);
      vector.add(readVector, 1.0);
      
      SMVueTransformDialog.getRotXField(dialog).setText(dialog.formatNumberWithDigits(SMVueTransformDialog.zeroIfNegligibleOf(dialog, vector.x), 2));
      SMVueTransformDialog.getRotYField(dialog).setText(dialog.formatNumberWithDigits(SMVueTransformDialog.zeroIfNegligibleOf(dialog, vector.y), 2));
      SMVueTransformDialog.getRotZField(dialog).setText(dialog.formatNumberWithDigits(SMVueTransformDialog.zeroIfNegligibleOf(dialog, vector.z), 2));
    } else if ((mode & 0x2000) != 0) {
      // Mode 8194 grows by the factor and other scaling modes shrink by its inverse; a scale step
      // of 0.1 gives 1.1 or about 0.909.
      double factor = 1.0 + SMVueTransformDialog.getScaleStep(dialog);
      vector.setPoint(1.0, 1.0, 1.0);
      if (mode == 8194)
        vector.scale(factor);
      else
        vector.scale(1.0 / factor);
      
      SMVueTransformDialog.readScaleFieldOf(dialog, readVector);
      // Multiplies by the field value component by component; only x is written back, so a field
      // of 2 with factor 1.1 becomes 2.2.
      vector.scale(readVector);
      
      SMVueTransformDialog.getScaleField(dialog).setText(dialog.formatNumber(SMVueTransformDialog.zeroIfNegligibleOf(dialog, vector.x)));
    } else if ((mode & 0x1000) != 0) {
      vector = SMVueTransformDialog.translationAxisOf(dialog, mode, vector);
      vector.scale(SMVueTransformDialog.getTranslateStep(dialog));
      
      SMVueTransformDialog.readTranslationFieldsOf(dialog, readVector);
      vector.add(readVector, 1.0);
      
      SMVueTransformDialog.getTransXField(dialog).setText(dialog.formatNumber(SMVueTransformDialog.zeroIfNegligibleOf(dialog, vector.x)));
      SMVueTransformDialog.getTransYField(dialog).setText(dialog.formatNumber(SMVueTransformDialog.zeroIfNegligibleOf(dialog, vector.y)));
      SMVueTransformDialog.getTransZField(dialog).setText(dialog.formatNumber(SMVueTransformDialog.zeroIfNegligibleOf(dialog, vector.z)));
    }
    // Runs after every numeric step, including a mode with none of the three bits, so the dialog
    // applies whatever the fields now hold.
    SMVueTransformDialog.applyTransformOf(dialog);
  }
  
  /**
   * Applies bounding box transformations.
   */
  private void applyBoundingTransform() {
    VueEntity[] entities = SMVueTransformDialog.getTargetEntitiesOf(dialog);
    PAN_CtlRange bbox = Vue3DUtil.getBoundingBox(entities);
    // With no bounding box there is no center to transform around, so nothing changes.
    if (bbox == null)
      return;
    PAN_CtlPoint center = bbox.center();
    
    HMatrix globalMatrix = null;
    if ((mode & 0x4000) != 0) {
      PAN_CtlPoint angles = new PAN_CtlPoint();
      SMVueTransformDialog.rotationAxisOf(dialog, mode, angles);
      angles.scale(SMVueTransformDialog.getRotateStep(dialog));
      // Rotation and scaling are built around the box center, so the targets turn or grow in place
      // rather than about the origin.
      globalMatrix = SMVueTransformDialog.rotationMatrixFromAnglesOf(dialog, center, angles);
    } else if ((mode & 0x2000) != 0) {
      PAN_CtlPoint factors = new PAN_CtlPoint(1.0, 1.0, 1.0);
      double factor = 1.0 + SMVueTransformDialog.getScaleStep(dialog);
      if (mode == 8194)
        factors.scale(factor);
      else
        factors.scale(1.0 / factor);
      globalMatrix = SMVueTransformDialog.scaleMatrixOf(dialog, center, factors);
    } else if ((mode & 0x1000) != 0) {
      PAN_CtlPoint vector = new PAN_CtlPoint();
      SMVueTransformDialog.translationAxisOf(dialog, mode, vector);
      vector.scale(SMVueTransformDialog.getTranslateStep(dialog));
      globalMatrix = SMVueTransformDialog.translationMatrixOf(dialog, vector);
    }
    
    // A matrix that is missing or the identity, such as from a zero step, leaves every user
    // transform untouched.
    if (globalMatrix != null && !globalMatrix.isIdentity()) {
      HMatrix localMatrix = HMatrix.IDENTITY();
      for (int i = 0; i < entities.length; ++i) {
        // Reset to the global matrix on every pass because the previous pass replaced localMatrix
        // with a product.
        localMatrix.setMatrix(globalMatrix);
        // The step is converted into the entity's own frame and multiplied with its existing user
        // transform, so repeated clicks accumulate.
        localMatrix = SMVueTransformDialog.toLocalMatrixOf(dialog, entities[i], localMatrix)
            .mult(entities[i].getEntityTransform().getUserTransform(null));
        entities[i].getEntityTransform().setUserTransform(localMatrix);
      }
    }
  }
  
  /**
   * Does nothing.
   */
  public void mouseMoved(MouseEvent event) {
  }
  
  /**
   * @see java.awt.event.MouseListener#mouseClicked
   */
  public void mouseClicked(MouseEvent event) {}
  
  /**
   * @see java.awt.event.MouseListener#mouseEntered
   */
  public void mouseEntered(MouseEvent event) {
    if (event.getSource() == getButton()) {
      SMVueTransformDialog.setLabelIconOf(dialog, getButton(), buildLabel(true));
      SMVueTransformDialog.getStatusLabel(dialog).setText(buildTooltip(true));
    }
  }
  
  /**
   * @see java.awt.event.MouseListener#mouseExited
   */
  public void mouseExited(MouseEvent event) {
    if (event.getSource() == getButton()) {
      SMVueTransformDialog.setLabelIconOf(dialog, getButton(), buildLabel(false));
      SMVueTransformDialog.getStatusLabel(dialog).setText(buildTooltip(false));
    }
  }
  
  /**
   * @see java.awt.event.MouseListener#mousePressed
   */
  public void mousePressed(MouseEvent event) {
    // While the mouse is held, this listener is the dialog's active button and the refresh timer
    // runs; mouseReleased undoes both.
    SMVueTransformDialog.setActiveButton(dialog, this);
    SMVueTransformDialog.getRefreshTimer(dialog).restart();
  }
  
  /**
   * @see java.awt.event.MouseListener#mouseReleased
   */
  public void mouseReleased(MouseEvent event) {
    SMVueTransformDialog.setActiveButton(dialog, (TransformButton)null);
    SMVueTransformDialog.getRefreshTimer(dialog).stop();
  }
  
  /**
   * Enables/disables the button of the given listener.
   */
  static void enableButtonOf(TransformButton transformButton, boolean enabled) {
    // Static accessors let the dialog enable, fetch and trigger a button's step without reaching
    // its private members.
    transformButton.setButtonEnabled(enabled);
  }
  
  /**
   * Returns the button of the given listener.
   */
  static CButton buttonOf(TransformButton transformButton) {
    return transformButton.getButton();
  }
  
  /**
   * Applies the transformation of the given listener.
   */
  static void applyTransformOf(TransformButton transformButton) {
    transformButton.applyTransform();
  }
}
