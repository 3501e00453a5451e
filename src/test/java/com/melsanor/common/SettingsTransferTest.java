/*
 * Passes EcadConfiguration flags through getOptions and setOptions, and builds PrintProperties
 * from a Hashtable, checking which values survive and which fall back to defaults.
 */
package com.melsanor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

/** Passes settings through the forms they are handed over in. */
public class SettingsTransferTest {

	@Test
	public void ecadOptionsKeepSwitchedOffFlags() {
		EcadConfiguration source = new EcadConfiguration();
		// Mixing false and true flags shows that setOptions carries both values across, not only
		// one of them.
		source.setPropagatePage(false);
		source.setPropagateLayer(true);
		source.setTooltipEnabled(false);
		EcadConfiguration target = new EcadConfiguration();
		assertTrue(target.setOptions(source.getOptions()));
		assertFalse(target.isPropagatePage());
		assertTrue(target.isPropagateLayer());
		assertFalse(target.isTooltipEnabled());
	}

	@Test
	public void printTableWithoutFlagsKeepsTheDefaults() {
		// Only scale is given, so the orientation assertion checks that a missing key leaves
		// ORIENTATION_AUTO in place.
		Hashtable table = new Hashtable();
		table.put("scale", Integer.valueOf(50));
		PrintProperties props = new PrintProperties(table);
		assertEquals(50d, props.getOptions().getScale(), 0d);
		assertEquals(PrintOptions.ORIENTATION_AUTO, props.getOptions().getOrientation());
	}
}
