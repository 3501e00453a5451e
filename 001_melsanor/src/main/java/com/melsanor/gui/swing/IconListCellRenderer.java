/*
 * Renders list cells according to the value's type: Component values are recolored and returned as
 * the cell themselves, Color values become an empty cell with that background, and icons and other
 * values go through the default label renderer.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CIcon;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;

/**
 * This class is used for rendering components, colors and icons in lists.
 */
class IconListCellRenderer extends DefaultListCellRenderer {
	
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        if (value instanceof Component){
        	Component panel = (Component)value;
            if (list != null) {
                if (isSelected) {
                	panel.setBackground(list.getSelectionBackground());
                	panel.setForeground(list.getSelectionForeground());
                } else {
                	panel.setBackground(list.getBackground());
                	panel.setForeground(list.getForeground());
                }     
            } else {
                // With no list to supply colors, selection darkens and deselection brightens the
                // component's current background.
                if (isSelected) {
                	panel.setBackground(panel.getBackground().darker());
                } else {
                	panel.setBackground(panel.getBackground().brighter());
                }                	               	
            }
            return panel;
		} else if (value instanceof Color){
        	// An empty string leaves the label without text, so the cell shows only the color set
        	// as its background next.
        	super.getListCellRendererComponent(list, "", index, isSelected, cellHasFocus);
        	this.setBackground((Color)value);
        	return this;
		} else if (value instanceof Icon) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
	    } else if (value instanceof CIcon) {
	    	// The default renderer shows Icon values as the cell icon, so a CIcon is wrapped in
	    	// IconAdapter to be shown the same way.
	    	super.getListCellRendererComponent(list, new IconAdapter((CIcon)value), index, isSelected, cellHasFocus);
		} else {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		}
        return this;
    }
}
