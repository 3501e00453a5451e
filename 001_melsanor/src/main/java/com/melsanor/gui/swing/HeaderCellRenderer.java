package com.melsanor.gui.swing;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * Header cell of an STable: a panel holding a centred label (where SortIconCellRenderer puts the
 * sort arrow); a header value that is a component, such as a tri-state check box, is shown itself,
 * and a {check state, label} pair as a check box with that label.
 */
class HeaderCellRenderer implements TableCellRenderer {

    /**
     * One panel, label and check box serve every header cell, so each call must set all the state
     * it relies on.
     */
    private final JPanel panel = new JPanel(new BorderLayout());
    private final JLabel label = new JLabel("", SwingConstants.CENTER);
    private final JCheckBox check = new JCheckBox();

    HeaderCellRenderer() {
        panel.add(label, BorderLayout.CENTER);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                   boolean hasFocus, int row, int column) {
        JTableHeader header = table == null ? null : table.getTableHeader();
        Component comp = panel;
        if (value instanceof Object[]) {
            // The pair is {checked, label}: only Boolean.TRUE checks the box, and a null label
            // shows as "null"; an array with fewer than two elements throws.
            Object[] pair = (Object[]) value;
            check.setText(String.valueOf(pair[1]));
            check.setSelected(Boolean.TRUE.equals(pair[0]));
            check.setBorder(UIManager.getBorder("TableHeader.cellBorder"));
            check.setBorderPainted(true);
            comp = check;
        } else if (value instanceof Component) {
            // A component value is returned as it is and gets the header colours and font set
            // directly on it.
            comp = (Component) value;
        } else {
            label.setText(value == null ? "" : value.toString());
            // Clears any icon left on the shared label by an earlier call.
            label.setIcon(null);
            panel.setBorder(UIManager.getBorder("TableHeader.cellBorder"));
        }
        if (header != null) {
            comp.setForeground(header.getForeground());
            comp.setBackground(header.getBackground());
            comp.setFont(header.getFont());
            // The label takes the header look too, even when the panel is not the component
            // returned.
            label.setForeground(header.getForeground());
            label.setFont(header.getFont());
        }
        return comp;
    }
}
