/*
 * Puts a chat strip on the collaboration status bar and toggles a separate chat dialog, showing
 * remote session events in both. Incoming chat and remote-state events go to showEvent, which
 * writes the latest line to the status-bar history field and, while the dialog is open, appends a
 * coloured and possibly italic line to it. Opening the dialog first replays the checkpoint's
 * session events, so the dialog shows the whole session. Text typed in the input field or sent
 * with the send button goes through sendMessage to the collaboration bean. The chatDialog
 * reference is shared by the UI, event and replay paths and is tested and changed under one lock.
 */
package com.melsanor.clbaction;

import com.melsanor.clbaction.dialogs.ClbChatDialog;
import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.RemoteEvent;
import com.melsanor.core.RemoteMessageEvent;
import com.melsanor.core.User;
import com.melsanor.core.UserID;
import com.melsanor.gui.CAbstractButton;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CStatusBar;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.Locale;

/**
 *  This action toggles instant messaging window during collaboration. 
 */
public class ClbActionChat extends CollaborationAction
{
    private static final String ACTION_NAME = "CLBVIEW_CHAT";

    private ClbChatDialog chatDialog = null;
    /**
     * Monitor returned by getLock and held wherever chatDialog is tested and used in choiceAction,
     * tryCloseDialog, closeDialog, onCollaborationEvent and showEvent.
     */
    private Object        lock       = new Object();
    private CButton       chatButton = null;
    private CButton        sendButton = null;

    private CTextField    historyField = null;
    private CTextField    inputField   = null;

    public ClbActionChat()
    {
        super(ACTION_NAME);

        setItemView((byte) 0, 1);
        setCheckboxes(true);                
    }

    public void addViewToContext(Object context, String viewName)
    {
        if (context instanceof CStatusBar)
        {   
            // Each status-bar control is created only once, for the first status-bar context, and
            // the same instances are added to every later one.
            if (chatButton == null) {
                chatButton = GUIFactory.createButton();
                chatButton.setIcon(loadIcon(ACTION_NAME, "VueFrame"));
                chatButton.setToolTipText(loadToolTip(ACTION_NAME, "VueFrame"));                
                chatButton.addActionListener(this);
            }
            
            if (historyField == null) {
                // registerContext runs only together with the first creation of the history field,
                // so only the first status bar is registered.
                registerContext(context);
                historyField = GUIFactory.createTextField("");
                Font defaultFont = historyField.getFont();
                if (defaultFont != null ) {
                    int style = Font.BOLD;
                    //set font to be SansSerif Plain for Japanese
                    //use SansSerif Bold for any other languages
                    if (Resources.getLocale().getLanguage().equals(Locale.JAPANESE.getLanguage())) {
                        style = Font.PLAIN;
                    }
                    historyField.setFont(new Font("SansSerif",style,defaultFont.getSize()));                    
                }
                setupPane(historyField, 20);
            }           
            if (inputField == null) {
                inputField = GUIFactory.createTextField("");
                // Registering this action means action events from the input field go to
                // actionPerformed, which sends the typed text.
                inputField.addActionListener(this);
                Font defaultFont = inputField.getFont();
                if (defaultFont != null ) {
                    inputField.setFont(new Font("SansSerif",Font.BOLD,defaultFont.getSize()));
                }
            }
            if (sendButton == null) {
                sendButton = GUIFactory.createButton();
                sendButton.setIcon(loadIcon("CLB_CHAT_SEND", "VueFrame"));
                sendButton.setToolTipText(Resources.loadFrameString("CLB_FILE_SEND_MESSAGE"));
    
                sendButton.addActionListener(this);
            }
                        
            ((CStatusBar) context).add(chatButton);            
            ((CStatusBar) context).add(historyField);
            ((CStatusBar) context).add(inputField);            
            ((CStatusBar) context).add(sendButton);            
        } else
        {
            // Any context other than a status bar gets the base-class view and is enabled
            // unconditionally.
            super.addViewToContext(context, viewName);
            setEnabled(true);
        }
    }

