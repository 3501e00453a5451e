/*
 * Shows the x, y and z extents and the units of the current vector file, extending BaseInfoDialog
 * with a units row and an extents grid. The constructor creates the labels through initComponents.
 * buildDialog then adds them to the inherited propertiesPanel and infoContainer. buildInfoPanel
 * reads the inherited fileInfo, so fileInfo must already be set when the dialog is built.
 * updateFromFileInfo fills the labels. It takes the extents from the 3D controller on 3D pages or
 * from the file coordinates otherwise, undoes the insertion scale and offset, converts pixels to
 * inches when a dpi is known, and resolves a display name for the units.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;

public class VectorFilePropertiesDialog extends BaseInfoDialog {

  // the value of the pictures extent in the x direction
  CLabel minXValue;
  // the value of the pictures extent in the x direction
  CLabel maxXValue;
  // the value of the pictures extent in the y direction
  CLabel minYValue;
  // the value of the pictures extent in the y direction
  CLabel maxYValue;
  // the value of the pictures extent in the z direction
  CLabel minZValue;
  // the value of the pictures extent in the z direction
  CLabel maxZValue;

  // units label.
  CLabel unitsValue;

  // the header for the dimensions
  CLabel dimsHeader;
  // the header for the minValue
  CLabel minHeader;
  // the header for the maxValue
  CLabel maxHeader;
  // the x header
  CLabel xHeader;
  // the y header
  CLabel yHeader;
  // the z header
  CLabel zHeader;

  CLabel unitsHeader;

  /**
   * Constructor.
   */
  public VectorFilePropertiesDialog(VueFrame v) {
    super(v);
    // The labels must exist before buildDialog adds them, so initComponents runs before center.
    initComponents();
    center();
  }

  protected void initComponents() {
    // The base dialog builds its own components first, including the propertiesPanel and
    // infoContainer used in buildDialog.
    super.initComponents();

    dimsHeader = buildLabel("DIMS");
    minHeader = buildLabel("MIN");
    maxHeader = buildLabel("MAX");
    xHeader = buildLabel("X");
    yHeader = buildLabel("Y");
    zHeader = buildLabel("Z");
    
    unitsHeader = GUIFactory.createLabel();
    unitsHeader.setText(Resources.getText(getResource("UNITS")));

    minXValue = GUIFactory.createLabel();
    maxXValue = GUIFactory.createLabel();
    minYValue = GUIFactory.createLabel();
    maxYValue = GUIFactory.createLabel();
    minZValue = GUIFactory.createLabel();
    maxZValue = GUIFactory.createLabel();
    unitsValue = GUIFactory.createLabel();
  }

  /**
   * Adds the units labels and the extents panel to the components built by the base dialog.
   */
  public void buildDialog() {
    super.buildDialog();
    // The units header and value are added as a pair, so they take one label/value row after the
    // base dialog's own property rows.
    propertiesPanel.add((Component) unitsHeader);
    propertiesPanel.add((Component) unitsValue);
    infoContainer.add((Component) buildInfoPanel());
  }
  
  /**
   * Determine if there are extra buttons added.
   * 
   * @return boolean
   */
  protected boolean hasExtraButtons() {
    // Returning false means the base dialog adds no buttons beyond its defaults.
    return false;
  }

  // the info pannel will contain the extents info.
  protected CPanel buildInfoPanel() {
    //create the panel.
    final CPanel valuesPanel =
        GUIFactory.createPanel(new StackLayout(3, 16, 50, 10));

    valuesPanel.setBorder(null);

    // add everything.
    valuesPanel.add((Component) dimsHeader);
    valuesPanel.add((Component) minHeader);
    valuesPanel.add((Component) maxHeader);
    valuesPanel.add((Component) xHeader);
    valuesPanel.add((Component) minXValue);
    valuesPanel.add((Component) maxXValue);
    valuesPanel.add((Component) yHeader);
    valuesPanel.add((Component) minYValue);
    valuesPanel.add((Component) maxYValue);
    valuesPanel.add((Component) zHeader);
    valuesPanel.add((Component) minZValue);
    valuesPanel.add((Component) maxZValue);
    //added message if file is loaded from metafile
    if (fileInfo.isFromMetafile()) {
      CLabel messageLabel = GUIFactory.createLabel(getResource("LOADED_FROM_METAFILE"));
      CPanel messagePanel =
          GUIFactory.createPanel(new StackLayout(3, 16, 50, 10));
      messagePanel.setBorder(null);
      messagePanel.add((Component) messageLabel);
      
      //Added a panel to hold information labels and error message label
      CPanel labelsPool = GUIFactory.createPanel(new StackLayout(1, 16, 0, 10));
      labelsPool.setBorder(null);
      labelsPool.add((Component) valuesPanel);
      labelsPool.add((Component) messagePanel);
      return labelsPool;
    } else {
      return valuesPanel;
    }
  }

  public void updateFromFileInfo(PAN_CtlFileInfo fileinfo) {
    super.updateFromFileInfo(fileinfo);
    // The new fileinfo is stored after the base update, so every fileInfo read below sees the
    // value passed in.
    fileInfo = fileinfo;
    try {
      PAN_CtlRange range;

      VueBean vueBeanHandle =
        getFrame().getActiveView().getVueBean();
      boolean is3DPage = vueBeanHandle.is3dPage();

      if (is3DPage) {
        range =
          vueBeanHandle.getController().get3DController().getModelExtents();
      } else {
        range = fileinfo.getCoordinates();
      }
      // These are the range's own point objects, so the conversions below change that range's
      // points in place.
      PAN_CtlPoint minPoint = range.min;
      PAN_CtlPoint maxPoint = range.max;

      float FLOAT_TOLERANCE = 0.00000011920928955078125f;
      // Scale and offset are removed only when the absolute scale is beyond the tolerance from
      // both 0 and 1. This avoids dividing by near zero, and it also leaves a scale of -1
      // untouched. For example, a scale of 2, an offset of 10 and a min of 30 give (30 - 10) / 2 =
      // 10.
      if ((java.lang.Math.abs(fileInfo.getInsertion().scale.x) > FLOAT_TOLERANCE)
          && (java.lang.Math
            .abs(java.lang.Math.abs(fileInfo.getInsertion().scale.x) - 1.0) > FLOAT_TOLERANCE)) {
        minPoint.x =
          (minPoint.x - fileInfo.getInsertion().offset.x)
              / fileInfo.getInsertion().scale.x;
        maxPoint.x =
          (maxPoint.x - fileInfo.getInsertion().offset.x)
              / fileInfo.getInsertion().scale.x;
      }

      if ((java.lang.Math.abs(fileInfo.getInsertion().scale.y) > FLOAT_TOLERANCE)
          && (java.lang.Math
            .abs(java.lang.Math.abs(fileInfo.getInsertion().scale.y) - 1.0) > FLOAT_TOLERANCE)) {
        minPoint.y =
          (minPoint.y - fileInfo.getInsertion().offset.y)
              / fileInfo.getInsertion().scale.y;
        maxPoint.y =
          (maxPoint.y - fileInfo.getInsertion().offset.y)
              / fileInfo.getInsertion().scale.y;
      }

      if (is3DPage) {
        // The z axis is converted only on 3D pages. On 2D pages, z is zeroed further down.
        if ((java.lang.Math.abs(fileInfo.getInsertion().scale.z) > FLOAT_TOLERANCE)
            && (java.lang.Math.abs(java.lang.Math
              .abs(fileInfo.getInsertion().scale.z) - 1.0) > FLOAT_TOLERANCE)) {
          minPoint.z =
            (minPoint.z - fileInfo.getInsertion().offset.z)
                / fileInfo.getInsertion().scale.z;
          maxPoint.z =
            (maxPoint.z - fileInfo.getInsertion().offset.z)
                / fileInfo.getInsertion().scale.z;
        }
      }

      int units = fileInfo.getInsertion().units;
      // Units of 0 map to PIXELS. When both x and y dpi exceed 1, the values are divided by dpi.
      // For example, 600 at 300 dpi gives 2.0, and the units become 1, which maps to INCHES. If
      // either dpi is 1 or less, the values stay in pixels.
      if ((units == 0)
          && (fileInfo.getInsertion().dpi.x > 1.0 && fileInfo.getInsertion().dpi.y > 1.0)) {
        minPoint.x = minPoint.x / fileInfo.getInsertion().dpi.x;
        maxPoint.x = maxPoint.x / fileInfo.getInsertion().dpi.x;
        minPoint.y = minPoint.y / fileInfo.getInsertion().dpi.y;
        maxPoint.y = maxPoint.y / fileInfo.getInsertion().dpi.y;

        if ((is3DPage) && (fileInfo.getInsertion().dpi.z > 1.0)) {
          minPoint.z = minPoint.z / fileInfo.getInsertion().dpi.z;
          maxPoint.z = maxPoint.z / fileInfo.getInsertion().dpi.z;
        }

        units = 1; // assume inches.
      }

      // getUnitName returns null for codes it does not map, such as 3. Then the DEFAULTFILEUNITS
      // profile option, which defaults to 1, is used and marked with the localized "DEFAULT"
      // suffix. If that is also unmapped, the units label is set to empty.
      String uName = getUnitName(units);

      if (uName == null) {
        if (null == uName) {
          uName =
            getUnitName(getFrame().getProfile().getInteger("Options",
              "DEFAULTFILEUNITS", 1));
        }

        if (null != uName) {
          uName = uName.concat("(" + getResource("DEFAULT") + ")");
        }
      }

      if (uName == null) {
        uName = "";
      }

      unitsValue.setText(uName);

      // On 2D pages, z always shows 0.0, whatever the range held.
      if (!(getFrame().getActiveView().getVueBean().is3dPage())) {
        minPoint.z = 0.0;
        maxPoint.z = 0.0;
      }

      // All six values are formatted with the same formatDouble arguments, so the columns line up.
      minXValue.setText(formatDouble(minPoint.x, 7, 3));
      minYValue.setText(formatDouble(minPoint.y, 7, 3));
      minZValue.setText(formatDouble(minPoint.z, 7, 3));
      maxXValue.setText(formatDouble(maxPoint.x, 7, 3));
      maxYValue.setText(formatDouble(maxPoint.y, 7, 3));
      maxZValue.setText(formatDouble(maxPoint.z, 7, 3));
    } catch (NullPointerException e) {
      // A NullPointerException anywhere above, such as no active view, is only logged. Labels not
      // yet set keep their earlier text.
      Messages.debugMsg("null file info recieved in Vector file properties dialog.");
    }
  }

  // this returns the unit translation of a PAN_CtlInsertion.constants value.
  protected String getUnitName(int u) {
    // Maps an insertion units code to a localized name through a resource key. Codes without a
    // case, including 3, return null, and updateFromFileInfo handles that by falling back to the
    // default units.
    String vReturn = null;

    switch (u) {
      case 4:
        vReturn = getResource("TWIPS");
        break;
      case 0:
        vReturn = getResource("PIXELS");
        break;
      case 1:
        vReturn = getResource("INCHES");
        break;
      case 2:
        vReturn = getResource("MM_SMALL");
        break;
      case 5:
        vReturn = getResource("CMS");
        break;
      case 6:
        vReturn = getResource("DCMS");
        break;
      case 7:
        vReturn = getResource("MS");
        break;
      case 8:
        vReturn = getResource("KMS");
        break;
      case 9:
        vReturn = getResource("FEET");
        break;
      case 10:
        vReturn = getResource("YARD");
        break;
      case 11:
        vReturn = getResource("MILES");
        break;
      case 12:
        vReturn = getResource("THOUSANDTHINCH");
        break;
      case 13:
        vReturn = getResource("TENTHOUSANDTHINCH");
        break;
      case 14:
        vReturn = getResource("MICRON");
        break;
      case 15:
        vReturn = getResource("MICROINCH");
        break;
    }

    return vReturn;
  }

}
