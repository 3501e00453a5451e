/*
 * Menu action for hyperlink markups with the choices Edit, Break, Fire, List and History. Fire
 * requests come from the menu, from the list dialog and from markup ONFIRED events, and all of
 * them pass through fireHyperlink, which queues a FireHyperlinkJob. The package-visible
 * openHyperlink opens a target in one of four ways: it hands the attachment to the operating
 * system, or opens the document in this viewer, in a new frame, or in the applet's browser
 * context. History lists the current frame's history followed by its chain of parent frames.
 * updateChoiceStates re-evaluates which choices are enabled after markup and view events.
 */
package com.melsanor.mrkaction;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.core.DocID;
import com.melsanor.gui.GUIFactory;
import com.melsanor.markupbean.Hyperlink;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.mrkaction.dialogs.HyperlinkListDialog2;
import com.melsanor.util.LaunchService;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vueframe.VueFrame;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

public class MrkActionHyperlink extends MrkActionMultiMenu {

	//menu
	private static final String[] CHOICE_LABELS = { "Edit", "Break", "Fire", "List", "History" };
	/**
	 * These indices match positions in CHOICE_KEYS and CHOICE_LABELS, and updateChoiceStates
	 * relies on that order: its loops cover indices 0 to 2 and 0 to 3.
	 */
	private static final int CHOICE_EDIT = 0;
	private static final int CHOICE_BREAK = 1;
	private static final int CHOICE_FIRE = 2;
	private static final int CHOICE_LIST = 3;
	private static final int CHOICE_HISTORY = 4;

	private static final String[] CHOICE_KEYS = { "HYPERLINK_EDIT", "HYPERLINK_BREAK", "HYPERLINK_FIRE",
	    "HYPERLINK_LIST", "HYPERLINK_HISTORY" };
	public static final String HYPERLINK_CLASS_NAME = "com.melsanor.markupbean.MarkupHyperlink";
	/**
	 * Only the no-argument constructor sets this flag, so instances built through the labelled
	 * constructors never auto-fire on ONFIRED events.
	 */
	private boolean autoFireOnMarkup = false;

	// for the Desktop integration support
	private static Class desktopClass = null;
	static {
		// desktopClass stays null when java.awt.Desktop cannot be loaded, and openWithSystem then
		// goes straight to LaunchService.
		try {
			desktopClass = Class.forName("java.awt.Desktop"); // see if advanced
			                                                  // desktop handling
			                                                  // is available
		} catch (ClassNotFoundException cnfe) {
			Messages.debugMsg("java Desktop functionality not supported."); // just
			                                                                // a
			                                                                // debug
			                                                                // message
		}
	}

	public MrkActionHyperlink() {
		this(null, null);
		autoFireOnMarkup = true;
	}

	public MrkActionHyperlink(String label, String toolTip) {
		this(label, toolTip, CHOICE_KEYS, CHOICE_LABELS);
	}

	public MrkActionHyperlink(String label, String toolTip, String[] choiceKeys, String[] choiceLabels) {
		super(label, toolTip, choiceKeys, choiceLabels);
		setCheckboxes(false);
		setMarkupListener(true);
	}

	private void fireHyperlink(Hyperlink h) {

		CollaborationBean clb = getPerformer().getCollaborationBean();
		// In a collaboration session only the controller may follow a hyperlink; other
		// participants get a message dialog and nothing is queued. Without a collaboration bean or
		// outside a session, the hyperlink is fired by adding a job to the root job group instead
		// of being opened here.
		if (clb != null && clb.isInSession() && !clb.isController()) {
			GUIFactory.createOptionPane().showMessageDialog(getFrame(),
			    getDialogString("ERROR_NON_CONTROLLER_FOLLOW_HYPERLINK"), getDialogString("HYPERLINK"),
			    2);
		} else
			getPerformer().getRootJobGroup().add(new FireHyperlinkJob(this, "Fire Hyperlink", h));
	}

