package com.melsanor.gui.swing;

import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CTabbedPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.LayoutManager;

/**
 * This class creates the titled tool bar. For this, it creates a modified
 * tabbed pane and places it in a tool bar.
 * 
 */
class TabbedToolBar extends WindowsToolBar implements CTabbedPane {
    private CTabbedPane tabs = null;

    private final ToolBarSeparator separator = new ToolBarSeparator();

    /**
     * TabbedToolBar constructor.
     * 
     * @param frameId
     *            Frame
     */
    TabbedToolBar(Frame frameId) {
        this(frameId, true);
    }

    /**
     * TabbedToolBar constructor.
     * 
     * @param frameId
     *            Frame
     * @param evalTabApply
     *            boolean
     */
    TabbedToolBar(Frame frameId, boolean evalTabApply) {
        super(frameId);
        // Called on super because the overridden setLayout below ignores every call.
        super.setLayout(new BorderLayout());

        if (evalTabApply) {
            // evalTabApply selects between TabPane and PlainTabPane.
            tabs = new TabPane();
        } else {
            tabs = new PlainTabPane();
        }
        // Tabs are placed at the bottom by default.
        tabs.setTabPlacementTop(false);
        super.add((Component) tabs, BorderLayout.CENTER);
    }

    /**
     * setLayout method; ignored, the layout is fixed in the constructor.
     * 
     * @param manager the layout manager
     */
    public void setLayout(LayoutManager manager) {
    }
    
    /**
     * applyPreferredLocation method
     */
    protected void applyPreferredLocation() {
        // The separator is removed first so that calling this again moves it instead of adding it
        // twice.
        if(separator != null) {
            super.remove((Component) separator);
            // The separator is placed on the side facing the toolbar's content area; for example
            // 'w' puts a vertical, flipped separator on the LINE_END side.
            if(getPreferredLocation() == 'w') {
                separator.setOrientation(1);
                separator.setFlipped(true);
                super.add(separator,BorderLayout.LINE_END);
            } else if(getPreferredLocation() == 'e') {
                separator.setOrientation(1);
                separator.setFlipped(false);
                super.add(separator,BorderLayout.LINE_START);
            } else if(getPreferredLocation() == 's') {
                separator.setOrientation(0);
                separator.setFlipped(true);
                super.add(separator,BorderLayout.PAGE_START);
            } else if(getPreferredLocation() == 'n') {
                separator.setOrientation(0);
                separator.setFlipped(false);
                // Any location other than 'n', 'e', 's' or 'w' leaves no separator.
                super.add(separator,BorderLayout.PAGE_END);
            }
        }
    }

    /**
     * setPreferredLocation method
     * 
     * @param location the preferred location
     */
    public void setPreferredLocation(char location) {
        super.setPreferredLocation(location);
        applyPreferredLocation();
    }

    /**
     * add method
     * 
     * @return component the resulting component
     * @param component
     *            the component to add
     */
    public Component add(CComponent component) {
        return add((Component) component);
    }

    /**
     * add method
     * 
     * @param component
     *            Component
     * @return Component
     */
    public Component add(Component component) {
        // Components go into the tab pane, not the toolbar itself; only the separator is added
        // directly.
        return tabs.add(component);
    }

    /**
     * add method
     * 
     * @param component
     *            Component
     * @param index
     *            int
     * @return Component
     */
    public Component add(Component component, int index) {
        return tabs.add(component, index);
    }

    /**
     * remove method
     * 
     * @param component
     *            the component to be removed
     */
    public void remove(CComponent component) {
        remove((Component) component);
    }

    /**
     * remove method
     * 
     * @param component
     *            Component
     */
    public void remove(Component component) {
        tabs.remove(component);
        // The toolbar hides itself once its last tab is removed.
        if (tabs.getComponentCount() <= 0) {
            setVisible(false);
        }
    }

    /**
     * removeAll method
     */
    public void removeAll() {
        // Unlike remove, this does not hide the toolbar.
        tabs.removeAll();
    }

    /**
     * getToolbarComponentCount method
     * 
     * @return int
     */
    public int getToolbarComponentCount() {
        int count = 0;
        // tabs can still be null while the superclass constructor runs, before this constructor
        // has assigned it.
        if (tabs != null) {
            count = tabs.getComponentCount();
        }
        return count;
    }

