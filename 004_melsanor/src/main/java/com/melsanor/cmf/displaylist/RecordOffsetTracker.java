/*
 * Collects one entry per text-bearing record while a visitor pass runs over display-list records.
 * TextRecord2, TextRecord and StringRecord are tracked, and every other record kind is ignored.
 * Each entry goes into three parallel lists, so entry i of getOffsets, getSizes and getIndices
 * describes the same record. The running position adds up record lengths, which gives each
 * record's starting character in the concatenated text. A StringRecord also leaves a pending count
 * that takePending hands out once.
 */
package com.melsanor.cmf.displaylist;

import com.melsanor.cmf.records.AnchorRecord;
import com.melsanor.cmf.records.BitmapRecord;
import com.melsanor.cmf.records.BoxedRecord;
import com.melsanor.cmf.records.BrushRecord;
import com.melsanor.cmf.records.BrushRecord2;
import com.melsanor.cmf.records.ChordRecord;
import com.melsanor.cmf.records.ClipRecord;
import com.melsanor.cmf.records.CompressedDibRecord;
import com.melsanor.cmf.records.DibRecord;
import com.melsanor.cmf.records.EllipseRecord;
import com.melsanor.cmf.records.EscapeRecord;
import com.melsanor.cmf.records.ExtTextRecord;
import com.melsanor.cmf.records.FillRecord;
import com.melsanor.cmf.records.GlyphSource;
import com.melsanor.cmf.records.ImageRecord;
import com.melsanor.cmf.records.LineRecord;
import com.melsanor.cmf.records.MarkerRecord;
import com.melsanor.cmf.records.MetaVisitor;
import com.melsanor.cmf.records.PairBasedRecord;
import com.melsanor.cmf.records.PaletteRecord;
import com.melsanor.cmf.records.PointRecord;
import com.melsanor.cmf.records.PolyPointsRecord;
import com.melsanor.cmf.records.PolygonRecord;
import com.melsanor.cmf.records.PolygonRecord2;
import com.melsanor.cmf.records.RegionRecord;
import com.melsanor.cmf.records.RoundRectRecord;
import com.melsanor.cmf.records.SimpleRecord;
import com.melsanor.cmf.records.StringRecord;
import com.melsanor.cmf.records.TextRecord;
import com.melsanor.cmf.records.TextRecord2;
import com.melsanor.util.LongList;

import java.io.IOException;

class RecordOffsetTracker
  implements MetaVisitor
{
  /**
   * The value of its getRecordIndex at visit time is what each entry stores as the record's
   * offset.
   */
  private TextSearcher.DisplayListCharSequence source = null;
  
  private LongList offsets = new LongList();
  
  private LongList sizes = new LongList();
  
  private LongList indices = new LongList();
  
  /**
   * Set by each StringRecord and cleared by takePending. A later StringRecord overwrites a count
   * that has not yet been taken.
   */
  private int pendingCount = 0;
  
  /**
   * Sum of the lengths of all records tracked so far.
   */
  private int position = 0;
  
  RecordOffsetTracker(TextSearcher.DisplayListCharSequence source)
  {
    this.source = source;
  }
  
  public int size()
  {
    return this.offsets.size();
  }
  
  /**
   * Each getter copies into a new array of size(). The three lists grow together in trackRecord,
   * so the arrays always have equal length.
   */
  public long[] getOffsets()
  {
    long[] values = new long[size()];
    this.offsets.copyTo(values);
    return values;
  }
  
  public long[] getSizes()
  {
    long[] values = new long[size()];
    this.sizes.copyTo(values);
    return values;
  }
  
  public long[] getIndices()
  {
    long[] values = new long[size()];
    this.indices.copyTo(values);
    return values;
  }
  
  public int getPosition()
  {
    return this.position;
  }
  
  /**
   * Lengths 5 then 3 store start positions 0 and 5 and leave position at 8.
   */
  private void trackRecord(GlyphSource record)
  {
    this.offsets.add(this.source.getRecordIndex());
    this.sizes.add(record.getLength());
    this.indices.add(this.position);
    this.position += record.getLength();
  }
  
  private void setPending(int count)
  {
    this.pendingCount = count;
  }
  
  /**
   * Returns the count once; a second call gives 0 until another StringRecord is visited.
   */
  int takePending()
  {
    int count = this.pendingCount;
    this.pendingCount = 0;
    return count;
  }
  
  public void visit(TextRecord2 record)
  {
    trackRecord(record);
  }
  
  public void visit(TextRecord record)
  {
    trackRecord(record);
  }
  
  public void visit(StringRecord record)
    throws IOException, InterruptedException
  {
    trackRecord(record);
    int first = record.getExtraA();
    // extraA and extraB are treated as an inclusive range, so 2 and 6 give a pending count of 5.
    setPending(record.getExtraB() - first + 1);
  }
  
  /**
   * Non-text records leave every list and the pending count unchanged.
   */
  public void visit(LineRecord record)
    throws IOException, InterruptedException
  {}
  
  public void visit(ImageRecord record)
    throws IOException, InterruptedException
  {}
  
  public void visit(PolygonRecord record)
    throws IOException, InterruptedException
  {}
  
  public void visit(PolygonRecord2 record)
    throws IOException, InterruptedException
  {}
  
  public void visit(BitmapRecord record)
    throws IOException, InterruptedException
  {}
  
  public void visit(RoundRectRecord record)
    throws IOException, InterruptedException
  {}
  
  public void visit(EllipseRecord record)
    throws IOException, InterruptedException
  {}
  
  public void visit(ChordRecord record)
    throws IOException, InterruptedException
  {}
  
  public void visit(BrushRecord2 record)
    throws IOException, InterruptedException
  {
    // Routed through the FillRecord overload, which records nothing.
    visit((FillRecord)record);
  }
  
  public void visit(FillRecord record)
    throws IOException, InterruptedException
  {}
  
  public void visit(BoxedRecord record)
    throws IOException, InterruptedException
  {}
  
  public void visit(PolyPointsRecord record)
    throws IOException, InterruptedException
  {}
  
  public void visit(DibRecord record)
    throws IOException, InterruptedException
  {}
  
  public void visit(PointRecord record)
    throws IOException, InterruptedException
  {}
  
  public void visit(BrushRecord record)
    throws IOException, InterruptedException
  {}
  
  public void visit(MarkerRecord record)
    throws IOException, InterruptedException
  {}
  
  public void visit(ClipRecord record)
    throws IOException, InterruptedException
  {}
  
  public void visit(RegionRecord record)
    throws IOException, InterruptedException
  {}
  
  public void visit(SimpleRecord record)
    throws IOException, InterruptedException
  {}
  
  public void visit(PaletteRecord record)
    throws IOException, InterruptedException
  {}
  
  public void visit(CompressedDibRecord record)
    throws IOException, InterruptedException
  {}
  
  public void visit(PairBasedRecord record)
    throws IOException, InterruptedException
  {}
  
  public void visit(ExtTextRecord record)
    throws IOException, InterruptedException
  {}
  
  public void visit(AnchorRecord record)
    throws IOException, InterruptedException
  {}
  
  public void visit(EscapeRecord record)
    throws IOException, InterruptedException
  {}
}
