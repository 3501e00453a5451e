package com.melsanor.cmf.render;

import java.io.IOException;

/**
 * An iterator of a record store in reverse order, from the last record
 * to the first.
 */
class ReverseRecordIterator implements EntityList {
    
    /**
     * The current record page being visited
     */
    private RecordBlock currentBlock = null;

    /**
     * The index of the current record page
     */
    private int blockIndex = -1;

    /**
     * The current position in the current record page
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
     * Creates an iterator positioned at the store's last record
     */
    ReverseRecordIterator(IndexedRecordStore store) {
        this.store = store;
        // With no records blockIndex stays -1, so hasNext is false and next must not be called.
        if (store.getRecordCount() > 0) {
            this.blockIndex = IndexedRecordStore.getPageKeys(this.store).length - 1;
            this.currentBlock = (RecordBlock)IndexedRecordStore.getPagesByLayer(this.store)
                    .get(IndexedRecordStore.getPageKeys(this.store)[this.blockIndex]);
            this.position = this.currentBlock.getRecordCount() - 1;
        }
    }

    /**
     * {@inheritDoc}
     */
    public int getOffset() {
        
        // position has already moved past the last returned record, so one above it is that
        // record.
        int pos = this.position + 1;
        
        if (this.blockIndex < 0) {
            // no records left
            return 0;
        }
        else if (pos < this.currentBlock.getRecordCount()) {
            // offset of the last returned record
            return 
                IndexedRecordStore.getPageIndexStarts(this.store)[this.blockIndex] 
                + this.currentBlock.getRecordOffset(pos);
        }
        else if (this.blockIndex + 1 < IndexedRecordStore.getPageIndexStarts(this.store).length) {
            // start of the following page
            return IndexedRecordStore.getPageIndexStarts(this.store)[this.blockIndex + 1];
        }
        else {
            // end of the last page
            return 
                IndexedRecordStore.getPageIndexStarts(this.store)[this.blockIndex] + this.currentBlock.getIndexCount();
        }
    }

    /**
     * {@inheritDoc}
     */
    public final boolean hasNext() {
        // Both must hold; blockIndex drops below 0 after the first page is used up.
        return this.blockIndex >= 0 && this.position >= 0;
    }

    /**
     * {@inheritDoc}
     */
    public final RecordProxy next() throws IOException {
        // The shared RecordProxy is refilled on each call, so earlier results are overwritten.
        RecordProxy rec = this.currentBlock.readRecord(this.position--, this.record);
        if (this.position < 0) {
            // Moving to the previous page keeps position at that page's last record so hasNext
            // sees it.
            --this.blockIndex;
            if (this.blockIndex >= 0) {
                // get the previous block
                this.currentBlock = (RecordBlock)IndexedRecordStore.getPagesByLayer(this.store)
                    .get(IndexedRecordStore.getPageKeys(this.store)[this.blockIndex]);
                this.position = this.currentBlock.getRecordCount() - 1;
            }
        }
        return rec;
    }

    /**
     * Skips back to the closest earlier record of the current page
     * whose index plus one is a multiple of 15, or to the last record
     * of the previous page if there is none.
     */
    public final void skip() {
        // pos is the index of the last returned record in the current page.
        int pos = this.position + 1;
        if (pos < this.currentBlock.getRecordCount()) {
            // same page
            int ordinal = (pos + 1) % 15;
            // Example: pos 20 gives ordinal 6 and previous 14; pos 29 gives ordinal 0 and previous
            // 14.
            int previous = pos - ((ordinal == 0) ? 15 : ordinal);
            
            // A result of 0 or less is treated as leaving the page, so record 0 is never a skip
            // target.
            if (previous > 0) {
                // stay on the same page
                this.position = previous;
            }
            else {
                --this.blockIndex;
                if (this.blockIndex >= 0) {
                    // get the previous block
                    this.currentBlock = (RecordBlock)IndexedRecordStore.getPagesByLayer(this.store)
                        .get(IndexedRecordStore.getPageKeys(this.store)[this.blockIndex]);
                    this.position = this.currentBlock.getRecordCount() - 1;
                }
            }
        }
    }
}
