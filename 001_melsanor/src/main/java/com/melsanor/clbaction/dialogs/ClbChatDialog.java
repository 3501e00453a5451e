package com.melsanor.clbaction.dialogs;

import com.melsanor.clbaction.ClbActionChat;
import com.melsanor.clbaction.ClbActionShowUsers;
import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.User;
import com.melsanor.core.UserID;
import com.melsanor.dialogs.VueDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CCheckBoxMenuItem;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CMenu;
import com.melsanor.gui.CMenuBar;
import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CPopupMenu;
import com.melsanor.gui.CRTFEditorPane;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CResizer;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.Resources;
import com.melsanor.vueframe.VueFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The chat window.  It displays incoming messages, and provides fields for
 * outputting to other users.
 */
 
public class ClbChatDialog extends VueDialog implements ActionListener {
 
  private CRTFEditorPane chatPane = null;
  private CTextField inputField = null;
  private CButton sendButton = null;  
  /**
   * Static, so it is shared by all chat dialogs. It records whether the users panel is shown and
   * carries that state over to the next dialog built.
   */
  private static boolean usersPending = false;
  private CPanel usersPanel = null;
  private ClbActionShowUsers usersAction = null;
  private ClbActionChat chatAction = null;
  private CRadioButton allUsersButton = null;
  private CRadioButton selectedUsersButton = null;
  private CCheckBoxMenuItem usersMenuItem = null;
  
  private VueFrame frame;

  /**
   * Constructor.
   *
   * @param frame the parent frame.
   * @param newTitle the dialog title.
   * @param chatAction the action that produces this dialog.
   */
  public ClbChatDialog(VueFrame frame, String newTitle, ClbActionChat chatAction) {
    super(frame);
    setModal(false);

    this.frame = frame;
    this.chatAction = chatAction;
       
    setResizable(true);    
    // buildContent must run first: the menu bar and popup menu build items from chatPane.
    buildContent();
    buildUsersPanel(frame);
    buildMenuBar();
    buildPopupMenu();
    
    // Listener is added before the title and pack, once all components exist.
    addWindowListener(new FocusOnActivateListener(this));

    setTitle(newTitle);    
    setLocation(20, 20);
    pack();   
  }
  
  
  /**
   * Called when a button is pressed.
   *
   * @param e the action event to be handled.
   */
  public void actionPerformed(ActionEvent e) {
    Object obj = e.getSource();
    
    // Enter in the input field and the Send button both send the message.
    if ((obj == inputField) || (obj == sendButton)) {
      sendMessage();      
    } else if (obj == selectedUsersButton) {
      // Choosing "selected users" also opens the users panel and ticks the matching menu item;
      // choosing "all users" leaves the panel as it is.
      if (selectedUsersButton.isSelected()) {
        setUsersVisible(true);
        usersMenuItem.setSelected(true);
      }
    } else if (obj instanceof CMenuItem) {
      if (((CMenuItem) obj).getName().equals("file_send_message")) {
        sendMessage();
      } else if (((CMenuItem) obj).getName().equals("file_print")) {
        printChat();
      } else if (((CMenuItem) obj).getName().equals("file_quit")) {
        close();
      } else if (((CMenuItem) obj).getName().equals("edit_clear")) {
        clearText();
      } else if (((CMenuItem) obj).getName().equals("edit_select_all")) {
        chatPane.selectAll();
      } else if (((CMenuItem) obj).getName().equals("edit_search")) {
        chatPane.requestFocus();
        new FindDialog(frame, chatPane).show();
      } else if (((CMenuItem) obj).getName().equals("options_users")) {
        // The check box state decides whether the panel is shown or hidden.
        setUsersVisible(((CCheckBoxMenuItem) obj).getState());
      } 
    }
  }
  
  /** 
   * Adds formatted text to the chat pane, with no background.
   *
   * @param txt the (String) text to be appended.
   */
  public void appendText(String txt) {
    // The pane is read-only for the user. It is made editable only for the duration of the append,
    // under its own lock so concurrent appends don't interleave with the editable toggling.
    synchronized (chatPane) {
      chatPane.setEditable(true);
      chatPane.append(txt);
      chatPane.setEditable(false);
    }
  }
  
   /**
   * Appends plain text to the RTF chat pane.
   *
   * @param text The text to append.
   */
  public void appendPlainText(String text) {
    appendFormattedText(text, null, null);
  }
  
  /** 
   * Adds formatted text to the chat pane, with a background.
   *
   * @param txt the (String) text to be appended.
   * @param background the background <code>Color</code>.
   * @param style the font <code>Style</code>.
   */
  public void appendFormattedText(String txt, Color background, Font style) {
    synchronized (chatPane) {
      chatPane.setEditable(true);
      chatPane.append(txt, background, style);
      chatPane.setEditable(false);
    }
  }
  
