package com.melsanor.job;

import com.melsanor.util.Util;

import java.awt.Component;

/**
 * Thin encapsulation of a thread pool that handles group of jobs.
 * JobGroup basically contains a thread group which is used to
 * manage system resources and to kill all jobs at once.
 */
public class JobGroup {

    /** Thread pool */
    private ThreadPool threadPool;

    /**
     * Constructor with default thread pool parameters
     * @param parent Parent group (can be null)
     * @param groupName JobGroup name
     */
    public JobGroup(JobGroup parent, String groupName) {
        // Defaults to 5 to 10 worker threads.
        this(parent, groupName, 5, 10);
    }

    /**
     * Constructor
     * @param parent Parent group (can be null)
     * @param groupName JobGroup name
     * @param minThreads Number of threads in the thread pool (to be started
     * at creation time - this is the pool can minimally contain)
     * @param maxThreads Number of threads that the thread pool can possibly
     * contain
     */
    public JobGroup(JobGroup parent, String groupName, int minThreads,
	int maxThreads) {

	// A null parent group is handled by the ThreadGroup constructor, which walks to the root.
	this((parent != null? parent.getThreadGroup(): null),
		groupName,
		minThreads,
		maxThreads);
    }

    /**
     * Most general constructor
     * @param parent Parent thread group
     * @param groupName JobGroup name
     * @param minThreads Number of threads in the thread pool (to be started
     * at creation time - this is the pool can minimally contain)
     * @param maxThreads Number of threads that the thread pool can possibly
     * contain
     */
    public JobGroup(ThreadGroup parent, String groupName, int minThreads,
	int maxThreads) {

        // Without a parent the group hangs off the topmost thread group, not the caller's group.
        if (parent == null) parent = this.findRootThreadGroup();

        SafeThreadGroup tg = new SafeThreadGroup(parent, groupName);
        // Non-daemon, so the group is not destroyed automatically when its last thread ends.
        tg.setDaemon(false);
        // The pool starts minThreads threads immediately.
        threadPool = new ThreadPool(tg, minThreads, maxThreads);
    }

    /**
     * Adds a job to the group
     * @param job Job to be executed in the thread pool
     */
    public void add(Job job) {
        threadPool.addJob(job);
    }

    /**
     * Adds a simple runnable job to the group
     * @param job Runnable job to be executed in the thread pool
     */
    public void add(Runnable job) {
        threadPool.addJob(job);
    }

    /**
     * Adds a simple runnable job to the group
     * @param name Job name
     * @param job Runnable job to be executed in the thread pool
     */
    public void add(String name, Runnable job) {
        threadPool.addJob(name, job);
    }

    /**
     * Gets thread pool managed by this group
     * @return Thread pool
     */
    public ThreadPool getThreadPool() {
        return this.threadPool;
    }

    /**
     * Gets thread group managed by this group
     * @return Thread group
     */
    public SafeThreadGroup getThreadGroup() {
        return threadPool.getThreadGroup();
    }

    /**
     * Stops all the threads in the group
     */
    public void kill() {
        this.kill(true);
    }

    /**
     * Stops all the threads in the group
     * @param forceStop True if the threads should be forcefully stopped
     * (see  {@link SafeThreadGroup#kill(boolean)})
     */
    public void kill(boolean forceStop) {
        threadPool.kill(forceStop);
    }

    /**
     * Finds the root thread group
     * @return Group that has no parent (it is at the very top of the thread
     * group hierarchy)
     */
    private ThreadGroup findRootThreadGroup() {
        // Walk up to the topmost thread group
        ThreadGroup sysGroup = null;
        // getParent() returns null only at the top, so sysGroup ends as the root group.
        ThreadGroup group = Thread.currentThread().getThreadGroup();
        while (group != null) {
            sysGroup = group;
            group = group.getParent();
        }

        return sysGroup;
    }


    /**
     * Gets the root thread group stored in the client property
     * of the component (creates it if it is not set)
     * @param comp Component that owns RootJobGroup property
     * @return Root thread group
     */
    public static JobGroup getRootJobGroup(Component comp) {
        return getRootJobGroup(comp, true);
    }

    /**
     * Gets the root thread group stored in the client property
     * of the component
     * @param comp Component that owns RootJobGroup property
     * @param create True if it needs to be created if not set
     * @return Root thread group (if create is set to false, the group
     * can return null)
     */
    public static JobGroup getRootJobGroup(Component comp, boolean create) {
        // One group per key, as resolved by Util for this component; later calls return the same
        // instance.
        JobGroup rootJobGroup =
            (JobGroup)Util.getStaticProperty(comp, "RootJobGroup");
        // The check and the store are not atomic, so two concurrent first calls may each create a
        // pool.
        if (rootJobGroup == null && create) {
            ThreadGroup rootThreadGroup = Thread.currentThread().getThreadGroup();
            // Unlike the parent-less constructors, the root group is placed under the caller's
            // thread group, with 5 to 20 threads.
            rootJobGroup = new JobGroup(rootThreadGroup, "Root", 5, 20);
            Util.putStaticProperty(comp, "RootJobGroup", rootJobGroup);
        }
        return rootJobGroup;
    }

    /**
     * Kills the root thread group stored in the client property
     * of the component.
     *
     * @param comp Component that owns RootJobGroup property
     */
    public static void killRootJobGroup(Component comp) {
        // Passing false here avoids creating a pool just to kill it.
        JobGroup group = getRootJobGroup(comp, false);
        if (group != null) group.kill();
        // The property is removed even when no group was found.
        Util.removeStaticProperty(comp, "RootJobGroup");
    }

}
