package com.melsanor.gui.swing;

import com.melsanor.gui.CButtonMenu;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CKeyStroke;
import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.CPopupMenu;
import com.melsanor.gui.CPopupMenuSeparator;
import com.melsanor.gui.IconCache;
import com.melsanor.gui.StackLayout;
import com.melsanor.gui.border.CBorder;
import com.melsanor.gui.event.CListSelectionListener;
import com.melsanor.util.JavaVendor;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultButtonModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.ToolBarUI;

class ButtonMenuToolBar extends JToolBar
implements CButtonMenu {
  /* ==================================================================*
   *   Static Class Fields
   * ==================================================================*/
  private static final int HORIZONTAL = 0;
  /**
   * VERTICAL has the same value as HORIZONTAL, so an orientation of 0 always takes the horizontal
   * branch in the constructor and any other value takes the vertical one.
   */
  private static final int VERTICAL = 0;
  private static final int BUTTON_SIZE = 24;
  private static final int ARROW_SIZE = 24;
  /**
   * Shared by every instance and loaded lazily by the first constructor call, so later toolbars
   * reuse the same icon.
   */
  private static Icon dropDownIcon = null;
  
  /* ==================================================================*
   *   Instance Fields
   * ==================================================================*/
  // main button at the top or left
  private AbstractButton mainButton = null;
  // selected popup or button
  private int selectedIndex = -1;
  // Button representing the drop-down menu
  private JButton dropDownButton = null;
  // Drop-down popup menu
  private JPopupMenu popupMenu = null;
  // Horiz/Vert layout of the Toolbar
  private boolean horizontal = true;
  // Selection listeners for when selected Action is changed
  private ArrayList selectionListeners = new ArrayList();
  // Name of toolbar
  private String name = null;
  private boolean compact = false;
  // If true, display/use the Icon of an Action, otherwise its text
  private boolean useIconLabel = true;
  
  /* ==================================================================*
   *   Constructors
   * ==================================================================*/
  ButtonMenuToolBar(boolean compact, int orientation, boolean roundedEdges) {
    this(compact, orientation, roundedEdges, null);
  }
  
  ButtonMenuToolBar(boolean compact, int orientation, boolean roundedEdges, AbstractButton mainButton) {
    // Passing null as the name skips the toolbar title; getName and setName below keep their own
    // field instead of the component name.
    super(null);
    this.compact = compact;
    setOpaque(false);
    setFloatable(false);
    // Mutually link two Button Models,
    // so one can set the state of both
    DoubleButtonModel mainButtonModel = new DoubleButtonModel();
    DoubleButtonModel arrowButtonModel = new DoubleButtonModel();
    // Each model forwards rollover to the other, so hovering either button highlights both; both
    // links must be set before setRollover is called or it throws a NullPointerException.
    mainButtonModel.setLinkedModel(arrowButtonModel);
    arrowButtonModel.setLinkedModel(mainButtonModel);
    // Regular menu buttons
    if (mainButton == null) {
      this.mainButton = new JButton();
      this.mainButton.setMargin(new Insets(1, 1, 1, 1));
      this.mainButton.setBorderPainted(false);
      this.mainButton.setFocusPainted(false);
      this.mainButton.setOpaque(false);
    } else {
      this.mainButton = mainButton;
    }
    this.mainButton.setModel(mainButtonModel);
    // The layout offsets below read this icon's size, so it has to be loaded before the
    // orientation branch.
    if (dropDownIcon == null) {
      dropDownIcon = (Icon)IconCache.loadIcon("N34_drop_down.png");
    }
    dropDownButton = new JButton(dropDownIcon);
    // Only the button created here gets the flat look; a caller-supplied main button keeps its own
    // painting, and the arrow button then keeps the default look too.
    if (mainButton == null) {
      dropDownButton.setBorderPainted(false);
      dropDownButton.setFocusPainted(false);
      dropDownButton.setOpaque(false);
    }
    dropDownButton.setModel(arrowButtonModel);
    // Set layout, orientation of new Panel
    JComponent toolBarPanel = this;
    // With rounded edges the buttons go into an inner panel, so the toolbar's border wraps that
    // panel rather than the buttons directly.
    if (roundedEdges) {
      toolBarPanel = new JPanel();
      add(toolBarPanel);
    }
    if (orientation == HORIZONTAL) {
      this.horizontal = true;
      toolBarPanel.setLayout(new StackLayout(2, 5, 0, 0));
      // Spaces the buttons just right for this button
      int vertOffset = ((BUTTON_SIZE-dropDownIcon.getIconHeight())/2)+1;
      dropDownButton.setBorder(BorderFactory.createEmptyBorder(vertOffset,3,vertOffset,3));
    } else {
      this.horizontal = false;
      toolBarPanel.setLayout(new BoxLayout(toolBarPanel, BoxLayout.PAGE_AXIS));
      // Spaces the buttons just right for this button
      int horizOffset = ((BUTTON_SIZE-dropDownIcon.getIconWidth())/2)+3;
      dropDownButton.setBorder(BorderFactory.createEmptyBorder(3,horizOffset,3,horizOffset+1));
    }
    // Create drop-down popupMenu that displays actions when clicked
    this.popupMenu = new ButtonPopupMenu();
    // Adds a mouse listener to the button, meaning when clicked, the menu pops up
    dropDownButton.addMouseListener(new MouseAdapter() {
      // These values are captured once, when the constructor runs; later changes to the outer
      // fields do not reach the listener.
      private final JPopupMenu popupMenu = ButtonMenuToolBar.this.popupMenu;
      private final AbstractButton mainButton = ButtonMenuToolBar.this.mainButton;
      private final JButton dropDownButton = ButtonMenuToolBar.this.dropDownButton;
      private final boolean horizontal = ButtonMenuToolBar.this.horizontal;
      public void mousePressed(MouseEvent e) {
        if (dropDownButton.isEnabled()) {
          // Display the menu displaying the actions
          if (horizontal) {
            // Horizontal bars drop the menu below the main button, vertical bars open it to the
            // right.
            popupMenu.show(mainButton,0,mainButton.getSize().height);
          } else {
            popupMenu.show(mainButton,mainButton.getSize().width,0);
          }
        }
      }
      public void mouseReleased(MouseEvent e) {
      }
    });
    // Clone of ActionEvent propagation scheme in javax.swing.*
    this.mainButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ev) {
        // Forwards the click to the selected menu item's own listeners, with the item as source;
        // before any item is added selectedIndex is -1 and this indexing throws.
        CMenuItem item = (CMenuItem)ButtonMenuToolBar.this.getMenuComponents()[ButtonMenuToolBar.this.selectedIndex];
        if (item instanceof JCheckBoxMenuItem) {
          JCheckBoxMenuItem jItem = (JCheckBoxMenuItem)item;
          // Toggles the check box by hand, because calling its listeners directly does not change
          // its state.
          jItem.setState(!jItem.getState());
        }
        ActionListener[] listeners = ((JMenuItem)item).getListeners(ActionListener.class);
        ActionEvent event =  new ActionEvent(item, ev.getID(), ev.getActionCommand());
        for (int i=0;i<listeners.length;i++) {
          listeners[i].actionPerformed(event);
        }
      }
    });
    // Add 2 Buttons, the action that happens on normal click
    // and the drop-down arrow to get the whole popupMenu up
    toolBarPanel.add(this.mainButton);
    toolBarPanel.add(dropDownButton);
  }
  
  public int getItemIndex(Object item) {
    int i = -1;
    // The main button stands for whichever item is selected, so its index is selectedIndex; -1
    // means the item is not in the menu.
    if (!isMultiButton(item)) {
      for (i=0;i<popupMenu.getComponentCount();i++) {
        if (popupMenu.getComponent(i) == item) {
          return i;
        }
      } 
      return -1;
    } else {
      return selectedIndex;
    }
  }
  
  public boolean isMultiButton(Object item) {
    return (item == mainButton);
  }
  
  public boolean isCompact() {
    return compact;
  }
  
  public void addKeyListener(KeyListener l) {
    mainButton.addKeyListener(l);
    dropDownButton.addKeyListener(l);
  }
  
  /* ==================================================================*
   *   Public Methods
   * ==================================================================*/
  /**
   * Set the CBorder for this Toolbar
   */
  public void setBorder(CBorder b) {
    // The cast requires the CBorder to also be a Swing Border, or a ClassCastException is thrown.
    super.setBorder((Border)b);
  }
  
  /* CButton Implementation */
  public void setIcon(CIcon icon) {
    // Foreign CIcon types are wrapped so Swing can paint them.
    if (icon instanceof Icon) {
      mainButton.setIcon((Icon)icon);
    } else {
      mainButton.setIcon(new IconAdapter(icon));
    }
  }
  
  public CIcon getCIcon() {
    Icon icon = mainButton.getIcon();
    if (icon == null) {
      return null;
    }
    if (icon instanceof CIcon) {
      return (CIcon)icon;
    } else {
      return new IconAdapter(icon);
    }
  }
  
  public void setSelected(boolean val) {
    mainButton.setSelected(val);
    dropDownButton.setSelected(val);
  }
  
  public void setEnabled(boolean val) {
    mainButton.setEnabled(val);
    dropDownButton.setEnabled(val);
  }
  
  public void setMnemonic(char val) {
  }
  
  public void setMnemonic(int val) {
  }
  
  public void setBorderPainted(boolean val) {
  }
  
  public void setFocusPainted(boolean val) {
  }
  
  public boolean isSelected() {
    return mainButton.isSelected();
  }
  
  public void setActionCommand(String val) {
  }
  
  public void addActionListener(ActionListener l) {
    mainButton.addActionListener(l);
  }
  
  public void removeActionListener(ActionListener l) {
  }
  
  public void setMargin(Insets val) {
  }
  
  public void setCHorizontalAlignment(int val) {
  }
  
  public void setCVerticalAlignment(int val) {
  }
  
  public void setText(String text) {
    mainButton.setText(text);
  }

  public void setButtonIcon(Icon icon) {
      mainButton.setIcon(icon);
      // After this the first-item and selection updates set the button's text instead of its icon.
      useIconLabel = false;
  }
  
  public String getText() {
    return mainButton.getText();
  }
  
  
  /* CButtonMenu(ButtonMenuUI), CMenu Implementation */
  public CPopupMenuSeparator add(CPopupMenuSeparator menuItem) {
    popupMenu.add((Component)menuItem);
    return menuItem;
  }
  
  public CMenuItem add(CMenuItem item) {
    // Choose the first Action as the default/main Action
    int count = popupMenu.getComponentCount();
    // The first item added becomes the default action and selection.
    if (count == 0) {
      if (useIconLabel) {
        mainButton.setIcon(((Icon)item.getCIcon()));
        mainButton.setToolTipText(((JMenuItem)item).getText());
      } else {
        mainButton.setText(((JMenuItem)item).getText());
      }
      selectedIndex = 0;
    }
    // Add an action listener to each menu item so that the 
    // mainButton icon is updated with the currently
    // selected drop-down item, not the last one clicked
    if (!isCompact()) {
        // Compact bars do not follow the last clicked item; the main button keeps its current
        // action.
        item.addActionListener(new IndexActionListener(count));
    }
    // Listen for status change on items, so status of the button
    // can be updated as well if need be
    ((JMenuItem)item).addChangeListener(new EnabledChangeListener(count));
    // Listen for selection change for JCheckBoxMenuItems
    if (item instanceof JCheckBoxMenuItem) {
      ((JCheckBoxMenuItem)item).addItemListener(new SelectionItemListener(count));
    }
    return (CMenuItem)popupMenu.add((JMenuItem)item);
  }
  
  /**
   * Marks the main button as selected or not
   */
  public void setActive(boolean val) {
    if (mainButton.isSelected() != val) {
      mainButton.setSelected(val);
      // The border is painted only while active
      mainButton.setBorderPainted(val);
    }
  }
  
  public void remove(CMenuItem menuItem) {
    JMenuItem item = (JMenuItem)menuItem;
    int index = getItemIndex(menuItem);
    popupMenu.remove(item);
    // The selection follows its item down; a removed selected item hands it to the item now in
    // its place, or to the new last one.
    if (index >= 0 && index < selectedIndex) {
      selectedIndex--;
    } else if (index >= 0 && index == selectedIndex) {
      selectedIndex = -1;
      setSelectedIndex(Math.min(index, getItemCount() - 1));
    }
    // Need to remove all of the associated listeners
    ActionListener[] actionListeners = item.getActionListeners();
    for (int l=0; l<actionListeners.length; l++) {
      // Removal goes by class name suffix, and by type for the listeners this class adds
      // (IndexActionListener, EnabledChangeListener, SelectionItemListener), which do not end with
      // these suffixes.
      if (actionListeners[l].getClass().getName().endsWith("MenuItemActionListener")
          || actionListeners[l] instanceof IndexActionListener) {
        item.removeActionListener(actionListeners[l]);
      }
    }
    ChangeListener[] changeListeners = item.getChangeListeners();
    for (int l=0; l<changeListeners.length; l++) {
      if (changeListeners[l].getClass().getName().endsWith("MenuItemChangeListener")
          || changeListeners[l] instanceof EnabledChangeListener) {
        item.removeChangeListener(changeListeners[l]);
      }
    }
    ItemListener[] itemListeners = item.getItemListeners();
    for (int l=0; l<itemListeners.length; l++) {
      if (itemListeners[l].getClass().getName().endsWith("MenuItemItemListener")
          || itemListeners[l] instanceof SelectionItemListener) {
        item.removeItemListener(itemListeners[l]);
      }
    }
  }
  
  public CPopupMenu getCPopupMenu() {
    return (CPopupMenu)popupMenu;
  }
  
  public int getItemCount() {
    return popupMenu.getComponentCount();
  }
  
  public void setEnabledMenuItem(int index, boolean isEnabled) {
    popupMenu.getComponent(index).setEnabled(isEnabled);
    // If the selected index's item is updated, change
    // the status of the button as well
    if (selectedIndex==index) {
      mainButton.setEnabled(isEnabled);
    }
  }
  
  public int getSelectedIndex() {
    return selectedIndex;
  }
  
  public void setSelectedIndex(int index) {
    // Ignores a repeat of the current index and any index outside 0..count-1, so listeners fire
    // only on a real change.
    if (!(selectedIndex==index) && (index>=0) && (index<getItemCount())) {
      selectedIndex = index;
      JMenuItem menuItem = (JMenuItem)getMenuComponents()[index];
      if (useIconLabel) {
        mainButton.setIcon(menuItem.getIcon());
        mainButton.setToolTipText(menuItem.getText());
      } else {
        mainButton.setText(menuItem.getText());
      }
      mainButton.setEnabled(menuItem.isEnabled());
      boolean isActive = false;
      // Set active based on if a check box is checked or not
      if (menuItem instanceof JCheckBoxMenuItem) {
        isActive = ((JCheckBoxMenuItem)menuItem).getState();
      }
      // Non-checkbox items always show the main button as inactive.
      this.setActive(isActive);
      // Notify all selection listeners that the selected index has changed
      ArrayList list = selectionListeners;
      int len = list.size();
      for (int i=0; i<len; i++) {
        ((CListSelectionListener)list.get(i)).valueChanged(new ListSelectionEvent(this, index, index, false));
      }
    }
  }
  
  public void addListSelectionListener(CListSelectionListener listener) {
    // Duplicates are ignored so a listener is notified once per change.
    if (!selectionListeners.contains(listener)) {
      selectionListeners.add(listener);
    }
  }
  
  public void removeListSelectionListener(CListSelectionListener listener) {
    selectionListeners.remove(listener);
  }

  /**
   * @see javax.swing.JComponent#getPreferredSize()
   */
  public Dimension getPreferredSize() {
    Dimension d1 = this.mainButton.getPreferredSize();
    Dimension d2 = this.dropDownButton.getPreferredSize();
    // Horizontal bars add widths and use the main button's height; vertical bars add heights and
    // use its width.
    if (this.horizontal) {
      return new Dimension(d1.width+d2.width,d1.height);
    }
    return new Dimension(d1.width,d1.height+d2.height);
  }

  /**
   * @see javax.swing.JComponent#getMaximumSize()
   */
  public Dimension getMaximumSize() {
    Dimension d1 = this.mainButton.getMaximumSize();
    Dimension d2 = this.dropDownButton.getMaximumSize();
    if (this.horizontal) {
      return new Dimension(d1.width+d2.width,d1.height);
    }
    return new Dimension(d1.width,d1.height+d2.height);
  }

  /**
   * @see javax.swing.JComponent#getMinimumSize()
   */
  public Dimension getMinimumSize() {
    Dimension d1 = this.mainButton.getMinimumSize();
    Dimension d2 = this.dropDownButton.getMinimumSize();
    if (this.horizontal) {
      return new Dimension(d1.width+d2.width,d1.height);
    }
    return new Dimension(d1.width,d1.height+d2.height);
  }
  
  /**
   * Returns the number of components in this popup menu.
   * @return the number of components in the menu
   */
  public int getMenuComponentCount() {
      return getItemCount();
  }

  /**
   * Inserts the specified CMenuItem to the menu at the specified position.
   * @param mi the CMenuItem to add
   * @param pos the position in the menu to insert the CMenuItem; >= 0
   * @return the CMenuItem added
   * @exception IllegalArgumentException if pos < 0
   */
  public CMenuItem insert(CMenuItem mi, int pos) {
      // Only negative positions throw; positions at or past the end append.
      if (pos < 0) {
          throw new IllegalArgumentException();
      }
      if (pos >= popupMenu.getComponentCount()) {
          return add(mi);
      }
      // Very inefficient strategy
      Component[] cIems = getMenuComponents();
      // Removes the tail from the end back to pos, then re-adds the new item and the tail so each
      // gets listeners with its new position.
      for (int i=cIems.length - 1;i>=pos;i--) {
          CMenuItem cMi = (CMenuItem)cIems[i];
          remove(cMi);
      }
      add(mi);
      for (int i=pos;i<cIems.length;i++) {
          add((CMenuItem)cIems[i]);
      }
      return mi;
  }

  /**
   * This method is not implemented for Swing's JMenuItem.
   */
  public void setAccelerator(CKeyStroke ks) {

  }

  /**
   * Sets the name of the Button.
   */
  public void setName(String name) {
      this.name = name;
  }

  /**
   * Returns the name of the Button specified in setName().
   */
  public String getName() {
      return this.name;
  }

    /**
     * Gets the Components in the drop-down popup menu.
     */
    public Component[] getMenuComponents() {
        return this.popupMenu.getComponents();
    }

  /* UI related methods */
  static String getButtonMenuUIClassID() {
    return "SButtonMenuUI";
  }
  
  public String getUIClassID() {
    // Before Java 9 a custom UI ID is used; from 9 on the standard toolbar UI is kept.
    if (JavaVendor.getMajorVersion() < 9) {
      return getButtonMenuUIClassID();
    } else {
      return super.getUIClassID();
    }
  }
  
  protected String getSuperUIClassID() {
    return super.getUIClassID();
  }
  
  
  /* ==================================================================*
   *   Static Nested Class
   * ==================================================================*/
    public static class SEmptyToolBarUI extends ToolBarUI {

        public static ComponentUI createUI(JComponent c) {
            return new SEmptyToolBarUI();
        }
        
        /**
         * Paints nothing, so the toolbar's own background and decoration do not show.
         */
        public void paint(Graphics g, JComponent c) {
        }

    }
    /* ==================================================================*
     *   Inner Classes
     * ==================================================================*/
    private class DoubleButtonModel extends DefaultButtonModel {
        private DoubleButtonModel linkedModel = null;
      
        void setLinkedModel(DoubleButtonModel newModel) {
            linkedModel = newModel;
        }
      
        public void setRollover(boolean b) {
            super.setRollover(b);
            linkedModel.setRolloverInternal(b);
        }
      
        private void setRolloverInternal(boolean b) {
            super.setRollover(b);
        }
    }
  
    private class IndexActionListener implements ActionListener {
      final int index;
  
      public IndexActionListener(int index) {
        this.index = index;
      }
  
      public void actionPerformed(ActionEvent e) {
        setSelectedIndex(index);
      }
    }

    private class SelectionItemListener implements ItemListener {
      final int index;
      
      public SelectionItemListener(int index) {
        this.index = index;
      }
  
      public void itemStateChanged(ItemEvent e) {
        // The main button mirrors the check state
        // of the selected drop-down item
        if (selectedIndex == index) {
          setActive((e.getStateChange() == ItemEvent.SELECTED));
        }
      }
    }

    private class EnabledChangeListener implements ChangeListener {
      final int index;
      
      public EnabledChangeListener(int index) {
        this.index = index;
      }
  
      public void stateChanged(ChangeEvent e) {
        // If the mainButton is not in sync with the
        // menu item it represents (in terms of status),
        // update it
        if (selectedIndex == index) {
          boolean enabled = ((Component)e.getSource()).isEnabled();
          if (mainButton.isEnabled() != enabled) {
            mainButton.setEnabled(enabled);
          }
        }
        // If all of the drop-down items are disabled,
        // disable the dropdown button
        Component[] menuComponents = getMenuComponents();
        boolean isEnabled = false;
        // The arrow button stays enabled while at least one item is; an empty menu disables it.
        for (int i = 0; i < menuComponents.length; i++) {
          if (menuComponents[i].isEnabled()) {
            isEnabled = true;
            break;
          }
        }
        // If the status of the dropDownButton is not in sync
        // with all of its actions, update it
        if (dropDownButton.isEnabled() != isEnabled) {
          dropDownButton.setEnabled(isEnabled);
        }
      }
    }

}
