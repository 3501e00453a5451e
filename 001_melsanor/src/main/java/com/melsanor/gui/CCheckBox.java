/*
 * Check box type with no members beyond the shared button contract.
 */
package com.melsanor.gui;

public interface CCheckBox extends CAbstractButton
{
}
