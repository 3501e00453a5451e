package com.melsanor.job;

import com.melsanor.core.Cancelable;
import com.melsanor.util.Messages;

/**
 * Represents a unit of concurrent work. The preferred way to implement
 * a job is to override this class. If this is not possible (because a job
 * must be derived from another class) one may choose to implement
 * {@link Runnable} and submit it to one of {@link ThreadPool}s as a
 * ''naked'' job. In this case all job functionality (except that to
 * execute a job) becomes unavailable.
 */
public abstract class Job implements Cancelable {
	
	/**
	 * States advance INITIAL to QUEUED to WORKING to COMPLETED. Only reset() returns a job to
	 * INITIAL.
	 */
	private static final int STATE_INITIAL = 0;
	private static final int STATE_QUEUED = 1;
	private static final int STATE_WORKING = 2;
	private static final int STATE_COMPLETED = 3;
	
	private String name;
	private SafelyStopableThread thread;
	private int priority;
	private int state;
	private boolean canceled;
	private PriorityChangeListener priorityListener;
	private Throwable exception;
	
	/**
	 * Create default job. This is a convenience method equal
	 * to <code>Job("Job")</code> with default priority.
	 */
	public Job() {
		init(defaultName(), defaultPriority());
	}

	/**
	 * Create unnamed job with the specified <code>priority</code>.
	 * @param priority	Thread priority (1-10) at which this job will be executed.
	 * @see java.lang.Thread#MIN_PRIORITY
	 * @see java.lang.Thread#NORM_PRIORITY
	 * @see java.lang.Thread#MAX_PRIORITY
	 */
	public Job(int priority) {
		init(defaultName(), priority);
	}

	/**
	 * Create named job with default priority.
	 * @param name	The name of this job.
	 */
	public Job(String name) {
		init(name, defaultPriority());
	}

	/**
	 * Create named job with the specified <code>priority</code>.
	 * @param name		The name of this job.
	 * @param priority	Thread priority (1-10) at which this job will be executed.
	 */
	public Job(String name, int priority)  {
		init(name, priority);
	}

	protected void init(String name, int priority) {
		// The priority range is checked here, so every constructor rejects values outside the
		// thread priority limits.
		if (priority > Thread.MAX_PRIORITY || priority < Thread.MIN_PRIORITY) {
			throw new IllegalArgumentException("Illegal priority.");
		}
		this.name = name;
		this.priority = priority;
		this.thread = null;
		this.priorityListener = null;
		this.state = STATE_INITIAL;
		this.canceled = false;
		this.exception = null;
	}
	
	/**
	 * The method is called when the job priority is not 
	 * specified during the instantiation. The default implementation  
	 * returns current thread's priority. Override for alternative 
	 * behavior.
	 * @return		The default priority for the job. 
	 */
	protected int defaultPriority() {
		return Thread.currentThread().getPriority();
	}
	
	/**
	 * The method is called when the job name is not 
	 * specified during the instantiation. The default implementation  
	 * returns "Job". Override for alternative behavior.
	 * @return		The default name for the job. 
	 */
	protected String defaultName() {
		return "Job";
	}
	
    /**
     * Implementation of the job's code.
     */
    public abstract void doWork();
    
	/**
	 * Get name of this job.
	 */
	public final String getName() {
		return name;
	}

	/**
	 * Get priority of this job.
	 */
	public final synchronized int getPriority() {
		// While attached, the thread's priority is authoritative, because the thread group can cap
		// it.
		if (thread != null) {
			priority = thread.getPriority();
		}
		return priority;
	}

	/**
	 * Set priority for the job. The change is immediately reflected on the
	 * thread if possible.
	 * @param priority  New job priority. If the specified priority 
	 * 					exceeds thread's group maximum priority, 
	 * 					it is reduced to that maximum instead.
	 * @return An actual priority for the job (<code>&lt;=priority</code>).  
	 * @see ThreadGroup#getMaxPriority
	 */
	public final synchronized int setPriority(int priority) {
		// If the job is queued, the listener re-sorts it in the pool queue. setPriority calls it
		// even when the job is not queued.
		this.priority = priority;
		if (thread != null) {
			thread.setPriority(this.priority);
			this.priority = thread.getPriority();
		}
		if (priorityListener != null) {
			priorityListener.priorityChanged(this);
		}
		return this.priority;
	}

	private void setState(int newState) {
		state = newState;
	}
	
	private int getState() {
		return state;
	}
	
	/**
	 * Mark this job as queued
	 */
	final synchronized void queue(PriorityChangeListener newListener) {
		setState(STATE_QUEUED);
		this.priorityListener = newListener;
	}

