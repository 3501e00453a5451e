package com.melsanor.vueaction;

import com.melsanor.core.DocID;
import com.melsanor.core.Property;
import com.melsanor.dialogs.PropertyLoader;
import com.melsanor.util.Messages;
import com.melsanor.util.PropertyUtil;
import com.melsanor.util.UrlParsing;
import com.melsanor.vueaction.dialogs.BrowseDialog;
import com.melsanor.vueaction.dialogs.CompareDialog;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueFileListener;
import com.melsanor.vueframe.AbstractInternalFrame;
import com.melsanor.vueframe.VueInternalFrame;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This AbstractVueAction creates a CompareDialog allowing users to choose one
 * of the other opened file for comparison if any such file exists. It is only
 * enabled for files of type 1 or 2.
 * 
 */

public class VueActionFileCompare extends VueActionMultiMenu implements VueFileListener, PropertyLoader {
    /**
     * A key into the locale specific resource bundle
     */
    private static final String[] menuKeys = { "FILE_COMPARE" }; //$NON-NLS-1$ 

    private String[] versionNames; // names of all versions

    private Hashtable versionTable; // versions table that maps version name to
                                    // version id

    /**
     * Create a new instance of this class
     */
    public VueActionFileCompare() {
        super(null, null, menuKeys, null);
        setItemView((byte) 0, 1);
        setCheckboxes(false);
        setExclusion(false);
        setViewListener(true);
    }

    /**
     * Compare Current file with the one selected by users. This function is
     * called when a menu item is chosen. If file chosen fails the exist check,
     * display a error message then prompt the user again to choose a file. If
     * user press cancel, just return.
     */
    public void choiceAction(int ndx) {
        DocID selectedFilename;
        // prompt the user again if file doesn't exist
        while (((selectedFilename = chooseFileToCompare()) != null) && (!fileExist(selectedFilename))) {
            // do nothing. just loop until the file chosen exist.
        }
        if (selectedFilename != null) {
            getFrame().compareDocument(selectedFilename);
        }
    }

    protected boolean fileExist(DocID url) {
        String s = url.getOriginalUrl();
        if (s == null || !s.toLowerCase().startsWith("upload://")) { //$NON-NLS-1$
            if (getFrame().getServerControl().fileExist(url)) {
                return true;
            }
        } else if (s.startsWith("upload://")) { //$NON-NLS-1$
            // strip the scheme and the user prefix to get the local file name
            String fileName = s.substring("upload://".length()); //$NON-NLS-1$
            String userStr = getPerformer().getUserStr();
            if (userStr != null && fileName.startsWith(userStr)) {
                fileName = fileName.substring(userStr.length());
            }
            if (new File(fileName).exists()) {
                return true;
            }
        }
        showWarningMessage(loadResourceString("FILE_NOTFOUND")); //$NON-NLS-1$
        return false;
    }

    /**
     * Allow user to choose a file to compare the current file with.
     * 
     * @return DocID of the selected filename or null if user press "cancel"
     */
    private DocID chooseFileToCompare() {
        DocID selectedFilename = null;
        CompareDialog fileDialog = null;
        BrowseDialog browseDialog = null;
        Property URLProps[] = null;
        String selectedFile = null;

        // If other files are open, the user picks from them; otherwise a DMS browse dialog is
        // shown.
        String[] openOtherFilenames = getOtherFileNames();
        Property browseProp = null;

        // get DMS display properties
        final Property browsePropName = new Property("GUI", "Browse");// const //$NON-NLS-1$ //$NON-NLS-2$
        try {
            browseProp = getPerformer().getController().getProperty(browsePropName);
        } catch (Exception e) {
            Messages.error("Error from the server while reading DMS display properties.", e);
        }

        // get all the filenames and display the compare dialog.
        if (openOtherFilenames != null) {
            fileDialog = new CompareDialog(getFrame(), this);
            fileDialog.setItems(openOtherFilenames);
            fileDialog.setProperty(browseProp);
            fileDialog.show();
            if (fileDialog.getResult()) {
                selectedFile = fileDialog.getSelectedItem();
            }
        } else {
            browseDialog = new BrowseDialog(getFrame(), this);
            browseDialog.setDisplayProperty(browseProp);
            try {
                URLProps = getPerformer().getController().getProperties(
                        new String[] { "CSI_AllowBrowse", "CSI_AllowSearch" });
                browseDialog.setAccessProperties(URLProps);
            } catch (Exception e) {
                Messages.error("Unexpected error while reading property from the server.", e);
            }
            // Versions are cleared before each browse, so an archive file never shows versions
            // left over from an earlier document.
            versionNames = null;
            versionTable = null;
            // not needed for zip or msg docs
            if (!UrlParsing.isArchiveFile(getPerformer().getFile())) {
                loadVersions();
                browseDialog.setVersions(versionNames);
            }
            browseDialog.show();
            // see if the dialog was confirmed
            if (browseDialog.getResult()) {

                // see if a file was selected
                String csi_DocId = browseDialog.getSelectedDocName();
                String item = browseDialog.getSelectedVersion();
                // A selected version takes priority over a typed DocID. The new DocID keeps the
                // current URL and DMS index and uses the version's ID.
                if (item != null && item.length() != 0) { // version
                    DocID id = getPerformer().getDocID();
                    // table of version names to version ID's
                    String versionID = (String) versionTable.get(item);
                    id = new DocID(id.getOriginalUrl(), id.getDMSIndex(), versionID);
                    id.setDisplayName(item);
                    selectedFilename = id; // return version
                } else {
                    if (csi_DocId != null && csi_DocId.length() != 0) {
                        selectedFilename = browseDialog.getSelectedDocID();
                    }
                }
            }
        }
        return selectedFilename;
    }

