package com.melsanor.vueaction;

import com.melsanor.common.PrintProperties;
import com.melsanor.core.Cancelable;
import com.melsanor.core.DocID;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.vueaction.dialogs.DefaultPrinterHelper;
import com.melsanor.vueaction.dialogs.DocIDListDialog;
import com.melsanor.vueaction.dialogs.PrintPropertiesDialog;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vueframe.IdleTask;
import com.melsanor.vueframe.IdleTaskQueue;
import com.melsanor.vueframe.VueFrame;

import java.util.ArrayList;

/**
 * Action which either displays the print preview or performs the print
 * operation.
 * 
 */
public class VueActionFilePrint extends VueActionMultiMenu {

	/** The print properties. */
	private PrintProperties printProperties = null;

	// Determines if the default printer is initialized.
	/** The printer initialized. */
	private boolean printerInitialized = false;

	/** The Constant menuNames. */
	private static final String[] menuNames =
		{ "Print", "PrintPreview", "BatchPrint" };

	/** The Constant menuKeys. */
	private static final String[] menuKeys =
		{ "FILE_PRINT", "FILE_PRINTPREVIEW", "FILE_BATCHPRINT" };

	/** The Constant CHOICE_PRINT. */
	private static final int CHOICE_PRINT = 0;

	/** The Constant CHOICE_PREVIEW. */
	private static final int CHOICE_PREVIEW = 1;

	/** The Constant CHOICE_BATCH. */
	private static final int CHOICE_BATCH = 2;

	/** The printing. */
	private boolean printing = false;

	/**
	 * Instantiates a new vue action file print.
	 * 
	 */
	public VueActionFilePrint() {
		super(null, null, menuKeys, menuNames);
		setCheckboxes(false);
		setExclusion(false);
	}

	/**
	 * @see VueAction#addViewToContext
	 */
	public void addViewToContext(Object performer, String performerTitle) {
		super.addViewToContext(performer, performerTitle);
		// Batch print depends only on the product, not on whether a document is open.
		setEnabledChoice(CHOICE_BATCH, getProduct().isBatchPrintEnabled());
		// Add a job to load the default printer in the background.
		if (!printerInitialized) {
			Messages.debugMsg("Add print loading idle task");
			IdleTaskQueue.getInstance().addTask(createPrinterIdleTask());
			printerInitialized = true;
		}
	}

	/**
	 * Create the idle task to load the default printer.
	 * @return IdleTask
	 */
	private IdleTask createPrinterIdleTask() {
		IdleTask task = new IdleTask() {
			public void run(Cancelable cancelable) {
				// The task removes itself first, so it runs only once even if a later step throws.
				IdleTaskQueue.getInstance().removeTask(this);
				PrintProperties printProp = new PrintProperties();
				printProp.setProfile(getProfile());
				String printerName = printProp.getOptions().getPrinter();
				// A null or blank stored printer name skips initialisation.
				if (printerName != null && (!printerName.trim().equals(""))) {
					DefaultPrinterHelper.initPrinter(printerName);
				}
			}
		};
		return task;
	}

