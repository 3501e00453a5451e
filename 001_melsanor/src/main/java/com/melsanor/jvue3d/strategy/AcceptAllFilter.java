/*
 * A node condition whose accept method returns true for every node, so nothing is filtered out.
 */
package com.melsanor.jvue3d.strategy;

/**
 * The AcceptAllFilter accepts all nodes.
 */
class AcceptAllFilter implements NodeCondition
{
    private final VisibilityStrategy owner;

    AcceptAllFilter(VisibilityStrategy owner) {
        this.owner = owner;
    }

    public boolean accept(ViewNode node) {
        return true;
    }
}
