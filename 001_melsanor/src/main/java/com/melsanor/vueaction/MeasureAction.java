package com.melsanor.vueaction;

/**
 * Marker interface with no members; it only tags actions as measure actions.
 */
public interface MeasureAction 
{
}
