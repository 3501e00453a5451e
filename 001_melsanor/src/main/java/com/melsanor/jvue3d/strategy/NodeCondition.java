package com.melsanor.jvue3d.strategy;

/**
 * Interface for filtering out nodes based on a condition.
 * Particular nodes are selected by the accept() method.
 */
public interface NodeCondition {
    /**
     * Returns true to keep the node.
     */
    boolean accept(ViewNode node);
}