  /** 
   * Clears the chat pane of all text.
   */
  public void clearText() {
    synchronized (chatPane) {
      chatPane.setEditable(true);
      // Passing null RTF empties the pane.
      chatPane.setRTF(null);
      chatPane.setEditable(false);
    }
  }
  
  /**
   * Prints the chat.
   */
  public void printChat() {
    // Printing is queued on the active bean's root job group instead of running here.
    frame.getActiveBean().getRootJobGroup().add(new PrintJob(this, "ChatPrint"));
  }
  
  /** 
   * Formats and sends a message to the appropriate users.
   */
  private void sendMessage() {
    // Empty input is not sent, but focus still returns to the input field.
    if (!inputField.getText().equals("")) {
      String text = inputField.getText();
      inputField.setText("");  
      UserID[] selectedUsers = null;
      // selectedUsers stays null when "all users" is chosen or no user is selected; only then is
      // it passed as null.
      if (usersAction != null && selectedUsersButton.isSelected()) {
        User[] users = usersAction.getSelectedUsers();
        if (users != null && users.length > 0) {
          selectedUsers = new UserID[users.length];
          for (int i = 0; i < users.length; i++) {
            selectedUsers[i] = users[i].getID();
          }
        }
      }
      chatAction.sendMessage(text, selectedUsers); 
    }
    if (!inputField.hasFocus()) {
      inputField.requestFocus();
    }
  }
  
  /**
   * creates a menu item given fields
   *
   * @param view the pane that creates the menu item, or null for a plain item
   * @param name of the menu item
   * @param action the action name in the resources  
   * @param defaultMsg the title used when the resources define none
   * @param listener the action listener for a plain item
   *
   * @return the menu item
   */
   private CMenuItem createMenuItem(CRTFEditorPane view, String name, String action, String defaultMsg, ActionListener listener ) {
     Object aButton = null;
     StringBuffer sBuffer = Resources.loadStringBuffer(action, "VueFrame");
     // The resource holds up to three parts in order: title, tooltip, icon. A missing resource
     // leaves all three null.
     String title = (sBuffer != null) ? Resources.nextPart(sBuffer) : null;
     String tooltip = (sBuffer != null) ? Resources.nextPart(sBuffer) : null;
     String icon = (sBuffer != null) ? Resources.nextPart(sBuffer) : null;
     
     // Falls back to defaultMsg when the resources define no title.
     if (title == null) {
       title = defaultMsg;
     }   
     CMenuItem menu_item = null;
     // For a pane item, the item is created by chatPane and neither name nor listener is set here.
     if (view != null) {
       menu_item = chatPane.createMenuItem(name);
       chatAction.setupAbstractButton(menu_item, title, tooltip, icon);
     } else {
       menu_item = GUIFactory.createMenuItem();
       chatAction.setupAbstractButton(menu_item, title, tooltip, icon);
       menu_item.setName(name);       
       if (listener != null) {
         menu_item.addActionListener(listener);
       }      
     }
     return menu_item;
   } 
  
  /**
   * Constructs the menu bar for this window.
   */
  private void buildMenuBar() {
    CMenuBar menu_bar = GUIFactory.createMenuBar();
    
    CMenu file_menu = createMenu("file_menu");
    String fileString = Resources.loadFrameString("CLB_FILE");
    if (fileString == null) {
      fileString = "File";
    }
    chatAction.setupAbstractButton(file_menu, fileString, null, null);
    file_menu.add(createMenuItem((CRTFEditorPane) null, "file_send_message", "CLB_FILE_SEND_MESSAGE", "Send Message", this));
    file_menu.add(createMenuItem((CRTFEditorPane) null, "file_print", "FILE_PRINT", "Print", this));
    file_menu.add(createMenuItem((CRTFEditorPane) null, "file_quit", "CLB_FILE_QUIT", "Quit", this));
    menu_bar.add(file_menu);
    
    CMenu edit_menu = createMenu("edit_menu");
    String editString = Resources.loadFrameString("CLB_EDIT");
    if (editString == null) {
      editString = "Edit";
    }
    chatAction.setupAbstractButton(edit_menu, editString, null, null);
    edit_menu.add(createMenuItem(chatPane, "COPY", "EDIT_COPY", "Copy", this));
    edit_menu.add(createMenuItem((CRTFEditorPane) null, "edit_clear", "CLB_EDIT_CLEAR", "Clear", this));
    edit_menu.add(createMenuItem((CRTFEditorPane) null, "edit_search", "EDIT_SEARCH", "Search...", this));
    edit_menu.add(createMenuItem((CRTFEditorPane) null, "edit_select_all", "CLB_EDIT_SELECT_ALL", "Select All", this));
    menu_bar.add(edit_menu);

    CMenu options_menu = createMenu("options_menu");
    String optionsString = Resources.loadFrameString("CLB_OPTIONS");
    if (optionsString == null) {
      optionsString = "Options";
    }
    chatAction.setupAbstractButton(options_menu, optionsString, null, null);
    usersMenuItem = GUIFactory.createCheckBoxMenuItem();
    String usersString = Resources.loadFrameString("CLB_OPTIONS_USERS");
    if (usersString == null) {
      usersString = "Users";
    }    
    chatAction.setupAbstractButton(usersMenuItem, usersString, null, null);
    usersMenuItem.setName("options_users");
    usersMenuItem.addActionListener(this);
    options_menu.add(usersMenuItem);
    menu_bar.add(options_menu);
    
    getRootPane().setCMenuBar(menu_bar);
  }
  
