/*
 * Runs the manager's update on a background thread at scheduled times. applyStrategies sets the
 * next run to now, or pushes it back by a delay when the last run falls within the window. It also
 * clears each strategy's applied flag and wakes the loop. doWork waits on the lock until the next
 * run, then calls runUpdate and applyIfIdle. Without a new signal, the job still runs every
 * MAX_WAIT milliseconds. cancel wakes the waiting thread so it can return.
 */
package com.melsanor.jvue3d.strategy;

import com.melsanor.job.Job;
import com.melsanor.util.Messages;

import java.util.Enumeration;

class StrategyJob extends Job {
    /**
     * Guards lastRun, nextRun and the strategies' applied flags between the worker thread and
     * callers.
     */
    private Object lock = new Object();
    private long lastRun = 0;
    private long nextRun = Long.MAX_VALUE;
    private static final long INITIAL_DELAY = 3000;
    private static final long MIN_INTERVAL  = 1000;
    private static final long MAX_WAIT      = 300000; // maximum wait between runs, in milliseconds

    private StrategyManager manager;
    StrategyJob(StrategyManager manager) {
        this.manager = manager;
    }

    /**
     * Signal to process event.
     * Strategies are applied at the next run, which is delayed
     * when the last run was too recent.
     */
    void applyStrategies() {
        synchronized (lock) {
            nextRun = System.currentTimeMillis();
            // Strategy durations of 200 and 100 ms and a last update of 300 ms give a delay of 375
            // ms and a window of 1125 ms. A run 500 ms ago therefore moves nextRun to now plus
            // 375.
            if (nextRun - lastRun < computeWindow())
                nextRun += computeDelay();
            Enumeration e = manager.getFilters();
            while (e.hasMoreElements())
                ((Strategy)e.nextElement()).setApplied(false);
            lock.notify();
        }
    }

    private void applyIfIdle() {
        synchronized (lock) {
            // When every strategy is applied, the flags are cleared and the job waits for a
            // signal. Otherwise another run is scheduled one delay later so the rest get a turn.
            boolean done = true;
            Enumeration e = manager.getFilters();
            while (e.hasMoreElements())
                if (!((Strategy)e.nextElement()).isApplied())
                    done = false;
            if (done) {
                e = manager.getFilters();
                while (e.hasMoreElements())
                    ((Strategy)e.nextElement()).setApplied(false);
            } else {
                nextRun = System.currentTimeMillis() + computeDelay();
            }
        }
    }

    public void doWork() {
        try {
            while(!isCanceled()) {
                long now = System.currentTimeMillis();
                synchronized (lock) {
                    // Time is read again after each wait, since wait can return early on notify.
                    while (!isCanceled() && nextRun > now) {
                        lock.wait(nextRun - now);
                        now = System.currentTimeMillis();
                    }
                    if (isCanceled())
                        return;
                    lastRun = now;
                    // Unless signalled sooner, the next run is 300000 ms away.
                    nextRun = now + MAX_WAIT;
                }
                // This runs outside the lock, so applyStrategies callers are not blocked during an
                // update.
                manager.runUpdate();
                applyIfIdle();
            }
        } catch (Exception e) {
            // An interrupted wait, or an exception from runUpdate, ends the loop for good.
            Messages.debugMsg(10,
                              "Strategy job has been interrupted", e);
        }
    }

    public void cancel() {
        super.cancel();
        synchronized (lock) {
            lock.notify();
        }
    }

    private long computeDelay() {
        long d = 0;
        synchronized (lock) {
            Enumeration e = manager.getFilters();
            while (e.hasMoreElements())
                d += ((Strategy)e.nextElement()).getDuration();
            // The delay is the larger of the summed strategy durations and the manager's last
            // duration. The 25% margin is truncated back to a long.
            d = Math.max(d, manager.getLastDurationMillis());
            d *= 1.25;
        }
        return d;
    }

    /**
     * Compute the minimum time window between updates.
     */
    private long computeWindow() {
        return 3 * computeDelay();
    }
}
