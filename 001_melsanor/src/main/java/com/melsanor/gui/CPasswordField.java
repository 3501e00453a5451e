/*
 * Password field type; it adds no members to CTextField.
 */
package com.melsanor.gui;

public interface CPasswordField extends CTextField
{
	
}