	/** 
	 * @see VueAction#choiceAction
	 */
	public void choiceAction(int choice) {
		DocID[] docIDs = null;
		if (choice == CHOICE_BATCH) {
			docIDs = chooseBatchDocIDs();
			// A cancelled or empty batch selection ends the action before any print properties are
			// built.
			if (docIDs == null || docIDs.length <= 0)
				return;
		}

		printProperties = new PrintProperties();
		printProperties.setProfile(getProfile());
		// A copy of the profile properties is passed to the controller so the printer lookup does
		// not modify printProperties directly.
		PrintProperties storedPrinterProperties = new PrintProperties(printProperties);

		// An empty printer name means no printer was chosen or the stored one was not found; the
		// printer and paper come from the controller's default instead.
		if (printProperties.getOptions().getPrinter().equals("")) {
			//No printer has been chosen yet or selected printer not found
			PrintProperties pp =
				getFrame().getVueController().getPrinter(getPerformer(), storedPrinterProperties).getPrintProperties();
			printProperties.getOptions().setPrinter(pp.getOptions().getPrinter());
			printProperties.getOptions().setPaper(
				pp.getOptions().getPaperSize(),
				pp.getOptions().getPaperDimensions(),
				pp.getOptions().getPaperSizeString());
		}
		// Put up Print properties dialog.
		if (!printing) {
			try {
				PrintPropertiesDialog promptDialg = new PrintPropertiesDialog(getFrame(), getPerformer());
				promptDialg.setDocIDs(docIDs);
				printing = true;
				promptDialg.construct();
				promptDialg.setFileInfo(getPerformer().getFileInfo());
				promptDialg.setPrintProperties(printProperties);
				promptDialg.setPreview(choice == CHOICE_PREVIEW);

				if (!hasPermission("PERM_HEADERS")) {
					promptDialg.setHeadersEnabled(false);
				}

				if (!hasPermission("PERM_WATERMARK")) {
					promptDialg.setWatermarkEnabled(false);
				}

				promptDialg.show();
			} finally {
				printing = false;
			}
		}
	}

	/**
	 * Collects DocIDs from the open frames and asks the user to choose which
	 * DocIDs to add to this batch.  Returns the selected DocIDs or null if no
	 * DocIDs are selected.
	 * @return DocIDs chosen by the user
	 */
	private DocID[] chooseBatchDocIDs() {
		DocID[] openDocIDs = collectOpenDocIDs();
		DocIDListDialog dialog =
			new DocIDListDialog(getFrame(), "BATCHPRINT", "MSG_BATCHPRINT", openDocIDs);
		String label = Resources.nextPart(Resources.loadDialogStringBuffer("PRINT"));
		dialog.setApproveButtonText(label);
		dialog.setMultiSelectionEnabled(true);
		dialog.setDuplicateAllowed(false);
		dialog.show();
		DocID[] selectedDocIDs = null;
		if (dialog.getResult()) {
			selectedDocIDs = (DocID[]) dialog.getSelectedDocIDs();
		}
		return selectedDocIDs;
	}

	/**
	 * Returns an array of DocIDs representing the DocIDs of all open frames
	 * which "point" to printable documents.
	 * @return DocID[]
	 */
	private DocID[] collectOpenDocIDs() {
		ArrayList docList = new ArrayList();
		// add the open docs here
		// for each open view
		VueFrame[] frames = getAllFrames();
		// Only frames whose active view has a document ID and a printable file are offered for the
		// batch.
		if (frames != null && frames.length > 0) {
			for (int i = 0; i < frames.length; i++) {
				VueBean bean = frames[i].getActiveView().getVueBean();
				DocID docID = bean.getDocID();
				if (docID != null && isPrintable(bean.getFileInfo())) {
					docList.add(docID);
				}
			}
		}
		return (DocID[]) docList.toArray(new DocID[docList.size()]);
	}

	/** 
	 * @see VueAction#onFileEvent 
	 */
	public void onFileEvent(VueEvent e) {
		switch (e.getEvent()) {
			// Events 6, 16 and 19 disable printing of the current document, while batch print
			// stays available per product setting.
			case 6 :
			case 16 :
			case 19 :
				setEnabled(false);
				setEnabledChoice(CHOICE_BATCH, getProduct().isBatchPrintEnabled());
				break;
			case 18 :
				PAN_CtlFileInfo fileInfo = getPerformer().getFileInfo();
				// Event 18 enables printing only when file info exists and is printable.
				setEnabled(fileInfo != null && isPrintable(fileInfo));
				setEnabledChoice(CHOICE_BATCH, getProduct().isBatchPrintEnabled());
				break;
		}
	}

	/**
	 * Returns tru if the FileInfo can be printed, false otherwise.
	 * @param fileInfo
	 * @return boolean True indicates it's printable, false otherwise.
	 */
	private boolean isPrintable(PAN_CtlFileInfo fileInfo) {
		// A set 0x20000000 hint bit marks the file as not printable; null file info is also not
		// printable.
		return fileInfo != null && (fileInfo.getHints() & 0x20000000) == 0;
	}

}
