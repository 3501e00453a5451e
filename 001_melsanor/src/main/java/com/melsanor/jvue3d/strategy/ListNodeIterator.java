package com.melsanor.jvue3d.strategy;

import java.util.List;
import java.util.NoSuchElementException;

/**
 * NodeIterator backed by a List.
 */
class ListNodeIterator implements NodeIterator {
    private final List nodes;
    private int index = 0;

    /**
     * Creates a node iterator backed by list.
     *
     * @param aList   list containing view nodes, cannot be null
     */
    private ListNodeIterator(List aList) {
        nodes = aList;
    }

    public boolean hasNext() {
        return index < nodes.size();
    }

    public ViewNode next() {
        if ( index < nodes.size() ) {
            ViewNode node = (ViewNode) nodes.get(index);
            ++index;
            return node;
        } else {
            throw new NoSuchElementException("View node iterator");
        }
    }

    /**
     * Outside this class an iterator can only be made through this constructor. The token is not
     * used.
     */
    ListNodeIterator(List aList, NodeIterationToken token) {
        this(aList);
    }
}
