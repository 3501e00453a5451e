package com.melsanor.mrkaction;

import com.melsanor.vuebean.event.VueEvent;

/**
 * This action provides commands for changing reflection of the markup along x
 * and y axis.
 */
public class MrkActionViewFlipMarkup extends MrkActionViewTransformMenu {
    // name of the action
    private static final String FLIP_ACTION_NAME = "MARKUP_FLIP";
    // keys for choices in menu (choiceLabels are the menu text labels)
    private static final String choiceLabels[] = {"Horizontal", "Vertical"};
    /**
     * The order sets the choice indexes: 0 toggles horizontal flip, anything else toggles
     * vertical.
     */
    private static final String choiceKeys[]={"VIEW_FLIP_HORIZONTAL",
                                              "VIEW_FLIP_VERTICAL"};
    
    public MrkActionViewFlipMarkup(){
        super(FLIP_ACTION_NAME, false, choiceKeys, choiceLabels);
        setCheckboxes(false);
        setExclusion(false);
        setCollaborationEventListener(true);
    }
    
    public void viewActivated() {
        if (getMarkupBean()!=null) {
            super.viewActivated();
        } else {
            // With no markup bean the transform cannot act, so the parent's file-type checks are
            // skipped.
            setEnabled(false);
        }
    }

    private void applyFlip(int flip) {
        // Set the Markups transform type.
        getMarkupBean().setFlip(flip);
        // Notify the other users about changes to the flip.
        if (getPerformer().getCollaborationBean() != null) {
            // Collaboration peers are notified only when a collaboration bean exists.
            getPerformer().notifyVueEvent(VueEvent.VIEWEVENT, VueEvent.ONVIEWCHANGED);
        }
    }

    public void choiceAction(int choice) {
        int flip = getMarkupBean().getFlip();
        int nextFlip = 0;

        switch (choice) {
            // Toggle the horizontal component of the current flip state.
            case 0:
                // Flip values act as bits, 1 for horizontal and 2 for vertical, so 3 is both;
                // toggling horizontal changes 2 into 3. Values outside 1 to 3 are treated as 0.
                switch (flip) {
                    case 1:
                        nextFlip = 0;
                        break;
                    case 2:
                        nextFlip =  3;
                        break;
                    case 3:
                        nextFlip = 2;
                        break;
                    default:
                        nextFlip = 1;
                        break;
                }
                break;
            // Toggle the vertical component of the current flip state.
            default:
                // Toggling the vertical bit: 1 becomes 3 and 3 becomes 1.
                switch (flip) {
                    case 1:
                        nextFlip = 3;
                        break;
                    case 2:
                        nextFlip = 0;
                        break;
                    case 3:
                        nextFlip = 1;
                        break;
                    default:
                        nextFlip = 2;
                        break;
                }
                break;
        }
        applyFlip(nextFlip);
    }
}
