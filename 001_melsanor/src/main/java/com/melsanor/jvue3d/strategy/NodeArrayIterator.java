/*
 * Walks a fixed array of sortable wrappers in index order, returning the view node each one wraps;
 * it reads the array it was given rather than a copy.
 */
package com.melsanor.jvue3d.strategy;

import java.util.NoSuchElementException;

class NodeArrayIterator implements NodeIterator {
    private final SortableNode[] nodes;
    private int index = 0;

    NodeArrayIterator(SortableNode list[]) {
        nodes = list;
    }

    public boolean hasNext() {
        return (index < nodes.length);
    }

    public ViewNode next() {
        if (index < nodes.length) {
            return nodes[index++].getNode();
        }
        throw new NoSuchElementException("View node iterator");
    }
}
