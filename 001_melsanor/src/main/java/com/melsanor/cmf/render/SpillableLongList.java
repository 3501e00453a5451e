/*
 * Keeps an append-only list of longs with only one block of recordsPerBlock values in memory. Each
 * full block is appended to a BandTable, created on first need from the store's data source, and
 * the same in-memory block is then refilled. Reads go back through the table block by block, so
 * the unfinished tail is appended on the first read. Load failures are logged and reported as a
 * null result.
 */
package com.melsanor.cmf.render;

import com.melsanor.cmf.util.BandTable;
import com.melsanor.util.Messages;

import java.io.IOException;

class SpillableLongList {
    private int pageSize;
	private int recordsPerBlock;
    private int cursor;
    private boolean loaded;
    private LongBlock block;
    private BandTable mappingFile;
    private final IndexedRecordStore owner;

	public SpillableLongList(IndexedRecordStore owner, int pageSize, int blockSize) {
        this.owner = owner;

        loaded = false;
        block = null;
        mappingFile = null;

        this.pageSize = pageSize;
		this.recordsPerBlock = blockSize;
        cursor = 0;
        block = new LongBlock(owner, recordsPerBlock); 
	}

    private BandTable openMapping() {
        if (mappingFile == null) {
            mappingFile = new BandTable(pageSize, block.byteSize(), IndexedRecordStore.getDataSource(owner), "Record Reversing Mapping");
        }

        return mappingFile;
    }

	/**
	 * After a full block is handed to the table, the cursor is rewound and the call repeats once
	 * to store the value at position 0.
	 */
	public void append(long record) throws IOException {
        long[] indices = block.getValues();
        if (cursor < recordsPerBlock) {
            indices[cursor++] = record;
        } else {
            openMapping().append(block);
            cursor = 0;

            append(record);
        }
	}

    /**
     * Reads the numbered block into the shared LongBlock and returns its array, overwriting
     * whatever was buffered; the tail is appended only on the first load because loaded stays set
     * until reset.
     */
    private long[] loadBlock(int block) {
        try {
            BandTable mappingFile = openMapping();
            if (!this.loaded) {
                mappingFile.append(this.block);
                this.loaded = true;
            }

            mappingFile.readAt(block, this.block);
            return this.block.getValues();
        } catch (IOException ex) {
            Messages.error("Failed to load reverse mapping: " + ex);
            return null;
        }
    }

    /**
     * Example: with 1000 per block, start 1990 and count 20 take 10 values from block 1 at offset
     * 990 and 10 from block 2; each block's values are copied out before the next load replaces
     * them.
     */
    public long[] readRange(int start, int count) {
        long[] result = new long[count];

        int blockNo = start / recordsPerBlock;
        int offset = start - blockNo * recordsPerBlock;

        long[] blockResult = loadBlock(blockNo);
        if (blockResult == null) {
            return null;
        }

        int resultOffset = 0;
        while (true) {
            int blockCount = blockResult.length - offset;
            boolean isEnd = blockCount >= count;

            if (isEnd) {
                blockCount = count;
            }

            System.arraycopy(blockResult, offset, result, resultOffset, blockCount);
            if (isEnd) {
                break;
            }

            blockNo++;
            offset = 0;
            blockResult = loadBlock(blockNo);
            if (blockResult == null) {
                return null;
            }

            count -= blockCount;
            resultOffset += blockCount;
        }

        return result;
    }

    /**
     * Drops the reference to the table and rewinds the in-memory block, whose array is reused for
     * later appends.
     */
    public void reset() {
        mappingFile = null;
        cursor = 0;
        loaded = false;
    }
}
