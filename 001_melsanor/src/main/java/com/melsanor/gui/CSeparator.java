/*
 * Separator component; declares nothing beyond the base component contract.
 */
package com.melsanor.gui;

public interface CSeparator extends CComponent
{
}
