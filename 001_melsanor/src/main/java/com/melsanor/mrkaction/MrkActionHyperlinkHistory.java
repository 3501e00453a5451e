/*
 * Hyperlink menu variant built through the labelled constructor, so it never auto-fires; views of
 * type 5 are added only when the frame has a parent frame.
 */
package com.melsanor.mrkaction;

public class MrkActionHyperlinkHistory extends MrkActionHyperlink {

    public MrkActionHyperlinkHistory() {
        super(null, null);
    }

    protected boolean shouldAddView(int type, String viewType) {
        boolean show = super.shouldAddView(type, viewType); if (type == 5) {
            show = show && (getFrame() != null) && (getFrame().getParentFrame() != null);
        }
        return show;
    }
}
