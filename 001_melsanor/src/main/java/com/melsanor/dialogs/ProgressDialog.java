/*
 * Shows a progress bar with a single CANCEL button on behalf of a ProgressController. The bar's
 * value and range are set through the public methods, and closing the dialog, by Cancel or by a
 * direct call to close, first marks the controller finished.
 */
package com.melsanor.dialogs;

import com.melsanor.gui.CButton;
import com.melsanor.gui.CProgressBar;
import com.melsanor.gui.GUIFactory;
import com.melsanor.vueframe.VueFrame;

import java.awt.Dimension;

class ProgressDialog extends VueBasicDialog {

    private CProgressBar progressBar;
    private CButton cancelButton;
    private final ProgressController handler;

    public ProgressDialog(ProgressController handler, VueFrame frame,
            String title) {

        // The only button is CANCEL, so it has index 0 in buttonAction.
        super(frame, title, new String[]{"CANCEL"}, null, true);

        this.handler = handler;

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        initProgressBar();
    }

    private void initProgressBar() {
        progressBar = GUIFactory.createProgressBar();
        progressBar.setPreferredSize(new Dimension(350, 22));
    }

    protected void buildDialog() {
        super.buildDialog();

        addCenterComponent(progressBar);
    }

    public void setProgress(int value) {
        progressBar.setValue(value);
    }

    public int getProgress() {
        return progressBar.getValue();
    }

    public void setProgressRange(int min, int max) {
        progressBar.setMinimum(min);
        progressBar.setMaximum(max);
    }

    public void close() {
        // The controller is marked before the base close runs, both for Cancel and for outside
        // callers of close.
        ProgressController.markFinished(handler);

        super.close();
    }

    protected void buttonAction(int buttonIndex) {
        switch (buttonIndex) {
            // Cancel goes through close so that the controller is marked as well; other indices do
            // nothing.
            case 0: {
                close();
            }
        }
    }
}
