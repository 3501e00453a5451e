package com.melsanor.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Physical attribute values as a 3D entity's attribute list shows them. */
public class PhysicalValueTest {

    @Test
    public void lengthNamesItsOwnUnit() {
        PhysicalValue length = new PhysicalValue(PhysicalValue.LENGTH_TYPE, 2.0,
            PhysicalValue.Length_Unit_MilliMeter, 0, 0);
        assertEquals("2.0 mm", length.toString());
    }
}
