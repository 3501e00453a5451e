/*
 * Holds a snapshot of one view node's load state, counts and levels; ViewNode.syncStats overwrites
 * the package-visible fields from the live node, and the getters read them back.
 */
package com.melsanor.jvue3d.strategy;

/**
 * Stores a snapshot of node state.
 */
class NodeStats {
    int state;
    int count;
    int polygonCount;
    int totalCount;
    int appliedLevel;
    int requestedLevel;
    private final ViewNode owner;

    NodeStats(ViewNode node) {
        owner = node;
        state = ViewNode.STATE_LOADED;
        count = 0;
        // Stays -1 until syncStats copies getPolygons into it.
        polygonCount = -1;
        totalCount = 0;
        appliedLevel = 0;
        requestedLevel = 0;
    }

    int getState() {
        return state;
    }

    int getCount() {
        return count;
    }

    int getPolygonCount() {
        return polygonCount;
    }

    int getTotalCount() {
        return totalCount;
    }

    int getAppliedLevel() {
        return appliedLevel;
    }

    int getRequestedLevel() {
        return requestedLevel;
    }
}
