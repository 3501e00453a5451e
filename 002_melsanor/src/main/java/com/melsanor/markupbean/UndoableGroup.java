package com.melsanor.markupbean;

/**
 * This class is used to combine a set of undoable actions into one, as if they were a
 * single action. It is an adaptation of the composite pattern.
 */
class UndoableGroup implements Undoable
{

	/**
	 * Constructor. Create a new group
	 */
	public UndoableGroup() {
		undoables = new java.util.Vector();
	}

	/**
	 * Always returns true. This is a receiver for other undoables, and as such,
	 * it's adding of them can be regarded as implicit support for undoing.
	 */
	@Override
	public boolean canUndo() {
		return true;
	}

	/**
	 * Add an action to the undoable list.
	 * @param undoable The undoable to be kept.
	 */
	public void addUndoable(Undoable undoable) {
		// Order of addition matters: undo walks the list backward and redo forward.
		undoables.addElement(undoable);
	}

	/**
	 * Performs the undo on the kept list of undoables, in reverse order of addition.
	 *
	 * @return The collected records, or null if there are none.
	 */
	@Override
	public RelationRecord[] undo() {
		java.util.Vector records = new java.util.Vector();
		RelationRecord recs[] = null;

		// Undoing in reverse order lets later actions be reverted before the ones they depended
		// on.
		for (int index = undoables.size() - 1; index >= 0; index--) {
			recs = ((Undoable) undoables.elementAt(index)).undo();
			if (recs != null) {
				for (int j = 0; j < recs.length; j++) {
					records.addElement(recs[j]);
				}
			}
		}
		// An empty result is returned as null, not as a zero-length array, to match single
		// undoables.
		if (records.size() <= 0) {
			return null;
		}
		recs = new RelationRecord[records.size()];
		for (int index = 0; index < records.size(); index++) {
			recs[index] = (RelationRecord) records.elementAt(index);
		}
		return recs;
	}

	/**
	 * Performs the redo on the kept list of undoables, in order of addition.
	 *
	 * @return The collected records, or null if there are none.
	 */
	@Override
	public RelationRecord[] redo() {
		java.util.Vector records = new java.util.Vector();
		RelationRecord recs[] = null;

		for (int index = 0; index < undoables.size(); index++) {
			recs = ((Undoable) undoables.elementAt(index)).redo();
			if (recs != null) {
				for (int j = 0; j < recs.length; j++) {
					records.addElement(recs[j]);
				}
			}
		}
		if (records.size() <= 0) {
			return null;
		}
		recs = new RelationRecord[records.size()];
		for (int index = 0; index < records.size(); index++) {
			recs[index] = (RelationRecord) records.elementAt(index);
		}
		return recs;
	}

	// A vector to contain the undoables.
	private java.util.Vector undoables = null;

}
