/*
 * Shows an error message with an icon, an OK button and a details toggle that reveals a read-only
 * text area with the stack trace. Whether details start expanded comes from the profile option
 * DETAILEDERROR, which close writes back, so the choice carries over to the next error dialog. The
 * detail text is a VueRemoteException's remote stack trace when one exists, otherwise a local
 * stack trace, or a one-line summary as a fallback. buildDialog must run before the buttons and
 * panels that dialogAction and toggleDetails use exist.
 */
package com.melsanor.dialogs;

import com.melsanor.core.VueRemoteException;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTextArea;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.gui.StackLayout;
import com.melsanor.vueframe.VueFrame;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.PrintWriter;
import java.io.StringWriter;

public class ErrorDialog extends VueBasicDialog
{
    private final static int DETAIL_HEIGHT = 150;
    private final static int MESSAGE_WIDTH = 60;

    private static String ERROR_ICON_PATH = "/com/melsanor/vueframe/images/error.gif";

    /**
     * Button index in array
     */
    private static final int BUTTON_OK_INDEX = 0;
    private static final int BUTTON_DETAIL_INDEX = 1;

    private String message;
    private Throwable error;

    private CIcon icon;
    private CLabel iconLabel;

    private CButton okButton;
    private CButton detailsButton;
    private CLabel messageLabel;

    private CTextArea detailsTextArea;
    private CScrollPane detailsScrollPane;
    private CPanel detailsPanel;

    private boolean detailsVisible;

    public ErrorDialog(VueFrame vueFrame, String message, Throwable error)
    {
        // No button names are passed up; the OK and details buttons are built and wired in
        // buildDialog instead.
        super(vueFrame, "ERROR", null, null, true);

        this.message = message;
        this.error = error;
    }

    public void close()
    {
        // Saved before the base close runs, so the current expanded state is what the next dialog
        // restores.
        getBean().getProfile().addBoolean("Options", "DETAILEDERROR", detailsVisible);
        super.close();
    }

    public void buildDialog()
    {
        super.buildDialog();

        detailsVisible = false;
        detailsVisible = getBean().getProfile().getBoolean("Options", "DETAILEDERROR", false);

        icon = IconCache.loadIcon(ERROR_ICON_PATH);

        iconLabel = GUIFactory.createLabel();
        iconLabel.setIcon(icon);

        CPanel westPanel = GUIFactory.createPanel(new StackLayout(1, 1, 10, 10));
        westPanel.setBorder(null);

        okButton = createButton("OK");
        westPanel.add((Component) okButton);
        okButton.addActionListener(this);

        detailsButton = GUIFactory.createButton();
        westPanel.add((Component) detailsButton);
        detailsButton.addActionListener(this);

        messageLabel = GUIFactory.createLabel(getPaddedMessage());

        // Create the header panel
        CPanel northPanel = GUIFactory.createPanel();
        northPanel.add((Component) iconLabel, BorderLayout.WEST);
        northPanel.add((Component) messageLabel, BorderLayout.CENTER);
        northPanel.add((Component) westPanel, BorderLayout.EAST);

        addNorthComponent(northPanel);

        // Create the detail panel
        detailsPanel = GUIFactory.createPanel();
        detailsPanel.setBorder(GUIFactory.createTitledBorder(getString("DETAIL")));

        // Create the detail text area
        detailsTextArea = GUIFactory.createTextArea();

        detailsTextArea.setAlignment(0);
        detailsTextArea.setLineWrap(false);
        detailsTextArea.setEditable(false);

        // Set the detail text
        String text = getErrorText(error);
        // Falls back to the summary only when a remote exception has no detail stack trace; a null
        // error gives "" here and leaves the area empty.
        if (text == null)
        {
            text = getErrorSummary(error);
        }
        detailsTextArea.setText(text);

        detailsScrollPane = GUIFactory.createScrollPane(detailsTextArea);
        // The pane is shrunk to 1x1 before pack, so the packed width comes from the header. It is
        // then sized to 5/6 of that width and 150 pixels high; for example, a 600-pixel dialog
        // gives 500x150.
        detailsScrollPane.setPreferredSize(new Dimension(1, 1));

        detailsPanel.add((Component) detailsScrollPane);

        if (detailsVisible)
        {
            detailsButton.setText(getString("DETAIL") + " <<<");
            addCenterComponent(detailsPanel);
        }
        else
        {
            detailsButton.setText(getString("DETAIL") + " >>>");
        }
        pack();
        detailsScrollPane.setPreferredSize(new Dimension(5 * getSize().width / 6, DETAIL_HEIGHT));
    }

    private String getErrorText(Throwable t)
    {

        if (t instanceof VueRemoteException)
        {
            // The trace comes from the deepest remote exception in the chain, not from the one
            // that was thrown.
            VueRemoteException vre = getRootRemoteException((VueRemoteException) t);

            String detailStackTrace = vre.getDetailStackTrace();

            if (detailStackTrace != null)
            {
                return detailStackTrace;
            }
            else
            {
                return null;

            }
        }
        else if (t == null)
        {
            return "";
        }
        else
        {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            t.printStackTrace(printWriter);
            printWriter.close();

            return stringWriter.toString();
        }
    }

    private String getErrorSummary(Throwable t)
    {
        if (t instanceof VueRemoteException)
        {
            VueRemoteException vre = getRootRemoteException((VueRemoteException) t);

            return vre.toString() + "\n";

        }
        else if (t != null)
        {
            return t.toString() + "\n";

        }
        else
        {
            return null;
        }
    }

    private VueRemoteException getRootRemoteException(VueRemoteException vre)
    {
        // Recurses only while the detail is itself a remote exception with a non-null detail. For
        // a chain A→B→C where C has no detail, the result is B.
        Throwable t = vre.getDetail();
        if (t instanceof VueRemoteException)
        {
            VueRemoteException currentException = (VueRemoteException) t;
            if (currentException.getDetail() != null)
            {
                return getRootRemoteException(currentException);
            }
        }
        return vre;
    }

    private String getPaddedMessage()
    {
        if (message.length() >= MESSAGE_WIDTH)
            return message;

        // Pads with spaces to 60 characters so short messages do not make the dialog narrow. For
        // example, a 45-character message gets 15 spaces; longer messages are left unchanged.
        int additional = MESSAGE_WIDTH - message.length();
        StringBuffer sb = new StringBuffer(additional);

        for (int i = 0; i < additional; i++)
        {
            sb.append(" ");
        }

        return message + sb.toString();
    }

    public void dialogAction(ActionEvent event)
    {
        Object target = event.getSource();

        if (target == okButton)
        {
            close();
        }
        else if (target == detailsButton)
        {
            toggleDetails();
        }
        else
        {
            super.dialogAction(event);
        }
    }

    public void toggleDetails()
    {
        if (detailsVisible)
        {
            detailsButton.setText(getString("DETAIL") + " >>>");
            // Clears the whole center panel, not only the details panel, so anything else added
            // there is removed as well.
            getCenterPanel().removeAll();
        }
        else
        {
            detailsButton.setText(getString("DETAIL") + " <<<");
            addCenterComponent(detailsPanel);
        }

        pack();

        // The flag is flipped after the layout change, so it always describes what is currently
        // shown.
        detailsVisible = !detailsVisible;
    }

}
