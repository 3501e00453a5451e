/*
 * Stores render records in one RecordBlock per layer and joins them into a single numbered
 * sequence for reading and painting. writeRecord appends to the layer's block. While mapping is
 * enabled it also logs one packed (layer, position-in-block) entry per write in reverseMapping.
 * buildIndex must run before any read: it picks and orders the page slots, then fills pageKeys,
 * reverseIndex and the pageStarts/pageIndexStarts prefix sums that later lookups use to turn a
 * global number into a slot plus an offset. Cursor classes reach the private state through the
 * package-level static accessors. reset drops the index, while dispose also frees the blocks.
 */
package com.melsanor.cmf.render;

import com.melsanor.cmf.RenderContext;
import com.melsanor.cmf.RenderState;
import com.melsanor.cmf.util.BandCacheManager;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.util.Enumerator;
import com.melsanor.util.IntHashtable;
import com.melsanor.util.LongHashtable;
import com.melsanor.util.LongVector;
import com.melsanor.util.Util;

import java.io.IOException;
import java.util.Enumeration;

public class IndexedRecordStore {
    private static final long UINT32_MASK = 0xffffffffL;
    /**
     * Maps each layer key to its RecordBlock; entries are added only by getPage and removed only
     * by dispose.
     */
    private IntHashtable pages = new IntHashtable();
    /**
     * currentLayer and currentPage cache the block written to last, so consecutive writes to one
     * layer skip the table lookup; the start value -32768 together with a null currentPage forces
     * the first getPage call to look the block up.
     */
    private short currentLayer = -32768;
    private RecordBlock currentPage = null;
    /**
     * lastPage and cachedPageIndex remember the slot found by the last read lookup; renderRecord
     * and getPageFor share them, each re-checking the slot against its own start table before
     * reusing it.
     */
    private RecordBlock lastPage = null;
    private int cachedPageIndex = -1;
    /**
     * Layer keys in slot order as set by buildIndex; null means the store is not indexed.
     */
    private int[] pageKeys = null;
    /**
     * recordCount is the total over indexed blocks, set by buildIndex, while writeCount counts
     * every write since the last dispose.
     */
    private int recordCount = 0;
    private int writeCount = 0;
    private PAN_Rectangle bounds = null;
    private BandCacheManager dataSource;
    // XXX: Magic numbers galore here!
    private SpillableLongList reverseMapping = new SpillableLongList(this, 1000, 1000);
    /**
     * pageStarts[i] is the global number of the first record in slot i; pageIndexStarts[i] is the
     * same sum taken over the blocks' index counts.
     */
    private int[] pageStarts = null;
    private int[] pageIndexStarts = null;
    /**
     * Maps a page key to its slot in pageKeys; a layer missing here was left out of the index.
     */
    private LongHashtable reverseIndex = new LongHashtable();
    /**
     * Capture id to a LongHashtable of page key to record count, filled by saveState.
     */
    private IntHashtable savedStates = new IntHashtable();
    private boolean mappingEnabled = true;

    public IndexedRecordStore(BandCacheManager dataSource) {
        this.dataSource = dataSource;
    }
    
    public void setMappingEnabled(boolean flag) {
        mappingEnabled = flag;
    }

    /**
     * With mapping on, the record goes to its own layer's block and the key holds the layer in the
     * upper 32 bits and the block's count before the append in the lower 32; e.g. a third record
     * on layer 4 logs (4 << 32) | 2. With mapping off every record goes to block 0 and nothing is
     * logged.
     */
    public void writeRecord(RecordProxy entry, short layer) throws IOException {
        RecordBlock target = getPage(mappingEnabled ? layer : 0);
        if (mappingEnabled) {
            long key = ((long) layer << 32) | target.getRecordCount();
            reverseMapping.append(key);
        }
        target.appendRecord(entry);
        writeCount++;
    }

    public void paintRegion(PAN_Rectangle region, RenderContext context, PAN_Rectangle clip) throws IOException {
        currentPage.paintRegion(region, context, clip);
    }

