/*
 * Offers one "Open" menu choice that shows a modal load dialog, converts the chosen path to a UNC
 * name through a native call, lowercases the server and share part, and has the frame's controller
 * open it as a server document. On Windows the action is enabled only after a background job
 * initializes a library fetched through the controller; on other platforms it stays disabled. File
 * and collaboration events then enable or disable it according to the view's controller role. The
 * dialog is created on first use and disposed when the view leaves its context.
 */
package com.melsanor.vueaction;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.DocID;
import com.melsanor.job.Job;
import com.melsanor.util.CSI_JNIWrapper;
import com.melsanor.util.HighResPrint;
import com.melsanor.util.JavaVendor;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.ServerFileLoader;
import com.melsanor.vuebean.CompareVueBean;
import com.melsanor.vuebean.event.VueEvent;

import java.awt.FileDialog;

/**
 * The Class VueActionFileOpenUNC.
 */
public class VueActionFileOpenUNC extends VueActionMultiMenu {

	/**
	 * The dialog.
	 */
	FileDialog dialog = null;

	/**
	 * The menu keys.
	 */
	private static final String[] menuKeys = { "FILE_OPEN_UNC" };
	
	/**
	 * The menu labels.
	 */
	private static final String[] menuLabels = { "Open" };

	/**
	 * The Constructor.
	 */
	public VueActionFileOpenUNC() {
		super(null, null, menuKeys, menuLabels);
		setCollaborationEventListener(true);
		setItemView((byte) 0, 1);
		setCheckboxes(false);
		setExclusion(false);
	}

	/**
	 * Adds the view to context.
	 *
	 * @param performer the performer
	 * @param performerTitle the performer title
	 */
	public void addViewToContext(Object performer, String performerTitle) {
		super.addViewToContext(performer, performerTitle);
		if (JavaVendor.isWindows()) {
			// The job runs on the performer's root job group, so enablement is set later, from
			// whatever HighResPrint.init returns.
			Job setupDetect = new Job("Synchronize Mobile Pack") {
				/**
				 * Do work.
				 */
				public void doWork() {
					String libraryName = HighResPrint.getRequiredLibrary();
					ServerFileLoader loader = getPerformer().getController().getServerFileLoader(libraryName);
					setEnabled(HighResPrint.init(loader));
				}
			};
			getPerformer().getRootJobGroup().add(setupDetect);
		} else {
			setEnabled(false);
		}
	}

	/**
	 * Removes the view from context.
	 *
	 * @param performer the performer
	 */
	public void removeViewFromContext(Object performer) {
		super.removeViewFromContext(performer);
		// Dropping the dialog here lets ensureDialog build a fresh one, parented to the current
		// frame, on next use.
		disposeDialog();
	}

	/**
	 * Ensure dialog.
	 */
	private void ensureDialog() {
		if (dialog != null) {
			return;
		}
		String dialogTitle = Resources.nextPart(loadResourceStringBuffer("OPEN", "VueDialog"));
		dialog = new FileDialog(getFrame().getTopLevelParentFrame(),
				dialogTitle, FileDialog.LOAD);
		// Being modal, show() in choiceAction blocks until the user picks a file or cancels.
		dialog.setModal(true);
	}

	/**
	 * Dispose dialog.
	 */
	private void disposeDialog() {
		if (dialog != null) {
			if (dialog.isVisible()) {
				dialog.setVisible(false);
			}
			dialog.dispose();
			dialog = null;
		}
	}

	/**
	 * Choice action.
	 *
	 * @param choice the choice
	 */
	public void choiceAction(int choice) {
		ensureDialog();
		dialog.show();
		
		// A null file name means the dialog was cancelled, so nothing is opened.
		if (dialog.getFile() == null) {
			return;
		}
		Messages.debugMsg(100, "Selected file: " + dialog.getFile());
		Messages.debugMsg(100, "Directory: " + dialog.getDirectory());
		String uncName = CSI_JNIWrapper.UNC_conv(dialog.getDirectory() + dialog.getFile());
		// Example: "\\Srv\Share\dir\a.txt" finds the backslash at 5, then the one at 11, giving
		// "\\srv\share\dir\a.txt"; if either backslash is missing the name is left unchanged.
		if (uncName.startsWith("\\\\")) {
			int index = uncName.indexOf("\\", 2);
			if (index != -1) {
				index = uncName.indexOf("\\", index + 1);
			}
			if (index != -1) {
				String server = uncName.substring(0, index);
				String path = uncName.substring(index);
				uncName = server.toLowerCase() + path;
			}
		}
		Messages.debugMsg(100, "UNC name: " + uncName);
		String docstr = "server://@0/" + uncName;
		DocID docID = new DocID(docstr);
		getFrame().getVueController().setFile(docID, true, false);
	}

	/**
	 * File event fired.
	 *
	 * @param e the event
	 */
	public void onFileEvent(VueEvent e) {
		if (getPerformer() == null) {
			Messages.debugMsg(10, "Null performer on file event!!");
			return;
		}
		// Outside a collaboration session the action is enabled. Within one, only the controller
		// may use it, and a compare view never can.
		if (e.getEvent() == 18 && getPerformer().getFileType() != 0) {
			boolean controller = true;
			if (getPerformer().getCollaborationBean() != null && getPerformer().getCollaborationBean().isInSession()) {
				controller = getPerformer().getCollaborationBean().isController();
			}
			if (getPerformer() instanceof CompareVueBean) {
				controller = false;
			}
			setEnabled(controller);
		}
	}

	/**
	 * Collaboration Event fired.
	 *
	 * @param e the CollaborationEvent
	 */
	public void onCollaborationEvent(CollaborationEvent e) {
		// Collaboration event 11 re-reads whether this view is the controller and enables the
		// action to match.
		if (e.getEvent() == 11) {
			setEnabled(getPerformer().getCollaborationBean().isController());
		}
	}

}
