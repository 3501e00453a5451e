/*
 * Component type with no members beyond the base component contract.
 */
package com.melsanor.gui;

public interface CResizer extends CComponent
{
}