    /**
     * Loads the versions of the current document from its CSI_Versions
     * property.
     */
    private void loadVersions() {
        try {
            versionTable = PropertyUtil.parseCSI_VersionsProperty(getPerformer().getProperty("CSI_Versions"));// const //$NON-NLS-1$
        } catch (Exception e) {
            Messages.error("Error while looking for other versions of this document", e);
            versionTable = null;
        }

        // otherwise, might have versions
        if (versionTable != null)
        {
            int size = versionTable.size();
            versionNames = new String[size];

            Enumeration names = versionTable.keys();
            // The names follow the Hashtable's key order, which is not sorted.
            for (int iter = 0; iter < size; iter++) {
                versionNames[iter] = (String) names.nextElement();
            }
        }
    }

    /**
     * Function for collecting VueBeans from the VueInternalFrames of the open
     * files
     * 
     * @param frames
     *            Vector of AbstractInternalFrames that should be searched for
     *            data
     */
    Vector collectVueBeans(Vector frames) {
        Vector returnVector = new Vector();
        AbstractInternalFrame frame;
        for (Enumeration framesEnum = frames.elements(); framesEnum.hasMoreElements();) {
            frame = (AbstractInternalFrame) framesEnum.nextElement();
            if (frame instanceof VueInternalFrame) {
                returnVector.addElement(frame.getVueBean());
            }
        }

        return returnVector;
    }

    /**
     * Collects the file names of the documents opened in other frames.
     * 
     * @return the file names of the other open documents, or null if there are
     *         none
     */
    private String[] getOtherFileNames() {
        Vector vueBeans = collectVueBeans(getFrame().getViews());
        int numOfVueBeans = vueBeans.size();

        // The list includes this document's own bean, so at least two beans are needed for there
        // to be another file.
        if (numOfVueBeans > 1)// if there is only "this" vueBean don't bother
        {
            VueBean vueBean, localVueBean;
            // The array is one shorter than the bean count because this frame's own bean is
            // skipped by identity.
            String[] otherFileNames = new String[numOfVueBeans - 1];
            int index = 0;
            localVueBean = getPerformer();

            for (Enumeration beans = vueBeans.elements(); beans.hasMoreElements();) {
                vueBean = (VueBean) beans.nextElement();
                if (vueBean != localVueBean) {
                    otherFileNames[index++] = vueBean.getFileInfo().getFileName();
                }
            }

            return otherFileNames;
        }
        return null;
    }

    /**
     * Function to see if getEnabled must be updated after File menu operation.
     * If a resource is closed or another opened, status must be checked.
     * 
     * @param event
     *            The event that triggered this method
     */
    public void onFileEvent(VueEvent event) {
        switch (event.getEvent()) {
        case VueEvent.ONACTIVEVIEW:
            setEnabledByCurrentState();
            break;
        case VueEvent.ONSETTINGFILE:
        case VueEvent.ONCLOSEFILE:
            setEnabled(false);
            break;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melsanor.vueaction.VueActionMultiMenu#setEnabledByCurrentState()
     */
    @Override
    protected void setEnabledByCurrentState() {
        if (!getProduct().isCompareSupported()) {
            setEnabled(false);
        } else if (null != getPerformer().getFileInfo()) {
            int type = getPerformer().getFileInfo().getType();
            // Compare is enabled only for file types 1 and 2. With no file info, the current state
            // is left unchanged.
            if (type != 1 && type != 2) {
                setEnabled(false);
            } else {
                setEnabled(true);
            }
        }
    }

    /**
     * Returns the feature id of this action
     */
    protected int getFeature() {
        return 22;
    }

    /**
     * Called after a conflict is resolved or cancelled. Set enabled.
     */
    protected void onConflictOpPerformed(int operation) {
        setEnabledByCurrentState();
    }

    public Property loadProperty(Property property) throws Exception {
        Property prop = null;
        try {
            prop = getPerformer().getController().getProperty(property);
        } catch (Exception e) {
        }
        return prop;
    }
}
