package com.melsanor.geom3d;

/**
 * Exception thrown in response to a runtime error when working with Geom3D entities.
 *
 * @see Evaluator
 */
public class GeomException extends Exception
{
    /** Creates an exception without a detail message. */
    public GeomException()
    {
        // Leaves the detail message null, so getMessage() returns null and callers must not rely
        // on it for reporting.
        super();
    }

    /**
     * Creates an exception with a detail message.
     * @param msg the detail message.
     */
    public GeomException(String msg)
    {
        super(msg);
    }
}
