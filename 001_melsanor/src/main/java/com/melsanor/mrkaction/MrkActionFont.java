/*
 * Provides a font toolbar of bold, italic, underline and color toggle buttons plus font name and
 * size combo boxes, and keeps it in step with the font of the selected markup entity spec.
 * register loads the font list that addViewToContext later hands to the name combo, so
 * registration has to happen before a toolbar view is added. User input goes through
 * actionPerformed, which builds a CFont from the control states and writes it to the selected spec
 * and to the bean's default spec. The reverse path is updateData, which copies the spec's font
 * into the controls while updatingData is set and the combo listeners are detached, so that the
 * copy does not fire actionPerformed again.
 */
package com.melsanor.mrkaction;

import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CMenu;
import com.melsanor.gui.CToolBar;
import com.melsanor.gui.GUIFactory;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupEntitySpec;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.StringUtil;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * Provides user interface for controlling the font.
 */

public class MrkActionFont extends MrkActionAbstractMenu
    implements MouseListener {

    /** Toolbar controls. */
    private CButton boldButton = null;
    private CButton italicButton = null;
    private CButton underlineButton = null;
    private CButton colorButton = null;
    private CComboBox fontNameCombo = null;
    private CComboBox fontSizeCombo = null;
    private String fontNameLabel = null;
    private String fontSizeLabel = null;
    private String boldTooltip = null;
    private String italicTooltip = null;
    private String underlineTooltip = null;
    private String colorTooltip = null;
    private String boldLabelText = null;
    private String italicLabelText = null;
    private String underlineLabelText = null;
    private String colorLabelText = null;
    /**
     * Stays null until register and again after unregister; addViewToContext uses whatever it
     * holds at that moment as the name combo's items.
     */
    private String[] fontNames = null;
    /**
     * Preset sizes for the size combo; that combo is made editable, so other values can also be
     * typed in.
     */
    private String[] fontSizes = { "8", "9", "10", "11", "12", "14",
        "16", "18", "20", "22", "24", "26", "28", "36", "48", "72" };

    /** True while data is being set -- use to prevent action events. */
    boolean updatingData = false;

    /**
     * Constructor.
     *
     */
    public MrkActionFont() {
        super();
        // Labels and tooltips are loaded here, so they already exist when addViewToContext builds
        // the buttons.
        loadLabels();
    }


    /**
     * Register.  Loads the list of available fonts.
     */
    public void register() {
        super.register();
        fontNames = Graphics2DFactory.getFontList();
    }

    /**
     * Unregister.  Releases the list of fonts.
     */
    public void unregister() {
        super.unregister();
        fontNames = null;
    }

    private CButton createToggleButton(final String text,
        final String text2, final String text3) {
        final CButton btn = GUIFactory.createButton();
        // Each toggle button sends its clicks to actionPerformed, which flips its selected state.
        btn.addActionListener(this);
        setupAbstractButton(btn, text, text2, text3);
        return btn;
    }

    private CComboBox createComboBox(final Object[] items) {
        final CComboBox box = GUIFactory.createComboBox(items);
        box.addActionListener(this);
        return box;
    }

    public void addViewToContext(final Object view,
        final String uniqueId) {
        if (view instanceof CMenu) {
        }

        if (view instanceof CToolBar) {
            // The controls are built only once, while boldButton is null; every later toolbar
            // receives the same instances. removeViewFromContext sets them back to null, so the
            // next toolbar gets a fresh set.
            if (boldButton == null) {
                registerContext(view);
                boldButton = createToggleButton(null, boldLabelText, boldTooltip);
                italicButton = createToggleButton(null, italicLabelText, italicTooltip);
                underlineButton = createToggleButton(null, underlineLabelText, underlineTooltip);
                colorButton = createToggleButton(null, colorLabelText, colorTooltip);

                fontNameCombo = createComboBox(fontNames);
                fontSizeCombo = createComboBox(fontSizes);
                // Editable so that sizes outside fontSizes can be entered; actionPerformed parses
                // the typed text.
                fontSizeCombo.setEditable(true);

                // Set the size of the combo boxes
                final Dimension dx = new Dimension(110, 20);
                // Setting the maximum, preferred and minimum size to the same value fixes the
                // combo at 110 by 20, whatever the toolbar layout asks for.
                fontNameCombo.setMaximumSize(dx);
                fontNameCombo.setPreferredSize(dx);
                fontNameCombo.setMinimumSize(dx);
                // Set the size of the combo boxes
                final Dimension dx2 = new Dimension(50, 20);
                fontSizeCombo.setMaximumSize(dx2);
                fontSizeCombo.setPreferredSize(dx2);
                fontSizeCombo.setMinimumSize(dx2);
            }

            ((CToolBar) view).add(boldButton);
            ((CToolBar) view).add(italicButton);
            ((CToolBar) view).add(underlineButton);
            ((CToolBar) view).add(fontNameCombo);
            ((CToolBar) view).add(fontSizeCombo);
        }
    }

    /**
     * Reset the toolbar selections.
     */
    private void resetToolbarSelections() {

        // Select the first font
        fontNameCombo.setSelectedIndex(0);
        // Select the first size
        fontSizeCombo.setSelectedIndex(0);

        // Set the buttons to unselected
        setSelected(boldButton, false);
        setSelected(italicButton, false);
        setSelected(underlineButton, false);
        setSelected(colorButton, false);
    }

    public void removeViewFromContext(final Object view) {
        // The null check turns a second removal into a no-op, because the first one sets every
        // control to null.
        if (view instanceof CToolBar && fontNameCombo != null) {
            ((CToolBar) view).remove(fontNameCombo);
            fontNameCombo = null;
            ((CToolBar) view).remove(fontSizeCombo);
            fontSizeCombo = null;
            ((CToolBar) view).remove(boldButton);
            boldButton = null;
            ((CToolBar) view).remove(italicButton);
            italicButton = null;
            ((CToolBar) view).remove(underlineButton);
            underlineButton = null;
            ((CToolBar) view).remove(colorButton);
            colorButton = null;

        }
    }

    /**
     * @param event The mouse event ...
     */
    public void mouseEntered(final MouseEvent event) {
    }

    /**
     * @param event The mouse event ...
     */
    public void mouseExited(final MouseEvent event) {
    }

    /**
     * @param event The mouse event ...
     */
    public void mousePressed(final MouseEvent event) {
    }

    /**
     * @param event The mouse event ...
     */
    public void mouseReleased(final MouseEvent event) {
    }

    /**
     * @param event The mouse event ...
     */
    public void mouseClicked(final MouseEvent event) {
    }

    protected void setEnabled(boolean enable) {
        final MarkupBean bean = getMarkupBean();
        // With a bean but no active markup layer, everything is disabled whatever the caller
        // passed in; the color button is disabled in every case.
        if (bean != null && bean.getActiveMarkupLayer() == null) {
            enable = false;
        }
        setEnabled(fontNameCombo, enable);
        setEnabled(fontSizeCombo, enable);
        setEnabled(boldButton, enable);
        setEnabled(italicButton, enable);
        setEnabled(underlineButton, enable);
        setEnabled(colorButton, false);
    }

    private void loadLabels() {
        // Each resource buffer is split with nextPart. The name and size keys keep only their
        // first part. The four style keys skip the first part, then take the label text and then
        // the tooltip.
        StringBuffer buffer = Resources.loadFrameStringBuffer("MODIFY_FONT_NAME");
        fontNameLabel = Resources.nextPart(buffer);
        buffer = Resources.loadFrameStringBuffer("MODIFY_FONT_SIZE");
        fontSizeLabel = Resources.nextPart(buffer);
        buffer = Resources.loadFrameStringBuffer("MODIFY_FONT_BOLD");
        Resources.nextPart(buffer);    // first part unused
        boldLabelText = Resources.nextPart(buffer);
        boldTooltip = Resources.nextPart(buffer);
        buffer = Resources.loadFrameStringBuffer("MODIFY_FONT_ITALIC");
        Resources.nextPart(buffer);   // first part unused
        italicLabelText = Resources.nextPart(buffer);
        italicTooltip = Resources.nextPart(buffer);
        buffer = Resources.loadFrameStringBuffer("MODIFY_FONT_UNDERLINE");
        Resources.nextPart(buffer);   // first part unused
        underlineLabelText = Resources.nextPart(buffer);
        underlineTooltip = Resources.nextPart(buffer);
        buffer = Resources.loadFrameStringBuffer("MODIFY_FONT_COLOR");
        Resources.nextPart(buffer);   // first part unused
        colorLabelText = Resources.nextPart(buffer);
        colorTooltip = Resources.nextPart(buffer);
    }

    /**
     * This is invoked when a button is pressed or a combo box changes.
     * @param event The event generated ...
     */
    public void actionPerformed(final ActionEvent event) {
        // updatingData is true only while updateData is pushing a spec's font into the controls,
        // so changes made by the code are not handled as user actions.
        if (updatingData) {
            return; // Prevent recursion when handling updateData.
        }
        Messages.debugMsg(100, "actionPerformed(" + event + ")"
            + event.getSource());

        final MarkupEntitySpec spec = getSelectedSpec();
        // With no selected spec, no control change has any effect.
        if (spec == null) {
            return;
        }

        // Only the clicked button changes its selected state; a combo box event leaves all the
        // buttons as they are.
        Object source = event.getSource();
        if (source == boldButton) {
            setSelected(boldButton, !boldButton.isSelected());
        } else if (source == italicButton) {
            setSelected(italicButton, !italicButton.isSelected());
        } else if (source == underlineButton) {
            setSelected(underlineButton, !underlineButton.isSelected());
        } else if (source == colorButton) {
            setSelected(colorButton, !colorButton.isSelected());
        }
        // Builds the style bit mask: bold is 1, italic 2, underline 4. For example, bold with
        // underline gives 5.
        int style = ((boldButton.isSelected()) ? 0x01 : 0)
         | ((italicButton.isSelected()) ? 0x02 : 0)
         | ((underlineButton.isSelected()) ? 0x04 : 0);

        String name = (String) fontNameCombo.getCSelectedItem();
        // fsize stays 0.0 unless the size combo fired the event; 0.0 means the spec's current size
        // is kept.
        double fsize = 0.0;

        if (source == fontSizeCombo) {
            fsize = StringUtil.safeParseInt(
                ((String) fontSizeCombo.getCSelectedItem()).trim());
            // A parse result of 0, for example when "0" is typed, falls back to a height of 12.
            if (fsize == 0.0) {
                fsize = 12.0d;
            }
        }
        CFont otherFont = null;
        // For any source other than the size combo, the new font takes the existing font's width
        // and height, or width 0 and height 12 when the spec has no font yet.
        if (fsize == 0.0) {
            otherFont = getSelectedSpec().getFont();
            otherFont = (otherFont == null)
                ? Graphics2DFactory.createFont(name, style, 0.0d, 12.0d)
                : Graphics2DFactory.createFont(
                name, style, otherFont.getWidth(), otherFont.getHeight());
        } else {
            // A size picked in the combo sets only the height; the width passed is 0.
            otherFont = Graphics2DFactory.createFont(
                name, style, 0.0d, fsize);
        }

        // The font goes on the selected spec, the spec is stored back as the selection, and the
        // bean's own entity spec gets the same font.
        spec.setFont(otherFont);
        setSelectedSpec(spec);
        getMarkupBean().getMarkupEntitySpec().setFont(otherFont);

        // In action mode 'A' the mode is set again with the flag false, and the controls are then
        // refreshed from the spec.
        if (this.getMarkupBean().getActionMode() == 'A') {
            this.getMarkupBean().setActionMode('A', false);
            updateData();
        }
    }

    private void selectFontByName(final String fontName) {
        if (fontNames == null) {
            return;
        }
        for (int i = 0; i < fontNames.length; i++) {
            // The match ignores case and the loop does not stop at the first hit, so if several
            // names match, the last one is selected. If none matches, the current selection is
            // left as it is.
            if (fontName.equalsIgnoreCase(fontNames[i])) {
                fontNameCombo.setSelectedIndex(i);
            }
        }
    }

    private void removeComboListeners() {
        // Detached during updateData so that selecting items from code raises no action events;
        // addComboListeners attaches them again.
        fontNameCombo.removeActionListener(this);
        fontSizeCombo.removeActionListener(this);
    }

    private void addComboListeners() {
        fontNameCombo.addActionListener(this);
        fontSizeCombo.addActionListener(this);
    }

    private void setSizeText(final int size) {
        // The height is shown as plain integer text, for example 12 becomes "12".
        final String text = new String(size + "");
        fontSizeCombo.setSelectedItem(text);
    }

    /**
     * Updates the toolbar controls from the font of the selected entity spec.
     */
    public void updateData() {
        final MarkupEntitySpec spec = getSelectedSpec();
        // fontNameCombo is null until a toolbar view has been added, so there are no controls to
        // update before then.
        if (spec == null || fontNameCombo == null) {
            return;
        }
        final CFont font = spec.getFont();

        updatingData = true;
        removeComboListeners();
        if (font == null) {
            resetToolbarSelections();
        } else {
            selectFontByName(font.getName());
            // Math.rint rounds half to even: a height of 10.5 shows as 10 and 11.5 shows as 12.
            final int height = (int) Math.rint(font.getHeight());
            setSizeText(height);
            if (boldButton != null) {
                setSelected(boldButton, font.isBold());
            }
            if (italicButton != null) {
                setSelected(italicButton, font.isItalic());
            }
            if (underlineButton != null) {
                setSelected(underlineButton, font.isUnderline());
            }
        }
        // The flag is cleared before the listeners go back on, so later user changes reach
        // actionPerformed again.
        updatingData = false;
        addComboListeners();
    }

    /**
     * Updates the toolbar controls when a markup event of type 16 occurs.
     *
     * @param e info about the event ...
     */
    public void onMarkupEvent(final MarkupEvent e) {
        super.onMarkupEvent(e);
        final int event = e.getEvent();
        switch (event) {
            // A property change on the markup refreshes the controls from the selected spec.
            case MarkupEvent.MARKUPSETPROPERTY:
                updateData();
            default:
                break;
        }
    }
}
