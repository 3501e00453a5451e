package com.melsanor.vueframe;

import com.melsanor.gui.CComponent;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.VueBean;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Layout Manager for the internal frames in Compare Mode
 */
public class CompareLayoutManager implements LayoutManager {
    /**
     * Keys are window names, the hash code of each frame's bean in decimal text;
     * removeLayoutComponent looks components up by the same rule.
     */
    private final Hashtable components;
    private final Hashtable bounds;   // some Rectangle which bound the windows
    private Dimension containerSize;
    private int minimizedCount;

    private final Hashtable cache;
    private Rectangle emptyBounds;
    private Rectangle minimizedBounds;
    private Rectangle maximizedBounds;
    private int tileIndex;

    /**
     * Default Constructor
     */
    public CompareLayoutManager() {
        components = new Hashtable();
        bounds = new Hashtable();
        cache = new Hashtable();
        containerSize = null;
        minimizedCount = 0;

        // marker bounds recording whether a window is neither, minimized or maximized
        emptyBounds = new Rectangle(0, 0, 0, 0);
        // The marker rectangles are told apart by identity (==) in applyBounds, not by value, so
        // they must stay distinct instances and never be handed to a component.
        minimizedBounds = new Rectangle(-1, -1, -1, -1);
        maximizedBounds = new Rectangle(20, 20, 20, 20);

        tileIndex = 0; // 0 for top left tile, 1 for right tile, 2 for bottom tile
    }

    /**
     * records for every window in the bounds table whether it is
     * minimized, full width or neither
     */
    private void resetBounds() {
        Enumeration allWindows = bounds.keys();
        while(allWindows.hasMoreElements()) {
            String name = (String) allWindows.nextElement();
            // first store this as a minimized bound
            if(isWindowMinimized(name)) {
                // remove the old object
                bounds.remove(name);
                // The state must be read from current component sizes before containerSize changes
                // in layoutContainer, or the checks would compare against the new size.
                bounds.put(name, minimizedBounds);
                
            }
            else if(isWindowWidthFull(name)) {
                // remove the old object
                bounds.remove(name);
                bounds.put(name, maximizedBounds);
            }
            else {
                // in this case, it was neither minimized nor maximized
                bounds.remove(name);
                bounds.put(name, emptyBounds);
            }
        }
    }
    /**
     * called whenever the container is laid out
     *
     * sets the location and size of all component within the container
     */
    public void layoutContainer(Container parent) {
        // The first layout only records the size; with no components nothing else happens.
        if(containerSize == null) {
            containerSize = parent.getSize();
        }
        if(components.size() <= 0) {
            return;
        }

        // record the state of every window before the container size is taken again
        resetBounds();
        // Taken after resetBounds so window states are judged against the old size and placed
        // against the new one.
        containerSize = parent.getSize();
        // Reset so applyBounds hands out minimized slots from the left again, counting each
        // minimized window once.
        minimizedCount = 0; // so we know how many windows to leave on the left
        try {
            arrangeFrames((CompareInternalFrame) parent);
            
        } catch (Exception e) {
            Messages.debugMsg("Exception caught in CompareLayoutManager", e);
        }
    }

    /**
     * True only when the window exactly matches a half-width, half-height tile; e.g. an 800x600
     * container gives 400x300.
     */
    public boolean isWindowMaximized(String windowName) {
        if(containerSize == null) {
            return false;
        }
        boolean result = false;
        int width = containerSize.width/2;
        int height = containerSize.height/2;
        Object o = components.get(windowName);
        if(o != null) {
            try {
                Component c = (Component) o;
                Dimension d = c.getSize();
                if(width == d.width && height == d.height) {
                    result = true;
                }
                else {
                    result = false;
                }
            }
            catch(Exception e) {
                Messages.debugMsg("Exception in isWindowMaximized", e);
            }
        }
        return result;
    }

    public boolean isWindowWidthFull(String windowName) {
        if(containerSize == null) {
            return false;
        }
        // A name with no registered component counts as full width, since result starts true.
        boolean result = true;
        int width = containerSize.width;
        Object o = components.get(windowName);
        if(o != null) {
            try {
                Component c = (Component) o;
                Dimension d = c.getSize();
                if(width == d.width) {
                    result = true;
                }
                else {
                    result = false;
                }
            }
            catch(Exception e) {
                Messages.debugMsg("Exception in isWindowMaximized", e);
            }
        }
        return result;
    }

    public boolean isWindowMinimized(String windowName) {
        if(containerSize == null) {
            return false;
        }
        // A name with no registered component counts as minimized. Only width is checked: exactly
        // a third of the container, e.g. 266 for 800, rounded down.
        boolean result = true;
        Object o = components.get(windowName);
        if(o != null) {
            try {
                Component c = (Component) o;
                Dimension d = c.getSize();
                int windowWidth = containerSize.width/3;
                if(d.width != windowWidth) {
                    result = false;
                }
            }
            catch(Exception e) {
                Messages.debugMsg("Exception in isWindowMinimized", e);
            }
        }
        return result;
    }
    