	private String getDialogString(String key) {
		String resStr = Resources.loadDialogString(key);
		// A missing resource falls back to the key itself, so a dialog shows, for example,
		// HYPERLINK rather than nothing.
		if (resStr == null) {
			resStr = key;
		}
		return resStr;
	}


	// ////////////////////////////////////////////////////////////////////////////////////
	// Fire methods.
	// ////////////////////////////////////////////////////////////////////////////////////
	void openHyperlink(Hyperlink h, boolean shiftMode) {

		// Without shift mode the attachment is opened by the operating system, and no DocID is
		// needed.
		if (!shiftMode) {
			openWithSystem(h);
			return;
		}

		DocID docID;

		// Embedded files are addressed through the upload scheme built from the attachment, with a
		// display name taken from the hyperlink's own DocID.
		if (h.isEmbeded()) { // embedded file
			docID = new DocID("upload://" + h.getAttachement());
			docID.setDisplayName(getEmbeddedName(h));
		} else
			// hyperlinked file
			docID = h.getDocID();

		if (docID == null) {
			showWarningMessage(localizeString("HYPERLINK_NOT_ESTABLISHED"));
			return;
		}

		boolean openInVue = h.isOpenUrlInApplet();
		boolean openInNewWindow = h.isOpenNewWindow();

		// Inside the viewer the target either gets a separate VueFrame or replaces the current
		// document. pushHistory runs before setFile so the document being left appears in the
		// frame's history, which the History choice lists.
		if (openInVue) {
			if (openInNewWindow) {
				try {
					// make this hyperlinked file visible
					new VueFrame(getFrame(), docID);
				} catch (Exception e) {
					Messages.msg("Firing hyperlink in a new window failed.", e);
				}
			} else {
				getFrame().pushHistory();
				getPerformer().setFile(docID);
			}
		} else {
			String urlStr = docID.getOriginalUrl();
			if (urlStr.startsWith("upload://"))
				//The format for local file in format upload:///D:/..."
				//We must substitute "upload://" with "file://" in order to get ("file:///D:/...") that is a format for proper URL
				urlStr = "file://" + urlStr.substring("upload://".length());

			URL url;
			try {
				url = new URL(urlStr);
			} catch (MalformedURLException e) {
				showWarningMessage(localizeString("MALFORMED_URL"));
				return;
			}

			// Outside the viewer the URL goes to the applet context, using the _blank target when
			// a new window was requested.
			if (openInNewWindow)
				getFrame().getApplet().getAppletContext().showDocument(url, "_blank");
			else
				getFrame().getApplet().getAppletContext().showDocument(url);
		}

	}

	private String getEmbeddedName(Hyperlink h) {
		// Keeps only the file name part of the DocID's document name for display.
		return Util.getFileName(h.getDocID().getDocName());
	}


	// ////////////////////////////////////////////////////////////////////////////////////
	// Hyperlinks Dialog. Helper methods.
	// ////////////////////////////////////////////////////////////////////////////////////
	private Vector getHyperlinkEntities() {
		return getMarkupBean().selectAllMarkupsEntities(HYPERLINK_CLASS_NAME);
	}

	private void showHyperlinkDialog() {

		Vector entities = getHyperlinkEntities();
		// When there are no hyperlink entities, no dialog is shown.
		if (entities.size() <= 0)
			return;

		HyperlinkListDialog2 messageBox = new HyperlinkListDialog2(getFrame());
		messageBox.setHyperlinks(entities);
		messageBox.setFireEnabled(isInClbModeAndViewLocked());
		messageBox.show();

		if (!messageBox.getResult()) // was cancelled by the user
			return;

		// A confirmed dialog with no selection does nothing.
		Hyperlink h = messageBox.getSelectedHyperlink();
		if (h != null)
			fireHyperlink(h);
	}


