package com.melsanor.ecadaction;

import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.Vue2DController;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.ecadaction.dialogs.AscendHierarchyDialog;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Menu action that jumps from a selected Net to another page on which the same net occurs, then
 * selects and highlights it there.
 */
public class EcadActionGoToNet extends VueActionMultiMenu {
    private static final String[] menuKeys = {"ECAD_GOTO_NET_INSTANCES_"};

    /**
     * Name of a net still waiting to be selected after a page change; it stays set until
     * highlightNet finds the net, which may happen only on a later model event once the page has
     * loaded.
     */
    private String pendingNetName = null;

    public EcadActionGoToNet() {
        super(null, null, menuKeys, null);
        setItemView((byte) 0, 1);
        setModelListener(true);
        setCollaborationEventListener(true);
    }

    /**
     * Handles the user's selection of a menu item.
     */
    public void choiceAction(int index) {
        notifyOperationChanged(2);

        Vue2DEntity selectedEntity = getSelectedEntity();
        if (selectedEntity != null) {
            Vector otherPages = getOtherPages(selectedEntity);
            if (otherPages != null) {
                int numberOfPages = otherPages.size();

                if (numberOfPages > 0) {
                    int[] otherPageNumbers = new int[numberOfPages];
                    for (int ii = 0; ii < numberOfPages; ii++) {
                        otherPageNumbers[ii] = ((Integer) otherPages.elementAt(ii)).intValue();
                    }

                    // figure out what page to go to
                    int goToPage = -1;
                    // With one other page there is nothing to choose, so no dialog is shown; with
                    // several, a cancelled dialog leaves goToPage at -1 and no page change
                    // happens.
                    if (numberOfPages == 1) {
                        goToPage = otherPageNumbers[0];
                    } else if (numberOfPages > 1) {
                        AscendHierarchyDialog selectDialog = new AscendHierarchyDialog(getFrame());
                        selectDialog.setPages(otherPageNumbers);
                        selectDialog.show();
                        if (selectDialog.isConfirmed()) {
                            goToPage = selectDialog.getSelectedPage();
                        }
                    }

                    // clear previous selections
                    clearSelection();
                    // Read the name before the page changes, because the selected entity belongs
                    // to the current page.
                    pendingNetName = selectedEntity.getName();

                    // go to the page and select the net, or keep it pending until the page is loaded
                    if (goToPage != -1) {
                        // The entity may not exist yet right after setPage, so a failed highlight
                        // here is retried from onModelEvent.
                        getPerformer().setPage(goToPage);
                        if (highlightNet(pendingNetName)) {
                            // highlighted successfully so pending work is done
                            pendingNetName = null;
                        }
                    }
                }
            }
        }
    }

    protected int getFeature() {
        return 27;
    }

    /**
     * Returns a collection of page numbers on which the selected Net occurs,
     * excluding the current page. If the selection is not a Net, the collection
     * will be empty.
     *
     * @return a Vector of page numbers
     */
    private Vector getOtherPages(Vue2DEntity entity) {

        // Never returns null, so callers may call size() directly; a non-Net or a net without the
        // pages attribute gives an empty Vector.
        Vector others = new Vector();
        if (entity.getType().equals("Net")) {
            String pages = (String) entity.getAttribute("Found on Pages");
            if (pages != null) {
                // Page numbers are separated by carriage returns; for example "2\r5\r7" on page 5
                // yields [2, 7].
                StringTokenizer tok = new StringTokenizer(pages, "\r");
                int currentPage = getPerformer().getPage();

                while (tok.hasMoreTokens()) {
                    String pgStr = tok.nextToken();
                    // A token that is not a plain integer throws NumberFormatException out of this
                    // method.
                    Integer pageNum = new Integer(pgStr);
                    if (pageNum.intValue() != currentPage) {
                        others.addElement(pageNum);
                    }
                }
            }
        }
        return others;
    }

    /**
     * Returns the currently selected 2D entity if it is a single selection
     * on an ECAD page. Null if there is no single selection.
     *
     * @return the selected Vue2DEntity
     */
    private Vue2DEntity getSelectedEntity() {
        Vue2DEntity selectedEntity = null;

        VueBean performer = getPerformer();
        Vue2DEntity selected[] = null;
        if (performer.isEcadPage()) {
            // get the selected entities
            selected = performer.getController().get2DController().getSelector().get();
            // Multiple selections are treated like no selection, since one net name is needed.
            if (selected != null && selected.length == 1) {
                selectedEntity = selected[0];
            }
        }
        return selectedEntity;
    }

    /**
     * This method sets the EcadAction to be enabled if a Net is selected on the visible page
     *
     */
    protected void setEnabledByCurrentState() {
        VueBean performer = getPerformer();
        boolean newEnbState = false;
        if (!isInClbModeAndViewLocked() && performer.isEcadPage()) { // if we are on a visible page
            Vue2DEntity selectedEntity = getSelectedEntity();
            if (selectedEntity != null) {
                Vector others = getOtherPages(selectedEntity);
                // The action is only enabled when the net also occurs on some page other than the
                // current one.
                if (others.size() > 0) {
                    newEnbState = true;
                }
            }
        }
        setEnabled(newEnbState);
    }

    /**
     * Selects the given net on the page.
     *
     * @return a boolean indicating whether the selection was made
     */
    private boolean highlightNet(String netName) {
        boolean made = false;
        Vue2DController ctrl2D = getPerformer().getController().get2DController();
        if (ctrl2D != null) {
            Vue2DEntity netToSel = ctrl2D.getEntity("Net", netName);
            if (netToSel != null) {
                Vue2DEntity sels[] = new Vue2DEntity[1];
                sels[0] = netToSel;
                // The selection and the highlight are set separately and must both be updated to
                // stay in step.
                ctrl2D.getSelector().set(sels, null);
                ctrl2D.getHighlight().set(sels);
                made = true;
            }
        }
        return made;
    }

    /**
     * Clears the current selection.
     */
    private void clearSelection() {
        // Passing null to both clears all selection and highlighting before the new net is chosen.
        getPerformer().getController().get2DController().getSelector().set(null, null);
        getPerformer().getController().get2DController().getHighlight().set(null);
    }

    /**
     * Listener for VueModelEvents - reacts to model state changes.
     * <p/>
     * Refreshes the enabled state and selects a pending Net once it
     * can be found on the page.
     */
    public void onModelEvent(VueModelEvent evt) {
        switch (evt.getType()) {
            // Model events 3 and 9 are also the point where a pending net from a page change can
            // finally be found.
            case VueModelEvent.ONENTITYCHANGED:
            case VueModelEvent.ONSELECTIONCHANGED:
                setEnabledByCurrentState();
                if (pendingNetName != null) {
                    if (highlightNet(pendingNetName)) {
                        // selection successful so pending work is complete.
                        pendingNetName = null;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Listener for VueFileEvents - refreshes the enabled state.
     */
    public void onFileEvent(VueEvent evt) {
        switch (evt.getEvent()) {
            case VueEvent.ONACTIVEVIEW:
            case VueEvent.ONSETPAGE:
                setEnabledByCurrentState();
                break;
            default:
                break;
        }
    }
}
