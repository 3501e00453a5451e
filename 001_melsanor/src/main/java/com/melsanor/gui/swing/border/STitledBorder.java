/*
 * A Swing titled border that also answers to CTitledBorder; the constructor only passes the title
 * text on to TitledBorder.
 */
package com.melsanor.gui.swing.border;

import com.melsanor.gui.border.CTitledBorder;

import javax.swing.border.TitledBorder;

/**
 * The Swing side of <code>CTitledBorder</code>.
 */
public class STitledBorder extends TitledBorder implements CTitledBorder
{
    public STitledBorder(String title)
    {
        super(title);
    }
}
