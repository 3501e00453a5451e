package com.melsanor.markupbean.dialogs;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.graphics2d.CFont;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * A dialog that displays the 3-dimensional values of a point in a
 * selectable unit of measurement.
 */
public class VertexDialog extends MarkupDialog implements ActionListener, ItemListener {
  /**
   * List of unit codes for the linear units (x, y, z) of the 3D point.
   * This is the array which determines which order the list of available units
   * will be displayed in.
   */
  private static final int[] UNIT_CODES = {
    1, 9, 10, 11,
    2, 5, 7,
    8, 14, 12, 15};

  /** 
   * The number of digits that will be displayed after the decimal point.
   * Default is six.
   */
  private int m_numFractionalDigits = 6;
  /** 
   * The number of digits that will be displayed before the decimal point.
   * Default is five.
   */
  private int m_numIntegralDigits = 5;
  /** List of axes in the X,Y,Z plane. */
  private static final String[] AXIS_LABELS = {"X: ", "Y: ", "Z: "};
  /** Array of three text fields containing the displayed X, Y, Z values. */
  private CTextField [] xyzValue = {
    com.melsanor.gui.GUIFactory.createTextField(),
    com.melsanor.gui.GUIFactory.createTextField(),
    com.melsanor.gui.GUIFactory.createTextField()};
  /** 
   * The string value of the X Y Z components of the vertex, as displayed
   * when OK was pressed.
   * @see #m_numFractionalDigits
   * @see #m_numIntegralDigits
   * @see #m_unit
   */
  private String [] xyzText = {"","",""};
  /** Units combo box----list of measurement units that can be displayed. */
  private CComboBox unit = com.melsanor.gui.GUIFactory.createComboBox();
  /** Checkbox to indicate whether the user displays symbols for units of measurement. */
  private CCheckBox displaysUnit = com.melsanor.gui.GUIFactory.createCheckBox();
  /** Button that when pressed will cause the open dialog's result to be set
   * to true.
   */ 
  private CButton ok = com.melsanor.gui.GUIFactory.createButton("OK");
  /** Button that when pressed will cause the open dialog's result to be set
   * to false.
   */ 
  private CButton cancel = com.melsanor.gui.GUIFactory.createButton("Cancel");
  /** 
   * The dialog button used to set the font used by the vertex text.
   * When the user presses the font button a MarkupFontDialog is shown and
   * the user may edit the font there.
   * @see #selectedFont
   * @see MarkupFontDialog
   */
  private CButton font = com.melsanor.gui.GUIFactory.createButton("Font...");

  /**
   * The font selected for the vertex text.
   */
  private CFont selectedFont = null;

  /**
   * The unit of measurement that the value is to be displayed in.
   * @see #UNIT_CODES
   * @see #getUnit()
   */
  private int m_unit = 1;

  /**
   * Fixed identifier for Java serialization; changing it makes previously serialized dialogs
   * unreadable.
   */
  static final long serialVersionUID = 2627731534822959127L;

  /**
   * Creates the vertex dialog.
   * @param frame the application frame that this dialog is modal to
   * @param title the title desired for the dialog
   */
  public VertexDialog(java.awt.Frame frame, String title) {
    // The title argument is passed on to layoutComponents; the window title starts as "Measure"
    // and is replaced only if the VERTEX_DIMENSION resource exists.
    super(frame, "Measure");
    layoutComponents(title);
  }

