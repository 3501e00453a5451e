package com.melsanor.mrkaction;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.common.MrkFilterProperties;
import com.melsanor.core.RemoteMarkupEvent;
import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.MarkupEntityImpl;
import com.melsanor.markupbean.MarkupLayer;
import com.melsanor.markupbean.event.MarkupBroadcaster;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.mrkaction.dialogs.FilterEntitiesDialog;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;

import java.util.HashSet;
import java.util.Set;

/**
 * "Filter" menu command that allows users to selectively hide markup
 * entities according to author, entity type, modification date, page and
 * layer.
 */
public class MrkActionFilter extends MrkActionMultiMenu {

    /** Filter Menu Title Key. */
    private static final String MENU_TITLE_KEY = "IDS_FILTER_MENU";

    /** Filter Menu Name Key. */
    private static final String FILTER_NAME_KEY = "IDS_FILTER";

    /** Filter types. */
    private static final String[] FILTER_TYPE_PREFIXES = {
        "BY_AUTHOR_",
        "BY_ENTITY_TYPE_",
        "BY_LAST_MODIFIED_DATE_",
        "BY_PAGE_",
        "BY_LAYER_",
        "SHOW_ALL"
    };

    /** Filter labels. */
    private static final String[] FILTER_TYPE_LABELS = {
        "Author",
        "Entity",
        "ModifiedDate",
        "Page",
        "Layer",
        "ShowAll"
    };

    /** Filter Choice Index. */
    private static final int CHOICE_AUTHOR = 0;
    /** Filter Choice Index. */
    private static final int CHOICE_ENTITY = 1;
    /** Filter Choice Index. */
    private static final int CHOICE_MODIFIED_DATE = 2;
    /** Filter Choice Index. */
    private static final int CHOICE_PAGE = 3;
    /** Filter Choice Index. */
    private static final int CHOICE_LAYER = 4;
    /** Filter Choice Index. */
    private static final int CHOICE_SHOW_ALL = 5;

    /** Resource keys for the filter dialog tabs. */
    private static final String[] MARKUP_RESOURCE_KEYS = {
        "MARKUP_AUTHOR",
        "MARKUP_ENTITY",
        "MARKUP_MODIFICATION_TIME",
        "MARKUP_PAGE",
        "MARKUP_FILTER_LAYER_PAGE"
    };

    /** AUTHORS TO HIDE KEY - properties object. */
    public static final String AUTHORS_TO_HIDE_KEY = "HIDE_AUTHORS";
    /** ENTITY TYPES TO HIDE KEY - properties object. */
    public static final String ENTITY_TYPES_TO_HIDE_KEY = "HIDE_ENTITIES";
    /** MODIFIED DATES TO SHOW KEY - properties object. */
    public static final String MODIFIED_DATES_TO_SHOW_KEY = "SHOW_MODIFIED_DATES";
    /** PAGES TO SHOW KEY - properties object. */
    public static final String PAGES_TO_SHOW_KEY = "SHOW_PAGES";
    /** LAYERS TO HIDE KEY - properties object. */
    public static final String LAYERS_TO_HIDE_KEY = "HIDE_LAYERS";

    /**
     * The entity filter settings entered by the user, as entered in the last
     * dialog.
     */
    private static com.melsanor.common.MrkFilterProperties filterProperties =
        null;

    /** Prevents recursive dialog invocation. */
    private boolean dialogOpen = false;

    /**
     * Used to control state of Show All menu choice.
     */
    private boolean filterActive = false;

    /** Creates this object. */
    public MrkActionFilter() {
        // The prefix and label arrays run in parallel with the CHOICE_* indexes, so Show All must
        // stay last at index 5 and new filters go before it.
        super(MENU_TITLE_KEY, FILTER_NAME_KEY,
              MENU_TITLE_KEY, FILTER_TYPE_PREFIXES, FILTER_TYPE_LABELS);
        setCollaborationEventListener(true);
        setCheckboxes(false);
        setExclusion(false);
        setItemView((byte) 1, 3);
        setMarkupListener(true);
    }