	// ////////////////////////////////////////////////////////////////////////////////////
	// History Dialog. Helper methods.
	// ////////////////////////////////////////////////////////////////////////////////////
	private Vector getOpenedDocIDs() {
		// Builds the list the History choice shows. First come this frame's history DocIDs in
		// stored order, then the DocID of each ancestor frame's active view, nearest parent first.
		// Ancestors whose view has no DocID are left out.
		Vector v = new Vector();
		VueFrame f = getFrame();

		DocID[] history = f.getHistoryDocIDs();
		if (history != null)
			for (int i = 0; i < history.length; i++)
				v.addElement(history[i]);

		while (f.getParentFrame() != null) {
			f = f.getParentFrame();
			DocID id = f.getActiveView().getVueBean().getDocID();
			if (id != null)
				v.addElement(id);
		}

		return v;
	}

	private String[] getOpenedDocNames() {
		Vector v = getOpenedDocIDs();

		// The names run parallel to getOpenedDocIDs, so a dialog index maps straight back into
		// that vector.
		String[] docNames = new String[v.size()];
		for (int i = 0; i < v.size(); i++)
			docNames[i] = ((DocID) v.elementAt(i)).getDocName();

		return docNames;
	}

	// the child frame of frame f
	private VueFrame findFrameBelow(VueFrame curFrame, VueFrame searchFor) {
		// Walks up recursively from curFrame and returns the frame whose parent is searchFor, so
		// searchFor must be an ancestor of curFrame. With current C, parent P and grandparent G,
		// searching for G returns P, and searching for P returns C itself.
		VueFrame f = curFrame.getParentFrame();
		if (f != searchFor)
			return findFrameBelow(f, searchFor);
		return curFrame;
	}


	private void reparentFrame(VueFrame curFrame, VueFrame targetParentFrame) {
		// Removes the frame directly below the target from the target's children, then brings the
		// target to the front.
		VueFrame targetChileFrame = findFrameBelow(curFrame, targetParentFrame);
		targetParentFrame.removeChildFrame(targetChileFrame);

		targetParentFrame.toFront();
	}


	public void choiceAction(int id) {
		// Every choice except History needs a markup bean; History works from frames alone.
		if (id < CHOICE_HISTORY && getMarkupBean() == null)
			return;

		MarkupBean b = getMarkupBean();
		MarkupEntity e = b == null ? null : b.selectionGetEntity();

		switch (id) {
		case CHOICE_EDIT:
			getMarkupBean().selectionEdit();
			break;
		case CHOICE_BREAK:
			// Break removes the selected entity only when it is a hyperlink.
			if (e != null && e instanceof Hyperlink)
				getMarkupBean().removeMarkupEntity(e);
			break;
		case CHOICE_FIRE:
			if (e != null && e instanceof Hyperlink)
				fireHyperlink((Hyperlink) e);
			break;
		case CHOICE_LIST:
			showHyperlinkDialog();
			break;
		case CHOICE_HISTORY:

			com.melsanor.mrkaction.dialogs.HyperlinksHistoryDialog dialog = new com.melsanor.mrkaction.dialogs.HyperlinksHistoryDialog(
			    getFrame());
			dialog.setItems((Object[]) getOpenedDocNames());
			dialog.show();
			if (dialog.getResult()) {
				int targetFrameIndex = dialog.getSelectedIndex();
				VueFrame curFrame, targetParentFrame;
				curFrame = targetParentFrame = getFrame();

				// History entries come first in the list; later indices step up to the matching
				// parent frame.
				DocID[] history = getFrame().getHistoryDocIDs();
				int historyCount = history == null ? 0 : history.length;
				// With 2 history entries the counter starts at 1. Target index 2 steps once, to
				// the parent, and index 3 steps twice, to the grandparent. Indices 0 and 1 skip
				// the loop and are treated as history entries.
				int curFrameIndex = historyCount - 1;
				for (; curFrameIndex < targetFrameIndex && targetParentFrame != null; curFrameIndex++)
					targetParentFrame = targetParentFrame.getParentFrame();

				if (targetFrameIndex < historyCount) { // it's a history doc
					getFrame().pushHistory();
					getFrame().popHistoryTo((DocID) getOpenedDocIDs().elementAt(targetFrameIndex));
				} else
					reparentFrame(curFrame, targetParentFrame);
			}
		}
	}