    public void choiceAction(int choice)
    {
        if (choice == 0)
        {
            try
            {
                // The test and the creation of chatDialog happen under the lock, so two calls
                // cannot both create a dialog.
                synchronized (getLock())
                {
                    if (chatDialog == null)
                    {
                    	String commTitle = loadResourceString("CLB_CHAT");
						
                    	chatDialog = new ClbChatDialog(getFrame(), commTitle, this);
                        // false keeps the checkpoint history out of the status-bar field: it fills
                        // only the new dialog, and the field keeps showing the latest live
                        // message.
                        replaySessionEvents(false);   
                        addDialogListener(chatDialog);
                        chatDialog.show();
                    } else
                    {
                        // A call while the dialog is open closes it, which makes the action a
                        // toggle. chatDialog itself is reset in onDialogClosing, not here.
                        closeDialog();
                    }
                }
            } catch (final Exception e)
            {
                Messages.error("Error while initiating collaboration chat!",e);
            }
        }
    }

    /**
     *  This method replays all session remote events from the checkpoint.
     */
    private void replaySessionEvents(boolean writeToHistoryField) {
        // The checkpoint may hold no events, in which case nothing is replayed.
        RemoteEvent events[] = getCollaborationBean().getCheckPoint().getSessionRemoteEvents();
        if (events != null) {
            for (int i = 0; i < events.length; i++) {
                showEvent(events[i], writeToHistoryField);
            }
        }       
    }

    /**
     * Despite its name, this rebuilds an open dialog: it clears the text and replays the
     * checkpoint. It returns false only if that throws, and the event handler takes that as the
     * cue to close the dialog.
     */
    private boolean tryCloseDialog()
    {
        try
        {
            synchronized (getLock())
            {
                if (chatDialog != null)
                {
                    chatDialog.clearText();
                    replaySessionEvents(false);
                }
            }

        } catch (final Exception e)
        {
            return false;
        }

        return true;
    }

    protected void onDialogClosing()
    {
        // Dropping the reference lets the next choice create a fresh dialog. Unchecking choice 0
        // keeps the checkbox in step with the dialog.
        chatDialog = null;
        setChoice(0, false);
    }

    /**
     * Closes Collaboration Chat dialog, if it is open.
     *
     */
    private void closeDialog()
    {
        synchronized (getLock())
        {
            if (chatDialog != null)
                chatDialog.close();
        }
    }

    private Object getLock()
    {
        return lock;
    }

    public void onCollaborationEvent(CollaborationEvent event)
    {
        switch (event.getEvent())
        {
            case CollaborationEvent.ONCHATMESSAGE:
            case CollaborationEvent.ONREMOTESTATEEVENT:
            {
            	// The beep comes before any display work, so it still sounds if describing or
            	// showing the event fails.
            	beepOnChatMessage();
            	
                try
                {
                	RemoteEvent remEvent = (RemoteEvent) event.getParameter();
                	showEvent(remEvent, true);
                } catch (final Exception e)
                {
                    // If showing the event fails, the dialog is first rebuilt from the checkpoint.
                    // It is closed only if that rebuild also fails.
                    if (!tryCloseDialog()) {                    	
                    	closeDialog();
                    }
                }

                break;
            }
            case CollaborationEvent.ONLEAVESESSION:
            case CollaborationEvent.ONSESSIONCLOSED:
            {
                closeDialog();
                // The status-bar history is emptied when the local user leaves or the session
                // closes.
                historyField.setText("");              
                break;
            }           
        }
        // Every event, including those the switch ignores, is also passed on to the dialog if it
        // is still open.
        synchronized (getLock())
        {
            if (chatDialog != null) {
                chatDialog.onCollaborationEvent(event);                
            }
        }
    }
    
    public void sendMessage(String message, UserID[] destinations) {
    	getPerformer().getCollaborationBean().sendMessage(message, destinations);
    }

    private final CIcon loadIcon(final String baseKey, final String viewName) {
        // The resource value is read as a sequence of parts, and the icon path is the second part.
        final StringBuffer seq = Resources.loadStringBuffer(baseKey, viewName);
        //skip first part
        Resources.nextPart(seq);
        
        final String part = Resources.nextPart(seq);
        return getIconFromPath(part);
    }
    
