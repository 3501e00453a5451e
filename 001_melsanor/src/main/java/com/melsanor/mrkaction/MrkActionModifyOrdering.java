/*
 * Four menu choices move the selected entities in their layer's order by passing -2, 2, -1 or 1 to
 * the bean's selectionChangeOrder, for back, front, backward and forward. updateData enables only
 * the moves that the selected entity's position in its layer allows.
 */
package com.melsanor.mrkaction;

import com.melsanor.markupbean.MarkupEntity;

/**
 * Modify the display ordering of selected markup entities.
 *
 */
public class MrkActionModifyOrdering extends MrkActionMultiMenu {

    private static final String orderLabels[] = {"ORDER_TO_BACK",
            "ORDER_TO_FRONT", "ORDER_BACKWARD", "ORDER_FORWARD" };

    public MrkActionModifyOrdering() {
        super(null, "MODIFY_ORDER_RMB", orderLabels);
        setCheckboxes(false);
        setExclusion(false);
    }

    public void choiceAction(int which) {
        switch (which) {
            case 0:
                getMarkupBean().selectionChangeOrder(-2);
                break;
            case 1:
                getMarkupBean().selectionChangeOrder(2);
                break;
            case 2:
                getMarkupBean().selectionChangeOrder(-1);
                break;
            case 3:
                getMarkupBean().selectionChangeOrder(1);
                break;
            default:
                break;
        }
    }

    public void updateData() {
        // Everything is disabled first, so with no selection no choice stays enabled.
        setEnabledAllChoices(false);
        if (getMarkupBean().selectionGetEntity() == null) {
            return;
        }

        // Element 0 is read as the entity's index and element 1 as the layer size: index 0 of 3
        // enables only front and forward, index 2 of 3 only back and backward.
        int layerPosition[] = getMarkupBean().selectionGetEntityIndexInLayer();

        if (layerPosition[0] > 0) // Current Index > 0.
        {
            setEnabledChoice(0, true);
            setEnabledChoice(2, true);
        }
        if (layerPosition[0] < layerPosition[1] - 1) {
            setEnabledChoice(1, true);
            setEnabledChoice(3, true);
        }
    }

    /**
     * The parent enables the action when a bean exists; all choices are then switched off again if
     * nothing is selected.
     */
    public void viewActivated() {
        super.viewActivated();
        if (getMarkupBean() != null) {
            MarkupEntity sel = getMarkupBean().selectionGetEntity();
            if (sel == null) {
                setEnabledAllChoices(false);
            }
        }
    }
}
