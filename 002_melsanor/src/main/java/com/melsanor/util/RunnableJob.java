package com.melsanor.util;

/**
 * A job that runs a Runnable target.
 */
public class RunnableJob extends Job {

    private Runnable target;


    /**
     * Constructor with runnable as an argument. The job gets the default
     * name and the default priority.
     *
     * @param target runnable assigned to the job
     */ 
    public RunnableJob(Runnable target)
    {
        configure(getDefaultName(), target, getDefaultPriority());
    }

    /**
     * Constructor with both a name and runnable as arguments.
     *
     * @param name of the job
     * @param target runnable run by the job
     */ 
    public RunnableJob(String name, Runnable target)
    {
        configure(name, target, getDefaultPriority());
    }

    /**
     * Constructor with name, priority, and runnable as arguments.
     *
     * @param name of the job
     * @param target runnable run by the job
     * @param priority of the job
     */ 
    public RunnableJob(String name, Runnable target, int priority)
    {
        configure(name, target, priority);
    }

    /**
     * @return the Runnable of this Job.
     */
    public Runnable getTarget()
    {
        return target;
    }

    /**
     * Shared by all constructors: name and priority are set first, so a null target is rejected
     * only after the name and priority have been applied.
     */
    protected void configure(String name, Runnable target, int priority)
    {
        setNameAndPriority(name, priority);
        if (target == null) {
            throw new IllegalArgumentException("Runnable is null");
        }
        this.target = target;
    }

    /**
     * Implementation of the method for running the runnable.
     */
    public void doWork()
    {
        // Any exception from the target propagates to the caller; ThreadPool.run records it on the
        // job with setException.
        target.run();
    }

    public String toString()
    {
        return super.toString() + "; target: " + getTarget();
    }

}
