/*
 * Measures an angle from three picked points and shows it in one read-only field with its own
 * angle units combo, reusing ArcDialog's unit handling, settings and reset. computeFromPoints
 * hands the points to AngleFromPoints, converts the result when unit index 1 is selected and
 * refreshes the field. scaleAngles and reset then adjust the stored angle, while length scaling
 * does nothing because only an angle is kept.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.Units;

import java.awt.Component;
import java.util.Vector;

/**
 * Panel that measures the angle defined by three points.
 */
public class AngleDialog extends ArcDialog {

   private CTextField angleField;
   private CLabel unitsLabel2;
   private CComboBox angleUnitsCombo2;

   private double angle = 0.0d;
   private boolean resultReady = false;

   public AngleDialog(VueBasicDialog vueBasicDialog) {
      super(vueBasicDialog);
   }

   /**
    * Runs ArcDialog's setup first so the inherited arc controls are built as well, though
    * createPanel below lays out only the angle controls.
    */
   protected void initControls() {
      super.initControls();

      angleField = GUIFactory.createTextField();
      angleField.setEditable(false);
      angleField.setColumns(12);

      unitsLabel2 = createLabel("UNITS_");

      angleUnitsCombo2 = createUnitCombo(3);
   }

   protected CPanel createPanel() {
      CPanel panel = GUIFactory.createPanel(new StackLayout(3, 5, 5, 5));
      panel.setBorder(GUIFactory.createTitledBorder(getString("ECAD_MEASURED_ANGLE")));
      panel.add((Component) angleField);
      panel.add((Component) unitsLabel2);
      panel.add((Component) angleUnitsCombo2);
      return panel;
   }

   protected void updateDisplay() {
      angleField.setText(formatNumber(angle));
   }

   protected int getRequiredPointCount() {
      return 3;
   }

   /**
    * Computes the angle defined by three points.
    */
   public void computeFromPoints(Vector points) {

      // Any other point count leaves the previous angle and the display unchanged.
      if (points.size() == 3) {
         PAN_CtlPoint ptArray[] = new PAN_CtlPoint[points.size()];
         for (int i = 0; i < points.size(); i++) {
            ptArray[i] = (PAN_CtlPoint) points.elementAt(i);
         }
         AngleFromPoints afp = new AngleFromPoints(ptArray);
         angle = afp.getAngle();
         // The result is converted from angle unit 0 to unit 1 only when index 1 is selected;
         // otherwise it is shown as computed.
         if (unitIndex == 1) {
            angle = Units.convertAngleUnit(angle,
                0, 1);
         }
         updateDisplay();
      }
   }

   /**
    * No length units combo exists in this panel, so the base class receives null for it.
    */
   protected CComboBox getLengthUnitsCombo() {
      return null;
   }

   protected CComboBox getAngleUnitsCombo() {
      return angleUnitsCombo2;
   }

   protected void scaleLengths(double factor) {
   }

   protected void scaleAngles(double factor) {
      angle *= factor;
      updateDisplay();
   }

   /**
    * Reset the dialog to its initial state.
    */
   protected void reset() {
      super.reset();
      // ArcDialog.reset has already refreshed through this class's updateDisplay while the old
      // angle was still stored, so this second refresh is what shows the zero.
      angle = 0.0d;
      updateDisplay();
   }

   public int getUnitIndex() {

      return unitIndex;
   }

   public String getTypeName() {
      return getString("ANGLE");
   }
}
