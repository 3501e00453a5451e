/*
 * Lets the user edit a note's name, author and keywords in three prefilled text fields, with OK
 * and Cancel buttons that buildLayout lays out in the constructor. On OK, actionPerformed checks
 * the name first. A blank or whitespace-only name keeps the dialog open, shows a warning and puts
 * focus on the name field. Otherwise OK records true and Cancel records false, and either way the
 * dialog closes. Callers then read the edited values through the getters.
 */
package com.melsanor.markupbean.dialogs;

import com.melsanor.gui.CButton;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.Resources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

public class NoteInformationDialog extends MarkupDialog implements ActionListener {

    private CTextField m_nameField;
    private CTextField m_authorField;
    private CTextField m_keywordsField;
    private CButton m_okButton;
    private CButton m_cancelButton;

    static final long serialVersionUID = -195693839682163341L;

    public NoteInformationDialog(Frame owner, final String strName, final String strAuthor, final String strKeywords) {
        // localize is static because it is called inside super(...), before the instance exists.
        super(owner, localize("NOTE_INFORMATION"));

        m_nameField = GUIFactory.createTextField(strName);
        m_authorField = GUIFactory.createTextField(strAuthor);
        m_keywordsField = GUIFactory.createTextField(strKeywords);

        m_okButton = GUIFactory.createButton();
        m_cancelButton = GUIFactory.createButton();

        buildLayout();
    }

    /**
     * This overrides Component.getName, so it returns the name field's text rather than the
     * component's own name.
     */
    public String getName() {
        return m_nameField.getText();
    }

    public String getAuthor() {
        return m_authorField.getText();
    }

    public String getKeywords() {
        return m_keywordsField.getText();
    }

    protected void buildLayout() {
        CPanel mainPanel = GUIFactory.createPanel();
        mainPanel.setLayout(new StackLayout(2, 0, 10, 10));
        mainPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(7, 7, 7, 7)));

        mainPanel.add((Component) createLabel("NAME_"));
        // Each field gets the same preferred 300 by 25 size, so the width does not depend on the
        // initial text.
        m_nameField.setPreferredSize(new Dimension(300, 25));
        mainPanel.add((Component) m_nameField);

        mainPanel.add((Component) createLabel("AUTHOR"));
        m_authorField.setPreferredSize(new Dimension(300, 25));
        mainPanel.add((Component) m_authorField);

        mainPanel.add((Component) createLabel("KEYWORDS"));
        m_keywordsField.setPreferredSize(new Dimension(300, 25));
        mainPanel.add((Component) m_keywordsField);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add((Component) mainPanel, BorderLayout.CENTER);

        //Button Panel
        CPanel buttonPanel = GUIFactory.createPanel(new StackLayout(2, 5, 7, 7, true));
        buttonPanel.setBorder(null);

        buttonPanel.add((Component) m_okButton);
        buttonPanel.add((Component) m_cancelButton);

        m_okButton.addActionListener(this);
        m_cancelButton.addActionListener(this);

        m_okButton.setText(localize("OK"));
        m_cancelButton.setText(localize("CANCEL"));

        CPanel buttonsPanel = GUIFactory.createPanel();

        buttonsPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 7, 7, 7)));

        buttonsPanel.setLayout(new BorderLayout());
        // Placing the button panel at EAST of a BorderLayout keeps the buttons at the right edge.
        buttonsPanel.add((Component) buttonPanel, BorderLayout.EAST);
        getContentPane().add((Component) buttonsPanel, BorderLayout.SOUTH);

        pack();
    }

    public void actionPerformed(ActionEvent ae) {
        Object source = ae.getSource();
        if (source == m_okButton) {
            String noteName = m_nameField.getText();

            // trim() makes a name of only spaces count as blank, and the early return skips
            // close() so the user can correct it.
            if (noteName == null || noteName.trim().equals("")) {
                m_nameField.requestFocus();
                showError(localize("MARKUP_NOTE_NAME_CANNOT_BE_BLANK"));
                return;
            }

            setResult(true);
        }
        if (source == m_cancelButton) {
            setResult(false);
        }

        // This is reached for both buttons after the result is set; only those two buttons have
        // this listener.
        close();
    }

    private CLabel createLabel(String key) {
        return GUIFactory.createLabel(localize(key));
    }

    private static final String localize(String key) {
        String result = Resources.loadMrkDialogString(key);
        // A missing resource yields the key itself, e.g. "AUTHOR" is shown as is.
        if (result == null) {
            result = key;
        }
        return result;
    }

    private void showError(String msg) {
        // The warning is parented to getFrame() and titled with the application's short-name
        // string.
        GUIFactory.createOptionPane().showMessageDialog(getFrame(), msg, Resources.loadFrameString("JVUE_SHORTNAME"), JOptionPane.WARNING_MESSAGE);
    }

}
