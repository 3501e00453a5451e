/*
 * Background job that builds a child VueFrame for a DocID under an existing frame.
 */
package com.melsanor.vueframe;

import com.melsanor.core.DocID;
import com.melsanor.job.Job;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.VueBean;

class NewFrameJob extends Job {
    private final DocID docId;

    private final VueBean bean;

    private final VueFrame frame;

    NewFrameJob(VueFrame frame, String name, DocID docId, VueBean bean) {
        super(name);
        this.frame = frame;
        this.docId = docId;
        this.bean = bean;
    }

    /**
     * {@inheritDoc}
     */
    public void doWork() {
        try {
            VueFrame newFrame = null;

            newFrame = new VueFrame(frame, docId);
        } catch (Exception e) {
            Messages.error("Exception creating new frame ", e);
        } finally {
            // Placed in finally so the bean's state is set whether the frame was built or the
            // constructor threw; such exceptions are logged, not rethrown.
            bean.setState("CLIENT_IDLE", "STATE_OPENING");
        }
    }

}
