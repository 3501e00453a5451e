/*
 * Base for dialogs built from localized buttons, labels and panels, which subclasses fill in
 * through buildDialog. A dialog is assembled lazily: show(true) calls build once, which creates
 * the top and bottom button panels from the names given to the constructor and then calls
 * buildDialog. Every attached button is kept in one list with this object as its listener.
 * actionPerformed turns a click into that button's list index, so handleButton can set the
 * confirmed flag and close the dialog. Text lookups first map a key through the dialog's bundle,
 * then resolve it through Resources, falling back to the key itself.
 */
package com.melsanor.dialogs;

import com.melsanor.gui.CAbstractButton;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.gui.border.CTitledBorder;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

public abstract class AbstractDialogBase implements ActionListener
{
    public final static String DEFAULT_BUNDLE = "VueDialog";

    /**
     * Used as a 10-pixel empty border around every panel made by createButtonPanel.
     */
    public final static Insets EMPTY_INSETS = new Insets(10, 10, 10, 10);

    /**
     * The component whose visibility show toggles; this may differ from dialog, which is only
     * hidden and disposed when a button is handled.
     */
    private Container container;
    private Dialog dialog;

    private boolean confirmed = false;

    /**
     * Holds the attached buttons in attach order: top buttons first, then bottom buttons, because
     * build adds them in that order. handleButton relies on these indices.
     */
    private Vector buttons = new Vector();

    private CPanel topPanel = null;
    private CPanel bottomPanel = null;

    private String[] topButtonNames = null;
    private String[] bottomButtonNames = null;

    /**
     * Passed to setLayoutOrder by layoutPanels, and read by subclasses to decide where each button
     * panel goes.
     */
    private boolean topFirst = true;

    /**
     * Set before buildDialog runs, so a build that throws is not retried on the next show.
     */
    private boolean built = false;

    public final static String[] DEFAULT_BUTTONS = { "OK", "CANCEL" };

    private String bundleName = DEFAULT_BUNDLE;

    public AbstractDialogBase(Container container, Dialog dialog)
    {
        // Uses OK and CANCEL as the top buttons with no bottom panel, so OK gets index 0 and
        // confirms.
        this(container, dialog, DEFAULT_BUTTONS, null, true);
    }

    public AbstractDialogBase(Container container, Dialog dialog, String[] bottomButtonNames, boolean topFirst)
    {
        // The top buttons are always DEFAULT_BUTTONS here; only the bottom set is chosen by the
        // caller.
        this(container, dialog, DEFAULT_BUTTONS, bottomButtonNames, topFirst);
    }

    public AbstractDialogBase(Container container, Dialog dialog, String[] topButtonNames, String[] bottomButtonNames, boolean topFirst)
    {
        this.container = container;
        this.dialog = dialog;

        this.topButtonNames = topButtonNames;
        this.bottomButtonNames = bottomButtonNames;

        this.topFirst = topFirst;
    }

    public Container getContainer()
    {
        return container;
    }

    public Dialog getDialog()
    {
        return dialog;
    }

    protected final void setBundleName(String bundleName)
    {
        this.bundleName = bundleName;
    }

    protected final String getBundleName()
    {
        return bundleName;
    }

    public void show(boolean show)
    {
        // Hiding a dialog that was never built only changes the container's visibility and does
        // not build it.
        if (show && !built)
        {
            build();
        }
        container.setVisible(show);
    }

    public final void build()
    {
        if (built)
        {
            return;
        }

        built = true;

        // Buttons must exist before buildDialog, so subclasses can place getTopPanel and
        // getBottomPanel and lay them out by their component count.
        if (topButtonNames != null)
        {
            addButtons(true, topButtonNames);
        }
        if (bottomButtonNames != null)
        {
            addButtons(false, bottomButtonNames);
        }

        try
        {
            // Any exception from a subclass build is handed to Messages.msg rather than propagated
            // to the caller of show or build.
            buildDialog();
        }
        catch (Exception e)
        {
            Messages.msg("Unable to build dialog", e);
        }
    }

    protected abstract void buildDialog();

    /**
     * @param top
     *            If true then the button is added to the top panel else bottom
     *            panel is be used
     */
    protected final void addButton(boolean top, String name)
    {
        CButton button = createButton(name);

        CPanel panel = null;

        if (top)
        {
            // Each panel is created on its first button, so a side with no buttons keeps a null
            // panel; callers must allow for that.
            if (topPanel == null)
            {
                topPanel = createButtonPanel();
            }
            panel = topPanel;
        }
        else
        {
            if (bottomPanel == null)
            {
                bottomPanel = createButtonPanel();
            }
            panel = bottomPanel;
        }

        attachButton(panel, button);
    }

