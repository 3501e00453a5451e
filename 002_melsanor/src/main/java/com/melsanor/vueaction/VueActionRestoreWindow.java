package com.melsanor.vueaction;

import com.melsanor.vuebean.event.VueEvent;

/**
 * Restores the default window settings and shows the VueFrame.
 */
public class VueActionRestoreWindow extends VueActionMultiMenu {

    private static final String restoreWindowKey = "IDS_RESTORE_WINDOW";

    public VueActionRestoreWindow() {
        super( restoreWindowKey );
    }

    public void addViewToContext( Object viewObj, String viewType ){
        super.addViewToContext( viewObj, viewType );
        // Always enabled once attached to a view, whatever the file state.
        setEnabled( true );
    }

    /**
     * Restores the default frame size and location and shows the VueFrame.
     */
    public void choiceAction(int choice) {
        getFrame().restoreFramePosition();
        getFrame().setVisible( true );
    }

    public void onFileEvent( VueEvent evt ){
    }
}
