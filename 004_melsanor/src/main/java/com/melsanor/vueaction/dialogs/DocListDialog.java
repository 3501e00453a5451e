/*
 * Lists document IDs by display name and lets the user pick one. OK is enabled only while a row is
 * selected. A document can also arrive another way: through the universal chooser's browse button,
 * or through a base-class action that reports a new ID via onDocIDAdded; either one closes the
 * dialog straight away with that document. The choice is held in selectedDoc and returned only
 * when the dialog result is true. The constructor builds the list and scroll pane before
 * buildDialog places them and fills the rows.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.core.DocID;
import com.melsanor.gui.CList;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.event.CListSelectionListener;
import com.melsanor.vueframe.VueFrame;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.EventObject;

import javax.swing.ListSelectionModel;

/**
 * A dialog that lists DMS docids and lets the user pick one of them
 */

public class DocListDialog extends DMSBrowseDialog implements CListSelectionListener {
    public static final String[] BUTTON_LABELS = {"OK", "CANCEL"};
    private DocID[] docIds = null;
    /**
     * Single-selection list whose rows follow the order of docIds.
     */
    private CList docList = null;
    private CScrollPane docScrollPane = null;
    /**
     * Document returned by getSelectedDocID once the result is true; set from list selection, the
     * browse chooser, or pendingDoc.
     */
    private DocID selectedDoc = null;
    /**
     * Holds a document reported by onDocIDAdded while the base class handles an action;
     * dialogAction checks it afterwards.
     */
    private DocID pendingDoc = null;
    
    public DocListDialog(VueFrame view, String title, DocID[] docIDs) {
        this(view, title, BUTTON_LABELS, docIDs);
        
    }
    
    public DocListDialog(VueFrame view, String title, String[] buttonLabels, DocID[] docIds) {
        super(view, title, buttonLabels, null, true);
        // A null or empty array leaves docIds null, and showFileDialog then leaves the list empty.
        if (docIds != null && docIds.length > 0) {
            this.docIds = docIds;
        }
        setMultiSelectionEnabled(true);
        // Creates the list and scroll pane here so buildDialog can add them to the centre.
        getBrowsableDMSList();
    }
    
    @Override
    protected void buildDialog() {
        super.buildDialog();
        // With the universal chooser enabled, a browse button is added; otherwise the base class
        // builds the normal button panel.
        if (isUniversalChooserEnabled()) {
            super.addBrowseButton();
        } else {
            super.buildButtonPanel();
        }
        addToCenter(docScrollPane);
        showFileDialog();
    }
    
    private void getBrowsableDMSList() {
        docList = GUIFactory.createList();
        docList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        docList.addListSelectionListener(this);
        docScrollPane = GUIFactory.createScrollPane(docList);
        docScrollPane.setPreferredSize(new Dimension(400, 200));
        docScrollPane.setOpaque(true);
        
    }
    
    /**
     * Maps the selected row to the inherited selectedDocIDs list by position, so that list and the
     * list rows must stay in the same order.
     */
    public void valueChanged(EventObject listSelectionEvent) {
        if (docList.getSelectedIndex() != -1) {
            selectedDoc = (DocID)selectedDocIDs.get(docList.getSelectedIndex());
            // Button 0 is OK, the first entry in BUTTON_LABELS.
            getActionButtons()[0].setEnabled(true);
        } else {
            selectedDoc = null;
            // disable OK button
            getActionButtons()[0].setEnabled(false);
        }
    }
    
    private void showFileDialog() {
        // Passes docIds to the base class before the display names are filled in, so the row
        // indices used in valueChanged match its list.
        super.addDocIDs(docIds);
        if (docIds != null) {
            String[] docNames = new String[docIds.length];
            
            for (int i = 0; i < docIds.length; i++) {
                DocID docId = docIds[i];
                
                String display;
                
                display = docId.getDocName();
                
                // When a document has no name, DMS documents show their DMS ID and other documents
                // show their original URL.
                if (display == null) {
                    display = (docId.isDMS()) ? docId.getDMSDocID() : docId.getOriginalUrl();
                }
                
                docNames[i] = display;
            }
            docList.setListData(docNames);
        }
        // Runs once with no selection, so OK starts out disabled.
        valueChanged(null);
    }
    
    @Override
    public void dialogAction(ActionEvent e) {
        Object actionButton = e.getSource();
        // A document picked in the chooser closes the dialog at once as an accepted result; if the
        // chooser returns null, the dialog stays open.
        if (isUniversalChooserEnabled() && actionButton == browseButton) {
            DocID docId = getUniversalFileChooser().getChosenDocID();
            if (docId != null) {
                selectedDoc = docId;
                setResult(true);
                close();
            }
        } else {
            // Cleared first so that only a document added during this particular action closes the
            // dialog.
            pendingDoc = null;
            super.dialogAction(e);
            if (pendingDoc != null) {
                setResult(true);
                selectedDoc = pendingDoc;
                close();
            }
        }
    }
    
    @Override
    protected void onDocIDAdded(DocID docId) {
        super.onDocIDAdded(docId);
        // Recorded so dialogAction can accept and close with this document once the base class
        // returns.
        pendingDoc = docId;
    }
    
    @Override
    public DocID getSelectedDocID() {
        // Returns null unless the dialog ended with a true result.
        if (getResult()) {
            return selectedDoc;
        }
        return null;
    }
    
    @Override
    public DocID[] getSelectedDocIDs() {
        if (getResult()) {
            // Always returns a one-element array holding selectedDoc, even though the base class
            // was told to allow multi-selection.
            DocID[] docIds = new DocID[1];
            docIds[0] = selectedDoc;
            return docIds;
        }
        return null;
    }
    
}
