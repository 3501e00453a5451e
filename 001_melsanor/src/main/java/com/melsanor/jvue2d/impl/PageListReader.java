/*
 * Decodes a net's stored chunk into page numbers for NetEntry.getPages, appending them to the
 * caller's LongVector; the net reference is only held.
 */
package com.melsanor.jvue2d.impl;

import com.melsanor.util.LongVector;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

class PageListReader implements com.melsanor.io.DataStreamable
{
   //--------------------------- Package Member Functions -------------------------------------------

   /**
    *  List Reader Constructor
    */
   PageListReader(NetEntry inet, LongVector ipages) throws IOException
   {
      net = inet;
      pages = ipages;
   }

   //--------------------------- Public Member Functions --------------------------------------------

   public void read(DataInput istream) throws IOException
   {
      // The chunk holds one typed int array, type byte first, read through AttributeValueCodec;
      // the stream must implement TypedDataInput for the cast, and each int is widened to long on
      // append, e.g. [2, 7] adds 2 and 7.
      byte type = istream.readByte();
      int[] apages = (int[]) AttributeValueCodec.readValue(type, (com.melsanor.io.TypedDataInput)istream);
      for (int i = 0; i < apages.length; i++)
      {
         pages.addElement(apages[i]);
      }
   }

   public void write(DataOutput ostream) throws IOException
   {
      //Notdef : Implement;
   }

   //--------------------------- Private Member Data ------------------------------------------------

   private final LongVector pages;
   private final NetEntry net;
}
