package com.melsanor.vueaction;

import com.melsanor.common.PrintProperties;
import com.melsanor.job.Job;
import com.melsanor.vueframe.PreviewView;
import com.melsanor.vueframe.View;

import java.awt.event.ActionEvent;

/**
 * A VueAction class for printing preview files.
 */
public class VueActionPreviewPrint extends VueActionMultiMenu {

    public VueActionPreviewPrint(){
        // Only the "PRINT" label key is given; the remaining menu settings are left null.
        super( null, "PRINT", null, null, null, null, null );
    }

    private PreviewView getPreviewView(){
        View v = getFrame().getActiveView();
        if ( v instanceof PreviewView )
            return (PreviewView)v;
        return null;
    }
    
    /**
     * Start a separate job for printing the file.
     */
    private void printPreview(final PrintProperties properties) {
        // Printing runs as a job in the root job group rather than on the event thread.
        getPerformer().getRootJobGroup().add(new Job("FilePrint") { 
            public void doWork() {
                getFrame().getVueController().printFile(properties);
            }
        });
    }

    /**
     * Handles printing the preview file.
     *
     * @param evt the generated event
     */
    public void actionPerformed(ActionEvent evt) {
        // The print properties are read before leaving preview mode, since that view is no longer
        // active once preview mode exits.
        PrintProperties prop = getPreviewView().getPrintProperties();
        getFrame().getVueController().exitPreviewMode();
        printPreview(prop);

        getFrame().getTopLevelParentFrame().requestFocus();
    }
}
