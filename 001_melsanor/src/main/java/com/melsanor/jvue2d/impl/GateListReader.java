/*
 * Decodes a reference designator's stored chunk into GateEntry objects, appending them to the
 * vector the caller supplies. The read is driven by the entity block's loadEntryInto, and the
 * casts require the stream it passes to implement TypedDataInput.
 */
package com.melsanor.jvue2d.impl;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Vector;

class GateListReader implements com.melsanor.io.DataStreamable
{
   //--------------------------- Package Member Functions -------------------------------------------

   GateListReader(RefDesEntry iref_des, Vector igates) throws IOException
   {
      refDes = iref_des;
      gates = igates;
   }

   //--------------------------- Public Member Functions --------------------------------------------

   public void read(DataInput istream) throws IOException
   {
      // Layout: a typed int array of pages, then per page a typed String array of gate names, then
      // per gate a typed String array of pin names, each value preceded by its type byte; e.g.
      // pages [3, 5] with gates A and B on page 3 yield A and B on page 3 before any page 5 gate.
      byte type = istream.readByte();
      int[] pages = (int[]) AttributeValueCodec.readValue(type, (com.melsanor.io.TypedDataInput)istream);
      for (int i = 0; i < pages.length; i++)
      {
         type = istream.readByte();
         String[] gate_names = (String[]) AttributeValueCodec.readValue(type, (com.melsanor.io.TypedDataInput)istream);
         for (int j = 0; j < gate_names.length; j++)
         {
            type = istream.readByte();
            String[] pin_names = (String[]) AttributeValueCodec.readValue(type, (com.melsanor.io.TypedDataInput)istream);
            gates.addElement(new GateEntry(RefDesEntry.getOwner(refDes),
                                           gate_names[j], pin_names, pages[i]));
         }
      }
   }

   public void write(DataOutput ostream) throws IOException
   {
      //Notdef : Implement;
   }

   //--------------------------- Private Member Data ------------------------------------------------

   private final RefDesEntry refDes;
   private final Vector gates;
}
