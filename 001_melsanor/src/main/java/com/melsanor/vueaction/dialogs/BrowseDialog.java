package com.melsanor.vueaction.dialogs;

import com.melsanor.core.DocID;
import com.melsanor.core.MRUModel;
import com.melsanor.dialogs.BaseDialog;
import com.melsanor.dialogs.PropertyLoader;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CContainer;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.Util;
import com.melsanor.vueframe.VueFrame;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComboBox;

/**
 * Dialog for choosing a document, listing the recently opened ones.
 */

public class BrowseDialog extends BaseDialog {

    private static final Insets   PADDING_INSETS = new Insets(10,10,10,10);
    
    /**
     * Localization codes used to retrieve properties
     */
    private static final String   OPEN_KEY = "OPEN";
    /**
     * Length limit passed to MRUModel.createShortName when a name is built from the original URL.
     */
    private static final int MAX_NAME_LENGTH = 60;
    /**
     * The version combo is font size × 30 wide and × 2 high; a 12-point font gives 360 × 24.
     */
    private static final int COMBO_WIDTH_CHARS = 30;
    
    /**
     * GUI components
     */
    private CComboBox versionCombo = GUIFactory.createComboBox();

    private CCheckBox versionCheckBox = GUIFactory.createCheckBox();
 
    private CComboBox documentCombo;

    /**
     * Stores past DocID objects by their unique display name.  Not
     * necessarily whatever's in the combo box.  See docNames as well.
     */
    private Hashtable docIdsByName;
    /**
     * Holds combo order, with the most recently added name at index 0.
     */
    private Vector docNames;  // names of all documents in docIdsByName
    /**
     * Read by buildDialog, so it must be cleared before the dialog is built to have any effect.
     */
    private boolean populateOnBuild; // allows user to disable populating on build

/**
 * BrowseDialog constructor.
 * @param owner the owning frame
 */
public BrowseDialog(VueFrame owner) {
    this(owner, (PropertyLoader)null);
}

/**
 * BrowseDialog constructor.
 * @param owner the owning frame
 * @param loader the property loader
 */
public BrowseDialog(VueFrame owner, PropertyLoader loader) {
    this(owner, OPEN_KEY, loader);
}

/**
 * BrowseDialog constructor.
 * @param owner the owning frame
 * @param titleID java.lang.String
 * @param loader the property loader
 */
public BrowseDialog(VueFrame owner, String titleID, PropertyLoader loader) {
    super(owner, titleID, DEFAULT_OPTIONS, null, true, loader);

    documentCombo = GUIFactory.createComboBox();
    docIdsByName = new Hashtable();
    docNames = new Vector();
    populateOnBuild = true;

    versionCombo.setVisible(false);
    versionCheckBox.setVisible(false);
    // Must run after docIdsByName and docNames are allocated, since it fills both.
    loadRecentDocuments();
}


/**
 * Disables populating the document combo box (displaying recently opened documents) when the dialog is built.
 * 
 * Descendants that implement other types of documents, such as URLs, need to disable populating the recently
 * opened to avoid inconsistencies from being displayed.
 *
 */
public void disablePopulateOnBuild() {
    populateOnBuild = false;
}







/**
 * Builds the file name panel and hands it to the superclass.
 */
protected void buildDialog() {
    super.buildDialog();

    if (populateOnBuild)
        refreshDocumentCombo();
    
    if (getContentPane() instanceof CContainer) {
        ((CContainer)getContentPane()).setBorder(GUIFactory.createEmptyBorder(PADDING_INSETS));
    }    
    
    CPanel centerPanel = GUIFactory.createPanel(new BorderLayout(10,10));
    Component titleLabel = (Component) createLabel("FNAME", ":");
    centerPanel.add(titleLabel, BorderLayout.WEST);

    CPanel comboPanel = GUIFactory.createPanel(new StackLayout(2, 5, 10, 10));
    comboPanel.setBorder(null);
    comboPanel.add((Component) versionCheckBox);
    comboPanel.add((Component) versionCombo);

    centerPanel.add((Component) comboPanel, BorderLayout.NORTH);
    centerPanel.add((Component) documentCombo, BorderLayout.CENTER);
    
    centerPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(0,0,5, 0)));

    documentCombo.setPreferredSize(new Dimension(400,25));
    documentCombo.setMaximumRowCount(3);
    // Editable so a name outside the recent list can be typed in; getSelectedDocID then makes a
    // new DocID for it.
    documentCombo.setEditable(true);

    addCenterComponent(centerPanel);
    if (populateOnBuild)
        refreshDocumentCombo();
}


/**
 * Get the selected document from the combo box
 * @return The selected document's DocID.
 *         It's the caller's responsibility to check
 *         if the DocID represents the NULL DocID (doc_id == 0)
 */
public DocID getSelectedDocID() {
    String docName = getSelectedDocName();
    DocID result = null;
    // docName is null while version mode is on.
    if (docName != null) {
        result = (DocID) docIdsByName.get(docName);
        // A typed name has no stored DocID, so one is built from the name and bound to the current
        // DMS index.
        if (result == null) {
            // This is possibly due to user enters a different file name (not on the recent list).
            result = new DocID(docName);
            result.setDMSIndex( getBean().getDMS() );
        }
    }

    return result;
}

/**
 * Get the selected string from the combo box
 * @return The selected string in the file name combo
 */
public String getSelectedDocName() {
    
    // Exactly one of getSelectedDocName and getSelectedVersion returns non-null, depending on the
    // checkbox.
    if (!versionCheckBox.isSelected()) {
        // A typed name stays in the editor until Enter commits it; OK reads it from there.
        documentCombo.setSelectedItem(((JComboBox)documentCombo).getEditor().getItem());
        return (String)documentCombo.getCSelectedItem();
    }
    else
        return null;
}


