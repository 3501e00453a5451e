package com.melsanor.job;

import com.melsanor.core.Cancelable;
import com.melsanor.util.Messages;

/**
 * An encapsulation of a secondary i.e. background task. Job can be executed
 * in a background (non-UI) thread (see {@link ThreadPool}).
 * <p>
 * Job is very similar to a Runnable except it can be reset and it has
 * priority, which can be modified while Job is being executed.
 */
public abstract class Job implements Cancelable {

    /** Job states */
    private static final int STATE_IDLE      = 0;
    /**
     * Lifecycle is IDLE, then QUEUED when a pool accepts the job, then WORKING in prepare(), then
     * COMPLETED; reset() returns a completed job to IDLE.
     */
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
     * Constructor. The default name is assigned, priority is default.
     */
    public Job() {
        // The defaults are read through overridable methods, so a subclass override runs before
        // the subclass's own fields are initialized.
        initialize(getDefaultName(),
                    getDefaultPriority());
    }

    /**
     * Constructor. The default name is assigned.
     * @param priority Job priority (see {@link Thread#setPriority(int)})
     */
    public Job(int priority) {
        initialize(getDefaultName(), priority);
    }

    /**
     * Constructor. The priority is default.
     * @param name Job name
     */
    public Job(String name) {
        initialize(name, getDefaultPriority());
    }

    /**
     * Basic constructor
     * @param name Job name
     * @param priority Job priority
     */
    public Job(String name, int priority) {
        initialize(name, priority);
    }

    /**
     * Performs real initialization of the object which is common for all
     * constructors
     * @param name Job name
     * @param priority Job priority
     */
    protected void initialize(String name, int priority) {
        // Priority is checked here, but setPriority() does not check it; out of range values reach
        // Thread.setPriority only when a thread is attached.
        if (priority > Thread.MAX_PRIORITY || priority < Thread.MIN_PRIORITY)
            throw new IllegalArgumentException("Illegal priority.");
        this.name = name;
        this.priority = priority;
        this.thread = null;
        this.priorityListener = null;
        this.state = STATE_IDLE;
        this.canceled = false;
        this.exception = null;
    }

    /**
     * The default Job priority. The default priority is the current thread
     * priority.
     * @return Default thread priority constant. Use methods of the class
     * <i>Thread</i> to get more information about the priority.
     */
    protected int getDefaultPriority() {
        return Thread.currentThread().getPriority();
    }

    /**
     * The default Job name
     * @return "Job"
     */
    protected String getDefaultName() {
        return "Job";
    }

    /**
     * Gets Job name
     * @return Job name
     */
    public final String getName() {
        return name;
    }

    /**
     * Gets Job priority (see {@link Thread#getPriority()})
     * @return Job priority
     */
    public final synchronized int getPriority() {
        // While running, the thread's priority is authoritative, because the thread group's
        // maximum may have capped the requested value.
        if (this.thread != null) priority = thread.getPriority();
        return priority;
    }

    /**
     * Changes Job priority (see {@link Thread#setPriority(int)})
     * @param priority - priority
     * @return Genuine priority that has been assigned to the job
     */
    public final synchronized int setPriority(int priority) {
        // Returns the value actually applied, which can be lower than requested if the thread
        // group's maximum priority caps it.
        this.priority = priority;
        if (this.thread != null) {
            this.thread.setPriority(this.priority);
            this.priority = this.thread.getPriority();
        }
        // The listener is only set while queued, so the pool re-sorts its queue; prepare() clears
        // it before execution starts.
        if (this.priorityListener != null)
            this.priorityListener.priorityChanged(this);
        return this.priority;
    }

    /**
     * Changes job state
     * @param state state value (one of STATE_*)
     */
    private void setState(int state) {
        this.state = state;
    }

    /**
     * Gets job state
     * @return state value (one of STATE_*)
     */
    private int getState() {
        return state;
    }

    /**
     * Sets priority listener and marks the job as queued. Priority
     * listener is called every time job priority is changed.
     * @param listener Priority listener
     */
    final synchronized void setPriorityListener(PriorityChangeListener listener) {
        // Called by the pool on enqueue; this is the only place a job becomes QUEUED.
        this.setState(STATE_QUEUED);
        this.priorityListener = listener;
    }

