/*
 * One 8-byte record of an IndexTable: load reads an int offset, then a short size, then short
 * flags, overwriting earlier values.
 */
package com.melsanor.cmf;

import java.io.DataInput;
import java.io.IOException;

public class IndexEntry {

	private int offset;
	private short size;
	private short flags;
	private final IndexTable owner;

	public IndexEntry(IndexTable owner) {
		this.owner = owner;
	}

	void load(DataInput input) throws IOException {
		offset = input.readInt();
		size = input.readShort();
		flags = input.readShort();
	}
}