    /**
     * This is invoked when the user selects an item in this menu.
     * @param choice Index of menu choice selected. Can be one of
     * <ul>
     * <li><b>CHOICE_AUTHOR</b> - By Author</li>
     * <li><b>CHOICE_ENTITY</b> - By Entity</li>
     * <li><b>CHOICE_MODIFIED_DATE</b> - By Last Modified Date</li>
     * <li><b>CHOICE_PAGE</b> = By Page</li>
     * <li><b>CHOICE_LAYER</b> = By Layer</li>
     * <li><b>CHOICE_SHOW_ALL</b> = Show All</li>
     * </ul>
     */
    public void choiceAction(final int choice) {
        switch (choice) {
            case CHOICE_AUTHOR:
            case CHOICE_ENTITY:
            case CHOICE_MODIFIED_DATE:
            case CHOICE_PAGE:
            case CHOICE_LAYER:
                if (dialogOpen) {
                    return;
                }
                try {
                    // Set up choices of values to appear in dialog.
                    final java.util.TreeSet authorChoices =
                        new java.util.TreeSet();
                    final java.util.TreeSet typeChoices =
                        new java.util.TreeSet();
                    gatherEntityInfo(
                        getMarkupBean(), authorChoices, typeChoices);

                    // The settings are static, so they persist across dialogs and are shared by
                    // every instance of this menu.
                    if (filterProperties == null) {
                        filterProperties =
                            new com.melsanor.common.MrkFilterProperties();
                    }
                    filterProperties.setProfile(getFrame().getProfile());

                    // Open dialog to obtain filter parameters.
                    final FilterEntitiesDialog dlg =
                        new FilterEntitiesDialog(
                            getFrame(),
                            translateNames(MARKUP_RESOURCE_KEYS),
                            authorChoices,
                            typeChoices,
                            getPerformer().getPagesNumber(),
                            getPerformer().getPage(),
                            getMarkupBean().getMarkups(),
                            filterProperties);
                    // The flag is set only after the dialog is built, and the finally block clears
                    // it even when the dialog throws, so a failed open never locks the menu.
                    dialogOpen = true; // Disable re-entrancy.
                    dlg.construct();
                    // The choice index doubles as the tab index, which holds because
                    // MARKUP_RESOURCE_KEYS lists the five tabs in the same order as choices 0 to
                    // 4.
                    dlg.showTab(choice);
                    if (dlg.isConfirmed()) {
                        final WIN_INIENTRY[] iniVals =
                        filterProperties.getProfile();
                        // The profile is stored only on confirm; a cancelled dialog leaves the
                        // frame's saved entries unchanged.
                        getFrame().getProfile().add(iniVals);
                        // Filtering runs before the broadcast, so remote users receive the
                        // settings that were already applied locally.
                        filterEntityVisibility(filterProperties);
                        broadcastFilterSettings();
                    }
                } finally {
                    dialogOpen = false;
                }
                break;
            case CHOICE_SHOW_ALL:
                // Show All is broadcast as a null table, which receivers read as "show everything"
                // rather than as a filter.
                showAllEntities();
                broadcastShowAll();
                break;
            default:
                break;
        }
    }

    /**
     * Disables the menu while in a collaboration session without control;
     * otherwise applies the default behavior and, when enabling, refreshes
     * the state of the Show All choice.
     *
     * @param setEnabled Whether we want to enable or disable the menu and menu
     *         items. Sometimes we won't enable it regardless if this is true or
     *         not.
     */
    protected void setEnabled(final boolean setEnabled) {
        // A participant without control stays disabled even when asked to enable, so only the
        // controller can change the filter.
        if (isReadOnlyInSession()) {
            super.setEnabled(false);
        } else {
            super.setEnabled(setEnabled);
            if (setEnabled) {
                updateMenuState();
            }
        }
    }

    /**
     * Returns whether we're in a collaboration session but not the controller.
     * Called by our setEnabled to determine whether the menu should be
     * grayed-out.
     *
     * @return Whether we're in a collaboration session but not the controller.
     */
    private boolean isReadOnlyInSession() {
        return isInClbSession()
            && !getPerformer().getCollaborationBean().isController();
    }