    /**
     * index counts in the index space of pageIndexStarts, not in record numbers; a negative index
     * returns null, and buildIndex must have run first.
     */
    public PAN_Rectangle renderRecord(int index, RenderContext context, PAN_Rectangle clip) throws IOException {
        if (index < 0) {
            return null;
        }

        RecordBlock source = null;
        int[] pageOffsets = pageIndexStarts;

        // The cached slot is reused only when index lies strictly after its start and before the
        // next slot's start; otherwise a linear scan picks the last slot whose start is not above
        // index. Example: starts {0, 10, 25} and index 12 give slot 1 and local index 2.
        if (cachedPageIndex < 0 || pageOffsets[cachedPageIndex] >= index ||
                (pageOffsets.length != cachedPageIndex + 1 && pageOffsets[cachedPageIndex + 1] <= index)) {

            for (int i = 0; i < pageOffsets.length; i++) {
                if (pageOffsets[i] > index) {
                    cachedPageIndex = i - 1;
                    break;
                }
                cachedPageIndex = i;
            }

            source = (RecordBlock) pages.get(pageKeys[cachedPageIndex]);
            lastPage = source;
        } else {
            source = lastPage;
        }

        PAN_Rectangle bounds = source.renderRecord(index - pageOffsets[cachedPageIndex], context, clip);
        return bounds;
    }

    /**
     * Returns the block for a layer, creating and registering an empty one on first use, and
     * updates the write cache.
     */
    private RecordBlock getPage(short layerIndex) {
        RecordBlock current = currentPage;

        if (currentLayer != layerIndex || current == null) {
            current = (RecordBlock) pages.get(layerIndex);
            if (current == null) {
                current = new RecordBlock(dataSource, layerIndex);
                pages.put(layerIndex, current);
            }
            currentLayer = layerIndex;
            currentPage = current;
        }
        return current;
    }

    public int getWriteCount() {
        return writeCount;
    }

    public int getRecordCount() {
        return recordCount;
    }

    /**
     * Turns the inclusive write range start..end into sorted global record numbers. With mapping,
     * each logged entry is split into layer and in-block position, entries whose layer has no slot
     * are dropped, and the rest become pageStarts[slot] + position, compacted to the front of
     * refs; a failed read of the log gives null. Without mapping the result is start, start + 1,
     * ..., end.
     */
    private int[] readIndices(int start, int end) {
        int[] indices = null;
        int count = end - start + 1;

        if (mappingEnabled) {
        	long[] refs = reverseMapping.readRange(start, count);
        	if (refs == null) {
                return indices;
        	}

            int index = 0;
        	for (int i = 0; i < count; i++) {
        		short layer = (short) (refs[i] >> 32);
        		if (reverseIndex.containsKey(layer)) {
                    int currentPage = (int) reverseIndex.get(layer);
                    int relativeIndex = (int) (refs[i] & UINT32_MASK);
                    // Example: entry (4 << 32) | 2, with layer 4 in slot 1 and pageStarts {0, 3},
                    // yields 5.
                    long absoluteIndex = pageStarts[currentPage] + relativeIndex;
                    refs[index++] = absoluteIndex;
        		}
        	}

            indices = new int[index];
            for (int i = 0; i < indices.length; i++) {
                indices[i] = (int) refs[i];
            }
            // sort the resolved indices
            Util.mergeSort(indices, 0, indices.length - 1, new int[indices.length]);
    	} else {
            indices = new int[count];
            for (int i = 0; i < indices.length; i++) {
                indices[i] = start++;
            }
    	}
        
        return indices;
    }

    /**
     * With mapping, only visible layers are kept, each packed with the state's layer index in the
     * lower 32 bits and sorted by that value, highest first; without mapping the raw keys are kept
     * in table order. Slot i then gets its page key, a reverseIndex entry and prefix-summed
     * starts, so blocks of 3 and 5 records give pageStarts {0, 3} and recordCount 8.
     */
    public void buildIndex(RenderState state) {
        LongVector layerIndices = new LongVector();

        Enumerator keys = pages.keys();
        while (keys.hasNext()) {
            int key = keys.next();
            if (mappingEnabled) {
                if (isLayerVisible(state, (byte) 0, (short) key)) {
                    layerIndices.addElement(((long) key << 32) | (long) state.getLayerIndex(0, (short) key));
                }
            } else {
                layerIndices.addElement((long) key);
            }
        }

		long[] keyIndices = new long[layerIndices.size()];
		layerIndices.copyInto(keyIndices);
        if (mappingEnabled) {
		    sortKeys(keyIndices, 0, keyIndices.length - 1, new long[keyIndices.length]);
        }

        pageKeys = new int[keyIndices.length];
        for (int i = 0; i < keyIndices.length; i++) {
            int pageKey;

            // The page key comes from the upper 32 bits when the state is comparable and from the
            // lower 32 bits otherwise.
            if (state.isComparable()) {
                pageKey = (int) (keyIndices[i] >> 32);
            } else {
                pageKey = (int) keyIndices[i];
            }
            pageKeys[i] = pageKey;
            reverseIndex.put(pageKey, i);
        }

        pageStarts = new int[pageKeys.length];
        pageIndexStarts = new int[pageKeys.length];

        int recordStart = 0;
        int indexStart = 0;
        for (int i = 0; i < pageStarts.length; i++) {
            pageStarts[i] = recordStart;
            pageIndexStarts[i] = indexStart;

            RecordBlock source = (RecordBlock) pages.get(pageKeys[i]);
            if (source != null) {
                recordStart += source.getRecordCount();
                indexStart += source.getIndexCount();
            }
        }

        recordCount = recordStart;
    }

