/*
 * One link of an int-keyed bucket chain; clone copies the key and the value reference and
 * recursively clones every following entry, so recursion depth equals chain length.
 */
package com.melsanor.util;

class HashEntry
{
    int key;
    Object value;
    HashEntry next;

    // used to clone the entries in the table.
    protected Object clone()
    {
        HashEntry objectEntry = new HashEntry();
        objectEntry.key = this.key;
        objectEntry.value = this.value;

        if(next != null)
          objectEntry.next = (HashEntry) next.clone();
        else
          objectEntry.next = null;

      return objectEntry;
    }
}