  /**
   * Constructs the popup menu for the chat pane.
   */ 
  private void buildPopupMenu() {
    CPopupMenu popupMenu = GUIFactory.createPopupMenu();
    popupMenu.add(createMenuItem(chatPane, "COPY", "CLB_EDIT_COPY", "Copy", this));
    popupMenu.add(createMenuItem((CRTFEditorPane) null, "edit_clear", "CLB_EDIT_CLEAR", "Clear", this));
    popupMenu.add(createMenuItem((CRTFEditorPane) null, "edit_search", "EDIT_SEARCH", "Search...", this));
    popupMenu.add(createMenuItem((CRTFEditorPane) null, "edit_select_all", "CLB_EDIT_SELECT_ALL", "Select All", this));
    popupMenu.add(createMenuItem((CRTFEditorPane) null, "file_print", "CLB_FILE_PRINT", "Print", this));
    chatPane.addMouseListener(new PopupMouseListener(popupMenu));
  }
  
  /**
   * Constructs the content for the window.
   */
  private void buildContent() {
    chatPane = GUIFactory.createRTFEditorPane();
    chatPane.setForeground(Color.black);
    Component viewPort = (Component) chatPane;
    // Wraps the pane in a scroll pane only if it does not scroll by itself.
    if (!chatPane.isScrolled()) {
      CScrollPane scrollPane = GUIFactory.createScrollPane();
      scrollPane.setViewportView(viewPort);
      viewPort = (Component) scrollPane;
    }
    
    CPanel panel2 = GUIFactory.createPanel();
    panel2.setPreferredSize(new Dimension(450, 300));
    String txt = Resources.loadFrameString("CLB_CHAT_MESSAGES");
    if (txt == null) {
      txt = "Chat Messages";
    }
    panel2.setBorder(GUIFactory.createTitledBorder(txt));
    panel2.setLayout(new BorderLayout());
    panel2.add(viewPort, BorderLayout.CENTER);
    getContentPane().add(BorderLayout.CENTER, (Component) panel2);
    
    panel2 = GUIFactory.createPanel();
    txt = Resources.loadFrameString("CLB_CHAT_SEND_MESSAGE_TO");
    if (txt == null) {
      txt = "Send message to:";
    }    
    panel2.setBorder(GUIFactory.createTitledBorder(txt));
    panel2.setLayout(new BorderLayout());
    CButtonGroup buttonGroup = GUIFactory.createButtonGroup();
    allUsersButton = createRadioButton("CLB_ALL_USERS");
    selectedUsersButton = createRadioButton("CLB_SELECTED_USERS");
    selectedUsersButton.addActionListener(this);
    buttonGroup.add(allUsersButton);
    buttonGroup.add(selectedUsersButton);
    // "All users" is the default recipient choice.
    allUsersButton.setSelected(true);
    CPanel buttonPanel = GUIFactory.createPanel();
    // Stack layout for the two recipient radio buttons.
    buttonPanel.setLayout(new StackLayout(2, 0, 4, 4));
    buttonPanel.add((Component) allUsersButton);
    buttonPanel.add((Component) selectedUsersButton);
    panel2.add((Component) buttonPanel, BorderLayout.NORTH);
    inputField = GUIFactory.createTextField();
    inputField.addActionListener(this);
    panel2.add((Component) inputField, BorderLayout.CENTER);
    sendButton = GUIFactory.createButton();
    StringBuffer sBuffer = Resources.loadFrameStringBuffer("CLB_CHAT_SEND");
    sendButton.setText(Resources.nextPart(sBuffer));
    sendButton.addActionListener(this);
    panel2.add((Component) sendButton, BorderLayout.EAST);
    getContentPane().add(BorderLayout.SOUTH, (Component) panel2);
  }
  
