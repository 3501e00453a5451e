package com.melsanor.vueaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.CTextPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.gui.StackLayout;
import com.melsanor.jvue.JVue;
import com.melsanor.util.JavaVendor;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.vueframe.VueFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.StringTokenizer;

public class AboutDialog extends VueBasicDialog
{
    /**
     * Each label's position is the index buttonAction receives, so index 1 is the button that
     * opens VersionInfoDialog.
     */
    private static final String[] buttonLabels = { "OK", "VERSION_INFO_" };
    /**
     * Resource bundle name passed to the two-argument getResource calls for the _BUILD and
     * _BUILDDATE keys.
     */
    private static final String frameResourceName = "VueFrame";
    private static final String webAddressText = "www.vendor.example/applications/viewer";
    /**
     * Serves both as the label's href and as the URL opened on click, so the shown text and the
     * target always match.
     */
    private static final String webAddressUrl = "http://" + webAddressText;

    public AboutDialog(Window parent)
    {
        super(parent, "ABOUT", buttonLabels, null, true);
        setButtonsRightAligned(false);
    }

    @Override
    protected void buildDialog()
    {
        super.buildDialog();
        setTitle(getResource("ABOUT") + " " + getFrame().getProductName());

        CLabel oracleLogoLabel = GUIFactory.createLabel();
        CIcon oracleIcon = IconCache.loadIcon("/com/melsanor/vueframe/images/oracle_logo.gif");
        oracleLogoLabel.setCHorizontalAlignment(0);
        oracleLogoLabel.setBorder(GUIFactory.createEmptyBorder(new Insets(2, 0, 10, 0)));
        oracleLogoLabel.setIcon(oracleIcon);
        
        int labelStyle;
        // Locale.equals compares language, country and variant, so only a locale that is exactly
        // Japanese with no country gets the plain style; a Japanese locale with a country still
        // gets bold.
        if (Resources.getLocale().equals(Locale.JAPANESE))
            labelStyle = Font.PLAIN;
        else
            labelStyle = Font.BOLD;
        Font LabelFont = new Font("SansSerif", labelStyle, 16);
        Color darkGray = new Color(0x666666);

        CLabel productNameLabel = GUIFactory.createLabel();
        productNameLabel.setCHorizontalAlignment(0);
        productNameLabel.setFont(LabelFont);
        productNameLabel.setForeground(darkGray);
        productNameLabel.setText(getFrame().getProductName());
        // The preferred width is raised to at least 400 (250 becomes 400, 520 stays 520); this
        // widened size is reused below to centre the web address.
        Dimension productNameSize = productNameLabel.getPreferredSize();
        productNameSize.width = Math.max(productNameSize.width, 400);
        productNameLabel.setPreferredSize(productNameSize);

        CLabel productVersionLabel = GUIFactory.createLabel();
        productVersionLabel.setCHorizontalAlignment(0);
        productVersionLabel.setFont(LabelFont);
        productVersionLabel.setForeground(darkGray);
        productVersionLabel.setText(getFrame().getProductVersion());

        CPanel buildInformationPanel = buildVersionPanel();

        CPanel demoInformationPanel = buildDemoPanel();

        CPanel oracleTextPanel = buildTextPanel(getResource("ORACLE_COPYRIGHT"), 
                 new Font("SansSerif", Font.PLAIN, 12),  0);
        oracleTextPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 48, 0, 48)));

        CPanel tradeTextPanel = buildTextPanel(getResource("ORACLE_TRADEMARK"), 
                new Font("SansSerif", Font.PLAIN, 10), 0);
        tradeTextPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 4, 0)));

        CPanel threeDTextPanel = null;
        // The acknowledgement panel is built only when the product's q() returns true; otherwise
        // it stays null and is skipped when the content is assembled.
        if (getFrame().getProduct().q())
        {
            threeDTextPanel = buildTextPanel(getResource("TS3D_ACKNOWLEDGEMENT"),
                new Font("SansSerif", Font.PLAIN, 10), 0);
            threeDTextPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 4, 0)));
        }

        // Defaults to an empty string when the OEM section lacks the key; the pane is added to the
        // content only for a non-empty message.
        String userMessage = getFrame().getProfile().getString("OEM","NOTICE_COPYRIGHT","");
        CTextPane userNoticeTextPane = GUIFactory.createTextPane();
        userNoticeTextPane.setEditable(false);
        userNoticeTextPane.setAlignment(1);
        userNoticeTextPane.setFont(new Font("SansSerif", Font.PLAIN, 12));
        userNoticeTextPane.setText(userMessage);

        // The HTML anchor only gives the text a link look; opening the address is done by the
        // mouse listener attached below.
        CLabel webAddressLabel = GUIFactory.createLabel("<html><a href=\"" + webAddressUrl + "\">"
                + webAddressText + "</a></html>");
        webAddressLabel.setCHorizontalAlignment(0);
        webAddressLabel.addMouseListener(new WebAddressMouseListener());
        CPanel webAddressPanel = GUIFactory.createPanel(new BorderLayout());
        webAddressPanel.add(webAddressLabel, BorderLayout.CENTER);
        Dimension webAddressSize = webAddressLabel.getPreferredSize();
        // Centres the address within the product name width: a width of 400 and a label width of
        // 240 give 80 on each side, and a wider label gives 0.
        int margin = Math.max((productNameSize.width - webAddressSize.width) / 2, 0);
        webAddressPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(8, margin, 8, margin)));

        // The order of the adds below sets the order of the items in the stack, and optional parts
        // are added only when they were built or have text.
        CPanel content = GUIFactory.createPanel(new StackLayout(1, 5, 2, 2));
        content.add(oracleLogoLabel);
        content.add(productNameLabel);
        content.add(productVersionLabel);
        content.add(buildInformationPanel);
        if (demoInformationPanel != null)
        {
            content.add(demoInformationPanel);
        }
        content.add(oracleTextPanel);
        content.add(tradeTextPanel);
        if (threeDTextPanel != null)
        {
            content.add(threeDTextPanel);
        }
        if (!userMessage.equals(""))
        {
            content.add(userNoticeTextPane);   
        }

        content.add(webAddressPanel);
        addToCenter(content);
        // This must run after addToCenter, because it walks only the components the content pane
        // holds at that moment.
        disableContainerOpacity(getContentPane());
        getContentPane().setBackground(Color.white);
    }

    /**
     * Adds a label and a read-only, borderless text field for the value to the panel it is given,
     * and returns that same panel; the callers ignore the return value.
     */
    private CPanel addLabelValueRow(CPanel panel, String label, String value)
    {
        Font font = new Font("SansSerif", Font.PLAIN, 12);
        CLabel cLabel = GUIFactory.createLabel(label, 2);
        cLabel.setFont(font);

        CTextField cTextField = GUIFactory.createTextField(value);
        cTextField.setEditable(false);
        cTextField.setBorder(null);
        cTextField.setFont(font);
        Dimension textSize = cTextField.getPreferredSize();
        // Pads the field's own preferred width by 10, so a width of 120 becomes 130.
        textSize.width += 10; 
        cTextField.setPreferredSize(textSize);

        panel.add(cLabel);
        panel.add(cTextField);
        return panel;         
    }

    private CPanel buildVersionPanel()
    {
        CPanel panel;
        // A build that is not the heavy version shows a client row and a server row; the heavy
        // version shows a single build row.
        if (!VueFrame.isHeavyVersion())
        {
            // Client build information
            String label1 = getResource("CLIENT_BUILD") + " " + getResource("_BUILD", frameResourceName) + ":";
            String value1 = getResource("_BUILDDATE", frameResourceName);

            // Server build information
            String label2 = getResource("SERVER_BUILD");
            String value2 = getFrame().getProfile().getString("RUNTIME", "BUILDINFO", "");
            // The split needs pos > 0, so a colon at index 0 or no colon leaves the value whole.
            // For "R7 : nightly" the label gains " R7" and the value becomes "nightly".
            int pos = value2.indexOf(":");
            if (pos > 0)
            {
                label2 = label2 + " " + value2.substring(0, pos).trim();
                value2 = value2.substring(pos + 1).trim();
            }
            // The colon is appended after any split, so the text taken from the value sits before
            // it.
            label2 = label2 + ":";
            // Create a panel with software installed information
            panel = GUIFactory.createPanel(new StackLayout(2, 5, 4, 4));
            addLabelValueRow(panel, label1, value1);
            addLabelValueRow(panel, label2, value2);
            panel.setBorder(GUIFactory.createEmptyBorder(new Insets(16, 0, 16, 0)));
        }
        else
        {
            String label1 = getResource("BUILD") + " " + getResource("_BUILD", frameResourceName) + ":";
            String value1 = getResource("_BUILDDATE", frameResourceName);
            panel = GUIFactory.createPanel(new StackLayout(2, 5, 4, 4));
            addLabelValueRow(panel, label1, value1);
            panel.setBorder(GUIFactory.createEmptyBorder(new Insets(8, 0, 8, 0)));
        }
        return panel;
    }

    private CPanel buildDemoPanel()
    {
        CPanel demoPanel = null;
        // The comparison is case-sensitive, and the panel is built only for a DEMO session in the
        // heavy version; in every other case null is returned and buildDialog leaves it out.
        if ("DEMO".equals(getFrame().getProfile().getString("RunTime", "SessionType", "")))
        {
            if (VueFrame.isHeavyVersion())
            {
                String defaultDaysLeft = "30";
                // When the profile has no LicenseExpireDays entry, "30" is shown; the string is
                // substituted as argument 0 of the DEMO_DAYS_LEFT pattern.
                String daysLeft = getFrame().getProfile().getString("RunTime", "LicenseExpireDays", defaultDaysLeft);
                String textPattern = getResource("DEMO_DAYS_LEFT");
                Object[] pValues = { daysLeft };
                String text = (new MessageFormat(textPattern)).format(pValues); // NOTE: argument needs to be an array

                demoPanel = GUIFactory.createPanel(new StackLayout(1, 5, 1, 1));
                CLabel demoLabel = GUIFactory.createLabel(text, 0);
                demoLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
                demoPanel.add(demoLabel);
                demoPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 8, 0)));
            }
        }
        return demoPanel;
    }

    private CPanel buildTextPanel(String text, Font font, int alignment)
    {
        CPanel panel = GUIFactory.createPanel(new StackLayout(1, 5, 0, 0));
        // Each newline-separated line becomes its own label. StringTokenizer drops empty tokens,
        // so blank lines add no label, and empty text yields an empty panel.
        StringTokenizer st = new StringTokenizer(text, "\n");
        while (st.hasMoreTokens())
        {
            CLabel cLabel = GUIFactory.createLabel(st.nextToken(), alignment);
            cLabel.setFont(font);
            panel.add(cLabel);
        }
        return panel;
    }

    /**
     * Every nested Container is walked recursively, but only CComponent instances are made
     * non-opaque; other components keep their opacity.
     */
    private void disableContainerOpacity(Container c)
    {
        Component[] descendants = c.getComponents();
        if (descendants != null)
        {
            for (int i = 0; i < descendants.length; i++)
            {
                Component component = descendants[i];
                if (component instanceof CComponent)
                    ((CComponent) component).setOpaque(false);
                if (component instanceof Container)
                    disableContainerOpacity((Container) component);
            }
        }
    }

    @Override
    protected void buttonAction(int buttonIndex)
    {
        switch (buttonIndex)
        {
            // Opens the version info dialog with this dialog as its parent; index 0 and any other
            // index go to the base class handling.
            case 1:
                new VersionInfoDialog(this).show();
                break;
            default:
                super.buttonAction(buttonIndex);
        }
    }

    /**
     * Switches to a hand cursor while the pointer is over the address label, and opens the address
     * when it is clicked.
     */
    private class WebAddressMouseListener extends MouseAdapter 
    {
        private final Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
        private final Cursor handCursor = new Cursor(Cursor.HAND_CURSOR);

        @Override
        public void mouseEntered(MouseEvent e)
        {
            ((Component) e.getSource()).setCursor(handCursor);
        }

        @Override
        public void mouseExited(MouseEvent e)
        {
            ((Component) e.getSource()).setCursor(defaultCursor);
        }

        @Override
        public void mouseClicked(MouseEvent e)
        {
            try
            {
                // In the browser case the address opens only when the application is a JVue;
                // outside a browser it opens only on Windows, and on any other platform a click
                // does nothing.
                if(JavaVendor.isBrowser())
                {
                    URL url = new URL(webAddressUrl);
                    if (getFrame().getApp() instanceof JVue)
                    {
                        ((JVue) getFrame().getApp()).getAppletContext().showDocument(url, "__blank");
                    }
                }
                else
                    if (JavaVendor.isWindows())
                    {
                        Runtime rt = Runtime.getRuntime();
                        // The URL is quoted so the system URL handler receives it as one argument.
                        rt.exec("rundll32 url.dll,FileProtocolHandler \"" + webAddressUrl + "\"");
                    }
            }
            catch (Exception ioe)
            {
                // Any failure, such as a malformed URL or a failed process launch, is reported
                // here and not propagated, so the dialog stays open.
                Messages.error("Cannot open web address", ioe);
            }
        }
    }
}
