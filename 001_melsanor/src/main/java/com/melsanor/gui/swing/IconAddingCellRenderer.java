/*
 * Wraps another table cell renderer and, when that renderer returns a JPanel, appends a JLabel
 * showing the stored icon to it; any other component is returned untouched. A panel not already
 * using a FlowLayout is first switched to a leading FlowLayout with a 5-pixel horizontal gap and
 * no vertical gap.
 */
package com.melsanor.gui.swing;

import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/* Wrapper class of table cell renderer, which adds an icon to an existing rendering component*/

class IconAddingCellRenderer implements TableCellRenderer {

    Icon icon = null;
    private TableCellRenderer renderer = null;

    public IconAddingCellRenderer(Icon aIcon, TableCellRenderer aRenderer) {
        icon = aIcon;
        renderer = aRenderer;
    }

    public Component getTableCellRendererComponent(javax.swing.JTable aTable, Object aValue, boolean selected,
                                                   boolean hasFocus, int row, int column) {
        Component rendered = renderer.getTableCellRendererComponent(aTable, aValue, selected, hasFocus, row, column);
        if (rendered instanceof JPanel) {
            JPanel panel = (JPanel) rendered;
            if (!(panel.getLayout() instanceof FlowLayout)) {
                // The children are copied out before removeAll empties the panel, and re-adding
                // them in array order keeps their order under the new layout.
                Component child[] = panel.getComponents();
                panel.removeAll();
                panel.setLayout(new FlowLayout(FlowLayout.LEADING, 5, 0));
                for (int i = 0; i < child.length; i++) {
                    panel.add(child[i]);
                }
            }
            // The icon label is added last, so it sits after the existing children on the leading
            // side.
            JLabel addIcon = new JLabel(icon);
            panel.add(addIcon);
        }
        return rendered;
    }

    public TableCellRenderer getRenderer() {
        return renderer;
    }

}
