/*
 * Tests the session properties table model and the session start dialog. The first test loads an
 * empty Hashtable and checks that both columns still report String. The second starts the
 * application on a sample image and waits for its frame. It then builds the dialog on the event
 * thread, captures its buttons, and checks which of them are enabled.
 */
package com.melsanor.clbaction.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melsanor.core.Property;
import com.melsanor.gui.CButton;
import com.melsanor.jvue.JVue;
import com.melsanor.vueframe.VueFrame;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.Hashtable;

import org.junit.Assume;
import org.junit.Test;

/**
 * The session properties table model of the join and session info dialogs, and the buttons of the
 * session start dialog.
 */
public class HashtableTableModelTest {

    @Test
    public void columnsOfAnEmptyTableHoldStrings() {
        HashtableTableModel model = new HashtableTableModel(new String[] {"Name", "Value"});
        model.loadRows(new Hashtable());
        assertEquals(String.class, model.getColumnClass(0));
        assertEquals(String.class, model.getColumnClass(1));
    }

    @Test
    public void displayOptionsSwitchTheirOwnButtons() throws Exception {
        // Skips the test where no display exists, because it opens windows.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        JVue.main(new String[] {"-param", "JVUESERVER=direct://" + new File("samples").getAbsolutePath(),
                                "-param", "FILENAME=sample.png"});
        VueFrame frame = null;
        // Polls every 200 ms until a showing VueFrame appears or 60000 ms have passed.
        for (long end = System.currentTimeMillis() + 60000; frame == null && System.currentTimeMillis() < end; Thread.sleep(200)) {
            for (Frame f : Frame.getFrames()) {
                if (f instanceof VueFrame && f.isShowing())
                    frame = (VueFrame) f;
            }
        }
        assertNotNull("the frame is shown", frame);
        final VueFrame owner = frame;
        // A one-element array lets the anonymous classes hand the buttons back, since captured
        // locals must be final.
        final CButton[][] buttons = new CButton[1][];
        try {
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    InitSessionDialog dialog = new InitSessionDialog(owner) {
                        // The buttons are read only after the superclass has built them.
                        protected void buildDialog() {
                            super.buildDialog();
                            buttons[0] = getButtons();
                        }
                    };
                    // add, add new, remove, layer color
                    dialog.setDisplayOptions(new Property("DisplayOptions", new Property[] {
                            new Property("AllowAdd", "true"), new Property("AllowAddNew", "true"),
                            new Property("AllowRemove", "false"), new Property("AllowLayerColor", "false")}));
                    dialog.construct();
                }
            });
        } finally {
            // Disposes the frame in finally, so the frame closes even if building the dialog
            // throws.
            frame.dispose();
        }
        // invokeAndWait has returned by now, so the captured buttons can be checked here; indices
        // 2 and 4 are expected enabled, 3 and 5 disabled.
        assertTrue(buttons[0][2].isEnabled());
        assertFalse(buttons[0][3].isEnabled());
        assertTrue(buttons[0][4].isEnabled());
        assertFalse(buttons[0][5].isEnabled());
    }
}
