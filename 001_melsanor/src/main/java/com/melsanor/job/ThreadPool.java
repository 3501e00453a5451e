package com.melsanor.job;

import com.melsanor.util.Messages;
import com.melsanor.util.SyncInteger;

import java.util.Enumeration;
import java.util.Vector;

/**
 * ThreadPool is a group of threads designed to execute background tasks
 * i.e. tasks that do not interact with user interface.
 *
 * The thread pool has a fixed thread group that is used to track all the system
 * resources.
 * The threads in the pool are self-maintained: when a job is added, dead
 * threads are removed and new ones are created, provided the total number of
 * threads in a thread pool cannot be bigger than the designated maximum number
 * of threads. The number of threads in the pool is kept in the boundaries
 * (min,max). The length of the queue is unlimited.
 *
 * Jobs are placed in the job queue sorted by priority from high to low.
 */
class ThreadPool implements Runnable,
                            PriorityChangeListener {

    private int minThreads;
    private int maxThreads;
    private SyncInteger runningJobs;
    private Vector jobQueue;
    private Vector threads;
    private SafeThreadGroup threadGroup;
    private int nextThreadId;

    /**
     * Constructor
     *
     * @param group Thread group
     */
    public ThreadPool(SafeThreadGroup group) {
        // The single-argument form uses a fixed pool of 5 threads.
        this(group, 5, 5);
    }

    /**
     * Constructor
     * 
     * @param group Thread group
     * @param minSize Minimum number of threads
     * @param maxSize Maximum number of threads
     */
    public ThreadPool(SafeThreadGroup group, int minSize, int maxSize) {
        if (group == null) {
            // Thrown as an Error, not a checked exception.
            throw new InstantiationError("Thread group is null");
        }

        this.threadGroup = group;

        // At least one thread always starts; max is raised to at least min.
        this.minThreads = Math.max(minSize, 1);
        this.maxThreads = Math.max(maxSize, this.minThreads);
        this.nextThreadId = 0;
        
        this.jobQueue = new Vector();
        this.threads = new Vector(this.minThreads);
        this.runningJobs = new SyncInteger(0);

        Messages.debugMsg(55, "Starting " + this.minThreads
                + " threads in group " + group.getName());
        for (int i = 0; i < this.minThreads; i++) {
            this.createThread();
        }
    }

    private void createThread() {
        // Thread ids only increase and are never reused after threads die.
        String name = this.threadGroup.getName() + " W-" + (this.nextThreadId++);
        Thread thread = new SafelyStopableThread(this.threadGroup, this, name);
        this.threads.addElement(thread);

        thread.start();
    }

    /**
     * Adjust threads to the requests
     */
    private void adjustThreads() {
        // Called with jobQueue held, so the lock order is jobQueue then threads; run() takes only
        // one of them at a time.
        synchronized (this.threads) {
            int current;

            // Remove all inactive threads
            for (int i = this.threads.size() - 1; i >= 0; i--) {
                Thread t = (Thread)this.threads.elementAt(i);
                if (!t.isAlive()) {
                    Messages.debugMsg(55,
                            "Removing thread: " + i);
                    this.threads.removeElementAt(i);
                }
            }

            // Ensure minimal number of the threads
            current = this.threads.size();
            if (current < this.minThreads) {
                Messages.debugMsg(55, "Creating "
                        + (this.minThreads - current) + " new threads");
                for (int i = current; i < this.minThreads; i++) {
                    this.createThread();
                }
            }

            // Add threads if needed
            current = this.threads.size();
            // At most one extra thread is added per added job, and only when running plus queued
            // jobs reach the thread count; for example, 3 threads with 2 running and 1 queued
            // gives 3, which is at least 3, so one is added.
            int running = this.runningJobs.getValue();
            if (running + this.jobQueue.size() >= current) {
                if (current < this.maxThreads) {
                    Messages.debugMsg(55,
                            "Creating an extra thread in group "
                                    + this.threadGroup.getName());
                    this.createThread();
                } else {
                    if (Messages.getDebugLevel() >= 55) {
                        StringBuffer str = new StringBuffer(
                                "Max number of threads in thread pool is reached. Live threads:\n");
                        Enumeration threadsEnum = threads.elements();
                        while (threadsEnum.hasMoreElements()) {
                            Thread thread = (Thread) threadsEnum.nextElement();
                            str.append("  " + thread.getName() + "\n");
                        }
                        Messages.debugMsg(55, str.toString());
                    }
                }
            }
        }
    }

    /**
     * Gets the thread group managed by this pool
     * @return  Thread group
     */
    public SafeThreadGroup getThreadGroup() {
        return this.threadGroup;
    }

    /**
     * Clears job queue. Jobs that are currently running are not affected
     */
    public void clearQueue() {
        synchronized (jobQueue) {
            jobQueue.removeAllElements();
        }
    }

    /**
     * Gets the number of threads in the pool
     * @return Thread count
     */
    public int getThreadCount() {
        int result;
        synchronized (this.threads) {
            result = this.threads.size();
        }
        return result;
    }

    /**
     * Gets the number of jobs that are currently running
     * @return Running job count
     */
    public int getRunningJobs() {
        return this.runningJobs.getValue();
    }

    /**
     * When the job priority is changed while it waits in the queue,
     * the job is moved to its new placement in the queue.
     * @param job Job that got its priority changed
     */
    public void priorityChanged(Job job) {
        synchronized (jobQueue) {
            // Only a job still in the queue is re-sorted; a job already taken is ignored.
            if (this.jobQueue.removeElement(job) == true) {
                this.insertByPriority(job);
            }
        }
    }

    /**
     * Pushes a task into the queue. The tasks are granted priority
     * based access.
     * @param job Job to execute
     */
    public void addJob(Job job) {
        synchronized (this.jobQueue) {
            // Runs before insert, so the new job is not counted; this is why the check uses >=.
            this.adjustThreads();

            this.insertByPriority(job);
            // Marks the job QUEUED and registers for priority changes.
            job.setPriorityListener(this);

            // Wakes a single waiting worker for the single new job.
            this.jobQueue.notify();    // notify the thread
            Messages.debugMsg(55, "Job " + job
                    + " is pushed into the queue");
        }
    }

    /**
     * Inserts the job by its priority in job queue. The queue is assumed to be
     * properly sorted (high to low when read left to right).
     * @param job The job to insert
     */
    private void insertByPriority(Job job) {
        for (int i = this.jobQueue.size() - 1; i >= 0; i--) {
            Job left = (Job)this.jobQueue.elementAt(i);
            // getPriority() locks each job while jobQueue is held.
            if (left.getPriority() >= job.getPriority()) {
                this.jobQueue.insertElementAt(job, i + 1);
                return;
            }
        }
        this.jobQueue.insertElementAt(job, 0);
    }

    /**
     * Adds a task to the queue as a new runnable job.
     * 
     * @param job Runnable job
     */
    public void addJob(Runnable job) {
        this.addJob(new RunnableJob(job));
    }

    /**
     * Adds a task to the queue as a new job. The tasks are granted priority
     * based access. The new job is wrapped in a RunnableJob object that uses
     * the given job name.
     * 
     * @param job Runnable job to execute
     */
    public void addJob(String jobName, Runnable job) {
        this.addJob(new RunnableJob(jobName, job));
    }

    /**
     * Shutsdown the thread pool. This is equivalent to calling
     * {@link #kill(boolean)} with forceStop argument set to true.
     */
    public void shutdown() {
        this.kill(true);
    }

    /**
     * Stops all the threads in the pool
     * @param forceStop True if it is necessary to forcefully stop the threads
     */
    public void kill(boolean forceStop) {
        synchronized (this.threads) {
            // Zero limits stop adjustThreads from creating new workers.
            this.maxThreads = 0;
            this.minThreads = 0;
        }
        // Queued jobs are dropped without being marked completed.
        this.clearQueue();
        this.threadGroup.kill(forceStop);
    }

    public void run() {
        SafelyStopableThread thread = (SafelyStopableThread)Thread.currentThread();
        String baseThreadName = thread.getName();
        try {
            while (true) {
                Job job = null;

                // Wait for a job if the queue is empty
                synchronized (this.jobQueue) {
                    if (this.jobQueue.size() == 0) {
                        try {
                            // Without a timeout, only notify or an interrupt wakes this thread.
                            this.jobQueue.wait();
                        } catch (InterruptedException ie) {
                            // Interrupts that do not come from a stop request just retry the loop.
                            if (thread.isStoped())
                                return;
                        }
                    }

                    if (this.jobQueue.size() > 0) {
                        job = (Job)this.jobQueue.firstElement();
                        this.jobQueue.removeElementAt(0);
                        Messages.debugMsg(55, "Got job: " + job);
                    } else {
                        Messages.debugMsg(55, "Queue size is 0");
                    }

                    // prepare() runs under the queue lock, so cancel and dequeue cannot interleave
                    // with it.
                    if (job != null && job.prepare(thread)) {
                        this.runningJobs.inc();
                    } else {
                        job = null;
                    }
                }
                if (job != null) {
                    try {
                        // The job name appears in the thread name while the job runs.
                        thread.setName(job.getName() + "[" + baseThreadName
                                + "]");
                        job.doWork();
                    } catch (Exception e) {
                        Messages.debugMsg(55, "Unexpected "
                                + "exception when executing job: " + job, e);
                        job.setException(e);
                    } finally {
                        job.onCompleted();
                        this.runningJobs.dec();
                        thread.setName(baseThreadName);
                    }
                }
                if (thread.isStoped())
                    return;
                // Clears any leftover interrupt, such as one from a cancel, so it does not carry
                // over to the next job.
                if (Thread.interrupted()) {
                    Messages.debugMsg(55,
                            "Cleared interrupted state of the thread");
                }
                if (thread.isStoped())
                    return;
            }

        } catch (ThreadDeath td) {
            // Expected when the thread group is forcefully stopped
        } catch (Throwable t) {
            Messages.debugMsg(55,
                    "Unexpected exception in ThreadPool.run()", t);
        } finally {
            synchronized (this.threads) {
                // Dead workers are replaced when the next job is added.
                this.threads.removeElement(thread);
            }
            Messages.debugMsg(55, "Thread " + thread.getName()
                    + " has been stoped");
        }
    }

}