    /**
     * Lazily unions the bounds of all indexed blocks and caches the result until reset; returns
     * null when not indexed or when no block reports bounds.
     */
    public PAN_Rectangle getBounds() throws IOException {
        PAN_Rectangle bounds;

        bounds = this.bounds;
        if (bounds == null && pageKeys != null) {
            RenderContext context = new RenderContext();

            for (int i = 0; i < pageKeys.length; i++) {
                RecordBlock current = (RecordBlock) pages.get(pageKeys[i]);
                PAN_Rectangle currentBounds = current.getBounds();
                if (currentBounds != null) {
                    if (bounds != null) {
                        bounds.add(currentBounds);
                    } else {
                        // The first rectangle is copied so that add does not enlarge the block's
                        // own bounds.
                        bounds = new PAN_Rectangle(currentBounds);
                    }
                }
            }
            this.bounds = bounds;
        }

        return bounds;
    }

    /**
     * getPageFor is evaluated first and sets cachedPageIndex, which the subtraction then reads, so
     * the offset always matches the returned block.
     */
    private RecordProxy readRecord(int index, RecordProxy entry) throws IOException {
        return getPageFor(index).readRecord(index - pageStarts[cachedPageIndex], entry);
    }

    /**
     * Snapshots each indexed block's record count under captureId and does nothing before
     * buildIndex; openCursor looks up only negative ids, so only those snapshots can be reopened
     * there.
     */
    public void saveState(int captureId) {
        LongHashtable stateTable;
        RecordBlock source;

        if (pageKeys != null) {
            stateTable = new LongHashtable();
            for (int i = 0; i < pageKeys.length; i++) {
                source = (RecordBlock) pages.get(pageKeys[i]);
                if (source != null) {
                    stateTable.put(pageKeys[i], source.getRecordCount());
                }
            }

            savedStates.put(captureId, stateTable);
        }
    }

    /*
     * discards all saved states
     */
    public void clearStates() {
        savedStates.clear();
    }

    /**
     * Drops the read index, bounds and read caches but keeps the blocks, the write log and saved
     * states, so buildIndex can run again over the same data.
     */
    public void reset() {
        lastPage = null;
        cachedPageIndex = -1;
        pageIndexStarts = null;
        reverseIndex.clear();
        recordCount = 0;
        currentLayer = -32768;
        pageKeys = null;
        pageStarts = null;
        bounds = null;
    }

    public boolean isIndexed() {
        return pageKeys != null;
    }

    /**
     * Also disposes every block, empties the block table and rewinds the write log and writeCount;
     * savedStates is left as it is.
     */
    public void dispose() {
        reset();

        Enumeration elements = pages.elements();
        while (elements.hasMoreElements()) {
            RecordBlock current = (RecordBlock) elements.nextElement();
            current.dispose();
        }
        pages.clear();

        reverseMapping.reset();
        writeCount = 0;
    }

