/*
 * Groups Undoable steps so they act as one: undo calls them from last added to first, redo from
 * first to last, and each collects the actions the steps return into one array.
 */
package com.melsanor.markupbean;

import java.util.Vector;

class UndoableList implements Undoable
{
	public UndoableList()
	{
		undoables = new Vector();
	}

	public boolean canUndo()
	{
		// Reports true even when the list is empty.
		return true;
	}

	public boolean isEmpty()
	{
		return undoables.isEmpty();
	}

	public void add(Undoable o)
	{
		undoables.addElement(o);
	}

	public UndoAction[] undo()
	{
		Vector actionVec = new Vector();
		// Reverse order unwinds later steps first; with A then B added, B is undone before A.
		for (int i = undoables.size() - 1; i >= 0; --i)
			{
			Undoable o = (Undoable) undoables.elementAt(i);
			UndoAction[] list = o.undo();
			if (list != null)
				{
				for (int j = 0; j < list.length; ++j)
					{
					actionVec.addElement(list[j]);
					}
				}
			}

		if (actionVec.size() > 0)
			{
			UndoAction[] list = new UndoAction[actionVec.size()];
			for (int i = 0; i < actionVec.size(); ++i)
				{
				list[i] = (UndoAction) actionVec.elementAt(i);
				}
			return list;
			}
		// Null, not an empty array, when no step returned any action.
		return null;
	}

	public UndoAction[] redo()
	{
		Vector actionVec = new Vector();
		for (int i = 0; i < undoables.size(); ++i)
			{
			Undoable o = (Undoable) undoables.elementAt(i);
			UndoAction[] list = o.redo();
			if (list != null)
				{
				for (int j = 0; j < list.length; ++j)
					{
					actionVec.addElement(list[j]);
					}
				}
			}

		if (actionVec.size() > 0)
			{
			UndoAction[] list = new UndoAction[actionVec.size()];
			for (int i = 0; i < actionVec.size(); ++i)
				{
				list[i] = (UndoAction) actionVec.elementAt(i);
				}
			return list;
			}
		return null;
	}

	private Vector undoables;
}
