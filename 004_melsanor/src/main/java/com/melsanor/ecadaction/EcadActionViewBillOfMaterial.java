/*
 * Shows a bill of material for the current ECAD design in a dialog. choiceAction toggles: a click
 * while the dialog is showing closes it. Otherwise it may ask whether schematic pages are
 * combined, asks for attributes and template files, broadcasts them in an ONBILLOFMATERIAL model
 * event and opens BomDialog. onDialogClosing broadcasts the same event with null parameters, and a
 * follower in a locked collaboration session opens or closes its own dialog from the remote event.
 * Enabling depends on the page kind, the block and the collaboration state.
 */
package com.melsanor.ecadaction;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.RemoteModelEvent;
import com.melsanor.ecadaction.dialogs.BomDialog;
import com.melsanor.ecadaction.dialogs.SchematicPageChoiceDialog;
import com.melsanor.ecadaction.dialogs.BomOptionsDialog;
import com.melsanor.jvue2d.EDADesignInfo;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.Vue2DController;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;

import java.util.Enumeration;

public class EcadActionViewBillOfMaterial extends VueActionMultiMenu {

    /** Item keys of this action. */
    private static final String[] actionKeys = {
            "ECAD_BILL_OF_MATERIAL" //$NON-NLS-1$
    };
    /**
     * Last dialog opened, locally or from a remote event; kept so a later click or remote event
     * can close it.
     */
    private BomDialog bomDialog = null;

    /**
     * Creates the action.
     */
    public EcadActionViewBillOfMaterial() {

        super(null, null, actionKeys, null);
        setItemView((byte) 0, 3);

        // Listen to collaboration events
        setCollaborationEventListener(true);
        setViewListener(true);
    }

    public void choiceAction(int choice) {
        if (bomDialog != null && bomDialog.isShowing()) {
            bomDialog.close();
            closeBomDialog();
        } else {
            // get combined schematic page setting
            boolean combinedPages = true;
            PAN_CtlFileInfo info = getPerformer().getFileInfo();
            // The page choice is offered only for files with more than one page and the 0x80000
            // hint bit set, and only when the design holding the current page has several
            // schematic pages; in every other case pages count as combined.
            if (info.getPagesNumber() > 1 && (info.getHints() & 0x80000) != 0) {
                int currPage = getPerformer().getPage();
                EDADesignInfo design = getPerformer().getEDADesignInfo();
                EDADesignInfo.Design design1 = findDesignForPage(design, currPage);
                if (design1 != null && design1.getSchematicPages() != null && design1.getSchematicPages().length > 1) {
                    SchematicPageChoiceDialog combineSchematicDlg = new SchematicPageChoiceDialog(getFrame());
                    combineSchematicDlg.show();
                    if (combineSchematicDlg.getResult()) {
                        combinedPages = combineSchematicDlg.isCombinedPages();
                    } else {
                        // Cancelling the page choice aborts without showing the options dialog.
                        return;
                    }
                }
            }

            // ask for the bill of material options
            BomOptionsDialog dlg = new BomOptionsDialog(getFrame(), !combinedPages);
            dlg.show();
            if (dlg.getResult()) {
                String[] attrs = dlg.getSelectedAttributes();
                // Cancelled options or an empty attribute selection end the action with no event
                // and no dialog.
                if (attrs == null || attrs.length <= 0) {
                    return;
                }

                String[] tmplFiles = dlg.getTemplateFiles();
                // The order attributes, template files, combined flag must match the indexes read
                // in onCollaborationEvent.
                Object[] parameters = {
                        attrs, tmplFiles, new Boolean(combinedPages)
                };
                fireBomEvent(parameters);

                // show the bill of material
                bomDialog = new BomDialog(getFrame(), !combinedPages);
                addDialogListener(bomDialog);
                bomDialog.setAttributes(attrs);
                bomDialog.setTemplateFiles(tmplFiles);
                bomDialog.show();
            }
        }
    }

    protected void onDialogClosing() {
        // Unchecks the menu item and sends null parameters, which a follower reads as a request to
        // close its dialog.
        setChoice(0, false);
        fireBomEvent(null);
    }

