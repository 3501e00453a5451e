package com.melsanor.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A line set with infinite end flags covers the ray or the whole line those flags name. */
public class Pan2DLineTest {

    @Test
    public void infiniteEndMakesARayAndTwoInfiniteEndsAWholeLine() {
        PAN_Line ends = new PAN_Line(0.0, 0.0, 1.0, 0.0);
        Pan2DLine line = new Pan2DLine();

        line.setLine(ends, false, true);
        assertTrue(line.contains(new PAN_CtlPoint(5.0, 0.0, 0.0)));
        assertFalse(line.contains(new PAN_CtlPoint(-5.0, 0.0, 0.0)));

        line.setLine(ends, true, true);
        assertTrue(line.contains(new PAN_CtlPoint(-5.0, 0.0, 0.0)));
    }
}