    /**
     * Updates the enabled or disabled state of the Show All menu choice
     * based on:
     * <ul><li>Is markup visible on the performer
     * <li>Are we in a collaboration session without being the controller?
     * <li>Is a filter currently active
     * </ul>
     */
    private void updateMenuState() {
        // The result of this check is overwritten by the branches below, so when not read-only,
        // Show All follows filterActive alone.
        if (!getPerformer().isMarkupVisible()) {
            setEnabledChoice(CHOICE_SHOW_ALL, false);
        }
        if (isReadOnlyInSession()) {
            setEnabledChoice(CHOICE_SHOW_ALL, false);
        } else { // Not RO in session.
            // Show All is offered only when the last filter hid at least one entity.
            setEnabledChoice(CHOICE_SHOW_ALL, filterActive);
        }
    }

    /**
     * Broadcasts a MarkupEvent with the current filter settings so that any
     * collab session this user participates in can receive them. This will
     * only happen after a filter has been applied so that the remote users
     * will be able to see the filtered markup entities the same way the local
     * user does in the local performer.
     */
    private void broadcastFilterSettings() {
        // Create hashtable of all filter settings for collaboration sessions.
        final java.util.Hashtable table = new java.util.Hashtable(5, 1.0f);
        // The table layout must match what buildFilterProperties reads: the date and page entries
        // are three-element arrays whose first element is a range type held as an Integer.
        table.put(
            AUTHORS_TO_HIDE_KEY, filterProperties.getAuthorsToHide());
        table.put(ENTITY_TYPES_TO_HIDE_KEY,
            filterProperties.getTypesToHide());
        table.put(MODIFIED_DATES_TO_SHOW_KEY,
            new Object[]{
                new Integer(filterProperties.getModifiedRangeTypeToShow()),
                filterProperties.getModifiedDate1ToShow(),
                filterProperties.getModifiedDate2ToShow()});
        table.put(PAGES_TO_SHOW_KEY,
            new Object[]{
                new Integer(filterProperties.getPageRangeTypeToShow()),
                new Integer(filterProperties.getFirstPageToShow()),
                new Integer(filterProperties.getLastPageToShow())});
        // Layers are sent by name, not as objects, because the receiver must resolve them in its
        // own markup bean.
        table.put(LAYERS_TO_HIDE_KEY, collectLayersToHide());

        // Send the event.
        final MarkupBroadcaster broadcaster =
            getMarkupBean().getMarkupBroadcaster();
        // Without a broadcaster nothing is sent and only the local view changes.
        if (broadcaster != null) {
            broadcaster.notifyListeners(
                new MarkupEvent(this, MarkupEvent.ONENTITIESFILTERED, table));
        }
    }

    /**
     * Collects the layer names of all the layers in the filter properties of
     * layers to hide. Note that this differs from the rest of the properties
     * because we don't store references to the actual layers in the current
     * markup bean, but instead the String corresponding to the layer name,
     * so that remote users can look up the layers in their own markup bean.
     *
     * @return HashSet of layer names (String) to hide.
     */
    private Set collectLayersToHide() {
        final Set names = new java.util.HashSet();
        for (final java.util.Iterator iter =
                filterProperties.getLayersToHide().iterator();
             iter.hasNext();) {
            names.add(((com.melsanor.markupbean.MarkupLayer)
                    iter.next()).getName());
        }
        return names;
    }

    /**
     * Broadcasts a MarkupEvent with the "show all" broadcast notification so
     * that any collaborative session receiving it will know to make all filtered
     * (hidden) markup show again.
     */
    private void broadcastShowAll() {
        final MarkupBroadcaster broadcaster =
            getMarkupBean().getMarkupBroadcaster();
        if (broadcaster != null) {
            broadcaster.notifyListeners(
                new MarkupEvent(this, MarkupEvent.ONENTITIESFILTERED, null));
        }
    }

    /**
     * This is called when any file event is generated. Some events disable
     * the menu.
     * @param event The event generated ...
     */
    public void onFileEvent(final VueEvent event) {
        super.onFileEvent(event);
        switch (event.getEvent()) {
            case VueEvent.ONSETTINGFILE:
                /* FALL THROUGH */
            case VueEvent.ONCLOSEFILE:
                setEnabled(false);
                break;
            default:
                break;
        }
    }

