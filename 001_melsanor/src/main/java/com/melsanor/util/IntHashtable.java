package com.melsanor.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;

/**
 * Integer key Hashtable
 * 
 * The performance of the hash tables is affected by two parameters, their initial capacity and load factor.
 * The capacity is the number of entries (buckets) in the hash table.  The load factor is a measure of how full
 * the hash table is allowed to get before its capacity is automatically increased.
 * 
 * Generally, the default load factor (.75) offers a good tradeoff between time and space costs.
 * Higher values decrease the space overhead but increase the lookup cost (reflected in most of the
 * operations of the <tt>IntHashtable</tt> class, including <tt>get</tt> and <tt>put</tt>).  
 * The expected number of entries in the table and their lookups
 * should be taken into account when setting its load factor to minimize the number of
 * rehash operations.  If the initial capacity is greater than the
 * maximum number of entries divided by the load factor, no
 * rehash operations will ever occur.
 * 
 * Note that this implementation is not synchronized. If multiple threads access this hashtable
 * concurrently, and at least one of the threads modifies the hashtable , it must be synchronized 
 * externally.  This is typically accomplished by synchronizing on some object that naturally
 * encapsulates the hashtable.
 * 
 * The enumerators are <b>not</b> fail-fast.
 * So even multiple threads have an access to the hashtable, your application 
 * should be able to survive it, but it's unpredictable.
 *  
 */
public class IntHashtable implements Cloneable, Serializable
{
  private static final int defaultCapacity = 100;
  private static final float defaultLoadFactor = 0.75f;
  /**
   * table and count are transient and written by hand in writeObject. limit and loadLimit go
   * through default serialization.
   */
  private transient HashEntry[] table = null;
  /**
   * Growth point: put rehashes once count reaches this. For example, 100 * 0.75 gives 75.
   */
  private int limit;
  private float loadLimit;
  private transient int count = 0;

  static final long serialVersionUID = -5178937503264125214L;
  
  /**
   * Constructs a new, empty hashtable with a default capacity and load factor, which is <code>100</code> and <code>0.75</code>.
   * 
   */
  public IntHashtable()
  {
    this(defaultCapacity, defaultLoadFactor);
  }

  /**
   * Constructs a new, empty hashtable with the specified initial capacity and default load factor, which is <code>0.75</code>.
   * 
   * @param initialCapacity the initial capacity of the hashtable.
   * @throws IllegalArgumentException if the initial capacity is less or equal to zero.
   * 
   */
  public IntHashtable(int initialCapacity)
  {
    this(initialCapacity, defaultLoadFactor);
  }

  /**
   * Constructs a new, empty hashtable with the specified capacity and the specified load factor.
   * 
   * @param initialCapacity the initial capacity of the hashtable.
   * @param loadFactor the load factor of the hashtable. 
   * @throws IllegalArgumentException if the initial capacity or the load factor is less or equal to zero.
   * 
   */
  public IntHashtable(int initialCapacity, float loadFactor)
  {
    // A small load factor can make limit 0. For example, capacity 1 with 0.5 gives 0, so the first
    // put rehashes.
    if(initialCapacity<=0||loadFactor<=0.0) throw new IllegalArgumentException();
    table = new HashEntry[initialCapacity];
    this.loadLimit = loadFactor;
    limit = (int) (initialCapacity * loadLimit);
  }
  
  /**
   * Inserts the value into the hashtable.
   * 
   * @param key the key by which the value can be retrieved.
   * @param value the value to be inserted.
   * @return the old value to which the key has been previously associated if any, 
   * <code>null</code> if none.
   * 
   * @throws NullPointerException if the value is <code>null</code>.
   */
  public Object put(int key, Object value)
  {
    if(value==null)
      throw new NullPointerException("Value can not be null");
    // An existing key is overwritten in place. count is unchanged and no rehash happens.
    int index = indexFor(key, table.length);
    for(HashEntry e=table[index]; e!=null; e=e.next)
      if(e.key==key)
      {
        Object old = e.value;
        e.value = value;
        return old;
      }
    // Only a new key can trigger growth. The index is recomputed below because the table length
    // may have changed.
    if (count >= limit)
      rehash();
    index = indexFor(key, table.length);
    HashEntry e = new HashEntry();
    e.key = key;
    e.value = value;
    e.next = table[index];
    table[index] = e;
    count++;
    return null;
  }
  
  private int indexFor(int hashKey, int length) 
  {
    // Masking the sign bit keeps the index non-negative. For example, -1 & 0x7FFFFFFF is
    // 2147483647, and % 100 gives 47.
    return (hashKey & 0x7FFFFFFF) % length;
  }
  
  private void rehash()
  {
    int oldLength = table.length;
    // Grows to 2n+1. For example, 100 becomes 201, with the new limit (int)(201 * 0.75) = 150.
    int newLength = 2 * oldLength + 1;
    this.limit = (int) (newLength * this.loadLimit);
    HashEntry[] newTab = new HashEntry[newLength];
    int i;
    for (i = 0; i < oldLength; i++) 
    {
      HashEntry oldE, e;
      // Entries are relinked, not copied. next is saved before e.next is overwritten, and chain
      // order comes out reversed.
      for (oldE = table[i]; oldE != null;) {
        e = oldE;
        oldE = oldE.next;
        int newIndex = indexFor(e.key, newLength);
        e.next = newTab[newIndex];
        newTab[newIndex] = e;
      }
    }
    table = newTab;
  }
  
  /**
   *	Returns the value associated with the key.
   * 
   * @param key the key of the value to be returned.
   * @return the value associated with the key, 
   * <code>null</code> if the key is not contained.
   */
	public Object get(int key)
	{
    int index = indexFor(key, table.length);
    for(HashEntry e=table[index]; e!=null; e=e.next)
    {
      if (e.key==key)
        return e.value;
    }
		return null;
	}

