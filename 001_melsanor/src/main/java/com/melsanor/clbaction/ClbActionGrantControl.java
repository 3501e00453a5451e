/*
 * Lets the user who holds control pick another session user in a selection dialog and grant
 * control to them. The action is enabled only while the local user is controller, and this is
 * re-checked on collaboration event code 11. That event also closes a grant dialog that is still
 * open after control was lost.
 */
package com.melsanor.clbaction;

import com.melsanor.clbaction.dialogs.UserSelectDialog;
import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.User;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.event.VueEvent;

public class ClbActionGrantControl extends CollaborationAction {
    private static final String ACTION_NAME = "CLB_GRANTCONTROL";
    /**
     * Set only while the dialog is being handled, so the event handler can close it; null
     * otherwise.
     */
    private UserSelectDialog grantDialog=null;

    public ClbActionGrantControl() {
        super(ACTION_NAME);
        setItemView((byte) 0, 1);
    }
    

    public void addViewToContext(Object context, String viewName) {
        super.addViewToContext(context, viewName);
        setEnabled(getCollaborationBean().isController());
    }

    public void choiceAction(int choice) {
        if (choice == 0) {
            try {               
                if( getCollaborationBean().isController()){
                    grantDialog= new UserSelectDialog(getFrame(), ACTION_NAME);                    
                    grantDialog.show();
                    if (grantDialog.getResult()) {
                        User selectedUser=grantDialog.getSelectedUser();
                        // Controller status is checked again after the dialog returns, because
                        // event code 11 may have taken control away in the meantime. The chosen
                        // user must also not be the local User object.
                        if ((selectedUser!=null ) && (selectedUser!=getCollaborationBean().getUser()) 
                            &&(getCollaborationBean().isController()) ){
                            getCollaborationBean().grantControl(selectedUser);                
                        }
                    }
                    // Cleared once the dialog has been handled, whether or not control was
                    // granted.
                    grantDialog=null;
                }else{
                    //not a controller
                    setEnabled(false);
                }
            } catch (Exception exception) {
                Messages.error("Error while requesting control", exception);
            }
        }
    }   
    
    public void onFileEvent(VueEvent e) {
    }
    
    public void onCollaborationEvent(final com.melsanor.collaboration.event.CollaborationEvent event) {
        int eventSelect=event.getEvent();
        switch(eventSelect){
            case 11:
                setEnabled(getCollaborationBean().isController());
                if(grantDialog!=null && !getCollaborationBean().isController()){
                    grantDialog.close();
                    grantDialog= null;
                }
                break;
        }
    }
}
