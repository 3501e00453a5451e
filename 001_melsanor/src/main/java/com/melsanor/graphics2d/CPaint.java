package com.melsanor.graphics2d;

/**
 * Fill pattern (gradient or texture) used for coloring operations.
 */
public interface CPaint
{
}
