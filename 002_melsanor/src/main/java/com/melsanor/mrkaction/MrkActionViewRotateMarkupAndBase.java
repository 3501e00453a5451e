package com.melsanor.mrkaction;

/**
 * This action provides commands for changing rotation of the markups and base
 * files.
 */
public class MrkActionViewRotateMarkupAndBase extends MrkActionViewTransformMenu {
    // name of the action
    private static final String ROTATE_ACTION_NAME = "VIEW_ROTATE";
    // keys for choices in menu (choiceLabels are the menu text labels)
    private static final String[] choiceLabels = {"CW", "CCW"};
    // locale specific keys for choices in menu
    private static final String[] choiceKeys = {"VIEW_ROTATE_CLOCKWISE",
                                                "VIEW_ROTATE_COUNTER_CLOCKWISE"};

    // Angles that are supported by the rotate menu.
    private static final int[] ROTATION_ANGLES = new int[]{0, 90, 180, 270};

    public MrkActionViewRotateMarkupAndBase(){
        super(ROTATE_ACTION_NAME, true, choiceKeys, choiceLabels);
        setToolBarButtonMenuView();
        setCheckboxes(false);
        setExclusion(false);
        setCollaborationEventListener(true);
    }

    private void applyRotation(int rotateAngle) {
        // Set the Markup rotation angle.
        getMarkupBean().setRotationAngle(rotateAngle);
        // and set the rotation in the Performer as well.
        getPerformer().setRotate(rotateAngle);
    }

    public void choiceAction(int choice) {
        // Determine whether to increase or decrease the current rotate angle, 
        // depending on what flip is set.
        int flip = getPerformer().getFlip();
        if(flip == 1 || 
           flip == 2) {
            // With one mirror axis active, swap the directions so the on-screen turn matches the
            // label.
            choice = (choice == 0) ? 1 : 0;
        }

        // The performer's angle is the reference here; the sister action reads the markup's angle
        // instead.
        int currentRotateIndex = angleToIndex(getPerformer().getRotate());

        int nextRotateIndex = 0;
        switch (choice) {
            case 0:
                //CW
                nextRotateIndex = (currentRotateIndex + 3) % 4;
                break;
            default:
                // CCW
                nextRotateIndex = (currentRotateIndex + 1) % 4;
                break;
        }

        applyRotation(ROTATION_ANGLES[nextRotateIndex]);
    }

    private static int angleToIndex(int angle) {
        switch (angle) {
            case 0:
                return 0;
            case 90:
                return 1;
            case 180:
                return 2;
            case 270:
                return 3;
        }
        // Angles that are not a multiple of 90 in range fall back to index 0.
        return 0;
    }

    /**
     * Enabling follows the same file-type rules as viewActivated.
     */
    protected void setEnabledByCurrentState() {
        // Enabled state follows the same rules as on view activation.
        viewActivated();
    }
}
