package com.melsanor.vueaction.dialogs;

import com.melsanor.core.DocID;
import com.melsanor.dialogs.DocumentOpener;
import com.melsanor.dialogs.PropertyLoader;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CList;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.event.CListSelectionListener;
import com.melsanor.util.Messages;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.ListSelectionModel;

/**
 * A dialog for displaying a list of documents and selecting additional documents to be added
 * to the list, so that the operation can be performed on them all at once.
 * 
 * 
 */
public class DocumentListDialog extends VueBasicDialog implements CListSelectionListener {
	/**
	 * Default button list contains custom buttons OK, <b>REMOVE</b> and ADD and standard vueframe
	 * button CANCEL.
	 */
	public static final String[] BUTTON_NAMES = new String[] { "OK", "CANCEL", "REMOVE", "ADD" };
	/**
	 * Document ids to pre-populate the Document list with: <b>Default: none</b>.
	 */
	private DocID[] initialIds;
	/**
	 * Text for label at top of dialog.
	 */
	private String labelKey;
	/**
	 * Displays document names for selection.
	 */
	private CList docList;
	/**
	 * Scroll pane containing docList.
	 */
	private CScrollPane listScrollPane;
	/**
	 * Label display at top of dialog.
	 */
	private CLabel label;
	
	private String approveButtonText = null;

	/** Keeps track of DocIDs that are currently selected. */
	protected Vector selectedDocIDs = new Vector();

	/** Loads the properties of the browse dialog that adds a document. */
	private PropertyLoader loader;

	private boolean browseAllowed = true;

	/**
	 * Creates a new DocumentListDialog with custom buttons named "OK", "CANCEL", "REMOVE" and
	 * "ADD".
	 * 
	 * @param frame Parent frame, usually belonging to the vuetool this dialog is being used in.
	 * @param title Title for dialog.
	 * @param labelKey Key string for loading text for label at top of dialog.
	 * @param docIDs Document ids to pre-populate the list with.
	 */
	public DocumentListDialog(VueFrame frame, String title, String labelKey, DocID[] docIDs) {
		this(frame, title, labelKey, BUTTON_NAMES, docIDs);
	}

	/**
	 * Creates a new DocumentListDialog whose ADD browse dialog loads its properties with the loader.
	 */
	public DocumentListDialog(VueFrame frame, String title, String labelKey, DocID[] docIDs,
			PropertyLoader loader) {
		this(frame, title, labelKey, BUTTON_NAMES, docIDs);
		this.loader = loader;
	}

	/**
	 * Creates a new DocumentListDialog with custom buttons provided by the buttonNames argument.
	 * 
	 * @param frame Parent frame, usually belonging to the vuetool this dialog is being used in.
	 * @param title Title for dialog.
	 * @param labelKey Key string for loading text for label at top of dialog.
	 * @param buttonNames List of strings used to name each button.
	 * @param docIDs Document ids to pre-populate the list with.
	 */
	public DocumentListDialog(
			VueFrame frame,
			String title,
			String labelKey,
			String[] buttonNames,
			DocID[] docIDs) {
		// The null and true are handed on to the base dialog unchanged.
		super(frame, title, buttonNames, null, true);
		this.labelKey = labelKey;
		this.initialIds = docIDs;
		initComponents();
	}

	/**
	 * Adds DocID to selected document list.
	 * 
	 * @param docID Document id to be added.
	 */
	public void addDocID(DocID docID) {
		if (docID != null) {
			selectedDocIDs.addElement(docID);
		}
		refreshDocList();
	}

	/**
	 * Adds array of DocIDs to selected document list.
	 * 
	 * @param docIDs Document ids to add.
	 */
	public void addDocIDs(DocID[] docIDs) {
		for (int i = 0; docIDs != null && i < docIDs.length; i++) {
			selectedDocIDs.addElement(docIDs[i]);
		}
		refreshDocList();
	}

	/**
	 * Initialize docID list and set its properties.
	 */
	private void initComponents() {
		// Loads text for text label that will be displayed in dialog.
		label = GUIFactory.createLabel(getString(labelKey));
		docList = GUIFactory.createList();
		// Multiple interval selection is needed so REMOVE can delete several non-adjacent rows at
		// once.
		docList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		docList.addListSelectionListener(this);
		listScrollPane = GUIFactory.createScrollPane(docList);
		listScrollPane.setPreferredSize(new Dimension(400, 200));
		listScrollPane.setOpaque(true);
	}

