/*
 * Separator used in a toolbar; no members beyond the component contract.
 */
package com.melsanor.gui;

public interface CToolBarSeparator extends CComponent
{
}
