package com.melsanor.cmf.render;

import com.melsanor.util.LongHashtable;

import java.io.IOException;

/**
 * An iterator of a record store
 */
class HashedRecordIterator implements EntityList {

    /**
     * The table of start positions within the record pages, keyed by
     * page key
     */
    private LongHashtable startOffsets = null;

    /**
     * The current record page being scanned
     */
    private RecordBlock currentBlock = null;

    /**
     * The number of records in the current page
     */
    private int blockCount = -1;
    
    /**
     * The index of the current record page
     */
    private int blockIndex = -1;

    /**
     * The current position in the current page
     */
    private int position = -1;

    /**
     * The current record being scanned
     */
    private RecordProxy record = new RecordProxy();

    /**
     * The store being iterated through
     */
    private final IndexedRecordStore store;

    /**
     * Creates an iterator that starts each page at the position
     * given for it in the offsets table, if any
     */
    public HashedRecordIterator(IndexedRecordStore store, LongHashtable offsets) {
        this.store = store;
        this.startOffsets = offsets;
        // Positions the cursor on the first record up front, so hasNext is valid right after
        // construction.
        advance();
    }

    /**
     * {@inheritDoc}
     */
    public int getOffset() {
        return -1;
    }

    /**
     * {@inheritDoc}
     */
    public final boolean hasNext() {
        // Once all pages are used up blockCount is 0 and position is 0, so this stays false.
        return this.position < this.blockCount;
    }

    /**
     * {@inheritDoc}
     */
    public final RecordProxy next() throws IOException {
        // The same RecordProxy is filled and returned each time, so a caller that keeps it sees it
        // overwritten by the following call.
        this.currentBlock.readRecord(this.position++, this.record);
        advance();
        return this.record;
    }

    /**
     * Moves on to the next page that has records left, if the current
     * page is used up
     */
    private void advance() {
        // Loops so that empty pages, and pages whose start offset is at or past their count, are
        // skipped.
        while (this.position >= this.blockCount) {
            // advance to next block
            ++this.blockIndex;
            this.position = 0;

            if (this.blockIndex >= IndexedRecordStore.getPageKeys(this.store).length) {
                // no more records to read
                this.blockCount = 0;
                break;
            }
            
            // get the next block
            this.currentBlock = (RecordBlock)IndexedRecordStore.getPagesByLayer(this.store)
                .get(IndexedRecordStore.getPageKeys(this.store)[this.blockIndex]);
            this.blockCount = this.currentBlock.getRecordCount();

            // A start offset replaces 0 as the first position in that page; an offset at or beyond
            // the count makes the loop move on to the next page.
            if (this.startOffsets.containsKey(IndexedRecordStore.getPageKeys(this.store)[this.blockIndex])) {
                this.position = 
                    (int)this.startOffsets.get(IndexedRecordStore.getPageKeys(this.store)[this.blockIndex]);
            }            
        }
    }

    /**
     * {@inheritDoc}
     */
    public final void skip() {  }
}
