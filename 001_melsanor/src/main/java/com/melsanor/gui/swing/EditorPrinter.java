package com.melsanor.gui.swing;

import com.melsanor.util.Messages;

import java.awt.print.PrinterException;

import javax.swing.text.JTextComponent;

/**
 * Prints the text of an editor pane, after the user confirmed the print dialog.
 */
class EditorPrinter
{
    void print(JTextComponent editor)
    {
        try
        {
            // Shows the print dialog first; a printing failure is reported to the user instead of
            // thrown.
            editor.print();
        }
        catch (PrinterException e)
        {
            Messages.msg("Unable to print the text", e);
        }
    }
}
