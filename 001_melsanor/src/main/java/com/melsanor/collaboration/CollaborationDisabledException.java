package com.melsanor.collaboration;

/**
 * Thrown when a collaboration session is requested while collaboration is disabled.
 */
public class CollaborationDisabledException extends CollaborationException {
    /**
     * Only a message is kept; no cause exception is attached.
     */
    public CollaborationDisabledException(String message) {
        super(message);
    }
}