    /**
     * setBackground method
     * 
     * @param color
     *            Color
     */
    public void setBackground(Color color) {
        super.setBackground(color);
        Color c = super.getBackground();
        if (separator != null && c != null) {
            // The separator uses a lighter shade of the background actually set, which can differ
            // from the colour passed in.
            separator.setBackground(c.brighter());
        }
    }

    /**
     * setSelectedIndex method sets the selected index
     * 
     * @param index
     *            of the selected component
     */
    public void setSelectedIndex(int index) {
        tabs.setSelectedIndex(index);
    }

    /**
     * getSelectedIndex method gets the selected index
     * 
     * @return int
     */
    public int getSelectedIndex() {
        return tabs.getSelectedIndex();
    }

    /**
     * setSelectedComponent method sets the selected component
     * 
     * @param component the components being viewed onscreen
     */
    public void setSelectedComponent(Component component) {
        tabs.setSelectedComponent(component);
    }

    /**
     * getSelectedComponent method gets the currently selected component
     * 
     * @return Component
     */
    public Component getSelectedComponent() {
        return tabs.getSelectedComponent();
    }

    /**
     * setTitleAt method sets the name of the title of a particular tab
     * 
     * @param index int
     * @param title String
     */
    public void setTitleAt(int index, String title) {
        tabs.setTitleAt(index, title);
    }

    /**
     * addChangeListener method adds a change listener
     * 
     * @param listener CChangeListener
     */
    public void addChangeListener(CChangeListener listener) {
        tabs.addChangeListener(listener);
    }

    /**
     * removeChangeListener method removes a change listener
     * 
     * @param listener CChangeListener
     */
    public void removeChangeListener(CChangeListener listener) {
        tabs.removeChangeListener(listener);
    }

    /**
     * gets the tab count for this tabbed pane
     * 
     * @return int
     */
    public int getTabCount() {
        return tabs.getTabCount();
    }

    /**
     * gets the component at an index
     * 
     * @param index int
     * @return Component
     */
    public Component getComponentAt(int index) {
        return tabs.getComponentAt(index);
    }

    /**
     * Sets whether the tabs are placed at the top.
     * 
     * @param position boolean
     */
    public void setTabPlacementTop(boolean position) {
        tabs.setTabPlacementTop(position);
    }
    
    /**
     * setVisible method sets the visibility of the tool bar and of its
     * selected component
     * 
     * @param visible boolean
     */
    public void setVisible(boolean visible) {
        // wouldn't make sense to pass visible as true
        // if there are no components
        if (tabs.getComponentCount() == 0) {
            // An empty toolbar is never shown, whatever value is passed in.
            visible = false;
        }
        super.setVisible(visible);
        // Only the selected tab's component follows the visibility; the other tabs are always
        // hidden.
        for (int index = 0; index < tabs.getTabCount(); index++) {
            if (tabs.getSelectedIndex() == index) {
                tabs.getComponentAt(index).setVisible(visible);
            } else {
                tabs.getComponentAt(index).setVisible(false);
            }
        }
    }

    /**
     * add a tab
     * 
     * @param title String
     * @param icon CIcon
     * @param component CComponent
     * @param toolTip String
     */
    public void addTab(String title, CIcon icon, CComponent component,
            String toolTip) {
        // Only the component is used; the title, icon and tooltip are ignored.
        add(component);
    }

    /**
     * setBackgroundAt method sets the background color of a particular tab
     * 
     * @param index int
     * @param color Color
     */
    public void setBackgroundAt(int index, Color color) {
        tabs.setBackgroundAt(index, color);
    }

    /**
     * getBackgroundAt method gets the background color of a particular tab
     * 
     * @param  index int
     * @return Color
     */
    public Color getBackgroundAt(int index) {
        return tabs.getBackgroundAt(index);
    }

    /**
     * setForegroundAt method sets the foreground of a tab
     * 
     * @param index int
     * @param color Color
     */
    public void setForegroundAt(int index, Color color) {
        tabs.setForegroundAt(index, color);
    }

    /**
     * getForegroundAt method gets the foreground of a particular tab
     * 
     * @param index int
     * @return Color
     */
    public Color getForegroundAt(int index) {
        return tabs.getForegroundAt(index);
    }
}