/**
 * Get the selected string from the version combo box
 * @return The selected string in the version combo
 */
public String getSelectedVersion() {
    
    if (versionCheckBox.isSelected())
        return (String)versionCombo.getCSelectedItem();
    else
        return null;
}


public void setVersions(String[] versions) {
    
    // no versions passed in
    if (versions == null || versions.length < 1) {
        versionCombo.removeAllItems();
        versionCombo.setVisible(false);
        versionCheckBox.removeActionListener(this);
        versionCheckBox.setVisible(false);
        setVersionMode(false);
    }
    else {
        // add versions to combo
        for (int i = 0; i < versions.length; i++) {
            // Versions are appended to any items already in the combo.
            versionCombo.addItem(versions[i]);
        }
        
        // display combo
        versionCombo.setMaximumRowCount(3);
        versionCombo.setPreferredSize(new Dimension(m_fontPlain.getSize()*COMBO_WIDTH_CHARS,m_fontPlain.getSize()*2));
        versionCombo.setToolTipText((String)versionCombo.getCSelectedItem());
        versionCombo.setVisible(true);
        versionCombo.addActionListener(this);
        
        versionCheckBox.setText(getString("VERSIONS"));
        versionCheckBox.addActionListener(this);
        versionCheckBox.setVisible(true);
        // Turning on version mode disables the document combo, so getSelectedDocName returns null
        // from then on.
        setVersionMode(true);
        pack();
    }
}


/**
 * Adds recent documents from the MRU model to the
 * list of document names.
 */
private void loadRecentDocuments() {
    Enumeration enumerator;
    MRUModel docCache;
    DocID tempDoc;
    String docName;
    
    docCache = Util.getMRUModel(getFrame());
    
    enumerator = docCache.elements();
    while (enumerator.hasMoreElements()) {
        tempDoc = (DocID) enumerator.nextElement();
        
        // skip empty entries
        if (tempDoc == null) continue;
        
        docName = uniqueDocName(tempDoc);
        docIdsByName.put(docName, tempDoc);
        docNames.addElement(docName);
    }
}


/**
 * Load in items from the recent documents list into the combo box.
 */
private void refreshDocumentCombo() {

    documentCombo.removeAllItems();
            
    for (int i = 0; i < docNames.size(); i++) {
        documentCombo.addItem(docNames.elementAt(i));
    }        
    
    // Index 0 is selected explicitly only when there are at least two names.
    if (docNames.size() > 1) {
        documentCombo.setSelectedIndex(0);
    }        
}


/**
 * @param tempDoc   the doc to get name from and check for uniqueness
 * @return a unique document name based on tempDoc's content
 */
private String uniqueDocName(DocID tempDoc) {

    String docName = tempDoc.getDocName();
    
    String originalURL = tempDoc.getOriginalUrl();
    
    // Fall back to a short name built from the original URL
    if (docName == null || originalURL.toLowerCase().startsWith("upload://"))
        docName = MRUModel.createShortName(tempDoc.getOriginalUrl(), MAX_NAME_LENGTH);
    
    DocID doc = (DocID) docIdsByName.get(docName);
    boolean conflict = false;
    
    // A name conflicts when it is already bound to a different DocID, or when both are null DocIDs
    // with different URLs. The same DocID keeps its name without a suffix.
    if (doc != null) {
        // Either it's the NULL DOC ID and the URLs are different
        // or the Doc IDs don't match:
        if (tempDoc.isNullDocID() && !tempDoc.getOriginalUrl().equals(doc.getOriginalUrl())
            || !tempDoc.equals(doc))
            conflict = true;
    }
    
    // if conflict then we add a ~ and a number until we are good
    if (conflict) {
        boolean done = false;
        int index = 0;
        String appendMe = "";
        
        // Finds the smallest n for which no known name ends in "~n", checked across all names.
        // With keys "a.pdf" and "b.pdf~1", "~1" is taken, so the result is "a.pdf~2".
        while (!done) {
            
            // increase number, try again
            index++;
            appendMe = "~" + index;
            
            // Check if a known name already ends with the appended string:
            boolean match = false;
            Enumeration namesEnum = docIdsByName.keys();
            while (namesEnum.hasMoreElements()) {
                if (((String) namesEnum.nextElement()).endsWith(appendMe)) {
                    match = true;
                    break;
                }
            }
            // We are done if we don't find a match:
            if (!match) done = true;
        }
        docName += appendMe;
    }
    return docName;
}


/**
 * Adds a particular document to the list of recent
 * ones in the combo box.
 * @param docID  the docid to add to the list
 */
public void addRecentDocument(DocID docID) {
    
    String urlFileName = docID.getDocName();
    String originalURL = docID.getOriginalUrl();
    
    String name = uniqueDocName(docID);
    // Remember the document and move its name to the top of the list
    docIdsByName.put(name, docID);
    // Removing before inserting moves an existing name to the top instead of listing it twice.
    docNames.removeElement(name);
    docNames.insertElementAt(name, 0);

    refreshDocumentCombo();
}


private void setVersionMode(boolean versions) {
    // Exactly one of the two combos is enabled at any time.
    versionCheckBox.setSelected(versions);
    versionCombo.setEnabled(versions);
    documentCombo.setEnabled(!versions);
}


public void dialogAction(ActionEvent e) {
    
    Object cmp = e.getSource();
    if (cmp == versionCheckBox) {
        setVersionMode(versionCheckBox.isSelected());
    }
    else if (cmp == versionCombo) {
        versionCombo.setToolTipText((String)versionCombo.getCSelectedItem());
    }
    else {
        // Events from any other source go to the superclass.
        super.dialogAction(e);
    }
}
}
