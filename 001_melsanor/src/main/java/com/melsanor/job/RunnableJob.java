package com.melsanor.job;

/**
 * This wrapper is used to turn an arbitrary Runnable into a job object
 * that can be run in a thread pool
 */
public class RunnableJob extends Job {

    /** The target Runnable that is wrapped */
    private Runnable target;

    /**
     * Constructor
     * @param target Runnable that should be turned into a job
     */
    public RunnableJob(Runnable target) {
        // initialize() runs a second time here, after the implicit super() call.
        this.initTarget(getDefaultName(), target, getDefaultPriority());
    }

    /**
     * Constructor
     * @param name Job name (which may or may not correspond to the
     * target class name
     * @param target Target runnable
     */
    public RunnableJob(String name, Runnable target) {
        this.initTarget(name, target, getDefaultPriority()); 
    }

    /**
     * Constructor
     * @param name Job name
     * @param target Target runnable
     */
    public RunnableJob(String name, Runnable target, int priority) {
        this.initTarget(name, target, priority); 
    }

    /**
     * The target runnable that is run in the pool
     * @return Target
     */
    public Runnable getTarget() {
        return this.target;
    }

    /**
     * Sets the target and the parameters
     * @param name Job name
     * @param target Target runnable
     * @param priority Priority that needs to be used for the execution
     * of the target
     */
    protected void initTarget(String name, Runnable target, int priority) {
        this.initialize(name, priority);
        // The check runs after initialize(), so a bad priority is reported before a null target.
        if (target == null) throw new IllegalArgumentException("Runnable is null");
        this.target = target;
    }

    /**
     * Runs the target runnable.
     */
    public void doWork() {
        // Exceptions go to the pool, which records them via setException.
        target.run();
    }
    
    /** String representation of RunnableJob. */
    public String toString() {
        return super.toString()+"; target: "+getTarget();
    }
}
