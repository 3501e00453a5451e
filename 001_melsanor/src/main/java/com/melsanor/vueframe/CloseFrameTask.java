/*
 * Runnable that closes a frame: it kills the frame's root job group, then destroys its views and
 * disposes it, passing true.
 */
package com.melsanor.vueframe;

import com.melsanor.job.JobGroup;

/*package*/ class CloseFrameTask implements Runnable {

    private final VueFrame frame;

/**
 * Constructor.
 */

    /*package*/ CloseFrameTask(VueFrame vueframe) {
        frame = vueframe;
    }

	public void run() {
		    JobGroup.killRootJobGroup(frame);
		    VueFrame.destroyViewsOf(frame);
		    VueFrame.disposeFrameOf(frame, true);
	}

}
