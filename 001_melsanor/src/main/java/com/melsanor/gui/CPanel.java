/*
 * Plain panel container; adds nothing to the container contract.
 */
package com.melsanor.gui;

public interface CPanel extends CContainer
{
}
