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
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.SwingConstants;

public class AboutDialog extends VueBasicDialog {

  /**
   * The order matters because buttonAction treats index 1 as the version-info button, so
   * reordering these entries changes which button opens SystemInfoDialog.
   */
  private static final String[] buttonNames = {
    "OK", "VERSION_INFO_"};

  private static final String bundleName = "VueFrame";

  /**
   * Text shown for the link, kept apart from webAddressUrl, which is both the anchor target in the
   * label's HTML and the address opened in mouseClicked.
   */
  private static final String webAddressText = "www.vendor.example/products/viewer";

  private static final String webAddressUrl = "http://www.vendor.example/products/viewer";

  public AboutDialog(VueFrame v) {
    super(v, "ABOUT", buttonNames, null, true);
    setButtonsRightAligned(false);
  }

  protected void buildDialog() {

    super.buildDialog();

    // The title is the localized "ABOUT" text, a space, then the product name from the frame.
    setTitle(getResource("ABOUT") + " " + getFrame().getProductName());

    // Add the icon (logo image).
    CLabel iconLabel = GUIFactory.createLabel();
    CIcon icon = IconCache.loadIcon("/com/melsanor/vueframe/images/oracle_logo.gif");
    iconLabel.setCHorizontalAlignment((SwingConstants.CENTER));
    iconLabel.setBorder(GUIFactory.createEmptyBorder(new Insets(2, 0, 10, 0)));
    iconLabel.setIcon(icon);

    // Use a bold font in all these labels, except for Japanese
    int style = Font.BOLD;

    // Locale.equals compares language, country and variant, so this branch is taken only for a
    // locale equal to Locale.JAPANESE.
    if (Resources.getLocale().equals(Locale.JAPANESE)) {
      style = Font.PLAIN;
    }

    Font boldFont = new Font("SansSerif", style, 16);
    Font plainFont = new Font("SansSerif", Font.PLAIN, 12);
    Color labelColor = new Color(0x666666);

    // Add the product name label (gray color).
    CLabel productNameLabel = GUIFactory.createLabel();
    productNameLabel.setCHorizontalAlignment((SwingConstants.CENTER));
    productNameLabel.setFont(boldFont);
    productNameLabel.setForeground(labelColor);
    productNameLabel.setText(getFrame().getProductName());

    // The product label is at least 400 pixels wide, and it keeps its own preferred width if that
    // is larger. The same d is reused later to centre the web link.
    Dimension d = productNameLabel.getPreferredSize();
    d.width = Math.max(d.width, 400);
    productNameLabel.setPreferredSize(d);

    // Add the version name label (gray color).
    CLabel versionLabel = GUIFactory.createLabel();
    versionLabel.setCHorizontalAlignment((SwingConstants.CENTER));
    versionLabel.setFont(boldFont);
    versionLabel.setForeground(labelColor);
    versionLabel.setText(getFrame().getProductVersion());

    // Create panel and add the build information stuff.
    CPanel buildPanel = buildBuildInfoPanel();

    // Build up the demo days-left panel; null unless this is a demo session
    // on the heavy client.
    CPanel demoPanel = buildDemoPanel();

    // Add the copyright.
    CPanel copyrightPanel = buildTextPanel(getResource("ORACLE_COPYRIGHT"), plainFont, 
                                           SwingConstants.CENTER);

    copyrightPanel.setBorder(
        GUIFactory.createEmptyBorder(new Insets(0, 48, 0, 48)));

    // Add the trademark (and entity name).
    CPanel trademarkPanel = buildTextPanel(getResource("ORACLE_TRADEMARK"),
        new Font("SansSerif", Font.PLAIN, 10), SwingConstants.CENTER);

    trademarkPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 4, 0)));

    CPanel siemensPanel = null;
    CPanel spatialPanel = null;
    // The two acknowledgement panels are created together or not at all, so the later null check
    // on one of them also covers the other.
    if (getFrame().getProduct().includesThirdPartyComponents()) {
      // Add the siemens acknowledgements.
      siemensPanel = buildTextPanel(getResource("SIEMENS_ACKNOWLEDGEMENT"),
          new Font("SansSerif", Font.PLAIN, 10), SwingConstants.CENTER);
      siemensPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 4, 0)));

      // Add the Spatial Acknowledgements /copyright.
      spatialPanel = buildTextPanel(getResource("SPATIAL_ACKNOWLEDGEMENT"),
          new Font("SansSerif", Font.PLAIN, 10), SwingConstants.CENTER);
      spatialPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 4, 0)));
    }

    // Add a pane for the notice stuff.
    String noticeStr = 
      getFrame().getProfile().getString("OEM", "NOTICE_COPYRIGHT", "");
    // The pane is always built, but it is added only when the OEM notice string is not empty. The
    // empty string is the default passed to getString.
    CTextPane noticePane = GUIFactory.createTextPane();
    noticePane.setEditable(false);
    noticePane.setAlignment(1);
    noticePane.setFont(new Font("SansSerif", Font.PLAIN, 12));
    noticePane.setText(noticeStr);

    // Add the web address.
    CLabel webLabel = GUIFactory.createLabel("<html><a href=" + "\"" + 
                                             webAddressUrl + "\"" + ">" + webAddressText + 
                                             "</a></html>");
    webLabel.setCHorizontalAlignment((SwingConstants.CENTER));

    // The listener shows a hand cursor over the link and opens the address on click, because a
    // JLabel with HTML text does not follow links by itself.
    webLabel.addMouseListener(new WebAddressMouseListener());

    CPanel webPanel = GUIFactory.createPanel(new BorderLayout());
    webPanel.add((Component) webLabel, BorderLayout.CENTER);

    Dimension labelDim = webLabel.getPreferredSize();
    // The link is padded to centre it within the product-label width. For example, a width of 400
    // and a link of 180 give 110 on each side. A link wider than d.width gets 0 rather than a
    // negative inset.
    int val = Math.max((d.width - labelDim.width) / 2, 0);

    webPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(8, val, 8, val)));

    // Now add everything to the pannel
    CPanel infoPanel = GUIFactory.createPanel(
      new StackLayout(1, 5, 2, 2));
    // The add order below fixes the order of the rows in infoPanel. The demo, acknowledgement and
    // notice rows are skipped when they do not apply.
    infoPanel.add((Component) iconLabel);
    infoPanel.add((Component) productNameLabel);
    infoPanel.add((Component) versionLabel);
    infoPanel.add((Component) buildPanel);

    if (demoPanel != null) {
      infoPanel.add((Component) demoPanel);
    }

    infoPanel.add((Component) copyrightPanel);
    infoPanel.add((Component) trademarkPanel);

    if (siemensPanel != null) {
      infoPanel.add((Component) siemensPanel);
      infoPanel.add((Component) spatialPanel);
    }

    // adding the notice text only if there is notice text.
    if (!noticeStr.equals("")) {
      infoPanel.add((Component) noticePane);
    }

    infoPanel.add((Component) webPanel);

    addToCenter(infoPanel);

    // remove the background from all the components
    // so the white background of the dialog is seen
    makeOpaque(getContentPane());
    // The white background shows through only because makeOpaque has just turned off opacity on
    // every CComponent inside the content pane.
    getContentPane().setBackground(Color.white);

  }

  /**
   * Adds a label cell and a read-only, borderless text field cell to the panel passed in, and
   * returns that same panel. Callers pass a two-column StackLayout, so each call fills one
   * label/value pair. The field is widened by 10 pixels over its preferred size.
   */
  private CPanel addInfoRow(CPanel panel, String label, String value) {
    Font font = new Font("SansSerif", Font.PLAIN, 12);

    CLabel l = GUIFactory.createLabel(label, SwingConstants.LEFT);
    l.setFont(font);

    CTextField t = GUIFactory.createTextField(value);
    t.setEditable(false);
    t.setBorder(null);
    t.setFont(font);

    Dimension d = t.getPreferredSize();
    d.width += 10;
    t.setPreferredSize(d);

    panel.add((Component) l);
    panel.add((Component) t);
    return panel;
  }

  /**
   * A heavy client shows one client build row. Otherwise it shows both client and server rows,
   * with the server details read from the RUNTIME/BUILDINFO profile entry.
   */
  private CPanel buildBuildInfoPanel() {
    CPanel panel;

    // build an appropriate panel for heavy and thin clients.

    if (getFrame().isHeavyVersion()) {
      String bLabel = getResource("BUILD") + " " 
          + getResource("_BUILD", "VueFrame") + ":";
      String bValue = getResource("_BUILDDATE", "VueFrame");

      // add these to a panel.
      panel = GUIFactory.createPanel(new StackLayout(2, 5, 4, 4));

      addInfoRow(panel, bLabel, bValue);

      // give the panel a border.
      panel.setBorder(GUIFactory.createEmptyBorder(new Insets(8, 0, 8, 0)));
    } else {
      String clientBuildLabel = getResource("CLIENT_BUILD") + " " 
          + getResource("_BUILD", "VueFrame") + ":";
      String clientBuildValue = getResource("_BUILDDATE", "VueFrame");
      String serverBuildLabel = getResource("SERVER_BUILD");
      String serverBuildValue = 
        getFrame().getProfile().getString("RUNTIME", "BUILDINFO", "");

      // preparing server info
      int index = serverBuildValue.indexOf(":");

      // The server string is split at its first colon, with the text before it moved into the
      // label. For example, "ABC : 123" gives the label "<SERVER_BUILD> ABC:" and the value "123".
      // A string with no colon, or one starting with a colon, stays whole as the value.
      if (index > 0) {
        serverBuildLabel += " " + serverBuildValue.substring(0, index).trim();
        serverBuildValue = serverBuildValue.substring(index + 1).trim();
      }

      serverBuildLabel += ":";

      panel = GUIFactory.createPanel(new StackLayout(2, 5, 4, 4));

      addInfoRow(panel, clientBuildLabel, clientBuildValue);
      addInfoRow(panel, serverBuildLabel, serverBuildValue);

      panel.setBorder(GUIFactory.createEmptyBorder(new Insets(16, 0, 16, 0)));
    }

    return panel;
  }

  /**
   * Returns null unless the RunTime SessionType is exactly "DEMO" and the frame is a heavy
   * version. The caller relies on that null to skip the row.
   */
  private CPanel buildDemoPanel() {
    CPanel demoPanel = null;

    // start up a panel if necessary.
    if (("DEMO".equals(getFrame().getProfile().getString("RunTime", "SessionType", "")))
        && getFrame()
        .isHeavyVersion()) {
      demoPanel = GUIFactory.createPanel(new StackLayout(1, 5, 1, 1));

      String days = 
        getFrame().getProfile().getString("RunTime", "LicenseExpireDays", "30");
      // MessageFormat puts the days value, which is "30" when the profile has no LicenseExpireDays
      // entry, into the {0} placeholder of the localized text.
      String daysLeft = MessageFormat.format(getResource("DEMO_DAYS_LEFT"), new String[] {
        days});
      CLabel demoDB = GUIFactory.createLabel(daysLeft, SwingConstants.CENTER);
      demoDB.setFont(new Font("SansSerif", Font.PLAIN, 12));
      demoPanel.add((Component) demoDB);

      demoPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 8, 0)));
    }

    return demoPanel;
  }

  private CPanel buildTextPanel(String text, Font font, int alignment) {
    CPanel panel = GUIFactory.createPanel(new StackLayout(1, 5, 0, 0));
    // Each newline-separated piece becomes its own label. StringTokenizer drops empty tokens, so
    // "a\n\nb" gives two labels, and an empty text gives an empty panel.
    StringTokenizer st = new StringTokenizer(text, "\n");

    // add all the tokens.
    while (st.hasMoreTokens()) {
      CLabel copy = GUIFactory.createLabel(st.nextToken(), alignment);
      copy.setFont(font);
      panel.add((Component) copy);
    }

    return panel;
  }

  // wander every component and make it go transparent.
  private void makeOpaque(Container c) {
    Component[] comps = c.getComponents();

    // Non-C components still have their children visited, because the Container check below runs
    // on its own.
    for (int i = 0; (comps != null) && (i < comps.length); i++) {
      Component comp = comps[i];

      if (comp instanceof CComponent) {
        ((CComponent) comp).setOpaque(false);
      }

      // check for inner containers.
      if (comp instanceof Container) {
        makeOpaque((Container) comp);
      }
    }
  }

  // Handles optional actions.
  protected void buttonAction(int button) {

    // handle the actions.
    switch (button) {
      // 1 is the index of "VERSION_INFO_" in buttonNames.
      case 1:
        SystemInfoDialog si = new SystemInfoDialog(getFrame());
        si.show();
        break;
      // Every other button, OK included, falls through to the base dialog's handling.
      default:
        super.buttonAction(button);
        break;
    }
  }

  // web address mouselistener
  private class WebAddressMouseListener extends MouseAdapter {
    /**
     * The cursors are created once per listener and shared by all its enter and exit events.
     */
    private final Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);

    private final Cursor handCursor = new Cursor(Cursor.HAND_CURSOR);

    public void mouseEntered(MouseEvent e) {
      Component label = (Component) e.getSource();
      label.setCursor(handCursor);
    }

    public void mouseExited(MouseEvent e) {
      Component label = (Component) e.getSource();
      label.setCursor(defaultCursor);
    }

    public void mouseClicked(MouseEvent e) {
      try {

        // A browser-hosted run uses the applet context, and Windows runs a shell command. On any
        // other platform the click does nothing.
        if (JavaVendor.isBrowser()) {
          URL u = new URL(webAddressUrl);

          getFrame().getApplet().getAppletContext().showDocument(u, "__blank");
        } else if (JavaVendor.isWindows()) {

          String cmd = "rundll32 url.dll,FileProtocolHandler " 
                       + "\"" + webAddressUrl + "\"";
          Runtime.getRuntime().exec(cmd);
        }
      } catch (Exception ex) {
        // Every exception from either branch, including a malformed URL or a failed exec, ends
        // here and is reported through Messages.error.
        Messages.error("Cannot open web address", ex);
      }
    }
  }

}
