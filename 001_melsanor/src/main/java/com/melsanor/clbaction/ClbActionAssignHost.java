/*
 * Lets the current session host pick another session user in a selection dialog and give that user
 * the host role. The action is enabled only while the local user is host. That is checked when its
 * view is added and again on collaboration event code 15, and choosing it after the role was lost
 * just disables it.
 */
package com.melsanor.clbaction;

import com.melsanor.clbaction.dialogs.UserSelectDialog;
import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.User;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.event.VueEvent;

public class ClbActionAssignHost extends CollaborationAction {
    private static final String ACTION_NAME = "CLB_ASSIGNHOST";

    public ClbActionAssignHost() {
        super(ACTION_NAME);
        setItemView((byte) 0, 1);
    }       

    public void addViewToContext(Object context, String viewName) {
        super.addViewToContext(context, viewName);
        setEnabled(getCollaborationBean().isHost());
    }

    public void choiceAction(int choice) {
        if (choice == 0) {
            try {
                if( getCollaborationBean().isHost()){
                    UserSelectDialog dialog= new UserSelectDialog(getFrame(), ACTION_NAME);                    
                    dialog.show();
                    if (dialog.getResult()) {
                        User selectedUser=dialog.getSelectedUser();
                        // The comparison is by reference. No selection, or picking the local
                        // user's own User object, leaves the host unchanged.
                        if ((selectedUser!=null ) && (selectedUser!=getCollaborationBean().getUser()) ){
                            getCollaborationBean().assignHost(selectedUser);                
                        }
                    }
                }else{
                    //not a host
                    setEnabled(false);
                }
            } catch (Exception exception) {
                // Any failure from the dialog or from the reassignment is reported here instead of
                // being thrown to the caller.
                Messages.error("Error while assigning host", exception);
            }
        }
    }    
    
    public void onFileEvent(VueEvent e) {
    }     
        
    public void onCollaborationEvent(CollaborationEvent e) {
        int event = e.getEvent();
        switch (event) {            
            case 15:
                setEnabled(getCollaborationBean().isHost());
                break;
        }       
    }
}
