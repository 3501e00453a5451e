package com.melsanor.mrkaction;

import com.melsanor.vuebean.event.VueEvent;

/**
 * This action provides commands for rotating the markup.
 */
public class MrkActionViewRotateMarkup extends MrkActionViewTransformMenu {
    // name of the action
    private static final String ROTATE_ACTION_NAME = "MARKUP_ROTATE";
    // keys for choices in menu (choiceLabels are the menu text labels)
    private static final String[] choiceLabels = {"CW", "CCW"};
    // locale specific keys for choices in menu
    private static final String[] choiceKeys = {"VIEW_ROTATE_CLOCKWISE",
                                                "VIEW_ROTATE_COUNTER_CLOCKWISE"};
    
    // Angles that are supported by the rotate menu.
    private static final int[] ROTATION_ANGLES = new int[]{0, 90, 180, 270};

    public MrkActionViewRotateMarkup(){
        super(ROTATE_ACTION_NAME, false, choiceKeys, choiceLabels);
        setCheckboxes(false);
        setExclusion(false);
        setCollaborationEventListener(true);
    }

    public void viewActivated() {
        if (getMarkupBean()!=null) {
            super.viewActivated();
        } else {
            setEnabled(false);
        }
    }

    private void applyRotation(int rotateAngle) {
        // Set the Markup rotation angle.
        getMarkupBean().setRotationAngle(rotateAngle);
        // Notify the other users about changes to the rotation.
        if (getPerformer().getCollaborationBean() != null) {
            // Peers are told about the change only during a collaboration session.
            getPerformer().notifyVueEvent(VueEvent.VIEWEVENT, VueEvent.ONVIEWCHANGED);
        }
    }

    public void choiceAction(int choice) {
        // Determine whether to increase or decrease the current rotate angle, 
        // depending on what flip is set.
        int flip = getPerformer().getFlip();
        // A single mirror reverses the apparent direction of turn, so CW and CCW are swapped; a
        // double flip, 3, keeps them.
        if(flip == 1 || 
           flip == 2) {
            choice = (choice == 0) ? 1 : 0;
        }

        // Angles outside 0, 90, 180 and 270 map to index 0.
        int currentRotateIndex = angleToIndex(getMarkupBean().getRotate());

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
        // Any other angle counts as 0 degrees.
        return 0;
    }
}
