/*
 * Builds widgets through GUIFactory's static create methods and checks them as Swing components.
 * The tests cover panel and label types, tri-state check box states, the table's model, editing
 * and renderer, a menu accelerator, RTF text replacement and the date picker's month change.
 * Several tests cast the toolkit interfaces to JTable or DatePicker, so they hold only while the
 * factory hands out those Swing classes.
 */
package com.melsanor.gui;

import static org.junit.Assert.*;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.text.DateFormatSymbols;
import java.util.Calendar;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTable;

import com.melsanor.gui.swing.DatePicker;
import com.melsanor.util.Resources;

import org.junit.Test;

/**
 * What GUIFactory hands out with the Swing creator; no window is opened, so it runs headless.
 */
public class GUIFactoryTest {

    @Test
    public void panelIsASwingPanelThatTakesToolkitWidgets() {
        CPanel panel = GUIFactory.createPanel();
        assertTrue(panel instanceof JPanel);
        CLabel label = GUIFactory.createLabel("name");
        assertTrue(label instanceof JLabel);
        panel.add(label);
        assertEquals(1, panel.getComponentCount());
        // Adding a toolkit label to a toolkit panel stores that same object as the panel's only
        // child.
        assertSame(label, panel.getComponent(0));
    }

    @Test
    public void triStateCheckBoxIsSelectedUnlessUnchecked() {
        CTriStateCheckBox box = GUIFactory.createTriStateCheckBox();
        // State 0 is unchecked. States 1 and 2 both read as selected, so isSelected tells only 0
        // apart from the other two.
        assertEquals(0, box.getState());
        assertFalse(box.isSelected());
        box.setState(2);
        assertEquals(2, box.getState());
        assertTrue("the indeterminate state shows as checked", box.isSelected());
        box.setState(1);
        assertTrue(box.isSelected());
        box.setState(0);
        assertFalse(box.isSelected());
    }

    @Test
    public void tableKeepsItsModelAndPassesEditsThrough() {
        CTable table = GUIFactory.createTable();
        final Object[][] data = { { "a", Boolean.TRUE }, { "b", Boolean.FALSE } };
        // Only column 1 is editable. getColumnClass takes the class from row 0, giving String for
        // column 0 and Boolean for column 1.
        CTableModel model = new CTableModel() {
            public Object getValueAt(int row, int column) { return data[row][column]; }
            public void setValueAt(Object value, int row, int column) { data[row][column] = value; }
            public int getColumnCount() { return 2; }
            public int getRowCount() { return data.length; }
            public String getColumnName(int column) { return "c" + column; }
            public Class getColumnClass(int column) { return data[0][column].getClass(); }
            public boolean isCellEditable(int row, int column) { return column == 1; }
        };
        table.setModel(model);
        assertSame(model, table.getTableModel());
        assertEquals(2, table.getColumnCount());
        ((JTable) table).setValueAt(Boolean.TRUE, 1, 1);
        assertEquals(Boolean.TRUE, data[1][1]);
    }

    @Test
    public void tableCellShowsEveryPartOfANestedValue() {
        JTable table = (JTable) GUIFactory.createTable();
        // An array holding a two-element array and a string, so the renderer has to nest one
        // container inside another.
        Object value = new Object[] { new Object[] { "a", "b" }, "c" };
        Container cell = (Container) table.getDefaultRenderer(Object.class)
                .getTableCellRendererComponent(table, value, false, false, 0, 0);
        // In the rendered container, index 1 holds the nested array's container and index 2 the
        // label for "c". Inside the nested container, index 2 is the label for "b".
        Container nested = (Container) cell.getComponent(1);
        assertEquals("b", ((JLabel) nested.getComponent(2)).getText());
        assertEquals("c", ((JLabel) cell.getComponent(2)).getText());
    }

    @Test
    public void menuTakesAnAcceleratorWithoutFailing() {
        CMenu menu = GUIFactory.createMenu();
        // Ctrl+O, built with the factory's key stroke helper. The test passes as long as
        // setAccelerator does not throw.
        menu.setAccelerator(GUIFactory.createKeyStroke().getCKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK));
    }

    @Test
    public void rtfPaneSetTextReplacesTheText() {
        CRTFEditorPane pane = GUIFactory.createRTFEditorPane();
        // The second setText must replace the first, so getText returns "second" alone, not both
        // strings.
        pane.setText("first");
        pane.setText("second");
        assertEquals("second", pane.getText());
    }

    @Test
    public void choosingAShorterMonthKeepsThatMonth() {
        DatePicker picker = (DatePicker) GUIFactory.createDateChooser(null);
        Calendar c = Calendar.getInstance();
        // January 31 is chosen so that a switch to February cannot keep day 31.
        c.set(2019, Calendar.JANUARY, 31);
        picker.setCalendar(c);
        String february = new DateFormatSymbols(Resources.getLocale()).getMonths()[Calendar.FEBRUARY];
        // The action command is February's name in the locale Resources reports, sent with a
        // JMenuItem source as a menu click would be.
        picker.actionPerformed(new ActionEvent(new JMenuItem(february), ActionEvent.ACTION_PERFORMED, february));
        assertEquals(Calendar.FEBRUARY, picker.getCalendar().get(Calendar.MONTH));
        // 2019 is not a leap year, so the day is clamped from 31 to 28 and the month stays
        // February rather than rolling into March.
        assertEquals(28, picker.getCalendar().get(Calendar.DAY_OF_MONTH));
    }
}
