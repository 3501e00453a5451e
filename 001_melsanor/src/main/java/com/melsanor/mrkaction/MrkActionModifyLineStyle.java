/*
 * Offers seven line-style choices and turns a choice index into a markup entity line type through
 * lineTypes, so index 5 gives type 6 and index 6 gives type 7. When the inherited
 * apply-immediately flag is off, choiceAction only stores the type in selectedLineStyle. When it
 * is on, choiceAction writes the type into the selection spec and the bean's working spec, keeps
 * it in lineStyle and broadcasts a markup event. onMarkupEvent reloads lineStyle from the bean's
 * working spec, then calls updateChoiceState to check or enable choices from the current
 * selection, or calls updateData to push lineStyle into the working spec.
 */
package com.melsanor.mrkaction;

import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.MarkupEntitySpec;
import com.melsanor.markupbean.event.MarkupEvent;

/**
 * Change line style of the selection or of the markup bean's drawing spec.
 */
public class MrkActionModifyLineStyle extends MrkActionModifyProperty {
    /**
     * Only the length of this array is read: 7 minus 2 gives the 5 choices, Solid to Dot4, that
     * updateChoiceState always enables for a single entity, leaving Arcs and Saw to depend on the
     * entity class.
     */
    private static final String[] lineStyleNames = {"Solid", "Dot1", "Dot2",
            "Dot3", "Dot4", "Arcs", "Saw"};
    // Markup entity line types, in the order of the choices.
    private static final int[] lineTypes = {0, 1, 2, 3, 4, 6, 7};
    /**
     * Last line type applied immediately or read from the bean's working spec on create,
     * set-property and load events; written back into the working spec when the mode changes to
     * 'A'.
     */
    private int lineStyle = 0;
    /**
     * Holds the line type picked while apply-immediately is off, not the choice index, so picking
     * Arcs stores 6.
     */
    private int selectedLineStyle = 0;

    public MrkActionModifyLineStyle() {
        // The seven label keys follow the lineTypes order, so choice i stands for lineTypes[i].
        super("MODIFY_LINE_STYLE_RMB", "MODIFY_LINE_STYLE",
                "MODIFY_LINE_STYLE_RMB", new String[]{"LINE_STYLE_SOLID",
                        "LINE_STYLE_DOT1", "LINE_STYLE_DOT2",
                        "LINE_STYLE_DOT3", "LINE_STYLE_DOT4",
                        "LINE_STYLE_ARCS", "LINE_STYLE_SAW"});
        setItemView((byte) 0, 3);
        setExclusion(false);
        setCheckboxes(true);
    }

    public int getLineStyle() {
        return lineStyle;
    }

    public void setLineStyle(int pLineStyle) {
        lineStyle = pLineStyle;
    }

    public int getSelectedLineStyle() {
        return selectedLineStyle;
    }

    public void setSelectedLineStyle(int selectedLineStyle) {
        this.selectedLineStyle = selectedLineStyle;
    }

    public void choiceAction(int which) {
        // A negative index leaves both the choices and the specs untouched.
        if (which < 0) {
            return;
        }

        setExclusiveChoice(which);

        // Clamps an index past the end onto the last entry, so an index of 9 becomes 6 and yields
        // Saw (type 7).
        int choice = Math.min(which, lineTypes.length - 1);
        int markupentitylinetype = lineTypes[choice];

        if (!isApplyImmediately()) {
            // Store the value for later use.
            setSelectedLineStyle(markupentitylinetype);
            return;
        }

        MarkupEntitySpec spec;
        spec = getSelectedEntitySpec();
        spec.setLineType(markupentitylinetype);
        // The edited spec is written back through the bean's selection; with nothing selected it
        // is the bean's working spec itself.
        setSelectionSpec(spec);

        // The working spec gets the type too, so entities drawn afterwards use this style.
        getMarkupBean().getMarkupEntitySpec().setLineType(
                markupentitylinetype);

        lineStyle = markupentitylinetype;

        MarkupBean bean = getMarkupBean();
        // In mode 'A' the mode is set again with false before updateData; updateData then acts
        // only if the mode is no longer 'A' and nothing is selected.
        if (bean.getActionMode() == 'A') {
            bean.setActionMode('A', false);
            updateData();
        }
        // Listeners on the bean's broadcaster are told of the change with event code 16 and the
        // active markup.
        MarkupEvent _event = new MarkupEvent(bean,
                16, bean.getActiveMarkup());
        bean.getMarkupBroadcaster().notifyListeners(_event);

    }

    public void updateComboChoice() {
        updateChoiceState();
    }

    /**
     * Update this based on current selection.
     */
    public void updateData() {
        // Set the line type in the spec to the value of the saved line type.
        MarkupEntitySpec spec = getSelectedEntitySpec();
        MarkupBean bean = getMarkupBean();
        // lineStyle is pushed into the spec only when nothing is selected and the mode is not 'A';
        // the checked choice is then derived from the type, e.g. type 6 checks index 5.
        if ((bean != null) && (spec != null)
                && (bean.getActionMode() != 'A')
                && (bean.selectionGetEntity() == null)) {
            spec.setLineType(lineStyle);
            setExclusiveChoice(indexOfLineType(spec.getLineType()));
        }
    }