	/**
	 * Construct the dialog.
	 */
	protected void buildDialog() {
		super.buildDialog();

		CPanel panel = GUIFactory.createPanel(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.weightx = 1.0;
		constraints.gridx = 0;
		constraints.gridy = 0;
		if (label != null) {
			constraints.insets.bottom = 10;
			panel.add((Component) label, constraints);
			constraints.insets.bottom = 0;
		}
		constraints.gridy = 1;
		panel.add((Component) listScrollPane, constraints);
		addCenterComponent(panel);
		getButtons()[3].setEnabled(browseAllowed);

		try {
			// The first build records the default text of the approve button; an earlier
			// setApproveButtonText call instead replaces that text.
			if (approveButtonText == null) {
				approveButtonText = getButtons()[0].getText();
			}
			else {
				getButtons()[0].setText(approveButtonText);
			}
		}
		catch (Exception e) {
			Messages.error("Unexpected error while building the dialog.", e);
		}

		// Initial documents are added only after the list and buttons exist, because
		// refreshDocList updates both.
		addInitialDocs();

	}

	/**
	 * Pre-populate with given document ids.
	 */
	private void addInitialDocs() {
		if (initialIds != null && initialIds.length > 0) {
			addDocIDs(initialIds);
		}
		refreshDocList();
	}

	/**
	 * Display document names in list.
	 */
	private void refreshDocList() {
		String[] docListData = new String[selectedDocIDs.size()];
		for (int i = 0; i < selectedDocIDs.size(); i++) {
			DocID docID = (DocID) selectedDocIDs.elementAt(i);
			String docName = docID.getDocName();
			if (docName == null) {
				// With no document name, DMS documents show their DMS id and all others show their
				// original URL.
				docName = (docID.isDMS()) ? docID.getDMSDocID() : docID.getOriginalUrl();
			}
			docListData[i] = docName;
		}
		docList.setListData(docListData);
		// Passed null to update the REMOVE button state after the list contents change.
		valueChanged(null);
	}

	/**
	 * Defines button actions like OK, CANCEL, REMOVE and ADD.
	 */
	protected void buttonAction(int buttonIndex) {
		switch (buttonIndex) {
			case 0: // OK
				setResult(true);
				close();
				break;

			case 1: // CANCEL
				close();
				break;

			case 2: // REMOVE
				int[] indices = docList.getSelectedIndices();
				if (indices != null && indices.length > 0) {
					// Indices are removed from highest to lowest so that earlier removals do not
					// shift the positions still to be removed.
					for (int i = indices.length - 1; i >= 0; i--) {
						selectedDocIDs.removeElementAt(indices[i]);
					}
					refreshDocList();
				}
				break;

			case 3: // ADD
				DocumentOpener ufc = getUniversalFileChooser();
				if (ufc != null) {
					DocID docID = ufc.chooseDocument();
					if (docID != null) {
						addDocID(docID);
					}
				}
				else {
					// Without a universal chooser, documents are added one at a time through the
					// single document dialog.
					BrowseDialog dialog = new BrowseDialog(getFrame(), loader);
					dialog.show();
					if (dialog.getResult()) {
						DocID docID = dialog.getSelectedDocID();
						if (docID != null) {
							addDocID(docID);
						}
					}
				}
				break;

			default:
				super.buttonAction(buttonIndex);
				break;
		}
	}

	/**
	 * If no item in list is selected leave REMOVE button disabled.
	 */
	public void valueChanged(EventObject eo) {
		int selectedIndex = docList.getSelectedIndex();
		// REMOVE is enabled only while at least one row is selected; index -1 means no selection.
		getButtons()[2].setEnabled(selectedIndex >= 0);
	}

	/**
	 * Returns all the currently selected <code>DocID</code>s, or null when there are none.
	 */
	public DocID[] getSelectedDocIDs() {
		DocID[] docIds = null;
		if (selectedDocIDs.size() > 0) {
			docIds = new DocID[selectedDocIDs.size()];
			selectedDocIDs.copyInto(docIds);
		}
		return docIds;
	}

	/**
	 * Sets whether or not the ADD (browse) button is enabled.
	 */
	public void allowBrowse(boolean flag) {
		browseAllowed = flag;
	}

	/**
	 * Returns null when the universal chooser is disabled; otherwise one chooser is created per
	 * frame and reused through the frame property (as VueActionFileOpen does).
	 */
	protected DocumentOpener getUniversalFileChooser() {
		DocumentOpener chooser = null;
		if (getFrame().getProfile().getBoolean("Options", "EnableUniversalFileChooser", false)) {
			chooser = (DocumentOpener) getFrame().getProperty("UniversalFileChooser");
			if (chooser == null) {
				chooser = new DocumentOpener(getFrame());
				getFrame().putProperty("UniversalFileChooser", chooser);
			}
		}
		return chooser;
	}

	/**
	 * @param text String value for approve button's text.
	 */
	public void setApproveButtonText(String text) {
		this.approveButtonText = text;
	}

	/**
	 * @return String value for approve button's text.
	 */
	public String getApproveButtonText() {
		return approveButtonText;
	}
}
