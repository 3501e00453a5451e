/*
 * Runnable that destroys the frame's views and then disposes the frame, passing false, without
 * touching its job group.
 */
package com.melsanor.vueframe;

/*package*/ class DestroyFrameTask implements Runnable {

    private final VueFrame frame;

/**
 * Constructor.
 */	

    /*package*/ DestroyFrameTask(VueFrame vueframe) {
		frame = vueframe;
	}

	public void run() {
		    VueFrame.destroyViewsOf(frame);
		    VueFrame.disposeFrameOf(frame, false);
	}

}