    /**
     * Linear search from line type back to choice index; a type not in the table, such as 5 or -1,
     * maps to 0 (Solid).
     */
    private int indexOfLineType(int lineType) {
        for (int i = 0; i < lineTypes.length; i++) {
            if (lineTypes[i] == lineType) {
                return i;
            }
        }
        return 0;
    }

    private void updateChoiceState() {
        MarkupEntitySpec spec = getSelectedEntitySpec();
        int linetype = -1;

        if (getMarkupBean().selectionIsGroup()) // Group.
        {
            MarkupEntity[] children = spec.getChildren();

            for (int i = 0; i < children.length; i++) {
                MarkupEntitySpec entryspec = getMarkupBean()
                        .getMarkupEntitySpec(children[i]);

                // The first child only seeds linetype because it starts at -1; for child types 1,
                // 1, 4 the third child differs, so stored mode checks Dot1 and immediate mode
                // clears all checks, returning before the final exclusive choice.
                if ((linetype >= 0) && (linetype != entryspec.getLineType())) {
                    // Heterogeneous.
                    if (!isApplyImmediately()) {
                        setChoice(indexOfLineType(linetype));
                    } else {
                        deselectChoices();
                    }
                    return;
                }
                linetype = (int) Math.rint(entryspec.getLineType());
            }
        } else // Single entity.
        {
            linetype = spec.getLineType();
            // With seven names this is 5, the index of Arcs, and Saw is 6.
            int numberEnabled = lineStyleNames.length - 2;
            String entityClassName = getMarkupBean().getMarkupEntityName();
            MarkupEntity entity = getMarkupBean().selectionGetEntity();
            // work with the selected entity's class name.
            if (entity != null) {
                // A selected entity's own class wins over the bean's markup entity name.
                entityClassName = entity.getClass().getName();
            }

            // everything is disabled now
            setEnabledAllChoices(false);
            int numberEnabled2 = numberEnabled;
            if (entityClassName != null) {
                // The arcs and saw line types are only enabled for these entity types.
                if (entityClassName.equalsIgnoreCase("com.melsanor.markupbean.MarkupPolygon") || entityClassName.startsWith("com.melsanor.markupbean.MarkupRectangle") || entityClassName.equalsIgnoreCase("com.melsanor.markupbean.MarkupCircle") || (entityClassName.equalsIgnoreCase("com.melsanor.markupbean.MarkupTextBox") && !getMarkupBean().getPageTransform().isTransformed())) {
                    // Polygons, circles, any class whose name starts with the rectangle name, and
                    // text boxes on an untransformed page get all seven choices enabled.
                    numberEnabled2 = numberEnabled + 2;
                } // arcs or saw chosen but not allowed: fall back to solid.
                else if (getChoice(numberEnabled)
                        || getChoice(numberEnabled + 1)) {
                    // Only the checked choice falls back to Solid; the entity's spec keeps its
                    // line type.
                    linetype = 0;
                }
            }

            for (int i = 0; i < numberEnabled2; i++) {
                setEnabledChoice(i, true);
            }
        }
        // An empty group leaves linetype at -1, which checks Solid.
        setExclusiveChoice(indexOfLineType(linetype));
    }

    /**
     * When selection has changed, update this.
     */
    public void onMarkupEvent(MarkupEvent pEvent) {
        // Entity-added and selection-changed events, and mode changes, reach the updateChoiceState
        // call after the switch; the other handled events return early.
        switch (pEvent.getEvent()) {
            case MarkupEvent.ONENTITYADDED:
            case MarkupEvent.ONSELECTIONCHANGED:
                break;
            case MarkupEvent.ONMODECHANGED: {
                // The mode-change parameter must be a Character, otherwise this cast throws.
                char action = ((Character) pEvent.getParameter()).charValue();
                if (action == 'D') {
                    setEnabled(false);
                } else {
                    boolean enabled = MrkActionAbstractMenu.getDefaultEnableValue(pEvent.getParameter());
                    setEnabled(enabled);
                    if (enabled && (action == 'A')) {
                        // Entering mode 'A' restores lineStyle into the working spec when it
                        // differs, keeping the drawing style in step with the last choice.
                        if (getMarkupBean().getMarkupEntitySpec().getLineType() != lineStyle) {
                            getMarkupBean().getMarkupEntitySpec().setLineType(
                                    lineStyle);
                            setExclusiveChoice(indexOfLineType(lineStyle));
                            getMarkupBean().setActionMode('A',
                                    false);
                        }
                    }
                }
                break;
            }
            case MarkupEvent.ONCREATEMARKUP:
                // Creating a markup only reloads lineStyle; the checked choice is left as it is.
                lineStyle = getMarkupBean().getMarkupEntitySpec().getLineType();
                return;
            case MarkupEvent.MARKUPSETPROPERTY:
                lineStyle = getMarkupBean().getMarkupEntitySpec().getLineType();
                updateChoiceState();
                return;
            case MarkupEvent.ONMARKUPLOADED:
                lineStyle = getMarkupBean().getMarkupEntitySpec().getLineType();
                updateData();
                return;
            default:
                return;
        }
        if (getMarkupBean() != null) {
            updateChoiceState();
        }
    }

    /**
     * disable if there is no active layer
     */
    protected void setEnabled(boolean enabled) {
        // The action stays disabled whenever the bean has no active markup layer, whatever flag is
        // passed.
        super.setEnabled(enabled && hasActiveLayer());
    }
}
