package com.melsanor.core;

/**
 * Common base of the document and page information classes.
 */
public interface PAN_InfoConstants
{
}
