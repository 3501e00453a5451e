/*
 * Stores drawing records in blocks, either one block per record type or, when reversing is off,
 * blocks chosen by a caller-given block index. The typed blocks are then laid out in one global
 * order so they can be read by a single record number. In reversing mode writeRecord also appends
 * one long per record to a paged stream in write order, and that stream later maps a range of
 * written records to their global positions. buildIndex must run before any iterator, bounds query
 * or lookup by global number, because those read blockKeys, blockStarts and blockRecordStarts;
 * reset discards that layout and clear also discards the records. The cursor classes walk the
 * layout forwards, backwards, over a sorted set of positions, or from a saved table of per-block
 * positions.
 */
package com.melsanor.cmf.displaylist;

import com.melsanor.cmf.DisplayContext;
import com.melsanor.cmf.util.PagedBuffer;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.io.PageStore;
import com.melsanor.util.IndexSuccession;
import com.melsanor.util.IntHashtable;
import com.melsanor.util.LongHashtable;
import com.melsanor.util.LongList;
import com.melsanor.util.Util;

import java.io.IOException;
import java.util.Enumeration;

public class RecordIndex
{
  /**
   * Mask for the low 32 bits of a packed long.
   */
  private static final long UINT_MASK = 4294967295L;
  
  private static final int BLOCK_SIZE = 8192;
  
  private PageStore input;
  
  /**
   * Blocks addressed by a caller's block index; records go here only when reversing is off and a
   * block index is given.
   */
  private IntHashtable blocksByIndex = new IntHashtable();
  
  /**
   * Last lookup made by blockForIndex, so repeated calls with the same index skip the hashtable.
   */
  private int cachedIndex = -1;
  
  private RecordBlock cachedBlock = null;
  
  /**
   * Blocks keyed by record type. With reversing off, every record written without a block index
   * goes to key 0.
   */
  private IntHashtable blocksByType = new IntHashtable();
  
  /**
   * Key of cachedTypeBlock. drawRecord with block index -1 draws into that block, so it is
   * whichever type blockForType handled last.
   */
  private short cachedType = -32768;
  
  private RecordBlock cachedTypeBlock = null;
  
  /**
   * Shared by blockAt, which works on global record numbers against blockStarts, and
   * computeBounds, which works on units against blockRecordStarts. Both store the block at
   * blockKeys[cachedRangeIndex], and each re-checks the index against its own start array before
   * reusing it.
   */
  private RecordBlock cachedRangeBlock = null;
  
  private int cachedRangeIndex = -1;
  
  /**
   * Typed block keys in global order; null until buildIndex runs.
   */
  private int[] blockKeys = null;
  
  /**
   * Set by buildIndex and counts only records in indexed blocks, while recordCount counts every
   * writeRecord call, including records in blocks left out of the index.
   */
  private int recordTotal = 0;
  
  private int recordCount = 0;
  
  private PAN_Rectangle boundsCache = null;
  
  /**
   * Holds one 8-byte entry per record written while reversing, in write order, so entry n sits at
   * byte 8n.
   */
  private PagedBuffer reversingStream = null;
  
  /**
   * blockStarts[i] is the global number of the first record of blockKeys[i]; blockRecordStarts[i]
   * is the same running sum taken over unit counts.
   */
  private int[] blockStarts = null;
  
  private int[] blockRecordStarts = null;
  
  /**
   * Maps a block key to its position in blockKeys. A type missing from this map was left out of
   * the index.
   */
  private LongHashtable typeIndexMap = new LongHashtable();
  
  /**
   * Per-block position tables, keyed either by saveCountTable's key or by the negated count from
   * rememberCount.
   */
  private IntHashtable savedCountTables = new IntHashtable();
  
  private boolean reversing = true;
  
  public RecordIndex(PageStore input)
  {
    this.input = input;
    this.reversingStream = new PagedBuffer(8192, input, 1, "Record Reversing Mapping");
  }
  
  public void setReversing(boolean reversing)
  {
    this.reversing = reversing;
  }
  
