package com.melsanor.util;

import netscape.security.PrivilegeManager;

public class SafeThreadGroup extends ThreadGroup{

    public SafeThreadGroup(String name)
    {
        super(name);
    }

    public SafeThreadGroup(ThreadGroup parent, String name)
    {
        super(parent, name);
    }

    /**
     * Left empty, so a thread in this group that dies with an uncaught exception, including one
     * ended by stop, prints nothing.
     */
    public void uncaughtException(Thread t, Throwable e)
    {
    }

    public void kill()
    {
        killThreadTree(this, true);
    }

    public void kill(boolean forceStop)
    {
        killThreadTree(this, forceStop);
    }


    private static void killThreads(ThreadGroup tg)
    {
        killThreadTree(tg, true);
    }

    /**
     * Recurses depth-first through subgroups before stopping the group's own threads; forceStop is
     * passed down unchanged.
     */
    private static void killThreadTree(ThreadGroup tg, boolean forceStop)
    {
        if (tg == null) {
            return;
        }

        // this is to overcome thread access limitation in Netscape
        if (JavaVendor.isNetscape()) {
            try {
                PrivilegeManager.enablePrivilege("UniversalThreadGroupAccess");
                PrivilegeManager.enablePrivilege("UniversalThreadAccess");
            }
            catch (Exception e) {
                Messages.error("Thread permission failed", e);
            }
        }
        
        // Marking the group daemon lets it destroy itself once its last thread ends.
        tg.setDaemon(true);  // the group is destroyed once its last thread stops
        int nSubThreads = tg.activeGroupCount();
        if (nSubThreads > 0) {
             // activeGroupCount is an estimate, so the array may hold fewer groups than its
             // length; null slots are skipped below.
             ThreadGroup subgroup[] = new ThreadGroup[nSubThreads];
             tg.enumerate(subgroup);
             for (int i = 0; i < nSubThreads; i++) {
                 if (subgroup[i] != null)
                     killThreadTree(subgroup[i], forceStop);
             }
        }

        // NOTE: at this point ThreadGroup may be considered
        // as empty, but it is still possible that new threads
        // can be added there
        Thread threads[] = new Thread[tg.activeCount()];
        // Threads started after the count is taken are not seen here and survive unless forceStop
        // later reaches them through tg.stop.
        tg.enumerate(threads);
        for (int i = 0; i < threads.length; i++) {
            if (threads[i] != null) {
                // A SafelyStopableThread gets its stop flag set, so the pool's worker loop exits
                // instead of merely clearing the interrupt.
                if (threads[i] instanceof SafelyStopableThread) {
                    ((SafelyStopableThread) threads[i]).safelyStop();
                }
                else {
                    // first of all interrupt the thread (this may not cause any effect)
                    threads[i].interrupt();
                }
            }
        }
        // Only after every thread has been asked to stop are they stopped outright; tg.stop also
        // reaches threads added after enumeration.
        if (forceStop) {
            for (int i = 0; i < threads.length; i++) {
                if (threads[i] != null) {
                    threads[i].stop();
                }
            }
            tg.stop();
        }
    }

   
}
