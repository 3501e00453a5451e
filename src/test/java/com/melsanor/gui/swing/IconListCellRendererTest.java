/*
 * Checks that one IconListCellRenderer reused across a list's cells leaves nothing of an earlier
 * cell behind. Each call renders the next index with a string, an ImageIcon or a Color, and the
 * asserts read the renderer's text, icon and background right after the calls they depend on.
 */
package com.melsanor.gui.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Color;

import javax.swing.ImageIcon;
import javax.swing.JList;

import org.junit.Test;

/** One renderer draws the text, colour and icon cells of a list in turn. */
public class IconListCellRendererTest {

    @Test
    public void eachCellShowsOnlyItsOwnValue() {
        JList list = new JList();
        IconListCellRenderer renderer = new IconListCellRenderer();
        renderer.getListCellRendererComponent(list, "Layer 1", 0, true, false);
        renderer.getListCellRendererComponent(list, new ImageIcon(), 1, false, false);
        // The icon cell comes straight after a string cell, so empty text proves the old label was
        // cleared, and being unselected it must fall back to the list's own background.
        assertEquals("", renderer.getText());
        assertEquals(list.getBackground(), renderer.getBackground());

        renderer.getListCellRendererComponent(list, new ImageIcon(), 2, true, false);
        // The same icon value, now selected, must take the list's selection background instead.
        assertEquals(list.getSelectionBackground(), renderer.getBackground());

        renderer.getListCellRendererComponent(list, "Layer 2", 3, false, false);
        renderer.getListCellRendererComponent(list, Color.red, 4, false, false);
        // The string cell before it set text, so the Color cell must clear both text and icon and
        // use the colour itself as the background, although it is not selected.
        assertEquals("", renderer.getText());
        assertNull(renderer.getIcon());
        assertEquals(Color.red, renderer.getBackground());
    }
}
