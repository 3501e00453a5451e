/*
 * Listens for caret changes on an STextPane and hands each one to the event queue, where a
 * CaretStatusRunnable passes the pane back to STextPane.handleCaretUpdate. The only state is the
 * pane, which that runnable reads through getPane. printCaretOrSelection writes either a caret
 * offset with its view rectangle or a selection range to standard output.
 */
package com.melsanor.gui.swing;

import java.awt.Rectangle;

import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;

/* Debugging class for showing caret status, for text panes */

class CaretPrinter implements CaretListener {

    static final boolean DEBUG = false;
    private final STextPane pane;

    private CaretPrinter(STextPane pn) {
        pane = pn;
    }

    public void caretUpdate(CaretEvent caretevent) {
        // A new runnable is queued per event, so the pane is handled on the Swing event thread
        // after this listener call returns.
        SwingUtilities.invokeLater(new CaretStatusRunnable(this));
    }

    protected void printCaretOrSelection(int aStart, int aEnd) {
        String message = null;
        // Equal ends mean a plain caret; otherwise the lower end is printed first, so start 9 and
        // end 4 print "selection from: 4 to 9".
        if (aStart == aEnd) {
            try {
                Rectangle viewLocation = pane.modelToView(aStart);
                message = "caret: text position: " + aStart + ", view location = [" + viewLocation.x + ", "
                        + viewLocation.y + ", " + viewLocation.width + ", " + viewLocation.height + "]" + "\n";
            } catch (BadLocationException e) {
                // modelToView throws for an offset outside the document; the message then carries
                // only the text position.
                message = "caret: text position: " + aStart + "\n";
            }
        } else if (aStart < aEnd) {
            message = "selection from: " + aStart + " to " + aEnd + "\n";
        } else {
            message = "selection from: " + aEnd + " to " + aStart + "\n";
        }
        System.out.print(message);
    }

    // The second argument is not used.
    CaretPrinter(STextPane pn, FontColorRunnable unused) {
        this(pn);
    }

    static STextPane getPane(CaretPrinter printer) {
        return printer.pane;
    }
}
