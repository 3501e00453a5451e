/*
 * Edits a plane, given as a point and a normal, through six text fields arranged in X, Y and Z
 * rows. setPlane stores a plane and shows its coordinates. applyInput runs from button 0 or from
 * an action in any field. It parses the fields, and for an unparsable number or a zero normal it
 * warns and keeps the dialog open. Otherwise it records whether the plane changed, stores the new
 * one and closes. getPlane returns the plane last stored, which at first is the constructor's
 * plane with normal (0, 0, 1).
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.core.PAN_CtlPlane;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.Util;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.event.ActionEvent;

public final class SMVuePlaneSelectDialog
  extends VueBasicDialog
{
  private static final int TEXT_COLUMNS = 15;
  private CTextField pointXField;
  private CTextField pointYField;
  private CTextField pointZField;
  private CTextField normalXField;
  private CTextField normalYField;
  private CTextField normalZField;
  /**
   * Package-visible; setPlane replaces it rather than editing it, and applyInput compares new
   * input against it to decide the result.
   */
  PAN_CtlPlane plane = null;
  
  public SMVuePlaneSelectDialog(VueFrame frame)
  {
    super(frame, "PLANESEL", true);
    // The point comes from the no-argument PAN_CtlPoint constructor, the same value applyInput
    // rejects as a normal.
    this.plane = new PAN_CtlPlane(new PAN_CtlPoint(), new PAN_CtlPoint(0.0D, 0.0D, 1.0D));
    this.pointXField = GUIFactory.createTextField();
    this.pointYField = GUIFactory.createTextField();
    this.pointZField = GUIFactory.createTextField();
    this.normalXField = GUIFactory.createTextField();
    this.normalYField = GUIFactory.createTextField();
    this.normalZField = GUIFactory.createTextField();
    this.pointXField.setColumns(15);
    this.pointYField.setColumns(15);
    this.pointZField.setColumns(15);
    this.normalXField.setColumns(15);
    this.normalYField.setColumns(15);
    this.normalZField.setColumns(15);
  }
  
  protected void buildDialog()
  {
    super.buildDialog();
    addButton(true, "HELP");
    applyLayout();
    int i = 3;
    int j = 3;
    // Twelve components go in as four groups of three: an empty corner label and the two headings,
    // then each axis with its label, point field and normal field; the gap arguments work out to 6
    // and 3.
    CPanel fieldPanel = GUIFactory.createPanel(new StackLayout(i, 5, 2 * j, j, false));
    fieldPanel.add((Component)GUIFactory.createLabel(""));
    fieldPanel.add((Component)createLabel("POINT_"));
    fieldPanel.add((Component)createLabel("NORMAL_"));
    fieldPanel.add((Component)createLabel("X"));
    fieldPanel.add((Component)this.pointXField);
    fieldPanel.add((Component)this.normalXField);
    fieldPanel.add((Component)createLabel("Y"));
    fieldPanel.add((Component)this.pointYField);
    fieldPanel.add((Component)this.normalYField);
    fieldPanel.add((Component)createLabel("Z"));
    fieldPanel.add((Component)this.pointZField);
    fieldPanel.add((Component)this.normalZField);
    addCenterComponent(fieldPanel);
  }
  
  public PAN_CtlPlane getPlane()
  {
    return this.plane;
  }
  
  public void setPlane(PAN_CtlPlane plane)
  {
    this.plane = plane;
    // Coordinates are shown with 3 digits, so a later applyInput parses this formatted text, not
    // the stored doubles.
    this.pointXField.setText(formatNumberWithDigits(plane.getPoint().x, 3));
    this.pointYField.setText(formatNumberWithDigits(plane.getPoint().y, 3));
    this.pointZField.setText(formatNumberWithDigits(plane.getPoint().z, 3));
    // Caret position 0 keeps the start of each number in view.
    this.pointXField.setCaretPosition(0);
    this.pointYField.setCaretPosition(0);
    this.pointZField.setCaretPosition(0);
    this.normalXField.setText(formatNumberWithDigits(plane.getNormal().x, 3));
    this.normalYField.setText(formatNumberWithDigits(plane.getNormal().y, 3));
    this.normalZField.setText(formatNumberWithDigits(plane.getNormal().z, 3));
    this.normalXField.setCaretPosition(0);
    this.normalYField.setCaretPosition(0);
    this.normalZField.setCaretPosition(0);
  }
  
  protected void buttonAction(int button)
  {
    switch (button)
    {
    // OK applies the input instead of closing directly, so invalid input keeps the dialog open;
    // CANCEL and unknown indexes fall through to the base behaviour.
    case 0: 
      applyInput();
      break;
    case 2: 
      getFrame().showHelp();
      break;
    case 1: 
    default: 
      super.buttonAction(button);
    }
  }
  
  protected void dialogAction(ActionEvent event)
  {
    Object source = event.getSource();
    // Every field triggers the same full apply, so an action in one field validates and commits
    // all six.
    if (source == this.pointXField) {
      applyInput();
    } else if (source == this.pointYField) {
      applyInput();
    } else if (source == this.pointZField) {
      applyInput();
    } else if (source == this.normalXField) {
      applyInput();
    } else if (source == this.normalYField) {
      applyInput();
    } else if (source == this.normalZField) {
      applyInput();
    }
  }
  
  private void applyInput()
  {
    try
    {
      // All six fields are parsed before any check, so a single bad field aborts the whole input.
      PAN_CtlPoint point = new PAN_CtlPoint(Util.parseDouble(this.pointXField.getText()), Util.parseDouble(this.pointYField.getText()), Util.parseDouble(this.pointZField.getText()));
      PAN_CtlPoint normal = new PAN_CtlPoint(Util.parseDouble(this.normalXField.getText()), Util.parseDouble(this.normalYField.getText()), Util.parseDouble(this.normalZField.getText()));
      // A zero-length normal does not define a plane
      if (normal.equals(new PAN_CtlPoint()))
      {
        String title = loadString("JVUE_SHORTNAME", "VueFrame");
        String message = getBundleString("INVALIDNORMAL");
        GUIFactory.createOptionPane().showMessageDialog(this, message, title, 2);
        return;
      }
      PAN_CtlPlane newPlane = new PAN_CtlPlane(point, normal);
      // The result is true only when the new plane differs from the stored one; an unchanged plane
      // closes with a false result and keeps the stored plane.
      setResult(!this.plane.equals(newPlane));
      if (getResult()) {
        // setPlane also rewrites the fields with the values just parsed.
        setPlane(newPlane);
      }
      close();
    }
    catch (Exception exception)
    {
      // Any exception from the try block, including a failed parse, shows the ENTERNUM warning
      // instead of closing, so the user can correct the fields.
      String title = loadString("JVUE_SHORTNAME", "VueFrame");
      String message = getBundleString("ENTERNUM");
      GUIFactory.createOptionPane().showMessageDialog(this, message, title, 2);
    }
  }
}