  public void writeRecord(RecordProxy record, short type, int blockIndex)
    throws IOException
  {
    // With reversing off, blockForType(0) runs even when a block index is given, so a block of
    // type 0 exists after the first write.
    RecordBlock block = blockForType(this.reversing ? type : 0);
    long entry;
    if (this.reversing)
    {
      // high 32 bits: record type, low 32 bits: position within the type's block
      entry = (long)type << 32 | block.size();
      // The entry is written before add, so the size read above is the index this record receives
      // in its type block.
      this.reversingStream.writeLong(entry);
    }
    else if (blockIndex != -1)
    {
      block = blockForIndex(blockIndex);
    }
    block.add(record);
    this.recordCount += 1;
  }
  
  public void drawRecord(PAN_Rectangle rect, int blockIndex, DrawContext context, PAN_Rectangle targetRect)
    throws IOException
  {
    // Block index -1 means the type block used by the most recent writeRecord, not a type chosen
    // here.
    if (blockIndex == -1) {
      this.cachedTypeBlock.draw(rect, context, targetRect);
    } else if (this.cachedIndex == blockIndex) {
      this.cachedBlock.draw(rect, context, targetRect);
    } else {
      blockForIndex(blockIndex).draw(rect, context, targetRect);
    }
  }
  
  public PAN_Rectangle computeBounds(int recordIndex, int blockIndex, DrawContext context, PAN_Rectangle rect)
    throws IOException
  {
    if (recordIndex < 0) {
      return null;
    }
    Object spare = null;
    PAN_Rectangle result;
    if (blockIndex == -1)
    {
      spare = null;
      int[] starts = this.blockRecordStarts;
      RecordBlock block;
      // Here recordIndex is compared with blockRecordStarts, so it counts units, not records. The
      // cached block is looked up again when the number is at or before its start, or at or past
      // the next block's start.
      if ((this.cachedRangeIndex < 0) || (starts[this.cachedRangeIndex] >= recordIndex) || ((starts.length != this.cachedRangeIndex + 1) && (starts[(this.cachedRangeIndex + 1)] <= recordIndex)))
      {
        // Linear scan for the last block whose start is at or below the number. With starts {0, 5,
        // 12} and 7, the scan stops at i = 2 and picks block 1, which gets local index 2. Empty
        // blocks share a start, and the scan picks the last of them.
        for (int i = 0; i < starts.length; i++) {
          if (starts[i] > recordIndex)
          {
            this.cachedRangeIndex = (i - 1);
            break;
          }
          this.cachedRangeIndex = i;
        }
        this.cachedRangeBlock = ((RecordBlock)this.blocksByType.get(this.blockKeys[this.cachedRangeIndex]));
        block = this.cachedRangeBlock;
      }
      else
      {
        block = this.cachedRangeBlock;
      }
      result = block.computeBounds(recordIndex - starts[this.cachedRangeIndex], context, rect);
    }
    else
    {
      result = blockForIndex(blockIndex).computeBounds(recordIndex, context, rect);
    }
    return result;
  }
  
  private RecordBlock blockForType(short type)
  {
    RecordBlock block = this.cachedTypeBlock;
    if ((this.cachedType != type) || (block == null))
    {
      block = (RecordBlock)this.blocksByType.get(type);
      if (block == null)
      {
        // Blocks are created on first use, so every type written gets a block even if buildIndex
        // later leaves it out.
        block = new RecordBlock(this.input, type);
        this.blocksByType.put(type, block);
      }
      this.cachedType = type;
      this.cachedTypeBlock = block;
    }
    return block;
  }
  
  private RecordBlock blockForIndex(int index)
  {
    RecordBlock block = this.cachedBlock;
    if ((this.cachedIndex != index) || (block == null))
    {
      block = (RecordBlock)this.blocksByIndex.get(index);
      if (block == null)
      {
        block = new RecordBlock(this.input, (short)0);
        this.blocksByIndex.put(index, block);
      }
      this.cachedIndex = index;
      this.cachedBlock = block;
    }
    return block;
  }
  
  public int getRecordCount()
  {
    return this.recordCount;
  }
  
  public int getRecordTotal()
  {
    return this.recordTotal;
  }
  
  private long[] readRawLongs(int start, int count)
  {
    long[] values = new long[count];
    try
    {
      // Entries are 8 bytes each, so entry start begins at byte start * 8. Any IOException makes
      // the whole read return null, which callers treat as no entries.
      this.reversingStream.seek(start * 8);
      for (int i = 0; i < count; i++) {
        values[i] = this.reversingStream.readLong();
      }
      return values;
    }
    catch (IOException e) {}
    return null;
  }
  
