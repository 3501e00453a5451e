package com.melsanor.jvue3d.strategy;

import com.melsanor.jvue3d.VueModel;
import com.melsanor.jvue3d.common.AbstractVueModel;
import com.melsanor.util.Memory;

/**
 * Context shared by strategies visiting the ViewTree.
 * Contains global information, such as, statistics.
 */
public class StrategyContext {
    /**
     * Options object that also carries the runtime statistics and limits read by the strategies.
     */
    private StrategyOptions stats = new StrategyOptions();
    private VueModel model = null;
    /**
     * Stays null until refresh() builds it. getNodes() returns null before that.
     */
    private ViewTree nodes = null;

    /**
     * Recreates the viewing tree.
     */
    public void refresh() {
        createNodes();
    }

    /**
     * Retrieves the enclosing vue model.
     */
    public VueModel getModel() {
        return model;
    }

    /**
     * Retrieves the model as a viewer model.
     */
    AbstractVueModel getViewModel() {
        // The cast fails if the model is not an AbstractVueModel.
        return (AbstractVueModel) getModel();
    }

    /**
     * Associate a model to this context.
     */
    void setModel(VueModel model) {
        this.model = model;
    }

    /**
     * Retrieves performance statistics.
     */
    public StrategyOptions getStats() {
        return stats;
    }

    /**
     * Retrieves the viewing tree.
     */
    public ViewTree getNodes() {
        return nodes;
    }

    public void reset() {
    }

    private void createNodes() {
        nodes = new ViewTree(getModel());
    }

    /**
     * Compute the upper bound polygon count based on available memory.
     * A reserve of 10 megabytes is kept, and each polygon is counted
     * as 64 bytes.
     * @return The polygon count that fills up the available memory.
     */
    int computeLimit() {
        // The budget less a 10 MB reserve is clamped at zero, so the limit never falls below the
        // current hits. For example, 74 MB free leaves 64 MB / 64 = 1,048,576 polygons of
        // headroom.
        long memoryLeft = getStats().getFreeMemoryBudget()
            - 10 * Memory.MEGA_BYTE;
        memoryLeft = Math.max(memoryLeft, 0);
        // The cast to int can overflow for budgets above roughly 137 GB.
        int polygonCount = (int)(memoryLeft / 64);
        return getNodes().getTotalHits() + polygonCount;
    }
}
