package com.melsanor.smaction.dialogs.units;

import static org.junit.Assert.assertEquals;

import com.melsanor.gui.GUIFactory;
import com.melsanor.smaction.dialogs.units.event.UnitBroadcaster;

import org.junit.Test;

/** UnitField keeps one length and shows it in the unit its broadcaster selects (1 inch, 2 mm). */
public class UnitFieldTest {

	private static final double EPS = 1e-9;

	@Test
	public void convertsALengthBetweenUnits() {
		UnitField field = new UnitField(GUIFactory.createTextField(), 1, new int[] { 1, 2 }, 5, 6);
		field.setValueInUnit(2.0, 1);
		// 2 inches × 25.4 = 50.8 mm.
		assertEquals(50.8, field.getValueInUnit(2), EPS);
		assertEquals(2.0, field.getValueInUnit(1), EPS);
	}

	@Test
	public void followsTheUnitOfItsBroadcaster() {
		UnitField field = new UnitField(GUIFactory.createTextField(), 1, new int[] { 1, 2 }, 5, 6);
		UnitBroadcaster broadcaster = new UnitBroadcaster();
		broadcaster.addListener(field);
		field.setValueInUnit(1.0, 1);

		// The field still holds 1 inch; only the unit it shows changes.
		broadcaster.setUnit(1, 2);
		assertEquals(2, field.getSelectedUnit());
		assertEquals(2, broadcaster.getUnit(1));
		// 1 inch shown in mm is 25.4.
		assertEquals(25.4, field.getValue(), EPS);

		// a unit outside the field's list is refused
		broadcaster.setUnit(1, 7);
		assertEquals(65535, field.getSelectedUnit());
	}
}
