package com.melsanor.gui.swing.border;

import com.melsanor.gui.border.CBorder;

import java.awt.Insets;

import javax.swing.border.EmptyBorder;

/**
 * The Swing side of an empty <code>CBorder</code>.
 */
public class SEmptyBorder extends EmptyBorder implements CBorder
{
    /**
     * The insets are handed to EmptyBorder as they are.
     */
    public SEmptyBorder(Insets insets)
    {
        super(insets);
    }
}
