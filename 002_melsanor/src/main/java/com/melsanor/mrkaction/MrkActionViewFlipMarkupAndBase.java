package com.melsanor.mrkaction;

/**
 * This action provides commands for changing reflection of the markup and
 * base file along x and y axis.
 */
public class MrkActionViewFlipMarkupAndBase extends MrkActionViewTransformMenu {
    // name of the action
    private static final String FLIP_ACTION_NAME = "VIEW_FLIP";
    // keys for choices in menu (choiceLabels are the menu text labels)
    private static final String choiceLabels[] = {"Horizontal", "Vertical"};
    /**
     * Index 0 toggles horizontal and every other index toggles vertical.
     */
    private static final String choiceKeys[]={"VIEW_FLIP_HORIZONTAL",
                                              "VIEW_FLIP_VERTICAL"};
    
    public MrkActionViewFlipMarkupAndBase(){
        super(FLIP_ACTION_NAME, true, choiceKeys, choiceLabels);
        setToolBarButtonMenuView();
        setCheckboxes(false);
        setExclusion(false);
        setCollaborationEventListener(true);
    }

    private void applyFlip(int flip) {
        // Set the base/markup flip.
        getMarkupBean().setFlip(flip);
        // The markup and the base file get the same flip value so they stay aligned.
        getPerformer().setFlip(flip);
    }

    public void choiceAction(int choice) {
        // The current state is read from the performer, so the base file's flip drives the next
        // value.
        int flip = getPerformer().getFlip();
        int nextFlip = 0;

        switch (choice) {
            // Toggle the horizontal component of the current flip state.
            case 0:
                // Horizontal toggle on the two-bit flip value; values other than 1, 2 or 3 count
                // as 0.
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
                // Vertical toggle: 1 becomes 3 and 2 becomes 0.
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
    
    /**
     * Re-running the view-activation rules keeps the enabled state consistent with the base file
     * type.
     */
    protected void setEnabledByCurrentState() {
        // Enabled state follows the same rules as on view activation.
        viewActivated();
    }
}
