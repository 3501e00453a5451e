package com.melsanor.cmf.render;

import java.io.IOException;

/**
 * An iterator of a record store over an array of record offsets
 */
class ArrayRecordIterator implements EntityList {

    /**
     * The index of the current record offset being visited
     */
    private int index = -1;

    /**
     * The record offsets being visited
     */
    private int[] offsets = null;

    /**
     * The current record being scanned
     */
    private RecordProxy record = new RecordProxy();

    /**
     * The store of records being processed
     */
    private final IndexedRecordStore store;

    /**
     * Creates an iterator over the record offsets read from the store
     */
    public ArrayRecordIterator(IndexedRecordStore store, int layer0, int layer1) {
        // The offsets are read once here; later changes to the store do not change this iterator.
        this.store = store;
        this.offsets = IndexedRecordStore.resolveIndices(this.store, layer0, layer1);
        this.index = 0;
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
    public boolean hasNext() {
        // A null offsets array is handled as an empty iteration.
        return  this.offsets != null && this.index < this.offsets.length;
    }

    /**
     * {@inheritDoc}
     */
    public RecordProxy next() throws IOException {
        // The shared RecordProxy is refilled on each call, so callers must copy it to keep it.
        IndexedRecordStore.readRecordAt(this.store, this.offsets[this.index++], this.record);
        return this.record;
    }

    /**
     * {@inheritDoc}
     */
    public void skip() {  }
    
    /**
     * {@inheritDoc}
     */
    public String toString() {
        return "num = " + this.offsets.length;
    }
}