    /**
     * Returns false without change for a window already at tile size; otherwise it gets the tile
     * fixed for its bean, not the next free one.
     */
    public boolean restoreWindow(String windowName, VueBean windowBean, CompareInternalFrame parent) {
        if(isWindowMaximized(windowName)) {
            return false;
        }
        // a minimized window gives up its slot
        if(isWindowMinimized(windowName)) {
            // Frees one minimized slot; minimized windows to its right move one slot left, so the
            // next minimize takes the free slot at the end.
            minimizedCount--;
            shiftMinimizedAfter(windowName);
        }
        boolean result = false;
        try {
            Component c = (Component) components.get(windowName);
            if(c != null) {
                Rectangle bounds = boundsForFrame(windowName, parent);
                c.setBounds(bounds);
                this.bounds.remove(windowName);
                this.bounds.put(windowName, bounds);
                result = true;
            }
        }
        catch(Exception e) {
            Messages.debugMsg("Exception in doRestoreWindow", e);
        }
        return result;
    }

    /**
     * Returns false for a window already full width; the full bounds are stored so the next layout
     * keeps it maximized.
     */
    public boolean maximizeWindow(String windowName, VueBean windowBean) {
        if(isWindowWidthFull(windowName)) {
            return false;
        }
        // a minimized window gives up its slot
        if(isWindowMinimized(windowName)) {
            minimizedCount--;
        }        
        boolean result = false;
        try {
            Component c = (Component) components.get(windowName);
            if(c != null) {
                Rectangle bounds = fullBounds();
                c.setBounds(bounds);
                this.bounds.remove(windowName);
                this.bounds.put(windowName, bounds);
                result = true;
            }
        }
        catch(Exception e) {
            Messages.debugMsg("Exception in doMaximizeWindow", e);
        }
        return result;
    }

    public boolean minimizeWindow(String windowName, VueBean windowBean) {
        if(isWindowMinimized(windowName)) {
            return false;
        }
        // Three slots of a third of the width fill the bottom bar, so a fourth minimized window is
        // refused.
        if(minimizedCount == 3) {
            return false;
        }

        boolean result = false;
        try {
            CComponent c = (CComponent) components.get(windowName);
            if(c != null) {
                Rectangle bounds = minimizedSlotBounds();
                c.setBounds(bounds);
                // Counted only once the bounds were applied, so a failed cast or missing component
                // leaves the slot count unchanged.
                minimizedCount++;    // increase minimized windows changing state
                result = true;
                this.bounds.remove(windowName);
                this.bounds.put(windowName, bounds);
            }
        }
        catch(Exception e) {
            Messages.debugMsg("Exception in doMinimizeWindow", e);
        }
        return result;
    }

    /**
     * create the rectangle for the next internal frame being tiled
     * there are only three rectangles available
     * @return Rectangle
     */
    private Rectangle nextTileBounds() {
        // allocate bounds
        Dimension dim = containerSize;
        int initialX = 0;
        int initialY = 0;
        int width = dim.width;
        int height = dim.height;
        int xChange = width/2;
        int yChange = height/2;
        Rectangle topLeft = new Rectangle(initialX, initialY, xChange, yChange);
        Rectangle topRight = new Rectangle(initialX + xChange, initialY, xChange, yChange);
        // The bottom tile is centred: for an 800x600 container it is at (200, 300), 400x300.
        Rectangle bottom = new Rectangle(initialX+xChange/2, initialY + yChange, xChange, yChange);
        
        if(tileIndex == 0) {
            tileIndex++;
            return topLeft;
        }
        else if(tileIndex == 1) {
            tileIndex++;
            return topRight;
        }
        else {
            // Any index of 2 or above returns the bottom tile, so extra calls all share it.
            tileIndex++;
            return bottom;
        }
    }

    /**
     * determine which of the three bounds should be assigned to the specified frame
     * @return Rectangle
     */
    private Rectangle boundsForFrame(String name, CompareInternalFrame parent) {
        // allocate bounds
        Dimension dim = containerSize;
        int initialX = 0;
        int initialY = 0;
        int width = dim.width;
        int height = dim.height;
        int xChange = width/2;
        int yChange = height/2;
        Rectangle topLeft = new Rectangle(initialX, initialY, xChange, yChange);
        Rectangle topRight = new Rectangle(initialX + xChange, initialY, xChange, yChange);
        Rectangle bottom = new Rectangle(initialX+xChange/2, initialY + yChange, xChange, yChange);
        
        // Tile is chosen by which bean the name belongs to: first bean top left, second top right,
        // anything else bottom.
        if(name.equals("" + parent.getFirstVueBean().hashCode()))
            return topLeft;
        else if(name.equals("" + parent.getSecondVueBean().hashCode()))
            return topRight;
        else
            return bottom;
    }

    private void shiftMinimizedAfter(String windowName) {
        Component gone = (Component) components.get(windowName);
        if(gone == null) {
            return;
        }
        int third = containerSize.width / 3;
        for(Enumeration e = components.keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            Component c = (Component) components.get(name);
            if(!name.equals(windowName) && isWindowMinimized(name) && c.getX() > gone.getX()) {
                Rectangle r = new Rectangle(c.getX() - third, c.getY(), third, c.getHeight());
                c.setBounds(r);
                bounds.put(name, r);
            }
        }
    }