  /**
   * Returns true when any record written at positions first through last, inclusive, has a type
   * that buildIndex placed in the index. It reads the reversing stream, so it only sees records
   * written while reversing.
   */
  public boolean containsType(int first, int last)
  {
    int count = last - first + 1;
    long[] entries = readRawLongs(first, count);
    if (entries != null) {
      for (int j = 0; j < count; j++)
      {
        short type = (short)(int)(entries[j] >> 32);
        if (this.typeIndexMap.containsKey(type)) {
          return true;
        }
      }
    }
    return false;
  }
  
  private int[] recordIndicesInRange(int first, int last)
  {
    int count = last - first + 1;
    int[] noIndices = null;
    int[] indices;
    if (this.reversing)
    {
      long[] entries = readRawLongs(first, count);
      if (entries == null) {
        return noIndices;
      }
      int found = 0;
      for (int k = 0; k < count; k++)
      {
        short type = (short)(int)(entries[k] >> 32);
        if (this.typeIndexMap.containsKey(type))
        {
          int blockPosition = (int)this.typeIndexMap.get(type);
          int offset = (int)(entries[k] & 0xFFFFFFFFL);
          // The global number is the block's start plus the offset: with blockKeys {7, 3} and
          // blockStarts {0, 2}, an entry of type 3 at offset 1 maps to 3.
          long index = this.blockStarts[blockPosition] + offset;
          // found never exceeds k, so the array is compacted in place without overwriting entries
          // not yet read.
          entries[(found++)] = index;
        }
      }
      indices = new int[found];
      for (int k = 0; k < found; k++) {
        indices[k] = ((int)entries[k]);
      }
      Util.mergeSort(indices, 0, indices.length - 1, new int[indices.length]);
    }
    else
    {
      // Without reversing, write positions are used directly as global numbers.
      indices = new int[count];
      for (int i1 = 0; i1 < count; i1++)
      {
        indices[i1] = first;
        first++;
      }
    }
    return indices;
  }
  
  public void buildIndex(DisplayContext context)
  {
    LongList keyList = new LongList();
    IndexSuccession keys = this.blocksByType.keys();
    int i = 0;
    while (keys.hasNext())
    {
      int key = keys.nextIndex();
      // When reversing, only types the context gives an order for (group 0) are indexed. The type
      // goes in the high half of the packed long and its order in the low half.
      if (this.reversing)
      {
        if (context.hasOrder((byte)0, (short)key)) {
          keyList.add((long)key << 32 | context.getOrder(0, (short)key));
        }
      }
      else {
        // Without reversing, every key is kept, in the hashtable's iteration order.
        keyList.add(key);
      }
    }
    long[] entries = new long[keyList.size()];
    keyList.copyTo(entries);
    if (this.reversing) {
      // Sorts in descending order: with type 7 at order 9 and type 3 at order 2, blockKeys becomes
      // {7, 3}.
      sortLongs(entries, 0, entries.length - 1, new long[entries.length]);
    }
    this.blockKeys = new int[entries.length];
    for (int k = 0; k < entries.length; k++)
    {
      int blockKey;
      // The key is taken from the high half only when reversing; this must agree with how keyList
      // was packed above.
      if (this.reversing) {
        blockKey = (int)(entries[k] >> 32);
      } else {
        blockKey = (int)entries[k];
      }
      this.blockKeys[k] = blockKey;
      this.typeIndexMap.put(blockKey, k);
    }
    this.blockStarts = new int[this.blockKeys.length];
    this.blockRecordStarts = new int[this.blockKeys.length];
    int recordStart = 0;
    int unitStart = 0;
    // Running sums: a block of 4 records and 6 units followed by one of 2 records and 3 units
    // gives blockStarts {0, 4}, blockRecordStarts {0, 6} and recordTotal 6.
    for (int i2 = 0; i2 < this.blockStarts.length; i2++)
    {
      this.blockStarts[i2] = recordStart;
      this.blockRecordStarts[i2] = unitStart;
      RecordBlock block = (RecordBlock)this.blocksByType.get(this.blockKeys[i2]);
      if (block != null)
      {
        recordStart += block.size();
        unitStart += block.getUnitCount();
      }
    }
    this.recordTotal = recordStart;
  }
  