  /**
   * Constructs the users panel.
   *
   *@param frame the parent frame.
   */
  private void buildUsersPanel(VueFrame frame) {
    usersPanel = GUIFactory.createPanel();
    usersPanel.setLayout(new BorderLayout());
    usersPanel.setPreferredSize(new Dimension(150, 300));
    CPanel subPanel = GUIFactory.createPanel();
    String txt = Resources.loadFrameString("CLB_OPTIONS_USERS");
    if (txt == null) {
      txt = "Users";
    }    
    subPanel.setBorder(GUIFactory.createTitledBorder(txt));
    subPanel.setLayout(new BorderLayout());
    usersAction = new ClbActionShowUsers();
    usersAction.setFrame(frame);
    usersAction.addViewToContext(subPanel);
    usersPanel.add((Component) subPanel, BorderLayout.CENTER);
    CResizer resizer = GUIFactory.createResizer();
    resizer.setBackground(getBackground().brighter());
    resizer.setBorder(GUIFactory.createEtchedBorder());
    resizer.addMouseListener(new RevalidateMouseListener(this));    
    usersPanel.add((Component) resizer, BorderLayout.EAST);
    // Restores the users panel if the previous chat dialog left it shown. The flag is cleared
    // first, because setUsersVisible only acts when the flag differs.
    if (usersPending) {
      usersPending = false;
      setUsersVisible(true);
    }
  }
  
  /**
   * Called when a collaboration event occurs.
   *
   * @param event the <code>CollaborationEvent</code>.
   */
  public void onCollaborationEvent(CollaborationEvent event) {
    if (usersAction != null) {
      usersAction.onCollaborationEvent(event);
    }
    // Event code 21 appends a newline; other codes only reach the users action.
    switch (event.getEvent()) {
      case CollaborationEvent.ONSETFILE:
        appendNewline();
        break;
    }
  }

  /**
   * Appends a newline to the chat pane.
   */
  private void appendNewline() {
    appendPlainText("\n");
  }
  
  /**
   * Adds or removes the users panel from the window.
   *
   *@param b if true, the panel is added. If false, it is removed.
   */
  private void setUsersVisible(boolean b) {
    // No-op when the panel is already in the requested state; otherwise the panel is added or
    // removed and the layout is redone.
    if (usersPending != b) {
      if (b) {
        getContentPane().add(BorderLayout.WEST, (Component) usersPanel);
       } else {
        getContentPane().remove((Component) usersPanel);
      }
      usersPending = b;
      invalidate();
      validate();    
    }    
  }
  

  /**
   * This method loads the specified icons from the cache and returns it
   *
   * @param resource_key identifier for icon
   *
   * @return CIcon
   */
  private final CIcon loadIcon(String resource_key) {
    // Returns null on any failure, such as a missing resource key.
    CIcon icon = null;
    try {
      String file_name = null;

      StringBuffer sbuffer =
        Resources.loadFrameStringBuffer(resource_key);

      // The first part of the resource is skipped; the second part is the icon file name.
      resource_key = Resources.nextPart(sbuffer);

      file_name = Resources.nextPart(sbuffer);

      icon = IconCache.loadIcon(file_name);
    } catch (Exception et) {
      ;
    }
    return icon;
  }


  
  /**
   * Creates and returns a CMenu
   *@param title of the menu
   *@return menu
   */
   protected CMenu createMenu(String title) {
    CMenu view_menu = GUIFactory.createMenu();
    view_menu.setText(title);
    return view_menu;
  }
  
  /**
   * Creates a radio button.
   *
   * @param key the key of the button.
   * @return the radio button.
   */
  private CRadioButton createRadioButton(String key) {
    CRadioButton radioButton = GUIFactory.createRadioButton();
    // Falls back to the key itself when the lookup fails or returns null. The action command
    // equals the displayed text.
    String name = key;
    try {
      name = Resources.loadFrameString(key);
    } catch (Exception e) {
    }
    // Always check that the name is not null, since some keys
    // may not be defined.
    if (name == null) {
      name = key;
    }
    radioButton.setText(name);
    radioButton.setActionCommand(name);
    return radioButton;
  }
  

  /** Accessors for PrintJob, RevalidateMouseListener and FocusOnActivateListener. */
  static CRTFEditorPane getChatPane(ClbChatDialog dialog) {
    return dialog.chatPane;
  }

  static CTextField getInputField(ClbChatDialog dialog) {
    return dialog.inputField;
  }
}
