/*
 * Wraps another table cell renderer and, when it yields a JLabel, restyles the cell by value type:
 * arrays become panels stacking a lead label with one component per element, nested recursively,
 * while colors, icons, booleans and components get their own display. Labels and panels are pooled
 * in lists and reused by index, with the highest index used tracked per render so each cell starts
 * again from index zero. Top-level booleans use one shared check box, which is placed at the
 * line-start edge of a wrapper panel before it is returned.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CIcon;
import com.melsanor.gui.StackLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * Used to apply specific rendering to the values
 * One can define an object array that will translate into label + sub-values
 */
class ValueTableCellRenderer extends DefaultTableCellRenderer {
	/**
	 * The delegate renderer; it produces the base label whose colors, font, border and icon the
	 * value rendering copies.
	 */
	private TableCellRenderer renderer;
	private JPanel panel;
	private JCheckBox checkBox;
	/**
	 * Panels and labels are reused by position; the lists only grow, so a cell with deeper arrays
	 * enlarges the pool for later cells.
	 */
	private ArrayList panels;
	private ArrayList labels;
	private int iMaxPanelIndex;
	private int iMaxLabelIndex;

	ValueTableCellRenderer(TableCellRenderer renderer)
	{
		if (renderer == null)
			throw new IllegalArgumentException("Renderer cannot be null");

		this.renderer = renderer;

		checkBox = new JCheckBox(null, null, true);
		panel = new JPanel(new BorderLayout(0, 0));

		panel.add(checkBox, BorderLayout.BEFORE_LINE_BEGINS);

		panels = new ArrayList(3);
		labels = new ArrayList(7);
	}

	public Component getTableCellRendererComponent(
		JTable table,
		Object value,
		boolean isSelected,
		boolean hasFocus,
		int row,
		int column)
	{
		Component comp = renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		if (comp instanceof JLabel)
			comp = renderValue((JLabel)comp, value);

		// check boxes of non-editable cells are shown disabled unless the table enables them
		if (table instanceof STable) {
			STable ttable = (STable)table;
			// Negative rows are skipped; the check box is disabled for cells the table reports as
			// not editable.
			if (row >= 0 && !ttable.isNonEditableCellEnabled()) {
				if (comp instanceof JCheckBox) {
					comp.setEnabled(ttable.isCellEditable(row, column));
				}
			}			
		}

		// The shared check box is shown inside the wrapper panel, which takes its colors so the
		// rest of the cell matches.
		if (comp == checkBox)
		{
			panel.setForeground(comp.getForeground());
			panel.setBackground(comp.getBackground());
			comp = panel;
		}

		return comp;
	}

	private JLabel obtainLabel(int iCreateIndex)
	{
		JLabel label;
		if (labels.size() <= iCreateIndex)
		{
			label   = new JLabel();
			labels.add(label);
		}
		else
		{
			label = (JLabel)labels.get(iCreateIndex);
			label.setText(null);
			label.setIcon(null);
		}

		// Null colors and font let the label take them from its parent panel rather than keeping
		// values from an earlier cell.
		label.setBackground(null);
		label.setForeground(null);
		label.setFont(null);
		iMaxLabelIndex = Math.max(iMaxLabelIndex, iCreateIndex);

		return label;
	}

	public Component renderValue(JLabel label, Object value)
	{
		// Resetting both maximums makes each top-level render reuse the pools from index zero,
		// overwriting the components of the previous cell.
		iMaxPanelIndex = iMaxLabelIndex = 0;
		return renderValue(label, value, 0, 0);
	}

	private JPanel obtainPanel(int iCreateIndex)
	{
		JPanel panel;
		if (panels.size() <= iCreateIndex)
		{
			panel   = new JPanel();
			panels.add(panel);
		}
		else
		{
			panel = (JPanel)panels.get(iCreateIndex);
			// A reused panel still holds the children added during the previous render.
			panel.removeAll();
		}

		iMaxPanelIndex = Math.max(iMaxPanelIndex, iCreateIndex);
		return panel;
	}

	private Component renderValue(JLabel label, Object value, int iCreatePanelIndex, int iCreateLabelIndex)
	{
		if (value instanceof Object[]) {
			Object[] values = (Object[])value;
			JPanel panel    = obtainPanel(iCreatePanelIndex);

			// The first argument, values.length + 1, matches the children added below: the lead
			// label plus one per element, so 3 for a two-element array.
			panel.setLayout(new StackLayout(values.length + 1, 4, 0, 0));

			panel.setBackground(label.getBackground());
			panel.setForeground(label.getForeground());
			panel.setFont(label.getFont());
			panel.setBorder(label.getBorder());

			JLabel pLabel = obtainLabel(iCreateLabelIndex);
			pLabel.setIcon(label.getIcon());
			pLabel.setVerticalAlignment(label.getVerticalAlignment());
			pLabel.setVerticalTextPosition(label.getVerticalTextPosition());

			panel.add(pLabel);
			for(int i = 0; i < values.length; i++) {
				// Indexes continue past the highest ones handed out so far, for this sub-label and
				// again for the recursive call, so a nested array cannot reuse them.
				JLabel lab = obtainLabel(iCreateLabelIndex = iMaxLabelIndex + 1);
				lab.setVerticalAlignment(label.getVerticalAlignment());
				lab.setVerticalTextPosition(label.getVerticalTextPosition());

				Object subvalue = values[i];
				Component comp = renderValue(lab, subvalue, iCreatePanelIndex = iMaxPanelIndex + 1, iCreateLabelIndex = iMaxLabelIndex + 1);
				// Nested components get the unfocused border; the panel itself already carries the
				// delegate label's border.
				if (comp instanceof JComponent)
					((JComponent)comp).setBorder( noFocusBorder );
				
				panel.add(comp);
			}

			return panel;

		} else if (value instanceof Component) {
			Component comp = (Component)value;
			comp.setForeground(label.getForeground());
			comp.setBackground(label.getBackground());
			return comp;

		} else if (value instanceof Color) {
			label.setText(null);
			label.setBackground((Color) value);

		} else if (value instanceof Icon) {
			label.setText(null);
			label.setIcon((Icon) value);

		} else if (value instanceof CIcon) {
			label.setText(null);
			label.setIcon(new IconAdapter((CIcon) value));

		} else if (value instanceof Boolean) {
			// Only the top-level call passes label index 0, since nested calls start from at least
			// 1; nested booleans therefore get fresh check boxes and never replace the shared one
			// that getTableCellRendererComponent wraps.
			JCheckBox box = iCreateLabelIndex == 0 ? checkBox : new JCheckBox(null, null, true);
			box.setSelected(((Boolean)value).booleanValue());
			box.setForeground(label.getForeground());
			box.setBackground(label.getBackground());

			return box;
		} else {
			label.setIcon(null);
			label.setText(value == null ? "" : value.toString());
		}

		return label;
	}
}
