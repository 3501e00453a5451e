/*
 * Fixed-size reference made of four ints that can be written to and read back from a data stream.
 */
package com.melsanor.cmf.displaylist;

import com.melsanor.io.Storable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Compact storable reference to a record of the display list.
 */
class RecordProxy implements Storable {
   
   private int pageIndex;
   private int slot;
   private int recordOffset;
   private int recordKind;

   /* package */
   final void set(
      int page, int byteOffset, int recOffset, int recType) 
   {
      pageIndex = page;
      slot = byteOffset;
      recordOffset = recOffset;
      recordKind = recType;
   }
   /* package */
   final static int getSize() {
      // Four ints of four bytes each, matching what write emits.
      return 4 * 4;
   }
   /* package */
   final int getPage() {
      // getPage takes the high 16 bits of the first stored int and getSlot takes its low 16 bits;
      // the remaining getters return the second, third and fourth ints unchanged, in that order.
      return (pageIndex >> 16);
   }
   /* package */
   final int getSlot() {
      return (pageIndex & 0xffff);
   }
   /* package */
   final int getRecordOffset() {
      return slot;
   }
   /* package */
   final int getRecordKind() {
      return recordOffset;
   }
   /* package */
   final int getFlags() {
      return recordKind;
   }

   // store/retrieve record
   public final void write(DataOutput out) throws IOException {
      // read restores the fields in the same order write stores them.
      out.writeInt(pageIndex);
      out.writeInt(slot);
      out.writeInt(recordOffset);
      out.writeInt(recordKind);
   }
   public final void read(DataInput in) throws IOException {
      pageIndex = in.readInt();
      slot = in.readInt();
      recordOffset = in.readInt();
      recordKind = in.readInt();
   }

   @Override
   public final String toString() {
      return "RecordProxy: " + getPage() + ", " + getSlot() + ", " + getRecordOffset() + ", " + getRecordKind() + ", " + getFlags();
   }
}
