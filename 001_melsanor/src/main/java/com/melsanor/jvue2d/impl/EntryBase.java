/*
 * Common base for reference-designator and net entries: each entry keeps its name and stores its
 * raw bytes as one chunk in the owner's current entity block, remembering that block and the
 * handle that subclasses pass to loadEntryInto when they decode the chunk later.
 */
package com.melsanor.jvue2d.impl;

abstract class EntryBase
{
   //--------------------------- Package Member Functions -------------------------------------------

   EntryBase(EdaDesignInfoImpl iowner, String iname, byte[] idata, boolean as_block)
   {
      owner = iowner;
      name = iname;
      // obtainEntry may pack a full block and return a fresh one, so the chunk is always appended
      // to the block returned here.
      entry = EdaDesignInfoImpl.obtainEntry(iowner, as_block);
      handle = entry.appendChunk(idata);
   }

   //--------------------------- Public Member Functions --------------------------------------------

   public String getName()
   {
      return name;
   }

   //--------------------------- Protected Member Functions -----------------------------------------

   protected EntityBlock getEntry()
   {
      return entry;
   }

   protected int getHandle()
   {
      return handle;
   }

   //--------------------------- Private Member Data ------------------------------------------------

   private final EdaDesignInfoImpl owner;
   private String name;
   private EntityBlock entry;
   private int handle;
}
