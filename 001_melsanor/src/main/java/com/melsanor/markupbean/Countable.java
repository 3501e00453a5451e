package com.melsanor.markupbean;

/**
 * Implemented by objects that provide a way to count how many elements they
 * contain.
 */
public interface Countable
{
    /**
     * Returns the number of elements.
     * @return number of elements
     */
    public int count();
}
