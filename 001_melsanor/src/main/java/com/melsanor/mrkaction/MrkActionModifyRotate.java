package com.melsanor.mrkaction;

import com.melsanor.markupbean.MarkupEntity;

/**
 * Changes the rotatable setting
 *
 */
public class MrkActionModifyRotate extends MrkActionMultiMenu {
    private static final String rotateLabels[] = {"MODIFY_ROTATE" };
    /**
     * The toggled state survives selection changes and is reapplied whenever a rotatable entity is
     * selected.
     */
    private boolean rotationAllowed = false;

    /**
     * Default constructor
     */
    public MrkActionModifyRotate() {
        super(null, null, rotateLabels);
        setMenuImagePriority((byte) 2);
        setCheckboxes(true);
    }

    public void buttonPressed() {
        choiceAction();
    }

    public void choiceAction(int pIndex) {
        // There is only one choice, so the index is ignored and each call toggles.
        rotationAllowed = !rotationAllowed;
        applyRotation(rotationAllowed);
    }

    /**
     * Apply the rotation to the current markup entity selection and leave it in
     * this state.
     *
     * @param rotation - set to true to make the current entity rotateable.
     */
    private void applyRotation(boolean rotation) {
        getMarkupBean().selectionAllowRotation(rotation);
        setChoice(rotation);
    }

    public void viewActivated() {
        super.viewActivated();
        if (getMarkupBean() != null) {
            updateData();
        } else {
            // Without a bean, updateData is skipped because it reads the bean directly.
            setEnabled(false);
        }
    }

    /**
     * When the markup selection changes, change the rotatability setting.
     */
    public void updateData() {
        MarkupEntity selection = getMarkupBean().selectionGetEntity();
        boolean rotatable = ((selection != null) && (selection.isFreeRotationEnabled()));
        setEnabled(rotatable);
        // A non-rotatable selection is set to false, but rotationAllowed itself is kept.
        if (!rotatable) {
            applyRotation(false);
        } else {
            applyRotation(rotationAllowed);
        }
    }
}