  public PAN_Rectangle getBounds()
    throws IOException
  {
    PAN_Rectangle bounds = this.boundsCache;
    // The result is cached until reset. Before buildIndex nothing is computed or cached and null
    // is returned; null is also returned when no indexed block has bounds.
    if ((bounds == null) && (this.blockKeys != null))
    {
      for (int i = 0; i < this.blockKeys.length; i++)
      {
        RecordBlock block = (RecordBlock)this.blocksByType.get(this.blockKeys[i]);
        PAN_Rectangle blockBounds = block.getBounds();
        if (blockBounds != null) {
          if (bounds != null) {
            bounds.add(blockBounds);
          } else {
            bounds = new PAN_Rectangle(blockBounds);
          }
        }
      }
      this.boundsCache = bounds;
    }
    return bounds;
  }
  
  private RecordProxy readRecord(int index, RecordProxy record)
    throws IOException
  {
    // blockAt is evaluated before the argument, so cachedRangeIndex already points at the chosen
    // block when its start is subtracted. For example, blockStarts {0, 4, 7} and index 5 read
    // record 1 of the second block.
    return blockAt(index).read(index - this.blockStarts[this.cachedRangeIndex], record);
  }
  
  /**
   * Stores each indexed block's current size under key. A TableIterator built from it starts every
   * block at that size, so it yields only records added to the blocks afterwards. Nothing is
   * stored before buildIndex.
   */
  public void saveCountTable(int key)
  {
    if (this.blockKeys != null)
    {
      LongHashtable counts = new LongHashtable();
      for (int i = 0; i < this.blockKeys.length; i++)
      {
        RecordBlock block = (RecordBlock)this.blocksByType.get(this.blockKeys[i]);
        if (block != null) {
          counts.put(this.blockKeys[i], block.size());
        }
      }
      this.savedCountTables.put(key, counts);
    }
  }
  
  /**
   * Adds the full sizes of blocks before blockIndex, plus recordInBlock when blockIndex names a
   * real block, plus the table's start positions for later blocks. The result equals the sum of
   * the positions that rememberCount stores.
   */
  private int countBefore(int recordInBlock, int blockIndex, LongHashtable table)
  {
    int count = 0;
    if (this.blockKeys != null)
    {
      for (int j = 0; j < blockIndex; j++)
      {
        RecordBlock block = (RecordBlock)this.blocksByType.get(this.blockKeys[j]);
        if (block != null) {
          count += block.size();
        }
      }
      if ((blockIndex >= 0) && (blockIndex < this.blockKeys.length)) {
        count += recordInBlock;
      }
      if (table != null) {
        for (int j = blockIndex + 1; j < this.blockKeys.length; j++) {
          count = (int)(count + table.get(this.blockKeys[j]));
        }
      }
    }
    return count;
  }
  
  /**
   * Sizes [4, 3, 5] with blockIndex 1, recordInBlock 2 and no table give count 6 and positions {4,
   * 2, 0}, saved under -6, so newIterator(-6) resumes at the third record of the second block.
   * Equal counts overwrite each other, and a count of 0 lands on key 0, which newIterator treats
   * as a forward start at record 0.
   */
  private int rememberCount(int recordInBlock, int blockIndex, LongHashtable table)
  {
    int count = countBefore(recordInBlock, blockIndex, table);
    if (this.blockKeys != null)
    {
      LongHashtable positions = new LongHashtable();
      for (int k = 0; k < blockIndex; k++)
      {
        RecordBlock block = (RecordBlock)this.blocksByType.get(this.blockKeys[k]);
        if (block != null) {
          positions.put(this.blockKeys[k], block.size());
        }
      }
      if ((blockIndex >= 0) && (blockIndex < this.blockKeys.length)) {
        positions.put(this.blockKeys[blockIndex], recordInBlock);
      }
      for (int k = blockIndex + 1; k < this.blockKeys.length; k++)
      {
        long value = table != null ? table.get(this.blockKeys[k]) : 0L;
        positions.put(this.blockKeys[k], value);
      }
      this.savedCountTables.put(-count, positions);
    }
    return count;
  }
  
  public void clearSavedTables()
  {
    this.savedCountTables.clear();
  }
  
