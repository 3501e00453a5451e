package com.melsanor.util;

import netscape.security.PrivilegeManager;

/**
 * Implements a group of jobs using ThreadPool class. Allows to kill all the jobs which belong to
 * this group. Creates its own thread group below the given or a durable parent thread group.
 */
public class JobGroup {

    /**
     * Storage for queued jobs and group execution engine
     */
    private ThreadPool threadPool;

    /**
     * Constructor: initialize the class with specified parent and group names
     */
    public JobGroup(JobGroup inParent, String inGroupName) {
        // Defaults are 5 threads and 10 native threads.
        this(inParent, inGroupName, 5, 10);
    }

    /**
     * Constructor: initialize the class with specified group <code>ThreadGroup</code> object,
     * thread group name and threads number.
     */
    public JobGroup(JobGroup inParent, String inGroupName, int inMaxThreads, int inMaxNative) {
        // A null parent job group falls back to the durable thread group in the next constructor.
        this(inParent != null ? inParent.getThreadGroup() : null, inGroupName, inMaxThreads,
                inMaxNative);
    }

    /**
     * Constructor: initialize the class with specified group <code>ThreadGroup</code> object,
     * thread group name and threads number.
     */
    public JobGroup(ThreadGroup inParent, String inGroupName, int inMaxThreads, int inMaxNative) {
        ThreadGroup group = inParent;

        if (group == null) {
            // Without a parent, the group hangs off the durable thread group, so it is not tied to
            // the caller's group.
            group = Util.getDurableThreadGroup();
		}

        if (JavaVendor.isNetscape()) {
            try {
                // A failure to get thread group access on Netscape is ignored, and the group is
                // still created.
                PrivilegeManager.enablePrivilege("UniversalThreadGroupAccess");
            } catch (Exception ex) {
				// Assume this is ok.
			}
		}

        SafeThreadGroup grp = new SafeThreadGroup(group, inGroupName);
        // Non-daemon, so the group is not destroyed automatically when its last thread ends.
        grp.setDaemon(false);
        threadPool = new ThreadPool(grp, inMaxThreads, inMaxNative);
    }

    /**
     * Adds a new job within current group.
     */
    public void add(Job inQueuedJob) {
        threadPool.push(inQueuedJob);
    }

    /**
     * Adds a new job within current group.
     */
    public void add(Runnable inRunnable) {
        threadPool.push(inRunnable);
    }

    /**
     * @param inName may be used for removing jobs.
     */
    public void add(String inName, Runnable inRunnable) {
        threadPool.push(inName, inRunnable);
    }

    /**
     * Returns thread pool implementation. Use with careness.
     */
    public ThreadPool getThreadPool() {
        return threadPool;
    }

    /**
     * Returns SafeThreadGroup object for the group.
     */
    public SafeThreadGroup getThreadGroup() {
        return threadPool.getThreadGroup();
    }

    /**
     * Kills all the jobs which belong to this groups, waiting for them.
     */
    public void kill() {
        kill(true);
    }

    /**
     * Kills all the jobs which belong to this groups
     * 
     * @param inWait boolean value to wait or not for the jobs. It may cause a deadlock if there
     *            are active jobs which wait for the GUI. Anyway, all the jobs have to check if they
     *            are canceled during their long work and they will be killed as soon as they are
     *            able to do it.
     */
    public void kill(boolean inWait) {
        // Waiting can deadlock when a job is blocked on the GUI thread that called kill.
        threadPool.destroy(inWait);
    }
}
