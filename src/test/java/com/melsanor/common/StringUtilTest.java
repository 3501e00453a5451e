package com.melsanor.common;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** Text broken into lines at a separator, as the print headers do it with "%r". */
public class StringUtilTest {

    @Test
    public void headerTextStartingWithASeparatorKeepsItsLines() {
        // A leading separator gives an empty first line rather than being dropped.
        assertArrayEquals(new String[] {"", "Title", "Page"}, StringUtil.breakText("%rTitle%rPage", "%r"));
    }
}
