/*
 * Shows a resizable dialog listing error messages from mass tools. The constructor loads the given
 * Vector into a list, and buildDialog puts a bundle message above a scrolling view of that list.
 * The OK and Help buttons close the dialog or open the frame's help.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CList;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.vueframe.VueFrame;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Vector;

/**
 * SMVueMassErrorDialog is the dialog that is used to report the error from Mass tools.
 */
public class SMVueMassErrorDialog extends VueBasicDialog {

    private CList errorList = GUIFactory.createList();

    public SMVueMassErrorDialog(VueFrame frame, String title, Vector errorMessages) {
        // Button order fixes the indices in buttonAction: 0 is OK, 1 is Help.
        super(frame, title, new String[] { "OK", "HELP" }, null, true);

        setResizable(true);
        errorList.setListData(errorMessages);
    }

    @Override
    protected void buildDialog() {
        super.buildDialog();

        CScrollPane detailScroll = GUIFactory.createScrollPane();
        detailScroll.setViewportView(((Component) errorList));
        // Sets the initial size of the list area; the dialog is resizable, so the user can enlarge
        // it.
        detailScroll.setPreferredSize(new Dimension(210, 140));

        final CLabel topMessage = GUIFactory.createLabel(getBundleString("MASS_PROP_FAIL_MSG_"));
        final CPanel messagePanel = GUIFactory.createPanel();
        messagePanel.setLayout(new BorderLayout());
        messagePanel.add((Component) topMessage, BorderLayout.NORTH);
        messagePanel.add((Component) detailScroll, BorderLayout.CENTER);
        addCenterComponent(messagePanel);
    }

    @Override
    protected void buttonAction(int button) {
        switch (button) {
        case 0: // ok button
            close();
            break;
        case 1: // help
            getFrame().showHelp();
            break;
        default:
            break;
        }
    }
}
