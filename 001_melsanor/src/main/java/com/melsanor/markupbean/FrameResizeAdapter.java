/*
 * Resizes a frame to the current size of the box's text pane whenever a watched component is
 * resized. It keeps the frame's position and clips the new bounds to a given component, and does
 * nothing when there is no frame.
 */
package com.melsanor.markupbean;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class FrameResizeAdapter extends ComponentAdapter {
    private final Frame frame;
    private final Component component;
    private final MarkupTextBox box;

    FrameResizeAdapter(MarkupTextBox box, Frame frame, Component component) {
        this.box = box;
        this.frame = frame;
        this.component = component;
    }

    public void componentResized(ComponentEvent e) {
        if (frame != null) {
            Rectangle r = frame.getBounds();
            r.setSize(box.textPane.getSize());
            MarkupTextBox.clipToComponent(r, component);
            frame.setBounds(r);
        }
    }
}
