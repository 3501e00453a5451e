/*
 * Groups X, Y and Z unit fields that show or read a point for the measure dialog. One constructor
 * places the unit fields into a panel through the dialog. The other builds labels and read-only
 * text fields and registers each unit field with the dialog's unit broadcaster. setPoint expresses
 * a point in the active coordinate system, if there is one, before displaying it in the model
 * unit. getPoint reads the fields back in the model unit and maps them out of that system.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.core.CoordinateSystem;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.smaction.dialogs.units.UnitField;

import java.awt.Container;

public final class CoordFields {
  UnitField xUnitField;
     UnitField yUnitField;
     UnitField zUnitField;

    CLabel xLabel;
    CLabel yLabel;
    CLabel zLabel;

    CTextField xTextField;
    CTextField yTextField;
    CTextField zTextField;

    private final SMVueMeasureDialog dialog;


    public CoordFields(final SMVueMeasureDialog dlg, Container panel, int x, int y, int spacing, int alignment) {
      // Used by both constructors. setPoint and getPoint read the model unit, digit count and
      // coordinate system from it.
      dialog = dlg;
      // the Y row sits midway between the X and Z rows
      int ySpacing = (alignment - 25) / 2;
      // The X row sits at y and the Z row at y + alignment - 25. For example, alignment 85 gives
      // ySpacing 30 and puts the Z row at y + 60.
      xUnitField = dlg.createUnitField(panel, "XX",
                                        x, y, 15, spacing, 25, 1);
      yUnitField = dlg.createUnitField(panel, "YY",
                                        x, y + ySpacing, 15, spacing, 25, 1);
      zUnitField = dlg.createUnitField(panel, "ZZ",
                                        x, y + alignment - 25, 15, spacing, 25, 1);
    }


    public CoordFields(final SMVueMeasureDialog dlg) {

      dialog = dlg;
      xLabel = dialog.createLabel("XX");
      xTextField = GUIFactory.createTextField();
      xTextField.setEditable(false);
      // The same settings are repeated for Y and Z: a scale of 1, the dialog's digit counts and
      // the model unit.
      xUnitField = new UnitField(xTextField, 1,  dialog.getIntegralDigitsNumber(),
                                dialog.getDigitsNumber(),  dialog.getModelUnit());
      // Registering the field with the broadcaster lets it follow unit changes made in the dialog.
      dialog.getUnitBroadCaster().addListener(xUnitField);
      xUnitField.setSupportedUnits(dialog.getSupportedUnits());

      yLabel = dialog.createLabel("YY");
      yTextField = GUIFactory.createTextField();
      yTextField.setEditable(false);
      yUnitField = new UnitField(yTextField, 1, dialog.getIntegralDigitsNumber(),
                                 dialog.getDigitsNumber(), dialog.getModelUnit());
      dialog.getUnitBroadCaster().addListener(yUnitField);
      yUnitField.setSupportedUnits(dialog.getSupportedUnits());

      zLabel =dialog.createLabel("ZZ");
      zTextField = GUIFactory.createTextField();
      zTextField.setEditable(false);
      zUnitField = new UnitField(zTextField, 1, dialog.getIntegralDigitsNumber(),
                                dialog.getDigitsNumber(), dialog.getModelUnit());
      dialog.getUnitBroadCaster().addListener(zUnitField);
      zUnitField.setSupportedUnits(dialog.getSupportedUnits());

    }
 public CLabel getxLabel() {
        return xLabel;
    }
 public CLabel getyLabel() {
        return yLabel;
    }
 public CLabel getzLabel() {
        return zLabel;
    }

    public CTextField getxTextField_GUI() {
      return xTextField;
    }
    public CTextField getyTextField_GUI() {
      return yTextField;
    }
    public CTextField getzTextField_GUI() {
      return zTextField;
    }

    public void setPoint(PAN_CtlPoint cSP) {
        int unit = dialog.getModelUnit();

          // When no system is active, the point is shown as given.
          CoordinateSystem coordSys = dialog.get3DController().getCoordinateSystem().getActiveSystem();
          if (coordSys != null) {
            cSP = CoordinateSystem.getCoordinate(cSP, null, null, coordSys);
          }

         // values that are practically zero are shown as 0
         if (java.lang.Math.abs(cSP.x) < 1e-4 )
                 cSP.x = 0.0;
         // For example, 3e-5 is shown as 0.0, while 2e-4 is kept.
         if (java.lang.Math.abs(cSP.y) < 1e-4 )
                cSP.y = 0.0;
         if (java.lang.Math.abs(cSP.z) < 1e-4 )
                cSP.z = 0.0;
        // The values are in the model unit and rounded to the dialog's digit count.
        xUnitField.setValue(cSP.x, unit, dialog.getDigitsNumber());
        yUnitField.setValue(cSP.y, unit, dialog.getDigitsNumber());
        zUnitField.setValue(cSP.z, unit, dialog.getDigitsNumber());
    }


    /**
     * Returns the point in model units
     * @return point in the world coordinate system
     */
    public PAN_CtlPoint getPoint() {
      int unit = dialog.getModelUnit();
      // Each field is read in the model unit, whatever unit it is currently showing.
      PAN_CtlPoint cSP = new PAN_CtlPoint(xUnitField.getValueInUnit(unit),
                                          yUnitField.getValueInUnit(unit),
                                          zUnitField.getValueInUnit(unit)
                                          );
       CoordinateSystem coordSys = dialog.get3DController().getCoordinateSystem().getActiveSystem();
      // With no active system, the point read from the fields is returned unchanged.
      return coordSys != null ?
          CoordinateSystem.getCoordinate(cSP, coordSys, cSP, null)
                : cSP;
    }

    public void setCalibration(double scale) {
      // The same scale is applied to all three axes.
      xUnitField.setScale(scale);
      yUnitField.setScale(scale);
      zUnitField.setScale(scale);
    }


    /**
     * Empties all three unit fields.
     */
    public void clear() {
        xUnitField.clear();
        yUnitField.clear();
        zUnitField.clear();
    }
}
