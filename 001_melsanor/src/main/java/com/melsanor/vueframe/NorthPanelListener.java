/*
 * Component listener that lays out the frame's north panel again each time the watched component
 * is resized; it ignores other component events.
 */
package com.melsanor.vueframe;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/*package*/ class NorthPanelListener extends ComponentAdapter {

	private final VueFrame frame;

/**
 * Constructor.
 */

    /*package*/  NorthPanelListener(VueFrame vueframe) {
        frame = vueframe;
    }

	public void componentResized(ComponentEvent componentevent) {
	    VueFrame.relayoutNorthPanelOf(frame);
	}
	
}