    protected final void attachButton(CPanel panel, CButton button)
    {
        // The listener is added after the list entry, so actionPerformed can always find the
        // button's index.
        panel.add((Component) button);
        buttons.addElement(button);

        button.addActionListener(this);
    }

    protected final void addButtons(boolean top, String[] names)
    {
        for (int i = 0; i < names.length; i++)
        {
            addButton(top, names[i]);
        }
    }

    protected final CPanel getTopPanel()
    {
        return topPanel;
    }

    protected final CPanel getBottomPanel()
    {
        return bottomPanel;
    }

    protected final int getButtonCount()
    {
        return buttons.size();
    }

    protected final CButton[] getButtons()
    {
        // Builds a fresh array on each call, so callers can reorder or null out entries without
        // touching the internal list.
        CButton[] buttonArray = new CButton[buttons.size()];
        buttons.copyInto(buttonArray);

        return buttonArray;
    }

    protected final void layoutPanels()
    {
        setLayoutOrder(topFirst);
    }

    protected final boolean isTopFirst()
    {
        return topFirst;
    }

    /**
     * @param topFirst
     *            If true, the top panel's buttons are laid out in a row and the
     *            bottom panel's in a column, else the other way round.
     */
    protected final void setLayoutOrder(boolean topFirst)
    {
        setPanelLayout(topPanel, topFirst);
        setPanelLayout(bottomPanel, !topFirst);
    }

    private final void setPanelLayout(CPanel panel, boolean topFirst)
    {
        if (panel == null)
        {
            return;
        }

        // The row layout takes the component count at call time as its first argument, so buttons
        // attached after this call are not counted; build avoids this by attaching all buttons
        // before buildDialog.
        Component[] components = panel.getComponents();
        if (components == null)
        {
            return;
        }

        int componentCount = components.length;
        final int SPACE = 10;
        StackLayout layout = null;

        if (topFirst)
        {
            layout = new StackLayout(componentCount, 5, 2 * SPACE, SPACE, true);
        }
        else
        {
            layout = new StackLayout(1, 5, SPACE, SPACE);
        }

        panel.setLayout(layout);
    }

    /**
     * @return True if the dialog was confirmed (i.e. OK clicked)
     */
    public final boolean isConfirmed()
    {
        return confirmed;
    }

    protected final void setConfirmed(boolean confirmed)
    {
        this.confirmed = confirmed;
    }

    public final void actionPerformed(ActionEvent e)
    {
        Object source = e.getSource();

        if (source instanceof CButton)
        {
            // A CButton not attached through attachButton, such as one a subclass wired itself,
            // gives -1 and falls through to onAction.
            int buttonIndex = buttons.indexOf(source);
            if (buttonIndex >= 0)
            {
                handleButton(buttonIndex);
                return;
            }
        }

        onAction(e);
    }

    protected void handleButton(int index)
    {
        // Only the first attached button confirms; every other index, including the CANCEL
        // default, clears the flag. With DEFAULT_BUTTONS, OK at index 0 gives isConfirmed() ==
        // true.
        switch (index)
        {
        case 0:
            setConfirmed(true);
            break;
        default:
            setConfirmed(false);
            break;
        }

        // A dialog built without an AWT Dialog only records the result and stays visible.
        if (dialog != null)
        {
            dialog.setVisible(false);
            dialog.dispose();
        }
    }

    protected void onAction(ActionEvent e)
    {
    }

    public final void setButtonText(CAbstractButton button, String key)
    {
        // Element 0 is the label and element 1 the mnemonic as a string; only its first character
        // is used.
        String[] buttonData = getButtonLabels(key);

        button.setText(buttonData[0]);
        button.setMnemonic(buttonData[1].charAt(0));
    }

    public final String[] getButtonLabels(String key)
    {
        // The key is first mapped through the bundle, and that result is used as the Resources
        // key. For example, an unknown "OK" stays "OK", and its text is looked up under "OK".
        String localizedKey = getLocalizedText(key);

        String[] buttonData = new String[2];

        buttonData[0] = Resources.getText(localizedKey);

        if (buttonData[0] == null)
        {
            // When Resources has no text, the raw key is shown rather than null.
            buttonData[0] = key;
        }

        buttonData[1] = "" + Resources.getMnemonic(localizedKey);

        return buttonData;
    }

    /**
     * Looks up the text for the localized key.
     */
    public final String getText(String key)
    {
        return Resources.getText(getLocalizedText(key));
    }

