/*
 * Handles the attachment carried by the selected markup entity, when that entity is a Hyperlink
 * whose isEmbeded() is true. The four menu choices open the attachment using the hyperlink's
 * stored preference, open it with the flag set to true, open it with the flag set to false, or
 * save a copy. Opening runs as a Job on the performer's root job group. A collaboration
 * participant who is not the controller is shown a message instead. Saving copies the attachment
 * file to a path picked in a save dialog. The enabled state follows whether the selected entity
 * has a non-empty attachment.
 */
package com.melsanor.mrkaction;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.gui.CFileChooser;
import com.melsanor.gui.GUIFactory;
import com.melsanor.job.Job;
import com.melsanor.markupbean.Hyperlink;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.vuebean.event.VueEvent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Class for action to handle attachments accessing file in embedded hyperlink(s) entities in the views
 * 
 */
public class MrkActionAttachment extends MrkActionHyperlink {

	/**
	 * These values are the choice indices passed to choiceAction, in the same order as MENU_NAMES
	 * and MENU_KEYS.
	 */
	private static final int ACTION_OPEN = 0;
	private static final int ACTION_OPEN_AUTOVUE = 1;
	private static final int ACTION_OPEN_APP = 2;
	private static final int ACTION_SAVE_AS = 3;

	private static final String[] MENU_NAMES = { "Open", "OpenWithAutovue", "OpenWithApp",
			"SaveAs" };
	private static final String[] MENU_KEYS = {
			"MARKUP_ATTACHMENT_OPEN",
			"MARKUP_ATTACHMENT_OPEN_WITH_AUTOVUE",
			"MARKUP_ATTACHMENT_OPEN_WITH_APP",
			"MARKUP_ATTACHMENT_SAVE_AS" };


	/**
	 * Default constructor for this class
	 */
	public MrkActionAttachment() {
		// Passes null for both the key and the group.
		this( null, null );
	}

	/**
	 * Constructor for this class
	 * 
	 * @param key
	 *            key to be sent to vueframe to get the vueaction name
	 * @param group
	 *            key to be send to vueframe to get the vueaction group that
	 *            this action is in
	 */
	public MrkActionAttachment( String key, String group ) {
		super( key, group, MENU_KEYS, MENU_NAMES );
	} // MrkActionAttachment

	/**
	 * Override choiceAction method
	 * 
	 * @param choice
	 *            selected choice of the hyperlink entity
	 */
	public void choiceAction( int choice ) {

		// A null markup bean ignores the choice.
		MarkupBean mb = getMarkupBean();
		if ( mb == null ) {
			return;
		}

		MarkupEntity e = mb.selectionGetEntity();
		// Any other selection, including null, falls through without action.
		if ( isNonEmbeddedHyperlink( e ) ) {
			Hyperlink hyperlink = ( Hyperlink ) e;

			switch ( choice ) {
			case ACTION_OPEN:
				// Uses the hyperlink's own setting to decide the flag.
				openAttachment( hyperlink, hyperlink.isOpenWithAutovue() );
				break;
			case ACTION_OPEN_AUTOVUE:
				openAttachment( hyperlink, true );
				break;
			case ACTION_OPEN_APP:
				openAttachment( hyperlink, false );
				break;
			case ACTION_SAVE_AS:
				followHyperlink( hyperlink );
				break;
			default:
				break;
			}
		}
	} // choiceAction
	
	private void openAttachment( final Hyperlink hyperlink, final boolean openNewWindow ) {
		CollaborationBean cb = getPerformer().getCollaborationBean();
		// While in a collaboration session, only the controller may open attachments.
		if (cb != null && cb.isInSession() && !cb.isController()) {
			GUIFactory.createOptionPane().showMessageDialog(getFrame(), loadLocalizedString("ERROR_NON_CONTROLLER_OPEN_ATTACHMENT"), loadLocalizedString("OPEN_ATTACHMENT"),
					2);
		} else {
			getPerformer().getRootJobGroup().add(new Job("Open Attachment") {
				public void doWork() {
					// Fires when the flag is false, or when the hyperlink opens a new window.
					// Otherwise it fires only if saveModifiedMarkups returns true. Example: the
					// flag is true and isOpenNewWindow is false, so modified markups are saved
					// first; if saving returns false, the attachment is not opened.
					if (!openNewWindow || hyperlink.isOpenNewWindow() || getFrame().getVueController().saveModifiedMarkups()) {
						fireHyperlink(hyperlink, openNewWindow);
					}
				}
			});
		}
	}

