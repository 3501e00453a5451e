/*
 * Hash table mapping long keys to long values without boxing, using chained buckets. It grows by
 * rehashing once the entry count reaches a limit set by the load factor. Every lookup, insert and
 * remove maps a key to a bucket through indexFor, and rehash relinks the existing entries into a
 * larger array. The bucket array and count are transient; custom serialization writes the entries
 * as raw key/value pairs and rebuilds the table through put.
 */
package com.melsanor.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.NoSuchElementException;

public class LongHashtable
  implements Cloneable, Serializable
{
  private static final int defaultCapacity = 100;
  private static final float defaultLoadFactor = 0.75F;
  private transient LongHashEntry[] buckets;
  private transient int count = 0;
  /**
   * Entry count at which the next new key triggers rehash; it is recomputed from loadLimit on
   * every resize.
   */
  private int limit;
  private float loadLimit;
  static final long serialVersionUID = 2834249094974081822L;
  
  public LongHashtable()
  {
    this(defaultCapacity, defaultLoadFactor);
  }
  
  public LongHashtable(int paramInt)
  {
    this(paramInt, defaultLoadFactor);
  }
  
  /**
   * With capacity 1 and factor 0.5 the limit is 0, so the first put already rehashes to 3 buckets
   * with limit 1.
   */
  public LongHashtable(int paramInt, float paramFloat)
  {
    if ((paramInt <= 0) || (paramFloat <= 0.0D)) {
      throw new IllegalArgumentException();
    }
    this.buckets = new LongHashEntry[paramInt];
    this.loadLimit = paramFloat;
    this.limit = ((int)(paramInt * paramFloat));
  }
  
  /**
   * Replacing an existing key returns the old value, while adding a new key returns the value just
   * stored. The growth check runs before the insert, and the index is recomputed afterward because
   * rehash changes the bucket count.
   */
  public long put(long paramLong1, long paramLong2)
  {
    int i = indexFor(paramLong1, this.buckets.length);
    for (LongHashEntry localLongHashEntry = this.buckets[i]; localLongHashEntry != null; localLongHashEntry = localLongHashEntry.next) {
      if (localLongHashEntry.key == paramLong1)
      {
        long l = localLongHashEntry.value;
        localLongHashEntry.value = paramLong2;
        return l;
      }
    }
    if (this.count >= this.limit) {
      rehash();
    }
    i = indexFor(paramLong1, this.buckets.length);
    LongHashEntry localLongHashEntry = new LongHashEntry();
    localLongHashEntry.key = paramLong1;
    localLongHashEntry.value = paramLong2;
    localLongHashEntry.next = this.buckets[i];
    this.buckets[i] = localLongHashEntry;
    this.count += 1;
    return paramLong2;
  }
  
  /**
   * Clearing the sign bit maps -1 to Long.MAX_VALUE, which lands in bucket 7 when there are 100
   * buckets.
   */
  private int indexFor(long paramLong, int paramInt)
  {
    // reduce on the long value so the resulting index is never negative
    long l = paramLong & 0x7FFFFFFFFFFFFFFFL;
    return (int)(l % paramInt);
  }
  
  /**
   * Grows to 2n+1 buckets: the default of 100 buckets with factor 0.75 has limit 75, so adding a
   * 76th key moves the table to 201 buckets with limit 150. Entries are moved by relinking, not
   * copied.
   */
  private void rehash()
  {
    int i = 2 * this.buckets.length + 1;
    this.limit = ((int)(i * this.loadLimit));
    LongHashEntry[] arrayOfLongHashEntry1 = new LongHashEntry[i];
    for (int j = 0; j < this.buckets.length; j++) {
      for (LongHashEntry localLongHashEntry1 = this.buckets[j]; localLongHashEntry1 != null;)
      {
        LongHashEntry localLongHashEntry2 = localLongHashEntry1.next;
        int k = indexFor(localLongHashEntry1.key, i);
        localLongHashEntry1.next = arrayOfLongHashEntry1[k];
        arrayOfLongHashEntry1[k] = localLongHashEntry1;
        localLongHashEntry1 = localLongHashEntry2;
      }
    }
    this.buckets = arrayOfLongHashEntry1;
  }
  
  /**
   * Throws NoSuchElementException for a missing key, because any long can be a stored value; call
   * containsKey first when the key may be absent.
   */
  public long get(long paramLong)
  {
    int i = indexFor(paramLong, this.buckets.length);
    for (LongHashEntry localLongHashEntry = this.buckets[i]; localLongHashEntry != null; localLongHashEntry = localLongHashEntry.next) {
      if (localLongHashEntry.key == paramLong) {
        return localLongHashEntry.value;
      }
    }
    throw new NoSuchElementException("No such value");
  }
  
  public int size()
  {
    return this.count;
  }
  
  public boolean isEmpty()
  {
    return this.count == 0;
  }
  
  /**
   * Keys and elements share one enumerator class over the current bucket array, and the flag
   * selects which half of each entry is returned.
   */
  public LongEnumerator keys()
  {
    return new LongHashTableEnumerator(this.buckets, true);
  }
  
  public LongEnumerator elements()
  {
    return new LongHashTableEnumerator(this.buckets, false);
  }
  
  public boolean containsKey(long paramLong)
  {
    int i = indexFor(paramLong, this.buckets.length);
    for (LongHashEntry localLongHashEntry = this.buckets[i]; localLongHashEntry != null; localLongHashEntry = localLongHashEntry.next) {
      if (localLongHashEntry.key == paramLong) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Searches values, not keys, by scanning every bucket, so its cost grows with the table size.
   */
  public boolean contains(long paramLong)
  {
    for (int i = 0; i < this.buckets.length; i++) {
      for (LongHashEntry localLongHashEntry = this.buckets[i]; localLongHashEntry != null; localLongHashEntry = localLongHashEntry.next) {
        if (localLongHashEntry.value == paramLong) {
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * Unlinks the entry by pointing either the bucket head or the previous entry past it; throws
   * NoSuchElementException when the key is absent.
   */
  public long remove(long paramLong)
  {
    int i = indexFor(paramLong, this.buckets.length);
    LongHashEntry localLongHashEntry1 = this.buckets[i];
    LongHashEntry localLongHashEntry2 = null;
    while (localLongHashEntry1 != null)
    {
      if (localLongHashEntry1.key == paramLong)
      {
        if (localLongHashEntry2 == null) {
          this.buckets[i] = localLongHashEntry1.next;
        } else {
          localLongHashEntry2.next = localLongHashEntry1.next;
        }
        this.count -= 1;
        return localLongHashEntry1.value;
      }
      localLongHashEntry2 = localLongHashEntry1;
      localLongHashEntry1 = localLongHashEntry1.next;
    }
    throw new NoSuchElementException("No such value");
  }
  
  /**
   * Empties every bucket but keeps the bucket count and the current limit.
   */
  public void clear()
  {
    for (int i = 0; i < this.buckets.length; i++) {
      this.buckets[i] = null;
    }
    this.count = 0;
  }
  
  /**
   * The copy gets its own bucket array, and the head entry of each non-empty bucket is cloned
   * through LongHashEntry.clone.
   */
  public Object clone()
  {
    try
    {
      LongHashtable localLongHashtable = (LongHashtable)super.clone();
      localLongHashtable.buckets = new LongHashEntry[this.buckets.length];
      for (int i = 0; i < this.buckets.length; i++) {
        if (this.buckets[i] != null) {
          localLongHashtable.buckets[i] = ((LongHashEntry)this.buckets[i].clone());
        } else {
          localLongHashtable.buckets[i] = null;
        }
      }
      return localLongHashtable;
    }
    catch (CloneNotSupportedException localCloneNotSupportedException)
    {
      throw new UnsupportedOperationException("LongHashtable clone exception");
    }
  }
  
  /**
   * Lists entries in bucket order, as in {1=2, 3=4}, not in insertion order.
   */
  public String toString()
  {
    StringBuffer localStringBuffer = new StringBuffer();
    localStringBuffer.append("{");
    boolean bool = true;
    for (int n = 0; n < this.buckets.length; n++) {
      for (LongHashEntry localLongHashEntry = this.buckets[n]; localLongHashEntry != null; localLongHashEntry = localLongHashEntry.next)
      {
        if (bool) {
          bool = false;
        } else {
          localStringBuffer.append(", ");
        }
        localStringBuffer.append(localLongHashEntry.key + "=" + localLongHashEntry.value);
      }
    }
    localStringBuffer.append("}");
    return localStringBuffer.toString();
  }
  
  /**
   * Stream layout: the default fields (limit and loadLimit), the bucket count, the entry count,
   * then one key and value pair per entry. readObject must read them in this same order.
   */
  private void writeObject(ObjectOutputStream paramObjectOutputStream)
    throws IOException
  {
    paramObjectOutputStream.defaultWriteObject();
    paramObjectOutputStream.writeInt(this.buckets.length);
    paramObjectOutputStream.writeInt(this.count);
    for (int i = 0; i < this.buckets.length; i++) {
      for (LongHashEntry localLongHashEntry = this.buckets[i]; localLongHashEntry != null; localLongHashEntry = localLongHashEntry.next)
      {
        paramObjectOutputStream.writeLong(localLongHashEntry.key);
        paramObjectOutputStream.writeLong(localLongHashEntry.value);
      }
    }
  }
  
  /**
   * Rebuilds an empty bucket array of the saved size and reinserts each pair with put, so bucket
   * placement is recomputed, not read from the stream.
   */
  private void readObject(ObjectInputStream paramObjectInputStream)
    throws IOException, ClassNotFoundException
  {
    paramObjectInputStream.defaultReadObject();
    int i = paramObjectInputStream.readInt();
    int j = paramObjectInputStream.readInt();
    this.buckets = new LongHashEntry[i];
    this.count = 0;
    for (int k = 0; k < j; k++) {
      put(paramObjectInputStream.readLong(), paramObjectInputStream.readLong());
    }
  }
}
