/*
 * Non-modal dialog that cross-probes a selection between the schematic, PCB and 3D pages of an EDA
 * design and lists where the selected items occur. When the bean reports a selection through
 * handleModelEvent, buildOccurrenceTarget turns the selected entities into parallel type and
 * identifier arrays, and populateOccurrences resolves a target design and page kind.
 * collectOccurrences and addOccurrence then fill the shared occurrences vector. An
 * UpdateOccurrencesJob queued on the bean's root job group prunes that list and rebuilds the
 * occurrence combo box. Picking an entry queues a ShowOccurrenceJob, which changes page, selects
 * the matching entities and applies the configured zoom action. The updating flag mutes most
 * reactions, and zoomPending retries a failed 2D zoom on the next entity-change model event.
 */
package com.melsanor.ecadaction.dialogs;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.common.EcadConfiguration;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.ecadaction.EcadActionZoomSelected;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.job.Job;
import com.melsanor.jvue2d.EDADesignInfo;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DHighlight;
import com.melsanor.jvue2d.Vue2DSelector;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.util.Profile;
import com.melsanor.vuebean.Vue2DController;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vuebean.event.VueModelListener;
import com.melsanor.vueframe.VueFrame;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.Vector;

public class CrossProbeDialog extends VueBasicDialog implements VueModelListener {
    /**
     * Page kinds are distinct bits, so pageTypeMask can OR them into one value describing every
     * kind a design has; PAGE_NONE (0) means no kind.
     */
    private static final int PAGE_NONE = 0x00;
    private static final int PAGE_SCHEMATIC = 0x01;
    private static final int PAGE_PCB = 0x02;
    private static final int PAGE_PCB_3D = 0x04;
    /**
     * Page-number sentinel compared against getPCBPage/getPCB3DPage results and returned when no
     * page of a wanted kind exists; it is not a bit flag.
     */
    private static final int NO_PAGE = -1;
    /**
     * CR_SEPARATOR joins two parts inside one stored value: refdes and gate for component
     * instances, refdes and pin for pins. In labels it is replaced by GATE_SEPARATOR or
     * PIN_SEPARATOR, e.g. value "U1\rA" is labelled "U1-A".
     */
    private static final char CR_SEPARATOR = '\r';
    private static final char GATE_SEPARATOR = '-';
    private static final char PIN_SEPARATOR = '.';
    /**
     * Bundle keys for the page kind names; the localized results become the page type combo items
     * and are matched back to flags in selectedPageType.
     */
    private static final String SCHEMATIC_LABEL = "SCHEMATIC";
    private static final String PCB_LABEL = "PCB";
    private static final String PCB_3D_LABEL = "PCB_3DVIEW";
    private static final String ECAD_PROFILE_SECTION = "ECAD";
    /**
     * Profile key under the ECAD section that persists the automatic checkbox; refreshControls
     * reads it with a default of true.
     */
    private static final String AUTOMATIC_PAGETYPE_KEY = "CROSSPROBE_AUTOMATIC_PAGETYPE";
    private String schematicName;
    private String pcbName;
    private String pcb3DName;
    /**
     * Kept because the constructor passes an empty title to the superclass; buildDialog applies
     * this one.
     */
    private String title = "";

    /**
     * Frame property cleared in close() when the frame is in cross-probe mode.
     */
    public static final String CROSS_PROBE_LISTENER_NAME = "Cross Probe Listener";
    /**
     * Key passed with every selection set by this dialog and with the ONZOOMSELECTED event it
     * broadcasts.
     */
    public static final String LOCAL_SELECT_KEY = "local_select";

    private CComboBox pageTypeBox;
    private CCheckBox automaticCheckBox;
    private CComboBox occurrenceBox;
    private CButton backButton;
    private CButton forwardButton;
    /**
     * EntryInfo list kept index-aligned with occurrenceBox items, because dialogAction maps the
     * combo's selected index straight to an element here.
     */
    private Vector occurrences = new Vector();
    /**
     * While true, page type box events, clearOccurrences and handleModelEvent are ignored and
     * setUpdating makes the dialog's components non-editable.
     */
    private boolean updating = false;
    /**
     * Set when a 2D zoom could not compute extents; onModelEvent retries the zoom on the next
     * ONENTITYCHANGED event until a non-null range clears it.
     */
    private boolean zoomPending = false;

    /**
     * Registers as a model listener on the frame's broadcaster; close() is the only shown place
     * that removes it. The localized page kind names are fetched here, before any control exists.
     */
    public CrossProbeDialog(VueFrame frame, String title) {
        super(frame, "");
        this.title = title;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setModal(false);
        schematicName = getBundleString(SCHEMATIC_LABEL);
        pcbName = getBundleString(PCB_LABEL);
        pcb3DName = getBundleString(PCB_3D_LABEL);
        getFrame().getVueBroadcaster().addModelListener(this);
    }

