package com.melsanor.vueaction;

import com.melsanor.core.DocID;
import com.melsanor.job.Job;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueframe.VueFrame;

/**
 * Command action for creating a new window.
 */
public class VueActionNewWindow extends VueActionMultiMenu {
    /**
     * Constructor, provides all the default values.
     */
    public VueActionNewWindow() {
	super("NEW_WINDOW");
    }

    /**
     * Create a new frame from a background job, without a document.
     */
    public void choiceAction(int choice) {
        final VueBean performer = getPerformer();
        final VueFrame frame = getFrame();

        performer.setState("CLIENT_IDLE", null);

        // The frame is built inside a job on the root job group, so choiceAction returns before the new
        // window exists.
        performer.getRootJobGroup().add(new Job("Open new window") {
            public void doWork() {
                // open the new frame
                try {
                    new VueFrame(frame, (DocID)null);
                } catch (Exception e) {
                    Messages.error("Exception creating new frame ", e);
                } finally {
                    // The state is reset to CLIENT_IDLE whether or not the frame constructor
                    // threw.
                    performer.setState("CLIENT_IDLE", null);
		}
            }
        });
    }
}
