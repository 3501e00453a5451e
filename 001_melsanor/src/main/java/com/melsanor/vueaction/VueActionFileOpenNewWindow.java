/*
 * Reuses the open dialog, labels the choice for a new window and hands the chosen document to a
 * NewWindowJob.
 */
package com.melsanor.vueaction;

import com.melsanor.core.DocID;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueframe.VueFrame;

public class VueActionFileOpenNewWindow extends VueActionFileOpen {

	private static final String[] newWindowLabelKeys = {"FILE_OPEN_URL_NEW_WINDOW"};
	
    public VueActionFileOpenNewWindow() {
        super(newWindowLabelKeys, null);
    }

    protected void showFile(DocID id) {
        VueBean vueBean = getPerformer();
        // The performer is put into the opening state before the job is queued on its root job
        // group.
        vueBean.setState("STATE_OPENING", "CLIENT_IDLE");
        VueFrame frame = getFrame();
        NewWindowJob job = new NewWindowJob(this, "Open file in new window", frame, id, vueBean);
        vueBean.getRootJobGroup().add(job);
    }

}
