/*
 * Radio button type with no members beyond the shared button contract.
 */
package com.melsanor.gui;

public interface CRadioButton extends CAbstractButton
{
}
