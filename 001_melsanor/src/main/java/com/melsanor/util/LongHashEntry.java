/*
 * Link in a bucket chain mapping long keys to long values; clone copies the key and value and
 * recursively clones the following entries, so the copy shares no entries with the original.
 */
package com.melsanor.util;

class LongHashEntry
{
    long key;
    long value;
    LongHashEntry next;
    
    
    // used to clone the entries in the table.
    protected Object clone()
    {
        LongHashEntry objectEntry = new LongHashEntry();
        objectEntry.key = this.key;
        objectEntry.value = this.value;
        
        if(next != null)
          objectEntry.next = (LongHashEntry) next.clone();
        else
          objectEntry.next = null;
          
      return objectEntry;
    }
}
