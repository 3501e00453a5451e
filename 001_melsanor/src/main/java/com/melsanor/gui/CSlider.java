/*
 * Slider contract with parallel integer and real setters for value and range, change listeners and
 * tick settings; getValueIsAdjusting tells listeners whether the user is still dragging the knob.
 */
package com.melsanor.gui;

/**
 * Slider that can be driven with integer or real values.
 */
public interface CSlider extends CComponent
{
	void addChangeListener(CChangeListener listener);

	void removeChangeListener(CChangeListener listener);

	void setIntValue(int value);

	void setRealValue(double value);

	int getIntValue();

	double getRealValue();

	void setIntRange(int minimum, int maximum);

	void setRealRange(double minimum, double maximum);

	boolean getValueIsAdjusting();

	void setMajorTickSpacing(int spacing);

	void setPaintTicks(boolean paint);

	void setSnapToTicks(boolean snap);
}