    /**
     * create a rectangle for the next minimized VueBean
     * @return Rectangle
     */
    private Rectangle minimizedSlotBounds() {
        // do this for three versions
        int x = 0 + minimizedCount * (containerSize.width / 3);
        // The slot always sits in the 20 pixel bar at the bottom edge, so a container under 20
        // high gives a negative y.
        int y = containerSize.height-20;  // a 20 pixel high bar at the bottom
        int width = containerSize.width / 3;
        return new Rectangle(x, y, width, 20);
    }

    /**
     * return the bounds which encompass the full size of the container
     * @return Rectangle
     */
    private Rectangle fullBounds() {
        int x = 0;
        int y = 0;
        int width = containerSize.width;
        int height = containerSize.height;
        return new Rectangle(x, y, width, height);
    }

    /**
     * tile the frames, maintaining all the while the minimized windows, maximized windows, etc
     */
    private void arrangeFrames(CompareInternalFrame parent) {
        try {
                String first = "" + parent.getFirstVueBean().hashCode();
                String second = "" + parent.getSecondVueBean().hashCode();
                String third = "" + parent.getCompareVueBean().hashCode();
                // Tiles are given out in the order first, second, compare bean, so this order
                // decides which gets top left, top right and bottom.
                tileIndex = 0;
                applyBounds(first, parent);
                applyBounds(second, parent);
                applyBounds(third, parent);
                
                // Reset again so a later nextTileBounds call starts from the top left tile.
                tileIndex = 0;   
        }
        catch(NullPointerException npe) {
            Messages.debugMsg("Null pointer exception handled in setPreferredSize");
        }
        catch(Exception e) {
            Messages.debugMsg("Exception in setPreferredSize", e);
        }
    }

    /**
     * get a new bounds for a component
     * a minimized window moves to the next minimized slot, a maximized one fills the container,
     * otherwise, apply a brand new bounds
     * @param windowName name of the component
     */
    private void applyBounds(String windowName, CompareInternalFrame parent) {
        Rectangle b = (Rectangle) bounds.get(windowName);
        // Only the exact marker instances set by resetBounds match here; a real rectangle equal in
        // value goes to the tile branch.
        if(b == minimizedBounds) {
            // then we only want to move this one over
            Rectangle position = minimizedSlotBounds();
            bounds.put(windowName, position);
            Component c = (Component) components.get(windowName);
            c.setBounds(position);
            // Counted per minimized window so the next one takes the slot to its right.
            minimizedCount++;
        }
        else if(b == maximizedBounds) {
            // fill the whole container
            Rectangle position = fullBounds();
            bounds.put(windowName, position);
            Component c = (Component) components.get(windowName);
            c.setBounds(position);
        }
        else {
            // ignore the current bounds of the component
            // arrange it to a new tile location
            Rectangle position = nextTileBounds();   // call this now and increase index
            bounds.put(windowName, position);
            Component c = (Component) components.get(windowName);
            c.setBounds(position);
            
        }
    }

    /**
     * registers a component under the given name
     * @param name
     * @param child
     */
    public void addLayoutComponent(String name, Component child) {
        if(components.get(name) == null) {
            components.put(name, child);
            // A new name starts in the neither state; re-adding a name keeps its stored bounds and
            // replaces only the component.
            bounds.put(name, emptyBounds);
        }
        
        else {
            // refresh this name
            components.remove(name);
            components.put(name, child);
        }
        
    }

    /**
     * return the preferred Dimensions of this layout
     * (this isn't really a preferred size so much as the max size allowed
     * @param parent
     * @return Dimension
     */
    public Dimension preferredLayoutSize(Container parent) {
        Dimension result = containerSize;
        if(result == null) {
            // Before the first layout there is no recorded size, so a fixed 100x100 is used.
            result = new Dimension(100, 100);
        }
        return result;
    }

    /**
     * return the minimum size which can be allowed by this layout
     * @param parent
     * @return Dimension
     */
    public Dimension minimumLayoutSize(Container parent) {
        return preferredLayoutSize(parent);
    }

    /**
     * remove this component's rectangle and bounds from the layout
     * @param comp
     */
    public void removeLayoutComponent(Component comp) {
        components.remove("" + comp.hashCode());
        bounds.remove("" + comp.hashCode());
    }

    /**
     * hide/show the other two windows
     * @param windowName
     */
    public void setOtherWindowsVisible(String windowName, boolean visible) {
        // Walks the bounds table, so only windows that still have bounds are shown or hidden; the
        // named window is left as it is.
        Enumeration allWindows = this.bounds.keys();
        while(allWindows.hasMoreElements()) {
            String name = (String) allWindows.nextElement();
            if(name.equals(windowName)) {
                continue;
            }
            try {
                CComponent c = (CComponent) components.get(name);
                if(c != null) {
                    c.setVisible(visible);
                }
            }
            catch(Exception e) {
                Messages.debugMsg("Exception in hideOtherTwoWindows", e);
            }
        }
    }

}
