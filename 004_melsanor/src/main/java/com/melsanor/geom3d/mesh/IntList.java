/*
 * Stores ints in an array that grows by a fixed step when full; get returns 0 for out-of-range
 * indices instead of throwing, and trim cuts capacity down to the element count.
 */
package com.melsanor.geom3d.mesh;

class IntList {

  private static final int DEFAULT_CAPACITY = 11;
  private int growth;
  private int data[];
  private int size;

  public IntList() {
    this(DEFAULT_CAPACITY, DEFAULT_CAPACITY);
  }

  public IntList(int initialCapacity, int growth) {
    data = new int[initialCapacity];
    this.growth = growth;
    size = 0;
  }

  public boolean add(int element) {
    if (size >= data.length) {
      // Capacity grows linearly, not by doubling: with the default of 11, it goes 11, 22, 33.
      int[] tmp = new int[data.length + growth];
      System.arraycopy(data, 0, tmp, 0, size);
      data = tmp;
    }
    data[size] = element;
    size += 1;
    return true;
  }

  public int get(int i) {
    if (i < 0 || i >= size) {
      return 0;
    }
    return data[i];
  }

  public int size() {
    return size;
  }

  public void trim() {
    if (size < data.length) {
      int[] tmp = new int[size];
      System.arraycopy(data, 0, tmp, 0, size);
      data = tmp;
    }
  }
}
