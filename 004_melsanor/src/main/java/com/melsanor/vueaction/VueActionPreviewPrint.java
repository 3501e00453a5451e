/*
 * Prints the document currently in preview. The preview's print properties are read first, then
 * preview mode is exited, and a "FilePrint" job is queued on the bean's root job group to do the
 * printing later.
 */
package com.melsanor.vueaction;

import com.melsanor.common.PrintProperties;
import com.melsanor.job.Job;
import com.melsanor.vueframe.FrameView;
import com.melsanor.vueframe.PreviewView;

import java.awt.event.ActionEvent;

/**
 * Action to print document currently being previewed
 */
public class VueActionPreviewPrint extends VueActionMultiMenu {
    public VueActionPreviewPrint() {
        super(null, "PRINT", null, null, null, null, null);
    }

    private PreviewView getPreviewView() {
        FrameView view = getFrame().getActiveView();
        if (view instanceof PreviewView) {
            return (PreviewView) view;
        }
        return null;
    }

    /**
     * The job runs after this method returns. For high-resolution output it calls freePrinters
     * before printFile.
     */
    private void queuePrintJob(final PrintProperties printProps) {
        getPerformer().getRootJobGroup().add(new Job("FilePrint") {
            @Override
            public void doWork() {
                if (printProps.getOptions().isHighResolution())
                    VueActionPreviewPrint.this.getFrame().getVueController().freePrinters();
                VueActionPreviewPrint.this.getFrame().getVueController().printFile(printProps);
            }
        });
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The properties are captured while the active view is still the preview, before
        // exitPreviewMode changes it.
        PrintProperties properties = getPreviewView().getPrintProperties();
        getFrame().getVueController().exitPreviewMode();
        queuePrintJob(properties);
        // make sure that focus is back on VueFrame for key strokes
        getFrame().getTopLevelParentFrame().requestFocus();
    }
}
