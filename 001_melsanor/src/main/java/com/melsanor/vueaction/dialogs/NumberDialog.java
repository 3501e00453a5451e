package com.melsanor.vueaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.vueframe.VueFrame;

/**
 * Asks for a number from 1 to a maximum (a page or document number); OK accepts it only when the
 * text is such a number.
 */
public class NumberDialog extends VueBasicDialog {
    private final String labelKey;
    private final int maximum;
    private final CTextField numberField = GUIFactory.createTextField();
    private int number;

    /**
     * @param frame the owner frame
     * @param labelKey resource key of the label in front of the field
     * @param titleKey resource key of the title
     * @param maximum the highest number accepted
     */
    public NumberDialog(VueFrame frame, String labelKey, String titleKey, int maximum) {
        super(frame, titleKey, new String[] {"OK", "CANCEL"}, null, true);
        this.labelKey = labelKey;
        this.maximum = maximum;
    }

    protected void buildDialog() {
        super.buildDialog();
        numberField.setColumns(6);
        addCenterComponent(createRowPanel(labelKey, numberField));
    }

    public void setNumber(int number) {
        this.number = number;
        numberField.setText(Integer.toString(number));
    }

    public int getNumber() {
        return number;
    }

    protected void buttonAction(int index) {
        if (index == 0) {
            int value;
            try {
                value = Integer.parseInt(numberField.getText().trim());
            } catch (NumberFormatException e) {
                value = 0;
            }
            if (value < 1 || value > maximum) {
                // the dialog stays open on a number out of range
                numberField.selectAll();
                numberField.requestFocus();
                return;
            }
            number = value;
        }
        super.buttonAction(index);
    }
}