  /**
   * Drops the layout from buildIndex and the lookup caches but keeps the blocks, the reversing
   * stream, recordCount and the saved tables, so buildIndex can run again over the same records.
   */
  public void reset()
  {
    this.cachedRangeBlock = null;
    this.cachedRangeIndex = -1;
    this.cachedBlock = null;
    this.cachedIndex = -1;
    this.blockRecordStarts = null;
    this.typeIndexMap.clear();
    this.recordTotal = 0;
    this.cachedType = -32768;
    this.blockKeys = null;
    this.blockStarts = null;
    this.boundsCache = null;
  }
  
  public boolean hasBlocks()
  {
    return this.blockKeys != null;
  }
  
  /**
   * Also empties every block and the stream. savedCountTables is emptied only by clearSavedTables.
   */
  public void clear()
  {
    reset();
    Enumeration blocks = this.blocksByType.elements();
    while (blocks.hasMoreElements()) {
      ((RecordBlock)blocks.nextElement()).clear();
    }
    this.blocksByType.clear();
    this.blocksByIndex.clear();
    this.reversingStream.clear();
    this.recordCount = 0;
  }
  
  /**
   * Maps a global record number to its block through blockStarts and leaves cachedRangeIndex on
   * that block. The cached block is kept only when the number is strictly after its start and
   * before the next start. Otherwise a scan picks the last block whose start is at or below the
   * number, so with starts {0, 4, 4, 7} and 4 it passes over the empty block at position 1 and
   * picks position 2.
   */
  private RecordBlock blockAt(int index)
  {
    RecordBlock found = null;
    if ((this.cachedRangeIndex >= 0) && (this.blockStarts[this.cachedRangeIndex] < index) && ((this.cachedRangeIndex + 1 >= this.blockStarts.length) || ((this.cachedRangeIndex + 1 < this.blockStarts.length) && (this.blockStarts[(this.cachedRangeIndex + 1)] > index)))) {
      found = this.cachedRangeBlock;
    }
    if (found == null)
    {
      this.cachedRangeIndex = 0;
      for (int i = 0; i < this.blockKeys.length; i++) {
        if (this.blockStarts[i] > index)
        {
          this.cachedRangeIndex = (i - 1);
          break;
        }
        this.cachedRangeIndex = i;
      }
      // A number below the first start would leave -1, so it is clamped to the first block.
      if (this.cachedRangeIndex < 0) {
        this.cachedRangeIndex = 0;
      }
      this.cachedRangeBlock = ((RecordBlock)this.blocksByType.get(this.blockKeys[this.cachedRangeIndex]));
      return this.cachedRangeBlock;
    }
    return found;
  }
  
  // Merge sort by the low 32 bits, in descending order.
  private void sortLongs(long[] values, int from, int to, long[] buffer)
  {
    if (from < to)
    {
      int middle = (from + to) / 2;
      sortLongs(values, from, middle, buffer);
      sortLongs(values, middle + 1, to, buffer);
      mergeLongs(values, from, middle, to, buffer);
    }
  }
  
  private void mergeLongs(long[] values, int from, int middle, int to, long[] buffer)
  {
    int left = from;
    int leftEnd = middle;
    int right = middle + 1;
    int rightEnd = to;
    int out = 0;
    while ((left <= leftEnd) && (right <= rightEnd)) {
      // Ties keep the left element first, so the sort is stable and keys with equal order stay in
      // their collected order.
      if ((values[left] & 0xFFFFFFFFL) >= (values[right] & 0xFFFFFFFFL))
      {
        buffer[(out++)] = values[(left++)];
      }
      else
      {
        buffer[(out++)] = values[(right++)];
      }
    }
    while (left <= leftEnd) {
      buffer[(out++)] = values[(left++)];
    }
    while (right <= rightEnd) {
      buffer[(out++)] = values[(right++)];
    }
    for (int i1 = 0; i1 < out; i1++) {
      values[(from + i1)] = buffer[i1];
    }
  }
  
  /**
   * Non-negative starts are global record numbers. Negative starts must be keys stored by
   * rememberCount or saveCountTable; any other negative value gives null.
   */
  public RecordCursor newIterator(int start)
  {
    if (start >= 0) {
      return new ForwardIterator(start, -1);
    }
    if (this.savedCountTables.containsKey(start)) {
      return new TableIterator((LongHashtable)this.savedCountTables.get(start));
    }
    return null;
  }
  
  /**
   * Walks one block from blocksByIndex. Its hasNext still reads blockKeys, so buildIndex must have
   * run.
   */
  public RecordCursor newBlockIterator(int blockIndex)
  {
    return new ForwardIterator(0, blockIndex);
  }
  
