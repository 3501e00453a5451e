package com.melsanor.util;

import java.awt.Component;
import java.awt.Point;

/**
 * Utility class includes implementation of repaint methods.
 */
public class Repainter
{
    // JComponent object
    private static final Class JCOMPONENT_CLASS = loadJComponentClass();

    /**
     * This method gets JComponent class.
     * @return Returns the JComponent class, or null if it cannot be loaded.
     */
    private static final Class loadJComponentClass()
    {
        // Loaded reflectively so the class still works where Swing is absent; the field is then
        // null.
        Class jclass = null;
        try
        {
            jclass = Class.forName("javax.swing.JComponent");
        }
        catch(Exception ex){}
        return jclass;
    }

    /**
     * Repaints the given area of a component.
     *
     * @param comp the component to repaint
     * @param tm Time parameter
     * @param x X-coordinate of the area.
     * @param y Y-coordinate of the area.
     * @param width Width of the rectangle.
     * @param height Height of the rectangle.
     */
    public static final void repaint(Component comp, long tm, int x, int y,
                                     int width, int height)
    {
        // Do we have a valid component
        if((comp == null) || !comp.isShowing() ||
           (width <= 0) || (height <= 0)) return;

        // Prepare peer and index field
        // Peers are not reachable on current JDKs; a displayable component stands in for its peer
        Component peer = null;
        // Check for Swing components only when JComponent is available
        if(JCOMPONENT_CLASS != null)
        {
            // Walk to the parent component
            for(Component parent = comp; parent != null; parent = parent.getParent())
            {
                // We check if peer exists first
                peer = parent.isDisplayable() ? parent : null;

                // Cannot find component peer
                if(peer == null) return;

                // If this is a JComponent then let it repaint itself
                if(JCOMPONENT_CLASS.isInstance(parent))
                {
                    // Swing components handle their own repaint, so the walk stops at the first
                    // JComponent ancestor.
                    parent.repaint(tm, x, y, width, height);
                    return;
                }

                // If not lightweight then call parent repaint function
                if(!peer.isLightweight())
                {
                    // The first heavyweight ancestor's peer repaints directly, using coordinates
                    // accumulated so far.
                    peer.repaint(tm, x, y, width, height);
                    // Return
                    return;
                }

                // Figure out new x/y coordinates
                Point pt = parent.getLocation();
                // Only positive offsets are added, so a lightweight child at negative coordinates
                // does not shift the area.
                if(pt.x > 0) x += pt.x;
                if(pt.y > 0) y += pt.y;
            }
        }
        else
        // Just walk up the parent's indirectly
        {
            // Walk to the parent component
            for(Component parent = comp; parent != null; parent = parent.getParent())
            {
                // We check if peer exists first
                peer = parent.isDisplayable() ? parent : null;

                // Cannot find component peer
                if(peer == null) return;

                // If not lightweight then call parent repaint function
                if(!peer.isLightweight())
                {
                    // Same walk without the Swing check, used only when JComponent could not be
                    // loaded.
                    peer.repaint(tm, x, y, width, height);
                    // Return
                    return;
                }

                // Figure out new x/y coordinates
                Point pt = parent.getLocation();
                if(pt.x > 0) x += pt.x;
                if(pt.y > 0) y += pt.y;
            }
        }
   }
}
