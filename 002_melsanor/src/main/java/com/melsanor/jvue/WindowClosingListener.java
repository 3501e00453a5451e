package com.melsanor.jvue;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * The listener that will be called when the stand alone client's window is closing.
 * This listener runs the AutoVue's "terminate" method.
 */
class WindowClosingListener extends WindowAdapter {

    /**
     * The JVueApp to terminate.
     */
    final JVueApp owner;

    WindowClosingListener(final JVueApp owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void windowClosing(final WindowEvent event) {
        // Closing the window ends the whole client rather than just hiding the frame.
        owner.terminate();
    }
}
