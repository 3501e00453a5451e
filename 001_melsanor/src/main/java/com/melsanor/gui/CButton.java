/*
 * Plain push button type; it adds no members to CAbstractButton.
 */
package com.melsanor.gui;

public interface CButton extends CAbstractButton {}
