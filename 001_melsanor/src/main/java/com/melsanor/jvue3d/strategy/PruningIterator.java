/*
 * A node iterator that adds prune, which ViewIterator uses to skip children.
 */
package com.melsanor.jvue3d.strategy;

public interface PruningIterator extends NodeIterator {
    void prune();
}
