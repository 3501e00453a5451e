package com.melsanor.gui.swing;

/* Deferred caret update for a text pane */

class CaretStatusRunnable implements Runnable {

    private final CaretPrinter owner;

    CaretStatusRunnable(CaretPrinter ow) {
        owner = ow;
    }

    /**
     * The pane is read at run time through the owning printer, not kept here.
     */
    public void run() {
        STextPane.handleCaretUpdate(CaretPrinter.getPane(owner));
    }
}
