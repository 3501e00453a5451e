package com.melsanor.job;

import com.melsanor.util.CounterLock;
import com.melsanor.util.Messages;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Class which implements a simple thread pool. The user places job 
 * using <code>submit()</code> method. The job is executed by one of 
 * the threads from the pool. Threads are created on demand. The pool 
 * keeps minimum number of threads available. The same thread may run 
 * one job after another. Dead threads are removed from the pool.
 */
class ThreadPool implements PriorityChangeListener, Runnable {
	
	private int coreSize;
	private int maxSize;
	private CounterLock runningCounter;
	private Vector jobQueue;
	private Vector threads;
	private SafeThreadGroup group;
	private int threadSeq;

	/**
	 * Create simple thread pool class with default thread number.
	 */
	public ThreadPool(SafeThreadGroup threadGroup) {
		this(threadGroup, 5, 5);
	}

	/** 
	 * Create simple thread pool class with the desired number
	 * of initial threads {@code coreSize} and maximum number of
	 * threads {@code maxThreads}. When a job is submitted and all
	 * threads are busy, an extra thread is created unless
	 * {@code maxThreads} is reached.
	 * @param threadGroup  	The thread group to put all threads to.
	 * @param coreSize  	How many threads to create initially (at least 1).
	 * @param maxThreads	Maximum number of threads (at least {@code coreSize}).
	 */
	public ThreadPool(SafeThreadGroup threadGroup,
						int coreSize, 
						int maxThreads) {
		if (threadGroup == null) {
			throw new InstantiationError("Thread group is null");
		}
		group = threadGroup;
		// The sizes are clamped so there is at least one core thread and maxSize is never below
		// coreSize.
		this.coreSize = Math.max(coreSize, 1);
		this.maxSize = Math.max(maxThreads, this.coreSize);
		threadSeq = 0;
		jobQueue = new Vector();
		threads = new Vector(this.coreSize); 
		runningCounter = new CounterLock(0);
		Messages.debugMsg(55, "Starting " +  this.coreSize + " threads in group " + threadGroup.getName());
		for (int i = 0; i < this.coreSize; i++) {
			startThread();
		}
	}
	
	/**
	 * Callers must hold the threads lock or be the constructor, because threadSeq and the vector
	 * update are not otherwise guarded.
	 */
	private void startThread() {
		String name = group.getName() + " W-" + threadSeq++;
		Thread newThread = new SafelyStopableThread(group, this, name);
		threads.addElement(newThread);
		newThread.start();
	}	

	private void adjustThreads() {
		synchronized(threads) {
			for (int i = threads.size()-1; i >= 0; i--) {
				if (!((Thread)threads.elementAt(i)).isAlive()) {
					Messages.debugMsg(55, "Removing thread: " + i);
					threads.removeElementAt(i);
				}
			}
			int threadCount = threads.size();
			if (threadCount < coreSize) {
				Messages.debugMsg(55, "Creating " + (coreSize-threadCount) + " new threads");
				for (int i = threadCount; i < coreSize; i++) {
					startThread();
				}
			} 
			threadCount = threads.size();
			// Counts queued jobs plus running ones, including the job about to be inserted, so at
			// most one extra thread is added per submit.
			if (runningCounter.getValue() + jobQueue.size() >= threadCount) {
				// If all threads are busy and there're more jobs coming in,
				// create some extra threads
				if (threadCount < maxSize) {
					Messages.debugMsg(55, "Creating an extra thread in group " + group.getName());
					startThread();
				} else {
					// If we have the debug level 55, list live threads
					if (Messages.getDebugLevel() >= 55) {
						StringBuffer buf = new StringBuffer("Max number of threads in thread pool is reached. Live threads:\n");
						Enumeration enumeration = threads.elements();
						while (enumeration.hasMoreElements()) {
							Thread thread = (Thread)enumeration.nextElement();
							buf.append("  " + thread.getName() + "\n");	
						}
						Messages.debugMsg(55, buf.toString());
					}
				}
			}
		}
	}
	
	/**
	 * Returns the Thread group that threads belong to.
	 */
	public SafeThreadGroup getGroup() {
		return group;
	}

	/**
	 * Clear the queue.
	 */
	public void clearQueue() {
		synchronized(jobQueue) {
			jobQueue.removeAllElements();
		}
	}
	
	/**
	 * Returns the number of unfinished threads in the pool.
	 */
	public int getThreadCount() {
		synchronized(threads) {
			return threads.size();
		}
	}
	
	/**
	 * Get number of the running threads.
	 */
	public int getRunningCount() {
		return runningCounter.getValue();
	}

	/**
	 * Implementation of the PriorityChangeListener interface.
	 * if the priority of the job is changed, it removes from the queue
	 * and inserts it at the new location.
	 */
	public void priorityChanged(Job job) {
		synchronized(jobQueue) {
			// The job is re-inserted only if it is still waiting; a job already taken by a thread
			// is left alone.
			if (jobQueue.removeElement(job)) {
				insertJob(job);
			}
		}
	}
	
