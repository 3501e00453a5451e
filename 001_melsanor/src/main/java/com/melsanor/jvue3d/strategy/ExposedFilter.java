package com.melsanor.jvue3d.strategy;

/**
 * Filter to get exposed entities
 */
class ExposedFilter implements NodeCondition {
    /**
     * Accepts nodes that are loaded or pinned.
     */
    public boolean accept(ViewNode listNode) {
        return (listNode.isLoaded() || listNode.isPinned());
    }
}
