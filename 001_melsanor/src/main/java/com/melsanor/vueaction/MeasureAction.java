package com.melsanor.vueaction;

import com.melsanor.core.Constants;

/**
 * Interface for measurement actions that include a dialog.
 */
public interface MeasureAction
{
	/** The possible length units. */
	public static final int[] lengthUnits = Constants.LENGTHUNITS_LIST;
	
	/** Dimension mode values. */
	public static final int MODE_0 = 0;

	public static final int MODE_1 = 1;

	public static final int MODE_2 = 2;

	public static final int MODE_3 = 3;

	/**
	 * Only MODE_0 and MODE_1 appear in modeChoices, so MODE_2 to MODE_4 are never offered there.
	 */
	public static final int MODE_4 = 4;
	
	/** The possible dimension modes. */
	public static final int[] modeChoices = new int[] {MODE_0, MODE_1};

	/**
	 * Closes the dialog.
	 */
	public void closeDialog();
}