	/**
	 * Attach this job to a thread, preparing it for execution.
	 * @param newThread   The thread to attach this job to.
	 * @return		  <code>true</code> if the job can be executed,
	 *				  <code>false</code> if the job has been canceled.
	 */
	final synchronized boolean prepare(SafelyStopableThread newThread) {
		Messages.debugMsg(55, "Prepare job: " + this);
		// A job canceled while queued is marked completed without running, so isCompleted() still
		// becomes true.
		if (isCanceled()) {
			// Job cancel() called before job queues
			setState(STATE_COMPLETED);
			return false;
		} else {
			setState(STATE_WORKING);
			// The listener is dropped because the job has left the queue; priority changes now go
			// straight to the thread.
			this.priorityListener = null;
			this.thread = newThread;
			// Applies the stored priority to the new thread, which may cap it to the group
			// maximum.
			setPriority(priority);
			return true;
		}
	}

	/**
	 * Detach this job from a thread.
	 */
	final synchronized void complete() {
		Messages.debugMsg(55, "Completed job: " + this);
		// Detaching the thread first means a later cancel or interrupt cannot reach a thread that
		// has moved on to another job.
		thread = null;
		setState(STATE_COMPLETED);
	}
	
	/**
	 * Return <code>true</code> if this job has completed.
	 */
	public final synchronized boolean isCompleted() {
		return (getState() == STATE_COMPLETED);
	}

	/**
	 * Cancel this job. The job cannot be started if
	 * this method is called before a thread was attached.
	 * This method sets cancel flag and <i>attempts</i> 
	 * to interrupt this job's thread. Your code must be
	 * prepared for InterruptedException, check if the
	 * job cancel flag is set and take appropriate action.
	 */
	public synchronized void cancel() {
		Messages.debugMsg(55, "Canceling job: " + this);
		// The flag is set before interrupting, so code that wakes from the interrupt sees the job
		// as canceled.
		this.canceled = true;
		interrupt();
	}
	
	/** 
	 * Tries to interrupt the thread which executes this job.
	 */
	public synchronized void interrupt() {
		if (thread != null) {
			Messages.debugMsg(55, "Interrupting thread: " + thread.getName());
			try {
				thread.interrupt();
				Messages.debugMsg(55, "Thread: " + thread.getName() + " interrupted");
			} catch (Exception e) {
				Messages.debugMsg(55, "Thread: " + thread.getName() + " interrupt failed", e);
			}
		} 		
	}

	/**
	 * Check if this job was canceled 
	 * @return		<code>true</code> this job was canceled before its completion.
	 */
	public final synchronized boolean isCanceled() {
		// Latches canceled to true once the attached thread is stopping or dead, so the job stops
		// even if nobody called cancel().
		if (thread != null && thread.isStopped()) {
			// The thread cannot be dead before job was completed - this is bad
			// but if it occurs we must react to protect ourselves from zombie jobs.
			canceled = true;
		}
		return canceled;
	}

	/**
	 * Check if this job is working.
	 * @return		<code>true</code> if job is being executed.
	 */
	public final synchronized boolean isWorking() {
		return (getState() == STATE_WORKING);
	}

	/**
	 * Check if this job is queued.
	 * @return		<code>true</code> if job is waiting in a queue.
	 */
	public final synchronized boolean isQueued() {
		return (getState() == STATE_QUEUED);
	}

	/**
	 * Store exception thrown during the job execution
	 */
	final synchronized void setException(Throwable ex) {
		exception = ex;
	}

	/**
	 * Get job's exception.
	 * @return		<code>null</code> if no exception was stored.
	 */
	public synchronized Throwable getException() {
		return exception;
	}

	/**
	 * Return <code>true</code> if job is ready to be 
	 * submitted again, i.e. it is already completed and its
	 * implementation is resetable.
	 */
	public final boolean isResetable() {
		return isCompleted() && isImplementationResetable();
	}

	/**
	 * Reset job into initial state.
	 * @see #isResetable()
	 * @see #resetInternal()
	 */
	public final synchronized void reset() {
		// resetInternal throws first when the implementation is not resetable, so the state check
		// below only fails for jobs that have not completed.
		resetInternal();
		if (!isResetable()) {
			throw new IllegalStateException("Job cannot be reset, state: " + getState());
		}
		setState(STATE_INITIAL);
		canceled = false;
		exception = null;
	}
	
	/**
	 * Return <code>true</code> if this job is ready to be 
	 * reused once it is completed. The default implementation returns false.
	 * May be redefined to allow reusable jobs.
	 * @return <code>true</code> job can be used again. 
	 */
	protected boolean isImplementationResetable() {
		return false;
	}
	
	/**
	 * Reset implementation-specific internal state. Is called before
	 * job is actually reset. By default it only throws if the
	 * implementation is not resetable. Implementations
	 * may override it to reset its specific internal state.
	 * @see #reset()
	 */
	protected void resetInternal() {
		if (!isImplementationResetable()) {
			throw new IllegalStateException("Job is not resetable");
		}
	}

	/**
	 * Get the string representation of this job.
	 */
	public String toString() {
		return "Job[" + getName() + "," + getPriority() + "," + getState() + "]";
	}
}