    /**
     * The same lookup as renderRecord but over pageStarts, that is, record numbers; because the
     * cache test needs entryIndex strictly above the slot start, the first record of a slot always
     * triggers the scan.
     */
    private RecordBlock getPageFor(int entryIndex) {
        RecordBlock source = null;

        if (cachedPageIndex >= 0 && pageStarts[cachedPageIndex] < entryIndex &&
                (cachedPageIndex + 1 >= pageStarts.length ||
                (cachedPageIndex + 1 < pageStarts.length && pageStarts[cachedPageIndex + 1] > entryIndex))) {
            source = lastPage;
        }

        if (source == null) {
            cachedPageIndex = 0;

            int index = 0;
            while (index < pageKeys.length) {
                if (pageStarts[index] > entryIndex) {
                    cachedPageIndex = index - 1;
                    break;
                }
                cachedPageIndex = index;

                index++;
            }

            source = (RecordBlock) pages.get(pageKeys[cachedPageIndex]);
            lastPage = source;
        }

        return source;
    }

    /**
     * Layer -1 and layers the state does not know count as visible; only a layer whose state is 0
     * is hidden.
     */
    private boolean isLayerVisible(RenderState state, byte layerGroup, short layerIndex) {
    	if (layerIndex == -1) {
    		return true;
    	}

        PAN_LAYER layer = state.getLayer(layerGroup, layerIndex);
        if (layer == null) {
            return true;
        }

        if (layer.getState() == 0) {
            return false;
        }

        return true;
    }

    /**
     * Top-down merge sort over list[start..end] inclusive, ordering by the lower 32 bits only;
     * scratch must be at least as long as the range.
     */
    private void sortKeys(long[] list, int start, int end, long[] scratch) {
        if (start < end) {
            int middle = (start + end) / 2;

            sortKeys(list, start, middle, scratch);
            sortKeys(list, middle + 1, end, scratch);
            mergeKeys(list, start, middle, end, scratch);
        }
    }

    private void mergeKeys(long[] list, int start, int middle, int end, long[] scratch) {
        int index1 = start;
        int endIndex1 = middle;
        int index2 = middle + 1;
        int endIndex2 = end;
        int i = 0;

        while ((index1 <= endIndex1) && (index2 <= endIndex2)) {
            // Taking from the left half on ties keeps the sort stable, and >= makes the order
            // descending.
            if ((list[index1] & UINT32_MASK) >= (list[index2] & UINT32_MASK)) {
                scratch[i] = list[index1];
                index1++;
            } else {
                scratch[i] = list[index2];
                index2++;
            }
            i++;
        }

        while (index1 <= endIndex1) {
            scratch[i] = list[index1];
            index1++;
            i++;
        }

        while (index2 <= endIndex2) {
            scratch[i] = list[index2];
            index2++;
            i++;
        }

        // Copies the merged run back, since scratch is reused at every level.
        for (int j = 0; j < i; j++) {
            list[start + j] = scratch[j];
        }
    }

    /**
     * A non-negative start gives a cursor walking records from that number; a negative value is
     * treated as a capture id from saveState, and null is returned when no such snapshot exists.
     */
    public EntityList openCursor(int startIndex) {
        EntityList result = null;

        if (startIndex >= 0) {
            result = new SequentialCursor(this, startIndex);
        } else {
            if (savedStates.containsKey(startIndex)) {
                result = new HashedRecordIterator(this, (LongHashtable) savedStates.get(startIndex));
            }
        }

        return result;
    }

    public EntityList openFullCursor() {
        return new ReverseRecordIterator(this);
    }

    public EntityList openRangeCursor(int startIndex, int endIndex) {
        return new ArrayRecordIterator(this, startIndex, endIndex);
    }

    /**
     * Package-level accessors let the cursor and list classes reach private state and private
     * methods.
     */
    static RecordBlock getPageAt(IndexedRecordStore store, int entryIndex) {
        return store.getPageFor(entryIndex);
    }

    static LongHashtable getReverseIndex(IndexedRecordStore store) {
        return store.reverseIndex;
    }

    static int[] getPageStarts(IndexedRecordStore store) {
        return store.pageStarts;
    }

    static int[] getPageIndexStarts(IndexedRecordStore store) {
        return store.pageIndexStarts;
    }

    static int[] getPageKeys(IndexedRecordStore store) {
        return store.pageKeys;
    }

    static IntHashtable getPagesByLayer(IndexedRecordStore store) {
        return store.pages;
    }

    static int[] resolveIndices(IndexedRecordStore store, int start, int end) {
        return store.readIndices(start, end);
    }

    static RecordProxy readRecordAt(IndexedRecordStore store, int index, RecordProxy entry) throws IOException {
        return store.readRecord(index, entry);
    }

    static BandCacheManager getDataSource(IndexedRecordStore store) {
        return store.dataSource;
    }
}