    /**
     * Handles collaboration events: updates the enabled state of the menu
     * and applies filter settings received from the controller.
     * Note: super is not called here.
     *
     * @param event The CollaborationEvent to handle by this listener.
     */
    public void onCollaborationEvent(final CollaborationEvent event) {
        switch (event.getEvent()) {
            case CollaborationEvent.ONJOINSESSION:
                /* FALL THROUGH */
            case CollaborationEvent.ONGRANTCONTROL:
                /* FALL THROUGH */
            case CollaborationEvent.ONSETCONTROLLER:
                // Events 6, 11 and 12 enable the menu only for the controller in collaboration
                // mode.
                setEnabled(isInClbModeAndController());
                break;
            case CollaborationEvent.ONLEAVESESSION:
                if (!getPerformer().getCollaborationBean().isInSession()) {
                    setEnabled(true);
                }
                break;

            case CollaborationEvent.ONREMOTEMARKUPEVENT: {
                    // Only remote markup events of type 24 are applied, and only when in a session
                    // without control; the controller ignores echoes of its own settings.
                    if (!getPerformer().getCollaborationBean().isInSession()
                            || ((RemoteMarkupEvent)
                            event.getParameter()).getEvent()
                            != 24
                            || getPerformer().getCollaborationBean()
                                .isController()) {
                        break;
                    }
                    final java.util.Hashtable props =
                        (java.util.Hashtable) ((RemoteMarkupEvent)
                                event.getParameter()).getParameter();

                    final MrkFilterProperties fprops =
                        buildFilterProperties(props,
                              getPerformer(),
                              getMarkupBean());
                    // A null table builds no properties, so a received Show All simply unhides
                    // everything.
                    if (fprops == null) {
                        showAllEntities();
                        break;
                    } else { // fprops not null.
                        filterEntityVisibility(fprops);
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Reconstructs a MrkFilterProperties object initialized with values from
     * props, a hashtable of the properties values. This hashtable is the
     * same format as that generated by broadcastFilterSettings.
     *
     * @param props Hashtable of filter properties. For the key values to use,
     * see the *_KEY static constants.
     * @param performer Performer whose current page is used.
     * @param markupBean MarkupBean in which the layers to hide are looked up.
     * @return newly created MrkFilterProperties object, or null if props is
     * null.
     */
    static MrkFilterProperties buildFilterProperties(
        final java.util.Hashtable props, final VueBean performer,
        final MarkupBean markupBean) {
        final MrkFilterProperties fprops;
        if (props != null) {
            // Reinitialize properties for new settings.
            fprops = new MrkFilterProperties();
            fprops.setAuthorsToHide(
                (java.util.Set) props.get(AUTHORS_TO_HIDE_KEY));
            fprops.setTypesVisibility(
                (java.util.Set) props.get(ENTITY_TYPES_TO_HIDE_KEY));
            // This cast assumes the sender filled every key; a table missing the date or page
            // entry fails here.
            final Object[] vals = (Object[]) props.get(MODIFIED_DATES_TO_SHOW_KEY);
            fprops.setModifiedDatesToShow(
                ((Integer) vals[0]).intValue(),
                (String) vals[1],
                (String) vals[2]);
            final Object[] pvals = (Object[]) props.get(PAGES_TO_SHOW_KEY);
            // The local current page is passed instead of the sender's, so any page range based on
            // the current page is resolved for this user.
            fprops.setPagesToShow(
                 ((Integer) pvals[0]).intValue(),
                 performer.getPage(),
                 ((Integer) pvals[1]).intValue(),
                 ((Integer) pvals[2]).intValue());
            // the hide layers is a little trickier since the hashtable
            // contains String objects -- we need to get references to
            // MarkupLayer objects in markupBean.
            final Set layerNames = (Set)
                props.get(LAYERS_TO_HIDE_KEY);
            // Layer names with no matching layer are dropped silently, so missing remote layers
            // stay visible.
            final Set layers = findLayersByName(layerNames, markupBean);
            fprops.setLayersToHide(layers);
        } else {
            // null list is show all:
            fprops = null;
        }
        return fprops;
    }

    /**
     * Finds the MarkupLayer objects in the given markupBean whose names are
     * in the given set and returns them in a set.
     *
     * @param layerNames Set of MarkupLayer names.
     * @param markupBean MarkupBean from which layers will be compiled.
     * @return HashSet of layer objects in the markup bean with names in set.
     */
    private static Set findLayersByName(
        final Set layerNames, final MarkupBean markupBean) {
        final Set layersToHide = new HashSet();
        final MarkupLayer[] allLayers =
            MrkActionModifyMarkupLayers.collectLayers(markupBean);
        for (int i = 0; i < allLayers.length; i++) {
            // A name shared by several layers hides all of them.
            if (layerNames.contains(allLayers[i].getName())) {
                layersToHide.add(allLayers[i]);
            }
        }
        return layersToHide;
    }

    /**
     * Disables the filter menu during a collaboration session when not the
     * controller. Called after super operations.
     *
     * @param clbMarkupEvent MarkupEvent that occurred.
     */
    public void onMarkupEvent(final MarkupEvent clbMarkupEvent) {
        super.onMarkupEvent(clbMarkupEvent);
        if (clbMarkupEvent.getEvent() == MarkupEvent.ONMODECHANGED
                && getPerformer().getCollaborationBean().isInSession()
                && !getPerformer().getCollaborationBean().isController()) {
            setEnabled(false);
        }
    }

    /**
     * When markups are opened, stores a default filter profile and resets
     * the pages to show.
     *
     * @param event The VueEvent to handle by this listener.
     */
    public void onMarkupEvent(final VueEvent event) {
        super.onMarkupEvent(event);
        if (event.getEvent() == VueEvent.ONENTERMARKUPMODE) {
            // A fresh default profile is stored when markups open, so settings confirmed for the
            // previous file are not carried over.
            final WIN_INIENTRY[] vals = (new MrkFilterProperties())
                .getProfile();
           getFrame().getProfile().add(vals);
           if (filterProperties == null) {
               filterProperties =
                   new com.melsanor.common.MrkFilterProperties();
            }
            // default first and last pages are page 1
            filterProperties.setPagesToShow(0, 1, 1, 1);
        }
    }

    /**
     * Return copy of input array with names converted to localized
     * versions.
     *
     * @param unlocalizedNames Names to convert to localized versions.
     *
     * @return Localized version of names.
     */
    private static String[] translateNames(
        final String[] unlocalizedNames) {
        final String[] localizedNames = new String[unlocalizedNames.length];
        for (int i = 0; i < unlocalizedNames.length; i++) {
            localizedNames[i] = localizeString(unlocalizedNames[i]);
        }
        return localizedNames;
    }

    /**
     * Returns whether markup entity specified should be hidden depending on
     * filter properties.
     *
     * @param props Current filter properties.
     * @param entityType Type of entity to test.
     * @param udeName Name of the UDE that created the entity.
     * @param className Class name of the entity.
     * @param filledStrokeFlag Selects the alternative filter type for
     * entity type 10.
     * @param filledSolidFlag True if entity is a filled solid.
     *
     * @return True if entity should be hidden.
     */
    private boolean isEntityHidden(final MrkFilterProperties props,
        final int entityType, final String udeName,
        final String className, final boolean filledStrokeFlag,
        final boolean filledSolidFlag) {
        final int filterType = mapToFilterType(
            entityType, udeName, className, filledStrokeFlag, filledSolidFlag);
        return props.isHiddenFilterType(filterType);
    }

    /**
     * Return the filter type corresponding to the entity type specified.
     * Note that not all filter types correspond to an entity type.
     *
     * @param entityType Type of entity.
     * @return A filter type (see the public constants in MrkFilterProperties),
     * or -1 if the entity type is unrecognized.
     */
    private static int mapToFilterType(
        final int entityType,
        final String udeName,
        final String className,
        final boolean filledStrokeFlag,
        final boolean filledSolidFlag) {
        int filterType = -1; // Special error value.
        switch (entityType) {
            case 2:
                filterType = 1;
                break;
            case 3:
                filterType = 10;
                break;
            case 4:
                filterType = 3;
                break;
            case 5:
                filterType = 6;
                break;
            case 6:
                filterType = 7;
                break;
            case 7:
                // Type 7 splits into filter type 12 for filled solids and 4 for the rest;
                // checkFilledEntity sets that flag.
                if (filledSolidFlag) {
                    filterType = 12;
                } else { // Not a filled solid:
                    filterType = 4;
                }
                break;
            case 8:
                filterType = 8;
                break;
            case 9:
                filterType = 13;
                break;
            case 10:
                // Entity type 10 maps to filter type 22 when drawn with a filled stroke and to 0
                // otherwise.
                if (filledStrokeFlag) {
                    filterType = 22;
                } else {
                    filterType = 0;
                }
                break;
            case 11:
                filterType = 2;
                break;
            case 12:
                filterType = 21;
                break;
            case 13:
                filterType = 17;
                break;
            case 14:
                filterType = 20;
                break;
            case 15:
                filterType = 19;
                break;
            // Type 25 entities are classified by UDE name, so an unknown UDE yields -1 like an
            // unknown entity type.
            case 25: // obtain the filter type from UDE names.
                filterType = mapUdeNameToFilterType(udeName, className);
                break;

            default:
                break; // Unrecognized entity type.
        }
        return filterType;
    }

    /**
     * Returns vue standard filter constant (i.e., a MrkFilterProperties
     * constant) corresponding to specified UDE name.
     *
     * @param udeName Name of UDE for whose entity we want a constant.
     * @param className Class name of the entity, used for 3D leader UDEs.
     *
     * @return One of the TYPE_* integer constants from MrkFilterProperties,
     * or -1 if the UDE type is unrecognized.
     */
    private static int mapUdeNameToFilterType(
        final String udeName, final String className) {
        int filterType = -1;
        if (udeName.equalsIgnoreCase("ude_clud.dll")) {
            filterType = 9;
        } else if (udeName.equalsIgnoreCase("ude_lder.dll")) {
            filterType = 11;
        } else if (udeName.equalsIgnoreCase("ude_dist.dll")
            || udeName.equalsIgnoreCase("ude_cdis.dll")) {
            filterType = 17;
        } else if (udeName.equalsIgnoreCase("ude_area.dll")) {
            filterType = 18;
        } else if (udeName.equalsIgnoreCase("ude_grop.dll")) {
            filterType = -1; // Filtering on groups not supported.
        } else if (udeName.equalsIgnoreCase("ude_dm.dll")) {
            filterType = 16;
        } else if (udeName.equalsIgnoreCase("ude_signoff.dll")) {
            filterType = 15;
        } else if (udeName.equalsIgnoreCase("ude_sym.dll")) {
            filterType = 14;
        } else if (udeName.equalsIgnoreCase("ude_angd.dll")) {
            filterType = 19;
        } else if (udeName.equalsIgnoreCase("ude_arcd.dll")) {
            filterType = 20;
        } else if (udeName.equalsIgnoreCase("ude_ldim.dll")) {
            filterType = 17;
        } else if (udeName.equalsIgnoreCase("ude_3dlder.dll")) {
            // A 3D leader is classed by the entity's class name suffix, falling back to the plain
            // leader type 11.
            if (className.endsWith("Markup3DText")) {
                filterType = 10;
            } else if (className.endsWith("Markup3DNote")) {
                filterType = 13;
            } else if (className.endsWith("Markup3DVertex")) {
                filterType = 21;
            } else {
            filterType = 11;
            }
        }

		// Valid filter types lie in 0 to 22; anything else, including the groups case, is only
		// logged and still returned.
		if (filterType < 0
                || filterType >= 23) {
            Messages.debugMsg("translateUDENameToFilterType: "
                + "unrecognized UDE name.");
        }
        return filterType;
    }

    /*
     * FILTERING FUNCTIONS
     */

    /**
     * Sets HIDDEN property of all entities to false. This corresponds to
     * filtering so that all entities are shown.
     */
    public void showAllEntities() {
        final ShowAllVisitor visitor = new ShowAllVisitor();
        // The selection is cleared first so no hidden entity stays selected.
        getMarkupBean().selectionClear();
        forEachEntity(getMarkupBean(), visitor);
        filterActive = false;
        updateMenuState();
        getMarkupBean().notifyMarkupChanged();
        getMarkupBean().repaint();
    }

    /**
     * Sets HIDDEN property of each markup entity according to the settings
     * on the entity specs and the given properties object.
     */
    public void filterEntityVisibility(
        final MrkFilterProperties filterProps) {
        final FilterVisitor filterVisitor =
            new FilterVisitor(this, filterProps);
        getMarkupBean().selectionClear();
        forEachEntity(getMarkupBean(), filterVisitor);
        // filterActive reflects whether anything was actually hidden, not merely that a filter was
        // applied.
        filterActive = filterVisitor.hasHiddenEntities();
        updateMenuState();
        getMarkupBean().notifyMarkupChanged();
        getMarkupBean().repaint();
    }

    /**
     * Records authors and entity types stored with entities in the markup
     * bean. The set of authors is added to the author set and the set of
     * entity types is added to the type set given.
     *
     * @param markupBean MarkupBean with stored entities.
     * @param authorSet Set to which the authors are added.
     * @param typeSet Set to which the entity types are added.
     */
    public static void gatherEntityInfo(
        final MarkupBean markupBean, final java.util.Set authorSet,
        final java.util.Set typeSet) {
        final EntityInfoCollector collector =
            new EntityInfoCollector(authorSet, typeSet);
        forEachEntity(markupBean, collector);
    }

    /**
     * Calls the visitor for each entity found in all layers on all pages in the
     * current markup bean.
     *
     * @param markupBean MarkupBean from whose entities we will collect info.
     * @param visitor Visitor to execute on each entity.
     */
    private static void forEachEntity(
        final MarkupBean markupBean, final EntityVisitor visitor) {
        final Markup[] allMarkups = markupBean.getMarkups();
        // A bean with no markups visits nothing.
        if (allMarkups == null) {
            return;
        }
        for (int pageIdx = 0; pageIdx < allMarkups.length; pageIdx++) {
            final Markup markup = allMarkups[pageIdx];
            if (markup == null) {
                continue; // empty page
            }
            final MarkupLayer[] layers = markup.getLayers();
            if (layers == null) {
                continue; // page with no layers.
            }
            for (int layerIdx = 0; layerIdx < layers.length; layerIdx++) {
                final MarkupEntity[] entities =
                    markupBean.getMarkupEntities(layers[layerIdx]);
                if (entities == null) {
                    continue; // layer with no entities.
                }
                for (int entityIdx = 0; entityIdx < entities.length;
                    entityIdx++) {
                    final MarkupEntity entity = entities[entityIdx];
                    if (entity == null) {
                        continue; // empty entity slot.
                    }
                    // Nested entities are visited children first, then the parent, so a visitor
                    // sees the whole subtree before its root.
                    visitEntity(entity, visitor);
                }
            }
        }
    }

    /**
     * Calls the visitor for each child recursively and then for the given
     * entity.
     *
     * @param entity MarkupEntity to visit.
     * @param visitor Visitor object to execute for this entity and for any
     * child entities.
     */
    private static void visitEntity(
        final MarkupEntity entity, final EntityVisitor visitor) {
        final int nChildren = entity.getChildCount();
        for (int childIdx = 0; childIdx < nChildren; childIdx++) {
            visitEntity(entity.getChild(childIdx), visitor);
        }
        visitor.visit(entity);
    }

    /**
     * Determines whether given entity is a filled solid, in which case it
     * returns true, otherwise false.
     *
     * @param entity Entity to test; may be null.
     *
     * @return True for filled solid.
     */
    private static boolean checkFilledEntity(final MarkupEntity entity) {
        boolean isFilledSolid = false;
        if (entity != null
                && (entity instanceof MarkupEntityImpl)
                && ((MarkupEntityImpl) entity).getEntityType()
                == 7
                && ((MarkupEntityImpl) entity).getEntitySpec().getFillType()
                == 2) {
            isFilledSolid = true;
        }
        return isFilledSolid;
    }

    /** Package-level access to checkFilledEntity. */
    static boolean isFilledEntity(
        final MarkupEntity entity) {
        return checkFilledEntity(entity);
    }

    /** Package-level access to isEntityHidden. */
    static boolean isEntityHiddenBy(
        final MrkActionFilter inst, final MrkFilterProperties props,
        final int entityType,
        final String udeName,
        final String className,
        final boolean filledStrokeFlag,
        final boolean filledSolidFlag) {
        return inst.isEntityHidden(props, entityType, udeName,
            className, filledStrokeFlag, filledSolidFlag);
    }

    /** Package-level access to mapToFilterType. */
    static int filterTypeOf(
        final int entityType, final String udeName,
        final String className,
        final boolean filledStrokeFlag, final boolean filledSolidFlag) {
        return mapToFilterType(
            entityType, udeName, className, filledStrokeFlag, filledSolidFlag);
    }

    /** Action run on each visited entity. */
    private interface EntityVisitor {
        void visit(MarkupEntity entity);
    }

    /** Filter type of an entity, as mapToFilterType gives it. */
    private static int filterTypeOfEntity(final MarkupEntity entity) {
        if (!(entity instanceof MarkupEntityImpl)) {
            return -1;
        }
        final MarkupEntityImpl impl = (MarkupEntityImpl) entity;
        final int type = impl.getEntityType();
        // A stroke drawn with a fill (type 10) counts as its own filter type.
        final boolean filledStroke = type == 10 && impl.getEntitySpec().getFillType() != 0;
        return filterTypeOf(type, impl.getUDEName(), entity.getClass().getName(),
            filledStroke, isFilledEntity(entity));
    }

    /** Shows every entity. */
    private static class ShowAllVisitor implements EntityVisitor {
        public void visit(final MarkupEntity entity) {
            entity.setVisible(true);
        }
    }

    /**
     * Hides each entity whose type, author, layer, page or modification date the filter
     * properties exclude, and shows the others.
     */
    private static class FilterVisitor implements EntityVisitor {
        private final MrkActionFilter filter;
        private final MrkFilterProperties props;
        private boolean hiddenEntities = false;

        FilterVisitor(final MrkActionFilter filter, final MrkFilterProperties props) {
            this.filter = filter;
            this.props = props;
        }

        boolean hasHiddenEntities() {
            return hiddenEntities;
        }

        public void visit(final MarkupEntity entity) {
            boolean hide = props.isHiddenFilterType(filterTypeOfEntity(entity));
            hide |= props.getAuthorsToHide().contains(entity.getAuthorName());
            if (entity.getMarkupLayer() != null) {
                hide |= props.getLayersToHide().contains(entity.getMarkupLayer().getName());
            }
            if (props.getPageRangeTypeToShow() != 0) {
                hide |= entity.getPage() < props.getFirstPageToShow()
                    || entity.getPage() > props.getLastPageToShow();
            }
            hide |= !isDateShown(entity.getModificationDate());
            entity.setVisible(!hide);
            hiddenEntities |= hide;
        }

        /** Range types: 0 any time, 1 before date 1, 2 after date 1, 3 on date 1, 4 between. */
        private boolean isDateShown(final long time) {
            final int rangeType = props.getModifiedRangeTypeToShow();
            if (rangeType == 0) {
                return true;
            }
            final java.util.Date date1 =
                MrkFilterProperties.convertStringToDate(props.getModifiedDate1ToShow());
            if (date1 == null) {
                return true;
            }
            final long dayStart = date1.getTime();
            final long dayEnd = dayStart + 24L * 60 * 60 * 1000;
            switch (rangeType) {
                case 1:
                    return time < dayStart;
                case 2:
                    return time >= dayEnd;
                case 3:
                    return time >= dayStart && time < dayEnd;
                case 4:
                    final java.util.Date date2 =
                        MrkFilterProperties.convertStringToDate(props.getModifiedDate2ToShow());
                    return date2 == null || (time >= dayStart
                        && time < date2.getTime() + 24L * 60 * 60 * 1000);
                default:
                    return true;
            }
        }
    }

    /** Collects author names (String) and filter types (Integer) of the entities. */
    private static class EntityInfoCollector implements EntityVisitor {
        private final java.util.Set authorSet;
        private final java.util.Set typeSet;

        EntityInfoCollector(final java.util.Set authorSet, final java.util.Set typeSet) {
            this.authorSet = authorSet;
            this.typeSet = typeSet;
        }

        public void visit(final MarkupEntity entity) {
            if (entity.getAuthorName() != null) {
                authorSet.add(entity.getAuthorName());
            }
            final int filterType = filterTypeOfEntity(entity);
            if (filterType >= 0) {
                typeSet.add(new Integer(filterType));
            }
        }
    }
}
