package com.melsanor.vuebean;

import com.melsanor.job.JobGroup;

import java.awt.Component;

/**
 * Test support: a VueBean with a session on the stand-in document server (direct://folder), as the
 * frame and the thumbnail applet open one.
 */
public final class ServedBean {

    private ServedBean() {
    }

    /** Opens the session; the bean's jobs run in the owner's root job group. */
    public static void connect(VueBean bean, Component owner, String folder) throws Exception {
        bean.setRootJobGroup(JobGroup.getRootJobGroup(owner));
        bean.getServerControl().setHost("direct://" + folder);
        bean.getServerControl().connect();
        bean.getServerControl().setUser("guest");
        bean.getServerControl().sessionOpen();
    }

    /** Closes the bean's file and its session. */
    public static void close(VueBean bean) throws Exception {
        if (bean != null) {
            bean.closeFile();
            bean.getServerControl().sessionClose();
        }
    }
}
