package com.melsanor.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melsanor.core.Property;
import com.melsanor.gui.swing.tree.ExpandableTreeNode;
import com.melsanor.gui.tree.CMutableTreeNode;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** The tree of the browse and search dialogs. */
public class PropertyTreePanelTest {

    @Test
    public void loadedChildrenReplaceTheNodesOnTheGuiThread() throws Exception {
        final boolean[] onGuiThread = {true};
        ExpandableTreeNode folder = new ExpandableTreeNode() {
            public void remove(int childIndex) {
                onGuiThread[0] &= SwingUtilities.isEventDispatchThread();
                super.remove(childIndex);
            }
        };
        folder.add((CMutableTreeNode) new ExpandableTreeNode());
        ChildLoaderThread loader = new ChildLoaderThread(new PropertyTreePanel(null, null, null),
                new Property("CSI_DocID", "folder", null), folder);
        loader.start();
        loader.join();
        assertEquals(0, folder.getChildCount());
        assertTrue(onGuiThread[0]);
    }
}
