/*
 * Captures a pane, font and color at construction and, when run, passes all three to
 * STextPane.applyFontAndColor.
 */
package com.melsanor.gui.swing;

import com.melsanor.graphics2d.CFont;

import java.awt.Color;

/* Color font runner for text panes*/

class FontColorRunnable implements Runnable {

    private final CFont font;
    private final Color color;
    private final STextPane pane;

    FontColorRunnable(STextPane pn, CFont ft, Color cl) {
        pane = pn;
        font = ft;
        color = cl;
    }

    public void run() {
        STextPane.applyFontAndColor(pane, font, color);
    }
}
