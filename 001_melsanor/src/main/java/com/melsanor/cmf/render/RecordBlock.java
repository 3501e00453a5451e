package com.melsanor.cmf.render;

import com.melsanor.cmf.RenderContext;
import com.melsanor.cmf.util.BandCacheManager;
import com.melsanor.cmf.util.BandTable;
import com.melsanor.core.PAN_Rectangle;

import java.io.IOException;

/**
 * The page of record proxies written for one layer of an <code>IndexedRecordStore</code>.
 * The proxies are kept in a band table; each one carries the index of the bounds entry that
 * closes its group. paintRegion closes the group of records written since the previous call.
 */
class RecordBlock {
    private static final int BAND_CAPACITY = 512;
    private final short key;
    private final BandCacheManager dataSource;
    private BandTable records = null;
    private int recordCount = 0;
    /** Per record: the index of its bounds entry. */
    private int[] recordOffsets = new int[64];
    /** Per index: x, y, width, height; NaN for an entry without bounds. */
    private double[] indexBounds = new double[64];
    private int indexCount = 0;
    private PAN_Rectangle bounds = null;

    RecordBlock(BandCacheManager dataSource, short key) {
        this.dataSource = dataSource;
        this.key = key;
    }

    final short getKey() {
        return key;
    }

    final void appendRecord(RecordProxy entry) throws IOException {
        if (records == null) {
            records = new BandTable(BAND_CAPACITY, RecordProxy.size(), dataSource, "Record Proxy Page " + key);
        }
        records.append(entry);
        if (recordCount == recordOffsets.length) {
            int[] grown = new int[recordCount * 2];
            System.arraycopy(recordOffsets, 0, grown, 0, recordCount);
            recordOffsets = grown;
        }
        recordOffsets[recordCount++] = indexCount;
    }

    final int getRecordCount() {
        return recordCount;
    }

    final RecordProxy readRecord(int index, RecordProxy entry) throws IOException {
        return (RecordProxy) records.readAt(index, entry);
    }

    final int getRecordOffset(int index) {
        return recordOffsets[index];
    }

    final int getIndexCount() {
        return indexCount;
    }

    /**
     * Closes the current group of records with the given bounds (null for none) as its index
     * entry.
     */
    final void paintRegion(PAN_Rectangle region, RenderContext context, PAN_Rectangle clip) throws IOException {
        if (indexCount * 4 == indexBounds.length) {
            double[] grown = new double[indexBounds.length * 2];
            System.arraycopy(indexBounds, 0, grown, 0, indexBounds.length);
            indexBounds = grown;
        }
        int i = indexCount * 4;
        if (region != null) {
            indexBounds[i] = region.getX();
            indexBounds[i + 1] = region.getY();
            indexBounds[i + 2] = region.getWidth();
            indexBounds[i + 3] = region.getHeight();
            if (bounds == null) {
                bounds = new PAN_Rectangle(region);
            } else {
                bounds.add(region);
            }
        } else {
            indexBounds[i] = Double.NaN;
        }
        indexCount++;
    }

    /**
     * Returns the bounds of one index entry in clip (or a new rectangle), or null when the entry
     * has none.
     */
    final PAN_Rectangle renderRecord(int index, RenderContext context, PAN_Rectangle clip) throws IOException {
        if (index < 0 || index >= indexCount || Double.isNaN(indexBounds[index * 4])) {
            return null;
        }
        PAN_Rectangle result = (clip != null) ? clip : new PAN_Rectangle();
        int i = index * 4;
        result.setRectangle(indexBounds[i], indexBounds[i + 1], indexBounds[i + 2], indexBounds[i + 3]);
        return result;
    }

    final PAN_Rectangle getBounds() throws IOException {
        return bounds;
    }

    final void dispose() {
        if (records != null) {
            records.clear();
            records = null;
        }
        recordCount = 0;
        indexCount = 0;
        bounds = null;
    }
}
