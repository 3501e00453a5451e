package com.melsanor.job;

/**
 * A job that keeps track of a runnable object. 
 * This is helpful for the dispatchers that wrap runnables into jobs
 * (such as ThreadPool). The name of the job is by default "Job".
 */
public class RunnableJob extends Job {

    private Runnable target;
    
    /**
     * Create a job around the given runnable.
     */
    public RunnableJob(Runnable target) {
        // Priority defaults to that of the creating thread, read during construction.
        initWithTarget(getDefaultName(), target, getDefaultPriority());
    }

    /**
     * Create a job around the given runnable with the given name.
     * The default dispatching priority is the priority of the thread 
     * that creates the job.
     */
    public RunnableJob(String name, Runnable target) {
        initWithTarget(name, target, getDefaultPriority());
    }
    /**
     * Create a job around the given runnable with the given name
     * and the given dispatching priority.
     */
    public RunnableJob(String name, Runnable target, int priority) {
        initWithTarget(name, target, priority);
    }

    /**
     * @return the runnable associated with this job.
     */
    public Runnable getTarget() {
        return target;
    }

    /**
     * Initialize the job with a target.
     * @throws IllegalArgumentException if the target is null
     */
    protected void initWithTarget(String name, Runnable target, int priority) {
        // The base state is initialized before the null check, but a null target still makes the
        // constructor throw, so no job is produced.
        initialize(name, priority);
        if (target == null) {
            throw new IllegalArgumentException("Runnable is null");
        }
        this.target = target;
    }

    /**
     * Dispatch the runnable.
     */
    @Override
    public void doWork() {
        target.run();
    }
    
    /**
     * Stringify the job.
     */
    @Override
    public String toString() {
        // Uses the target's toString(), which runs whenever the job is logged.
        return super.toString() + "; target: " + getTarget();
    }
}
