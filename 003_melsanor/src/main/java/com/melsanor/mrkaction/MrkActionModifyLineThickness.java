/*
 * Runs a markup menu action for line thickness: preset items 0–4 map to widths 1–5, and the last
 * item leads to a custom width. choiceAction works out the width and then either keeps it in
 * selectedLineWidth for a later apply, or saves it to the profile and writes it to the selection
 * spec and the bean's default spec. updateData goes the other way: it rounds the current width and
 * checks item width - 1, clamped to the item range. In deferred mode updateData loads only once,
 * which the dataLoaded flag tracks.
 */
package com.melsanor.mrkaction;

import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.MarkupEntitySpec;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.mrkaction.dialogs.LineWidthDialog;

public class MrkActionModifyLineThickness extends MrkActionModifyProperty
{

    /**
     * Pending width for deferred mode; it stays 1.0 until a choice is made.
     */
    private double selectedLineWidth = 1.0;
    /**
     * True after the last (custom) item is picked, false after a preset.
     */
    private boolean customLineWidth = false;
    /**
     * Set by the first updateData call and not cleared in this class, so in deferred mode later
     * calls leave the checked item alone.
     */
    private boolean dataLoaded = false;

    public MrkActionModifyLineThickness()
    {
        super(
                "MODIFY_LINE_THICKNESS_RMB",
                "MODIFY_LINE_THICKNESS",
                "MODIFY_LINE_THICKNESS_RMB",
                new String[] { "LINE_THICKNESS_ONE", "LINE_THICKNESS_TWO",
                        "LINE_THICKNESS_THREE", "LINE_THICKNESS_FOUR",
                        "LINE_THICKNESS_FIVE", "LINE_THICKNESS_CUSTOM" });
        setItemView((byte) 0, 3);
        setExclusion(false);
        setCheckboxes(true);

    }

    @Override
    public void choiceAction(int choice)
    {
        double lineWidth;
        setExclusiveChoice(choice);
        // The last item, or any index beyond it, takes the custom path.
        if (choice >= getChildCount() - 1) // custom thickness
        {
            setCustomLineWidth(true);

            if (!isApplyImmediately())
            {
                // In deferred mode no dialog is shown; the current width of the first group child,
                // or of the single selection, becomes the pending width.
                lineWidth = 1;

                if (getMarkupBean().selectionIsGroup())
                {
                    MarkupEntity[] children = getSelectionSpec()
                            .getChildren();
                    lineWidth = getMarkupBean().getMarkupEntitySpec(children[0])
                            .getLineWidth();
                }
                else
                // just return line thickness
                {
                    lineWidth = getSelectionSpec().getLineWidth();
                }
                setSelectedLineWidth(lineWidth);
                // Listeners are told with event code 16, and the method returns before the shared
                // apply step below.
                fireMarkupEvent();
                return;
            }

            LineWidthDialog dialog = new LineWidthDialog(getFrame());

            dialog.show();

            // On cancel, only the checked item and the custom flag set above have changed.
            if (!dialog.getResult())
            {
                // no value accepted, so return
                return;
            }
            lineWidth = dialog.getLineWidth();

        }
        else
        {
            setCustomLineWidth(false);
            // A preset width is index + 1; for example, choice 2 gives width 3.
            lineWidth = choice + 1;
        }
        // else go on to change line thickness

        if (!isApplyImmediately())
        {
            setSelectedLineWidth(lineWidth);
        }
        else
        {
            // The width is saved to the profile under "Markup Options"/"LineThickness" even when
            // there is no selection spec.
            getProfile().addDouble("Markup Options", "LineThickness", lineWidth);

            MarkupEntitySpec spec = getSelectionSpec();
            if (spec != null)
            {
                spec.setLineWidth(lineWidth);

                spec.setLineWidthAbsolute(true);
                // The absolute flag and mask 40 are in place only for applySpec; the mask goes
                // back to -1 afterwards.
                spec.setMask(40);
                applySpec(spec);
                spec.setMask(-1); // reset for future use
            }

            // Set the default markup entity spec to reflect the change.
            getMarkupBean().getMarkupEntitySpec().setLineWidth(lineWidth);
            // The default spec also becomes absolute, so it matches the widths applied to the
            // selection.
            getMarkupBean().getMarkupEntitySpec().setLineWidthAbsolute(true);

            if (getMarkupBean().getActionMode() == 'A')
            {
                getMarkupBean().setActionMode('A', false);
                // In mode 'A', the mode is set again with false and the checked item is reloaded.
                updateData();
            }
        }
    }

    public void setItemViewPriority()
    {
        // Picks one of two item view settings, depending on whether changes apply immediately.
        if (!isApplyImmediately())
        {
            setItemView((byte) 3, 2);
        }
        else
        {
            setItemView((byte) 0, 1);
        }
    }

    public void setSelectedLineWidth(double width)
    {
        selectedLineWidth = width;
    }

    public double getSelectedLineWidth()
    {
        return selectedLineWidth;
    }

    public void setCustomLineWidth(boolean custom)
    {
        customLineWidth = custom;
    }

    public boolean getCustomLineWidth()
    {
        return customLineWidth;
    }

    private void fireMarkupEvent()
    {
        // Does nothing when no bean is attached; otherwise it broadcasts code 16 with the active
        // markup.
        MarkupBean markupBean = getMarkupBean();
        if (markupBean != null)
        {
            MarkupEvent event = new MarkupEvent(markupBean,
                    16,
                    markupBean.getActiveMarkup());
            markupBean.getMarkupBroadcaster().notifyListeners(event);
        }

    }

    @Override
    public void updateData()
    {
        // load only once unless changes are applied immediately
        if (isApplyImmediately() || !dataLoaded)
        {
            dataLoaded = true;

            // choice holds a rounded width, with -1 meaning no child has been read yet.
            int choice = -1;
            // GROUP: show the line thickness if all selected entities
            // have the same line thickness
            if (getMarkupBean().selectionIsGroup())
            {
                MarkupEntity[] children = getSelectionSpec().getChildren();

                for (int j = 0; j < children.length; ++j)
                {
                    MarkupEntitySpec cspec = getMarkupBean()
                            .getMarkupEntitySpec(children[j]);
                    // The int choice is compared with the raw double width: a first child of 2.0
                    // gives choice 2, and a second child of 2.4 then differs, so the group counts
                    // as mixed.
                    if (choice >= 0 && choice != cspec.getLineWidth())
                    {
                        // different children have different line thicknesses
                        if (!isApplyImmediately())
                        {
                            // Mixed widths in deferred mode check the item for the previous
                            // child's rounded width, clamped to the item range.
                            setChoice(Math.max(0, Math.min(choice - 1,
                                    getChildCount() - 1)));
                        }
                        else
                            deselectChoices();
                        return;
                    }
                    choice = (int) Math.rint(cspec.getLineWidth());
                }
            }
            else
            // just return line thickness
            {
                // Rounded to the nearest whole width; for example, 2.6 becomes 3 and checks item
                // 2.
                choice = (int) Math.rint(getSelectionSpec()
                        .getLineWidth());
            }
            // Width to index is width - 1, clamped: width 3 gives item 2, widths 0 or -1 give item
            // 0, and an oversized width such as 9 lands on the last item.
            setExclusiveChoice(Math.max(0, Math.min(choice - 1,
                    getChildCount() - 1)));
        }
    }

    @Override
    protected void setEnabled(boolean enable)
    {
        // The menu is enabled only when canModify also allows it.
        super.setEnabled(enable && canModify());
    }

}
