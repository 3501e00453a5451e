/*
 * Wraps another table cell renderer so a cell shows a fixed icon instead of its text, with the
 * text moved into the tooltip. The static helpers separately place any component in a gap-free
 * FlowLayout panel whose alignment follows a label's horizontal alignment.
 */
package com.melsanor.gui.swing;

import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

/**
 * Instances of this class wrap a table cell renderer in order to render text as an icon instead.
 * Note that getTableCellRendererComponent returns the component from the delegate
 * with the given icon installed and the text moved to the tooltip.
 */
class CellIconRenderer implements TableCellRenderer {

    private Icon icon = null;
    private TableCellRenderer delegate = null;

    public CellIconRenderer(Icon icon, TableCellRenderer delegate) {
        super();
        this.icon = icon;
        this.delegate = delegate;
    }


    public Component getTableCellRendererComponent(JTable table, Object value,
        boolean isSelected, boolean hasFocus, int row, int column) {
        // The delegate must return a JLabel, or the casts below throw ClassCastException. The
        // tooltip is copied from the label's text before the text is cleared; in the other order
        // the tooltip would be empty.
        Component delegateRendererComponent = delegate.getTableCellRendererComponent(table, value,
            isSelected, hasFocus, row, column);
        ((JLabel)delegateRendererComponent).setIcon(icon);
        ((JLabel)delegateRendererComponent).setToolTipText(((JLabel)delegateRendererComponent).getText());
        ((JLabel)delegateRendererComponent).setText("");
        return delegateRendererComponent;
    }

    /**
     * Exposes the wrapped renderer, for example so callers can reach the original text rendering.
     */
    public TableCellRenderer  getRenderer() {
        return delegate;
    }

    static JPanel wrapInPanel(Component component) {
        JPanel panel = null;
        Border oldBorder = null;
        // An existing JPanel is returned unchanged, keeping its own layout and border.
        if (component instanceof JPanel) {
            panel = (JPanel)component;
        }
        else {
            int flowAlignment = getFlowAlignment(component);
            panel = new JPanel(new FlowLayout(flowAlignment, 0, 0));
            // The border moves from the component to the panel so it is drawn once, around the
            // panel. Components that are not JComponents are added without any border handling.
            if (component instanceof JComponent) {
                JComponent jComponent = (JComponent)component;
                oldBorder = jComponent.getBorder();
                panel.setBorder(oldBorder);
                jComponent.setBorder(null);
            }
            panel.add(component);
        }
        return panel;
    }

    private static int getFlowAlignment(Component component) {
        // LEADING is the result for non-labels and for any alignment value not listed below. For
        // example, a JLabel set to SwingConstants.RIGHT maps to FlowLayout.TRAILING.
        int flowAlignment = FlowLayout.LEADING;
        if (component instanceof JLabel) {
            JLabel label = (JLabel)component;
            int jLabelAlignment = label.getHorizontalAlignment();
            switch (jLabelAlignment) {
                case SwingConstants.CENTER:
                    flowAlignment = FlowLayout.CENTER;
                    break;
                case SwingConstants.LEADING:
                    flowAlignment = FlowLayout.LEADING;
                    break;
                case SwingConstants.LEFT:
                    flowAlignment = FlowLayout.LEADING;
                    break;
                case SwingConstants.TRAILING:
                    flowAlignment = FlowLayout.TRAILING;
                    break;
                case SwingConstants.RIGHT:
                    flowAlignment = FlowLayout.TRAILING;
                    break;
            }
        }
        return flowAlignment;
    }

}