	private boolean isExternalHyperlink(MarkupEntity e) {
		// Entities that are not a Hyperlink count as not external, and so do embedded hyperlinks.
		boolean external = false;
		if (e instanceof Hyperlink) {
			external = !((Hyperlink) e).isEmbeded();
		}
		return external;
	}

	private void updateChoiceStates() {

		MarkupBean b = getMarkupBean();
		// Without a bean, choices 0 to 3 are disabled; History is left to onFileEvent.
		if (b == null) {
			for (int i = 0; i < 4; i++)
				setEnabledChoice(i, false);
			return;
		}

		MarkupEntity e = b.selectionGetEntity();
		boolean enabled = e != null && isExternalHyperlink(e);

		// Edit, Break and Fire share one flag, which is true only for a selected non-embedded
		// hyperlink. Fire is the last index the loop reaches, so the collaboration restriction
		// narrows Fire alone.
		for (int i = 0; i < 3; i++) {
			if (i == CHOICE_FIRE) {
				CollaborationBean clb = getPerformer().getCollaborationBean();
				if (clb != null && clb.isInSession())
					// Only controller can fire the hyperlink if view is locked
					enabled = enabled && (clb.isController() || !clb.isViewLocked());
			}
			setEnabledChoice(i, enabled);
		}

		Vector vector = b == null ? null : getHyperlinkEntities();
		// List is enabled while the bean returns any hyperlink entities.
		setEnabledChoice(CHOICE_LIST, vector != null && vector.size() > 0);
	}

	public void onFileEvent(VueEvent e) {
		super.onFileEvent(e);
		switch (e.getEvent()) {
		// On view activation the action is enabled and choices 0 to 3 are recomputed. History is
		// enabled only when the frame has history entries or an ancestor whose view has a DocID.
		case VueEvent.ONACTIVEVIEW:
			setEnabled(true);
			updateChoiceStates();
			setEnabledChoice(CHOICE_HISTORY, getOpenedDocIDs().size() > 0);
			break;
		}
	}

	public void onMarkupEvent(MarkupEvent event) {
		switch (event.getEvent()) {
		case MarkupEvent.ONFIRED:
			// Auto-fire applies only to non-embedded hyperlinks, and it still goes through the
			// collaboration check in fireHyperlink.
			if (autoFireOnMarkup && (event.getParameter() instanceof Hyperlink)) {
				Hyperlink h = (Hyperlink) event.getParameter();
				if (!h.isEmbeded())
					fireHyperlink(h);
			}
			break;
		case MarkupEvent.ONENTITYADDED:
		case MarkupEvent.ONSELECTIONCHANGED:
		case 5:
		case MarkupEvent.ONACTIVEMARKUPCHANGED:
		case MarkupEvent.ONENTITIESEXCHANGED:
			updateChoiceStates();
			break;
		}
	}

	// private methods to invoke Desktop interation
	private void openWithSystem(Hyperlink h) {
		// Desktop.getDesktop().open(file) is called by reflection, so this class loads even
		// without Desktop. Any exception there falls through to LaunchService, whose IOException
		// is only reported.
		File file = new File(h.getAttachement());
		if (desktopClass != null) {
			try {
				Object d = desktopClass.getMethod("getDesktop", (Class[]) null).invoke(null, (Object[]) null);
				desktopClass.getMethod("open", new Class[] { file.getClass() }).invoke(d, new Object[] { file });
				return;
			} catch (Exception e) {
				Messages.debugMsg("java Desktop functionality not supported."); // just
				                                                                // a
				                                                                // debug
				                                                                // message
			}
		}
		// try OS dependent methods if the Desktop integration does not work.
		try {
			LaunchService.openFile(file);
		} catch (IOException e) {
			Messages.error("Failed to open file: " + file.getPath(), e);
		}
	}

}
