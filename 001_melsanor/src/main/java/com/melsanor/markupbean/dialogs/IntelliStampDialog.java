package com.melsanor.markupbean.dialogs;

import com.melsanor.gui.CButton;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.Resources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** Dialog builder for intelli stamp feature. */
public class IntelliStampDialog extends MarkupDialog implements ActionListener {
    private CComboBox m_stampsCombo = GUIFactory.createComboBox();

    private CCheckBox m_resizeCB = GUIFactory.createCheckBox();

    private CButton m_okButton = GUIFactory.createButton();

    private CButton m_cancelButton = GUIFactory.createButton();

    /**
     * Read only in populateStamps, which runs on each show; a null array makes it throw.
     */
    private String[] m_stamps = null;

    private int m_selected = -1;

    static final long serialVersionUID = 1858470982607734456L;

    /**
     * @param frame
     *            Parent frame.
     * @param stamps
     *            Array of stamp names. Used to populate stamps combo box.
     */
    public IntelliStampDialog(Frame frame, String[] stamps) {
        // The "IntelliStamp" title is replaced right away by the localized title in applyTexts.
        super(frame, "IntelliStamp");
        applyTexts();
        m_stamps = stamps;
        setLocationRelativeTo(frame);
    }

    /**
     * The UI is built on every show, so the content pane gets another mainPanel each time; the
     * resize box is also reselected and the stamp list reloaded.
     */
    public void show() {
        m_selected = -1;
        buildUI();
        super.show();
    }

    /** Builds the UI components for this dialog. */
    private void buildUI() {
        CPanel stampPanel = GUIFactory.createPanel(new StackLayout(1, 0, 10, 10));
        stampPanel.setBorder(GUIFactory.createTitledBorder(localize("CHOOSE_STAMP")));
        stampPanel.add(m_stampsCombo);

        CPanel buttonPanel = GUIFactory.createPanel(new StackLayout(1, 5, 10, 10));
        buttonPanel.setBorder(null);
        buttonPanel.add(m_okButton);
        buttonPanel.add(m_cancelButton);

        CPanel mainPanel = GUIFactory.createPanel(new BorderLayout(10, 10));
        mainPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(10, 10, 10, 10)));
        mainPanel.add(stampPanel, BorderLayout.CENTER);
        mainPanel.add(buttonPanel, BorderLayout.EAST);        
        mainPanel.add(m_resizeCB, BorderLayout.SOUTH);
        m_resizeCB.setSelected(true);
        populateStamps();

        getContentPane().add((Component) mainPanel, BorderLayout.CENTER);

        m_okButton.addActionListener(this);
        m_cancelButton.addActionListener(this);
        pack();
    }

    /** From ActionListener. */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == m_okButton) {
            // Any source other than OK, including a close without OK, leaves the result at -1.
            m_selected = m_stampsCombo.getSelectedIndex();
        } else {
            m_selected = -1;
        }
        close();
    }

    /** Returns the index of selected stamp. -1 means cancel was pressed. */
    public int getSelectedIndex() {
        return m_selected;
    }

    /** Returns if the resize option is enabled. */
    public boolean isResizeEnabled() {
        return m_resizeCB.isSelected();
    }

    /** Assings texts for UI components. */
    private void applyTexts() {
        setTitle(localize("INTELLISTAMP"));
        m_resizeCB.setText(localize("ENABLE_RESIZING"));
        m_okButton.setText(localize("OK"));
        m_cancelButton.setText(localize("CANCEL"));
    }

    /** Finds the localized string from the resource bundle. */
    private String localize(String s) {
        String localStr = Resources.loadMrkDialogString(s);
        if (localStr == null) {
            localStr = s;
        }
        return localStr;
    }

    /** Fills the stamps combo box with the stamp names. */
    private void populateStamps() {
        m_stampsCombo.removeAllItems();
        for (int inx = 0; inx < m_stamps.length; inx++) {
            m_stampsCombo.addItem(m_stamps[inx]);
        }
    }
}
