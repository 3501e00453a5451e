package com.melsanor.job;

import com.melsanor.core.Cancelable;
import com.melsanor.util.Messages;

/**
 * Base abstract class for jobs that can be executed by a dispatcher (e.g. ThreadPool).
 * A job has a name and a thread priority between Thread.MIN_PRIORITY and
 * Thread.MAX_PRIORITY, which is used by dispatchers to order the queued jobs
 * and for the thread that runs the job. The job can be executed
 * only once unless it can be reset (see isResetable() and reset()).
 * <p>
 * The job keeps its state (idle, queued, working, completed), its cancel
 * flag and the exception thrown while it was executed.
 * <p>
 * The default priority is the priority of the thread creating the job.
 */
public abstract class Job implements Cancelable {

    /**
     * States only move forward IDLE, QUEUED, WORKING, COMPLETED; only reset() returns a completed
     * job to IDLE.
     */
    private static final int STATE_IDLE      = 0;
    private static final int STATE_QUEUED    = 1;
    private static final int STATE_WORKING   = 2;
    private static final int STATE_COMPLETED = 3;
    
    private String name;
    private SafelyStopableThread thread;
    private int priority;
    private int state;
    private boolean canceled;
    private PriorityChangeListener priorityListener;
    private Throwable exception;

    /**
     * Create a job with default name and priority.
     */
    public Job() {
        // Subclass overrides of getDefaultName() and getDefaultPriority() run here, before
        // subclass fields are initialized, so they must not rely on them.
        initialize(getDefaultName(), getDefaultPriority());
    }

    /**
     * Create a job with default name and given priority.
     * @param priority the priority of the job
     */
    public Job(int priority) {
        initialize(getDefaultName(), priority);
    }

    /**
     * Create a job with given name and default priority.
     * @param name the name of the job
     */
    public Job(String name) {
        initialize(name, getDefaultPriority());
    }

    /**
     * Create a job with given name and given priority.
     * @param name the name of the job
     * @param priority the priority of the job
     */
    public Job(String name, int priority) {
        initialize(name, priority);
    }

    /**
     * Initialize the job.
     * @param name the name of the job
     * @param priority the priority of the job
     * @throws IllegalArgumentException if the priority is not a valid thread priority
     */    
    protected void initialize(String name, int priority) {
        // Rejects out-of-range priorities before any field is set, so a failed constructor leaves
        // nothing half-initialized.
        if (priority > Thread.MAX_PRIORITY || priority < Thread.MIN_PRIORITY) {
            throw new IllegalArgumentException("Illegal priority.");
        } else {
            this.name = name;
            this.priority = priority;
            thread = null;
            priorityListener = null;
            // initialize() also clears the thread, listener, cancel flag and exception, so calling
            // it again wipes all runtime state.
            setState(STATE_IDLE);
            canceled = false;
            exception = null;
        }
    }

    /**
     * @return The default priority is the priority of the thread creating the job.
     */
    protected int getDefaultPriority() {
        return Thread.currentThread().getPriority();
    }

    /**
     * @return The default name is Job
     */
    protected String getDefaultName() {
        return "Job";
    }

    /**
     * @return the name of the job
     */
    public final String getName() {
        return name;
    }

    /**
     * @return the priority of the job
     */
    public final synchronized int getPriority() {
        // While running, the thread's priority is authoritative, because the thread group may cap
        // it below what was requested; the cached value is refreshed from it.
        if (thread != null) priority = thread.getPriority();
        return priority;
    }

    /**
     * Set the priority of the job. PriorityChangeListener is notified after
     * the priority is changed.
     * @return the priority actually in effect
     */
    public final synchronized int setPriority(int priority) {
        // The stored value is only a request; when a thread is attached, the value it actually
        // accepted is read back and returned.
        this.priority = priority;
        if (thread != null) {
            thread.setPriority(this.priority);
            this.priority = thread.getPriority();
        }
        // Notifying the dispatcher lets a queued job be re-sorted; the listener is cleared in
        // prepare(), so a running job never triggers reinsertion.
        if (priorityListener != null) {
            priorityListener.priorityChanged(this);
        }
        return this.priority;
    }
    
    private void setState(int state) {
        this.state = state;
    }
    
    private int getState() {
        return state;
    }

    /**
     * Support for change notification from dispatchers.
     * Marks the job as queued.
     */
    final synchronized void setPriorityListener(PriorityChangeListener priorityListener) {
        // Registering the listener is what marks the job queued; this is called by the pool while
        // it holds its queue lock.
        setState(STATE_QUEUED);
        this.priorityListener = priorityListener;
    }

    /**
     * Support for setting up the job when dispatching (called by 
     * dispatchers, e.g. by ThreadPool).
     * @return false if the job has been canceled and must not be executed
     */
    final synchronized boolean prepare(SafelyStopableThread thread) {
        Messages.debugMsg(55, "Prepare job: " + this);
        // A job canceled while queued is marked completed without running, so isCompleted() turns
        // true even though doWork() never ran.
        if (isCanceled()) {
            setState(STATE_COMPLETED);
            return false;
        } else {
            setState(STATE_WORKING);
            // Drops the queue listener first so the setPriority call below does not ask the pool
            // to reinsert a job that has already left the queue.
            priorityListener = null;
            this.thread = thread;
            // Reapplies the stored priority to the worker thread; the thread may lower it, and the
            // result replaces the stored value.
            setPriority(priority);
            return true;
        }
    }

