package com.melsanor.markupbean.dialogs;

import com.melsanor.gui.CButton;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.gui.border.CTitledBorder;
import com.melsanor.util.Resources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Asks whether scaling should be isotropic or anisotropic; isotropic is selected by default.
 */
public class ScalingDialog extends MarkupDialog implements ActionListener {

    private CRadioButton isotropic = null;
    private CRadioButton anisotropic = null;
    private CButton ok = null;
    private CButton cancel = null;
    static final long serialVersionUID = 2549404336430928888L;

    public ScalingDialog(Frame owner) {
        // The English title is only a fallback; it is replaced below when a localized string is
        // found.
        super(owner, "Scaling");

        String localized = Resources.loadString("SCALING", "VueDialog");

        if (localized != null) {
            setTitle(localized);
        }

        getContentPane().setLayout(new BorderLayout());

        // create the base panel ..
        //
        CPanel panel = GUIFactory.createPanel(new StackLayout(2, 1, 10, 10));
        panel.setBorder(GUIFactory.createEmptyBorder(new Insets(8, 8, 8, 8)));

        //
        // create the radio buttons as one button group ..
        //
        CButtonGroup checkBoxes = GUIFactory.createButtonGroup();
        // Resource keys paired with English text used when lookup fails or returns null.
        isotropic = createRadioButton("ISOTROPIC", "Isotropic");
        anisotropic = createRadioButton("ANISOTROPIC", "Anisotropic");
        // Putting both buttons in one group makes the choice exclusive, so setIsotropic can select
        // one and implicitly clear the other.
        checkBoxes.add(isotropic);
        checkBoxes.add(anisotropic);
        isotropic.setSelected(true);
        //
        // ok .. put in a titled border around the group panel, and include the components ..
        //
        CPanel groupPanel = createGroupPanel("SCALING", "Scaling");
        groupPanel.setLayout(new StackLayout(2, 0, 4, 4));
        groupPanel.add((Component) isotropic);
        groupPanel.add((Component) anisotropic);

        // add it to the base panel ..
        //
        panel.add((Component) groupPanel, BorderLayout.CENTER);

        //
        // create the OK, and CANCEL buttons ..
        //
        CPanel buttonPanel = GUIFactory.createPanel(new StackLayout(1, 1, 10, 10));
        buttonPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(4, 4, 4, 4)));
        ok = GUIFactory.createButton("OK");
        // Unlike the titles, these lookups are not wrapped in try/catch, so a failure here
        // propagates out of the constructor.
        localized = Resources.getText(Resources.loadDialogString("OK"));
        if (localized != null) {
            ok.setText(localized);
        }
        cancel = GUIFactory.createButton("Cancel");
        localized = Resources.getText(Resources.loadDialogString("CANCEL"));
        if (localized != null) {
            cancel.setText(localized);
        }

        buttonPanel.add((Component) ok);
        buttonPanel.add((Component) cancel);

        //
        // add the button panel to bottom of the base panel ..
        //
        panel.add((Component) buttonPanel, BorderLayout.SOUTH);

        //
        // add base panel to content pane of the dialog
        //
        getContentPane().add((Component) panel, BorderLayout.CENTER);

        // resize
        //
        pack();

        //Listeners for OK and CANCEL
        ok.addActionListener(this);
        // Listeners are added after pack; nothing can fire before the dialog is shown, so this
        // order is harmless.
        cancel.addActionListener(this);

        setLocationRelativeTo(owner);
    }

    /**
     * invoked when OK or CANCEL is pressed. sets results for result accessors
     */
    public void actionPerformed(ActionEvent ae) {
        //
        // dismiss the dialog, but set the OK vs. CANCEL flag/result
        //
        if (ae.getSource() == cancel) {
            // Both branches close; the result must be set before close so callers reading it
            // afterwards see the choice.
            setResult(false);
            close();
        }
        if (ae.getSource() == ok) {
            setResult(true);
            close();
        }

    }

    /**
     * Presets the scaling choice.
     *
     * @param status true selects isotropic, false anisotropic scaling
     */
    public void setIsotropic(boolean status) {
        if (status) {
            isotropic.setSelected(true);
        } else {
            anisotropic.setSelected(true);
        }
    }

    /**
     * @return true if isotropic scaling is selected
     */
    public boolean isIsotropic() {
        return isotropic.isSelected();
    }

    /**
     * @param key resource key of the panel title
     * @param fallback title used when the resource is unavailable
     */
    private CPanel createGroupPanel(String key, String fallback) {

        String panelTitle = null;
        // Lookup errors are swallowed; both a thrown exception and a null result lead to the
        // fallback title.
        try {

            panelTitle = Resources.loadString(key, "VueDialog");
        } catch (Exception e) {
            // some resources may be unavailable here; the fallback is used below
        }
        if (panelTitle == null) {
            panelTitle = fallback;
        }

        CTitledBorder titledBorder = GUIFactory.createTitledBorder(panelTitle);
        CPanel groupPanel = GUIFactory.createPanel(); // create the basic container ..

        groupPanel.setBorder(titledBorder);
        return groupPanel;
    }

    /**
     * @param key resource key of the button title
     * @param fallback title used when the resource is unavailable
     */
    private CRadioButton createRadioButton(String key, String fallback) {
        CRadioButton aButton = GUIFactory.createRadioButton();

        String buttonTitle = null;

        try {

            buttonTitle = Resources.loadString(key, "VueDialog");
        } catch (Exception e) {
            // some resources may be unavailable here; the fallback is used below
        }

        if (buttonTitle == null) {
            buttonTitle = fallback;
        }

        aButton.setText(buttonTitle);
        // The action command is the displayed, possibly localized, title, so it differs between
        // languages.
        aButton.setActionCommand(buttonTitle);
        return aButton;
    }
}
