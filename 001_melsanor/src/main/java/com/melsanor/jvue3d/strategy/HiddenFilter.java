/*
 * Accepts only view nodes that are neither loaded nor pinned.
 */
package com.melsanor.jvue3d.strategy;

class HiddenFilter implements NodeCondition {
    public boolean accept(ViewNode listNode) {
        return (!listNode.isLoaded() && !listNode.isPinned());
    }
}