    /**
     * The method called after the job is completed by a dispatcher (e.g. ThreadPool)
     * in any circumstances.
     */
    final synchronized void complete() {
        Messages.debugMsg(55, "Completed job: " + this);
        // Detaching the thread ensures later cancel() or interrupt() calls cannot reach the pooled
        // thread, which may already be running another job.
        thread = null;
        setState(STATE_COMPLETED);
    }

    /**
     * @return true if the job already completed
     */
    public final synchronized boolean isCompleted() {
        return getState() == STATE_COMPLETED;
    }

    /**
     * Cancel the job and interrupt its thread, if any (see {@link #interrupt()}).
     */
    @Override
    public synchronized void cancel() {
        Messages.debugMsg(55, "Canceling job: " + this);
        // The flag is set before interrupting so that code woken by the interrupt sees
        // isCanceled() as true.
        canceled = true;
        interrupt();
    }

    /**
     * Interrupts the thread associated with this job, if any. 
     * Note that some implementations may ignore the interruption. 
     * The interruption is deferred while the thread runs 
     * an uninterruptible task.
     */
    public synchronized void interrupt() {
        if (thread != null) {
            Messages.debugMsg(55, "Interrupting thread: " + thread.getName());
            // A failed interrupt is only logged, so cancel() still returns normally with the flag
            // set.
            try {
                thread.interrupt();
                Messages.debugMsg(55, "Thread: " + thread.getName() + " interrupted");
            } catch (Exception ex) {
                Messages.debugMsg(55, "Thread: " + thread.getName() + " interrupt failed", ex);
            }
        }
    }

    /**
     * @return whether this job has been canceled or its thread has been stopped
     */
    public final synchronized boolean isCanceled() {
        // A stopped worker makes the job canceled permanently; the flag stays set even after the
        // thread is detached.
        if (thread != null && thread.isStopped()) {
            canceled = true;
        }
        return canceled;
    }

    /**
     * @return whether this job is being dispatched
     */
    public final synchronized boolean isWorking() {
        return getState() == STATE_WORKING;
    }

    /**
     * @return whether this job is queued for dispatching, but is not being dispatched
     */
    public final synchronized boolean isQueued() {
        return getState() == STATE_QUEUED;
    }

    /**
     * Support for processing exeptions thrown from the job.
     * Exceptions thrown from {@link #doWork()} are intercepted by ThreadPool and
     * then passed to this method of the job by ThreadPool.
     */
    final synchronized void setException(Throwable exception) {
        this.exception = exception;
    }

    /**
     * @return the exception that was thrown from the job, or null if no exeptions were thrown.
     */
    public synchronized Throwable getException() {
        return exception;
    }

    /**
     * Reset the state of the job after it has completed (if the job can be reset). 
     * It is an optional method that can only be called after the dispatcher 
     * completed its dispatching. For example, if the job is queued in 
     * ThreadPool, it cannot be reset until the job has been actually 
     * executed by one of the threads. Some jobs may not implement resetting 
     * mechanism. The cancel flag and the stored exception are cleared. 
     * isResetable() can be used for checking if the job can be reset.
     * @throws IllegalStateException if the job is in inconsistent state (e.g. not completed) 
     *     or is not implementing this method.
     */
    public final synchronized void reset() {
        // Checks that the type supports reset before checking completion, so unsupported types
        // always get "not resetable" whatever their state.
        checkCanReset();
        if (!isResetable()) {
            throw new IllegalStateException("Job cannot be reset, state: " + getState());
        }
        setState(STATE_IDLE);
        canceled = false;
        exception = null;
    }
    
    /**
     * @return whether the job can be reset.
     */
    public final boolean isResetable() {
        // Not synchronized itself; isCompleted() takes the lock, and reset() already holds it when
        // it calls this.
        return isCompleted() && canReset();
    }
    
    /**
     * Tells whether this type of job supports resetting. The method must be 
     * overridden in subclasses that support resetability.
     */
    protected boolean canReset() {
       return false;
    }
    
    /**
     * Called by reset() to determine if the job can be reset.
     * @throws IllegalStateException if the job cannot be reset.
     * @see #reset()
     */
    protected void checkCanReset() {
        if (!canReset()) {
            throw new IllegalStateException("Job is not resetable");
        }
    }

    /**
     * The main processing method.
     */
    abstract public void doWork();

    /**
     * Stringify the job.
     */
    @Override
    public String toString() {
        // getPriority() takes the job lock and may rewrite the priority from the thread, so
        // logging a job can briefly contend with it.
        return "Job[" + getName() + "," + getPriority() + "," + getState() + "]";
    }
}
