/*
 * Shows one document's author, modification text and description in a resizable dialog. The value
 * labels and the wrapped, read-only description area are created in the constructor. buildDialog
 * places them in the layout, and setInfo fills them along with the dialog title.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTextArea;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.vueframe.VueFrame;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;

public class DocumentInfoDialog extends VueBasicDialog {
    private CTextArea descriptionArea;
    private CLabel authorLabel;
    private CLabel modifiedLabel;

    public DocumentInfoDialog(final VueFrame frame) {
        super(frame, null);
        setResizable(true);
        descriptionArea = GUIFactory.createTextArea();
        descriptionArea.setLineWrap(true);
        descriptionArea.setEditable(false);
        authorLabel = GUIFactory.createLabel();
        modifiedLabel = GUIFactory.createLabel();
    }

    protected void buildDialog() {
        // A 200 by 150 preferred size is set on the root pane before pack, so pack sizes the
        // dialog to it.
        final Dimension size = new Dimension(200, 150);
        getRootPane().setPreferredSize(size);
        getContentPane().setLayout(new BorderLayout(0, 0));
        final CScrollPane scrollPane = GUIFactory.createScrollPane();
        // Caption and value labels are added in pairs, one pair per row.
        final CPanel tablePanel = GUIFactory.createPanel(
                new StackLayout(2, 0, 10, 2));
        tablePanel.setBorder(GUIFactory.createEmptyBorder(new Insets(2, 2, 2, 2)));

        scrollPane.setViewportView(descriptionArea);

        tablePanel.add(GUIFactory.createLabel(getResourceString("AUTHOR")));
        tablePanel.add(authorLabel);

        tablePanel.add(GUIFactory.createLabel(getResourceString("MODIFIED")));
        tablePanel.add(modifiedLabel);

        getContentPane().add((Component) tablePanel, BorderLayout.NORTH);
        // BorderLayout gives the center any extra space on resize, so the description grows while
        // the info rows stay fixed at the top.
        getContentPane().add((Component) scrollPane, BorderLayout.CENTER);
        pack();
    }

    public void setInfo(final String title, final String author,
                        final String modified, final String description) {
        setTitle(title);
        authorLabel.setText(author);
        modifiedLabel.setText(modified);
        descriptionArea.setText(description);

        // Moves the caret back to the start so the scrolled view begins at the top of the
        // description.
        descriptionArea.setCaretPosition(0);
    }
}
