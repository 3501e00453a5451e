/*
 * Edits a numeric quantity in a text field, stored as baseValue in the type's reference scale.
 * Reading multiplies baseValue by the conversion factor for the selected units, and writing
 * divides by it. Display also multiplies by scale. Key events parse the text back through the same
 * factors, so the displayed number round-trips. A unit code of 16 is replaced by fallbackUnit
 * before any conversion, and refresh chooses between the formatted value, an empty string and a
 * not-applicable label.
 */
package com.melsanor.smaction.dialogs.units;

import com.melsanor.gui.CTextField;
import com.melsanor.util.Resources;
import com.melsanor.util.Units;
import com.melsanor.util.Util;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

public class UnitField
  extends UnitBinding
  implements KeyListener
{
  private boolean applicable = true;
  private boolean hasValue = false;
  private boolean valid = true;
  /**
   * Applies only to display and typed input: refresh multiplies by it and readText divides by it.
   */
  private double scale = 1.0D;
  private int width = 5;
  private int precision = 6;
  private int fallbackUnit = 1;
  /**
   * Example: setValueInUnit(10, u) with a factor of 2 stores 5, and getValueInUnit(u) gives back
   * 10.
   */
  private double baseValue = 0.0D;
  
  public UnitField(CTextField tf, int type, int[] list, int width, int precision)
  {
    super(tf, type, list);
    tf.addKeyListener(this);
    this.width = width;
    this.precision = precision;
  }
  
  public UnitField(CTextField tf, int type, int[][] list, int width, int precision)
  {
    super(tf, type, list);
    tf.addKeyListener(this);
    this.width = width;
    this.precision = precision;
  }
  
  public UnitField(CTextField tf, int type, int width, int precision)
  {
    this(tf, type, (int[][])null, width, precision);
  }
  
  public UnitField(CTextField tf, int type, int width, int precision, int fallbackUnit)
  {
    this(tf, type, width, precision);
    this.fallbackUnit = fallbackUnit;
  }
  
  /**
   * The 16-to-fallbackUnit swap writes into the caller's array. When called from getValue, that
   * array is the binding's own values, so the stored selection changes too.
   */
  public double getValueInUnits(int[] units)
  {
    if (units[0] == 16) {
      units[0] = this.fallbackUnit;
    }
    return Units.getConversionFactor(
      getType(), units) * 
      this.baseValue;
  }
  
  public double getValueInUnit(int unit)
  {
    return getValueInUnits(new int[] { unit });
  }
  
  public double getValue()
  {
    return getValueInUnits(getValues());
  }
  
  /**
   * Also marks the field applicable. setHasValue then refreshes the text.
   */
  public void setValueInUnits(double val, int[] units)
  {
    if (units[0] == 16) {
      units[0] = this.fallbackUnit;
    }
    this.baseValue = (val / Units.getConversionFactor(
      getType(), units));
    this.applicable = true;
    setHasValue(true);
  }
  
  public void setValueInUnit(double val, int unit)
  {
    setValueInUnits(val, new int[] { unit });
  }
  
  public void setValue(double val)
  {
    setValueInUnits(val, getValues());
  }
  
  /**
   * The new precision stays in effect for all later formatting, not just this value.
   */
  public void setMultiUnitValue(double val, int[] units, int prec)
  {
    this.precision = prec;
    setValueInUnits(val, units);
  }
  
  public void setValue(double val, int unit, int prec)
  {
    setMultiUnitValue(val, new int[] { unit }, prec);
  }
  
  public void initValue(double val, int prec)
  {
    setMultiUnitValue(val, getValues(), prec);
  }
  
  public double getScale()
  {
    return this.scale;
  }
  
  public void setScale(double scale)
  {
    this.scale = scale;
    refresh();
  }
  
  public CTextField getTextField()
  {
    return (CTextField)getComponent();
  }
  
  /**
   * Shows the N/A label when the field is not applicable, an empty string when no value is set,
   * and otherwise the scaled value formatted with width and precision.
   */
  protected void refresh()
  {
    String newText = null;
    if (isApplicable())
    {
      if (hasValue()) {
        newText = formatValue(
          getValue() * getScale());
      } else {
        newText = "";
      }
    }
    else
    {
      newText = Resources.loadDialogString(
        "NOT_APPLICABLE");
      if (newText == null) {
        newText = "N/A";
      }
    }
    getTextField().setText(newText);
  }
  
  /**
   * keyTyped can see the text before the typed character is inserted, so keyReleased parses it
   * again.
   */
  public void keyTyped(KeyEvent e)
  {
    if (e.getSource() == getTextField()) {
      readText();
    }
  }
  
  public void keyPressed(KeyEvent e) {}
  
  public void keyReleased(KeyEvent e)
  {
    if (e.getSource() == getTextField()) {
      readText();
    }
  }
  
  /**
   * Only the first unit code is used, with the single-unit factor. Example: text "20", factor 2,
   * scale 10 gives a baseValue of 1, which refresh shows again as 1*2*10 = 20. If parsing fails,
   * the field is flagged invalid and the previous baseValue is kept.
   */
  private void readText()
  {
    try
    {
      int[] units = getValues();
      if (units[0] == 16) {
        units[0] = this.fallbackUnit;
      }
      this.baseValue = (Util.parseDouble(
        getTextField().getText()) / 
        Units.getConversionFactor(getType(), 
        units[0]) / 
        getScale());
      this.valid = true;
    }
    catch (Exception e)
    {
      this.valid = false;
    }
  }
  
  public boolean isValueValid()
  {
    return this.valid;
  }
  
  /**
   * Reformats the text from the last successfully parsed or set value, dropping any unparseable
   * input.
   */
  public void restoreValue()
  {
    refresh();
    this.valid = true;
  }
  
  /**
   * setValue marks the field as having a value, and setHasValue(false) then blanks the text,
   * leaving baseValue at 0.
   */
  public void clear()
  {
    setValue(0.0D);
    setHasValue(false);
  }
  
  /**
   * A later setValueInUnits makes the field applicable again.
   */
  public void setAvailable(boolean b)
  {
    this.applicable = b;
    refresh();
  }
  
  public boolean isApplicable()
  {
    return this.applicable;
  }
  
  private boolean hasValue()
  {
    return this.hasValue;
  }
  
  private void setHasValue(boolean b)
  {
    this.hasValue = b;
    refresh();
  }
  
  private String formatValue(double val)
  {
    return Util.formatDouble(val, 
      this.width, this.precision);
  }
}
