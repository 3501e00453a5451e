package com.melsanor.ecadaction;

import com.melsanor.ecadaction.dialogs.AscendHierarchyDialog;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.util.Messages;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * <code>EcadActionFollowLink</code> navigates between schematic pages:
 * it ascends to a parent page or goes to the target page of the
 * selected entity.
 */
public class EcadActionFollowLink extends VueActionMultiMenu {

    /**
     * Menu keys for ascending and descending the hierarchy.
     */
    private static final String menuKeys[] = {
        "ECAD_ASCENDHIERARCHY", "ECAD_DESCENDHIERARCHY"
    };
    /**
     * Menu labels for ascending and descending.
     */
    private static final String menuLabels[] = {
        "Ascend", "Descend"
    };
    /**
     * static constant to represent ascending index.
     */
    private static final int ASCEND_INDEX = 0;
    /**
     * static constant to represent descending index.
     */
    private static final int DESCEND_INDEX = 1;

    /**
     * Creates a new <code>EcadActionFollowLink</code> instance.
     * Sets the item view and adds a listener for model and collaboration
     * events.
     */
    public EcadActionFollowLink() {
        super(null, null, menuKeys, menuLabels);
        setItemView((byte) 0, 1);
        setModelListener(true);
        setCollaborationEventListener(true);
    }

    /**
     * Responds to a choice of a menu item that was active at the time 
     * of choosing.
     * @param choice an <code>int</code> value: the active menu item 
     * that was chosen.
     */
    public void choiceAction(int choice) {
        switch (choice) {
            case ASCEND_INDEX:
                followParentLink();
                break;
            case DESCEND_INDEX:
                followTargetPage();
                break;
            default:
                break;
        }
    }

    /**
     * Following a parent link.
     */
    private void followParentLink() {
        Vue2DEntity entity = findPageEntity();
        if (entity != null) {
            // Parent pages are page numbers separated by carriage returns; a repeated number is
            // kept once.
            String strParentPages = (String) entity.getAttribute("Parent Pages");
            StringTokenizer st = new StringTokenizer(strParentPages, "\r");
            Vector vtPages = new Vector();
            while (st.hasMoreTokens()) {
                Integer value = null;
                try {
                    // A token that is not a number is logged and stored as null, and that null
                    // would then fail the unboxing below.
                    value = new Integer(st.nextToken());
                } catch (NumberFormatException e) {
                    Messages.error("Failed to parse the parent pages: ", e);
                }
                if (!vtPages.contains(value)) {
                    vtPages.addElement(value);
                }
            }
            int pages[] = new int[vtPages.size()];
            for (int i = 0; i < pages.length; i++) {
                pages[i] = ((Integer) vtPages.elementAt(i)).intValue();
            }
            // A single parent page is opened directly; several open a chooser, and with none
            // nothing happens.
            if (pages.length == 1) {
                clearSelection();
                getPerformer().setPage(pages[0]);
            } else if (pages.length > 1) {
                AscendHierarchyDialog dlg = new AscendHierarchyDialog(getFrame());
                dlg.setPages(pages);
                dlg.show();
                if (dlg.isConfirmed()) {
                    int page = dlg.getSelectedPage();
                    clearSelection();
                    getPerformer().setPage(page);
                }
            }
        }
    }

    /**
     * clear the current selected objects.
     */
    private void clearSelection() {
        // Selection and highlight are cleared before the page change so no entity stays selected
        // on the new page.
        getPerformer().getController().get2DController().getSelector().set(null, null);
        getPerformer().getController().get2DController().getHighlight().set(null);
    }

    /**
     *returns the page entity for this ECAD page file.
     * @return a <code>Vue2DEntity</code> representing page.
     */
    private Vue2DEntity findPageEntity() {
        // The first entity of type "Page" is used; null means the page has no parent link
        // information.
        FollowLinkEntityCollector collector = new FollowLinkEntityCollector(this);
        collector.addType("Page");
        getPerformer().getController().get2DController().enumEntities(collector);
        Vector vtEntities = collector.getEntities();
        Vue2DEntity entity = null;
        if (vtEntities != null && vtEntities.size() > 0) {
            entity = (Vue2DEntity) vtEntities.elementAt(0);
        }
        return entity;
    }

    /**
     * Follows the target page of the single selected entity.
     */
    private void followTargetPage() {
        Vue2DEntity selectedEntities[] = null;
        VueBean bean = getPerformer();
        if (bean.isEcadPage()) {
            selectedEntities = bean.getController().get2DController().getSelector().get();
        }
        if (selectedEntities != null && selectedEntities.length == 1) {
            Object attribute = selectedEntities[0].getAttribute("Target Page");
            // Only an Integer target page is followed; other types are ignored, though enablement
            // only checks for non-null.
            if (attribute != null && (attribute instanceof Integer)) {
                int pageId = ((Integer) attribute).intValue();
                clearSelection();
                bean.setPage(pageId);
            }
        }
    }

    /**
     * Acts on a model event of a specific type.
     * Enables or disables the items according to the current state.
     * @param event a <code>VueModelEvent</code> value: a model event of a
     * specific type.
     */
    public void onModelEvent(VueModelEvent event) {
        switch (event.getType()) {
            case VueModelEvent.ONENTITYCHANGED:
            case VueModelEvent.ONSELECTIONCHANGED:
                setEnabledByCurrentState();
                break;
        }
    }

    /**
     * Set the enable/disable state of the feature based on the current state.
     */
    protected void setEnabledByCurrentState() {
        // Outside an ECAD page or in a locked collaboration view the whole action is disabled.
        // Otherwise each item is set on its own: descend needs exactly one selected entity with a
        // target page, ascend needs a page entity.
        VueBean bean = getPerformer();
        if (isInClbModeAndViewLocked()
                || !bean.isEcadPage()) {
            setEnabled(false);
        } else {
            Vue2DEntity selectedEntities[] = null;

            selectedEntities = bean.getController().get2DController().getSelector().get();

            if (selectedEntities != null && selectedEntities.length == 1
                    && selectedEntities[0].getAttribute("Target Page") != null) {
                setEnabledChoice(DESCEND_INDEX, true);
            } else {
                setEnabledChoice(DESCEND_INDEX, false);
            }
            setEnabledChoice(ASCEND_INDEX, findPageEntity() != null);
        }
    }

    /**
     * Updates the enabled state of the items on file events.
     * @param event a <code>VueEvent</code> value: file event.
     */
    public void onFileEvent(VueEvent event) {
        switch (event.getEvent()) {
            case VueEvent.ONACTIVEVIEW:
            case VueEvent.ONSETPAGE:
                setEnabledByCurrentState();
                break;
        }
    }
}
