package com.melsanor.gui.swing.border;

import com.melsanor.gui.border.CBevelBorder;

import java.awt.Color;

import javax.swing.border.BevelBorder;

/**
 * The Swing side of <code>CBevelBorder</code>; the RAISED and LOWERED codes of both are the same.
 */
public class SBevelBorder extends BevelBorder implements CBevelBorder
{
    /**
     * The bevel type is handed to BevelBorder unchanged, so BevelBorder.RAISED or LOWERED fits.
     */
    public SBevelBorder(int bevelType)
    {
        super(bevelType);
    }

    public SBevelBorder(int bevelType, Color highlight, Color shadow)
    {
        super(bevelType, highlight, shadow);
    }

    public SBevelBorder(int bevelType, Color highlightOuter, Color highlightInner,
            Color shadowOuter, Color shadowInner)
    {
        super(bevelType, highlightOuter, highlightInner, shadowOuter, shadowInner);
    }
}
