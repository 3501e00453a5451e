/*
 * Measures a circular or elliptical arc and shows its center, radius, diameter, length and start,
 * end and sweep angles. computeFromPoints takes one of two routes: when the current geometry is
 * type 4 it reads the arc's axes and end points, and otherwise it fits a circle through exactly
 * three picked points. Both routes then convert lengths to display units and angles to the
 * selected unit before updateDisplay writes the fields. The calibrate button feeds the radius into
 * a CalibrationDialog and applies the factor entered there. scaleLengths and scaleAngles rescale
 * the stored results afterwards.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.Pan2DArc;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.Maths;
import com.melsanor.util.Units;
import com.melsanor.util.Util;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.Vector;

public class ArcDialog extends BaseMeasurePanel {

   private CButton calibrateButton;
   private CLabel spareLabel1, spareLabel2;
   private CLabel unitsLabel, lengthLabel, radiusLabel, diameterLabel, startLabel, endLabel, sweepLabel;
   private CTextField centerField, startAngleField, endAngleField, sweepField, radiusField, diameterField, lengthField;
   private CComboBox lengthUnitsCombo,	angleUnitsCombo;

   /**
    * Results as last produced by computeFromPoints or the scale methods; updateDisplay only
    * formats them, and a null center shows as an empty field.
    */
   private double sweepAngle = 0.0d;
   private double startAngle = 0.0d;
   private double endAngle = 0.0d;
   private double radius = 0.0d;
   private double arcLength = 0.0d;
   private PAN_CtlPoint center = null;

   public ArcDialog(VueBasicDialog vueBasicDialog) {
      super(vueBasicDialog);
      initialize();
   }

   /**
    * Calibration starts from the radius as base length, the current scale factor and the selected
    * length unit; only a confirmed dialog changes the scale, and every other event goes to the
    * base class.
    */
   public void actionPerformed(ActionEvent e) {
      if (e.getSource() == calibrateButton) {
         CalibrationDialog cd = new CalibrationDialog(getOwnerDialog().getFrame(),"ECAD_DISTANCE_CALIBRATION");
         cd.setBaseLength(radius);
         cd.setFactor(getScaleFactor());
         cd.setUnitIndex(getLengthUnitsCombo().getSelectedIndex());
         cd.show();
         if (cd.isConfirmed()) {
            applyScale(cd.getEnteredFactor());
            updateDisplay();
         }
      } else
         super.actionPerformed(e);
   }

   protected CComboBox getLengthUnitsCombo() {
      return lengthUnitsCombo;
   }
   protected CComboBox getAngleUnitsCombo() {
      return angleUnitsCombo;
   }

   /**
    * Radius, arc length and the center coordinates all follow a length factor, while the angles
    * are handled separately by scaleAngles.
    */
   protected void scaleLengths(double factor) {
      radius *= factor;
      arcLength *= factor;
      if (center != null)
         center.scale(factor);
      updateDisplay();
   }

   protected void scaleAngles(double factor) {
      sweepAngle *= factor;
      startAngle *= factor;
      endAngle *= factor;
      updateDisplay();
   }

   protected int getRequiredPointCount() {
      return 4;
   }

   /**
    * Reset the dialog to its initial state.
    */
   protected void reset() {
      // Zeroes every result and clears the center after the base reset, then refreshes so the
      // fields show zeros and an empty center.
      super.reset();
      sweepAngle = 0.0d;
      startAngle = 0.0d;
      endAngle = 0.0d;
      radius = 0.0d;
      arcLength = 0.0d;
      center = null;
      updateDisplay();
   }

   public void computeFromPoints(Vector points) {

      // Drawing units are read up front for the unit conversion at the end of the method.
      int displayUnitIndex = getDrawingUnits();
      // Each picked point is multiplied by the reciprocal of the view scale, so a scale of (2, 4)
      // turns (10, 8) into (5, 2).
      PAN_CtlPoint originScale = new PAN_CtlPoint(
         1.0d / getScale().x, 1.0d / getScale().y);
      PAN_CtlPoint origin = getOrigin();
      PAN_CtlPoint ptArray[] = new PAN_CtlPoint[points.size()];
      for (int i = 0; i < points.size(); i++) {
         ptArray[i] = (PAN_CtlPoint) points.elementAt(i);
         ptArray[i].scale(originScale);
      }

      // Fewer than three points cannot describe an arc, so nothing is computed and the earlier
      // results stay.
      if (ptArray.length < 3)
         return;

      // Geometry type 4 is read as a Pan2DArc, as the cast requires; any other geometry, or none,
      // goes to the three-point fit.
      if (((getGeometry() != null) && (getGeometry().getGeometryType() == 4))) {

         Pan2DArc vectorArc = (Pan2DArc) getGeometry();

         // The following code is generic and allows for elliptical arcs.

         PAN_CtlPoint majorAxisVector = new PAN_CtlPoint(vectorArc.getMajorAxis());
         PAN_CtlPoint minorAxisVector = new PAN_CtlPoint(vectorArc.getMinorAxis());

         // The axis directions are stretched by the arc radius, the minor one also by the ratio;
         // only the major vector feeds the radius below.
         majorAxisVector.scale(vectorArc.getRadius());
         minorAxisVector.scale(vectorArc.getRadius() * vectorArc.getRatio());

         // Radius is the length of the major semi-axis after removing the view scale, so an
         // elliptical arc reports its major radius.
         radius = new PAN_CtlPoint(majorAxisVector).scale(originScale).norm();

         // closed arc case

         if (vectorArc.isClosed()) {
            startAngle = 0.0d;
            endAngle = 2 * Math.PI;
         } else {

            // start and end directions relative to the arc's center

            PAN_CtlPoint start = new PAN_CtlPoint(
               vectorArc.getStartPoint()).offset(vectorArc.getCenter()).normalize();

            PAN_CtlPoint end = new PAN_CtlPoint(
               vectorArc.getEndPoint()).offset(vectorArc.getCenter()).normalize();

            // The angle to the major axis covers only half a turn, so the minor-axis test mirrors
            // it; a direction at −π/2 first gives π/2 and becomes 3π/2.
            startAngle = Maths.getAngle(start, vectorArc.getMajorAxis());

            // if dot product of start point with minor axis vector is negative,
            // PI < startAngle < 2PI

            if (start.dot(vectorArc.getMinorAxis()) < 0.0d)
               startAngle = 2.0d * Math.PI - startAngle;

            endAngle = Maths.getAngle(end, vectorArc.getMajorAxis());

            // same check as above for startAngle

            if (end.dot(vectorArc.getMinorAxis()) < 0.0d)
               endAngle = 2.0d * Math.PI - endAngle;

            // start and end coincide: treat as a full turn

            if (Math.abs(endAngle - startAngle) < 1.0e-12d)
               endAngle += 2 * Math.PI;
         }

         // The center is taken relative to the drawing origin and then has the view scale removed,
         // like the picked points.
         center = new PAN_CtlPoint(vectorArc.getCenter()).offset(origin).scale(originScale);

         // A negative difference means the arc crosses angle zero, so a full turn is added; start
         // 3π/2 and end π/2 give a sweep of π.
         sweepAngle = endAngle - startAngle;
         if (sweepAngle < 0.0d)
            sweepAngle += 2.0d * Math.PI;

         // account for an arc that wraps past zero

         double realEndAngle = endAngle;
         // Arc length needs an end beyond the start, so in that example it is integrated from 3π/2
         // to 5π/2 while endAngle itself stays at π/2 for display.
         if (startAngle > endAngle)
            realEndAngle += 2.0d * Math.PI;

         arcLength = Maths.getArcLength(radius,
            vectorArc.getRatio(), startAngle, realEndAngle, false);

      } else {

         // three points define the arc

         if (ptArray.length != 3)
            return;

         PAN_CtlPoint vectorA = new PAN_CtlPoint(ptArray[0]);
         PAN_CtlPoint vectorB = new PAN_CtlPoint(ptArray[1]);
         PAN_CtlPoint vectorC = new PAN_CtlPoint(ptArray[2]);

         PAN_CtlPoint majorAxisVector = null;
         PAN_CtlPoint minorAxisVector = null;

         // compute the circle center from the three points

         center = Maths.computeCircleCenter(ptArray, center);

         // When no center can be computed the method stops; radius and angles keep their earlier
         // values, but center is now null and shows blank.
         if (center == null)
            return;

         // determine the circle radius

         PAN_CtlPoint pt0 = new PAN_CtlPoint(vectorA);
         pt0.offset(center);
         // The radius is the distance from the first picked point to the computed center.
         radius = pt0.norm();

         majorAxisVector = pt0;

         minorAxisVector = new PAN_CtlPoint(vectorC);
         minorAxisVector.offset(center);
         minorAxisVector.offset(majorAxisVector);

         vectorB.offset(center);
         vectorB.offset(majorAxisVector);
         vectorB.cross(minorAxisVector).cross(majorAxisVector).normalize().scale(radius);

         // Unit directions from the center to the first, middle and last points; atan2 places each
         // angle in (−π, π] radians.
         PAN_CtlPoint start = new PAN_CtlPoint(ptArray[0]).offset(center).normalize();
         PAN_CtlPoint middle = new PAN_CtlPoint(ptArray[1]).offset(center).normalize();
         PAN_CtlPoint end = new PAN_CtlPoint(ptArray[2]).offset(center).normalize();

         startAngle = Math.atan2(start.getY(), start.getX());
         endAngle = Math.atan2(end.getY(), end.getX());
         double angleMiddle = Math.atan2(middle.getY(), middle.getX());

         // The middle and end angles are lifted by a full turn when below the start, so all three
         // can be compared on one increasing scale measured counterclockwise from the start.
         if (angleMiddle < startAngle) {
            angleMiddle += 2.0d * Math.PI;
         }

         if (endAngle < startAngle) {
            endAngle += 2.0d * Math.PI;
         }

         // If the middle point is not between start and end, the arc runs the other way. With
         // start 0, middle −π/2 (lifted to 3π/2) and end π, start becomes π and end becomes 2π,
         // giving a sweep of π through 3π/2.
         if (angleMiddle < startAngle || angleMiddle > endAngle) { // reverse the angles
            double tmpAngle = startAngle;
            startAngle = endAngle;
            endAngle = tmpAngle + 2.0d * Math.PI;
         }

         // These loops pull each angle into [−2π, 2π], and the following loop lifts the end above
         // the start again so the sweep cannot be negative.
         while (endAngle > 2.0d * Math.PI) {
            endAngle -= 2.0d * Math.PI;
         }
         while (endAngle < -2.0d * Math.PI) {
            endAngle += 2.0d * Math.PI;
         }
         while (startAngle > 2.0d * Math.PI) {
            startAngle -= 2.0d * Math.PI;
         }
         while (startAngle < -2.0d * Math.PI) {
            startAngle += 2.0d * Math.PI;
         }

         while (endAngle < startAngle) {
				endAngle += 2.0d * Math.PI;
         }

         // bring both angles back into range together
         if ((startAngle > 2.0d * Math.PI) && (endAngle > 2.0d * Math.PI)) {
            // Shifting both angles by the same full turn keeps their difference, so the sweep is
            // unaffected.
            startAngle -= 2.0d * Math.PI;
            endAngle -= 2.0d * Math.PI;
         }
         // Two negative angles are likewise moved up a full turn together so the pair is reported
         // in positive terms.
         if ((startAngle < 0.0d) && (endAngle < 0.0d)) {
            startAngle += 2.0d * Math.PI;
            endAngle += 2.0d * Math.PI;
         }

         // The sweep is fixed before the end is wrapped below 2π for display, so start 3π/2 and
         // end 5π/2 keep a sweep of π while the end shows π/2.
         sweepAngle = endAngle - startAngle;
         if (endAngle > 2.0d * Math.PI) {
            endAngle -= 2.0d * Math.PI;
         }

         // For a circle the arc length is radius times the sweep in radians; angle unit conversion
         // happens only afterwards.
         arcLength = radius * sweepAngle;
      }

      // The calibrate button becomes usable only once a measurement has produced a nonzero arc
      // length.
      calibrateButton.setEnabled(arcLength != 0.0d);

      // convert to the display units

      int dpi = (int) getVueBean().getFileInfo().getInsertion().dpi.x;
      double du1 = Util.getConversionFactor(getUnitIndex(), dpi, displayUnitIndex);
      double du2 = Util.getConversionFactor(displayUnitIndex, dpi);
      double dlf = du1 / du2;

      radius *= dlf;
      arcLength *= dlf;
      center.scale(dlf);

      // Angles are converted from unit 0 to unit 1 only when index 1 is selected; scaleAngles
      // later works in whichever unit they are stored.
      if (unitIndex == 1) {

         startAngle = Units.convertAngleUnit(startAngle,
             0, 1);

         endAngle = Units.convertAngleUnit(endAngle,
             0, 1);

         sweepAngle = Units.convertAngleUnit(sweepAngle,
             0, 1);

      }

      updateDisplay();
   }

   /**
    * Every control placed here is created in initControls, which must therefore have run first;
    * all fields except the center field are made read-only here.
    */
   protected CPanel createPanel() {

      CPanel gpanel = GUIFactory.createPanel(new StackLayout(2, 3, 5, 5));
      gpanel.setBorder(null);

      startAngleField.setEditable(false);
      endAngleField.setEditable(false);
      sweepField.setEditable(false);
      radiusField.setEditable(false);
      diameterField.setEditable(false);
      lengthField.setEditable(false);

      startAngleField.setColumns(12);
      endAngleField.setColumns(12);
      sweepField.setColumns(12);
      radiusField.setColumns(12);
      diameterField.setColumns(12);
      lengthField.setColumns(12);
      centerField.setColumns(12);

      // center
      gpanel.add((Component) createLabel("ARC_CENTER_"));
      gpanel.add((Component) centerField);

      gpanel.add((Component) radiusLabel);
      gpanel.add((Component) radiusField);

      gpanel.add((Component) diameterLabel);
      CPanel subpanel = GUIFactory.createPanel(new BorderLayout());
      subpanel.setBorder(null);
      subpanel.add((Component) diameterField, BorderLayout.WEST);
      subpanel.add((Component) calibrateButton, BorderLayout.EAST);
      gpanel.add((Component) subpanel);

      gpanel.add((Component) lengthLabel);
      subpanel = GUIFactory.createPanel(new BorderLayout());
      subpanel.setBorder(null);
      subpanel.add((Component) lengthField, BorderLayout.WEST);
      subpanel.add((Component) lengthUnitsCombo, BorderLayout.EAST);
      gpanel.add((Component) subpanel);

      CPanel apanel = GUIFactory.createPanel(new StackLayout(4, 5, 5, 5));
      apanel.setBorder(GUIFactory.createTitledBorder(getString("ECAD_MEASURED_ANGLE")));
      apanel.add((Component) startLabel);
      apanel.add((Component) startAngleField);
      apanel.add((Component) endLabel);
      apanel.add((Component) endAngleField);
      apanel.add((Component) sweepLabel);
      apanel.add((Component) sweepField);
      apanel.add((Component) unitsLabel);
      apanel.add((Component) angleUnitsCombo);

      CPanel panel = GUIFactory.createPanel(new StackLayout(1, 3, 5, 5));
      panel.setBorder(GUIFactory.createTitledBorder(getString("ARC_INFO")));
      panel.add((Component) gpanel);
      panel.add((Component) apanel);

      return panel;
   }

   protected void initControls() {

      unitsLabel = createLabel("UNITS_");

      startLabel = createLabel("START");
      endLabel = createLabel("END");
      sweepLabel = createLabel("SWEEP");
      centerField = GUIFactory.createTextField();
      centerField.setEditable(false);
      startAngleField = GUIFactory.createTextField();
      endAngleField = GUIFactory.createTextField();
      sweepField = GUIFactory.createTextField();

      angleUnitsCombo = createUnitCombo(3);
      lengthUnitsCombo = createUnitCombo(0);

      calibrateButton = createButton("ECAD_CALIBRATE");
      calibrateButton.addActionListener(this);
      calibrateButton.setEnabled(false);

      radiusLabel = createLabel("RADIUS");
      diameterLabel = createLabel("DIAMETER");
      lengthLabel = createLabel("LENGTH");

      radiusField = GUIFactory.createTextField();
      diameterField = GUIFactory.createTextField();
      lengthField = GUIFactory.createTextField();
   }

   /**
    * Update the display with current values.
    */
   protected void updateDisplay() {
      // Lengths pass through toDisplayLength, with the diameter always twice the radius, while the
      // angles and the center coordinates are formatted as stored.
      radiusField.setText(formatNumber(toDisplayLength(radius)));
      diameterField.setText(formatNumber(toDisplayLength(radius * 2.0d)));
      sweepField.setText(formatNumber(sweepAngle));
      startAngleField.setText(formatNumber(startAngle));
      endAngleField.setText(formatNumber(endAngle));
      lengthField.setText(formatNumber(toDisplayLength(arcLength)));

      String ctrString = "";
      if (center != null) {
         ctrString = new StringBuffer().append("(")
            .append(formatNumber(center.x)).append(", ").append(formatNumber(center.y))
            .append(")").toString();
      }
      centerField.setText(ctrString);
   }

   /**
    * Calls the base conversion with its flag false, the same call AreaDialog makes for the
    * perimeter, whereas areas pass true.
    */
   protected double toDisplayLength(double val) {
      return super.toDisplayValue(false, val);
   }

   public String getTypeName() {
      return getString("ARC");
   }

   /**
    * Each activation reloads stored settings and broadcasts the saved AngleUnit, or 1 when none is
    * stored.
    */
   public void activate(boolean value) {
      super.activate(value);
      loadSettings();
      int index = getSettings().getInteger(getSettingsSection(), "AngleUnit", 1);
      broadcastDialogState(index);
   }
}
