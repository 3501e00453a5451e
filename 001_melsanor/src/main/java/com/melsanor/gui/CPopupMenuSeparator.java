/*
 * Separator inside a popup menu; declares no members of its own.
 */
package com.melsanor.gui;

public interface CPopupMenuSeparator extends CComponent
{
}
