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
import java.util.Iterator;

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

/**
 * The Swing implementation of the "Multi-Button".
 *
 */
class SButtonMenu extends JToolBar implements CButtonMenu {
    
    private static final int STACK_LAYOUT_MODE = 0;
    /**
     * Both layout constants are 0, so every layoutMode equal to 0 takes the stack branch and any
     * other value takes the box branch.
     */
    private static final int BOX_LAYOUT_MODE = 0;
    private static final int BUTTON_WIDTH = 24;
    private static final int BUTTON_HEIGHT = 24;

    private static Icon dropDownIcon = null;
    private AbstractButton primaryButton = null;
    private int selectedIndex = -1;
    private JButton dropDownButton = null;
    private JPopupMenu popupMenu = null;
    private boolean horizontal = true;
    private ArrayList listSelectionListeners = new ArrayList();
    private String name = null;
    private boolean flat = false;
    private boolean iconMode = true;
    
    /**
     * Button menu for a tool bar of the given permanent orientation: a horizontal bar (0) lays
     * the two buttons side by side, a vertical one stacks them.
     * 
     * @param orientation
     */
    SButtonMenu(int orientation) {
        this(false, orientation, false);
    }

    /**
     * SButtonMenu constructor
     * 
     * @param flat
     * @param layoutMode
     * @param wrapInPanel
     */
    SButtonMenu(boolean flat, int layoutMode, boolean wrapInPanel) {
        this(flat, layoutMode, wrapInPanel, null);
    }

