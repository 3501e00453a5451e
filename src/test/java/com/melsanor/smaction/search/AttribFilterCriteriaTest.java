/*
 * Checks AttribFilterCriteria against attributes whose only behaviour is their type byte: the
 * proxy attribute returns that type from getType and "NAME" from every other method. Text tests
 * check contains and not-contains ignoring case, numeric tests compare a number or a numeric
 * string, and angle tests convert the value's unit before comparing.
 */
package com.melsanor.smaction.search;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melsanor.jvue3d.VueEntityDefinitionAttribute;
import com.melsanor.util.PhysicalValue;

import java.lang.reflect.Proxy;

import org.junit.Test;

/** AttribFilterCriteria: texts contain / do not contain (case-insensitive), numbers compare (>=). */
public class AttribFilterCriteriaTest {

	private static VueEntityDefinitionAttribute attribute(final byte type) {
		// Creates one proxy per call, so each criteria object gets its own attribute of the given
		// type.
		return (VueEntityDefinitionAttribute) Proxy.newProxyInstance(AttribFilterCriteriaTest.class.getClassLoader(),
				new Class<?>[] { VueEntityDefinitionAttribute.class },
				(proxy, method, args) -> "getType".equals(method.getName()) ? Byte.valueOf(type) : "NAME");
	}

	@Test
	public void textContainsAndNotContains() {
		VueEntityDefinitionAttribute text = attribute(VueEntityDefinitionAttribute.TYPE_STRING);
		AttribFilterCriteria contains = new AttribFilterCriteria(text, AttribFilterCriteria.TEST_CONTAINS, "bolt");
		AttribFilterCriteria notContains = new AttribFilterCriteria(text, AttribFilterCriteria.TEST_NOT_CONTAINS, "bolt");
		// "bolt" matches "Hex BOLT M8", so the comparison ignores case.
		assertTrue(contains.matchesValue("Hex BOLT M8"));
		assertFalse(contains.matchesValue("Washer"));
		assertFalse(notContains.matchesValue("Hex BOLT M8"));
		assertTrue(notContains.matchesValue("Washer"));
		// A null value does not match a contains test.
		assertFalse(contains.matchesValue(null));
	}

	@Test
	public void doubleGreaterOrEqual() {
		AttribFilterCriteria atLeast = new AttribFilterCriteria(attribute(VueEntityDefinitionAttribute.TYPE_DOUBLE),
				AttribFilterCriteria.TEST_GREATER_EQUAL, "2.5");
		assertTrue(atLeast.matchesValue(Double.valueOf(2.5)));
		// The string "3" is read as a number, 3 >= 2.5.
		assertTrue(atLeast.matchesValue("3"));
		assertFalse(atLeast.matchesValue(Double.valueOf(2.49)));
	}

	@Test
	public void angleInDegreesComparesInRadians() {
		// an angle attribute (type 75) of 180 degrees, searched for in radians: 3.1 < pi < 3.2
		AttribFilterCriteria below = new AttribFilterCriteria(attribute((byte) 75), AttribFilterCriteria.TEST_LESS, "3.2");
		// The criteria are set to radians, so a value in another angle unit is converted before
		// comparing.
		below.setUnits(PhysicalValue.Angle_Unit_Radian, -1, "rad");
		AttribFilterCriteria above = new AttribFilterCriteria(attribute((byte) 75), AttribFilterCriteria.TEST_GREATER, "3.1");
		above.setUnits(PhysicalValue.Angle_Unit_Radian, -1, "rad");
		PhysicalValue halfTurn = new PhysicalValue(PhysicalValue.ANGLE_TYPE, 180.0, 0, 0, PhysicalValue.Angle_Unit_Degree);
		// 180 degrees is pi, about 3.14159 radians, below 3.2 and above 3.1, so both tests match.
		assertTrue(below.matchesValue(halfTurn));
		assertTrue(above.matchesValue(halfTurn));
	}
}
