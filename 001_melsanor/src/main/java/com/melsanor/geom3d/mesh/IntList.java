/*
 * Stores int primitives in an array that grows by a fixed chunk when full; for example, the
 * defaults grow capacity from 11 to 22 to 33.
 */
package com.melsanor.geom3d.mesh;

/**
 * A simple List of int primitives.
 */
class IntList {
  private static final int DEFAULT_CAPACITY = 11;
  private int growth;
  private int[] data;
  private int size;

  public IntList() {
    this(DEFAULT_CAPACITY, DEFAULT_CAPACITY);
  }

  public IntList(final int initialCapacity, final int chunkSize) {
    data = new int[initialCapacity];
    growth = chunkSize;
    size = 0;
  }

  public boolean add(final int x) {
    if (size >= data.length) {
      final int[] newData = new int[data.length + growth];

      System.arraycopy(data, 0, newData, 0, size);
      data = newData;
    }

    data[size++] = x;

    return true;
  }

  public int get(final int index) {
    if ((index >= 0) && (index < size)) {
      return data[index];
    } else {
      // Reads outside 0 to size-1 return 0 instead of throwing, so a stored 0 cannot be told apart
      // from a bad index.
      return 0;
    }
  }

  public int size() {
    return size;
  }

  public void trimToSize() {
    if (size < data.length) {
      // Shrinks capacity to exactly size, so the next add grows it again by one chunk.
      final int[] newData = new int[size];

      System.arraycopy(data, 0, newData, 0, size);
      data = newData;
    }
  }
}
