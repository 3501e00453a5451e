package com.melsanor.job;

/**
 * A safe thread group extension
 */
public class SafeThreadGroup extends ThreadGroup {

    /**
     * Constructor
     * @param groupName Thread group name
     */
    public SafeThreadGroup(String groupName) {
        // Parent is the creating thread's group.
        super(groupName);
    }

    /**
     * Constructor
     * @param parent Parent group
     * @param groupName Thread group name
     */
    public SafeThreadGroup(ThreadGroup parent, String groupName) {
        super(parent, groupName);
    }

    /**
     * Overriden to silently ignore uncaught exceptions
     * @param t Thread that had an exception
     * @param e Exception
     */
    public void uncaughtException(Thread t, Throwable e) {
    }

    /**
     * Stops all the threads in the group
     */
    public void kill() {
        this.killGroup(this, true);
    }

    /**
     * Stops all the threads in the group
     * @param forceStop True if the threads should be forcefully stopped
     */
    public void kill(boolean forceStop) {
        this.killGroup(this, forceStop);
    }

    /**
     * Stops all the threads in the group with forceStop == true
     * @param tg Thread group to kill
     */
    private static void killGroup(ThreadGroup tg) {
        killGroup(tg, true);
    }

    /**
     * Stops all the threads in the group
     * @param tg Thread group to kill
     * @param forceStop True if the threads should be forcefully stopped
     */
    private static void killGroup(ThreadGroup tg, boolean forceStop) {
        if (tg == null) return;

        // Daemon mode lets the group be destroyed once it is empty.
        tg.setDaemon(true);
        // activeGroupCount is an estimate; the loops skip null slots, and groups or threads
        // created after counting are missed.
        int count = tg.activeGroupCount();
        if (count > 0) {
            ThreadGroup groups[] = new ThreadGroup[count];
            tg.enumerate(groups);
            for (int i = 0; i < groups.length; i++) {
                // Subgroups are killed depth-first, before this group's own threads.
                if (groups[i] != null) killGroup(groups[i], forceStop);
            }
        }
        count = tg.activeCount();
        Thread threads[] = new Thread[count];
        tg.enumerate(threads);

        for (int i = 0; i < threads.length; i++) {
            if (threads[i] != null) {
                // Stop is requested cooperatively first; with forceStop the thread is stopped
                // afterwards anyway.
                if (threads[i] instanceof SafelyStopableThread) {
                    ((SafelyStopableThread)threads[i]).safelyStop();
                } else {
                    threads[i].interrupt();
                }
            }
        }

        if (forceStop) {
            for (int i = 0; i < threads.length; i++) {
                // Thread.stop throws ThreadDeath in the target thread; ThreadPool.run catches it.
                if (threads[i] != null) threads[i].stop();
            }
            tg.stop();
        }
    }

}
