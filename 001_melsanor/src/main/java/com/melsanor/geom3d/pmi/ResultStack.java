/*
 * Array-backed stack of ContactResult entries. Popped entries stay in their slots above the top,
 * so takeAvailable can hand one back for reuse.
 */
package com.melsanor.geom3d.pmi;

class ResultStack
{
	private static final int INITIAL_CAPACITY = 5;
	private static final int GROW_STEP = 5;
	
	private int size;
	private ContactResult[] items;
	private final CurveWalker owner;
	
	public ResultStack(CurveWalker owner)
	{
		this.owner = owner;
		this.items = new ContactResult[INITIAL_CAPACITY];
		this.size = 0;
	}
	
	public void push(ContactResult result)
	{
		grow();
		this.items[this.size++] = result;
	}
	
	/**
	 * Callers must pop only a non-empty stack. On an empty one, the index -1 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public ContactResult pop()
	{
		return (this.items[--this.size]);
	}
	
	public ContactResult peek()
	{
		ContactResult sr = null;
		if (this.size > 0)
		{
			sr = this.items[this.size - 1];
		}
		return (sr);
	}
	
	/**
	 * Scans from the top slot upward and returns the first leftover entry, or null if there is
	 * none. It clears that slot so the same object is not handed out twice.
	 */
	private ContactResult takeAvailable()
	{
		ContactResult sr = null;
		for (int i = this.size; i < this.items.length; i++)
		{
			sr = this.items[i];
			if (sr != null)
			{
				this.items[i] = null;
				break;
			}
		}
		return (sr);
	}
	
	/**
	 * Adds five slots when full, so a capacity of 5 becomes 10.
	 */
	private void grow()
	{
		int width = this.items.length;
		if (this.size >= width)
		{
			int newWidth = width + GROW_STEP;
			ContactResult[] newItems = new ContactResult[newWidth];
			System.arraycopy(this.items, 0, newItems, 0, width);
			this.items = newItems;
		}
	}

	static ContactResult takeAvailableOf(ResultStack receiver)
	{
		return (receiver.takeAvailable());
	}
}
