/*
 * Keeps the layers dialog from being resized below its minimum size. When a resize leaves it too
 * small, each short dimension is raised to the minimum and the split pane is reset to preferred
 * sizes. A flag makes the resize event that follows the guard's own setSize be skipped once.
 */
package com.melsanor.ecadaction.dialogs;

import java.awt.Dimension;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

class LayerDialogSizeGuard implements ComponentListener {

    private final EcadLayersDialog dialog;
    private boolean resizeAllowed;

    LayerDialogSizeGuard(EcadLayersDialog dialog) {
        this.dialog = dialog;
        resizeAllowed = true;
    }

    public void componentResized(ComponentEvent e) {
        // The guard's own setSize causes another resize event, so that one call is ignored and
        // checking is switched back on.
        if (!resizeAllowed) {
            resizeAllowed = true;
            return;
        }

        Dimension d = dialog.getSize();
        Dimension min = dialog.getMinimumSize();

        int newWidth = d.width;
        int newHeight = d.height;
        // Each dimension is clamped on its own; for example 300x200 with a 400x150 minimum becomes
        // 400x200.
        if (newWidth < min.width) {
            newWidth = min.width;
        }
        if (newHeight < min.height) {
            newHeight = min.height;
        }

        if (newWidth != d.width || newHeight != d.height) {
            resizeAllowed = false;
            dialog.setSize(newWidth, newHeight);

            //reset preferred sizes to contract the split panes
            if (EcadLayersDialog.getSplitPane(dialog) != null) {
                EcadLayersDialog.getSplitPane(dialog).resetToPreferredSizes();
            }
        }
    }

    public void componentMoved(ComponentEvent e) {}

    public void componentShown(ComponentEvent e) {}

    public void componentHidden(ComponentEvent e) {}
}
