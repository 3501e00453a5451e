package com.melsanor.mrkaction;

import com.melsanor.gui.CComponent;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.MarkupEntitySpec;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.markupbean.event.MarkupEventListener;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.vueaction.VueActionMultiMenu;

/**
 * Provide a nested menu for actions which are markup-related.
 *
 */
public abstract class MrkActionMultiMenu extends VueActionMultiMenu implements
        MarkupEventListener {

    /**
     * Constructor. All the menu items are of same basic type. They
     * will be individual menu items.
     *
     * @param name        - name used for registering this action.
     * @param namedLabel  - label of the menu.
     * @param baseLabels  - sub-menu list of base menu strings.
     */
    public MrkActionMultiMenu(String name, String namedLabel,
                              String baseLabels[]) {
        // The registration name doubles as the menu name.
        this(name, name, namedLabel, baseLabels, null);
    }

    public MrkActionMultiMenu(String name, String namedLabel,
                              String baseLabels[], String baseTips[]) {
        this(name, name, namedLabel, baseLabels, baseTips);
    }


    public MrkActionMultiMenu(String name, String menuName, String namedLabel,
                              String baseLabels[]) {
        this(name, menuName, namedLabel, baseLabels, null);
    }

    public MrkActionMultiMenu(String name, String menuName, String namedLabel,
                              String baseLabelKeys[], String baseTipKeys[]) {
        // The base label keys are reused for both level 1 and level 2.
        this(name, menuName, namedLabel, baseLabelKeys, baseLabelKeys,
                baseLabelKeys, baseTipKeys);
    }

    /**
     * The more specific constructor.
     *
     * @param name          - name used for registering this action.
     * @param menuLabel     - label of the menu.
     * @param baseLabelKeys - sub-menu list of base menu string keys.
     * @param tipKeys       - sub-menu list of tip string keys.
     */
    public MrkActionMultiMenu(String name, String menuName,
                              String menuLabel, String baseLabelKeys[],
                              String level1LabelKeys[], String level2LabelKeys[],
                              String tipKeys[]) {
        super(name, menuName, menuLabel, baseLabelKeys, level1LabelKeys,
                level2LabelKeys, tipKeys);
    }

    /**
     * Registers the action and starts listening to markup events.
     */
    public void register() {
        super.register();
        // Listening starts after registration. The result is ignored, so having no bean leaves the
        // action without markup events.
        setMarkupListening(true);
    }

    /**
     * Unregisters the action and stops listening to markup events.
     */
    public void unregister() {
        super.unregister();
        setMarkupListening(false);
    }

    /**
     * @return the menu children of this action.
     */
    CComponent[] getMenuChildren(Object empty) {
        return super.getMenuChild(empty);
    }

    /**
     * Get the current style for the selected entity. The working spec is used
     * when nothing is selected.
     *
     * @return the current or working style. Null if there is no markup bean.
     */
    protected final MarkupEntitySpec getSelectedEntitySpec() {
        // This returns null without a bean, so callers must check the result.
        MarkupBean markupBean = getMarkupBean();
        if (markupBean == null) {
            Messages.debugMsg("no markup bean");
            return null;
        }

        MarkupEntity entity = markupBean.selectionGetEntity();
        MarkupEntitySpec selectedEntitySpec = null;
        // With no selection, the bean's working spec is returned, so changes go to the defaults.
        if (entity == null) {
            selectedEntitySpec = markupBean.getMarkupEntitySpec();
        } else {
            selectedEntitySpec = markupBean.getMarkupEntitySpec(entity);
        }
        return selectedEntitySpec;
    }

    /**
     * Set the style of the MarkupBean selection.
     *
     * @param spec - new spec for the selection.
     */
    protected final void setSelectionSpec(MarkupEntitySpec spec) {
        MarkupBean bean = getMarkupBean();
        if (bean == null) {
            Messages.debugMsg("no markup bean");
            return;
        }
        bean.selectionSetSpec(spec);
    }

    /**
     * Start or stop listening.
     */
    protected boolean setMarkupListening(boolean add) {
        // This returns false when adding without a bean or when any exception occurs. Removal does
        // not require a bean.
        boolean worked = true;
        try {
            if (add) {
                if (getMarkupBean() != null) {
                    getFrame().getMarkupBroadcaster().addMarkupEventListener(
                            this);
                } else {
                    worked = false;
                }
            } else {
                getFrame().getMarkupBroadcaster().removeMarkupEventListener(
                        this);
            }
        } catch (Exception ex) {
            worked = false;
        }
        return worked;
    }

    protected boolean hasActiveLayer() {
        MarkupBean bean = getMarkupBean();
        if ((bean == null) ||
                (bean.getActiveMarkupLayer() == null)) {
            return false;
        }
        return true;
    }

    /**
     * Overridden by subclasses to refresh from the current state.
     */
    public void updateData() {
    }

    /**
     * Update this based on selection changes.
     */
    public void onMarkupEvent(MarkupEvent pEvent) {
        // Event 6 carries a Character parameter, and 'D' disables the action. Events not listed
        // are ignored.
        switch (pEvent.getEvent()) {
            case MarkupEvent.ONENTITYADDED:
            case MarkupEvent.ONSELECTIONCHANGED:
            case 5:
            case MarkupEvent.MARKUPSETPROPERTY:
            case MarkupEvent.ONMARKUPDELETEALL:
            case MarkupEvent.ONENTITIESEXCHANGED:
                updateData();
                break;
            case MarkupEvent.ONMODECHANGED: {
                char action = ((Character) pEvent.getParameter()).charValue();
                if (action == 'D') {
                    setEnabled(false);
                } else {
                    boolean enable = MrkActionAbstractMenu.getDefaultEnableValue(pEvent.getParameter());
                    setEnabled(enable);
                    // updateData runs only when the action ends up enabled.
                    if (enable) {
                        updateData();
                    }
                }
                break;
            }
        }
    }

    /**
     * Load a localized string, falling back to the key.
     */
    protected static String localizeString(String key) {
        String localString = Resources.loadString(key);
        // A missing resource falls back to showing the key itself.
        return (localString == null) ? key : localString;
    }

    /**
     * Register the listeners, if any.
     */
    public void viewActivated() {
        // Listening is requested again on every activation.
        setMarkupListening(true);
        if (getMarkupBean() != null) {
            setEnabled(true);
        } else {
            setEnabled(false);
        }
    }

    /**
     * Set the enabled state to match the markup bean state.
     */
    protected void setEnabledByCurrentState() {
        // Without a bean the action is disabled, whatever the superclass would decide.
        if (getMarkupBean() == null) {
            setEnabled(false);
        } else {
            super.setEnabledByCurrentState();
        }
    }
}