    private final String loadToolTip(final String baseKey, final String viewName) {
        final StringBuffer seq = Resources.loadStringBuffer(baseKey, viewName);
        //skip first two parts
        Resources.nextPart(seq);
        Resources.nextPart(seq);
        
        //third part tooltip
        return Resources.nextPart(seq);
    }
    

    /**
     * Non-empty text from the input field or the send button is cleared from the field and then
     * sent with null destinations. Empty text from those sources is not sent and falls through to
     * the base-class handler, as do events from any source other than the chat button. The chat
     * button toggles the dialog.
     */
    public void actionPerformed(ActionEvent event) {    	    	    	    
    	//imitate validate/send functionality when user 
    	//clicks on text field/validate button
    	
    	Object source = event.getSource();
    	if ( (source == inputField || source == sendButton) && !inputField.getText().equals("")) {
			String text = inputField.getText();
			inputField.setText("");
			sendMessage(text, null);
		}
    	else if (source == chatButton) {
    		this.choiceAction(0);
    	}
    	else {
    		super.actionPerformed(event);
    	}
    	    	
    }

    
    private void showEvent(RemoteEvent remEvent, boolean writeToHistoryField)
    {
		// Events the controller cannot describe, returning null, are skipped completely.
		String message = getFrame().getController().describeEvent(remEvent);
		
		if (message != null)
		{								
			User user = getCollaborationBean().getUserInSession(remEvent.getSourceID());
			
			Color userColor = null;
			// A sender colour is used only for message events whose sender is found in the session
			// with PAN_LAYER user data. Its stored colour is converted with winToJRGB.
			if (remEvent instanceof RemoteMessageEvent) {
				if ( user != null && user.getUserData() != null)
					userColor = new Color(Util.winToJRGB((int) ((PAN_LAYER)user.getUserData()).getColor()));
			}

			
			if (writeToHistoryField) { 
				historyField.setText(message);
			}
			
			// Plain by default; italic for private messages applies only to the text after the
			// coloured prefix.
			Font font = new Font("Monospaced", Font.PLAIN, 12);  			
			synchronized (getLock()) {
				if ( chatDialog != null ) {
					if (userColor != null) {
						// The sender prefix runs up to and including the first colon. For example,
						// "ann: hi" puts "ann:" in the sender colour and " hi" plus a newline with
						// no colour. A colon at index 0, or no colon, leaves the whole line
						// uncoloured.
						int colorIndex = message.indexOf(':');
						if (colorIndex > 0) {
							//include the colon in the colored part
							colorIndex += 1;
							String coloredPart = message.substring(0, colorIndex );						
							chatDialog.appendFormattedText(coloredPart, userColor, font);
							message = message.substring(colorIndex);
						}						
					}									
					if (isPrivateMessage(remEvent)) {
						font = new Font("Monospaced", Font.ITALIC, 12);
					}
					chatDialog.appendFormattedText(message + "\n", null, font);
				}
			}			
		}				
    }
    
    /**
     * 
     * @param remEvent event to check
     * @return true for private message, false otherwise
     */
    private boolean isPrivateMessage(RemoteEvent remEvent) {
    	boolean result = false;
    	if ( remEvent instanceof RemoteMessageEvent ) {
			long[] recipients = remEvent.getDestinationIDs();
			
			if ( recipients != null ) {
				//fewer recipients than session users: "private" message
				if (getCollaborationBean().getSessionInfo().getUsers().length > recipients.length) {
					result = true;
				}
			}		
			
		}
    	
    	return result;
    }
    
    private void beepOnChatMessage() {
    	// Beeping is off unless the Collaboration profile section sets BEEPONCHATMESSAGE to true.
    	if (getPerformer().getProfile().getBoolean("Collaboration", "BEEPONCHATMESSAGE", false))
    		getPerformer().getToolkit().beep();
    }
    
    public void setupAbstractButton(CAbstractButton abstractButton, String actionName, String pathFamily, String viewName) {
    	super.setupAbstractButton(abstractButton, actionName, pathFamily, viewName);
    }
}
