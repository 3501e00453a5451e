package com.melsanor.jvue3d.strategy;

/**
 * NodeIterator provides an iterator of ViewNodes.
 */
public interface NodeIterator {

    /**
     * Indicates if the iterator has a next value.
     *
     * @return true iff there is a next value
     */
    boolean hasNext();

    /**
     * Advances the iterator to the next value and returns it.
     *
     * @return next iterator value
     * @throws java.util.NoSuchElementException if the iteration has no more
     *                                          elements.
     */
    ViewNode next();
}
