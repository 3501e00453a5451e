package com.melsanor.graphics2d;

/**
 * Stroke drawn by outlining the line with a pattern (arcs or bulges) instead of plain dashes.
 */
public interface CComplexStroke extends CBasicStroke
{
}
