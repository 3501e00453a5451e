/*
 * Starts one JVue frame for the class, waits until its active bean holds a document, then drives
 * the frame's ScriptManager and new ViewBarManagers built on that frame. The script command ends
 * asynchronously, so its test waits on a latch that the status listener releases. The bar tests
 * parse a definition text, call selectView on the event thread through invokeAndWait, and then
 * check the manager's active index or the saved profile.
 */
package com.melsanor.vueframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melsanor.gui.CTabbedPane;
import com.melsanor.jvue.JVue;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Script commands run by the frame's ScriptManager, and the per-view bars of its ViewBarManager, on
 * a frame started by JVue on samples/sample.png.
 */
public class FrameScriptAndBarsTest {

    private static VueFrame frame;

    @BeforeClass
    public static void startFrame() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        JVue.main(new String[] {"-param", "JVUESERVER=direct://" + new File("samples").getAbsolutePath(),
                                "-param", "FILENAME=sample.png"});
        // Here readiness means the active bean holds a document, polled every 200 ms for up to 60
        // s.
        for (long end = System.currentTimeMillis() + 60000; frame == null && System.currentTimeMillis() < end; Thread.sleep(200)) {
            for (Frame f : Frame.getFrames()) {
                if (f instanceof VueFrame && f.isShowing() && ((VueFrame) f).getActiveBean() != null
                        && ((VueFrame) f).getActiveBean().getDocument() != null)
                    frame = (VueFrame) f;
            }
        }
        assertNotNull("the frame shows sample.png", frame);
    }

    @AfterClass
    public static void closeFrame() {
        // dispose the frame only: JVue.destroy would exit the JVM of a stand-alone start
        if (frame != null)
            frame.dispose();
    }

    @Test
    public void setMarkupModeFalseLeavesTheViewOutOfMarkupMode() throws Exception {
        // The latch blocks the test until the listener has seen the command's status. data carries
        // a failure report and is expected to be null.
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<Object> result = new AtomicReference<Object>();
        frame.getScriptManager().setStatusListener(new ScriptStatusListener() {
            public void onScriptStatus(int pending, String command, Object data) {
                result.set(data);
                done.countDown();
            }
        });
        frame.getScriptManager().setMarkupMode(false);
        // await returns false after 60 s with no status, so the test fails instead of hanging.
        assertTrue("the command ends", done.await(60, TimeUnit.SECONDS));
        assertNull("no failure is reported", result.get());
        assertFalse(frame.getActiveBean().isMarkupModeEnabled());
    }

    @Test
    public void closingTheActiveViewWithItsDataRemovedBuildsTheNextView() throws Exception {
        final ViewBarManager manager = new ViewBarManager(frame);
        // Two view definitions: VIEW at index 0 and COMPARE at index 1.
        manager.parseDefinitions("BEGIN UI VIEW\nEND\nBEGIN UI COMPARE\nEND\n");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                manager.selectView(0, false);
                // Per the test name, true closes the active view 0 with its data removed. The
                // manager must still build view 1 and make it active.
                manager.selectView(1, true);
            }
        });
        assertEquals(1, manager.getActiveIndex());
    }

    @Test
    public void aTabPickedInTheFirstViewAfterAParseIsSaved() throws Exception {
        final ViewBarManager manager = new ViewBarManager(frame);
        // One view holding a tabbed-pane toolbar on the west side, with an empty block.
        manager.parseDefinitions("BEGIN UI VIEW\nTABBEDPANETOOLBAR WEST\nBEGIN\nEND\nEND UI\n");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                manager.selectView(0, false);
                CTabbedPane tabs = ViewBarManager.tabbedPaneOf(manager);
                JPanel first = new JPanel(), second = new JPanel();
                first.setName("first");
                second.setName("second");
                tabs.add(first, 0);
                tabs.add(second, 1);
                // Selecting index 1 must save the selected tab's name, second, under Options_Bars
                // / SelectedTab in the frame's profile.
                tabs.setSelectedIndex(1);
            }
        });
        // With an empty default, a missing entry fails as "" rather than null.
        assertEquals("second", frame.getProfile().getString("Options_Bars", "SelectedTab", ""));
    }
}
