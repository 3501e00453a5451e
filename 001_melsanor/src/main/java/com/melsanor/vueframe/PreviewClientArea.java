/*
 * AWT component whose painting is left entirely to the preview internal frame's paintPreview, with
 * the same graphics.
 */
package com.melsanor.vueframe;

import java.awt.Component;
import java.awt.Graphics;

/*package*/ class PreviewClientArea extends Component {

	private final PreviewInternalFrame frame;

/**
* Constructor.
*/

	/*package*/ PreviewClientArea(PreviewInternalFrame previewinternalframe) {
		frame = previewinternalframe;
	}

	public void paint(Graphics g) {
		frame.paintPreview(g);
	}

}