    private void closeBomDialog() {
        if (bomDialog != null) {
            bomDialog.close();
        }
    }

    private void fireBomEvent(Object parameters) {
        VueModelEvent event = new VueModelEvent(VueModelEvent.ONBILLOFMATERIAL, this, null, parameters);
        getPerformer().getVueEventBroadcaster().notifyListeners(event);
    }

    public void onCollaborationEvent(CollaborationEvent event) {
        switch (event.getEvent()) {
        case CollaborationEvent.ONJOINSESSION:
        case CollaborationEvent.ONLEAVESESSION:
        case CollaborationEvent.ONGRANTCONTROL:
        case CollaborationEvent.ONLOCKUNLOCKVIEW:
            // Session changes recompute availability rather than simply disabling the action.
            setEnabledByCurrentState();
            break;
        case CollaborationEvent.ONREMOTEMODELEVENT: {
            if (isInClbModeAndViewLocked()) {
                RemoteModelEvent remoteEvent = (RemoteModelEvent) event.getParameter();
                if (remoteEvent.getEvent() == RemoteModelEvent.ONBILLOFMATERIAL) {
                    Object parameters = remoteEvent.getParameter();
                    // Null parameters mirror onDialogClosing; otherwise a new remote-flagged
                    // dialog is built from the three parameters.
                    if (parameters == null) { // close the bill of material dialog
                        if (bomDialog != null) {
                            bomDialog.close();
                        }
                    } else {
                        String[] attrs = (String[]) ((Object[]) parameters)[0];
                        String[] tmplFiles = (String[]) ((Object[]) parameters)[1];
                        Boolean combineSchematic = (Boolean) ((Object[]) parameters)[2];
                        // The dialog flag is the combined choice inverted, the same way as in
                        // choiceAction.
                        bomDialog = new BomDialog(getFrame(), !combineSchematic.booleanValue());
                        bomDialog.setAttributes(attrs);
                        bomDialog.setTemplateFiles(tmplFiles);
                        addDialogListener(bomDialog);
                        bomDialog.setRemote(true);
                        bomDialog.show();
                    }
                }
            }
            break;
        }
        default:
            break;
        }
    }

    public void onViewEvent(VueEvent event) {
        switch (event.getEvent()) {
        case VueEvent.ONVIEWCHANGED:
            setEnabledByCurrentState();
            break;
        default:
            break;
        }
    }

    protected void setEnabledByCurrentState() {

        if (isInClbModeAndViewLocked()) {
            setEnabled(false);
        } else {
            setEnabled(isBomAvailable());
        }
    }

    private boolean isBomAvailable() {
        if (!getPerformer().isEcadPage()) {
            return false;
        }

        VueBean bean = getPerformer();
        Vue2DController controller = bean.getController().get2DController();
        PAN_CtlFileInfo fileInfo = bean.getFileInfo();
        // Available on ECAD pages at block 0 when a "Component Instance" definition exists or the
        // file has more than one page with the 0x80000 hint bit set.
        return (controller.getEntityDefinition("Component Instance") != null || (fileInfo //$NON-NLS-1$
                .getPagesNumber() > 1 && (fileInfo.getHints() & 0x80000) != 0))
                && bean.getBlock() == 0;
    }

    private EDADesignInfo.Design findDesignForPage(EDADesignInfo info, int page) {
        Enumeration iter = info.getDesigns();
        EDADesignInfo.Design design1 = null;
        // Returns the first design whose PCB page, 3D PCB page or any schematic page equals page,
        // or null when none does; for example, page 3 matches a design whose schematic pages are
        // {2, 3}.
        while (iter.hasMoreElements() && design1 == null) {
            EDADesignInfo.Design design2 = (EDADesignInfo.Design) iter.nextElement();
            if (design2.getPCBPage() == page || design2.getPCB3DPage() == page) {
                design1 = design2;
            } else {
                int[] schmPages = design2.getSchematicPages();
                if (schmPages != null) {
                    for (int i = 0; i < schmPages.length; i++) {
                        if (schmPages[i] == page) {
                            design1 = design2;
                            break;
                        }
                    }
                }
            }
        }

        return design1;
    }
}
