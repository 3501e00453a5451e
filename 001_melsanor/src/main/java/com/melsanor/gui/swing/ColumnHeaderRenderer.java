/*
 * Renders a tree table header cell as a centred label styled like the table's header, with the
 * same icon beside every title.
 */
package com.melsanor.gui.swing;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

/**
 * Header cell of a tree table, drawn like the table header, with an optional icon before the
 * title.
 */
class ColumnHeaderRenderer extends DefaultTableCellRenderer
{
    private final TreeTable table;
    private final Icon icon;

    ColumnHeaderRenderer(TreeTable table, Icon icon)
    {
        this.table = table;
        this.icon = icon;
        setHorizontalAlignment(SwingConstants.CENTER);
    }

    public Component getTableCellRendererComponent(JTable t, Object value, boolean isSelected,
            boolean hasFocus, int row, int column)
    {
        // Colours and font come from the header of the TreeTable given at construction, not from
        // the JTable argument; with no header, the values set by the previous call stay.
        JTableHeader header = table.getTableHeader();
        if (header != null)
        {
            setForeground(header.getForeground());
            setBackground(header.getBackground());
            setFont(header.getFont());
        }
        setBorder(UIManager.getBorder("TableHeader.cellBorder"));
        setIcon(icon);
        // A null header value shows as an empty title rather than the text null.
        setText(value == null ? "" : value.toString());
        // The same instance paints every header cell, which is why text, icon and border are set
        // again on each call.
        return this;
    }
}
