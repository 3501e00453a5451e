package com.melsanor.smaction;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.core.DocID;
import com.melsanor.core.PAN_CtlImportFile;
import com.melsanor.core.Property;
import com.melsanor.dialogs.PropertyLoader;
import com.melsanor.gui.GUIFactory;
import com.melsanor.smaction.dialogs.FileImportDialog;
import com.melsanor.util.Resources;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;

import java.text.MessageFormat;

import javax.swing.JOptionPane;

/**
 * This class provides the action to import a model from another file. It is intended for use with DMU Products only.
 */
public class SMActionFileImportModel extends VueActionMultiMenu implements PropertyLoader {

    /**
     * The Import 3D Model menu item is added to the "File - Import" submenu.
     */
    private static final String[] MENU_IDS = { "FILE_MOCKUP" };

	/**
	 * Constructor.
	 */
	public SMActionFileImportModel() {
		super(null, null, MENU_IDS, null);
		setCheckboxes(false);
		setExclusion(false);

		setCollaborationEventListener(true);
		setViewListener(true);
	}

	/**
	 * Extracts the DocIDs from an array of PAN_CtlImportFiles.
	 *
	 * @param models
	 *            PAN_CtlImportFiles
	 * @return DocIDs
	 */
	private DocID[] toDocIds(PAN_CtlImportFile[] models) {
		DocID[] docIds = null;
		if (models != null) {
			docIds = new DocID[models.length];
			for (int i = 0; i < models.length; i++) {
				PAN_CtlImportFile file = models[i];
				docIds[i] = file.getDocID();
			}
		}

		return docIds;
	}

	/**
	 * Lists the models already imported so the dialog can show them, then queues an import for the
	 * files the user picks.
	 */
	public void choiceAction(int index) {
		notifyOperationChanged(0); // Reset status bar.
		// Get list of imported models.
		Vue3DController controller = getPerformer().getController().get3DController();
		PAN_CtlImportFile[] models = controller.getImportedModels();
		// Show dialog to user.
		FileImportDialog dialog = new FileImportDialog(getFrame(), toDocIds(models), this);
        dialog.setMarkupOptionEnabled(true);
		dialog.show();

		// Let user import files
		if (dialog.isConfirmed()) {
			DocID[] selectedFiles = dialog.getSelectedDocIDs();
			// Markup mode is entered only if the user asked for it and at least one file was
			// chosen.
			queueImportJob(models, selectedFiles, (dialog.isEnterMarkupMode() && selectedFiles != null && selectedFiles.length > 0));
		}
	}

	/**
	 * Adds a job to the queue to import a file into the current model.
	 *
	 * @param currentlyImportedFiles
	 *            a list of the files that are already imported
	 * @param model
	 *            to import
	 * @param watermark
	 *            whether markup mode is entered after the import
	 */
	private void queueImportJob(PAN_CtlImportFile[] currentlyImportedFiles, DocID[] model, boolean watermark) {

		Vue3DController controller = getPerformer().getController().get3DController();

		// The import runs as a job in the root job group rather than on the calling thread.
		getPerformer().getRootJobGroup().add(new ImportFileJob(this, "Import file", watermark, currentlyImportedFiles, model, controller));
	}

	/**
	 * Brings up a message box informing the user that the specified file could not be opened.
	 *
	 * @param modelId DocID
	 */
	private void showNotModelMessage(DocID modelId) {
		// A null DocID shows no message at all.
		if (modelId == null) {
			return;
		}

		// Retrieve filename from DocID
		String fileName = modelId.getDocName();
		if (fileName == null) {
			fileName = modelId.getOriginalUrl();
			final String pfx = "upload://"; //$NON-NLS-1$
			int pos = fileName.indexOf(pfx);
			if (pos >= 0) {
				fileName = fileName.substring(pos + pfx.length());
			}
		}

		// Bring up the error message
		String shortName = Resources.loadFrameString("JVUE_SHORTNAME");
		String msg = Resources.loadDialogString("MOCKUP_NOT3DMODEL");

		MessageFormat msgForm = new MessageFormat(msg);

		// The loaded message must hold a {0} placeholder for the file name.
		msg = msgForm.format(new Object[] { fileName });
		GUIFactory.createOptionPane().showMessageDialog(getPerformer(), msg, shortName, JOptionPane.WARNING_MESSAGE);
	}

	public void onFileEvent(VueEvent vueEvent) {

		// If a markup bean is open or the file is closed then prevent enabling.
		switch (vueEvent.getEvent()) {
		// Events 1 and 4 re-evaluate the enabled state; events 6 and 16 always disable the action.
		case VueEvent.ONACTIVEVIEW:
		case VueEvent.ONSETFILE:

			setEnabledByCurrentState();
			break;

		case VueEvent.ONSETTINGFILE:
		case VueEvent.ONCLOSEFILE:

			setEnabled(false);
			break;
		}
	}

	/**
	 * This override of <code>VueAction</code>'s implemention checks the vue product to see if DMU is supported.
	 */
	protected void setEnabledByCurrentState() {

		// If product does not support DMU then disable.
		if (!getProduct().isDMUSupported() || isInClbModeAndViewLocked()) {
			setEnabled(false);
			return;
		}

		boolean isEnabled = false;
		VueBean vue = getPerformer();
		if (vue.is3dPage()) {

			isEnabled = true;

			// If controller in session then must be controller to import.
			CollaborationBean clb = getPerformer().getCollaborationBean();
			if (clb != null && clb.isInSession()) {
				// During a session, only the controlling participant may import.
				isEnabled = clb.isController();
			}
		}

		setEnabled(isEnabled);
	}

	protected int getFeature() {
		return 13;
	}

	/**
	 * Any failure while reading the property is swallowed and reported as a null property.
	 */
	public Property loadProperty(Property parent) throws Exception {
		Property p = null;
		try {
			p = getPerformer().getController().getProperty(parent);
		} catch (Exception e) {
			// Property not available.
			p = null;
		}
		return p;
	}
	
	/**
	 * Gives the import job a way to show the not-a-model warning through this action.
	 */
	static void notifyNotModel(final SMActionFileImportModel action, final DocID docId) {
		action.showNotModelMessage(docId);
	}
}
