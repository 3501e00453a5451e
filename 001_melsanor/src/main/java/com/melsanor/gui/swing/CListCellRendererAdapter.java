/*
 * Wraps a CListCellRenderer as a Swing ListCellRenderer: each call casts the JList to CList and
 * the returned CComponent to an AWT Component.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CList;
import com.melsanor.gui.CListCellRenderer;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Lets a <code>CListCellRenderer</code> paint the entries of a Swing list.
 */
class CListCellRendererAdapter implements ListCellRenderer
{
    private final CListCellRenderer renderer;

    CListCellRendererAdapter(CListCellRenderer renderer)
    {
        this.renderer = renderer;
    }

    public Component getListCellRendererComponent(JList list, Object value, int index,
            boolean isSelected, boolean cellHasFocus)
    {
        // Both casts assume the list implements CList and the renderer returns a Component
        // subclass; otherwise a ClassCastException is thrown.
        return (Component)renderer.getListCellRendererComponent((CList)list, value, index,
                isSelected, cellHasFocus);
    }
}
