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
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.text.StyleConstants;

/**
 *  The standard About Dialog. Shows version information, editions, etc.
 */
public class AboutDialog extends VueBasicDialog
{
  /**
   *  Static resources
   */
  private static final String[] buttonLabels = new String[]
  {
    "OK",
    "VERSION_INFO_"
  };

  /**
   * Bundle passed to getResource for the _BUILD and _BUILDDATE keys, so build number and date come
   * from this bundle rather than the dialog's default one.
   */
  private static final String resourceBundleName = "VueFrame";

  /**
   * Visible link text; the URL on the next line is what a click or key press actually opens.
   */
  private static final String webAddressText = "www.software-vendor.example/products/viewer";
  private static final String webAddressUrl = "http://www.software-vendor.example/products/viewer";

  /**
   *  Create the about dialog for the given parent window
   */
  public AboutDialog(Window parentWnd)
  {
    // buttonLabels fixes the button indices: 0 is OK and 1 is VERSION_INFO_, which buttonAction
    // matches by index.
    super(parentWnd, "ABOUT", buttonLabels, null, true);
    setButtonsRightAligned(false);
  }

  /**
   *  Initialize the About dialog
   */
  @Override
  protected void buildDialog()
  {
    // First call the base class components method
    super.buildDialog();

    // Set the correct title
    setTitle(getResource("ABOUT") + " " + getFrame().getProductName());

    // Create the logo
    CLabel logoLabel = GUIFactory.createLabel();
    // Loaded from a classpath resource through IconCache and centered, with 10 px of space below
    // it.
    CIcon logoIcon = IconCache.loadIcon("/com/melsanor/vueframe/images/oracle_logo.gif");
    logoLabel.setCHorizontalAlignment(SwingConstants.CENTER);
    logoLabel.setBorder(GUIFactory.createEmptyBorder(new Insets(2, 0, 10, 0)));
    logoLabel.setIcon(logoIcon);

    // Create the product labels
    int logoFontStyle = Font.BOLD;
    // Only a locale equal to Locale.JAPANESE (language ja, no country) switches the 16-point
    // product text from bold to plain.
    if (Resources.getLocale().equals(Locale.JAPANESE) == true)
    {
      logoFontStyle = Font.PLAIN;
    }
    Font logoFont = new Font("SansSerif", logoFontStyle, 16);
    // Medium grey shared by the product name and version labels.
    Color logoColor = new Color(0x666666);
    CLabel productName = GUIFactory.createLabel();
    productName.setCHorizontalAlignment(SwingConstants.CENTER);
    productName.setFont(logoFont);
    productName.setForeground(logoColor);
    productName.setText(getFrame().getProductName());
    Dimension dim = productName.getPreferredSize();
    // Sets a 400 px floor on the name width: a 250 px name becomes 400, a 520 px name stays 520.
    // The widened dim is reused below to center the web address.
    dim.width = Math.max(dim.width, 400);
    productName.setPreferredSize(dim);
    CLabel productVersion = GUIFactory.createLabel();
    productVersion.setCHorizontalAlignment(SwingConstants.CENTER);
    productVersion.setFont(logoFont);
    productVersion.setForeground(logoColor);
    productVersion.setText(getFrame().getProductVersion());

    // Build the information panels
    CPanel versionPanel = createVersionPanel();
    CPanel demoPanel = createDemoPanel();
    CPanel copyrightPanel = createTextPanel(getResource("ORACLE_COPYRIGHT"), new Font("SansSerif", Font.PLAIN, 12), SwingConstants.CENTER);
    copyrightPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 48, 0, 48)));
    CPanel trademarkPanel = createTextPanel(getResource("ORACLE_TRADEMARK"), new Font("SansSerif", Font.PLAIN, 10), SwingConstants.CENTER);
    trademarkPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 4, 0)));

    CPanel ts3dAcknowledgementPanel = null;
    // The acknowledgement is built only when the product reports usesTs3d(). Otherwise it stays
    // null and is skipped when the stack is filled.
    if (getFrame().getProduct().usesTs3d() == true)
    {
      ts3dAcknowledgementPanel = createTextPanel(getResource("TS3D_ACKNOWLEDGEMENT"), new Font("SansSerif", Font.PLAIN, 10), SwingConstants.CENTER);
      ts3dAcknowledgementPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 4, 0)));
    }


    // Notice text comes from profile section OEM, key NOTICE_COPYRIGHT, and defaults to empty. The
    // pane is always built but is added only for non-empty text.
    String oemCopyrightText =
        getFrame().getProfile().getString("OEM", "NOTICE_COPYRIGHT", "");

    CTextPane oemCopyrightPane = GUIFactory.createTextPane();
    oemCopyrightPane.setEditable(false);
    oemCopyrightPane.setAlignment(StyleConstants.ALIGN_CENTER);
    oemCopyrightPane.setFont(new Font("SansSerif", Font.PLAIN, 12));

    oemCopyrightPane.setText(oemCopyrightText);

    // Web address
    CLabel webAddress = GUIFactory.createLabel("<html><a href=\"" + webAddressUrl + "\">" + webAddressText + "</a></html>");
    webAddress.setFont(new Font("SansSerif", Font.PLAIN, 12));
    webAddress.setCHorizontalAlignment(SwingConstants.CENTER);
    // Gives the link a hand cursor on hover and opens the URL on click.
    webAddress.addMouseListener(new WebAddressMouseListener());

    CPanel webAddressPanel = GUIFactory.createPanel(new BorderLayout());
    webAddressPanel.add((Component) webAddress, BorderLayout.CENTER);
    // Calculate the correct indent
    Dimension webAddressDim = webAddress.getPreferredSize();
    // Half the leftover width, floored at zero. With dim.width 400 and a 260 px link the inset is
    // 70 px per side; a link wider than 400 gets 0.
    int indent = Math.max((dim.width - webAddressDim.width) / 2, 0);
    webAddressPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(8, indent, 8, indent)));

    // Build and add the main content panel
    CPanel contentPanel = GUIFactory.createPanel(new StackLayout(1, 5, 2, 2));
    // The StackLayout has one column, so the order of these add calls is the top-to-bottom order
    // on screen.
    contentPanel.add((Component) logoLabel);
    contentPanel.add((Component) productName);
    contentPanel.add((Component) productVersion);
    contentPanel.add((Component) versionPanel);
    if (demoPanel != null)
    {
      contentPanel.add((Component) demoPanel);
    }
    contentPanel.add((Component) copyrightPanel);
    contentPanel.add((Component) trademarkPanel);
    if (ts3dAcknowledgementPanel != null)
      contentPanel.add((Component) ts3dAcknowledgementPanel);
    if (!oemCopyrightText.equals(""))
    {
      contentPanel.add((Component) oemCopyrightPane);
    }
    contentPanel.add((Component) webAddressPanel);
    addToCenter(contentPanel);
    // Must run after every add, since it only reaches components already in the tree; anything
    // added later would stay opaque over the white background.
    makeComponentsTransparent(getContentPane());
    getContentPane().setBackground(Color.white);
    // Without focusability the content pane receives no focus or key events, and the two listeners
    // below would never fire.
    getContentPane().setFocusable(true);
    // The listener reads component 0 of webAddressPanel as a JLabel, which holds because the link
    // label is that panel's only child.
    getContentPane().addFocusListener(new BoldOnFocusListener(webAddressPanel));
    getContentPane().addKeyListener(new WebAddressKeyListener());
  }

  /**
   *  Adds a label and a read-only text field to the panel
   *
   *@param  panel  The panel to add the row to
   *@param  label  The label text
   *@param  info   The field text
   *@return        The given panel
   */
  private CPanel addInfoRow(CPanel panel, String label, String info)
  {
    Font textFont = new Font("SansSerif", Font.PLAIN, 12);

    CLabel labelLabel = GUIFactory.createLabel(label, SwingConstants.LEFT);
    labelLabel.setFont(textFont);
    // Shown as a borderless, read-only field rather than a label, so the value uses the field look
    // while staying uneditable.
    CTextField infoField = GUIFactory.createTextField(info);
    infoField.setEditable(false);
    infoField.setBorder(null);
    infoField.setFont(textFont);
    Dimension dim = infoField.getPreferredSize();
    // 10 px of slack beyond the field's preferred width for its text.
    dim.width += 10;
    infoField.setPreferredSize(dim);

    // Label first, then field: in the two-column StackLayout of the callers each call fills
    // exactly one row.
    panel.add((Component) labelLabel);
    panel.add((Component) infoField);

    return panel;
  }

  /**
   *  Creates the Version panel that provides detailed version information
   *
   *@return    The VersionPanel value
   */
  private CPanel createVersionPanel()
  {
    // A non-heavy version shows two rows, client build and server build; the heavy version shows a
    // single build row.
    if (getFrame().isHeavyVersion() == false)
    {
      String clientVersion = getResource("CLIENT_BUILD") + " " + getResource("_BUILD", resourceBundleName) + ":";
      String clientDate = getResource("_BUILDDATE", resourceBundleName);
      String serverVersion = getResource("SERVER_BUILD");
      String serverDate = getFrame().getProfile().getString("RUNTIME", "BUILDINFO", "");

      // BUILDINFO is split at its first colon. "B42: release" gives the caption "<SERVER_BUILD>
      // B42:" and the value "release". Without a colon, or with one at index 0, the whole string
      // stays the value.
      int dividePos = serverDate.indexOf(":");
      if (dividePos > 0)
      {
        serverVersion += " " + serverDate.substring(0, dividePos).trim();
        serverDate = serverDate.substring(dividePos + 1).trim();
      }
      serverVersion += ":";
      CPanel versionPanel = GUIFactory.createPanel(new StackLayout(2, 5, 4, 4));
      addInfoRow(versionPanel, clientVersion, clientDate);
      addInfoRow(versionPanel, serverVersion, serverDate);
      versionPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(16, 0, 16, 0)));
      return versionPanel;
    } else
    {
      String versionInfo = getResource("BUILD") + " " + getResource("_BUILD", resourceBundleName) + ":";
      String dateInfo = getResource("_BUILDDATE", resourceBundleName);
      CPanel versionPanel = GUIFactory.createPanel(new StackLayout(2, 5, 4, 4));
      addInfoRow(versionPanel, versionInfo, dateInfo);
      versionPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(8, 0, 8, 0)));
      return versionPanel;
    }
  }

  /**
   *  Creates the demo info panel is the session is a demo session
   *
   *@return    The DemoPanel value
   */
  private CPanel createDemoPanel()
  {
    String sessionType = getFrame().getProfile().getString("RunTime", "SessionType", "");
    // Shown only when the session type is exactly DEMO and the version is heavy.
    if ("DEMO".equals(sessionType) && getFrame().isHeavyVersion() == true)
    {
      // Days default to "30" when the key is absent and replace {0} in the DEMO_DAYS_LEFT pattern.
      String daysLeft = getFrame().getProfile().getString("RunTime", "LicenseExpireDays", "30");
      String demoDaysText = getResource("DEMO_DAYS_LEFT");
      MessageFormat mf = new MessageFormat(demoDaysText);
      demoDaysText = mf.format(new String[]
      {daysLeft});
      CPanel demoPanel = GUIFactory.createPanel(new StackLayout(1, 5, 1, 1));
      CLabel demoLabel = GUIFactory.createLabel(demoDaysText, SwingConstants.CENTER);
      demoLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));
      demoPanel.add((Component) demoLabel);
      demoPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 8, 0)));
      return demoPanel;
    } else
    {
      // Null tells buildDialog to leave the demo line out.
      return null;
    }
  }

  /**
   *  Creates a panel with the given text string. If the string is multiple lines a
   *  label is created for each line.
   *
   *@param  text       The text to use
   *@param  font       The font to use
   *@param  alignment  The alignment to use
   *@return            The TextPanel value
   */
  private CPanel createTextPanel(String text, Font font, int alignment)
  {
    CPanel panel = GUIFactory.createPanel(new StackLayout(1, 5, 0, 0));
    // StringTokenizer skips empty tokens, so "A\n\nB" gives two labels, not three, and empty text
    // gives an empty panel.
    StringTokenizer tokenizer = new StringTokenizer(text, "\n");
    while (tokenizer.hasMoreTokens())
    {
      CLabel textLabel = GUIFactory.createLabel(tokenizer.nextToken(), alignment);
      textLabel.setFont(font);
      panel.add((Component) textLabel);
    }
    return panel;
  }

  /**
   *  Makes all components in the container, and in its children, transparent
   *
   *@param  parent  The container to process
   */
  private void makeComponentsTransparent(Container parent)
  {
    Component[] children = parent.getComponents();
    for (int i = 0; children != null && i < children.length; i++)
    {
      Component child = children[i];
      // A child can be both a CComponent and a Container; it is made non-opaque and then recursed
      // into.
      if (child instanceof CComponent)
      {
        ((CComponent) child).setOpaque(false);
      }
      if (child instanceof Container)
      {
        makeComponentsTransparent((Container) child);
      }
    }
  }

  /**
   *  Shows the version information dialog for the second button.
   *
   *@param  buttonIndex  Index of the button caught the event
   */
  @Override
  protected void buttonAction(int buttonIndex)
  {
    switch (buttonIndex)
    {
      // Index 1 is the VERSION_INFO_ button, which opens the detail dialog with this dialog as its
      // parent.
      case 1:
        new VersionInfoDialog(this).show();
        break;
      default:
        // OK and any other index fall to the base class handling.
        super.buttonAction(buttonIndex);
    }
  }

  // Shows the web address in bold while the dialog has focus
  protected class BoldOnFocusListener extends FocusAdapter
  {

    private CPanel addressPanel = null;

    public BoldOnFocusListener(CPanel panel)
    {
      addressPanel = panel;
    }

    @Override
    public void focusGained(FocusEvent e)
    {
      // The font's attribute map is copied, only WEIGHT is changed and a font is derived from it,
      // so family and size survive the bold toggle.
      Font oldFont = ((JLabel) addressPanel.getComponent(0)).getFont();
      Map currentMap = new HashMap(oldFont.getAttributes());
      currentMap.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
      ((JLabel) addressPanel.getComponent(0)).setFont(oldFont.deriveFont(currentMap));
    }

    @Override
    public void focusLost(FocusEvent e)
    {
      Font oldFont = ((JLabel) addressPanel.getComponent(0)).getFont();
      Map currentMap = new HashMap(oldFont.getAttributes());
      currentMap.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_REGULAR);
      ((JLabel) addressPanel.getComponent(0)).setFont(oldFont.deriveFont(currentMap));
    }
  }

  // Opens the web address on Enter or Space
  protected class WebAddressKeyListener extends KeyAdapter
  {
    @Override
    public void keyPressed(KeyEvent event)
    {
      // Fires while the focusable content pane holds focus, since that is the component this
      // listener is attached to.
      if (event.getKeyCode() == KeyEvent.VK_ENTER || event.getKeyCode() == KeyEvent.VK_SPACE)
      {
        try
        {
          // In a browser the URL goes to the applet context, and only when the app is a JVue. On
          // Windows it goes to rundll32; on other platforms nothing happens. Any exception is
          // reported through Messages.error.
          if (JavaVendor.isBrowser() == true)
          {
            URL url = new URL(webAddressUrl);
            if (getFrame().getApp() instanceof JVue)
            {
              ((JVue) getFrame().getApp()).getAppletContext().showDocument(url, "__blank");
            }
          } else
            if (JavaVendor.isWindows() == true)
            {
              Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler \"" + webAddressUrl + "\"");
            }
        } catch (Exception ex)
        {
          Messages.error("Cannot open web address", ex);
        }
      }
    }
  }

  // Web address mouse listener
  private class WebAddressMouseListener extends MouseAdapter
  {
    /**
     * Both cursors are created once per listener and reused on every enter and exit.
     */
    private final Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
    private final Cursor handCursor = new Cursor(Cursor.HAND_CURSOR);


    /**
     *  Processes the MouseEntered event
     *
     *@param  event  The MouseEvent to handle
     */
    @Override
    public void mouseEntered(MouseEvent event)
    {
      ((Component) event.getSource()).setCursor(handCursor);
    }


    /**
     *  Processes the MouseExited event
     *
     *@param  event  The MouseEvent to handle
     */
    @Override
    public void mouseExited(MouseEvent event)
    {
      ((Component) event.getSource()).setCursor(defaultCursor);
    }


    /**
     *  Processes the MouseClicked event
     *
     *@param  event  The MouseEvent to handle
     */
    @Override
    public void mouseClicked(MouseEvent event)
    {
      // Same open logic as the key listener: browser applet context first, then Windows rundll32,
      // with errors shown as messages.
      try
      {
        if (JavaVendor.isBrowser() == true)
        {
          URL url = new URL(webAddressUrl);
          if (getFrame().getApp() instanceof JVue)
          {
            ((JVue) getFrame().getApp()).getAppletContext().showDocument(url, "__blank");
          }
        } else
          if (JavaVendor.isWindows() == true)
          {
            Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler \"" + webAddressUrl + "\"");
          }
      } catch (Exception ex)
      {
        Messages.error("Cannot open web address", ex);
      }
    }
  }

}
