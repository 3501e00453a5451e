package com.melsanor.job;

import com.melsanor.util.IntHolder;
import com.melsanor.util.Messages;

import java.util.Enumeration;
import java.util.Vector;

/**
 * A generic thread pool. Jobs are queued at a pool, and threads 
 * that run within the pool perform those jobs, 
 * highest priority job first.
 */
class ThreadPool implements PriorityChangeListener, Runnable {
    private int minThreads;
    private int maxThreads;
    private IntHolder busy;
    private Vector queue;
    private Vector threads;
    private SafeThreadGroup group;
    private int threadIndex;

    /**
     * Create a thread pool with the given thread group.
     */
    public ThreadPool(SafeThreadGroup group) {
        this(group, 5, 5);
    }

    /**
     * Create a thread pool with the given thread group and specific initial and maximum 
     * number of threads.
     */
    public ThreadPool(SafeThreadGroup group, int initialThreads, int maxThreads) {
        if (group == null) {
            // An Error rather than an exception, so callers catching Exception do not catch it.
            throw new InstantiationError("Thread group is null");
        }
        this.group = group;
        // At least one thread always exists, and the maximum is never below the minimum. For
        // example (0, 0) becomes min 1, max 1.
        this.minThreads = Math.max(initialThreads, 1);
        this.maxThreads = Math.max(maxThreads, this.minThreads);
        this.threadIndex = 0;
        queue = new Vector();
        threads = new Vector(this.minThreads);
        busy = new IntHolder(0);
        Messages.debugMsg(55, "Starting " + this.minThreads + " threads in group " + group.getName());
        for (int i = 0; i < this.minThreads; i++) {
            createThread();
        }
    }

    /**
     * Create a new thread and add it to the thread pool.
     */
    private void createThread() {
        // The counter only grows, so names stay unique even after dead threads are replaced.
        String name = group.getName() + " W-" + (threadIndex++);
        // The pool itself is the Runnable; every worker runs run() below and shares the one queue.
        Thread thread = new SafelyStopableThread(group, this, name);
        threads.addElement(thread);
        thread.start();
    }
    /**
     * Remove any dead threads and create new ones in their place.
     * Make sure that there are enough threads to satisfy the jobs in the queue.
     */
    private void adjustThreads() {
        synchronized(threads) {
            //remove dead threads
            for (int i = threads.size() - 1; i >= 0; i--) {
                if (!((Thread)threads.elementAt(i)).isAlive()) {
                    // The index logged is the slot position, not the index in the thread's name.
                    Messages.debugMsg(55, "Removing thread: " + i);
                    threads.removeElementAt(i);
                }
            }
            // make sure that there are at least the minimum number of threads
            int threadNumber = threads.size();
            if (threadNumber < minThreads) {
                Messages.debugMsg(55, "Creating " + (minThreads - threadNumber) + " new threads");
                // Replacements for dead threads are created at once, before the check for extra
                // threads below.
                for (int i = threadNumber; i < minThreads; i++) {
                    createThread();
                }
            }
            threadNumber = threads.size(); //threads could have been created
            // Counts busy threads plus waiting jobs, including the job about to be added, against
            // the live threads. For example with 5 threads, 3 busy and 2 queued, 5 >= 5 adds a
            // sixth thread if max allows. At most one extra thread is added per call.
            if (busy.getValue() + queue.size() >= threadNumber) {
                if (threadNumber < maxThreads) { //create a new one if room
                    Messages.debugMsg(55, "Creating an extra thread in group " + group.getName());
                    createThread();
                } else if (Messages.getDebugLevel() >= 55) {
                    StringBuffer buffer = new StringBuffer("Max number of threads in thread pool is reached. Live threads:\n");
                    Enumeration enumeration = threads.elements();
                    while (enumeration.hasMoreElements()) {
                        Thread thread = (Thread)enumeration.nextElement();
                        buffer.append("  " + thread.getName() + "\n");
                    }
                    Messages.debugMsg(55, buffer.toString());
                }
            }
        }
    }

    /**
     * Get the thread group for this thread pool
     */
    public SafeThreadGroup getThreadGroup() {
        return group;
    }

    /**
     * Clear the queue.
     */
    public void clearQueue() {
        synchronized(queue) {
            queue.removeAllElements();
        }
    }

    /**
     * @return number of threads within the pool. 
     */
    public int getThreadCount() {
        int count;
        synchronized(threads) {
            count = threads.size();
        }
        return count;
    }

    /**
     * @return The number of threads in the pool that are doing some job.
     */
    public int getBusyCount() {
        return busy.getValue();
    }

