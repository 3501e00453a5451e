package com.melsanor.vueaction.dialogs;

/**
 * A running print job that the print progress dialog (PrintPageDialog) can cancel; VuePrinter
 * implements it.
 */
public interface PrintController {

    /**
     * Cancels the print job.
     */
    void cancel();
}
