/*
 * Growable array of primitive longs, appended to with addElement and read by index, that grows
 * either by a fixed step or by doubling.
 */
package com.melsanor.util;

public class LongVector
{
  private static final int defaultCapacity = 10;
  protected long[] elements;
  protected int elementCount;
  /**
   * Growth step; 0 means the array doubles.
   */
  protected int capacityIncrement;
  
  public LongVector()
  {
    this(defaultCapacity);
  }
  
  public LongVector(int paramInt)
  {
    this(paramInt, 0);
  }
  
  public LongVector(int paramInt1, int paramInt2)
  {
    if ((paramInt1 < 0) || (paramInt2 < 0)) {
      throw new IllegalArgumentException("Initial Capacity must be positive");
    }
    this.elements = new long[paramInt1];
    this.capacityIncrement = paramInt2;
    this.elementCount = 0;
  }
  
  public void addElement(long paramLong)
  {
    ensureCapacity(this.elementCount + 1);
    this.elements[(this.elementCount++)] = paramLong;
  }
  
  /**
   * Grows to the old length plus the increment, or to double the old length, but never below the
   * requested size. A vector built with capacity 0 and increment 0 doubles to 0, so it grows to
   * exactly 1.
   */
  private void ensureCapacity(int paramInt)
  {
    int i = this.elements.length;
    if (paramInt > i)
    {
      int j;
      if (this.capacityIncrement > 0) {
        j = i + this.capacityIncrement;
      } else {
        j = 2 * i;
      }
      if (paramInt > j) {
        j = paramInt;
      }
      long[] arrayOfLong = new long[j];
      System.arraycopy(this.elements, 0, arrayOfLong, 0, this.elementCount);
      this.elements = arrayOfLong;
    }
  }
  
  public int size()
  {
    return this.elementCount;
  }
  
  public long elementAt(int paramInt)
  {
    checkIndex(paramInt);
    return this.elements[paramInt];
  }
  
  /**
   * Bounds are checked against the element count, not the array length, so spare capacity is never
   * readable.
   */
  private void checkIndex(int paramInt)
  {
    if ((paramInt >= this.elementCount) || (paramInt < 0)) {
      throw new ArrayIndexOutOfBoundsException(paramInt + " out of range");
    }
  }
  
  /**
   * The target array must hold at least size() elements, or System.arraycopy throws
   * IndexOutOfBoundsException.
   */
  public void copyInto(long[] paramArrayOfLong)
  {
    System.arraycopy(this.elements, 0, paramArrayOfLong, 0, this.elementCount);
  }
  
  public String toString()
  {
    StringBuffer localStringBuffer = new StringBuffer();
    localStringBuffer.append("[");
    for (int i = 0; i < this.elementCount; i++)
    {
      if (i != 0) {
        localStringBuffer.append(", ");
      }
      localStringBuffer.append(this.elements[i] + "");
    }
    localStringBuffer.append("]");
    return localStringBuffer.toString();
  }
}