    /**
     * Prepares the job for execution i.e. called by a thread which is
     * about to execute the job. Returns true if the job has been
     * prepared and can be executedd, or false if the job has
     * already been canceled.
     * @param thread The thread that is about to execute the job
     * @return True if the job can be safely executed.
     */
    final synchronized boolean prepare(SafelyStopableThread thread) {
	Messages.debugMsg(55, "Prepare job: " + this);
        // A job canceled while waiting in the queue is marked completed without running doWork or
        // onCompleted.
        if (isCanceled()) {
            this.setState(STATE_COMPLETED);
            return false;
        }
        this.setState(STATE_WORKING);
        // The job has left the pool's queue, so queue re-sorting on priority change no longer
        // applies.
        this.priorityListener = null;
        this.thread = thread;
        // Applies the stored priority to the worker thread, which may then adjust the stored value
        // to what the thread accepted.
        setPriority(priority);
        return true;
    }

    /**
     * Should be called when job completes
     */
    final synchronized void onCompleted() {
	Messages.debugMsg(55, "Completed job: " + this);
        this.thread = null;
        this.setState(STATE_COMPLETED);
    }

    /**
     * Verifies if the job is completed.
     * @return True if the job is complete
     */
    public final synchronized boolean isCompleted() {
        return this.getState() == STATE_COMPLETED;
    }

    /**
     * Cancels the job. The canceled job cannot be activated
     * until {@link #reset()} is called.
     * Exceptions that occur when the thread managing this job
     * is interrupted, are not signaled.
     */
    public synchronized void cancel() {
	Messages.debugMsg(55, "Canceling job: " + this);
        this.canceled = true;
        // Only a running job has a thread to interrupt; a queued job is stopped by the canceled
        // flag checked in prepare().
        this.interrupt();
    }

    /**
     * Makes all reasonable effort to interrupt the thread, managing the
     * job.
     */
    public synchronized void interrupt() {
        if (this.thread != null) {
	    Messages.debugMsg(55, "Interrupting thread: "
						+ this.thread.getName());
            try {
                this.thread.interrupt();
		Messages.debugMsg(55, "Thread: "
					+ this.thread.getName()
					+ " interrupted");
            } catch (Exception e) {
		Messages.debugMsg(55, "Thread: "
					+ this.thread.getName()
					+ " interrupt failed", e);
            }
        }
    }

    /**
     * Verifies if the job is canceled
     * @return True if the job has been canceled
     */
    public final synchronized boolean isCanceled() {
        // A safelyStop() on the worker thread counts as cancellation, so doWork loops polling
        // isCanceled() exit on pool shutdown.
        if (this.thread != null && this.thread.isStoped()) {
            this.canceled = true;
        }
        return this.canceled;
    }

    /**
     * Verifies if the job is being executed in a background thread
     * @return True if the job is being executed
     */
    public final synchronized boolean isWorking() {
        return this.getState() == STATE_WORKING;
    }

    /**
     * Verifies if the job is currently assigned and waits in the
     * scheduling queue but not yet started.
     * @return True if the job is waiting in the queue
     */
    public final synchronized boolean isQueued() {
        return this.getState() == STATE_QUEUED;
    }

    /**
     * Sets the exception that occured during job execution
     * @param exception The exception
     */
    final synchronized void setException(Throwable exception) {
        this.exception = exception;
    }

    /**
     * Gets the exception that occured during job execution
     * @return Exception that occurred during job execution or
     * null
     */
    public synchronized Throwable getException() {
        return this.exception;
    }

    /**
     * Resets the job for repeated activation and returns it to the
     * initial state. The job can only be reset if it is completed
     * and {@link #canReset()} returns true.
     * @exception IllegalStateException if the job cannot be reset
     */
    public final synchronized void reset() {
        // The same canReset() check runs twice; the second check adds the requirement that the job
        // is completed.
        checkResettable();
        if (!isResetable()) {
            throw new IllegalStateException(
                "Job cannot be reset, state: "+this.getState());
        }
        // Thread and listener are not touched here; onCompleted() has already cleared the thread.
        setState(STATE_IDLE);
        this.canceled = false;
        this.exception = null;
    }

    /**
     * Verifies if the job is reset able
     * @return True if the job can be reset
     * @see #isCompleted()
     * @see #canReset()
     */
    public final boolean isResetable() {
        return isCompleted() && canReset();
    }

    /**
     * Verifies if the job is physically prepared to be reset.
     *
     * @return True if the job can be reset. The default implementation
     * always returns false.
     */
    protected boolean canReset() {
        // Jobs are single-use by default; subclasses opt in to reset by overriding this.
        return false;
    }

    /**
     * Checks if the job can be reset
     * @exception IllegalStateException if the job cannot be reset
     */
    protected void checkResettable() {
        if (!canReset())
            throw new IllegalStateException("Job is not resetable");
    }

    /**
     * This is the only method that must be overriden.
     */
    public abstract void doWork();

    /**
     * getPriority() is synchronized, so calling toString() takes the job's monitor.
     */
    public String toString() {
        return "Job[" + this.getName() + "," + this.getPriority() + "," +
            this.getState() + "]";
    }
}
