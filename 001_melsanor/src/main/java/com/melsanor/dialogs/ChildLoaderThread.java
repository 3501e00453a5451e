package com.melsanor.dialogs;

import com.melsanor.core.Property;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.tree.CMutableTreeNode;
import com.melsanor.util.Messages;

class ChildLoaderThread extends Thread {

    private final Property property;
    private final CMutableTreeNode node;
    private final PropertyTreePanel dialog;

    ChildLoaderThread(PropertyTreePanel dialog, Property p, CMutableTreeNode pn) {
        super();
        this.dialog = dialog;
        property = p;
        node = pn;
    }

    public void run() {
        try {
            // Waits a second before loading, so the placeholder row stays visible for that time.
            Thread.sleep(1000);

            /* Load actual children (as filtered by loader's property) */
            Property[] children = null;
            if (PropertyTreePanel.getPropertyLoader(dialog) != null) {
                Property loaded = null;
                // Only a CSI_DocID property is loaded, by asking for CSI_ListItems with its value;
                // otherwise children stay null.
                if ("CSI_DocID".equals(property.getName())) {
                    String value = property.getValue();
                    if (value != null) {
                        loaded = PropertyTreePanel.getPropertyLoader(dialog).loadProperty(
                                new Property("CSI_ListItems", value, null));
                    }
                }

                if (loaded != null) {
                    children = loaded.getChildrenWithName("CSI_DocID");
                }
            }

            final Property[] loadedChildren = children;
            // The tree model is changed on the GUI thread, which also paints it.
            GUIFactory.getUtilities().invokeAndWait(new Runnable() {
                public void run() {
                    /* Clear children from current node */
                    while (node.getChildCount() > 0) {
                        node.remove(0);
                    }

                    /* Add new children to the node and refresh it */
                    if (node != null) {
                        if (node.getUserObject() instanceof PropertyTableRow) {
                        }
                        PropertyTreePanel.addChildNodes(dialog, node, loadedChildren);
                    }
                }
            });
            // The table update is handed to the GUI thread after the tree model has changed.
            GUIFactory.getUtilities().invokeLater(new UpdateTask(this));
        } catch (Exception ex) {
            Messages.error("Failed to load child properties", ex);
        }
    }

    static PropertyTreePanel getDialog(ChildLoaderThread thread) {
        return thread.dialog;
    }
}