    /**
     * Stacks the scope panel above the occurrences panel, both stretched horizontally in one
     * column.
     */
    protected void buildDialog() {
        setTitle(title);
        CPanel panel = GUIFactory.createPanel();
        panel.setLayout(new GridBagLayout());
        panel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 0, 0)));
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 0;
        c.anchor = GridBagConstraints.CENTER;
        panel.add((Component) buildScopePanel(), c);
        c.gridy = 1;
        panel.add((Component) buildOccurrencesPanel(), c);
        getContentPane().add((Component) panel);
        // Must run after both build calls, since refreshControls dereferences the controls those
        // calls assign to fields.
        refreshControls();
    }

    /**
     * Builds one row: the automatic checkbox on the left, then the type label and page type combo.
     * The dialog is registered as listener on both controls and dialogAction dispatches on the
     * event source.
     */
    private CPanel buildScopePanel() {
        CLabel label = createLabel("TYPE_");
        pageTypeBox = createComboBox();
        pageTypeBox.addActionListener(this);
        automaticCheckBox = createCheckBox("AUTOMATIC");
        automaticCheckBox.addActionListener(this);
        CPanel scopePanel = GUIFactory.createPanel(new GridBagLayout());
        scopePanel.setBorder(GUIFactory.createTitledBorder(getBundleString("SCOPE")));
        GridBagConstraints c = new GridBagConstraints();
        c.weightx = 1.0;
        c.insets.bottom = 5;
        c.insets.left = 5;
        c.insets.right = 5;
        c.anchor = GridBagConstraints.WEST;
        c.gridx = 0;
        scopePanel.add((Component) automaticCheckBox, c);
        c.anchor = GridBagConstraints.EAST;
        c.gridx = 1;
        scopePanel.add((Component) label, c);
        c.gridx = 2;
        scopePanel.add((Component) pageTypeBox, c);
        return scopePanel;
    }

    /**
     * Both combo boxes share this fixed 120 by 20 preferred size.
     */
    private CComboBox createComboBox() {
        CComboBox comboBox = GUIFactory.createComboBox();
        Dimension d = new Dimension(120, 20);
        comboBox.setPreferredSize(d);
        return comboBox;
    }

    /**
     * The occurrence combo spans both columns of row 0; the back and forward buttons sit on row 1
     * with EAST and WEST anchors so they meet in the middle.
     */
    private CPanel buildOccurrencesPanel() {
        occurrenceBox = createComboBox();
        occurrenceBox.addActionListener(this);
        backButton = createButton("BACK_SIGN");
        backButton.addActionListener(this);
        forwardButton = createButton("FORWARD_SIGN");
        forwardButton.addActionListener(this);
        CPanel occurrencesPanel = GUIFactory.createPanel(new GridBagLayout());
        occurrencesPanel.setBorder(GUIFactory.createTitledBorder(getBundleString("OCCURRENCES")));
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.insets.bottom = 5;
        c.insets.left = 5;
        c.insets.right = 5;
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 2;
        occurrencesPanel.add((Component) occurrenceBox, c);
        c.gridy = 1;
        c.gridx = 0;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;
        occurrencesPanel.add((Component) backButton, c);
        c.gridx = 1;
        c.anchor = GridBagConstraints.WEST;
        occurrencesPanel.add((Component) forwardButton, c);
        return occurrencesPanel;
    }

    /**
     * Restores the automatic flag from the profile, rebuilds the page type list, and then sets
     * which controls are enabled.
     */
    private void refreshControls() {
        VueBean bean = getBean();
        Profile profile = bean.getProfile();
        boolean automaticPageType = profile.getBoolean(ECAD_PROFILE_SECTION, AUTOMATIC_PAGETYPE_KEY, true);
        automaticCheckBox.setSelected(automaticPageType);
        refreshPageTypeBox();
        updateOccurrenceControls();
        // Re-applies the current updating value so the editable state of the freshly built
        // components matches it.
        setUpdating(updating);
        pageTypeBox.setEnabled(!automaticPageType);
        // With an empty list all three occurrence controls end disabled.
        if (occurrences.size() == 0) {
            occurrenceBox.setEnabled(false);
            backButton.setEnabled(false);
            forwardButton.setEnabled(false);
        }
    }

    /**
     * The combo is enabled with at least one occurrence, the stepping buttons only with two or
     * more; with exactly one, the box is enabled and both buttons are disabled. The page type box
     * is usable only when automatic mode is off.
     */
    private void updateOccurrenceControls() {
        int count = occurrences.size();
        occurrenceBox.setEnabled(count > 0);
        boolean b = (count > 1);
        backButton.setEnabled(b);
        forwardButton.setEnabled(b);
        pageTypeBox.setEnabled(!automaticCheckBox.isSelected());
    }

    /**
     * Lists only the page kinds the current page's design has, in schematic, PCB, 3D order, and
     * selects the kind of the current page. If no design owns the current page, the box is left
     * empty.
     */
    private void refreshPageTypeBox() {
        CComboBox comboBox = pageTypeBox;
        // The listener is detached while items change so removeAllItems, addItem and
        // setSelectedItem cannot reach dialogAction and queue a page change; it is re-attached at
        // the end.
        comboBox.removeActionListener(this);
        comboBox.removeAllItems();
        VueBean bean = getBean();
        int currentPage = bean.getPage();
        EDADesignInfo.Design currentDesign = findDesignForPage(bean.getEDADesignInfo(), currentPage);
        if (currentDesign != null) {
            int pageTypes = pageTypeMask(currentDesign);
            if ((pageTypes & PAGE_SCHEMATIC) != 0) {
                comboBox.addItem(schematicName);
            }
            if ((pageTypes & PAGE_PCB) != 0) {
                comboBox.addItem(pcbName);
            }
            if ((pageTypes & PAGE_PCB_3D) != 0) {
                comboBox.addItem(pcb3DName);
            }
            String name = null;
            int pageType = pageTypeOfPage(currentDesign, currentPage);
            switch (pageType) {
                case PAGE_SCHEMATIC:
                    name = schematicName;
                    break;
                case PAGE_PCB:
                    name = pcbName;
                    break;
                case PAGE_PCB_3D:
                    name = pcb3DName;
                    break;
                // PAGE_NONE or any other value leaves name null, so no item is explicitly
                // selected.
                default:
            }
            if (name != null) {
                comboBox.setSelectedItem(name);
            }
        }
        comboBox.addActionListener(this);
    }

    /**
     * The null check covers calls made before buildDialog has created the controls; the flag
     * itself is stored either way.
     */
    public void setUpdating(boolean updating) {
        this.updating = updating;
        if (automaticCheckBox != null) {
            super.setComponentsEditable(!updating);
        }
    }

    protected int getDialogType() {
        return 9;
    }

    protected CComponent[] getStateComponents() {
        return new CComponent[]{
            automaticCheckBox, pageTypeBox,
            occurrenceBox, forwardButton, backButton
        };
    }

    /**
     * Called after every handled dialog action and after each occurrence box rebuild.
     */
    private void refreshDialog() {
        broadcastDialogState(0);
    }

    /**
     * On a page change the page type list is rebuilt so its selection follows the new page, before
     * the superclass handles the event.
     */
    public void onFileEvent(VueEvent event) {
        if (event.getEvent() == VueEvent.ONSETPAGE) {
            refreshPageTypeBox();
        }
        super.onFileEvent(event);
    }

    /**
     * Dispatches on which control fired.
     */
    protected void dialogAction(ActionEvent event) {
        Object source = event.getSource();
        if (source == automaticCheckBox) {
            boolean b = automaticCheckBox.isSelected();
            VueBean bean = getBean();
            Profile profile = bean.getProfile();
            // Persisting the choice lets refreshControls restore it; manual page selection is
            // enabled only when automatic is off.
            profile.addBoolean(ECAD_PROFILE_SECTION, AUTOMATIC_PAGETYPE_KEY, b);
            pageTypeBox.setEnabled(!b);
        }else if (source == backButton) {
            // Back wraps around: with 3 occurrences, index 0 becomes -1 and then 2. With nothing
            // selected, -1 becomes -2 and also wraps to the last entry. Only the box selection
            // changes here; navigation lives in the occurrenceBox branch.
            int index = occurrenceBox.getSelectedIndex();
            index--;
            if (index < 0) {
                index = occurrences.size() - 1;
            }
            occurrenceBox.setSelectedIndex(index);
        } else if (source == forwardButton) {
            // Forward wraps around: with 3 occurrences, index 2 becomes 3 and then 0; with nothing
            // selected, -1 becomes 0.
            int index = occurrenceBox.getSelectedIndex();
            index++;
            if (index >= occurrences.size()) {
                index = 0;
            }
            occurrenceBox.setSelectedIndex(index);
        } else if (source == occurrenceBox) {
            // The selected index is -1 when nothing is chosen, so the range check guards
            // elementAt; delay true makes navigation run as a queued job.
            int index = occurrenceBox.getSelectedIndex();
            // Navigation runs for any selected occurrence, including when there is only one.
            if (index >= 0 && index < occurrences.size()) {
                EntryInfo entry = (EntryInfo)occurrences.elementAt(index);
                showOccurrence(entry, true);
            }
        } else if (source == pageTypeBox) {
            // Selection changes made while updating must not trigger page changes.
            if (updating) {
                return;
            }
            VueBean bean = getBean();
            EDADesignInfo design = bean.getEDADesignInfo();
            int pageNum = bean.getPage();
            EDADesignInfo.Design currentPageDesign = findDesignForPage(design, pageNum);
            int selectedPageType = selectedPageType();
            // A page change is queued only when the chosen kind differs from the current page's
            // kind. pageForType picks the target, and NO_PAGE queues nothing. The switch goes
            // through ChangePageJob on the root job group rather than calling setPage here.
            if (pageTypeOfPage(currentPageDesign, pageNum) != selectedPageType) {
                pageNum = pageForType(currentPageDesign, selectedPageType);
                if (pageNum != NO_PAGE) {
                    ChangePageJob changePage = new ChangePageJob(this, "change page in cross probe", bean, pageNum);
                    bean.getRootJobGroup().add(changePage);
                }
            }
        }
        // Reached for every source except the page type box while updating, which returns early.
        refreshDialog();
    }

    /**
     * Schematic maps to the design's first schematic page, e.g. {4, 7} gives 4. PCB and 3D return
     * the design's own page, which may itself be NO_PAGE. Any other value gives NO_PAGE.
     */
    private int pageForType(EDADesignInfo.Design currentPageDesign, int selectedPageType) {
        int pageNum = NO_PAGE;
        switch (selectedPageType) {
            case PAGE_SCHEMATIC:
                int[] pages = currentPageDesign.getSchematicPages();
                if (pages != null && pages.length > 0) {
                    pageNum = pages[0];
                }
            break;
            case PAGE_PCB:
                pageNum = currentPageDesign.getPCBPage();
            break;
            case PAGE_PCB_3D:
                pageNum = currentPageDesign.getPCB3DPage();
            break;
        }
        return pageNum;
    }

    /**
     * Ignored while updating; otherwise empties the list and rebuilds the combo so both stay
     * aligned.
     */
    public void clearOccurrences() {
        if (updating) {
            return;
        }
        occurrences.clear();
        refreshOccurrenceBox();
    }

    /**
     * Retries a 2D zoom that earlier found no extents, once the model reports an entity change.
     */
    public void onModelEvent(VueModelEvent event) {
        if (zoomPending && event.getType() == VueModelEvent.ONENTITYCHANGED) {
            zoomToSelectedEntities2D();
        }
    }

    /**
     * Cross-probe mode is turned off on the frame only if it is on, and the listener is removed
     * before the superclass closes the dialog.
     */
    public void close() {
        if (getFrame().isCrossProbe()) {
            getFrame().putProperty(CROSS_PROBE_LISTENER_NAME, null);
            getFrame().setCrossProbe(false);
        }
        getFrame().getVueBroadcaster().removeModelListener(this);
        super.close();
    }

    /**
     * Rebuilds the combo from occurrences in list order, keeping indexes aligned; each item is the
     * entry's detail text. The listener is detached meanwhile so adding items cannot start
     * navigation.
     */
    private void refreshOccurrenceBox() {
        CComboBox comboBox = occurrenceBox;
        comboBox.removeActionListener(this);
        comboBox.removeAllItems();
        Vector v = occurrences;
        for (int cnt = 0; cnt < v.size(); cnt++) {
            EntryInfo entry = (EntryInfo)v.elementAt(cnt);
            comboBox.addItem(entry.getDetail());
        }
        updateOccurrenceControls();
        comboBox.addActionListener(this);
        refreshDialog();
    }

    /**
     * Pruning can switch pages and load entity lists, so it runs as a job on the bean's root job
     * group rather than inside the model event handler.
     */
    private void scheduleOccurrenceUpdate() {
        VueBean bean = getBean();
        UpdateOccurrencesJob update = new UpdateOccurrencesJob(this, "update occurrences", bean);
        getBean().getRootJobGroup().add(update);
    }

    /**
     * Acts only when the first occurrence lies on a PCB or 3D page; schematic lists are kept
     * whole. Every entry is checked against that first entry's page kind.
     */
    private void pruneOccurrences() {
        if (occurrences.size() == 0) {
            return;
        }
        VueBean bean = getBean();
        EntryInfo info = (EntryInfo)occurrences.elementAt(0);
        EDADesignInfo.Design design = findDesignForPage(bean.getEDADesignInfo(), info.getNumber());
        int pageType = pageTypeOfPage(design, info.getNumber());
        if (pageType != PAGE_PCB && pageType != PAGE_PCB_3D) {
            return;
        }
        // Go to the page of the first occurrence, which is a pcb page, and
        // drop the occurrences that can't be found on that page.
        if (info.getNumber() != bean.getPage()) {
            bean.setPage(info.getNumber());
        }
        // Walks backwards so removeElementAt never shifts an entry that has not been visited yet.
        for (int i = occurrences.size() - 1; i >= 0; i--) {
            EntryInfo entry = (EntryInfo)occurrences.elementAt(i);
            Object[] entities = null;
            if (pageType == PAGE_PCB) {
                entities = findEntities2D(getBean(), new String[] {entry.getLabel()},
                                              new String[] {entry.getText()});
            } else {
                entities = findEntities3D(getBean(), new String[] {entry.getLabel()},
                                              new String[] {entry.getText()});
            }
            if (entities == null || entities.length == 0) {
                occurrences.removeElementAt(i);
            }
        }
    }

    /**
     * delay true queues a ShowOccurrenceJob; false navigates immediately. The only shown caller
     * passes true.
     */
    private void showOccurrence(EntryInfo entry, boolean delay) {
        if (delay) {
            ShowOccurrenceJob job = new ShowOccurrenceJob(this, "show occurrence", entry);
            getBean().getRootJobGroup().add(job);
        } else {
            navigateToOccurrence(entry);
        }
    }

    /**
     * Switches to the entry's page, selects by its label and value on a 2D ECAD page (with
     * highlight) or a 3D page, then applies the configured zoom. On a page that is neither,
     * nothing is selected but the zoom action still runs.
     */
    private void navigateToOccurrence(EntryInfo entry) {
        VueBean bean = getBean();
        if (bean.getPage() != entry.getNumber()) {
            bean.setPage(entry.getNumber());
        }
        String[] targetLabels = new String[] { entry.getLabel() };
        String[] targetValues = new String[] { entry.getText() };
        if (bean.isEcadPage()) {
            selectEntities2D(bean, targetLabels, targetValues, true);
        } else if (bean.is3dPage()) {
            selectEntities3D(bean, targetLabels, targetValues);
        }
        applyCrossProbeConfig();
    }

    /**
     * Reads the cross-probe action from an EcadConfiguration bound to the bean's profile on every
     * navigation, so profile changes take effect at once.
     */
    private void applyCrossProbeConfig() {
        Profile profile = getBean().getProfile();
        EcadConfiguration config = new EcadConfiguration();
        config.setProfile(profile);
        int crossProbeAction = config.getCrossProbeAction();
        performCrossProbeAction(crossProbeAction);
    }

    /**
     * Any action other than 1 or 2 does nothing. Case 1 chooses 2D when the page is an ECAD page
     * and 3D otherwise, while case 2 chooses 3D fit when the page is 3D and 2D fit otherwise.
     */
    private void performCrossProbeAction(int action) {
        VueBean bean = getBean();
        switch(action) {
            case 1 :
                // zoom to the selection
                if (bean.isEcadPage()) {
                    zoomToSelectedEntities2D();
                } else {
                    zoomToSelectedEntities3D();
                }
            break;
            case 2:
                // zoom to fit
                if (bean.is3dPage()) {
                    bean.getController().get3DController().zoomFit();
                } else {
                    bean.getController().zoomFit(true, true);
                }
            break;
        }
    }

    /**
     * A null selection returns without touching zoomPending. A non-null range with min.x greater
     * than max.x counts as invisible and shows an error. A null range leaves zoomPending true so
     * onModelEvent retries later.
     */
    private void zoomToSelectedEntities2D() {
        VueBean bean = getBean();
        Vue2DEntity[] entities = bean.getController().get2DController().getSelector().get();
        if (entities == null) {
            return;
        }
        PAN_CtlRange range = EcadActionZoomSelected.computeZoomExtents(bean, entities);
        if (range != null) {
            if (range.min.x <= range.max.x) { // Entities are shown in the view extent
                bean.setViewExtents(range);
                // Broadcasts the zoom with the selected entities and the local select key so
                // listeners can tell this dialog's zooms apart.
                VueModelEvent vme = new VueModelEvent(VueModelEvent.ONZOOMSELECTED, null, entities, LOCAL_SELECT_KEY);
                bean.getVueEventBroadcaster().notifyListeners(vme);
            } else {
                showMessage("ERROR_ENTITYINVISIBLE");
            }
        }
        zoomPending = (range == null);
    }

    /**
     * Zooms the 3D view to whatever the 3D selector currently holds.
     */
    private void zoomToSelectedEntities3D() {
        VueBean bean = getBean();
        VueEntity[] entities = bean.getController().get3DController().getSelector().get();
        bean.getController().get3DController().zoomToEntities(entities);
    }

    /**
     * Only in automatic mode: moves to the alternate page kind of the resolved design. For
     * example, on a PCB page of a design that also has schematics, findAlternatePageType gives
     * schematic and pageForType gives the first schematic page. With no alternate kind it stays on
     * the current kind, and setPage runs only if the page number differs.
     */
    public void syncPageToDesign(VueBean bean) {
        if (automaticCheckBox.isSelected()) {
            EDADesignInfo design = bean.getEDADesignInfo();
            int pageNum = bean.getPage();
            EDADesignInfo.Design currrentPageDesign = findDesignForPage(design, pageNum);
            int pageType = pageTypeOfPage(currrentPageDesign, pageNum);
            String newName = resolveDesignName(currrentPageDesign.getName());
            pageType = findAlternatePageType(newName, pageType);
            EDADesignInfo.Design newDesign = findDesignByName(newName);
            if (pageType == 0) {
                pageType = pageTypeOfPage(currrentPageDesign, pageNum);
            }
            pageNum = pageForType(newDesign, pageType);
            if (getBean().getPage() != pageNum) {
                getBean().setPage(pageNum);
            }
        }
    }

    /**
     * Ignored while updating, and also when the active bean is in a collaboration session as a
     * non-controller with the view locked.
     */
    public void handleModelEvent(VueBean bean, VueModelEvent event) {
        if (updating) {
            return;
        }
        CollaborationBean collaborationBean = getFrame().getActiveBean().getCollaborationBean();
        if (collaborationBean != null && collaborationBean.isInSession()
                                      && !collaborationBean.isController()
                                      && collaborationBean.isViewLocked()) {
            return;
        }
        // Type 9 rebuilds the occurrence list and queues its pruning; type 12 zooms to the current
        // selection. Other types are ignored.
        switch (event.getType()) {
            case 9:
                RuleDescriptor rule = buildOccurrenceTarget(bean, event);
                populateOccurrences(rule);
                scheduleOccurrenceUpdate();
            break;
            case 12:
                performCrossProbeAction(1);
            break;
        }
    }

    /**
     * Converts the event target into parallel arrays of entity types and identifiers for the
     * current page's design and page kind. An empty or null target gives a descriptor with null
     * arrays. A target that is neither a 2D nor a 3D entity array gives null.
     */
    private RuleDescriptor buildOccurrenceTarget(VueBean bean, VueModelEvent event) {
        EDADesignInfo design = bean.getEDADesignInfo();
        int pageNum = bean.getPage();
        EDADesignInfo.Design currentPageDesign = findDesignForPage(design, pageNum);
        String designName = currentPageDesign.getName();
        int pageType = pageTypeOfPage(currentPageDesign, pageNum);
        Object[] entities = (Object[])event.getTarget();
        String[] types = null;
        String[] defaults = null;
        if (entities == null || entities.length <= 0) {
            return new RuleDescriptor(this, designName, pageType, types, defaults);
        }
        types = new String[entities.length];
        defaults = new String[entities.length];
        if (entities instanceof Vue2DEntity[]) {
            Vue2DEntity[] e = (Vue2DEntity[])entities;
            for (int cnt = 0; cnt < e.length; cnt++) {
                types[cnt] = normalizedEntityType(e[cnt]);
                defaults[cnt] = entityIdentifier(e[cnt]);
            }
        } else if (entities instanceof VueEntity[]) {
            // 3D entities are always treated as component instances, identified by their effective
            // name attribute.
            VueEntity[] e = (VueEntity[])entities;
            for (int cnt = 0; cnt < e.length; cnt++) {
                types[cnt] = "Component Instance";
                String name = (String)e[cnt].getEntityAttributes()
                                            .getEffectiveAttribute(VueEntityAttributes.ATTRIB_NAME);
                defaults[cnt] = name;
            }
        } else {
            return null;
        }
        return new RuleDescriptor(this, designName, pageType, types, defaults);
    }

    /**
     * In automatic mode it tries the given name, then the current page's design, then the first
     * design in the info. In manual mode it always uses the current page's design, whatever name
     * is passed. It returns null when no design is found.
     */
    private String resolveDesignName(String defaultName) {
        EDADesignInfo.Design design = null;
        if (automaticCheckBox.isSelected()) {
            design = findDesignByName(defaultName);
            if (design == null) {
                EDADesignInfo info = getBean().getEDADesignInfo();
                design = findDesignForPage(info, getBean().getPage());
                if (design == null) {
                    Enumeration e = info.getDesigns();
                    if (e.hasMoreElements()) {
                        design = (EDADesignInfo.Design)e.nextElement();
                    }
                }
            }
        } else {
            design = findDesignForPage(getBean().getEDADesignInfo(), getBean().getPage());
        }
        return design != null ? design.getName() : null;
    }

    /**
     * In automatic mode the page kind is the alternate of the rule's page kind within the alias
     * design. For example, a selection on a schematic page of a design with a PCB gives PCB; with
     * no alternate it falls back to the current page's kind. In manual mode the combo selection
     * decides.
     */
    private int resolvePageType(RuleDescriptor rule) {
        int pageType = 0;
        if (automaticCheckBox.isSelected()) {
            pageType = findAlternatePageType(rule.getAlias(), rule.getCount());
            if (pageType == 0) {
                VueBean bean = getBean();
                int pageNum = bean.getPage();
                pageType = pageTypeOfPage(findDesignForPage(bean.getEDADesignInfo(), pageNum), pageNum);
            }
        } else {
            pageType = selectedPageType();
        }
        return pageType;
    }

    /**
     * Matches the selected item against the localized names; anything else, including no
     * selection, counts as PCB 3D.
     */
    private int selectedPageType() {
        Object o = pageTypeBox.getCSelectedItem();
        if (schematicName.equals(o)) {
            return PAGE_SCHEMATIC;
        } else if (pcbName.equals(o)) {
            return PAGE_PCB;
        }
        return PAGE_PCB_3D;
    }

    /**
     * Picks another kind the design has, in a fixed preference: from schematic, PCB then 3D; from
     * PCB, schematic then 3D; from 3D, PCB then schematic. For example, mask 0x05 (schematic and
     * 3D) with PCB gives schematic. It returns 0 when nothing fits or the kind is unknown.
     */
    private int findAlternatePageType(String alias, int pageType) {
        int pageTypeTwo = 0;
        int pageTypes = pageTypesOf(alias);
        switch (pageType) {
            case PAGE_SCHEMATIC:
                if ((pageTypes & PAGE_PCB) != 0) {
                    pageTypeTwo = PAGE_PCB;
                } else if ((pageTypes & PAGE_PCB_3D) != 0) {
                    pageTypeTwo = PAGE_PCB_3D;
                }
            break;
            case PAGE_PCB:
                if ((pageTypes & PAGE_SCHEMATIC) != 0) {
                    pageTypeTwo = PAGE_SCHEMATIC;
                } else if ((pageTypes & PAGE_PCB_3D) != 0) {
                    pageTypeTwo = PAGE_PCB_3D;
                }
            break;
            case PAGE_PCB_3D:
                if ((pageTypes & PAGE_PCB) != 0) {
                    pageTypeTwo = PAGE_PCB;
                } else if ((pageTypes & PAGE_SCHEMATIC) != 0) {
                    pageTypeTwo = PAGE_SCHEMATIC;
                }
            break;
        }
        return pageTypeTwo;
    }

    /**
     * Adds entries for one attribute/value pair. On schematic pages each kind is looked up in the
     * design's netlist data. On PCB or 3D pages a single entry goes on the design's PCB or 3D
     * page.
     */
    private void collectOccurrences(String designName, int pageType, String attribute, String value) {
        String label;
        switch (pageType) {
            case PAGE_SCHEMATIC:
                if (attribute.equals("Net")) {
                    // A net yields one entry per page it appears on, labelled "page: net".
                    int[] pages = findNetPages(designName, value);
                    for (int cnt = 0; pages != null && cnt < pages.length; cnt++) {
                        label = pageNameOf(getBean().getEDADesignInfo(), pages[cnt]) + ": " + value;
                        EntryInfo entry = new EntryInfo(this, pages[cnt], attribute, value, label);
                        occurrences.addElement(entry);
                    }
                }
                else if (attribute.equals("Component Instance")) {
                    String refDesName = value;
                    String gateName = null;
                    // Index must be above 0, so a value starting with the separator is not split
                    // and is looked up whole as a refdes.
                    int index = refDesName.indexOf(CR_SEPARATOR);
                    if (index > 0) {
                        refDesName = value.substring(0, index);
                        gateName = value.substring(index + 1, value.length());
                    }
                    EDADesignInfo.RefDes refDes = findRefDes(designName, refDesName);
                    if (refDes != null) {
                        Enumeration e = refDes.getGates();
                        while (e.hasMoreElements()) {
                            EDADesignInfo.Gate gate = (EDADesignInfo.Gate)e.nextElement();
                            String gateLabelName = gate.getName();
                            // Gates are filtered only when both the requested gate and the gate's
                            // own name are non-empty; unnamed gates always produce an entry.
                            if (gateName != null && gateLabelName != null  && !gateLabelName.equals("")) {
                                if (!gateName.equals(gateLabelName)) {  // skip gates other than the requested one
                                    continue;
                                }
                            }
                            int page = gate.getPage();
                            if (gateLabelName == null) {
                                gateLabelName = "";
                            }
                            label = pageNameOf(getBean().getEDADesignInfo(), page) + ": " + refDesName;
                            if (!gateLabelName.equals("")) {
                                label += GATE_SEPARATOR + gateLabelName;
                            }
                            // The stored value joins refdes and gate with the separator again,
                            // e.g. "U1\rA", while the label shows "page: U1-A".
                            String tempValue = refDesName;
                            if (!gateLabelName.equals("")) {
                                tempValue += CR_SEPARATOR + gateLabelName;
                            }
                            EntryInfo entry = new EntryInfo(this, page, attribute, tempValue, label);
                            occurrences.addElement(entry);
                        }
                    }
                }
                else if (attribute.equals("Pin")) {
                    // A pin value must be "refdes\rpin" with a non-empty refdes, otherwise no
                    // entry is added.
                    int index = value.indexOf(CR_SEPARATOR);
                    if (index > 0) {
                        String refDesName = value.substring(0, index);
                        String pinName = value.substring(index + 1, value.length());
                        EDADesignInfo.RefDes refDes = findRefDes(designName, refDesName);
                        if (refDes != null) {
                            int page = findGatePage(refDes, pinName);
                            // page > 0 excludes the NO_PAGE result of findGatePage as well as page
                            // 0.
                            if (page > 0) {
                                label = pageNameOf(getBean().getEDADesignInfo(), page) + ": " + refDesName +
                                                                                     PIN_SEPARATOR + pinName;
                                EntryInfo entry = new EntryInfo(this, page, attribute, value, label);
                                occurrences.addElement(entry);
                            }
                        }
                    }
                }
            break;
            case PAGE_PCB:
                addOccurrence(attribute, value, pcbPageOf(designName));
            break;
            case PAGE_PCB_3D:
                addOccurrence(attribute, value, pcb3DPageOf(designName));
            break;
        }
    }

    /**
     * Skipped when the design has no page of that kind.
     */
    private void addOccurrence(String attribute, String value, int page) {
        if (page != NO_PAGE) {
            String label = pageNameOf(getBean().getEDADesignInfo(), page) + ": ";
            // For components the gate part is stripped from the stored value as well as the label,
            // so PCB and 3D entries match on refdes alone, e.g. "U1\rA" becomes "U1".
            if (attribute.equals("Component Instance")) {
                int index = value.indexOf(CR_SEPARATOR);
                if (index > 0) {
                    value = value.substring(0, index);
                }
                label += value;
            } else if (attribute.equals("Pin")) {
                // Pins keep the separator in the stored value and show "U1.3" only in the label;
                // other attributes get only the page name prefix in their label.
                label += value.replace(CR_SEPARATOR, PIN_SEPARATOR);
            } else if (attribute.equals("Net")) {
                label += value;
            }
            EntryInfo entry = new EntryInfo(this, page, attribute, value, label);
            occurrences.addElement(entry);
        }
    }

    /**
     * The alias is set before resolvePageType because that method reads rule.getAlias(). The list
     * is cleared before refilling, and pairs with a null value are skipped.
     */
    private void populateOccurrences(RuleDescriptor rule) {
        rule.setAlias(resolveDesignName(rule.getName()));
        int pageType = resolvePageType(rule);
        String designName = rule.getAlias();
        occurrences.clear();
        String[] attributes = rule.getOptions();
        String[] values = rule.getDefaults();
        // attributes and values are built with the same length in buildOccurrenceTarget, so values
        // is indexed by the attributes loop.
        for (int cnt = 0; attributes != null && cnt < attributes.length; cnt++) {
            if (values[cnt] != null) {
                collectOccurrences(designName, pageType, attributes[cnt], values[cnt]);
            }
        }
    }

    /**
     * The 3D selector receives null when no entity matched.
     */
    private void selectEntities3D(VueBean bean, String[] targetLabels, String[] targetValues) {
        VueEntity[] entities = findEntities3D(bean, targetLabels, targetValues);
        bean.getController().get3DController().getSelector().set(entities, LOCAL_SELECT_KEY);
    }

    /**
     * Only "Component Instance" labels are searched; other labels are skipped. It returns null
     * rather than an empty array when nothing matches.
     */
    private VueEntity[] findEntities3D(VueBean bean, String[] targetLabels, String[] targetValues) {
        VueEntity[] entities = null;
        if (targetLabels != null && targetValues != null) {
            Vector v = new Vector();
            VueEntity rootEntity = bean.getController().get3DController().getVueEntity();
            for(int cnt = 0; cnt < targetValues.length; cnt++) {
                if ("Component Instance".equals(targetLabels[cnt])) {
                    VueEntity entity = findEntityByName(rootEntity, targetValues[cnt]);
                    if (entity != null) {
                        v.addElement(entity);
                    }
                }
            }
            if (v.size() > 0) {
                entities = new VueEntity[v.size()];
                v.copyInto(entities);
            }
        }
        return entities;
    }

    /**
     * Pre-order depth-first search from the given entity; the first entity whose effective name
     * equals the target wins.
     */
    private VueEntity findEntityByName(VueEntity entity, String name) {
        if (name.equals(entity.getEntityAttributes().getEffectiveAttribute(VueEntityAttributes.ATTRIB_NAME))) {
            return entity;
        }
        if (entity.getChildCount() > 0) {
            VueEntity[] children = entity.getChildren();
            VueEntity rval = null;
            for(int cnt = 0; cnt < entity.getChildCount(); cnt++) {
                rval = findEntityByName(children[cnt], name);
                if (rval != null) {
                    return rval;
                }
            }
        }
        return null;
    }

    /**
     * With empty, null or different-length arrays, entities stays null and null is passed to both
     * selector and highlight. With checkExistence false and no match it returns false and leaves
     * the selection untouched; with true the selection is set even to null.
     */
    private boolean selectEntities2D(VueBean bean, String[] targetLabels, String[] targetValues,
                                                                          boolean checkExistence) {
        Vue2DController controller = bean.getController().get2DController();
        Vue2DSelector selector = controller.getSelector();
        Vue2DHighlight highlight = controller.getHighlight();
        //Check that everything passed in is valid
        Vue2DEntity[] entities = null;
        if (targetLabels != null && targetLabels.length != 0 &&
                targetValues != null && targetValues.length != 0 &&
                    targetLabels.length == targetValues.length) {
            entities = findEntities2D(bean, targetLabels, targetValues);
            if (entities == null && !checkExistence) {
                return false;
            }
        }
        selector.set(entities, LOCAL_SELECT_KEY);
        highlight.set(entities);
        return true;
    }

    /**
     * Matches for every label/value pair collect into one vector. It returns null, not an empty
     * array, when nothing matched, and targetValues must be at least as long as targetLabels.
     */
    private Vue2DEntity[] findEntities2D(VueBean bean, String[] targetLabels, String[] targetValues) {
        int length = targetLabels.length;
        Vector matched = new Vector(length);
        for (int cnt = 0; cnt < length; cnt++) {
            collectEntities2D(bean, targetLabels[cnt], targetValues[cnt], matched);
        }
        if (matched.size() == 0) {
            return null;
        }
        Vue2DEntity[] entities = new Vue2DEntity[matched.size()];
        matched.copyInto(entities);
        return entities;
    }

    /**
     * Maps an entity kind to the 2D attribute that holds its identifier, the same keys
     * entityIdentifier reads; any other kind gives null.
     */
    private String attributeKeyForType(String type) {
        if ("Component Instance".equals(type)) {
            return "RefDes";
        }
        if ("Net".equals(type)) {
            return "Name";
        }
        if ("Pin".equals(type)) {
            return "CrossProbeName";
        }
        return null;
    }

    /**
     * Any other 2D type is reported as "Net", matching entityIdentifier's fallback to the entity's
     * "Net" attribute.
     */
    private String normalizedEntityType(Vue2DEntity entity) {
        String type = entity.getType();
        if ("Component Instance".equals(type) || "Net".equals(type) || "Pin".equals(type)) {
            return type;
        }
        return "Net";
    }

    /**
     * A component gives its RefDes plus the separator and gate number when the gate is non-empty,
     * e.g. "U1" and "A" give "U1\rA". A null RefDes gives null. Net and pin use their name
     * attributes; any other type gives its "Net" attribute or null.
     */
    String entityIdentifier(Vue2DEntity entity) {
        String type = entity.getType();
        if ("Component Instance".equals(type)) {
            String name = (String)entity.getAttribute("RefDes");
            if (name != null) {
                String gateName = (String)entity.getAttribute("Gate Number");
                if (gateName != null && !gateName.equals("")) {
                    name += CR_SEPARATOR + gateName;
                }
            }
            return name;
        }
        if ("Net".equals(type)) {
            return (String)entity.getAttribute("Name");
        }
        if ("Pin".equals(type)) {
            return (String)entity.getAttribute("CrossProbeName");
        }
        Object o = entity.getAttribute("Net");
        if (o != null) {
            return (String)o;
        }
        return null;
    }

    /**
     * A null value is skipped. The entity list for the label is force-loaded before enumeration,
     * and the collector appends its matches to the shared vector.
     */
    private void collectEntities2D(VueBean bean, String targetLabel, String targetValue, Vector entities) {
        if (targetValue == null) {
            return;
        }
        EntityCollector collector;
        bean.getController().get2DController().forceEntityListLoad(new String[] {targetLabel});
        collector = new EntityCollector(this, targetLabel, targetValue, entities);
        bean.getController().get2DController().enumEntities(collector);
    }

    /**
     * Uses the first net whose name equals netName exactly and returns its pages, or null when
     * there is none.
     */
    private int[] findNetPages(String designName, String netName) {
        EDADesignInfo.Design design = findDesignByName(designName);
        EDADesignInfo.Net net = null;
        for (Enumeration e = design.getNets(); net == null && e.hasMoreElements(); ) {
            EDADesignInfo.Net n = (EDADesignInfo.Net)e.nextElement();
            if (n.getName().equals(netName)) {
                net = n;
            }
        }
        return net != null ? net.getPages() : null;
    }

    /**
     * Returns the page of the first gate whose pin list contains pinName, or NO_PAGE when no gate
     * has it.
     */
    private int findGatePage(EDADesignInfo.RefDes refDes, String pinName) {
        int gatePage = NO_PAGE;
        for (Enumeration e = refDes.getGates(); e.hasMoreElements(); ) {
            EDADesignInfo.Gate gate = (EDADesignInfo.Gate)e.nextElement();
            String[] pins = gate.getPins();
            boolean foundPin = false;
            for (int cnt = 0; cnt < pins.length; cnt++) {
                if (pins[cnt].equals(pinName)) {
                    foundPin = true;
                    break;
                }
            }
            if (foundPin) {
                gatePage = gate.getPage();
                break;
            }
        }
        return gatePage;
    }

    /**
     * Returns the first refdes whose name equals refDesName exactly, or null.
     */
    private EDADesignInfo.RefDes findRefDes(String designName, String refDesName) {
        EDADesignInfo.Design design = findDesignByName(designName);
        EDADesignInfo.RefDes refDes = null;
        for(Enumeration e = design.getRefDeses(); refDes == null && e.hasMoreElements(); ) {
            EDADesignInfo.RefDes rd = (EDADesignInfo.RefDes)e.nextElement();
            if (rd.getName().equals(refDesName)) {
                refDes = rd;
            }
        }
        return refDes;
    }

    /**
     * NO_PAGE when no design has that name, otherwise the design's PCB page as stored.
     */
    private int pcbPageOf(String designName) {
        EDADesignInfo.Design design = findDesignByName(designName);
        int page = NO_PAGE;
        if (design != null) {
            page = design.getPCBPage();
        }
        return page;
    }

    /**
     * NO_PAGE when no design has that name, otherwise the design's 3D page as stored.
     */
    private int pcb3DPageOf(String designName) {
        EDADesignInfo.Design design = findDesignByName(designName);
        int page = NO_PAGE;
        if (design != null) {
            page = design.getPCB3DPage();
        }
        return page;
    }

    private String pageNameOf(EDADesignInfo info, int page) {
        return info.getPageName(page);
    }

    /**
     * PAGE_NONE for an unknown design, which makes findAlternatePageType return 0.
     */
    private int pageTypesOf(String designName) {
        EDADesignInfo.Design design = findDesignByName(designName);
        if (design == null) {
            return PAGE_NONE;
        }
        return pageTypeMask(design);
    }

    /**
     * A kind is present when its page is not NO_PAGE, or, for schematics, when the page array is
     * non-empty. For example, PCB page 5, 3D page NO_PAGE and schematic pages {1, 2} give 0x02 |
     * 0x01 = 0x03.
     */
    private int pageTypeMask(EDADesignInfo.Design design) {
        int pageTypes = PAGE_NONE;
        if (design.getPCBPage() != NO_PAGE) {
            pageTypes |= PAGE_PCB;
        }
        if (design.getPCB3DPage() != NO_PAGE) {
            pageTypes |= PAGE_PCB_3D;
        }
        int[] pages = design.getSchematicPages();
        if (pages != null && pages.length != 0) {
            pageTypes |= PAGE_SCHEMATIC;
        }
        return pageTypes;
    }

    /**
     * The PCB page is checked first, then the 3D page, then the schematic pages; a page the design
     * does not own gives PAGE_NONE.
     */
    private int pageTypeOfPage(EDADesignInfo.Design design, int pageNum) {
        int type = PAGE_NONE;
        if (design.getPCBPage() == pageNum) {
            type = PAGE_PCB;
        } else if (design.getPCB3DPage() == pageNum) {
            type = PAGE_PCB_3D;
        } else {
            int[] schematicPages = design.getSchematicPages();
            for (int cnt = 0; schematicPages != null && cnt < schematicPages.length; cnt++) {
                if (schematicPages[cnt] == pageNum) {
                    return PAGE_SCHEMATIC;
                }
            }
        }
        return type;
    }

    /**
     * Returns the first design whose name equals designName, or null.
     */
    private EDADesignInfo.Design findDesignByName(String designName) {
        VueBean bean = getBean();
        EDADesignInfo info = bean.getEDADesignInfo();
        return findDesign(info, designName);
    }

    private EDADesignInfo.Design findDesign(EDADesignInfo info, String name) {
        Enumeration e = info.getDesigns();
        EDADesignInfo.Design design = null;
        while (e.hasMoreElements() && design == null) {
            EDADesignInfo.Design d = (EDADesignInfo.Design)e.nextElement();
            if (d.getName().equals(name)) {
                design = d;
            }
        }
        return design;
    }

    /**
     * Returns the first design owning the page as its PCB, 3D or schematic page, or null. The
     * continue ends the search because the loop condition requires design to be null.
     */
    private EDADesignInfo.Design findDesignForPage(EDADesignInfo info, int page) {
        Enumeration e = info.getDesigns();
        EDADesignInfo.Design design = null;
        while (e.hasMoreElements() && design == null) {
            EDADesignInfo.Design d = (EDADesignInfo.Design)e.nextElement();
            if (d.getPCBPage() == page || d.getPCB3DPage() == page) {
                design = d;
                continue;
            }
            int[] schematicPages = d.getSchematicPages();
            if (schematicPages != null) {
                for (int cnt = 0; cnt < schematicPages.length; cnt++) {
                    if (schematicPages[cnt] == page) {
                        design = d;
                        break;
                    }
                }
            }
        }
        return design;
    }

    /**
     * Job that moves the bean to another page of the design.
     */
    static class ChangePageJob extends Job {
        private final CrossProbeDialog owner;
        private final VueBean bean;
        private final int page;

        ChangePageJob(CrossProbeDialog owner, String name, VueBean bean, int page) {
            super(name);
            this.owner = owner;
            this.bean = bean;
            this.page = page;
        }

        /**
         * Runs when the root job group executes the job, outside dialogAction.
         */
        public void doWork() {
            bean.setPage(page);
        }
    }

    /**
     * Job that drops the occurrences that are not on the pcb page of the first one, then shows
     * the remaining ones in the occurrence box.
     */
    static class UpdateOccurrencesJob extends Job {
        private final CrossProbeDialog owner;
        private final VueBean bean;

        UpdateOccurrencesJob(CrossProbeDialog owner, String name, VueBean bean) {
            super(name);
            this.owner = owner;
            this.bean = bean;
        }

        /**
         * Pruning runs inside the job; the combo rebuild goes through the GUI utilities'
         * invokeLater, so it happens after pruning has finished.
         */
        public void doWork() {
            owner.pruneOccurrences();
            GUIFactory.getUtilities().invokeLater(new Runnable() {
                public void run() {
                    owner.refreshOccurrenceBox();
                }
            });
        }
    }

    /**
     * Job that goes to one occurrence: its page, selection and zoom.
     */
    static class ShowOccurrenceJob extends Job {
        private final CrossProbeDialog owner;
        private final EntryInfo entry;

        ShowOccurrenceJob(CrossProbeDialog owner, String name, EntryInfo entry) {
            super(name);
            this.owner = owner;
            this.entry = entry;
        }

        /**
         * Delegates to the dialog, so the page change, selection and zoom happen in the job rather
         * than in the combo's action handler.
         */
        public void doWork() {
            owner.navigateToOccurrence(entry);
        }
    }
}
