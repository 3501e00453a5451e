/*
 * A JSlider behind the CSlider interface that also offers a real-valued view of its integer
 * position, computed as real = scale * int + offset. Each CChangeListener is wrapped in an adapter
 * that is kept in a map, so it can be removed later.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CSlider;
import com.melsanor.gui.border.CBorder;

import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

public class SwingSlider extends JSlider implements CSlider {
	public static final int VERTICAL = SwingConstants.VERTICAL;
	public static final int HORIZONTAL = SwingConstants.HORIZONTAL;

	/**
	 * Maps each CChangeListener to the adapter registered with Swing; removal looks the adapter up
	 * here.
	 */
	private Hashtable listenerMap = new Hashtable(7);
	private double scale = 1.0;
	private double offset = 0.0;

	SwingSlider() {
		super();
		this.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
	}

	public void setBorder(CBorder border) {
		super.setBorder((Border)border);
	}

	public void addChangeListener(CChangeListener listener) {
		ChangeListenerAdapter adapter = new ChangeListenerAdapter(listener);
		addChangeListener(adapter);
		listenerMap.put(listener, adapter);
	}

	public void removeChangeListener(CChangeListener listener) {
		removeChangeListener((ChangeListenerAdapter)listenerMap.get(listener));
		listenerMap.remove(listener);
	}

	public synchronized void setIntValue(int value) {
		if (getIntValue() != value)
			setValue(value);
	}

	public void setRealValue(double value) {
		setIntValue((int)Math.round((value - offset) / scale));
	}

	public int getIntValue() {
		return getValue();
	}

	public synchronized double getRealValue() {
		return scale * getValue() + offset;
	}

	public synchronized void setIntRange(int minimum, int maximum) {
		setMinimum(minimum);
		setMaximum(maximum);
	}

	/**
	 * Fixes the integer range at 0..100 and derives the mapping from it. Example: the range
	 * 10.0..20.0 gives scale 0.1 and offset 10.0, so position 50 reads 15.0, and
	 * setRealValue(12.34) rounds 23.4 to position 23.
	 */
	public synchronized void setRealRange(double minimum, double maximum) {
		setIntRange(0, 100);
		scale = (maximum - minimum) / 100.0;
		offset = minimum;
	}
}
