package com.melsanor.markupbean;

/**
 * Base class for checks on the current entity creation context.
 *
 */
abstract class AbstractChecker
{

    /**
     * Subclasses return true if they are ready in the current entity creation
     * context.
     */
    abstract boolean isReady();


    /**
     * Subclasses return true if they are empty in the current entity creation
     * context.
     */
    abstract boolean isEmpty();

}
