/*
 * Wraps a view node so that arrays of them can be sorted by the node's distance.
 */
package com.melsanor.jvue3d.strategy;

import com.melsanor.util.Orderable;

class SortableNode implements Orderable {
    private ViewNode node;

    SortableNode(ViewNode value) {
        super();
        node = value;
    }

    public ViewNode getNode() {
        return node;
    }

    /**
     * True when the argument's distance is at most this node's; the argument must be a
     * SortableNode or the cast throws.
     */
    public boolean le(Orderable testValue) {
        return ((SortableNode) testValue).node.getDistance() <= node.getDistance();
    }
}