  public PAN_Rectangle getBlockBounds(int blockIndex)
  {
    // An unknown index creates and caches an empty block.
    RecordBlock block = blockForIndex(blockIndex);
    return block.getBounds();
  }
  
  public RecordCursor newReverseIterator()
  {
    return new ReverseIterator();
  }
  
  public RecordCursor newReverseIteratorAt(int start)
  {
    return new ReverseIterator(start);
  }
  
  public RecordCursor newRangeIterator(int first, int last)
  {
    return new IntArrayIterator(first, last);
  }
  
  /**
   * Reads the records written at positions first through last in global order, skipping types left
   * out of the index. Skipping, stepping back and marking do nothing in this cursor.
   */
  private class IntArrayIterator
    implements RecordCursor
  {
    private int position;
    
    private int[] indices;
    
    private RecordProxy proxy = new RecordProxy();
    
    public IntArrayIterator(int first, int last)
    {
      this.indices = RecordIndex.this.recordIndicesInRange(first, last);
      this.position = 0;
    }
    
    public int getUnitIndex()
    {
      return -1;
    }
    
    public boolean hasNext()
    {
      // indices is null when the stream read failed.
      return (this.indices != null) && (this.position < this.indices.length);
    }
    
    public RecordProxy next()
      throws IOException
    {
      RecordIndex.this.readRecord(this.indices[(this.position++)], this.proxy);
      return this.proxy;
    }
    
    public void skipChunk() {}
    
    public final void skip(int count) {}
    
    public final void stepBack() {}
    
    public int mark()
    {
      return 0;
    }
    
    @Override
    public String toString()
    {
      return "num = " + this.indices.length;
    }
  }
  
  /**
   * Walks global records from the end toward the start. recordIndex is the next record to return,
   * and it stays below 0 only once the walk has passed the first block.
   */
  private class ReverseIterator
    implements RecordCursor
  {
    private RecordBlock block;
    
    private int blockIndex = -1;
    
    private RecordProxy proxy = new RecordProxy();
    
    private int recordIndex = -1;
    
    ReverseIterator()
    {
      if (RecordIndex.this.getRecordTotal() > 0)
      {
        // Starts at the last record of the last indexed block.
        this.blockIndex = (RecordIndex.this.blockKeys.length - 1);
        this.block = ((RecordBlock)RecordIndex.this.blocksByType.get(RecordIndex.this.blockKeys[this.blockIndex]));
        this.recordIndex = (this.block.size() - 1);
      }
    }
    
    ReverseIterator(int start)
    {
      if (RecordIndex.this.getRecordTotal() > 0)
      {
        this.block = RecordIndex.this.blockAt(start);
        this.blockIndex = ((int)RecordIndex.this.typeIndexMap.get(this.block.getKey()));
        this.recordIndex = (start - RecordIndex.this.blockStarts[this.blockIndex]);
      }
    }
    
    /**
     * Reports the unit number of the record returned last, which sits at recordIndex + 1. When
     * that position is past this block, the walk has just stepped back from the next block, and
     * that block's first unit is returned. Before any read in the last block the result is the
     * total unit count, and it is 0 once the walk has passed the first block.
     */
    public int getUnitIndex()
    {
      int following = this.recordIndex + 1;
      if (this.blockIndex < 0) {
        return 0;
      }
      if (following < this.block.size()) {
        return RecordIndex.this.blockRecordStarts[this.blockIndex] + this.block.getUnitOffset(following);
      }
      if (this.blockIndex + 1 < RecordIndex.this.blockRecordStarts.length) {
        return RecordIndex.this.blockRecordStarts[(this.blockIndex + 1)];
      }
      return RecordIndex.this.blockRecordStarts[this.blockIndex] + this.block.getUnitCount();
    }
    
    public final boolean hasNext()
    {
      return (this.blockIndex >= 0) && (this.recordIndex >= 0);
    }
    
    public final RecordProxy next()
      throws IOException
    {
      RecordProxy result = this.block.read(this.recordIndex--, this.proxy);
      if (this.recordIndex < 0) {
        previousBlock();
      }
      return result;
    }
    
    /**
     * Chunks are 15 records long, and target is always one below a multiple of 15. After reading
     * record 20 the next read is 14; after reading 14 or lower, the walk moves to the previous
     * block's last record. Nothing happens before a record of this block has been read.
     */
    public final void skipChunk()
    {
      int following = this.recordIndex + 1;
      if (following < this.block.size())
      {
        int remainder = (following + 1) % 15;
        int target = following - (remainder == 0 ? 15 : remainder);
        if (target > 0) {
          this.recordIndex = target;
        } else {
          previousBlock();
        }
      }
    }
    
    /**
     * While count covers the records left, whole blocks are consumed: with 3 records left, count 5
     * and a previous block of 4, the walk moves to that block with 2 left to skip and ends at its
     * record 1.
     */
    public final void skip(int count)
    {
      for (int available = this.recordIndex + 1; count >= available; available = this.block.size())
      {
        count -= available;
        previousBlock();
      }
      this.recordIndex -= count;
    }
    
    public final void stepBack() {}
    
    public int mark()
    {
      return 0;
    }
    
    /**
     * Past the first block, blockIndex becomes -1 and block keeps the old block, which ends
     * hasNext.
     */
    private final void previousBlock()
    {
      this.blockIndex -= 1;
      if (this.blockIndex >= 0)
      {
        this.block = ((RecordBlock)RecordIndex.this.blocksByType.get(RecordIndex.this.blockKeys[this.blockIndex]));
        this.recordIndex = (this.block.size() - 1);
      }
    }
  }
  
