/*
 * Keeps the entity browser dialog from being resized below its minimum size, raising each short
 * dimension to the minimum. A flag makes the resize event that follows its own setSize be skipped
 * once.
 */
package com.melsanor.ecadaction.dialogs;

import java.awt.Dimension;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

class MinimumSizeEnforcer implements ComponentListener {

    private final EntityBrowserDialog dialog;
    private boolean resizeAllowed;

    MinimumSizeEnforcer(EntityBrowserDialog _dialog) {
        dialog = _dialog;
        resizeAllowed = true;
    }

    public void componentResized(ComponentEvent e) {
        // That call is assumed to come from this listener's own setSize, so it is skipped and
        // checking is switched back on.
        if (!resizeAllowed) {
            resizeAllowed = true;
            return;
        }

        Dimension d = dialog.getSize();
        Dimension min = dialog.getMinimumSize();

        int newWidth = d.width;
        int newHeight = d.height;
        if (newWidth < min.width) {
            newWidth = min.width;
        }
        if (newHeight < min.height) {
            newHeight = min.height;
        }

        if (newWidth != d.width || newHeight != d.height) {
            // The flag is set before setSize so the resulting event does not clamp again.
            resizeAllowed = false;
            dialog.setSize(newWidth, newHeight);
        }
    }

    public void componentMoved(ComponentEvent e) {}

    public void componentShown(ComponentEvent e) {}

    public void componentHidden(ComponentEvent e) {}
}
