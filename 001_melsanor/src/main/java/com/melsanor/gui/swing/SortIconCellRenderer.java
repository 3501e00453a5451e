/*
 * Wraps a header cell renderer and puts a sort arrow on the first child of a returned JPanel when
 * that child is a JLabel, with the text placed left of the icon. The arrow appears only on the
 * column the CColumnSortController reports as sorted and only while its sort order is non-zero.
 * Order 2 gives an ascending arrow; any other non-zero order gives a descending one.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CColumnSortController;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/* Wrapper class of table cell renderer*/
class SortIconCellRenderer implements TableCellRenderer {

    private CColumnSortController sortController;
    private TableCellRenderer renderer;

    public SortIconCellRenderer(CColumnSortController aSortController, TableCellRenderer aRenderer) {
        sortController = aSortController;
        renderer = aRenderer;
    }

    public Component getTableCellRendererComponent(JTable aTable, Object aValue, boolean selected, boolean hasFocus,
                                                   int row, int column) {
        Component rendered = renderer.getTableCellRendererComponent(aTable, aValue, selected, hasFocus, row, column);
        JLabel label = null;
        if (rendered instanceof JPanel) {
            JPanel panel = (JPanel) rendered;
            if (panel.getComponent(0) instanceof JLabel) {
                label = (JLabel) panel.getComponent(0);
            }
        }
        if (label != null) {
            label.setHorizontalTextPosition(SwingConstants.LEFT);
            // The view column is converted to a model column so the arrow stays with its column
            // after the user reorders columns; the label's font size becomes the icon size.
            label.setIcon(createSortIcon(aTable, aTable.convertColumnIndexToModel(column), label.getFont().getSize()));
        }
        return rendered;
    }

    private Icon createSortIcon(JTable aTable, int column, int iconRadius) {
        Icon arrowIcon = null;
        // Every other column gets null, and setIcon(null) removes any icon the label already had.
        if (sortController.getSortOrder() != 0 && column == sortController.getSortColumn()) {
            boolean isAscending = (sortController.getSortOrder() == 2);
            arrowIcon = new SortArrowIcon(isAscending, iconRadius, 0);
        }
        return arrowIcon;
    }

    public TableCellRenderer getRenderer() {
        return renderer;
    }

}