  /**
   * Resumes a walk from a per-block position table: each block starts at its stored position, or
   * at 0 if the table lacks its key.
   */
  private class TableIterator
    implements RecordCursor
  {
    private LongHashtable table;
    
    private RecordBlock block = null;
    
    private int blockSize = -1;
    
    private int blockIndex = -1;
    
    private int recordInBlock = -1;
    
    private RecordProxy proxy = new RecordProxy();
    
    public TableIterator(LongHashtable table)
    {
      this.table = table;
      // The fields start at -1, so advance enters its loop and moves to the first block with
      // records left.
      advance();
    }
    
    public int getUnitIndex()
    {
      return -1;
    }
    
    public final boolean hasNext()
    {
      return this.recordInBlock < this.blockSize;
    }
    
    public final RecordProxy next()
      throws IOException
    {
      this.block.read(this.recordInBlock++, this.proxy);
      advance();
      return this.proxy;
    }
    
    // Moves to the next block with records left, starting at the saved position of each block.
    private void advance()
    {
      while (this.recordInBlock >= this.blockSize)
      {
        this.blockIndex += 1;
        this.recordInBlock = 0;
        if (this.blockIndex >= RecordIndex.this.blockKeys.length)
        {
          // At the end blockSize and recordInBlock are both 0, which ends hasNext.
          this.blockSize = 0;
          break;
        }
        this.block = ((RecordBlock)RecordIndex.this.blocksByType.get(RecordIndex.this.blockKeys[this.blockIndex]));
        this.blockSize = this.block.size();
        if (this.table.containsKey(RecordIndex.this.blockKeys[this.blockIndex])) {
          this.recordInBlock = ((int)this.table.get(RecordIndex.this.blockKeys[this.blockIndex]));
        }
      }
    }
    
    public final void skipChunk() {}
    
    public final void skip(int count) {}
    
    /**
     * Moving back into an earlier block goes to its last record, not to its table position.
     */
    public void stepBack()
    {
      if (this.recordInBlock == 0)
      {
        this.blockIndex -= 1;
        if ((this.blockIndex >= 0) && (this.blockIndex < RecordIndex.this.blockKeys.length))
        {
          this.block = ((RecordBlock)RecordIndex.this.blocksByType.get(RecordIndex.this.blockKeys[this.blockIndex]));
          this.blockSize = this.block.size();
          this.recordInBlock = (this.blockSize - 1);
        }
      }
      else
      {
        this.recordInBlock -= 1;
      }
    }
    
    public int mark()
    {
      // Passes the table so that blocks not yet reached keep their saved starting positions in the
      // new entry.
      return RecordIndex.this.rememberCount(this.recordInBlock, this.blockIndex, this.table);
    }
  }
  
