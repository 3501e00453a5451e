package com.melsanor.jvue2d.impl;

import com.melsanor.io.CacheStorage;
import com.melsanor.util.LinkedList;
import com.melsanor.util.Memory;
import com.melsanor.util.Messages;

import java.io.IOException;
import java.util.Enumeration;

/**
 * Keeps a recency list of EntityBlock entries and spills loaded blocks to CacheStorage when
 * allocation passes maxSize or usable heap runs low.
 */
public class DataCache
{
   //---------------------------- Public Member Functions --------------------------------------------

   public DataCache()
   {
      String temp_dir;                                                   //-- Value Obtained from Temp Dir
      // Backing files go in the shared temp directory; the name argument separates this cache's
      // storage from others there.
      temp_dir = CacheStorage.getTempDirectory();
      storage = new CacheStorage(temp_dir, "jvueattr");
   }

   public DataCache(String istring)
   {
      String temp_dir;                                                   //-- Value Obtained from Temp Dir
      temp_dir = CacheStorage.getTempDirectory();
      storage = new CacheStorage(temp_dir, istring);
   }

   public final void close()
   {
      storage.close();
   }

   public void restoreEntry(EntityBlock ientry)
   {
      // A block that is already loaded is left as is; a failed restore is only logged, so the
      // block stays unloaded.
      if (!ientry.isLoaded())                                     //-- If Necessary
      {
         try                                                             //-- Attempt to
         {
            storage.restore(ientry);                            //-- Restore Entry
         }
         catch (IOException ie)                                  //-- If Necessary
         {
            Messages.error("Failed to restore storage data from cache.", ie);
         }
      }
   }

   /**
    * Returns the bytes freed by unloading. It is 0 when the store fails, and the block then stays
    * loaded.
    */
   public int saveEntry(EntityBlock ientry)
   {
      int amount = 0;
      // A block already written is not stored again, so eviction of unchanged data costs no I/O.
      if (ientry.isWritten())                                     //-- If the Entry is Already In Storage
      {
         amount = ientry.unload();                                       //-- Unload It
      }
      else                                                               //-- Otherwise
      {
         try                                                             //-- Attempt to
         {
            storage.store(ientry);                            //-- Store Entry in Storage
            amount = ientry.unload();                                    //-- And Unload It
         }
         catch (IOException ie)                                  //-- If Necessary
         {
            Messages.error("Failed to save storage data to cache.", ie);
         }
      }
      return amount;
   }

   private void scanEntries()
   {
      Enumeration ee = entries.elements();                                  //-- Get A List of The Entries
      while (ee.hasMoreElements())                                       //-- Traverse The List From the Top
      {
         EntityBlock entry = (EntityBlock) ee.nextElement();
      }
   }

   /**
    * Marks the block as most recently used. The first touch gives it an index and adds its size to
    * cachedBytes once.
    */
   public final void touch(EntityBlock ientry)
   {
      if (ientry.getEntryIndex() == -1)                          //-- If this Entry is New
      {
         // nextIndex starts at -1, so the first new block gets -1 and still looks new on its next
         // touch. Only the second block gets 0.
         ientry.setEntryIndex(nextIndex++);               //-- Copy Next Entry Index to It and Increment
         cachedBytes += ientry.getTotalSize();
      }
      // The list keeps user data per node; if it returns earlier data, that data is put back on
      // the block.
      Object old_data = entries.moveToEnd(ientry, ientry.getUserData());      //-- Move It to the Top
      if (old_data != null)                                              //-- If A Valid Object Existed
      {
         ientry.setUserData(old_data);                                   //-- Copy It To the Entry
      }
   }

   /**
    * Counts the request before eviction, so the counter includes the new array even when evicting
    * frees less.
    */
   public byte[] allocate(int requested_size)
   {
      synchronized (storage)
      {
         allocatedBytes += requested_size;
         if (allocatedBytes > maxSize ||
             requested_size > getUsableMemory())
         {
            // Asks for twice the request to leave headroom. For example, 4096 bytes asks for up to
            // 8192 bytes to be evicted.
            evictBytes(2 * requested_size);
         }
         return new byte[requested_size];
      }
   }

   /**
    * Free heap minus a tenth of max heap. With 100 MB free and 512 MB max, this leaves 48.8 MB. It
    * can go negative, and then every request forces eviction.
    */
   private long getUsableMemory()
   {
      long res = Memory.getFreeMemory();
      res -= Memory.getMaxMemory()/10;
      return res;
   }

   public final void setMaxSize(long imaxsize)
   {
      maxSize = imaxsize;
   }

   /**
    * Walks from the head of the list, which holds the least recently touched blocks, and stops
    * once the target is met. It may evict less if the list runs out.
    */
   public final long evictBytes(long bytesToEvict)
   {
      int count = 0;
      long bytesEvicted = 0;
      Enumeration ee = entries.elements();
      // Runs without taking the storage lock. Only allocate holds it when it calls this method.
      while (ee.hasMoreElements() && bytesEvicted < bytesToEvict)
      {
         EntityBlock entry = (EntityBlock) ee.nextElement();
         ++count;
         // entries can be not loaded after reading from cache
         if(entry.isLoaded())
         {
            int bytes_freed = saveEntry(entry);
            allocatedBytes -= bytes_freed;
            bytesEvicted += bytes_freed;
         }
      }
      return bytesEvicted;
   }

   public long getCachedBytes()
   {
      return cachedBytes;
   }

   public long getAllocatedBytes()
   {
      return allocatedBytes;
   }

   //----------------------------- Private Member Data -----------------------------------------------

   private LinkedList entries = new LinkedList();
   private CacheStorage storage;
   private long maxSize = Long.MAX_VALUE;							//-- Max size of cache in bytes
   private long cachedBytes = 0;									//-- Bytes in the cache
   private long allocatedBytes = 0;									//-- Bytes allocated from the JVM

   private int nextIndex = -1;
};
