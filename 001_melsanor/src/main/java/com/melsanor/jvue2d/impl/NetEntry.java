/*
 * Gives one net access to its stored chunk: the constructor appends the raw bytes through
 * EntryBase, and getPages decodes the chunk again on each call through PageListReader into a
 * LongVector, then narrows each value to int.
 */
package com.melsanor.jvue2d.impl;

import com.melsanor.jvue2d.EDADesignInfo;
import com.melsanor.util.LongVector;

public class NetEntry extends EntryBase implements EDADesignInfo.Net
{
   //--------------------------- Package Member Functions -------------------------------------------

   NetEntry(EdaDesignInfoImpl iowner, String iname, byte[] idata, boolean as_block)
   {
      super(iowner, iname, idata, as_block);
      owner = iowner;
   }

   //--------------------------- Public Member Functions --------------------------------------------

   public int[] getPages()
   {
      try
      {
         int[] array = null;
         LongVector l_array = new LongVector();
         // loadEntryInto feeds the chunk identified by the handle to the reader, which fills
         // l_array.
         getEntry().loadEntryInto(new PageListReader(this, l_array), getHandle());
         array = new int[l_array.size()];
         for(int i = 0; i < array.length; i++)
         {
            array[i] = (int) l_array.elementAt(i);
         }
         return array;
      }
      catch (Throwable thrown)
      {
         // Any Throwable, including a checked IOException, is rethrown unchanged; the throw
         // keyword only tells the compiler the method ends here.
         throw sneakyThrow(thrown);
      }
   }

   public String[] getPins(int page)
   {
      String[] pins = null;
      return pins;
   }

   //--------------------------- Private Member Functions -------------------------------------------

   // Rethrows checked exceptions from the entry reader without declaring them
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
   {
      // The cast to T is erased at run time, so the original throwable propagates without being
      // declared.
      throw (T) thrown;
   }

   //--------------------------- Private Member Data ------------------------------------------------

   private final EdaDesignInfoImpl owner;
}
