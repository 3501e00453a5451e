/*
 * Bevel border type; RAISED and LOWERED name its two kinds.
 */
package com.melsanor.gui.border;

public interface CBevelBorder extends CBorder
{
	public static final int RAISED = 0;
	public static final int LOWERED = 1;
}
