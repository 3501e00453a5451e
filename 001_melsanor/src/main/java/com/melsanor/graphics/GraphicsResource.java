package com.melsanor.graphics;

/**
 * A drawing resource that holds system resources until released.
 */
public interface GraphicsResource
{
    /**
     * Frees the resources; the object is not used afterwards.
     */
    public void release();
}
