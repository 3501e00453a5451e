package com.melsanor.markupbean;

/**
 * This interface is a repository of integer constants that are internal to a
 * MarkupBean
 *
 */
public interface MarkupConstants
{

    /**
     * Constant
     */
    int STATE_NONE = 0;

    /**
     * Constant
     */
    int STATE_ONE = 1;

    /**
     * Constant
     */
    int STATE_TWO = 2;

    /**
     * Constant
     */
    int STATE_THREE = 3;

    /**
     * Constant
     */
    int STATE_FOUR = 4;

    /**
     * Constant
     */
    int STATE_FIVE = 5;

    /**
     * Constant
     */
    int MODE_ONE = 1;

    /**
     * Constant
     */
    int MODE_TWO = 2;

}
