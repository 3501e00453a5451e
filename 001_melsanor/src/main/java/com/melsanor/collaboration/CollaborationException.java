/*
 * Checked exception for collaboration failures, built with or without a message.
 */
package com.melsanor.collaboration;

public class CollaborationException extends Exception {
    public CollaborationException() {
        super();
    }

    public CollaborationException(String message) {
        super(message);
    }
}
