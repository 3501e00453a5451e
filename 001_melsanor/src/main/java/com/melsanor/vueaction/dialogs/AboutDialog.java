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
import com.melsanor.util.Resources;
import com.melsanor.vueframe.VueFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.text.StyleConstants;

/**
 * The VueFrame "About" dialog.
 */
public class AboutDialog extends VueBasicDialog {
    /**
     * Button index follows array order: buttonAction handles index 1 by opening the
     * acknowledgements dialog, and index 0 goes to the base class.
     */
    private static final String[] BUTTON_LABELS = {"OK", "VERSION_INFO_"};
    private static final String BUNDLE_NAME = "VueFrame";

    private static final String PRODUCT_URL_TEXT = "www.vendor.example/products/viewer";
    /**
     * The link target gets the http scheme, while the visible link text is shown without it.
     */
    private static final String PRODUCT_URL = "http://" + PRODUCT_URL_TEXT;


    public AboutDialog(final VueFrame frame) {
        super(frame, "ABOUT", BUTTON_LABELS, null, true);
        setBorderVisible(false);
    }

    protected void buildDialog() {
        super.buildDialog();

        // The title joins the localized "ABOUT" text and the frame's long name with a single
        // space.
        setTitle(getResourceString("ABOUT") + " " + getFrame().getLongName());

        final CLabel iconLabel = GUIFactory.createLabel();
        final CIcon productIcon = IconCache.loadIcon("/com/melsanor/vueframe/images/oracle_logo.gif");
        iconLabel.setCHorizontalAlignment(1);
        iconLabel.setBorder(GUIFactory.createEmptyBorder(new Insets(2, 0, 10, 0)));
        iconLabel.setIcon(productIcon);

        // Only the language part of the current resource locale is compared, so any Japanese
        // locale variant gets plain text instead of bold.
        int boldState = Font.BOLD;
        // Japanese text is shown with a plain font.
        //
        if (Resources.getLocale().getLanguage().equals(Locale.JAPANESE.getLanguage()))
            boldState = Font.PLAIN;
        final Font boldSansSerif = new Font("SansSerif", boldState, 16);
        final Color darkGray = new Color(0x666666);

        final CLabel nameLabel = GUIFactory.createLabel();
        nameLabel.setCHorizontalAlignment(1);
        nameLabel.setFont(boldSansSerif);
        nameLabel.setForeground(darkGray);
        nameLabel.setText(getFrame().getLongName());
        // The name row is at least 400 pixels wide, which sets a minimum dialog width; nameSize is
        // reused below to center the link.
        final Dimension nameSize = nameLabel.getPreferredSize();
        nameSize.width = Math.max(nameSize.width, 400);
        nameLabel.setPreferredSize(nameSize);

        final CLabel versionLabel = GUIFactory.createLabel();
        versionLabel.setCHorizontalAlignment(1);
        versionLabel.setFont(boldSansSerif);
        versionLabel.setForeground(darkGray);
        versionLabel.setText(getFrame().getVersion());

        final CPanel buildLabel = createBuildInfoPanel();

        final CPanel copyrightLabel = createTextBlockPanel(getResourceString("ORACLE_COPYRIGHT"), new Font("SansSerif", Font.PLAIN, 12), 1);
        copyrightLabel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 64, 0, 64)));

        final CPanel trademarkLabel = createTextBlockPanel(getResourceString("ORACLE_TRADEMARK"), new Font("SansSerif", Font.PLAIN, 10), 1);
        trademarkLabel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 4, 0)));

        // Both acknowledgement panels are built only when the product supports 3D; otherwise they
        // stay null and are skipped when the rows are added.
        CPanel siemensLabel = null;
        CPanel spatialLabel = null;
        if(getFrame().getProduct().is3DSupported()){
        siemensLabel = createTextBlockPanel(getResourceString("SIEMENS_ACKNOWLEDGEMENT"), new Font("SansSerif", Font.PLAIN, 10), 1);
        siemensLabel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 4, 0)));
        spatialLabel = createTextBlockPanel(getResourceString("SPATIAL_ACKNOWLEDGEMENT"), new Font("SansSerif", Font.PLAIN, 10), 1);
        spatialLabel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 4, 0)));
        }

        // The notice comes from the profile's OEM section and defaults to an empty string, and an
        // empty notice keeps the text pane out of the layout below.
        final String noticeText = getFrame().getProfile().getString("OEM", "NOTICE_COPYRIGHT", "");
        final CTextPane noticeTextArea = GUIFactory.createTextPane();
        noticeTextArea.setEditable(false);
        noticeTextArea.setAlignment(StyleConstants.ALIGN_CENTER);
        noticeTextArea.setFont(new Font("SansSerif", Font.PLAIN, 12));
        noticeTextArea.setText(noticeText);

        final CLabel urlLabel = GUIFactory.createLabel("<html><a href=\"" + PRODUCT_URL + "\">" + PRODUCT_URL_TEXT + "</a></html>");
        urlLabel.setCHorizontalAlignment(1);
        urlLabel.addMouseListener(new AboutLinkListener(this));

        final CPanel urlLabelPane = GUIFactory.createPanel(new BorderLayout());
        urlLabelPane.add(urlLabel, BorderLayout.CENTER);
        final Dimension urlSize = urlLabel.getPreferredSize();
        // Half of the spare width goes on each side so the link sits centered within the name
        // width; a 400-pixel name and a 240-pixel link give 80 on each side, and a link wider than
        // the name gets 0 instead of a negative inset.
        final int urlHorzBorder = Math.max((nameSize.width - urlSize.width) / 2, 0);
        urlLabelPane.setBorder(GUIFactory.createEmptyBorder(new Insets(8, urlHorzBorder, 8, urlHorzBorder)));

        // The order of the add calls below is the top-to-bottom order of the rows on screen.
        final CPanel containerPanel = GUIFactory.createPanel(new StackLayout(1, 5, 2, 2));
        containerPanel.add(iconLabel);
        containerPanel.add(nameLabel);
        containerPanel.add(versionLabel);
        containerPanel.add(buildLabel);
        containerPanel.add(copyrightLabel);
        containerPanel.add(trademarkLabel);
        if(siemensLabel != null){
            containerPanel.add(siemensLabel);
        }
        if(spatialLabel != null){
            containerPanel.add(spatialLabel);
        }
        if (!noticeText.equals("")) {
            containerPanel.add(noticeTextArea);
        }
        containerPanel.add(urlLabelPane);
        addCenterComponent(containerPanel);
        // This runs after all rows are added, because makeTransparent only reaches components that
        // are already in the tree.
        makeTransparent((Container) containerPanel);
        // The content pane's children lose opacity too, so its white background is what shows
        // behind every row.
        makeTransparent(getContentPane());
        getContentPane().setBackground(Color.white);
    }

    /**
     * Builds one label/value row; the value is a read-only, borderless text field widened 10
     * pixels past its preferred width, and both parts use 12-point plain sans serif.
     */
    private CPanel createInfoRow(final String label, final String value) {
        final CPanel panel = GUIFactory.createPanel(new StackLayout(2, 5, 4, 4));
        final Font plainSansSerif = new Font("SansSerif", Font.PLAIN, 12);

        final CLabel metaLabel = GUIFactory.createLabel(label, 2);
        metaLabel.setFont(plainSansSerif);

        final CTextField metaValue = GUIFactory.createTextField(value);
        metaValue.setEditable(false);
        metaValue.setBorder(null);
        metaValue.setFont(plainSansSerif);
        final Dimension metaSize = metaValue.getPreferredSize();
        metaSize.width += 10;
        metaValue.setPreferredSize(metaSize);

        panel.add(metaLabel);
        panel.add(metaValue);
        return panel;
    }

    private CPanel createBuildInfoPanel() {
        // The client row label joins the localized CLIENT_BUILD text with the bundle's _BUILD
        // string, and its value is the bundle's _BUILDDATE string.
        final CPanel clientPanel = createInfoRow(getResourceString("CLIENT_BUILD") + " " + loadString("_BUILD", BUNDLE_NAME) + ":", loadString("_BUILDDATE", BUNDLE_NAME));
        clientPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 16, 0)));

        String bType = getResourceString("SERVER_BUILD");
        String bInfo = getFrame().getProfile().getString("RUNTIME", "BUILDINFO", "");
        // A runtime BUILDINFO such as "Main: 1234" splits at its first colon into the label suffix
        // "Main" and the value "1234"; with no colon, or a colon as the first character, the label
        // is just the localized server build text and the whole string stays the value.
        int index = bInfo.indexOf(":");
        if (index > 0) {
            bType = bType + " " + bInfo.substring(0, index).trim();
            bInfo = bInfo.substring(index + 1).trim();
        }

        final CPanel serverPanel = createInfoRow(bType + ":", bInfo);

        // The third row shows the host of the viewer's server connection.
        final CPanel csiPanel = createInfoRow(loadString("CSI_SERVER", BUNDLE_NAME),
                getViewer().getServerControl().getConnectionHost());

        final CPanel container = GUIFactory.createPanel(new StackLayout(1, 5, 4, 4));
        container.setBorder(GUIFactory.createEmptyBorder(new Insets(16, 0, 16, 0)));
        container.add(clientPanel);
        container.add(serverPanel);
        container.add(csiPanel);
        return container;
    }

    private CPanel createTextBlockPanel(final String text, final Font font, final int alignment) {
        final CPanel textPanel = GUIFactory.createPanel(new StackLayout(1, 5, 0, 0));
        // Each newline-separated line becomes its own label; StringTokenizer skips empty tokens,
        // so blank lines add no rows and empty text gives an empty panel.
        final StringTokenizer tok = new StringTokenizer(text, "\n");
        while (tok.hasMoreTokens()) {
            final CLabel metaLabel = GUIFactory.createLabel(tok.nextToken(), alignment);
            metaLabel.setFont(font);
            textPanel.add(metaLabel);
        }
        return textPanel;
    }

    /**
     * Walks the tree depth-first, clearing opacity on every CComponent and recursing into every
     * Container, including containers that are not CComponents.
     */
    private void makeTransparent(final Container container) {
        final Component[] comp = container.getComponents();
        for (int i = 0; (comp != null) && (i < comp.length); i++) {
            if (comp[i] instanceof CComponent)
                ((CComponent) comp[i]).setOpaque(false);

            if (comp[i] instanceof Container)
                makeTransparent((Container) comp[i]);
        }
    }

    protected void buttonAction(final int button) {
        switch (button) {
            // A new AcknowledgementsDialog is created and shown on every press.
            case 1:
                final AcknowledgementsDialog vueFrameAckDialog = new AcknowledgementsDialog(getFrame());
                vueFrameAckDialog.show();
                break;
            default:
                super.buttonAction(button);
        }
    }
}
