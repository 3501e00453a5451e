package com.melsanor.util;

import java.util.Enumeration;
import java.util.Vector;

import netscape.security.PrivilegeManager;

public class ThreadPool implements Runnable, PriorityChangeListener{

    private int minThreads, maxThreads;
    private SyncInteger activeThreads;
    private Vector queue;
    private Vector threads;
    private SafeThreadGroup threadGroup;
    private int threadCounter;
    
    public ThreadPool(SafeThreadGroup tg)
    {
        this(tg, 5, 5);
    }

    /**
     * Create a ThreadPool, setting default size of the pool and adding some threads
     */
    public ThreadPool(SafeThreadGroup tg, int theMinThreads, int theMaxThreads)
    {
        if (tg == null) {
            throw new InstantiationError("Thread group is null");
        }
        Messages.debugMsg(55, 
                          "Thread group: " + tg.getClass());
        this.threadGroup = tg;
        // At least one thread is always kept, and maxThreads is never below minThreads; for
        // arguments 0 and 0 the pool gets 1 and 1.
        this.minThreads = Math.max(theMinThreads, 1);
        this.maxThreads = Math.max(theMaxThreads, this.minThreads);
        this.threadCounter = 0;
        this.queue = new Vector();
        this.threads = new Vector(this.minThreads);
        this.activeThreads = new SyncInteger(0);

        Messages.debugMsg(55, "Starting " + this.minThreads 
                          + " threads");
        
        for (int i = 0; i < this.minThreads; i++) {
            createThread();
        }
    }

    private void createThread()
    {
        // this is to overcome thread group limitation in Netscape
        if (JavaVendor.isNetscape()) {
            try {
                PrivilegeManager.enablePrivilege("UniversalThreadGroupAccess");
            }
            catch (Exception e) {}
        }
        // threadCounter only grows, so replacement threads get new, unique names such as "G W-5".
        String tname = this.threadGroup.getName() + " W-" + 
            (this.threadCounter++);
        
        Thread t = new SafelyStopableThread(this.threadGroup, this, tname);
        this.threads.addElement(t);
        t.start();
    }
    
    /**
     * Drops dead threads, refills up to minThreads, and adds one extra thread when every live
     * thread is busy, up to maxThreads.
     */
    private void adjustThreads()
    {
        synchronized(this.threads) {
            for (int i = this.threads.size()-1; i >= 0; i--) {
                if (!((Thread) this.threads.elementAt(i)).isAlive()) { 
                    Messages.debugMsg(55, "Removing thread: " + i);
                    this.threads.removeElementAt(i);
                }
            }
        
            int n = this.threads.size();
            if (n < this.minThreads) {
                Messages.debugMsg(55, "Creating "+(this.minThreads-n)+" new threads");
                for (int i = n; i < this.minThreads; i++) {
                    createThread();
                }
            }

            n = this.threads.size();
            // Only equality triggers growth, so at most one thread is added for each push.
            if (this.activeThreads.getValue() == n) {
                if (n < this.maxThreads) {
                    Messages.debugMsg(55, "Creating an extra thread");
                    createThread();
                }
                else {
                    if (Messages.getDebugLevel() >= 55) {
                        StringBuffer b = new StringBuffer("Max number of threads in thread pool is reached. Live threads:\n");
                        Enumeration e = this.threads.elements();
                        while (e.hasMoreElements()) {
                            Thread thr = (Thread) e.nextElement();
                            b.append("  "+thr.getName()+"\n");
                        }
                        Messages.debugMsg(55, b.toString());
                    }
                }
            }
        }
    }

    public SafeThreadGroup getThreadGroup()
    {
        return this.threadGroup;
    }

    /**
     * Clear a thread queue
     */
    public void clearQueue()
    {
        synchronized (this.queue) {
            this.queue.removeAllElements();
        }
    }

    /**
     * @return the number of threads in the thread pool
     */
    public int getThreadsCount()
    {
        synchronized (this.threads) {
            return this.threads.size();
        }
    }

    /**
     * Returns number of threads that are actually executing jobs
     */
    public int getActiveThreadsCount()
    {
        return this.activeThreads.getValue();
    }
    
    /**
     * This method is required to be implemented by PriorityChangeListener
     * interface. It is called when a Job's priority has been changed and
     * reorders the queue to associate the Job with its new priority.
     * 
     * @param j
     *            the Job whose priority has changed.
     */
    public void priorityChanged(Job j)
    {
        synchronized (this.queue) {
            if (this.queue.removeElement(j)) {
                // Reinserted only if the job was still waiting; a job already taken by a worker is
                // not queued again.
                enqueue(j);
            }
        }
    }
    
