package com.melsanor.gui.border;

/**
 * Toolkit-neutral border; the toolkit borders implement it.
 */
public interface CBorder
{
}
