/*
 * Leaves or ends the current collaboration session. The menu choice queues a LeaveSessionJob. The
 * item's label switches between the close and leave resources by host status, on active-view
 * changes while in a session and on host reassignment. When the current session is closed, the
 * user is told (including any saved markup name) and the markup is reset. Polling is suspended
 * while the close is handled and resumed afterwards.
 */
package com.melsanor.clbaction;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.CollaborationSessionID;
import com.melsanor.core.CollaborationSessionInfo;
import com.melsanor.gui.CAbstractButton;
import com.melsanor.util.Resources;
import com.melsanor.vuebean.event.VueEvent;

import java.text.MessageFormat;
import java.util.Enumeration;

public class ClbActionLeaveSession extends CollaborationAction
{
  private static final String LEAVE_VIEW_NAME = "CLBVIEW_LEAVE_SESSION";
  private static final String CLOSE_VIEW_NAME = "CLBVIEW_CLOSE_SESSION";

  public ClbActionLeaveSession() 
  {
    super(LEAVE_VIEW_NAME);
    setCheckboxes(false);
    setExclusion(false);
  }

  public void addViewToContext(Object context, String viewName) {
    super.addViewToContext(context, viewName);
    // The item is enabled on every registration, whatever the session state.
    this.setEnabled(true);
  }
  
  /**
   * Sets the text and mnemonic of the item at index in every registered context; contexts without
   * that item are skipped.
   */
  private void setMenuItemText(String text, int index) {
    Enumeration contexts = getContexts();
    while (contexts.hasMoreElements()) {
      Object context = contexts.nextElement();
      CAbstractButton button = getChildItem(context, index);
      if (button != null) {
        button.setText(Resources.getText(text));
        button.setMnemonic(Resources.getMnemonic(text));
      }
    }
  }

  public void choiceAction(int choice) {
    // Leave session button clicked.
    if (choice == 0) {
      
      /*
      * Leaving the session is scheduled as a queued job.
      */
      this.getPerformer().getRootJobGroup().add(
         new LeaveSessionJob(this, "End collaboration session"));
    }
  }
  
  private void updateMenuText() {
    // A host sees the close label and a participant the leave label.
    String resource = (getCollaborationBean().isHost()) ?
      CLOSE_VIEW_NAME : LEAVE_VIEW_NAME;
    String text = Resources.nextPart(
    this.loadResourceStringBuffer(resource,"VueFrame"));
    this.setMenuItemText(text, 0);
    return;
  }

  public void onFileEvent(VueEvent event) {
    super.onFileEvent(event);
    /*
    * Additionally manage the title of the leave session item.
    */
    CollaborationBean clb = getCollaborationBean();
    // Only ONACTIVEVIEW while in a session retitles the item; a null bean skips this step.
    if (clb != null)
    {
      if (clb.isInSession())
      {
        switch (event.getEvent())
        {
          case VueEvent.ONACTIVEVIEW:
          {
            /*
            * Update the menu title depending on whether this
            * instance is a host or a regular participant.
            */
            updateMenuText();
            break;
          }
          default:
            break;
        }
      }
    }
  }
  
  
  public void onCollaborationEvent(CollaborationEvent event) {
    switch (event.getEvent()) {
    case CollaborationEvent.ONSESSIONCLOSED:
      try {
        // Polling stays suspended for the whole handler, and the finally block resumes it even if
        // a cast or lookup throws.
        this.getCollaborationBean().suspendPolling();
        
        CollaborationSessionInfo info = 
          this.getCollaborationBean().getSessionInfo();
        
        // The parameter is expected to be an Object array of the session id followed by the saved
        // markup name.
        Object[] evtParams = 
          (Object[])event.getParameter();
        CollaborationSessionID id = 
          (CollaborationSessionID)evtParams[0];
        String savedName = 
          (String)evtParams[1];
        
        // Only a close of the session this instance is in shows the message and resets the markup.
        if (info != null && info.getSessionID().equals(id)) {
          String alertMsg = 
            this.loadResourceString("CLB_SESSIONCLOSED");
          
          /*
          * A saved markup name is reported in the message.
          */
          if (savedName != null && !savedName.equals(""))
          {
            String[] formats =
            {
              savedName
            };
            
            MessageFormat format = new MessageFormat(
            this.loadResourceString("CLB_MARKUPSAVEDAS"));
            
            String msg = 
              format.format(formats);
            
            alertMsg += "\n" + msg;
          }

          showPlainMessage(alertMsg);
          
          this.getFrame().getController().resetMarkup();
        }
  
        /*
        * Reload the markup property when the markup was saved.
        */
        if (savedName != null && !savedName.equals(""))
        {
          this.getPerformer().getMarkupProperty(true, false);
        }
      }
      finally {
        this.getCollaborationBean().resumePolling();
      }
      break;
      
    case CollaborationEvent.ONASSIGNHOST:
      /* 
       * Refresh the menu title from the current host status.
       */
      updateMenuText();
      break;
    }
  }
}
