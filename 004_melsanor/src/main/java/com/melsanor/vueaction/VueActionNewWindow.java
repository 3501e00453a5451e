package com.melsanor.vueaction;

import com.melsanor.job.Job;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueframe.VueFrame;

/**
 * This is the action to open a new VUE window.
 */
public class VueActionNewWindow extends VueAction {

    /**
     * Constructor
     */
    public VueActionNewWindow() {
        super("NEW_WINDOW", "VueFrame");
    }

    /**
     * Open the new VUE window and create a VueFrame
     */
    @Override
    public void perform() {
        // The job runs later on the job group, so the performer and frame are read into finals
        // here for the anonymous class to use.
        final VueBean perf = getPerformer();
        final VueFrame fr = getFrame();
        perf.setState("CLIENT_IDLE", null);
        perf.getRootJobGroup().add(new Job("Open new window") {
            @Override
            public void doWork() {
                try {
                    new VueFrame(fr, null);
                } catch (Exception e) {
                    Messages.error("Exception creating new frame ", e);
                    return;
                } finally {
                    perf.setState("CLIENT_IDLE", null);
                }
            }
        });
    }
}
