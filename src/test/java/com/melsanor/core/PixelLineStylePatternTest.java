package com.melsanor.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A pixel line style is valid for any stipple mode with a bit set. */
public class PixelLineStylePatternTest {

    @Test
    public void stippleModesAreValidAndTheEmptyModeIsNot() {
        PAN_Ctl3DLineStyle style = new PAN_Ctl3DLineStyle((short) 0xFFFF, (byte) 1, (byte) 1);
        PixelLineStylePattern solid = new PixelLineStylePattern(style, (short) 0xFFFF, (byte) 1);
        assertTrue(solid.isSolid());
        assertTrue(solid.isValid());
        assertTrue(new PixelLineStylePattern(style, (short) 0x0F0F, (byte) 1).isValid());
        assertFalse(new PixelLineStylePattern(style).isValid());
    }
}