	/**
	 * Push the job into ThreadPool queue.
	 * @param newJob  Job to execute.
	 */
	public void submit(Job newJob) {
		// adjustThreads runs under the queue lock so that the job count it sees matches the queue.
		synchronized(jobQueue) {
			adjustThreads();
			insertJob(newJob);
			newJob.queue(this);
			jobQueue.notify();
			Messages.debugMsg(55, "Job " + newJob + " is pushed into the queue");
		}
	}

	private void insertJob(Job newJob) {
		// Scans from the tail, so a job goes after all jobs of equal or higher priority. Jobs of
		// equal priority keep FIFO order.
		for (int i = jobQueue.size()-1; i >= 0; i--) {
			if (((Job)jobQueue.elementAt(i)).getPriority() >= newJob.getPriority()) {
				jobQueue.insertElementAt(newJob, i+1);
				return;
			}
		}
		jobQueue.insertElementAt(newJob, 0);
	}

	/**
	 * Run the java <code>Runnable</code> in this ThreadPool, how fast 
	 * will depend on the number of threads available.
	 */
	public void submitRunnable(Runnable runnable) {
		this.submit(new RunnableJob(runnable));
	}
	
	/**
	 * Run the java <code>Runnable</code> in this ThreadPool under the 
	 * specified name.
	 */
	public void submitNamed(String name, Runnable runnable) {
		this.submit(new RunnableJob(name, runnable));
	}

	/** 
	 * Terminates this pool safely. All queued jobs are discarded.
	 */
	public void shutdown() {
		terminate(true);
	}

	/**
	 * Stops all threads in this thread pool and discards all pending jobs.
	 * @param safely  passed to the thread group's <code>kill()</code>.
	 */
	public void terminate(boolean safely) {
		synchronized(threads) {
			// With zero sizes, adjustThreads never starts replacement threads after the kill.
			maxSize = 0;
			coreSize = 0;
		}
		clearQueue();
		group.kill(safely);
	}

	/**
	 * Top-level method, executed by threads in this ThreadPool.
	 * Implements <code>Runnable</code> interface.
	 * It takes the queued jobs one by one and executes them until
	 * the thread is stopped.
	 */
	public void run() {
		SafelyStopableThread thd = (SafelyStopableThread)Thread.currentThread();
		String current_name = thd.getName();
		try {
			while (true) {
				Job job = null;
				// The job is fetched and prepared while holding the queue lock.
				synchronized (jobQueue) {
					if (jobQueue.size() == 0) {
						try {
							jobQueue.wait();
						} catch (InterruptedException ex) {
							// Leave only if the thread was asked to stop.
							if (thd.isStopped()) {
								break;
							}
							
						}
					}
					if (jobQueue.size() > 0) {
						job = (Job)jobQueue.firstElement();
						jobQueue.removeElementAt(0);
						Messages.debugMsg(55, "Got job: " + job);
					} else {
						Messages.debugMsg(55, "Queue size is 0");
					}
					// The running count goes up only for jobs that will actually run, which keeps
					// it balanced with the decrement in finally.
					if (job != null && job.prepare(thd)) {
						runningCounter.increment();
					} else {
						// Our job is canceled, do not run it at all
						job = null;
					}
				}
				if (job != null) {
					try {
						thd.setName(job.getName() + "[" + current_name + "]");
		 				job.doWork();			// Execute it.
	            	} catch (Exception ex) {
	            		// The job had a run-time exception. Recover the thread by
	            		// finishing the job. 
						Messages.debugMsg(55, "Unexpected exception when executing job: " + job, ex);
						job.setException(ex);
	            	} finally {
	            		// complete() and the decrement run even if doWork throws an Error, keeping
	            		// the job state and the running count correct.
	            		job.complete();
		            	runningCounter.decrement();
		            	thd.setName(current_name);
					}
				}
				if (thd.isStopped()) {
					break;
				} else {
					// Clears any stray interrupt so the next job does not start already
					// interrupted.
					if (Thread.interrupted()) {
						// In case some bug sets interrupted state, clear it.
						Messages.debugMsg(55, "Cleared interrupted state of the thread");
					}
				}
			}
		} catch (ThreadDeath _ex) {
			// Hard kill; the cleanup is done in the finally block.
		} catch (Throwable ex) {
			Messages.debugMsg(55, "Unexpected exception in ThreadPool.run()", ex);
		} finally {
			synchronized(threads) {
				// A thread that leaves the loop removes itself; adjustThreads starts replacements
				// on the next submit.
				threads.removeElement(thd);
			}
			Messages.debugMsg(55, "Thread " + thd.getName() + " has been stopped");
	   	}
	}
	
}