    /**
     * SButtonMenu constructor
     * 
     * @param flat 
     * @param layoutMode
     * @param wrapInPanel
     * @param primary
     */
    SButtonMenu(boolean flat, int layoutMode, boolean wrapInPanel, AbstractButton primary) {
        super(null);
        this.flat = flat;
        setOpaque(false);
        setFloatable(false);
        
        // The two models point at each other so that hovering over either half lights up both
        // halves as one control.
        DoubleButtonModel primaryModel = new DoubleButtonModel();
        DoubleButtonModel dropDownModel = new DoubleButtonModel();
        primaryModel.setPeer(dropDownModel);
        dropDownModel.setPeer(primaryModel);
        
        if (primary == null) {
            primaryButton = new JButton();
            primaryButton.setMargin(new Insets(1,1,1,1));
            primaryButton.setBorderPainted(false);
            primaryButton.setFocusPainted(false);
            primaryButton.setOpaque(false);
        } else {
            primaryButton = primary;
        }
        primaryButton.setModel(primaryModel);

        // The arrow icon is static and loaded once, then shared by every instance.
        if (dropDownIcon == null) {
            dropDownIcon = (Icon) IconCache.loadIcon("N34_drop_down.png");
        }
        dropDownButton = new JButton(dropDownIcon);
        if (primary == null) {
            dropDownButton.setBorderPainted(false);
            dropDownButton.setFocusPainted(false);
            dropDownButton.setOpaque(false);
        }
        dropDownButton.setModel(dropDownModel);
        
        JComponent panel = this;
        if(wrapInPanel) {
            panel = new JPanel();
            this.add(panel);
        }
        
        if(layoutMode == STACK_LAYOUT_MODE) {
            horizontal = true;
            panel.setLayout(new StackLayout(2,5,0,0));
            // Pads the drop-down arrow vertically to fill a 24 pixel tall button; with a 10 pixel
            // icon the border is (24-10)/2+1 = 8 above and below.
            int verticalBorder = ((BUTTON_HEIGHT - dropDownIcon.getIconHeight())/2)+1;
            dropDownButton.setBorder(BorderFactory.createEmptyBorder(verticalBorder,3,verticalBorder,3));
        } else {
            horizontal = false;
            panel.setLayout(new BoxLayout(panel,BoxLayout.PAGE_AXIS));
            // Pads the arrow horizontally to fill a 24 pixel wide button; with a 10 pixel icon
            // this is (24-10)/2+3 = 10 on the left and 11 on the right.
            int horizontalBorder = ((BUTTON_WIDTH - dropDownIcon.getIconWidth())/2)+3;
            dropDownButton.setBorder(BorderFactory.createEmptyBorder(3,horizontalBorder,3,horizontalBorder+1));
        }
        
        this.popupMenu = new WrappingPopupMenu();

        dropDownButton.addMouseListener(new MouseAdapter() {
            // The listener keeps the values these fields held at construction, so later changes to
            // the fields do not change where the popup opens.
            private final JPopupMenu popup = popupMenu;
            private final AbstractButton button = primaryButton;
            private final JButton dropDown = dropDownButton;
            private final boolean isHorizontal = horizontal;
            public void mousePressed(MouseEvent e) {
                if(dropDown.isEnabled()) {
                    // In horizontal mode the popup opens below the primary button; in vertical
                    // mode it opens to its right.
                    if(isHorizontal) {
                        popup.show(button, 0, button.getSize().height);
                    } else {
                        popup.show(button, button.getSize().width, 0);
                    }
                }
            }
            public void mouseReleased(MouseEvent e) {}
        });
        
        // Forward the action to the listeners of the selected menu item,
        // with the menu item as the event source.
        primaryButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Throws if no item has been added yet, because selectedIndex is still -1; an
                // index that points at a separator makes the cast fail.
                CMenuItem item = (CMenuItem) getMenuComponents()[selectedIndex];
                // A click on the primary button toggles a check box item the same way a click on
                // the item itself would.
                if(item instanceof JCheckBoxMenuItem) {
                    JCheckBoxMenuItem checkBoxMenuItem = (JCheckBoxMenuItem) item;
                    checkBoxMenuItem.setState(!checkBoxMenuItem.getState());
                }
                
                ActionListener[] actionListeners = ((JMenuItem)item).getListeners(ActionListener.class);
                // Listeners receive the menu item as the source, so they cannot tell whether the
                // click came from the button or the popup.
                ActionEvent newEvent = new ActionEvent(item, e.getID(), e.getActionCommand());
                for(int i = 0; i < actionListeners.length; i++ ) {
                    actionListeners[i].actionPerformed(newEvent);
                }
            }
        });
        
        panel.add(primaryButton);
        panel.add(dropDownButton);
    }
    
    /**
     * getItemIndex method
     * 
     * @param o
     * @return int
     */
    public int getItemIndex(Object o){
        int index = -1;
        // For the primary button this returns the selected index, which stays -1 until the first
        // item is added.
        if (isMultiButton(o)) {
            index = selectedIndex;
        } else {
            // Separators are counted as well, so the index is the position in the popup and not a
            // count of menu items.
            for (int i=0; i<popupMenu.getComponentCount(); i++ ) {
                if (popupMenu.getComponent(i) == o) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }
    
    /**
     * isMultiButton method
     * 
     * @param o
     * @return boolean
     */
    public boolean isMultiButton(Object o){
        return (o == primaryButton);
    }
    
    /**
     * isFlat method
     * 
     * @return boolean
     */
    public boolean isFlat(){
        return flat;
    }

    /**
     * addKeyListener method
     * 
     * @param keyListener
     */
    public void addKeyListener(KeyListener keyListener){
        primaryButton.addKeyListener(keyListener);
        dropDownButton.addKeyListener(keyListener);
    }
    
    /**
     * setBorder method
     * 
     * @param border
     */
    public void setBorder(CBorder border){
        // CBorder is cast to Swing Border; a CBorder that is not a Border throws
        // ClassCastException.
        this.setBorder((Border)border);
    }
    
    /**
     * setIcon method
     * 
     * @param icon
     */
    public void setIcon(CIcon icon) {
        if(icon instanceof Icon) {
            primaryButton.setIcon((Icon)icon);
        } else {
            // Non-Swing icons are wrapped so that the button can paint them.
            primaryButton.setIcon(new IconAdapter(icon));
        }
    }
    
    /**
     * getCIcon method
     * 
     * @return CIcon
     */
    public CIcon getCIcon() {
        Icon icon = primaryButton.getIcon();
        
        if(icon == null) {
            return null;
        } else {
            if(icon instanceof CIcon) {
                return (CIcon)icon;
            } else {
                return new IconAdapter(icon);
            }
        }
    }

    /**
     * setSelected method
     * 
     * @param b
     */
    public void setSelected(boolean b){
        primaryButton.setSelected(b);
        dropDownButton.setSelected(b);
    }
        
    /**
     * setEnabled method
     * 
     * @param enabled
     */
    public void setEnabled(boolean enabled) {
        primaryButton.setEnabled(enabled);
        dropDownButton.setEnabled(enabled);
    }
    
    /**
     * setMnemonic method
     * 
     * @param mnemonic
     */
    public void setMnemonic(char mnemonic) { 
        // Not implemented.
    }
    
    /**
     * setMnemonic method
     * 
     * @param mnemonic
     */
    public void setMnemonic(int mnemonic) {
        // Not implemented.
    }
    
    /**
     * setBorderPainted method
     * 
     * @param borderPainted
     */
    public void setBorderPainted(boolean borderPainted) {
        // Not implemented.
    }

    /**
     * setFocusPainted method
     * 
     * @param focusPainted
     */
    public void setFocusPainted(boolean focusPainted) {
        // Not implemented.
    }
    
    /**
     * isSelected method
     * 
     * @return boolean
     */
    public boolean isSelected(){
        return primaryButton.isSelected();
    }
    
    /**
     * setActionCommand method
     * 
     * @param actionCommand
     */
    public void setActionCommand(String actionCommand){
        // No need. see. ActionListener attached to the primaryButton
    }

    /**
     * addActionListener method
     * 
     * @param actionListener
     */
    public void addActionListener(ActionListener actionListener){
        // Listeners added here run together with the forwarding listener on the primary button,
        // and the event source is the button.
        primaryButton.addActionListener(actionListener);
    }
    
    /**
     * removeActionListener method
     * 
     * @param actionListener
     */
    public void removeActionListener(ActionListener actionListener){
        // Not implemented.
    }

    /**
     * setMargin method
     * 
     * @param insets
     */
    public void setMargin(Insets insets){
        // Not implemented.
    }
        
    /**
     * setCHorizontalAlignment method
     * 
     * @param alignment
     */
    public void setCHorizontalAlignment(int alignment){
    }
    
    /**
     * setCVerticalAlignment method
     * 
     * @param alignment
     */
    public void setCVerticalAlignment(int alignment) {
    }
    
    /**
     * setText method
     * 
     * @param text
     */
    public void setText(String text){
        primaryButton.setText(text);
    }
    
    /**
     * setIconOnly method
     * 
     * @param icon
     */
    public void setIconOnly(Icon icon){
        primaryButton.setIcon(icon);
        // iconMode is a one-way switch: once it is false, later selections show the item text
        // instead of its icon and tooltip.
        iconMode = false;
    }
    
    /**
     * getText method
     * 
     * @return String
     */
    public String getText(){
        return primaryButton.getText();
    }
    
    /**
     * add method
     * 
     * @param popupMenuSeparator
     * @return CPopupMenuSeparator
     */
    public CPopupMenuSeparator add(CPopupMenuSeparator popupMenuSeparator){
        popupMenu.add((Component)popupMenuSeparator);
        return popupMenuSeparator;
    }
    
    /**
     * add method
     * 
     * @param menuItem
     * @return CMenuItem
     */
    public CMenuItem add(CMenuItem menuItem){
        int numComponents = popupMenu.getComponentCount();
        
        // Only the first item added sets the button's look and becomes selected; items added later
        // leave the selection alone.
        if(numComponents == 0) {
            if(iconMode) {
                primaryButton.setIcon((Icon)menuItem.getCIcon());
                primaryButton.setToolTipText(((JMenuItem)menuItem).getText());
            } else {
                primaryButton.setText(((JMenuItem)menuItem).getText());
            }
            selectedIndex = 0;
        }
        
        // In flat mode, picking an item from the popup does not make it the primary item.
        if(!isFlat()) {
            // Each listener captures the item's position at the time it is added; insert rebuilds
            // the tail so that these positions stay correct.
            menuItem.addActionListener(new SelectIndexListener(numComponents));
        }
        ((JMenuItem)menuItem).addChangeListener(new MenuItemStateListener(numComponents));
        if(menuItem instanceof JCheckBoxMenuItem) {
            ((JCheckBoxMenuItem)menuItem).addItemListener(new CheckBoxItemListener(numComponents));
        }
        
        return (CMenuItem) popupMenu.add((JMenuItem)menuItem);
    }
    
    /**
     * updateSelection method
     * 
     * @param selected
     */
    public void updateSelection(boolean selected) {
        if(primaryButton.isSelected() != selected){
            primaryButton.setSelected(selected);
            primaryButton.setBorderPainted(selected);
        }
    }

    /**
     * remove method
     * 
     * @param menuItem
     */
    public void remove(CMenuItem menuItem){
        JMenuItem jMenuItem = (JMenuItem)menuItem;
        int index = getItemIndex(menuItem);

        popupMenu.remove(jMenuItem);
        // The selection follows its item down; a removed selected item hands it to the item now in
        // its place, or to the new last one.
        if (index >= 0 && index < selectedIndex) {
            selectedIndex--;
        } else if (index >= 0 && index == selectedIndex) {
            selectedIndex = -1;
            setSelectedIndex(Math.min(index, getItemCount() - 1));
        }
        
        ActionListener[] actionListener = jMenuItem.getActionListeners();
        for(int i = 0; i < actionListener.length; i++){
            // The index listeners added by add are removed, as are listeners whose class names
            // end with this suffix.
            if(actionListener[i] instanceof SelectIndexListener || actionListener[i].getClass().getName().endsWith("MenuItemActionListener")) {
                jMenuItem.removeActionListener(actionListener[i]);
            }
        }
        
        ChangeListener[] changeListener = jMenuItem.getChangeListeners();
        for(int i = 0; i < changeListener.length; i++){
            if(changeListener[i] instanceof MenuItemStateListener || changeListener[i].getClass().getName().endsWith("MenuItemChangeListener")) {
                jMenuItem.removeChangeListener(changeListener[i]);
            }
        }
        
        ItemListener[] itemListener = jMenuItem.getItemListeners();
        for(int i = 0; i < itemListener.length; i++){
            if(itemListener[i] instanceof CheckBoxItemListener || itemListener[i].getClass().getName().endsWith("MenuItemItemListener")) {
                jMenuItem.removeItemListener(itemListener[i]);
            }
        }
                
    }
    
    /**
     * getCPopupMenu method
     * 
     * @return CPopupMenu
     */
    public CPopupMenu getCPopupMenu() {
        return (CPopupMenu)popupMenu;
    }

    /**
     * getItemCount method
     * 
     * @return int
     */
    public int getItemCount() {
        return popupMenu.getComponentCount();
    }
    
    /**
     * setEnabledMenuItem method
     * 
     * @param index
     * @param enabled
     */
    public void setEnabledMenuItem(int index,boolean enabled){
        popupMenu.getComponent(index).setEnabled(enabled);
        if (selectedIndex == index) {
            primaryButton.setEnabled(enabled);
        }
    }
    
    /**
     * getSelectedIndex method
     * 
     * @return int
     */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * setSelectedIndex method
     * 
     * @param index the index
     */
    public void setSelectedIndex(int index) {
        // Out-of-range indexes and the index already selected are ignored, and then no listener is
        // notified.
        if(selectedIndex != index && index >= 0 && index < getItemCount()) {
            selectedIndex = index;
            JMenuItem menuItem = (JMenuItem)getMenuComponents()[index];
            if(iconMode) {
                primaryButton.setIcon(menuItem.getIcon());
                primaryButton.setToolTipText(menuItem.getText());
            } else {
                primaryButton.setText(menuItem.getText());
            }
            primaryButton.setEnabled(menuItem.isEnabled());
            boolean jcbmSelected = false;
            if(menuItem instanceof JCheckBoxMenuItem) {
                jcbmSelected = ((JCheckBoxMenuItem)menuItem).getState();
            }
            // The primary button shows as pressed only when the new item is a check box that is
            // checked.
            updateSelection(jcbmSelected);
            
            Iterator listenerIterator = listSelectionListeners.iterator();
            while(listenerIterator.hasNext()) {
                CListSelectionListener listener = (CListSelectionListener)listenerIterator.next();
                // First and last index are both the new index; valueIsAdjusting is always false.
                listener.valueChanged(new ListSelectionEvent(this, index, index, false));
            }
        }
    }
    
    /**
     * addListSelectionListener method
     * 
     * @param aListener the listener
     */
    public void addListSelectionListener(CListSelectionListener aListener) {
        if(!listSelectionListeners.contains(aListener)) {
            listSelectionListeners.add(aListener);
        }
    }
    
    /**
     * removeListSelectionListener method
     * 
     * @param aListener the listener
     */
    public void removeListSelectionListener(CListSelectionListener aListener) {
        listSelectionListeners.remove(aListener);
    }

    /**
     * getPreferredSize method
     * 
     * @return Dimension
     */
    public Dimension getPreferredSize() {
        Dimension primaryDim = primaryButton.getPreferredSize();
        Dimension dropDownDim = dropDownButton.getPreferredSize();
        if(horizontal) {
            // Horizontally the widths add and the height is the primary button's; vertically the
            // heights add.
            return new Dimension(primaryDim.width + dropDownDim.width, primaryDim.height);
        } else {
            return new Dimension(primaryDim.width, primaryDim.height + dropDownDim.height);
        }
    }
    
    /**
     * getMaximumSize method
     * 
     * @return Dimension
     */
    public Dimension getMaximumSize() {
        Dimension primaryDim = primaryButton.getMaximumSize();
        Dimension dropDownDim = dropDownButton.getMaximumSize();
        if(horizontal) {
            return new Dimension(primaryDim.width + dropDownDim.width, primaryDim.height);
        } else {
            return new Dimension(primaryDim.width, primaryDim.height + dropDownDim.height);
        }
    }
    
    /**
     * getMinimumSize method
     * 
     * @return Dimension
     */
    public Dimension getMinimumSize() {
        Dimension primaryDim = primaryButton.getMinimumSize();
        Dimension dropDownDim = dropDownButton.getMinimumSize();
        if(horizontal) {
            return new Dimension(primaryDim.width + dropDownDim.width, primaryDim.height);
        } else {
            return new Dimension(primaryDim.width, primaryDim.height + dropDownDim.height);
        }
    }

    /**
     * getMenuComponentCount method
     * 
     * @return int
     */
    public int getMenuComponentCount() {
        return getItemCount();
    }

    /**
     * insert method
     * 
     * @param item
     * @param pos
     * @return CMenuItem
     */
    public CMenuItem insert(CMenuItem item, int pos) {
        // Negative positions are rejected; positions at or past the end append.
        if (pos < 0) {
            throw new IllegalArgumentException();
        }
        if (pos >= popupMenu.getComponentCount()) {
            return add(item);
        }
        Component[] items = getMenuComponents();
        int selected = selectedIndex;
        // The items from pos onward are removed from the end back, then added again after the new
        // item so that their positions shift up by one.
        for (int i=items.length-1; i>=pos; i--) {
            if (items[i] instanceof CMenuItem) {
                remove((CMenuItem)items[i]);
            } else {
                popupMenu.remove(items[i]);
            }
        }
        add(item);
        for (int i=pos; i<items.length; i++) {
            if (items[i] instanceof CMenuItem) {
                add((CMenuItem)items[i]);
            } else {
                popupMenu.add(items[i]);
            }
        }
        if (selected >= pos) {
            selectedIndex = -1;
            setSelectedIndex(selected + 1);
        }

        return item;
    }

    /**
     * setAccelerator method
     * 
     * @param key
     */
    public void setAccelerator(CKeyStroke key) {}
    
    
    /**
     * setName method
     * 
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * getName method
     * 
     * @return String
     */
    public String getName() {
        return name;
    }
    
    /**
     * getMenuComponents method
     * 
     * @return Component[]
     */
    public Component[] getMenuComponents() {
        return popupMenu.getComponents();
    }

    /**
     * getSButtonMenuUiClassKey method
     * 
     * @return String
     */
    static String getSButtonMenuUiClassKey() {
        return "SButtonMenuUI";
    }
    
    /**
     * getUIClassID method
     * 
     * @return String
     */
    public String getUIClassID() {
        return getSButtonMenuUiClassKey();
    }
    
    /**
     * getBaseUiClassID method
     * 
     * @return String
     */
    protected String getBaseUiClassID() {
        return super.getUIClassID();
    }

    /**
     * An empty tool bar UI that paints nothing.
     */
    public static class SEmptyToolBarUI extends ToolBarUI {
        public static ComponentUI createUI(JComponent c) {
            return new SEmptyToolBarUI();
        }

        /**
         * paint method
         * 
         * @param g
         * @param c
         */
        public void paint(Graphics g, JComponent c) {
            // Do nothing
        }
    }

    /**
     * This class synchronizes the rollover state of the two buttons' models.
     * 
     */
    private class DoubleButtonModel extends DefaultButtonModel {
        private DoubleButtonModel peer = null;
        
        /**
         * setPeer method
         * 
         * @param btnMdl
         */
        void setPeer(DoubleButtonModel btnMdl) {
            peer = btnMdl;
        }
 
        /**
         * setRollover method, also propagates the rollover state to the peer model
         * 
         * @param bool
         */
        public void setRollover(boolean bool) {
            // The peer is set through the super call alone, so the state does not bounce back and
            // loop forever.
            super.setRollover(bool);
            peer.setRolloverSuper(bool);            
        }

        /**
         * setRolloverSuper method
         * 
         * @param bool
         */
        private void setRolloverSuper(boolean bool) {
            super.setRollover(bool);
        }
    }
    
    /**
     * This helps in updating the buttons that are in the list of the 
     * popupmenu. So everytime, when there is a state change, this listener will 
     * check if the changed button is the current selected one and then updates 
     * the primaryButton with the enabled info.
     * 
     */
    private class MenuItemStateListener implements ChangeListener {
        final int index;        
        
        /**
         * MenuItemStateListener constructor
         * 
         * @param index the index
         */
        public MenuItemStateListener(int index) {
            this.index = index;
        }

        /**
         * stateChanged method
         * 
         * @param e
         */
        public void stateChanged(ChangeEvent e) {
            // Only a change on the selected item affects whether the primary button is enabled.
            if(selectedIndex == index) {
                boolean enabled = ((Component)e.getSource()).isEnabled();
                if(primaryButton.isEnabled() != enabled) {
                    primaryButton.setEnabled(enabled);
                }
            }
            
            // We need to disable the dropdown if all the menu-items are disabled
            Component[] items = getMenuComponents();
            boolean enabled = false;
            for(int i = 0; i < items.length; i++) {
                if(items[i].isEnabled()) {
                    enabled = true;
                    break;
                }
            }
            if(dropDownButton.isEnabled() != enabled) {
                dropDownButton.setEnabled(enabled);
            }
        }
    }
    
    /**
     * This listens to the selection on the popupMenu and calls
     * setSelectedIndex with the correct value of index.
     * 
     */
    private class SelectIndexListener implements ActionListener {
        final int index;
        
        /**
         * SelectIndexListener constructor
         * 
         * @param index the index
         */
        public SelectIndexListener(int index) {
            this.index = index;
        }

        /**
         * actionPerformed method
         * 
         * @param e
         */
        public void actionPerformed(ActionEvent e) {
            setSelectedIndex(index);
        }
    }
    
    /**
     * Mirrors the check box state of the selected menu item on the primary button.
     * 
     */
    private class CheckBoxItemListener implements ItemListener {
        final int index;

        /**
         * CheckBoxItemListener constructor
         * 
         * @param index the index
         */
        public CheckBoxItemListener(int index) {
            this.index = index;
        }

        /**
         * itemStateChanged method
         * 
         * @param ie
         */
        public void itemStateChanged(ItemEvent ie) {
            // Check box changes on items that are not selected do not affect the primary button.
            if(selectedIndex == index) {
                updateSelection(ie.getStateChange() == ItemEvent.SELECTED);
            }
        }
    }
}
