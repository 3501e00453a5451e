package com.melsanor.jvue3d.strategy;

/**
 * Base class for filters that controls memory usage.
 * They arbitrate which nodes should satisfy which resolution level.
 */
public abstract class Strategy {
    /**
     * Timestamp of the last accepted apply, in milliseconds. measure() subtracts it to get
     * duration.
     */
    private long lastTime = 0;
    private long duration = 0;
    private boolean applied = false;

    void setLastTime(long time) {
        lastTime = time;
    }

    long getLastTime() {
        return lastTime;
    }

    void setDuration(long t) {
        duration = t;
    }

    long getDuration() {
        return duration;
    }

    void setApplied(boolean applied) {
        this.applied = applied;
    }

    boolean isApplied() {
        return applied;
    }

    /**
     * Fires at most once per cycle, and only when more than getInterval() ms have passed since the
     * last fire. It records the time and the applied flag on success.
     */
    boolean tryApply() {
        long now = System.currentTimeMillis();
        if (!applied && now - lastTime > getInterval()) {
            lastTime = now;
            applied = true;
            return true;
        }
        return false;
    }

    /**
     * Must be called after tryApply() succeeded, since it measures elapsed time since lastTime.
     */
    void measure() {
        duration = System.currentTimeMillis() - lastTime;
    }

    /**
     * Minimal interval between two filter calls.
     * @return the minimum number of milliseconds.
     */
    protected abstract long getInterval();

    /**
     * Apply the strategy to the context's viewing tree.
     */
    public abstract void apply(StrategyContext context);
}
