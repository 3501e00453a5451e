package com.melsanor.jvue3d.strategy;

/**
 * Get notified when a strategy has been completed.
 */
public interface StrategyListener {
    /**
     * Called when all requests calculated by
     * the filter have been completed.
     */
    void onStrategyApplied();
}
