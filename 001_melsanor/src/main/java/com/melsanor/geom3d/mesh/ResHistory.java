/*
 * Keeps a stack of split records packed into two int arrays: positions holds each record's start
 * offset in data, and each record is stored as its second count, then the second values, then the
 * first values. addElement appends at positions[size], popN only lowers size so later appends
 * overwrite the dropped records, and the getters read single values or whole records back by
 * index. reserve or reserveWithBuffer must run before the first addElement, since addElement
 * writes into positions without allocating it.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.util.Messages;

class ResHistory {

    private final VertexNeighborhood owner;
    /**
     * Offsets into data; record k spans positions[k] up to positions[k+1], so size+1 entries are
     * in use.
     */
    private int[] positions;
    private int[] data;
    int size;

    ResHistory(VertexNeighborhood owner) {
	this.owner = owner;
	this.size = 0;
	this.positions = null;
	this.data = null;
    }

    final void reserve(int target) {
	reserveWithBuffer(target, true);
    }   // reserve

    /**
     * Grows positions to target+1 slots when target does not fit, and with allocateBuffer makes
     * room for seven data ints per record; for target 10 that is 11 offsets and 70 ints.
     */
    final void reserveWithBuffer(int target, boolean allocateBuffer) {
	if (target > 0 && (positions == null || target >= positions.length)) {
	    Messages.debugMsg("Reallocating history size = " + target + " history.size() = " + this.getSize());
	    int[] temp = new int[target + 1];
	    // Existing offsets are copied whenever at least one record exists. With size 0 the
	    // old offsets are dropped and positions[0] is reset by addElement.
	    if (positions != null && this.getSize() > 0) {
		System.arraycopy(positions, 0, temp, 0, this.getSize() + 1);
	    }
	    positions = temp;
	    if (allocateBuffer) {
		ensureDataCapacity(target * 7);
	    }
	}   // if
    }   // reserveWithBuffer

    final int getSize() {
	return this.size;
    }   // getSize

    final void clear() {
	this.size = 0;
	this.positions = null;
	this.data = null;
    }   // clear

    final void addElement(SplitRecord rec) {
	if (rec == null) {
	    return;
	}

	try {
	    // The first record always starts at offset 0, including after popping back to empty.
	    if (this.getSize() == 0) {
		positions[0] = 0;
	    }   // if

	    int pos0 = positions[this.getSize()];
	    // Record length is one count slot plus both arrays; for 2 second and 3 first values
	    // starting at 0, pos1 is 6, data[0] is 2, data[1..2] hold the second values and data[3..5]
	    // the first.
	    int pos1 = pos0 + 1 + rec.getSecondCount() + rec.getFirstCount();
	    positions[this.getSize() + 1] = pos1;
	    if (data == null || pos1 >= data.length) {
		// Grows by a fifth beyond the needed length: pos1 of 6 asks for (int) 8.4 = 8 ints.
		ensureDataCapacity((int) (1.2 * (pos1 + 1)));
	    }   // if

	    data[pos0] = rec.getSecondCount();
	    int index = 1;
	    if (rec.getSecondCount() > 0) {
		System.arraycopy(rec.getSecondArray(), 0, data, pos0 + index, rec.getSecondCount());
		index += rec.getSecondCount();
	    }   // if
	    if (rec.getFirstCount() > 0) {
		System.arraycopy(rec.getFirstArray(), 0, data, pos0 + index, rec.getFirstCount());
	    }   // if

	    ++size;
	} catch (ArrayIndexOutOfBoundsException e) {
	    Messages.error("JetResHistory::addElement failed " + e);
	    throw e;
	}   // try .. catch
    }   // addElement

    final void pop() {
	this.popN(1);
    }   // pop

    /**
     * Only size shrinks; offsets and data stay in place until overwritten. Asking for more than
     * size, or a negative count, logs and throws.
     */
    final void popN(int n) {
	if (n <= size && n >= 0) {
	    size -= n;
	} else {
	    Messages.error("Cannot pop that much nPop=" + n + " size =" + this.size);
	    throw new ArrayIndexOutOfBoundsException(n);
	}   // if .. else
    }   // popN

    /**
     * Rebuilds record pos into rec, or into a new record when rec is null, copying the slices into
     * fresh arrays; an empty slice is passed as count 0 with null.
     */
    final SplitRecord fillElement(int pos, SplitRecord rec) {
	if (pos < 0 || pos > this.getSize()) {
	    Messages.error("ERROR resHistory(size=" + this.getSize() + "): no element at pos= " + pos);
	    return null;
	}   // if

	if (pos + 1 >= positions.length) {
	    Messages.error("Position buffer is invalid! abort");
	    return null;
	}   // if

	if (rec == null) {
	    rec = new SplitRecord(owner);
	}   // if

	int pos0 = positions[pos];
	int numData = (positions[pos + 1] - pos0);   // ... the data plus 1
										   // for the number of elements
	if (numData > 0) {
	    int n0 = data[pos0];   // first element is n(second)
	    int[] second = (n0 == 0) ? null : new int[n0];
	    // The first values take what remains after the count slot and the n0 second values.
	    int[] first = ((numData - 1 - n0) == 0) ? null : new int[numData - 1 - n0];
	    if (second != null) {
		System.arraycopy(data, pos0 + 1, second, 0, second.length);
	    }   // if
	    rec.setSecond(n0, second);
	    if (first != null) {
		System.arraycopy(data, pos0 + 1 + n0, first, 0, first.length);
		rec.setFirst(first.length, first);
	    } else {
		rec.setFirst(0, null);
	    }   // if .. else
	} else {
	    rec.setSecond(0, null);
	    rec.setFirst(0, null);
	}   // if .. else

	return rec;
    }   // fillElement

    /**
     * Returns the record's leading count, the number of second values, which getKillValue indexes.
     */
    final int getElementCount(int pos) throws ArrayIndexOutOfBoundsException {
	if (pos < 0 || pos > this.getSize()) {
	    Messages.error("ERROR resHistory(size=" + this.getSize() + "): no element at pos= " + pos);
	    throw new ArrayIndexOutOfBoundsException("ERROR resHistory(size=" + this.getSize() + "): no element at pos= " + pos);
	}   // if

	if (pos + 1 >= positions.length) {
	    Messages.error("Position buffer is invalid! abort");
	    throw new ArrayIndexOutOfBoundsException("Position buffer is invalid! abort");
	}   // if

	int pos0 = positions[pos];

	return data[pos0];

    }   // getElementCount

    final int getKillValue(int pos, int index) throws ArrayIndexOutOfBoundsException {
	if (pos < 0 || pos > this.getSize()) {
	    Messages.error("ERROR resHistory(size=" + this.getSize() + "): no element at pos= " + pos);
	    throw new ArrayIndexOutOfBoundsException("ERROR resHistory(size=" + this.getSize() + "): no element at pos= " + pos);
	}   // if

	if (pos + 1 >= positions.length) {
	    Messages.error("Position buffer is invalid! abort");
	    throw new ArrayIndexOutOfBoundsException("Position buffer is invalid! abort");
	}   // if

	int pos0 = positions[pos];
	int n0 = data[pos0];   // first element is n(second)
	if (index < 0 || index > n0 - 1) {
	    Messages.error("Kill index is invalid! abort");
	    throw new ArrayIndexOutOfBoundsException("Kill index is invalid! abort");
	}   // if

	// Second values sit right after the count slot, so index 0 reads data[pos0+1].
	return data[pos0 + 1 + index];

    }   // getKillValue

    /**
     * Returns the number of first values, which getChangeValue indexes.
     */
    final int getDataLength(int pos) throws ArrayIndexOutOfBoundsException {
	if (pos < 0 || pos > this.getSize()) {
	    Messages.error("ERROR resHistory(size=" + this.getSize() + "): no element at pos= " + pos);
	    throw new ArrayIndexOutOfBoundsException("ERROR resHistory(size=" + this.getSize() + "): no element at pos= " + pos);
	}   // if

	if (pos + 1 >= positions.length) {
	    Messages.error("Position buffer is invalid! abort");
	    throw new ArrayIndexOutOfBoundsException("Position buffer is invalid! abort");
	}   // if

	int pos0 = positions[pos];
	int n0 = data[pos0];   // first element is n(second)
	int numData = (positions[pos + 1] - pos0);   // ... the data plus 1
										   // for the number of elements

	return numData - 1 - n0;

    }   // getDataLength

    final int getChangeValue(int pos, int index) throws ArrayIndexOutOfBoundsException {
	if (pos < 0 || pos > this.getSize()) {
	    Messages.error("ERROR resHistory(size=" + this.getSize() + "): no element at pos= " + pos);
	    throw new ArrayIndexOutOfBoundsException("ERROR resHistory(size=" + this.getSize() + "): no element at pos= " + pos);
	}   // if

	if (pos + 1 >= positions.length) {
	    Messages.error("Position buffer is invalid! abort");
	    throw new ArrayIndexOutOfBoundsException("Position buffer is invalid! abort");
	}   // if

	int pos0 = positions[pos];
	int n0 = data[pos0];   // first element is n(second)
	int numData = (positions[pos + 1] - pos0);   // ... the data plus 1
										   // for the number of elements

	if (index < 0 || index > numData - n0) {
	    Messages.error("change index is invalid! abort");
	    throw new ArrayIndexOutOfBoundsException("change index is invalid! abort");
	}   // if

	// First values start after the count slot and the n0 second values.
	return data[pos0 + 1 + n0 + index];

    }   // getChangeValue

    final SplitRecord getElement(int pos) {
	return fillElement(pos, null);
    }   // getElement

    /**
     * Cuts positions to size+1 and data to positions[size], the exact used length, leaving no
     * spare room for the next append.
     */
    final void trim() {
	if (this.getSize() > 0 && positions != null) {
	    int[] temp = new int[this.getSize() + 1];
	    System.arraycopy(positions, 0, temp, 0, temp.length);
	    positions = temp;
	    int numData = positions[this.getSize()];
	    temp = new int[numData];
	    System.arraycopy(data, 0, temp, 0, temp.length);
	    data = temp;
	    Messages.debugMsg("Trimed JetResHistory");
	}   // if
    }   // trim

    /**
     * Copies only the used part of both arrays into a new history sharing the same owner; an empty
     * history clones with null arrays.
     */
    public Object clone() {
	ResHistory ret = new ResHistory(owner);
	if (this.size > 0) {
	    ret.size = this.size;
	    ret.positions = new int[this.size + 1];
	    System.arraycopy(this.positions, 0, ret.positions, 0, ret.positions.length);
	    ret.data = new int[this.positions[this.getSize()]];
	    System.arraycopy(this.data, 0, ret.data, 0, ret.data.length);
	}   // if

	return ret;
    }   // clone

    /**
     * Returns the internal array itself, so changes made through it alter this history.
     */
    final int[] getPositions() {
	return this.positions;
    }   // getPositions

    final int[] getData() {
	return this.data;
    }   // getData

    /**
     * Copies only positions[size] ints, the used part, into the larger array; reading positions
     * here needs it allocated.
     */
    final void ensureDataCapacity(int target) {
	if (target > 0 && (data == null || target > data.length)) {
	    Messages.debugMsg("Reallocating history buffer size = " + target + " m_positions[" + this.getSize() + "] = "
		    + positions[this.getSize()]);
	    int[] temp = new int[target];
	    if (data != null && data.length > 0) {
		System.arraycopy(data, 0, temp, 0, positions[this.getSize()]);
	    }   // if
	    data = temp;
	}   // if
    }   // ensureDataCapacity

}	// class
