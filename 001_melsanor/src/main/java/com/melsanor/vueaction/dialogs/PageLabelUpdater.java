package com.melsanor.vueaction.dialogs;

/**
 * Sets the page label of a PrintPageDialog on the UI thread.
 */
class PageLabelUpdater implements Runnable {

    private final PrintPageDialog dialog;
    private final String message;

    PageLabelUpdater(PrintPageDialog dialog, String message) {
        this.dialog = dialog;
        this.message = message;
    }

    public void run() {
        PrintPageDialog.getPageCountLabel(dialog).setText(message);
    }
}
