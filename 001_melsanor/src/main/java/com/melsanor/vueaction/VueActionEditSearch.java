package com.melsanor.vueaction;

import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlSearchInfo;
import com.melsanor.vueaction.dialogs.FindDialog;
import com.melsanor.vuebean.event.VueEvent;

/**
 * This class creates the following sub-actions under the Edit menu: "Search"
 * and "Repeat". This action initializes its PAN_CtlSearchInfo object, then
 * displays the search dialog and performs the search.
 */
public class VueActionEditSearch extends VueActionMultiMenu {

    /**
     * PAN_CtlSearchInfo object of the last search, initialized to null.
     */
    private PAN_CtlSearchInfo searchInfo = null;

    /**
     * The search dialog, kept between searches so that the search can be
     * repeated.
     */
    private FindDialog searchDialog = null;

    private static final String[] choiceLabels = { "Search", "Repeat" }; //$NON-NLS-1$//$NON-NLS-2$ 

    private static final String[] menuKeys = { "EDIT_SEARCH", //$NON-NLS-1$
            "EDIT_REPEAT_SEARCH" }; //$NON-NLS-1$

    /**
     * Constructor
     * 
     */
    public VueActionEditSearch() {
        /*
         * Define the above 2 labels as the labels of the choices under "Edit"
         * menu.
         */
        super(null, null, menuKeys, choiceLabels);
        setCheckboxes(false);
        setExclusion(false);
        setViewListener(true);
        setCollaborationEventListener(true);
    }

    /**
     * Implements VueActionMultiMenu abstract method to take appropriate actions
     * when the "Search" or "Repeat Search" options are chosen.
     * 
     * @param ndx
     *            Index of the submenu item clicked.
     */
    public void choiceAction(int ndx) {
        switch (ndx) {
        /* index 0: Search */
        case 0:
            openSearchDialog();
            break;

        /* index 1: Repeat Search */
        case 1:
            // Repeat depends on searchDialog already existing; choice 1 is disabled until a search
            // has run, as set in setEnabledByCurrentState and onViewEvent.
            searchDialog.setSearchInfo(searchInfo);
            searchDialog.performSearch();
            // The dialog may update the search info, such as the match count, so it is read back
            // after each search.
            searchInfo = searchDialog.getSearchInfo();
            getPerformer().getRootJobGroup().add(new SimplifyModelJob(this, "Simplify Model"));//$NON-NLS-1$
            break;

        default:
            break;
        }
    }

    /**
     * Displays the search dialog for the current file. For files of type 2
     * that are not Adobe PDF or Illustrator documents, the strings of the file
     * are shown in the dialog's list.
     */
    private void openSearchDialog() {

        // 3D pages have no searchable strings, so the same "no strings" warning is shown.
        if (getPerformer().is3dPage()) {
            showWarningMessage(loadResourceString("ERROR_NOSTRINGSINFILE")); //$NON-NLS-1$
            return;
        }

        if (searchDialog != null) {
            // The previous dialog is detached from view events before being replaced; otherwise
            // the old dialog would keep receiving them.
            getFrame().getVueBroadcaster().removeViewListener(searchDialog);
        }

        PAN_CtlFileInfo fileInfo = getPerformer().getFileInfo();
        int format = fileInfo.getType();
        // PDF and Illustrator files are searched across all pages without a string list, even when
        // the file type is 2.
        boolean isRaster = fileInfo.getDescription().startsWith(
                "Adobe PDF") || fileInfo.getDescription().startsWith( //$NON-NLS-1$
                "Adobe Illustrator"); //$NON-NLS-1$

        if (format == 2 && !isRaster) {

            // get the strings of the file from VueBean
            String[] cellInfos = getPerformer().getStrings();

            // A type-2 file with no strings cannot be searched, so no dialog is created and the
            // earlier searchInfo stays as it was.
            if (cellInfos == null) {
                showWarningMessage(loadResourceString("ERROR_NOSTRINGSINFILE")); //$NON-NLS-1$
                return;
            }

            // create and initialize search info
            searchDialog = new FindDialog(getFrame());
            searchDialog.setListVisible(true);
            searchDialog.setAllPages(false);

            // Each new search starts from fresh search info, so options from the previous search
            // are not carried over.
            searchInfo = new PAN_CtlSearchInfo(null, false, true, true, false,
                    false);
            searchDialog.setSearchInfo(searchInfo);
            searchDialog.setResults(cellInfos);

            // display the dialog
            searchDialog.show();

            searchInfo = searchDialog.getSearchInfo();
        } else {

            searchDialog = new FindDialog(getFrame());
            searchDialog.setListVisible(false);
            searchDialog.setAllPages(isRaster);

            // otherwise, create and initialize search info
            searchInfo = new PAN_CtlSearchInfo(null, false, true, true, false,
                    false);
            searchDialog.setSearchInfo(searchInfo);
            // display the dialog
            searchDialog.show();

            searchInfo = searchDialog.getSearchInfo();
        }

    }

    /**
     * Function to see if getEnabled must be updated after File menu operation.
     * If a resource is closed or another opened, status must be checked for
     * getEnabled.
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
        case VueEvent.ONSETPAGE:
            if (searchDialog != null) {
                // Event 17 moves the highlight to the next match in the open dialog; it does
                // nothing before the first search.
                searchDialog.advanceHighlight();
            }
            break;
        }
    }

    /**
     * Function to see if getEnabledChoice(1) must be updated after VIEW
     * operation.
     * 
     * @param event
     *            The event that triggered this method
     */
    public void onViewEvent(VueEvent event) {
        // Event 3003 reports search results; Repeat is enabled only when there was at least one
        // match and the view is not locked.
        if (event.getEvent() == VueEvent.ONVIEWEXTENTS &&  searchDialog != null ) {
            // Update enable of menu item when a match is found
            setEnabledChoice(1, ( (searchDialog.getSearchInfo().getNumOccurences() > 0) && !isInClbModeAndViewLocked()));
        }
    }

    protected void setEnabledByCurrentState() {
        if (isInClbModeAndViewLocked()) {
            setEnabled(false);
        } else if (null != getPerformer().getFileInfo()) {
            // Type-1 files cannot be searched at all. For other types, Repeat stays off until a
            // search has run.
            if (getPerformer().getFileInfo().getType() != 1) {
                setEnabled(true);
                if (searchInfo == null) {
                    setEnabledChoice(1, false);
                }
            } else {
                setEnabled(false);
            }
        }
    }
}