    /**
     * Posting a job to be executed by the thread pool
     * 
     * @param job
     *            the new Job object to be posted to the queue for execution.
     */
    public void push(Job job)
    {
        synchronized (this.queue) {
            // Threads are adjusted before queuing so that a worker exists to take the job.
            adjustThreads();

            enqueue(job);
            job.setPriorityChangeListener(this);
            // notify wakes one waiting worker, which is enough for a single new job.
            this.queue.notify();
            Messages.debugMsg(55,
                    "Job " + job + " is pushed into the queue");
        }
    }
    
    /**
     * queue the given job in proper order for execution
     * 
     * @param job
     *            the Job to be queued.
     */
    private void enqueue(Job job)
    {
        // Keeps the queue sorted by descending priority; a job goes after every job of equal or
        // higher priority, so equal priorities run first in, first out.
        for (int i = this.queue.size() - 1; i >= 0; --i) {
            Job j = (Job) this.queue.elementAt(i);
            if (j.getPriority() >= job.getPriority()) {
                this.queue.insertElementAt(job, i + 1);
                return;
            }
        }
        this.queue.insertElementAt(job, 0);
    }
    
    /**
     * Posting a job to be executed by the thread pool
     */
    public void push(Runnable runnable)
    {
        push(new RunnableJob(runnable));
    }

    /**
     * Posting a job to be executed by the thread pool
     */
    public void push(String name, Runnable runnable)
    {
        push(new RunnableJob(name, runnable));
    }

    /**
     * Destroy all threads in pool, forcibly stopping them after the stop request.
     */
    public void destroy()
    {
        destroy(true);
    }
    
    /**
     * Destroy all threads in pool. Every thread is asked to stop safely
     * (or interrupted); if safely==true the threads are then also
     * forcibly stopped.
     * 
     * @param safely if true, threads are forcibly stopped after the stop request
     */
    public void destroy(boolean safely)
    {
        synchronized (this.threads) {
            // Zeroing the limits under the threads lock stops adjustThreads from creating
            // replacements while the group is being killed.
            this.maxThreads = 0;
            this.minThreads = 0;
        }
        clearQueue();
        this.threadGroup.kill(safely);
    }


    /**
     * Implements Runnable interface. It is the worker thread routine.
     */
    public void run()
    {
        SafelyStopableThread thr = (SafelyStopableThread) Thread.currentThread();
        String originalThreadName = thr.getName();

        if (JavaVendor.isNetscape()) {
            try {
                PrivilegeManager.enablePrivilege("UniversalThreadAccess");
            }
            catch (Exception e) {}
        }
        try {
            while (true) {
                Job job = null;
                synchronized (this.queue) {
                    // Waits only while the queue is empty; a wakeup without a job falls through to
                    // the empty-queue path below.
                    if (this.queue.size() == 0) {
                        try {
                            this.queue.wait();
                        } catch (InterruptedException ie) {
                            // interrupted while waiting; exit if a stop was requested
                            if (thr.isStoped()) {
                                break;
                            }
                        }
                    }
                
                    if (this.queue.size() > 0) {
                        job = (Job) this.queue.firstElement();
                        this.queue.removeElementAt(0);
                        Messages.debugMsg(55, "Got job: " + job);
                    }
                    else {
                        Messages.debugMsg(55, "Queue size is 0");
                    }
                    
                    // A job that refuses this thread through assignThread is dropped rather than
                    // requeued.
                    if ((job != null) && job.assignThread(thr)) {
                        this.activeThreads.inc();
                    }
                    else {
                        job = null;
                    }
                }
                
                if (job != null) {
                    try {
                        thr.setName(job.getName()+"["+originalThreadName+"]");
                        job.doWork();
                    }
                    catch (Exception e) {
                        Messages.debugMsg(55,
                                          "Unexpected exception when executing job: " + job,
                                          e);
                        job.setException(e);
                    }
                    finally {
                        // done and the active count decrement run even when doWork throws, so the
                        // count stays balanced.
                        job.done();
                        this.activeThreads.dec();
                        thr.setName(originalThreadName);
                    }
                }

                if (thr.isStoped()) {
                    break;
                }
                else {
                    // A stray interrupt from a job is cleared so it cannot break the next wait,
                    // unless a stop was requested.
                    if (Thread.interrupted()) {
                        Messages.debugMsg(55,
                                          "Cleared interrupted state of the thread");
                    }
                }
            }
        } finally {
            // The exiting thread removes itself so adjustThreads can replace it if the pool is
            // still running.
            synchronized(this.threads) {
                this.threads.removeElement(thr);
            }
            Messages.debugMsg(55,
                              "Thread " + thr.getName() + " has been stoped");
        }
    }
}
