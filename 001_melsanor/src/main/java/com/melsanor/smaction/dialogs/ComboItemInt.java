package com.melsanor.smaction.dialogs;

/**
 * Store properties of an item in a combo box
 *
 */
public class ComboItemInt
{
	protected String title;
	protected int    value;
	
	/**
	 * Initializes combo item.
	 */
	public ComboItemInt( String title, int value )
	{
		this.title = title;
		this.value = value;
	}

	/**
	 * Defines the display text
	 */ 
	public String toString()
	{
		return title;
	}

	/**
	 * Returns this item's value
	 */
	public int getValue()
	{
		return value;
	}

	/**
	 * Returns this item's title
	 */
	public String getTitle()
	{
		return title;
	}
}