  /**
   * Walks global records forward from a given number, or walks one blocksByIndex block when a
   * block index is given. recordInBlock is the next record to return.
   */
  private class ForwardIterator
    implements RecordCursor
  {
    private RecordBlock block;
    
    private int blockSize;
    
    private int blockIndex = -1;
    
    private int recordInBlock = -1;
    
    private RecordProxy proxy = new RecordProxy();
    
    ForwardIterator(int start, int fixedBlockIndex)
    {
      if (fixedBlockIndex != -1)
      {
        this.block = RecordIndex.this.blockForIndex(fixedBlockIndex);
        this.blockSize = this.block.size();
        this.blockIndex = 0;
        this.recordInBlock = 0;
      }
      else if (RecordIndex.this.getRecordTotal() > 0)
      {
        this.block = RecordIndex.this.blockAt(start);
        this.blockSize = this.block.size();
        this.blockIndex = ((int)RecordIndex.this.typeIndexMap.get(this.block.getKey()));
        this.recordInBlock = (start - RecordIndex.this.blockStarts[this.blockIndex]);
      }
    }
    
    /**
     * Reports the unit number of the record returned last. At the start of a block the result is
     * one below that block's first unit, so blockRecordStarts {0, 6} at block 1 gives 5. Past the
     * last block, block still holds the last block, so its start plus its unit count gives the
     * total.
     */
    public final int getUnitIndex()
    {
      int previous = this.recordInBlock - 1;
      if (previous >= 0) {
        return RecordIndex.this.blockRecordStarts[this.blockIndex] + this.block.getUnitOffset(previous);
      }
      if (this.blockIndex < RecordIndex.this.blockRecordStarts.length)
      {
        return RecordIndex.this.blockRecordStarts[this.blockIndex] - 1;
      }
      return RecordIndex.this.blockRecordStarts[(this.blockIndex - 1)] + this.block.getUnitCount();
    }
    
    public final boolean hasNext()
    {
      return (this.blockIndex >= 0) && (this.blockIndex < RecordIndex.this.blockKeys.length) && (this.recordInBlock < this.blockSize);
    }
    
    public final RecordProxy next()
      throws IOException
    {
      this.block.read(this.recordInBlock++, this.proxy);
      if (this.recordInBlock >= this.blockSize) {
        nextBlock();
      }
      return this.proxy;
    }
    
    /**
     * The next read lands 15 records after the last one read, skipping 14. If that would leave the
     * block, the walk moves to the next block's first record. Nothing happens before a record of
     * this block has been read.
     */
    public final void skipChunk()
    {
      int previous = this.recordInBlock - 1;
      if (previous >= 0)
      {
        int target = previous + 15;
        if (target < this.blockSize) {
          this.recordInBlock = target;
        } else {
          nextBlock();
        }
      }
    }
    
    /**
     * While count covers the records left, whole blocks are consumed: with 2 left here, count 5
     * and a next block of 4, the walk moves on with 3 left to skip and ends at record 3.
     */
    public final void skip(int count)
    {
      for (int available = this.blockSize - this.recordInBlock; count >= available; available = this.blockSize - this.recordInBlock)
      {
        count -= available;
        nextBlock();
      }
      this.recordInBlock += count;
    }
    
    public void stepBack()
    {
      // At a block start, the cursor moves to the previous block's last record.
      if (this.recordInBlock == 0)
      {
        this.blockIndex -= 1;
        if ((this.blockIndex >= 0) && (this.blockIndex < RecordIndex.this.blockKeys.length))
        {
          this.block = ((RecordBlock)RecordIndex.this.blocksByType.get(RecordIndex.this.blockKeys[this.blockIndex]));
          this.blockSize = this.block.size();
          this.recordInBlock = (this.blockSize - 1);
        }
      }
      else
      {
        this.recordInBlock -= 1;
      }
    }
    
    public int mark()
    {
      // No table is passed, so blocks after the current one are stored with position 0.
      return RecordIndex.this.rememberCount(this.recordInBlock, this.blockIndex, null);
    }
    
    /**
     * Past the last block, block and blockSize keep their last values, which getUnitIndex relies
     * on.
     */
    private final void nextBlock()
    {
      this.blockIndex += 1;
      this.recordInBlock = 0;
      if (this.blockIndex < RecordIndex.this.blockKeys.length)
      {
        this.block = ((RecordBlock)RecordIndex.this.blocksByType.get(RecordIndex.this.blockKeys[this.blockIndex]));
        this.blockSize = this.block.size();
      }
    }
  }
}