  /**
   * Performs a layout of the various GUI components used in this dialog.
   */
  private void layoutComponents(String title) {
    String dimensionTitle = com.melsanor.util.Resources.loadMrkDialogString("VERTEX_DIMENSION");
    if (dimensionTitle != null) {
      setTitle(dimensionTitle);
    }
    getContentPane().setLayout(new java.awt.BorderLayout(0, 0));
    CPanel outerPanel = com.melsanor.gui.GUIFactory.createPanel(new java.awt.BorderLayout(0, 0));
    outerPanel.setBorder(null);

    // Three rows, one per axis, in the order of AXIS_LABELS, so xyzValue[0..2] lines up with X, Y,
    // Z.
    CPanel entryPanel = com.melsanor.gui.GUIFactory.createPanel(new java.awt.GridLayout(3, 0, 5, 5));
    entryPanel.setBorder(com.melsanor.gui.GUIFactory.createTitledBorder(com.melsanor.util.Resources.loadMrkDialogString("DIMENSION_VALUES")));
    for (int i = 0; i < 3; i ++) {
      CPanel axisPanel = com.melsanor.gui.GUIFactory.createPanel(new java.awt.BorderLayout());
      axisPanel.setBorder(null);
      axisPanel.add((Component) com.melsanor.gui.GUIFactory.createLabel(AXIS_LABELS[i]), java.awt.BorderLayout.WEST);

      // The fields are display only; values change only through setPoint or a unit conversion.
      xyzValue[i].setEditable(false);

      axisPanel.add((Component) xyzValue[i], java.awt.BorderLayout.CENTER);
      entryPanel.add((Component) axisPanel);
    }

    CPanel unitPanel = com.melsanor.gui.GUIFactory.createPanel(new java.awt.GridLayout(0, 2, 5, 5));
    unitPanel.setBorder(com.melsanor.gui.GUIFactory.createTitledBorder(com.melsanor.util.Resources.loadMrkDialogString("VERTEX_UNIT_LABEL")));
    // Combo entries are added in UNIT_CODES order, so a combo index maps straight back to
    // UNIT_CODES[index]; itemStateChanged and setUnit both rely on this.
    for (int i = 0; i < UNIT_CODES.length; i ++) {
      // 65535 is given the label "UNKNOWN" instead of a lookup in Constants.UNITS; every other
      // code is used as an index into row 1 of that table and must be in range.
      String tmpUnit = UNIT_CODES[i] == 65535 ? "UNKNOWN" : com.melsanor.core.Constants.UNITS[1][UNIT_CODES[i]];
      // A localized name under "MEASURE_" plus the unit name is preferred; the raw unit name is
      // the fallback.
      String tmp = com.melsanor.util.Resources.loadMrkDialogString("MEASURE_" + tmpUnit);
      if (tmp != null) {
        unit.addItem(tmp);
      } else {
        unit.addItem(tmpUnit);
      }
    }
    unit.setMaximumRowCount(5);
    // The listener is added after the items are filled in, so filling the list does not run a
    // conversion.
    unit.addItemListener(this);
    unitPanel.add((Component) unit);
    
    CPanel flagsPanel = com.melsanor.gui.GUIFactory.createPanel(new java.awt.BorderLayout(0,0));
    flagsPanel.setBorder(null);
    flagsPanel.add(
        (Component) com.melsanor.gui.GUIFactory.createLabel(com.melsanor.util.Resources.loadMrkDialogString("DISPLAY_UNIT")));
    flagsPanel.add((Component) displaysUnit, java.awt.BorderLayout.EAST);
    unitPanel.add((Component) flagsPanel);
    
    CPanel buttonPanel = com.melsanor.gui.GUIFactory.createPanel(new java.awt.GridLayout(0, 3, 5, 5));
    buttonPanel.setBorder(com.melsanor.gui.GUIFactory.createEmptyBorder(new java.awt.Insets(10, 10, 10, 10)));
    String tmp;
    tmp = com.melsanor.util.Resources.loadMrkDialogString("OK");
    if (tmp != null) {
      ok.setText(tmp);
    }
    buttonPanel.add((Component) ok);
    ok.addActionListener(this);

    tmp = com.melsanor.util.Resources.loadMrkDialogString("FONT_LABEL");
    if (tmp != null) {
      font.setText(tmp);
    }    
    buttonPanel.add((Component) font);

    cancel.addActionListener(this);
    tmp = com.melsanor.util.Resources.loadMrkDialogString("CANCEL");
    if (tmp != null) {
      cancel.setText(tmp);
    }
    buttonPanel.add((Component) cancel);

    //add an actionlistener
    font.addActionListener(this);   

    outerPanel.add((Component) entryPanel, java.awt.BorderLayout.CENTER);
    outerPanel.add((Component) unitPanel, java.awt.BorderLayout.SOUTH);
    getContentPane().add((Component) outerPanel, java.awt.BorderLayout.CENTER);
    getContentPane().add((Component) buttonPanel, java.awt.BorderLayout.SOUTH);

    // pack sizes the dialog only after every panel has been added.
    pack();
  }//end layoutComponents