  /**
   * Return the number of entries(key-value pairs) in the hashtable.
   * 
   * @return the number of entries(key-value pairs) in the hashtable.
   */
	public int size()
	{
		return count;
	}
  
  /**
   * Tests if the hashtable is empty.
   * 
   * @return <code>true</code> if the hashtable is empty, <code>flase</code> otherwise.
   */
	public boolean isEmpty()
	{
		return count==0;
	}
  
  /**
   * Returns an enumerator of the keys contained in the hashtable.
   * This enumerator is <b>not</b> fail-fast.
   * So even multiple threads have an access to the hashtable, you should be able to survive it, but it's unpredictable.
   * 
   * @return an enumerator of the keys contained in the hashtable.
   */
	public IndexSuccession keys()
	{
    // A later rehash assigns a new array to table. Enumerators created earlier keep walking the
    // array they were given.
    return new HashTableEnumerator(table);
	}

  /**
   * Returns an enumeration of the values contained in the hashtable.
   * This enumerator is <b>not</b> fail-fast.
   * So even multiple threads have an access to the hashtable, you should be able to survive it, but it's unpredictable.
   * 
   * @return an enumeration of the values contained in the hashtable.
   */
  public Enumeration elements()
  {
    return new HashTableValueEnumeration(table);
  }
  
  /**
   * Tests if the specified object is a key in this hashtable.
   * 
   * @param key possible key.
   * @return <code>true</code>true if and only if the specified object is a key in this hashtable, <code>false</code> otherwise.
   */
	public boolean containsKey(int key)
	{
		// Values are never null, so a null from get means the key is absent.
		return get(key) != null ? true : false;
	}
	
	/**
	 * Tests if some key maps into the specified value in the hashtable.
	 * 
   * @param value the value which may be contained by the hashtable.
   * @throws NullPointerException if the value is <code>null</code>.
	 * @return <code>true</code> if and only if some key maps to the value argument in this Hashtable as determined 
   * by the <tt>equals</tt> method; <code>false</code> otherwise. 
	 */
	public boolean contains(Object value)
	{
    if(value==null)
      throw new NullPointerException("The value can not be null");
    for(int loop=0; loop < table.length; loop++)
      for(HashEntry e = table[loop]; e!=null; e=e.next)
        if(e.value.equals(value))
          return true;
    return false;
	}
  
  /**
   * Removes the key (and its corresponding value) from this hashtable.
   * 
   * @param key the key to be removed.
   * @return the value that was associated with the key, <code>null</code> if the key was not contained.
   */
	public Object remove(int key)
	{
    int index = indexFor(key, table.length);
    HashEntry prev=null, e=table[index];
    while(e!=null)
    {
      if(e.key==key)
      {
        if(prev==null)
          table[index]=e.next;
        else
          prev.next=e.next;
        // Removal never shrinks the bucket array or lowers limit.
        count--;
        return e.value;
      }
      prev=e;
      e=e.next;
    }
		return null;
	}

  /**
   *  Clears the hashtable.
   */
	public void clear()
	{
		// Capacity and limit are kept; only the entries go.
		for(int loop=0; loop<table.length; loop++)
			table[loop] = null;
    count = 0;
	}
  
  /**
   *  Creates a shallow copy of this hashtable. All the structure of the hashtable itself is copied, but the keys and values are not cloned.  This is a relatively expensive operation.
   *  
   *  @return a shallow copy of this hashtable. 
   */
	public Object clone()
	{
    try
    {
      IntHashtable t = (IntHashtable) super.clone();
      // Each table gets its own bucket array, so changing a bucket head in one does not show in
      // the other.
      t.table = new HashEntry[table.length];
      for(int loop=0; loop<table.length; loop++)
        t.table[loop] = table[loop]!=null ? (HashEntry)table[loop].clone() : null;
      return t;
    }
    catch (CloneNotSupportedException e)
    {
      throw new UnsupportedOperationException("IntHashtable clone exception");
    }
	}
	
	/**
	 * Returns a rather long string representation of the key-value pairs in the hashtable properly delimited.
	 * 
	 * @return a rather long string representation of the key-value pairs in the hashtable properly delimited.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		// true means no entry has been written yet, so no separator goes before the first pair.
		boolean comma = true;
	  for(int loop=0; loop<table.length; loop++)
		{
		  for(HashEntry e = table[loop]; e!=null; e=e.next)
			{
				if(comma)
					comma=false;
				else
					sb.append(", ");
				sb.append(e.key);
				sb.append("=");
				sb.append(e.value.toString());
			}
		}
		sb.append("}");
		return sb.toString();
	}

  private void writeObject(ObjectOutputStream s) throws IOException
  {
    s.defaultWriteObject();
    // Stream layout: capacity, count, then count pairs of int key and object value. readObject
    // must read them in this order.
    s.writeInt(table.length);
    s.writeInt(count);

    for (int index = 0; index < table.length; index++)
    {
      HashEntry pair = table[index];

      while (pair != null)
      {
        s.writeInt(pair.key);
        s.writeObject(pair.value);

        pair = pair.next;
      }
    }
  }

  private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException
  {
    stream.defaultReadObject();

    int size = stream.readInt();
    // This local shadows the field; it is only the number of pairs to read.
    int count = stream.readInt();

    // Restores the written capacity. limit comes back from defaultReadObject, and count restarts
    // at 0 because put increments it.
    table = new HashEntry[size];
    this.count = 0;

    for (int i = 0; i < count; i++)
    {
      put(stream.readInt(), stream.readObject());
    }
  }

}
