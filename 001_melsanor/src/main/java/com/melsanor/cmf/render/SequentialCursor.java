/*
 * Walks the indexed records of an IndexedRecordStore in global order from a start number, moving
 * from block to block in the slot order of pageKeys. The constructor finds the starting block
 * through the store's lookup; after that the cursor tracks its own slot and offset. next reads
 * into one reused RecordProxy, and skip jumps ahead within a block. getOffset reports the last
 * read position in the store's index numbering.
 */
package com.melsanor.cmf.render;

import java.io.IOException;

class SequentialCursor implements EntityList {
    private RecordBlock page;
    private int pageRecordCount;
    private int pageSlot;
    private int offsetInPage;
    private RecordProxy buffer;
    private final IndexedRecordStore owner;

    /**
     * On an empty store pageSlot stays -1, so hasNext is false from the start.
     */
    SequentialCursor(IndexedRecordStore owner, int startIndex) {
        this.owner = owner;
        pageSlot = -1;
        offsetInPage = -1;
        buffer = new RecordProxy();

        if (owner.getRecordCount() > 0) {
            page = IndexedRecordStore.getPageAt(owner, startIndex);
            pageRecordCount = page.getRecordCount();

            pageSlot = (int) IndexedRecordStore.getReverseIndex(owner).get(page.getKey());
            offsetInPage = startIndex - IndexedRecordStore.getPageStarts(owner)[pageSlot];
        }
    }

    /**
     * Returns the slot's index start plus the block's offset for the record read last; before any
     * read in the current block it gives the position just before the block, and once all slots
     * are used it gives the last block's index start plus its index count.
     */
    public final int getOffset() {
        int before = offsetInPage - 1;
        if (before >= 0) {
            return IndexedRecordStore.getPageIndexStarts(owner)[pageSlot] + page.getRecordOffset(before);
        } else {
            if (pageSlot < IndexedRecordStore.getPageIndexStarts(owner).length) {
                return IndexedRecordStore.getPageIndexStarts(owner)[pageSlot] - 1;
            } else {
                return IndexedRecordStore.getPageIndexStarts(owner)[pageSlot - 1] + page.getIndexCount();
            }
        }
    }

    public final boolean hasNext() {
        return (pageSlot >= 0 && pageSlot < IndexedRecordStore.getPageKeys(owner).length && offsetInPage < pageRecordCount);
    }

    /**
     * Every call returns the same buffer, so its contents change on the next call. When a block is
     * exhausted the cursor moves to the next slot; past the last slot, page stays on the last
     * block and hasNext turns false.
     */
    public final RecordProxy next() throws IOException {
        page.readRecord(offsetInPage++, buffer);

        if (offsetInPage >= pageRecordCount) {
            pageSlot++;
            offsetInPage = 0;
            if (pageSlot < IndexedRecordStore.getPageKeys(owner).length) {
                page = (RecordBlock) IndexedRecordStore.getPagesByLayer(owner).get(IndexedRecordStore.getPageKeys(owner)[pageSlot]);
                pageRecordCount = page.getRecordCount();
            }
        }

        return buffer;
    }

    /**
     * Acts only after at least one read in the current block: it moves 14 records past the next
     * unread one, e.g. offset 5 becomes 19, or to the start of the next block if that would leave
     * this one.
     */
    public final void skip() {
        int before = offsetInPage - 1;
        if (before >= 0) {
            int skipIndex = before + 15;
            if (skipIndex < pageRecordCount) {
                offsetInPage = skipIndex;
            } else {
                pageSlot++;
                offsetInPage = 0;
                if (pageSlot < IndexedRecordStore.getPageKeys(owner).length) {
                    page = (RecordBlock) IndexedRecordStore.getPagesByLayer(owner).get(IndexedRecordStore.getPageKeys(owner)[pageSlot]);
                    pageRecordCount = page.getRecordCount();
                }
            }
        }
    }
}
