/*
 * Toggle button type; its pressed state is the shared selected flag.
 */
package com.melsanor.gui;

public interface CToggleButton extends CAbstractButton
{
}
