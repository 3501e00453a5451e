/*
 * Raises the requested polygon level of every node that has a shape and mesh info by one growth
 * step per run. apply walks the context's view tree and hands each such node to grow, which sets
 * the new level and passes the node back to the tree's counts. An exception on one node is logged
 * and the walk goes on with the rest.
 */
package com.melsanor.jvue3d.strategy;

import com.melsanor.util.Messages;

/**
 * Strategy used to download mesh incrementally.
 * This always increases the level request.
 */
public class IncrementalStrategy extends Strategy {
    private static final double GROWTH_RATIO = 0.1;
    private static final int MIN_GROWTH = 100;
    private static final int FACTOR = 2;

    public void apply(StrategyContext context) {
        PruningIterator it = context.getNodes().iterator();
        while (it.hasNext()) {
            try {
                ViewNode node = it.next();

                if (node.getShape() == null || node.getMeshInfo() == null)
                    continue;

                grow(context, node);
            } catch (Exception e) {
                Messages.debugMsg("Unexpected exception in IncrementalFilter",
                                  e);
            }
        }
    }

    private final void grow(StrategyContext context, ViewNode node) {
        int max = node.getPolygons();
        // The step is 10% of the node's polygons, but at least 100: 5000 polygons give 500, 400
        // give 100.
        int minimum = Math.max(MIN_GROWTH, (int)(max * GROWTH_RATIO));
        // Capped at the polygon total: 4800 plus 500 gives 5000, not 5300.
        node.setRequestedLevel(Math.min(max, node.getTotalCount() + minimum));
        context.getNodes().addCounts(node);
    }

    protected long getInterval() {
        // Asks for twice the last measured run time between calls.
        return FACTOR * getDuration();
    }
}
