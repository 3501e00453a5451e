/*
 * Offers widths 1 to 5 plus a last "custom" choice; fixed choice i gives width i+1, and custom
 * takes the selection's current width in stored mode or a dialog value in immediate mode. In
 * stored mode the width goes to selectedLineWidth and a MARKUPSETPROPERTY event is broadcast. In
 * immediate mode it is saved in the profile and written, marked absolute, into the selection spec
 * and the bean's working spec. updateData maps the selection's width back to a choice and, in
 * stored mode, runs only once because dataLoaded latches.
 */
package com.melsanor.mrkaction;

import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.MarkupEntitySpec;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.mrkaction.dialogs.LineThicknessDialog;

public class MrkActionModifyLineThickness extends MrkActionModifyProperty {

    private double selectedLineWidth = 1.0d;
    private boolean customLineWidth = false;
    /**
     * Latches true on the first updateData, after which updateData does nothing unless
     * apply-immediately is on.
     */
    private boolean dataLoaded = false;

    public MrkActionModifyLineThickness() {

        super("MODIFY_LINE_THICKNESS_RMB", "MODIFY_LINE_THICKNESS",
                "MODIFY_LINE_THICKNESS_RMB",
                new String[]{"LINE_THICKNESS_ONE", "LINE_THICKNESS_TWO",
                        "LINE_THICKNESS_THREE", "LINE_THICKNESS_FOUR",
                        "LINE_THICKNESS_FIVE",
                        "LINE_THICKNESS_CUSTOM" });
        setItemView((byte) 0, 3);
        setExclusion(false);
        setCheckboxes(true);
    }

    public void choiceAction(int which) {
        setExclusiveChoice(which);
        double lineWidth = -1.0d;
        // With six children any index of 5 or more is custom; indexes 0 to 4 give widths 1.0 to
        // 5.0, e.g. index 2 gives 3.0.
        if (which >= getChildCount() - 1) // this is the "custom" menu
        {
            setCustomLineWidth(true);
            if (!isApplyImmediately()) {
                if (getMarkupBean().selectionIsGroup()) {
                    MarkupEntity[] children = getSelectedEntitySpec().getChildren();
                    // Reads the first child only, so a group selection needs at least one child
                    // here.
                    MarkupEntitySpec firstSpec = getMarkupBean().getMarkupEntitySpec(children[0]);
                    lineWidth = firstSpec.getLineWidth();
                } else {
                    lineWidth = getSelectedEntitySpec().getLineWidth();
                }
                setSelectedLineWidth(lineWidth);
                fireMarkupEvent();
                return;
            }
            LineThicknessDialog dialog = new LineThicknessDialog(getFrame());
            dialog.show();
            // On cancel nothing is applied, though the custom choice is already checked and
            // customLineWidth is already true.
            if (!dialog.isConfirmed()) {
                return;
            }
            lineWidth = dialog.getThickness();
        } else { // this is one of 1 - 5
            setCustomLineWidth(false);
            lineWidth = which + 1;
        }

        if (!isApplyImmediately()) {
            setSelectedLineWidth(lineWidth);
            fireMarkupEvent();
        } else {
            // The width is saved under "Markup Options"/"LineThickness" before any spec changes.
            getProfile().addDouble("Markup Options", "LineThickness", lineWidth);

            MarkupEntitySpec spec = getSelectedEntitySpec();
            if (spec != null) {
                spec.setLineWidth(lineWidth);
                // Both specs are marked absolute alongside the new width.
                spec.setLineWidthAbsolute(true);
                setSelectionSpec(spec);
            }

            getMarkupBean().getMarkupEntitySpec().setLineWidth(lineWidth);
            getMarkupBean().getMarkupEntitySpec().setLineWidthAbsolute(true);

            // Same mode 'A' handling as the line-style action: reset the mode, then refresh the
            // choice.
            if (getMarkupBean().getActionMode() == 'A') {
                getMarkupBean().setActionMode('A', false);
                updateData();
            }
        }
    }

    public void setItemViewPriority() {
        if (!isApplyImmediately())
        {
            setItemView((byte) 3, 2);
        } else {
            setItemView((byte) 0, 1);
        }
    }

    public void setSelectedLineWidth(double lineWidth) {
        this.selectedLineWidth = lineWidth;
    }

    public double getSelectedLineWidth() {
        return selectedLineWidth;
    }

    public void setCustomLineWidth(boolean isCustom) {
        this.customLineWidth = isCustom;
    }

    public boolean getCustomLineWidth() {
        return customLineWidth;
    }

    private void fireMarkupEvent() {
        MarkupBean bean = getMarkupBean();
        if (bean != null) {
            MarkupEvent event = new MarkupEvent(bean, MarkupEvent.MARKUPSETPROPERTY, bean.getActiveMarkup());
            bean.getMarkupBroadcaster().notifyListeners(event);
        }
    }

    /**
     * Update the line thickness choice from the current selection.
     */
    public void updateData() {
        // In immediate mode this runs on every call; in stored mode only the first call gets
        // through.
        if (isApplyImmediately() || !dataLoaded) {
            dataLoaded = true;
            int current = -1;

            if (getMarkupBean().selectionIsGroup()) // Group.
            {
                MarkupEntity[] children = getSelectedEntitySpec().getChildren();
                for (int i = 0; i < children.length; i++) {
                    MarkupEntitySpec entryspec = getMarkupBean().getMarkupEntitySpec(children[i]);

                    // The running value is a rounded int while the child width is compared
                    // unrounded, so widths 2.0 and 2.4 count as different.
                    if ((current >= 0)
                            && (current != entryspec.getLineWidth())) {
                        // Heterogeneous.
                        if (!isApplyImmediately()) {
                            // Width w checks choice w-1 clamped to the children: width 0 checks
                            // index 0 and width 9 checks index 5, the custom entry.
                            setChoice(Math.max(0, Math.min(current - 1, getChildCount() - 1)));
                        } else {
                            deselectChoices();
                        }
                        return;
                    }
                    current = (int) Math.rint(entryspec.getLineWidth());
                }
            } else // Single entity.
            {
                // A single entity's width is rounded, e.g. 2.6 becomes 3 and checks the third
                // choice.
                current = (int) Math.rint(getSelectedEntitySpec().getLineWidth());
            }

            // Clamp to the available choices.
            setExclusiveChoice(Math.max(0, Math.min(current - 1, getChildCount() - 1)));
        }
    }

    protected void setEnabled(boolean flag) {
        super.setEnabled(flag && hasActiveLayer());
    }
}