	/**
	 * Falls back to the key itself when no resource string exists.
	 */
	private String loadLocalizedString(String key) {
		String msg = Resources.loadDialogString(key);
		if (msg == null)
			msg = key;
		return msg;
	}

	private boolean isNonEmbeddedHyperlink( MarkupEntity e ) {
		// A null entity fails the instanceof test and yields false.
		return ( e instanceof Hyperlink ) && ( ( Hyperlink ) e ).isEmbeded();
	} // isNonEmbeddedHyperlink

	private boolean hasAttachment( MarkupEntity e ) {
		if ( !isNonEmbeddedHyperlink( e ) ) {
			return false;
		}
		String attachement = ( ( Hyperlink ) e ).getAttachement();
		// A null or empty attachment string counts as no attachment.
		return ( attachement != null ) && !attachement.equals( "" );
	} // hasAttachment

	private void followHyperlink( Hyperlink e ) {
		// The attachment string is treated as a local file path.
		File attachedFile = new File( e.getAttachement() );

		// Reports an error and returns before any dialog appears when the file does not exist.
		if ( !attachedFile.exists() ) {
			showErrorMessage( getLocalizedString( "NO_ATTACHMENT" ),
					getLocalizedString( "ERROR_ERROR" ) );
			return;
		}

		BufferedInputStream in;
		BufferedOutputStream out;

		CFileChooser chooser = GUIFactory.createFileChooser();
		chooser.setFile( attachedFile.getName() );
		// Any nonzero result from the save dialog means it was not confirmed, so nothing is
		// written.
		if ( chooser.showSaveDialog( getFrame().getTopLevelParentFrame(),
				Resources.loadDialogString( "SAVEAS" ) ) != 0 ) {
			return;
		}
		String targetFileName = chooser.getSelectedFile().getPath();
		// write the attachement
		try {
			in = new BufferedInputStream( new FileInputStream( attachedFile ) );
			out = new BufferedOutputStream( new FileOutputStream(
					targetFileName ) );
			// Copies through a 128 KiB buffer, one 2 * 64 * 1024 byte block at a time, until read
			// returns no more bytes.
			byte[] buf1 = new byte[2 * 64 * 1024];
			int len = 0;
			while ( ( len = in.read( buf1 ) ) > 0 ) {
				out.write( buf1, 0, len );
			}
			in.close();
			out.close();
		} catch ( IOException e1 ) {
			Messages.msg( "Unable to save as attachment!", e1 );
		} // catch

	} // followHyperlink

	public void onFileEvent( VueEvent vEvent ) {
		switch ( vEvent.getEvent() ) {
		case 18:
			// Event 18 enables the action first and then narrows it to the current selection.
			setEnabled( true );
			updateEnabledState();
			break;
		} // switch
	} // onFileEvent

	public void onMarkupEvent( MarkupEvent markupEvent ) {
		switch ( markupEvent.getEvent() ) {
		case 2: {
			// Event 2 opens the attachment directly when its parameter is a Hyperlink with
			// isEmbeded() true, using the stored open preference; any other parameter is ignored.
			Object param = markupEvent.getParameter();
			if ( param instanceof Hyperlink ) {
				Hyperlink hyperlink = ( Hyperlink ) param;
				if ( hyperlink.isEmbeded() ) {
					openAttachment( hyperlink, hyperlink.isOpenWithAutovue() );
				}
			}
		}
			break;

		case 3:
		case 4:
		case 5:
		case 10:
		case 22:
			// These event codes re-evaluate the enabled state against the current selection.
			updateEnabledState();
			break;
		default:
			break;
		} // switch
	} // onMarkupEvent

	/**
	 * Enables the action when the selected entity has an attachment.
	 */
	private void updateEnabledState() {
		MarkupBean mb = getMarkupBean();
		// A null markup bean leaves the enabled state as it is.
		if ( mb == null ) {
			return;
		}
		MarkupEntity e = mb.selectionGetEntity();
		setEnabled( hasAttachment( e ) );
	}

} // MrkActionAttachment
