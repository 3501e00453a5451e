/*
 * A plain Swing EtchedBorder that also answers to CEtchedBorder, built with Swing's default etch
 * settings.
 */
package com.melsanor.gui.swing.border;

import com.melsanor.gui.border.CEtchedBorder;

import javax.swing.border.EtchedBorder;

/**
 * The Swing side of <code>CEtchedBorder</code>.
 */
public class SEtchedBorder extends EtchedBorder implements CEtchedBorder
{
    public SEtchedBorder()
    {
        super();
    }
}
