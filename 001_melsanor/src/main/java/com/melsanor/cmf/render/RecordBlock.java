package com.melsanor.cmf.render;

import com.melsanor.cmf.RenderContext;
import com.melsanor.cmf.util.BandCacheManager;
import com.melsanor.cmf.util.BandTable;
import com.melsanor.core.PAN_Rectangle;

import java.io.IOException;

/**
 * The page of record proxies written for one layer of an <code>IndexedRecordStore</code>.
 * The proxies are kept in a band table. Every GROUP_SIZE consecutive records of the page share
 * one index entry whose bounds are the union of the regions painted for them; the cursors skip
 * a whole group when its bounds miss the clip.
 */
class RecordBlock {
    private static final int BAND_CAPACITY = 512;
    /**
     * Example: records 0-14 share index entry 0 and records 15-29 share entry 1.
     */
    private static final int GROUP_SIZE = 15;
    private final short key;
    private final BandCacheManager dataSource;
    private BandTable records = null;
    private int recordCount = 0;
    /** Per index: x, y, width, height; NaN for an entry without bounds. */
    private double[] indexBounds = new double[64];
    private int indexCount = 0;
    private boolean[] unbounded = new boolean[16];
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
        // A new index entry opens at records 0, 15, 30, and so on, before recordCount moves past
        // the new record.
        if (recordCount % GROUP_SIZE == 0) {
            if (indexCount * 4 == indexBounds.length) {
                double[] grown = new double[indexBounds.length * 2];
                System.arraycopy(indexBounds, 0, grown, 0, indexBounds.length);
                indexBounds = grown;
                // The flags grow to indexCount * 2, which is the doubled bounds length divided by
                // four, keeping both arrays sized for the same number of entries.
                boolean[] grownFlags = new boolean[indexCount * 2];
                System.arraycopy(unbounded, 0, grownFlags, 0, indexCount);
                unbounded = grownFlags;
            }
            indexBounds[indexCount * 4] = Double.NaN;
            unbounded[indexCount] = false;
            indexCount++;
        }
        recordCount++;
    }

    final int getRecordCount() {
        return recordCount;
    }

    final RecordProxy readRecord(int index, RecordProxy entry) throws IOException {
        return (RecordProxy) records.readAt(index, entry);
    }

    final int getRecordOffset(int index) {
        // Maps a record to its index entry; for example, record 31 belongs to entry 31 / 15 = 2.
        return index / GROUP_SIZE;
    }

    final int getIndexCount() {
        return indexCount;
    }

    /**
     * Adds the region of the record last appended to the bounds of its group. A null region
     * leaves the group without bounds, so it is never skipped.
     */
    final void paintRegion(PAN_Rectangle region, RenderContext context, PAN_Rectangle clip) throws IOException {
        // Applies to the newest group, so this must be called after appendRecord for the same
        // record.
        int group = indexCount - 1;
        if (group < 0) {
            return;
        }
        if (region == null) {
            unbounded[group] = true;
            return;
        }
        int i = group * 4;
        if (Double.isNaN(indexBounds[i])) {
            indexBounds[i] = region.getX();
            indexBounds[i + 1] = region.getY();
            indexBounds[i + 2] = region.getWidth();
            indexBounds[i + 3] = region.getHeight();
        } else {
            // When a clip is given it holds the union, so its previous value is overwritten.
            PAN_Rectangle union = (clip != null) ? clip : new PAN_Rectangle();
            union.setRectangle(indexBounds[i], indexBounds[i + 1], indexBounds[i + 2], indexBounds[i + 3]);
            union.add(region);
            indexBounds[i] = union.getX();
            indexBounds[i + 1] = union.getY();
            indexBounds[i + 2] = union.getWidth();
            indexBounds[i + 3] = union.getHeight();
        }
        if (bounds == null) {
            bounds = new PAN_Rectangle(region);
        } else {
            bounds.add(region);
        }
    }

    /**
     * Returns the bounds of one index entry in clip (or a new rectangle), or null when the entry
     * has none.
     */
    final PAN_Rectangle renderRecord(int index, RenderContext context, PAN_Rectangle clip) throws IOException {
        // Entries with a null region or no bounds return null, so a cursor never skips them.
        if (index < 0 || index >= indexCount || unbounded[index] || Double.isNaN(indexBounds[index * 4])) {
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
        // The arrays are kept. appendRecord resets each entry to NaN and false as it reuses it.
        bounds = null;
    }
}
