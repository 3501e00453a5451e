package com.melsanor.util;

import java.util.NoSuchElementException;

/**
 * Yields int items. A true from hasNext does not promise that next succeeds.
 */
public interface Enumerator {

    /**
     * determines if there is a next element Note: next() may fail if this is called twice and
     * returns true. This is because the element may have been removed from by another thread.
     *
     *
     */
    public boolean hasNext();

    /**
     * <p>
     * retrieve the next item if available
     * </p>
     *
     * @exception NoSuchElementException if no items remain
     *
     *
     */
    public int next() throws NoSuchElementException;
}
