/*
 * Represents one reference designator whose raw bytes EntryBase appended to a shared entity block.
 * getGates decodes that chunk again on every call with GateListReader into a new vector and
 * returns an enumeration over it, so decoded gates are not kept between calls.
 */
package com.melsanor.jvue2d.impl;

import com.melsanor.jvue2d.EDADesignInfo;

import java.util.Enumeration;
import java.util.Vector;

public class RefDesEntry extends EntryBase implements EDADesignInfo.RefDes
{
   //--------------------------- Package Member Functions -------------------------------------------

   RefDesEntry(EdaDesignInfoImpl iowner, String iname, byte[] idata, boolean as_block)
   {
      super(iowner, iname, idata, as_block);
      owner = iowner;
   }

   //--------------------------- Public Member Functions --------------------------------------------

   public Enumeration getGates()
   {
      try
      {
         Vector gates = new Vector();
         getEntry().loadEntryInto(new GateListReader(this, gates), getHandle());
         return new VectorEnumeration(this, gates);
      }
      catch (Throwable thrown)
      {
         // Any Throwable from decoding, checked or not, is rethrown unchanged through sneakyThrow
         // without being declared.
         throw sneakyThrow(thrown);
      }
   }

   //--------------------------- Package Member Functions -------------------------------------------

   static EdaDesignInfoImpl getOwner(RefDesEntry iref_des)
   {
      // Static access to the owner for GateListReader, which needs it to build each GateEntry.
      return iref_des.owner;
   }

   //--------------------------- Private Member Functions -------------------------------------------

   // Rethrows checked exceptions from the entry reader without declaring them
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
   {
      throw (T) thrown;
   }

   //--------------------------- Private Member Data ------------------------------------------------

   private final EdaDesignInfoImpl owner;
}
