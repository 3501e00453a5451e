package com.melsanor.job;

import com.melsanor.util.Util;

import java.awt.Component;

/**
 * A group of jobs that can be executed by using the same thread pool.
 */
public class JobGroup {

    private ThreadPool pool;

    /**
     * Create a group.
     * @param parent the parent group
     * @param poolName the name of the group
     */
    public JobGroup(JobGroup parent, String poolName) {
        // Defaults to 5 threads at start and at most 10.
        this(parent, poolName, 5, 10);
    }

    /**
     * Create a group.
     * @param parent the parent group
     * @param poolName the name of the group
     * @param initialThreads the initial number of threads to be created
     * @param maxThreads the maximum number of threads for the group
     */
    public JobGroup(JobGroup parent, String poolName, int initialThreads, int maxThreads) {
        // Without a parent, the thread group is chosen by the group constructor below, which uses
        // the root system group.
        this(parent != null ? parent.getThreadGroup() : null, poolName, initialThreads, maxThreads);
    }
    /**
     * Create a group.
     * @param group the thread group for the threads in this group
     * @param poolName the name of the group
     * @param initialThreads the initial number of threads to be 
     *     created when the job group is created
     * @param maxThreads the maximum number of threads for the group
     */
    public JobGroup(ThreadGroup group, String poolName, int initialThreads, int maxThreads) {
        if (group == null) group = findRootThreadGroup();
        // Each job group gets its own child thread group, so kill() on it stops only this group's
        // threads.
        group = new SafeThreadGroup(group, poolName);
        // Non-daemon, so the thread group is not destroyed automatically when its last thread
        // ends.
        group.setDaemon(false);
        pool = new ThreadPool((SafeThreadGroup)group, initialThreads, maxThreads);
    }

    /**
     * Add a job to the group. The job may be executed by any thread in this 
     * thread pool.
     * @param job the job to be added to the group
     */
    public void add(Job job) {
        pool.addJob(job);
    }

    /**
     * Add a job to the group. It is recommended to use the method add(String,Runnable)
     * to specify the name of the job. The job may be executed by any thread 
     * in this thread pool.
     * @param job the job to be added to the group
     */
    public void add(Runnable job) {
        pool.addJob(job);
    }

    /**
     * Add a job to the group. The job may be executed by any thread in this 
     * thread pool.
     * @param name the name of the job
     * @param job the job to be added to the group
     */
    public void add(String name, Runnable job) {
        pool.addJob(name, job);
    }

    /**
     * @return the current thread pool for this group. 
     */
    public ThreadPool getThreadPool() {
        return pool;
    }

    /**
     * @return the current thread group for this group. 
     */
    public SafeThreadGroup getThreadGroup() {
        return pool.getThreadGroup();
    }

    /**
     * Stop all threads as soon as they are done with their current jobs
     * and interrupt their current jobs. 
     * Remove all pending jobs from the queue.
     */
    public void kill() {
        kill(true);
    }

    /**
     * Stop all threads as soon as they are done with their current jobs
     * and optionally immediatly interrupt their current jobs. 
     * Remove all pending jobs from the queue.
     * Note that some thread may not respond to the interrupt signal, 
     * for example if it is in the busy state after waiting for a lock, 
     * or it may ignore the interrupt signal. 
     * @param interrupt whether all current tasks of the threads should be interrupted
     */
    public void kill(boolean interrupt) {
        pool.kill(interrupt);
    }

    /**
     * @return the topmost ancestor of the current thread's thread group.
     */
    private ThreadGroup findRootThreadGroup() {
        ThreadGroup result = null;
        ThreadGroup group = Thread.currentThread().getThreadGroup();
        // Walks up the parents until none is left; the last non-null group is the root.
        while (group != null) {
            result = group;
            group = group.getParent();
        }
        return result;
    }

    /**
     * @return the root job group, created if it does not exist yet.
     */
    public static JobGroup getRootJobGroup(Component component) {
        return getRootJobGroup(component, true);
    }

    /**
     * @return the root job group, or null if it does not exist and autoCreate is false.
     */
    public static JobGroup getRootJobGroup(Component component, boolean autoCreate) {
        // Stored per component under a fixed key, so all callers sharing that component get the
        // same root group.
        JobGroup jobGroup = (JobGroup)Util.getStaticProperty(component, "RootJobGroup");

        // The check and create are not synchronized, so two threads racing here can each create a
        // group and only the last one stays stored.
        if (jobGroup == null && autoCreate) {
            ThreadGroup group = Thread.currentThread().getThreadGroup();
            // The root group hangs under the caller's thread group rather than the system root,
            // and allows up to 20 threads.
            jobGroup = new JobGroup(group, "Root", 5, 20);
            Util.putStaticProperty(component, "RootJobGroup", jobGroup);
        }
        return jobGroup;
    }

    /**
     * Kill the root job group and remove it from the repository.
     */
    public static void killRootJobGroup(Component component) {
        // Uses autoCreate false so that killing never creates a group just to kill it.
        JobGroup jobGroup = getRootJobGroup(component, false);
        if (jobGroup != null) {
            jobGroup.kill();
        }
        // The entry is removed even when no group was found, so the next getRootJobGroup() call
        // starts a new one.
        Util.removeStaticProperty(component, "RootJobGroup");
    }
}
