/*
 * Trims the requested levels of mesh nodes when the tree asks for more polygons than free memory
 * allows, or for more visible polygons than a per-frame budget. apply works out both residues,
 * then walks the tree. It takes from each eligible node a share of the visible residue first, then
 * a share of the total residue chosen by the node's state. The walk stops once both residues are
 * covered. tryApply skips the interval check when little memory is available.
 */
package com.melsanor.jvue3d.strategy;

import com.melsanor.util.Memory;
import com.melsanor.util.Messages;

/**
 * Prune back polygon request based on resource capacity.
 */
public class ResourceStrategy extends Strategy {
    private static final int FACTOR = 3;
    // Don't mess with too small meshes.
    private static final int MINIMUM_DOWNLOAD = 25;

    public void apply(StrategyContext context) {
        ViewTree nodes = context.getNodes();
        PruningIterator it = nodes.iterator();
        int residTotal = nodes.getTotalSize();
        // These are the sizes held under states 1, 0 and 2, the same codes the switch below tests.
        int residVisible = nodes.getSizeAt(1);
        int residInvisible = nodes.getSizeAt(0);
        int residPinned = nodes.getSizeAt(2);
        double residVisibleLevel = 0;
        double visibleLevel = 0;
        double totalLevel = 0;

        int frameRate = context.getStats().getPreferredFrameRate();
        int visibleLimit = context.getStats().getLastLevel();
        if (visibleLimit > 0 && frameRate > 0) {
            // For example, a last level of 60000 at 30 frames per second allows 2000 per frame. A
            // size of 5000 under state 1 then leaves a residue of 3000.
            visibleLimit /= frameRate;
            residVisibleLevel = Math.max(residVisible - visibleLimit, 0);
        }

        int totalLimit = context.computeLimit();
        // This is how far the total exceeds the memory-based limit from computeLimit, floored at
        // zero.
        residTotal = Math.max(residTotal - totalLimit, 0);

        if (residTotal <= 0 && residVisibleLevel <= 0)
            return;

        while (it.hasNext()) {
            try {
                ViewNode node = it.next();
                if (node.getShape() == null)
                    continue;
                // Only meshes are pruned
                if (node.getEntity().getType() != 4
                    || node.getMeshInfo() == null
                    || node.getCount() <= MINIMUM_DOWNLOAD) {
                    continue;
                }

                // Only nodes of entity type 4 with mesh info and a count above MINIMUM_DOWNLOAD
                // get here.
                double nodeTotal = node.getRequestedLevel();
                // adjust visible level
                if (residVisibleLevel - visibleLevel > 0) {
                    int nodeVisible = node.getState()
                        == 1? (int)nodeTotal: 0;
                    // A state-1 node at level 1000, out of 5000 with a residue of 3000, loses 600.
                    double deduction = residVisibleLevel *
                        ((double)nodeVisible / residVisible);
                    nodeTotal -= deduction;
                    visibleLevel += deduction;
                }

                // adjust total level
                if (residTotal - totalLevel > 0) {
                    double nodeCred = 0;
                    switch (node.getState()) {
                    case 0:
                        // A state-0 node loses only what it asks for above getMaxPolygons.
                        nodeCred = Math.max(nodeTotal - node.getMaxPolygons(),
                                            0);
                        break;
                    case 1:
                        // A state-1 node shares whatever total residue the other two states cannot
                        // cover. Its share is its level relative to the state-1 size less the
                        // visible residue.
                        if (residPinned + residInvisible < residTotal)
                            nodeCred = (residTotal - residPinned
                                        - residInvisible)
                                * (nodeTotal
                                   / (residVisible - residVisibleLevel));
                        break;
                    case 2:
                        // If the state-2 size alone cannot cover the residue, the node is trimmed
                        // only above getMaxPolygons. Otherwise it takes a proportional share of
                        // the residue.
                        if (residPinned < residTotal)
                            nodeCred = Math.max(nodeTotal - node.getMaxPolygons(), 0);
                        else
                            nodeCred = residTotal * (nodeTotal / residPinned);
                        break;
                    }
                    totalLevel += nodeCred;
                    nodeTotal -= nodeCred;
                }

                // The new level is written back, and the counts updated, only when the truncated
                // level has changed.
                if ((int)nodeTotal != node.getRequestedLevel()) {
                    node.setRequestedLevel((int)nodeTotal);
                    nodes.addCounts(node);
                }

                // check passed limits
                if (residTotal - totalLevel <= 0
                    && residVisibleLevel - visibleLevel <= 0)
                    // we are done
                    break;
            } catch (Exception e) {
                // A failure on one node is logged, and the loop carries on with the next node.
                Messages.msg("Exception in Resource Filter."+e);
            }
        } // while
    }

    protected long getInterval() {
        return FACTOR * getDuration();
    }

    boolean tryApply() {
        // Below 10 MB of available memory it runs on every call, ignoring the interval and the
        // applied flag.
        if (StrategyOptions.getMaxAvailableMemory() < 10 * Memory.MEGA_BYTE)
            return true;
        return super.tryApply();
    }
}