    /**
     * Called when the job's priority has changed. The job is reinserted into the queue in a correct order.
     */
    public void priorityChanged(Job job) {
        synchronized(queue) {
            // Only jobs still waiting are re-sorted; a job already taken by a worker is not put
            // back.
            if (queue.removeElement(job)) {
                // reinsert the job according to the new priority
                insertByPriority(job);
            }
        }
    }

    /**
     * Adds a job to the job queue. It will not necessarily be executed
     * immediately. The job may be dispatched by any thread that runs
     * in this thread pool.
     */
    public void addJob(Job job) {
        synchronized(queue) {
            // Called while the queue lock is held, so the queue size it reads is stable; the lock
            // order is queue, then threads.
            adjustThreads();
            insertByPriority(job);
            // Registered after insertion, and still under the queue lock, so a worker cannot
            // prepare the job before it is marked queued.
            job.setPriorityListener(this);
            queue.notify(); //notify the thread that there is a job in the queue
            Messages.debugMsg(55, "Job " + job + " is pushed into the queue");
        }
    }

    /**
     * Put a job into the queue in a correct position according to its priority.
     */
    private void insertByPriority(Job job) {
        for(int i= queue.size() - 1; i >= 0; i--) {
            // Equal priorities go after the existing ones, so jobs with the same priority keep
            // FIFO order; higher thread priority runs first.
            if (((Job)queue.elementAt(i)).getPriority() >= job.getPriority()) {
                queue.insertElementAt(job, i+1);
                return;
            }
        }
        queue.insertElementAt(job, 0);
    }

    /**
     * Wrap a runnable with a RunnableJob and add the job to the queue.
     */
    public void addJob(Runnable runnable) {
        addJob(new RunnableJob(runnable));
    }

    /**
     * Wrap a named runnable with a RunnableJob and add the job to the queue.
     * If a name is specified, then that name becomes part of the thread name
     * while the job runs.
     */
    public void addJob(String jobName, Runnable runnable) {
        addJob(new RunnableJob(jobName, runnable));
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
        synchronized(threads) {
            // With both limits at zero, adjustThreads() creates no new threads, so workers that
            // exit are not replaced.
            maxThreads = minThreads = 0;
        }
        clearQueue();
        // Clearing the queue first means stopped workers find no job left to start.
        group.kill(interrupt);
    }

    /**
     * This method continuously dispatches jobs. The thread runs in the background until 
     * its thread group is killed or its safelyStop() method is called.
     */
    public void run() {
        Job job;
        SafelyStopableThread current = (SafelyStopableThread)Thread.currentThread();
        String currentName = current.getName();
        try {
            while(true) {
                job = null;
                synchronized(queue) {
                    if (queue.size() == 0) {
                        try {
                            queue.wait();
                        } catch (InterruptedException ex) {
                            // An interrupt that does not mean stop, such as one aimed at a
                            // canceled job, just falls through to the re-check below.
                            if (current.isStopped()) break;
                        }
                    }
                    if (queue.size() > 0) {
                        job = (Job)queue.firstElement();
                        queue.removeElementAt(0);
                        Messages.debugMsg(55, "Got job: " + job);
                    } else {
                        Messages.debugMsg(55, "Queue size is 0");
                    }
                    // A canceled job is dropped here; prepare() already marked it completed, and
                    // busy is not counted for it.
                    if (job == null || !job.prepare(current)) {
                        job = null;
                    } else {
                        // Incremented under the queue lock, so adjustThreads(), which also runs
                        // under that lock, sees a consistent busy plus queue count.
                        busy.increment();
                    }
                }
                if (job != null) {
                    try {
                        // The thread is renamed to show the job while it runs and restored in
                        // finally, even if the job throws.
                        current.setName(job.getName() + "[" + currentName + "]");
                        job.doWork();
                    } catch (Exception ex) {
                        Messages.debugMsg(55, "Unexpected exception when executing job: " + job, ex);
                        job.setException(ex);
                    } finally {
                        job.complete();
                        busy.decrement();
                        current.setName(currentName);
                    }
                }
                if (current.isStopped()) {
                    break;
                } else {
                    // Clear the interrupted state
                    if (Thread.interrupted()) {
                        Messages.debugMsg(55, "Cleared interrupted state of the thread");
                    }
                }
            }
        } catch (ThreadDeath ex) {
        } catch (Throwable ex) {
            Messages.debugMsg(55, "Unexpected exception in ThreadPool.run()", ex);
        } finally {
            synchronized (threads) {
                // The worker always removes itself when it ends, so the count drops without
                // waiting for adjustThreads().
                threads.removeElement(current);
            }
            Messages.debugMsg(55, "Thread " + current.getName() + " has been stopped");
        }
    }
}
