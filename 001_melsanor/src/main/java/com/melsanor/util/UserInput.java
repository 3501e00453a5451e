package com.melsanor.util;

/**
 * Implemented by any class that can provide user input as a string.
 */
public interface UserInput {
    /**
     * Return a string representing the user input.
     */
    public String getUserInput();

}
