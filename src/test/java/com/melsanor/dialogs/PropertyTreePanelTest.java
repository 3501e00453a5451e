/*
 * Runs ChildLoaderThread against a PropertyTreePanel for a folder node and checks two outcomes.
 * After a load, the folder's old children are gone and were removed on the Swing event thread.
 * When the panel's PropertyLoader throws, a message reaches the Messages error logger. Each test
 * starts the loader and joins it, so its checks run after the thread has ended.
 */
package com.melsanor.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melsanor.core.Property;
import com.melsanor.gui.swing.tree.ExpandableTreeNode;
import com.melsanor.gui.tree.CMutableTreeNode;
import com.melsanor.util.Messages;
import com.melsanor.util.PrintWriterLogger;
import com.melsanor.util.VueLogger;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** The tree of the browse and search dialogs. */
public class PropertyTreePanelTest {

    @Test
    public void loadedChildrenReplaceTheNodesOnTheGuiThread() throws Exception {
        // A one-element array lets the anonymous node update the flag; it starts true, and the &=
        // turns it false if any removal runs off the event thread.
        final boolean[] onGuiThread = {true};
        ExpandableTreeNode folder = new ExpandableTreeNode() {
            public void remove(int childIndex) {
                onGuiThread[0] &= SwingUtilities.isEventDispatchThread();
                super.remove(childIndex);
            }
        };
        // A placeholder child that the loader must remove, which gives the count of 0 checked
        // below.
        folder.add((CMutableTreeNode) new ExpandableTreeNode());
        ChildLoaderThread loader = new ChildLoaderThread(new PropertyTreePanel(null, null, null),
                new Property("CSI_DocID", "folder", null), folder);
        loader.start();
        // The checks below expect the GUI-thread removal to be done by the time the loader thread
        // has ended.
        loader.join();
        assertEquals(0, folder.getChildCount());
        assertTrue(onGuiThread[0]);
    }

    @Test
    public void failedLoadIsReported() throws Exception {
        final StringBuilder errors = new StringBuilder();
        // Messages is global, so verbosity is raised to let the error through, and the finally
        // block puts the logger and verbosity back for other tests.
        Messages.setVerbosity(Messages.ENABLE);
        Messages.setErrLogger(new VueLogger() {
            public void log(String message) {
                errors.append(message);
            }
            public void log(String message, Throwable throwable) {
                errors.append(message);
            }
        });
        try {
            PropertyTreePanel panel = new PropertyTreePanel(null, null, null);
            // This loader replaces the panel's own and throws on every call, so each load fails.
            panel.setPropertyLoader(new PropertyLoader() {
                public Property loadProperty(Property property) throws Exception {
                    throw new Exception("server down");
                }
            });
            ChildLoaderThread loader = new ChildLoaderThread(panel,
                    new Property("CSI_DocID", "folder", null), new ExpandableTreeNode());
            loader.start();
            loader.join();
        } finally {
            Messages.setErrLogger(new PrintWriterLogger(System.err));
            Messages.setVerbosity(Messages.NONE);
        }
        // The captured text doubles as the assertion message, so a failure shows what was logged.
        assertTrue(errors.toString(), errors.length() > 0);
    }
}