  /**
   * Returns the conversion factor for a particular unit of measurement.
   * @param unit the unit of measure in question
   * @return the factor
   */
  public static double getConversionFactor(int unit) {
    return Util.getConversionFactor(unit);
  }//end getConversionFactor

  /**
   * Sets the number of fractional digits to be shown in the value field.
   * @param value the number of fractional digits
   * @see #m_numFractionalDigits
   */
  public void setNumFractionalDigits(int value) {
    this.m_numFractionalDigits = value;
  }//end setNumFractionalDigits

  /**
   * Returns the number of fractional digits shown in the value field.
   * @return the number of digits
   * @see #m_numFractionalDigits
   */
  public int getNumFractionalDigits() {
    return m_numFractionalDigits;
  }//end getNumFractionalDigits

  /**
   * Sets the number of integral digits to be (if necessary) displayed in
   * the value field, before the decimal point.
   * @param value the number of integral digits
   * @see #m_numIntegralDigits
   */
  public void setNumIntegralDigits(int value) {
    this.m_numIntegralDigits = value;
  }//end setNumIntegralDigits

  /**
   * Returns the number integral digits shown in the value field.
   * @return the number of digits
   * @see #m_numIntegralDigits
   */
  public int getNumIntegralDigits() {
    return m_numIntegralDigits;
  }//end getNumIntegralDigits

  /**
   * Returns the String formatted to represent a real number for display,
   * using the configured numbers of integral and fractional digits.
   * @param value what we want formatted
   */
  public String formatValue(double value) {
    // The trailing true is passed through to Util.formatDouble unchanged.
    return Util.formatDouble(value, m_numIntegralDigits, m_numFractionalDigits, true);
  }//end formatValue

  /**
   * Processes the events of this dialog's buttons; such as
   * enabling the return of a value when OK is pressed, or changing the font
   * when the font button is used.
   * @param e the event
   */
  public void actionPerformed(ActionEvent e) {
    // The three checks are independent ifs; an event matches at most one source.
    if (e.getSource() == cancel) {
      setResult(false);
      close();
    }//end if cancel pressed

    if (e.getSource() == ok) {
      setResult(true);
      for (int i = 0; i < 3; i ++) {
        // The displayed text is copied only on OK, so xyzText keeps its previous contents after
        // Cancel.
        xyzText[i] = xyzValue[i].getText();
      }
      close();
    }//end if ok
    // Font button: let the user pick the font of the vertex text.
    if(e.getSource() == font) {
      // The font dialog is modal; show() returns only after the user closes it, so getResult can
      // be read right after.
      MarkupFontDialog myMarkupDialog = new MarkupFontDialog(m_frame);
      if(selectedFont != null){
        // Opens with the current font when one is set, so the user edits it instead of starting
        // over.
        myMarkupDialog.applyFont(selectedFont);
      }
      myMarkupDialog.setOwner(this);
      myMarkupDialog.centerOnOwner();
      myMarkupDialog.show();

      if(myMarkupDialog.getResult()){
        // The selected font is replaced only on a positive result; cancelling leaves it unchanged.
        selectedFont = myMarkupDialog.getCurrentFont();
      }
      myMarkupDialog.close();
    }
  }//end actionPerformed

  /**
   * Used to lock out the user controls on the dialog in those
   * circumstances when making changes is not allowed.
   * Disables the unit list, the display-unit checkbox, and the cancel and font buttons.
   * @param lock <b>true</b> if locking the controls, <b>false</b> if not
   */
  public void lockControls(boolean lock) {
    // Passing false never re-enables controls, and the OK button is never disabled, so a locked
    // dialog can still be confirmed.
    if (lock == true) {
      unit.setEnabled(false);
      displaysUnit.setEnabled(false);
      cancel.setEnabled(false);
      font.setEnabled(false);
    }   
  }//end lockConrols

