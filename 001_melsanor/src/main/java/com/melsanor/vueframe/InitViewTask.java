/*
 * Runnable that finishes opening a view. A frame that is not embedded is shown, packed only if no
 * saved position was restored; an embedded frame is hidden, disposed and hands focus to its owner.
 */
package com.melsanor.vueframe;

/*package*/ class InitViewTask implements Runnable {
	
	private final String                 title;
	private final VueInternalFrame       vueinternalframe;
	private final VueFrame               frame;

/**
* Constructor.
*/	

    /*package*/ InitViewTask(VueFrame vueframe, String s, VueInternalFrame vueinternalframe1) {
		frame = vueframe;
		title = s;
		vueinternalframe = vueinternalframe1;
	}

	public void run() {
		// Only a null or blank title makes the new view active.
		if (title == null || title.trim().length() == 0)
			frame.activateView(vueinternalframe);
		if (!frame.isEmbedded()) {
			if (!VueFrame.restoreFramePositionOf(frame)){
				frame.pack();
			}
			frame.setVisible(true);
            frame.getActiveBean().showFile (true);
		} else {
			frame.setVisible(false);
			frame.dispose();
			frame.getOwnerFrame().requestFocus();
		}
	}
}
