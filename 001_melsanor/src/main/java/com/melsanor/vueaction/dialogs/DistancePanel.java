/*
 * Distance tab of the measure dialog. The base panel passes copies of the picked points to
 * computeFromPoints, which turns them into a path length and two axis deltas in the unit of the
 * length combo. updateDisplay then shows them with the calibration applied. Stored values stay
 * uncalibrated, in the combo's unit, so a unit change rescales them through scaleLengths instead
 * of measuring again.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.Util;

import java.awt.Component;
import java.util.Vector;

/**
 * Measures the distance along the picked points (two points give a straight distance) and the X
 * and Y deltas between the first and the last point. Lengths are divided by the insertion scale
 * and converted from the drawing units to the chosen units.
 */
public class DistancePanel extends BaseMeasurePanel {

   private CTextField distanceField, deltaXField, deltaYField;
   private CComboBox lengthUnitsCombo;

   private double distance = 0.0d;
   private double deltaX = 0.0d;
   private double deltaY = 0.0d;

   public DistancePanel(VueBasicDialog vueBasicDialog) {
      super(vueBasicDialog);
      // initControls must run before createPanel, which adds the fields and combo it made;
      // initialize runs them in that order.
      initialize();
   }

   protected void initControls() {
      distanceField = createResultField();
      deltaXField = createResultField();
      deltaYField = createResultField();
      // Type 0 also seeds fileUnits and lengthUnit from Options/MEASUREMENTUNITS on first use, and
      // the panel listens for the combo's changes.
      lengthUnitsCombo = createUnitCombo(0);
   }

   private CTextField createResultField() {
      CTextField field = GUIFactory.createTextField();
      field.setEditable(false);
      field.setColumns(12);
      return field;
   }

   protected CPanel createPanel() {
      CPanel panel = GUIFactory.createPanel(new StackLayout(2, 5, 5, 5));
      panel.setBorder(GUIFactory.createTitledBorder(getString("DISTANCE")));
      panel.add((Component) createLabel("DISTANCE"));
      panel.add((Component) distanceField);
      panel.add((Component) createLabel("DELTA_X"));
      panel.add((Component) deltaXField);
      panel.add((Component) createLabel("DELTA_Y"));
      panel.add((Component) deltaYField);
      panel.add((Component) createLabel("UNITS_"));
      panel.add((Component) lengthUnitsCombo);
      return panel;
   }

   protected CComboBox getLengthUnitsCombo() {
      return lengthUnitsCombo;
   }

   protected int getRequiredPointCount() {
      return 2;
   }

   /**
    * Fewer than two points leave the result unchanged.
    */
   public void computeFromPoints(Vector points) {
      if (points.size() < 2)
         return;

      PAN_CtlPoint scale = getScale();
      PAN_CtlPoint first = (PAN_CtlPoint) points.elementAt(0);
      PAN_CtlPoint last = (PAN_CtlPoint) points.elementAt(points.size() - 1);

      int dpi = (int) getVueBean().getFileInfo().getInsertion().dpi.x;
      int drawingUnits = getDrawingUnits();
      // Ratio from drawing units to the chosen unit: with factors 2.54 for the chosen unit and 1.0
      // for the drawing units, a path of 10 gives 25.4.
      double dlf = Util.getConversionFactor(getUnitIndex(), dpi, drawingUnits)
            / Util.getConversionFactor(drawingUnits, dpi);

      // The path is open: segments run from the first point to the last, and the ring is never
      // closed.
      distance = computePerimeter(points) * dlf;
      // abs keeps deltas positive whatever the pick direction: first (0,0), last (3,-4) and scale
      // (1,1) give deltaX 3, deltaY 4 and distance 5.
      deltaX = Math.abs((last.x - first.x) / scale.x) * dlf;
      deltaY = Math.abs((last.y - first.y) / scale.y) * dlf;
      updateDisplay();
   }

   protected void scaleLengths(double factor) {
      // The factor is the new-to-old unit ratio from itemStateChanged, so the points are not
      // needed again.
      distance *= factor;
      deltaX *= factor;
      deltaY *= factor;
      updateDisplay();
   }

   protected void updateDisplay() {
      // Calibration is applied only here, so the stored values stay raw.
      distanceField.setText(formatNumber(toDisplayValue(false, distance)));
      deltaXField.setText(formatNumber(toDisplayValue(false, deltaX)));
      deltaYField.setText(formatNumber(toDisplayValue(false, deltaY)));
   }

   protected void reset() {
      super.reset();
      distance = 0.0d;
      deltaX = 0.0d;
      deltaY = 0.0d;
      updateDisplay();
   }

   public String getTypeName() {
      return getString("DISTANCE");
   }

   /**
    * The length unit is read from Options/MEASUREMENTUNITS, defaulting to 1.
    */
   public void activate(boolean value) {
      super.activate(value);
      // Rereads the profile and calibration so changes made elsewhere apply; an unknown unit code
      // leaves the combo as it was.
      loadSettings();
      selectUnit(getSettings().getInteger("Options", "MEASUREMENTUNITS", 1));
   }
}