  /**
   * Handles an itemStateChanged event (e.g. when the units are changed)
   * Triggers an update of units' textfield contents. e is an ItemEvent
   * which can be ignored in our case.
   */
  public void itemStateChanged(ItemEvent e) {
    // The selected index maps into UNIT_CODES because the combo was filled in that order.
    int newCode = UNIT_CODES[unit.getSelectedIndex()];
    // No conversion is done to or from the unknown unit 65535 or when the unit is the same; the
    // displayed numbers are then left as they are.
    if (m_unit != 65535 && newCode != 65535 && newCode != m_unit) {
      // Ratio of the two factors; for example, factors 1.0 for the new unit and 0.001 for the old
      // give conv 1000, so 2.5 becomes 2500.
      double conv = VertexDialog.getConversionFactor(newCode) / VertexDialog.getConversionFactor(m_unit);

      // value is declared outside the loop, so an empty or unparsable field takes the previous
      // axis's value, or 0 for X, before scaling.
      double value = 0;
      for (int i = 0; i < 3; i ++) {
        try {
          if (xyzValue[i].getText().length() > 0) {
            value = Util.parseDouble(xyzValue[i].getText());
          }
        } catch (java.text.ParseException e1) {
          Messages.debugMsg("Bad format for double", e1);
        }

        value *= conv;
        xyzValue[i].setText(formatValue(value));
      }//end for 0,1,2
    }
    // Recorded even when no conversion took place, so the next change converts from the unit now
    // shown.
    m_unit = newCode;
  }//end itemStateChanged

  /**
   * Sets the current units of measure.
   * @param value the unit of measure to set
   */
  public void setUnit(int value) {
    // A code not in UNIT_CODES leaves both the selection and m_unit unchanged.
    for (int i = 0; i < UNIT_CODES.length; i ++) {
      if (UNIT_CODES[i] == value) {
        // Selecting the index fires itemStateChanged, which converts the displayed values from the
        // old m_unit before m_unit is assigned here.
        unit.setSelectedIndex(i);
        m_unit = value;
        break;
      }
    }
  }//end setUnit

  /**
   * Gets the current units of measure.
   * @return the unit of measure
   */
  public int getUnit() {
    return m_unit;
  }//end getUnit

  /**
   * Sets the point to be displayed in the x y z fields.
   * @param pt the point whose values will be shown
   */
  public void setPoint(PAN_CtlPoint pt){
    // Values are shown in whatever unit is current; no conversion is applied here.
    xyzValue[0].setText(formatValue(pt.x));
    xyzValue[1].setText(formatValue(pt.y));
    xyzValue[2].setText(formatValue(pt.z));
  }//end setPoint

  /**
   * Gets the font used to display the vertex.
   * @return selected CFont
   * @see com.melsanor.graphics2d.CFont
   */
  public CFont getSelectedFont(){
    return this.selectedFont;
  }//end getSelectedFont

  /**
   * Sets the font used to display the vertex; null is ignored.
   * @param newFont the selected Font for this vertex
   * @see com.melsanor.graphics2d.CFont
   */
  public void setSelectedFont(CFont newFont){
    if(newFont != null){
      this.selectedFont = newFont;
    }
  }//end setSelectedFont

  /**
   * Returns true if units should be shown in the vertex's display, or false
   * if they should be omitted.
   * @return whether to display units of measurement in the displayed value
   */
  public boolean isDisplaysUnit() {
    return displaysUnit.isSelected();
  }//end isDisplaysUnit

  /**
   * Set whether to display units.
   * @param flag true if we should display units
   */
  public void setDisplaysUnit(boolean flag) {
    displaysUnit.setSelected(flag);
  }//end setDisplaysUnit
}//end VertexDialog