    /**
     * Looks up the texts for the localized keys.
     */
    public final String[] getTexts(String[] keys)
    {
        String[] text = new String[keys.length];

        for (int i = 0; i < keys.length; i++)
        {
            text[i] = getText(keys[i]);
        }

        return text;
    }

    /**
     * Loads a string from the given bundle, falling back to the text itself.
     */
    public final static String loadString(String text, String bundle)
    {
        // Null or whitespace-only text returns "" without any bundle lookup, and so do getText and
        // every other caller built on it.
        if (text == null || text.trim().length() == 0)
        {
            return "";
        }
        else
        {
            String result = Resources.loadString(text, bundle);
            if (result == null)
            {
                result = text;
            }
            return result;
        }
    }

    /**
     * Loads strings from the given bundle.
     */
    public final static String[] loadStrings(String[] text, String bundle)
    {
        String[] result = new String[text.length];

        for (int i = 0; i < text.length; i++)
        {
            result[i] = loadString(text[i], bundle);
        }

        return result;
    }

    /**
     * Loads a string from this dialog's bundle.
     */
    public final String getLocalizedText(String key)
    {
        return loadString(key, getBundleName());
    }

    /**
     * Loads strings from this dialog's bundle.
     */
    public final String[] getLocalizedTexts(String[] keys)
    {
        return loadStrings(keys, getBundleName());
    }

    public final CButton createButton(String key)
    {
        CButton button = GUIFactory.createButton();
        setButtonText(button, key);

        return button;
    }

    public final CCheckBox createCheckBox(String key)
    {
        CCheckBox result = GUIFactory.createCheckBox();
        setButtonText(result, key);

        return result;
    }

    public final static CPanel createButtonPanel()
    {
        CPanel panel = GUIFactory.createPanel();
        panel.setBorder(GUIFactory.createEmptyBorder(EMPTY_INSETS));

        return panel;
    }

    /**
     *
     * @param title
     *            The resource key of the title
     * @return The panel with a titled border with the given title
     */
    public final CPanel createTitledPanel(String title)
    {
        CTitledBorder titledBorder = GUIFactory.createTitledBorder(getLocalizedText(title));
        CPanel titledPanel = GUIFactory.createPanel();
        titledPanel.setBorder(titledBorder);

        return titledPanel;
    }

    public final CPanel createScrollPanel(CComponent component, String title)
    {
        CScrollPane scrollPane = GUIFactory.createScrollPane();
        scrollPane.setViewportView((Component) component);

        CPanel scrollPanel = createTitledPanel(title);
        scrollPanel.setLayout(new BorderLayout());
        scrollPanel.add((Component) scrollPane, BorderLayout.CENTER);

        return scrollPanel;
    }

    public final CLabel createLabel(String text)
    {
        return createLabelWithSuffix(text, "");
    }

    public final CLabel createLabelWithSuffix(String text, String suffix)
    {
        CLabel label = GUIFactory.createLabel();

        // Prefers the Resources text for the mapped key; when that is null, it falls back to the
        // mapped key itself, so a label never shows "null". For example, "NAME" with suffix ":"
        // becomes the resolved text plus ":".
        if (getText(text) != null)
        {
            label.setText(getText(text) + suffix);
        }
        else
        {
            label.setText(getLocalizedText(text) + suffix);
        }

        return label;
    }

    public static CPanel createLabeledRow(CLabel label, CComponent component, boolean leftToRight)
    {
        CPanel row = GUIFactory.createPanel();

        if (leftToRight)
        {
            // Two entries per row places the label beside the component; the else branch stacks
            // them in one column. A null label or component is simply left out of the row.
            row.setLayout(new StackLayout(2, 0, 10, 10, true));
        }
        else
        {
            row.setLayout(new StackLayout(1, 0, 10, 10));
        }

        if (label != null)
        {
            row.add((Component) label);
        }
        if (component != null)
        {
            row.add((Component) component);
        }

        return row;
    }

    public final CPanel createLabeledField(String text, CComponent component, boolean leftToRight)
    {
        CLabel label = createLabel(text);

        return createLabeledRow(label, component, leftToRight);
    }

    public final CPanel createDefaultLabeledField(String text, CComponent component)
    {
        // Always uses the stacked layout, with the label above the component.
        return createLabeledField(text, component, false);
    }

    /**
     * Unbinds this dialog from its buttons. This dialog will no longer generate
     * events if the user interacts with any of these buttons
     */
    protected void removeButtonListeners()
    {
        // Only buttons added through attachButton are unbound; listeners registered elsewhere
        // remain.
        for (Enumeration e = buttons.elements(); e.hasMoreElements();)
        {
            CButton button = (CButton) e.nextElement();
            button.removeActionListener(this);
        }
    }

}
