/*
 * Runs a markup menu action that offers seven line styles and maps each menu index to a line type
 * value through lineTypes; for example, index 5 maps to 6 and index 6 maps to 7. When a choice is
 * made, choiceAction either keeps the value in selectedLineStyle for a later apply, or writes it
 * into the selection spec, the bean's default spec and lineStyle, and then notifies listeners.
 * updateChoices and updateData do the reverse: they read line types from the selection and check
 * the matching item, and updateChoices also enables only the items the selected entity type
 * allows. onMarkupEvent reloads lineStyle from the default spec on creation, property and load
 * events, and refreshes the menu on mode and selection events.
 */
package com.melsanor.mrkaction;

import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.MarkupEntitySpec;
import com.melsanor.markupbean.event.MarkupEvent;

public class MrkActionModifyLineStyle extends MrkActionModifyProperty
{
    /**
     * Only the length of this array is used here, to locate the last two styles: with seven names,
     * updateChoices starts maxChoice at 5.
     */
    private static final String[] lineStyleNames = {
    "Solid", "Dot1", "Dot2", "Dot3", "Dot4", "Arcs", "Saw"
    };
    // line type value for each menu choice
    private static final int[] lineTypes = { 0, 1, 2, 3, 4, 6, 7 };
    /**
     * Last applied line type value; updateData restores it when nothing is selected, and entering
     * mode 'A' copies it into the default spec.
     */
    private int lineStyle = 0;
    /**
     * Value held for a later apply when changes are not applied immediately; only choiceAction and
     * this field's setter change it.
     */
    private int selectedLineStyle = 0;
    private static final int defaultChoice = 2;

    public MrkActionModifyLineStyle()
    {
        // The item keys are in the same order as lineTypes, so menu index i selects lineTypes[i].
        super(
                "MODIFY_LINE_STYLE_RMB",
                "MODIFY_LINE_STYLE",
                "MODIFY_LINE_STYLE_RMB",
                new String[] { "LINE_STYLE_SOLID", "LINE_STYLE_DOT1",
                        "LINE_STYLE_DOT2", "LINE_STYLE_DOT3",
                        "LINE_STYLE_DOT4", "LINE_STYLE_ARCS", "LINE_STYLE_SAW" });
        setItemView((byte) 0, 3);
        setExclusion(false);
        setCheckboxes(true);

    }

    public int getLineStyle()
    {
        return lineStyle;
    }

    public void setLineStyle(int style)
    {
        lineStyle = style;
    }

    public int getSelectedLineStyle()
    {
        return selectedLineStyle;
    }

    public void setSelectedLineStyle(int style)
    {
        selectedLineStyle = style;
    }

    @Override
    public void choiceAction(int choice)
    {
        // A negative choice returns before any state changes, so lineTypes is never indexed below
        // zero.
        if (choice < 0)
        {
            return;
        }
        setExclusiveChoice(choice);
        // The index is clamped to the last entry: choice 5 gives type 6, while choice 9 clamps to
        // index 6 and gives type 7.
        int style = lineTypes[Math.min(choice, lineTypes.length - 1)];

        if (!isApplyImmediately())
        {
            setSelectedLineStyle(style);
        }
        else
        {
            MarkupEntitySpec spec = getSelectionSpec();
            spec.setLineType(style);
            // applySpec sees mask 16 while the new type is applied, and the spec is put back to -1
            // right after.
            spec.setMask(16);
            applySpec(spec);
            spec.setMask(-1); // reset for future use
            // Set the default markup entity spec to reflect the change.
            getMarkupBean().getMarkupEntitySpec().setLineType(style);
            // Keeping lineStyle in step lets updateData and the mode-change handler restore this
            // value later.
            lineStyle = style;

            // In mode 'A', the mode is set again with false and the checked item is reloaded from
            // the spec.
            if (getMarkupBean().getActionMode() == 'A')
            {
                getMarkupBean().setActionMode('A', false);
                updateData();
            }
            MarkupBean markupBean = getMarkupBean();
            // Listeners receive event code 16 with the active markup, the same code that the
            // thickness action sends.
            MarkupEvent event = new MarkupEvent(markupBean,
                    16, markupBean.getActiveMarkup());
            markupBean.getMarkupBroadcaster().notifyListeners(event);

        }
    }

    public void updateComboChoice()
    {

        updateChoices();
    }

    @Override
    public void updateData()
    {
        MarkupEntitySpec spec = getSelectionSpec();
        MarkupBean markupBean = getMarkupBean();
        // Nothing happens without both a bean and a selection spec.
        if (markupBean != null && spec != null)
        {
            // The stored style is restored only outside mode 'A' and only when no entity is
            // selected; every other case leaves the spec and the menu unchanged.
            boolean noSelection = (markupBean.getActionMode() != 'A')
                    && (markupBean.selectionGetEntity() == null);
            if (noSelection)
            {
                // No entity is selected: restore the stored line style.
                spec.setLineType(lineStyle);
                setExclusiveChoice(indexOfLineType(spec.getLineType()));
            }
        }
    }

    /**
     * Reverse lookup from line type value to menu index: 6 gives 5 and 7 gives 6, while a value
     * missing from the table, such as 5 or -1, falls back to index 0 (Solid).
     */
    private int indexOfLineType(int lineType)
    {
        for (int i = 0; i < lineTypes.length; ++i)
        {
            if (lineTypes[i] == lineType)
            {
                return i;
            }
        }
        return 0;
    }

