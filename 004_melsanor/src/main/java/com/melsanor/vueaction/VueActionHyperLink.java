package com.melsanor.vueaction;

import com.melsanor.core.DocID;
import com.melsanor.job.Job;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vueframe.MarkupView;

import java.util.Vector;

/**
 * Action keeping a history of followed hyperlinks, so that the user
 * can go back to the previously displayed document.
 */
public class VueActionHyperLink extends VueActionMultiMenu{
    
    private static final String[] MENU_NAMES = {
        "HYPERLINK_GO_BACK",
    };
    
    private final Vector history = new Vector();
    
    /**
     * The constructor of this action.
     */
    public VueActionHyperLink( ){
        
        super(null, null, MENU_NAMES, null);
        setItemView((byte)0,3);

        setCheckboxes(false);
        setExclusion(false);

        setViewListener(true);
    }
    
    public void choiceAction(int i) {
        // The newest entry is removed before it is followed. It is removed by position,
        // so with duplicates the newest copy is the one removed.
        if(history.size() > 0){
            String url = (String) history.lastElement();
            history.removeElementAt(history.size() - 1);
            fireHyperlink(url);
            if(history.size() < 1){
                setEnabled(false);
            }
        }
    }
    
    public void onFileEvent(VueEvent fileEvent) {
        switch (fileEvent.getEvent()) {
        // Events 6 and 19 disable going back without clearing the history.
        case 6:
        case 19:
            setEnabled(false);
            break;
        case 18:
            if(history.size() < 1){
                setEnabled(false);
            }else{
                setEnabled(true);
            }
            break;
        case 11:
            Object param = fileEvent.getParameter();
            if (param instanceof String) {
                // Each followed link adds its string parameter; other parameter types are ignored.
                history.addElement(param);
            }
            break;
        }
        
    }
    
    private void fireHyperlink(final String url){
        // Runs as a job on the bean's root job group, not on the caller's thread.
        getPerformer().getRootJobGroup().add( new Job("Fire Hyperlink") {
            public void doWork() {
            	// A markup view is told about the link before the new file replaces the page.
            	if(getFrame().getActiveView() instanceof MarkupView) {
            		getFrame().getActiveView().followLink(getPerformer());
            	}
                getPerformer().setFile(new DocID(url));
            }
        } );
    }
}
