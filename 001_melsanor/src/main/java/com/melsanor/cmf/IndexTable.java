/*
 * Reads a fixed-layout table from a DataInput: 257 IndexEntry records of 8 bytes each, then four
 * ints for origin and extent, 2072 bytes in all. Each load replaces every entry.
 */
package com.melsanor.cmf;

import java.io.DataInput;
import java.io.IOException;

public class IndexTable {

	private IndexEntry[] entries = new IndexEntry[257];
	private int originX, originY, width, height;

	public void load(DataInput input) throws IOException {
		for (int i = 0; i < entries.length; i++) {
			entries[i] = new IndexEntry(this);
			entries[i].load(input);
		}
		originX = input.readInt();
		originY = input.readInt();
		width = input.readInt();
		height = input.readInt();
	}
}
