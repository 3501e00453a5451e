/*
 * Holds a record's word count and number as read from its start, and derives byte and payload
 * sizes from that count.
 */
package com.melsanor.meta.wmf.records;

import java.io.DataInput;
import java.io.IOException;

public class RecordHeader {
  private int size = 0;
  private short number = 0;

  /**
   * Reads a 4-byte size then a 2-byte number; a size of 10 gives 20 bytes and 7 data words.
   */
  public void read(DataInput in) throws IOException {
    size = in.readInt();
    number = in.readShort();
  }

  public int getSize() {
    return size;
  }

  // size is counted in 16-bit words
  public int getByteSize() {
    return 2 * size;
  }

  public short getNumber() {
    return number;
  }

  // size in words without the 3-word header
  public int getDataSize() {
    return size - 3;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("[number : 0x" + Integer.toHexString(number) + ", ");
    sb.append("size   : " + size + "] ");
    return sb.toString();
  }

}