    private void updateChoices()
    {
        MarkupEntitySpec spec = getSelectionSpec();
        // choice holds a line type value, not an index, until the final conversion; -1 means
        // nothing has been read yet.
        int choice = -1;
        if (getMarkupBean().selectionIsGroup())
        {
            // GROUP: show the line style if all selected entities
            // have the same line style
            setEnabledAllChoices(true);

            MarkupEntity[] children = spec.getChildren(); // selected
            // A null child array counts as an empty group, so choice stays -1 and Solid is
            // checked.
            int numChildren = (children == null) ? 0 : children.length;
            for (int j = 0; j < numChildren; ++j)
            {
                MarkupEntitySpec cspec = getMarkupBean().getMarkupEntitySpec(
                        children[j]);
                // The first child sets choice. A later child with a different type stops the loop:
                // deferred mode checks the earlier style, immediate mode clears all checks, and
                // both skip the final setExclusiveChoice.
                if (choice >= 0 && choice != cspec.getLineType())
                {
                    // different children have different line styles
                    if (!isApplyImmediately())
                    {
                        setChoice(indexOfLineType(choice));
                    }
                    else
                        deselectChoices();
                    return;
                }
                choice = (int) Math.rint(cspec.getLineType());
            }
        }
        else
        // just return line style
        {
            choice = spec.getLineType();
            String name = getMarkupBean().getMarkupEntityName();
            MarkupEntity entity = getMarkupBean().selectionGetEntity();

            // When an entity is selected, its runtime class name replaces the bean's entity name
            // for the type test below.
            if (entity != null)
            {
                name = entity.getClass().getName();
            }
            if (entity != null && name != null)
            {
                setEnabledAllChoices(false);

                // 7 - 2 = 5, so only indices 0–4 are enabled, unless the entity type listed below
                // raises the limit to 7 and enables all seven items.
                int maxChoice = lineStyleNames.length - 2;
                // these entities may also use the last two line styles
                if (name.equalsIgnoreCase("com.melsanor.markupbean.MarkupPolygon")
                        || name.startsWith("com.melsanor.markupbean.MarkupRectangle")
                        || name.equalsIgnoreCase("com.melsanor.markupbean.MarkupCircle")
                        || (name.equalsIgnoreCase("com.melsanor.markupbean.MarkupTextBox") && !getMarkupBean()
                                .getPageTransform().isTransformed()))
                {
                    maxChoice += 2;
                }
                else if (getChoice(maxChoice) || getChoice(maxChoice + 1))
                {
                    // For other entity types, if Arcs or Saw is still checked, choice falls back
                    // to type 0, so no disabled item stays checked.
                    choice = 0;
                }

                for (int i = 0; i < maxChoice; i++)
                {
                    setEnabledChoice(i, true);
                }
            }
            else
            {
                // With no selected entity, every style is offered.
                setEnabledAllChoices(true);
            }
        }
        // The type value becomes a menu index here; for example, type 7 checks item 6.
        setExclusiveChoice(indexOfLineType(choice));
    }

    @Override
    public void onMarkupEvent(MarkupEvent event)
    {
        switch (event.getEvent())
        {
        // These two events fall through to the updateChoices call after the switch.
        case MarkupEvent.ONENTITYADDED:
        case MarkupEvent.ONSELECTIONCHANGED:
            break;

        case MarkupEvent.ONMODECHANGED:
            // The parameter is cast to Character; mode 'D' always disables the menu.
            char actionMode = ((Character) event.getParameter()).charValue();
            if (actionMode == 'D')
            {
                setEnabled(false);
            }
            else
            {
                boolean state = MrkActionAbstractMenu
                        .getDefaultEnableValue(event.getParameter());
                setEnabled(state);
                // On entering mode 'A' with a default spec whose type differs from lineStyle, the
                // stored style is written back, its item is checked and the mode is set again with
                // false.
                if (state // menu items are enabled
                        && actionMode == 'A'
                        && getMarkupBean().getMarkupEntitySpec().getLineType() != lineStyle)
                {
                    // Apply the stored line style to the default spec.
                    getMarkupBean().getMarkupEntitySpec().setLineType(
                            lineStyle);
                    setExclusiveChoice(indexOfLineType(lineStyle));
                    getMarkupBean().setActionMode('A', false);

                }
            }
            break;
        // The next three cases first reload lineStyle from the default spec and then return, so
        // they skip the trailing updateChoices call; only MARKUPSETPROPERTY calls updateChoices
        // itself.
        case MarkupEvent.ONCREATEMARKUP:
            lineStyle = getMarkupBean().getMarkupEntitySpec().getLineType();
            return;
        case MarkupEvent.MARKUPSETPROPERTY:
            lineStyle = getMarkupBean().getMarkupEntitySpec().getLineType();
            updateChoices();
            return;
        case MarkupEvent.ONMARKUPLOADED:
            lineStyle = getMarkupBean().getMarkupEntitySpec().getLineType();
            updateData();
            return;
        default:
            return;
        }
        // The null check guards only this trailing refresh.
        if (getMarkupBean() != null)
            updateChoices();
    }

    @Override
    protected void setEnabled(boolean enable)
    {
        // The menu is enabled only when canModify also allows it.
        super.setEnabled(enable && canModify());
    }

}
