/*
 * Etched border type with no members beyond CBorder.
 */
package com.melsanor.gui.border;

public interface CEtchedBorder extends CBorder
{
}
