package com.melsanor.vueaction;

import com.melsanor.common.PrintProperties;
import com.melsanor.vueframe.AbstractInternalFrame;
import com.melsanor.vueframe.PreviewInternalFrame;

import java.awt.event.ActionEvent;

/**
 * Prints the contents of the active preview frame.
 */
public class VueActionPreviewPrint extends VueActionMultiMenu {
    
    ////////////////////////////////
    // c o n s t r u c t o r s    //
    ////////////////////////////////
    public VueActionPreviewPrint() {
        super(null,"PRINT", null, null, null, null, null);
    }
    
    
    private PreviewInternalFrame getPreviewFrame() {
       AbstractInternalFrame aFrame = getFrame().getActiveView();
       if (aFrame instanceof PreviewInternalFrame) {
           return (PreviewInternalFrame) aFrame;
       }
        return null;
    }
    
    //////////////////////////////
    //    j o b   m e t h o d s //
    //////////////////////////////
    private void submitPrint(PrintProperties props) {
        PrintPreviewJob job = new PrintPreviewJob(this,"FilePrint",props);
        
        // The print runs as a job on the performer's root job group, not on the event thread.
        getPerformer().getRootJobGroup().add(job);
    }
        
    
    //////////////////////////////////////////////////
    //    V u e A c t i o n      O v e r r i d e    //
    //////////////////////////////////////////////////
    public void actionPerformed(ActionEvent e) {
        // The print properties are read before the controller is unregistered and the job is
        // queued. The active view must be a preview, or getPreviewFrame returns null here.
        PrintProperties props = getPreviewFrame().getPrintProperties();
        getFrame().getController().resetCompareMode();
        submitPrint(props);
        getFrame().getOwnerFrame().requestFocus();
    }
    

}
