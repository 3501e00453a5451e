package com.melsanor.vueaction;

/**
 * Action for rotating the view.
 */
public class VueActionViewRotate extends VueActionViewTransform {

    private static final String VIEW_KEY = "VIEW_ROTATE";

    // direction indexes
    private static final String [] DIRECTION_KEYS = { "CW", "CCW" };

    // menu names
    private static final String [] ROTATE_KEYS = { "VIEW_ROTATE_CLOCKWISE", "VIEW_ROTATE_COUNTER_CLOCKWISE" };

    // list of the four rotation angles
    private static final int [] ROTATE_ANGLES = { 0, 90, 180, 270 };

    public VueActionViewRotate() {
        super(VIEW_KEY, ROTATE_KEYS, DIRECTION_KEYS);
        // show the choices as a toolbar button menu
        setToolBarButtonMenuView();
    }// end method

    protected void transform(int choice) {
        // change clockwise to counter-clockwise and conversely if the drawing
        // is flipped
        int flip = getPerformer().getFlip();
        // Flip values 1 and 2 are the single-axis flips. Either one mirrors the drawing, so the
        // rotation direction is swapped to keep the visible turn correct.
        if (flip == 1 || flip == 2) {
            choice = (choice == 0 ? 1 : 0);
        }// end if
        // find the new angle
        int angleIndex = getRotationIndex(getPerformer().getRotate());
        int rotation;
        switch (choice) {
        case 0: // clockwise
            // Adding 3 modulo 4 steps back one index, e.g. 0 becomes 3 (270) and 1 becomes 0.
            rotation = (angleIndex + 3) % 4;
            break;
        default: // counter clockwise
            rotation = (angleIndex + 1) % 4;
        }// end switch
        // set the rotation
        getPerformer().setRotate(ROTATE_ANGLES[rotation]);
    }// end method

    private static int getRotationIndex(int rotation) {
        int index = 0;
        switch (rotation) {
        case 90:
            index = 1;
            break;
        case 180:
            index = 2;
            break;
        case 270:
            index = 3;
            break;
        }
        return index;
    }

    protected void resetTransform() {
        disableTransformation();
    }// end method

    protected void disableTransformation() {
        // rotate to NONE
        getPerformer().setRotate(ROTATE_ANGLES[0]);
    }// end method

    private String getFlipKey(int flip) {
        String key = null;
        switch (flip) {
        case 0:
            key = "FLIPNONE";
            break;
        case 1:
            key = "FLIPX";
            break;
        case 2:
            key = "FLIPY";
            break;
        case 3:
            key = "FLIPXY";
            break;
        }// end switch
        return key;
    }// end method

}// end class
