package com.melsanor.graphics2d;

/**
 * Rule for combining drawn pixels with the destination.
 */
public interface CComposite
{
}
