/*
 * Holds one design's page numbers and its reference-designator and net entries, decoded from the
 * design stream by load. load can run several times for the same design: the page header is read
 * only on the first call, and each call appends another batch of RefDesEntry and NetEntry objects
 * whose raw bytes are stored in the owner's shared entity blocks. The getters return the stored
 * page array and live enumerations over the growing vectors, and the name is looked up in the
 * owner by index.
 */
package com.melsanor.jvue2d.impl;

import com.melsanor.jvue2d.EDADesignInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class DesignEntry implements EDADesignInfo.Design
{
   //--------------------------- Package Member Functions -------------------------------------------

   DesignEntry(EdaDesignInfoImpl iowner, int iindex)
   {
      owner = iowner;
      refDeses = new Vector();
      nets = new Vector();
      index = iindex;

   }

   /**
    * Reads a batch laid out as two counts, then every name with its payload length, then all
    * payloads in the same order; asBlock is passed on to the entity block that stores each
    * payload.
    */
   void load(DataInput stream, boolean asBlock) throws IOException
   {
      // schematicPages stays null until the first batch has been read, so later batches start
      // directly at the counts.
      if (schematicPages == null)
      {
         pcbPage = stream.readShort();
         // Zero or negative stored page numbers become -1, the value exportToXml treats as no
         // page; e.g. a stored 0 gives -1.
         if (pcbPage <= 0)
         {
            pcbPage = -1;
         }

         pcb3DPage = stream.readShort();
         if (pcb3DPage <= 0)
         {
            pcb3DPage = -1;
         }
         schematicPages = new int[stream.readShort()];
         for (int i = 0; i < schematicPages.length; i++)
         {
            schematicPages[i] = stream.readShort();
         }
      }
      int ref_des_count, net_count;
      ref_des_count = stream.readInt();
      net_count = stream.readInt();
      if (ref_des_count < 0 || net_count < 0)
      {
         throw new IOException("Invalid entry count in design data");
      }
      Vector ref_des_names = new Vector();
      Vector ref_des_lengths = new Vector();
      for (int i = 0; i < ref_des_count; i++)
      {
         ref_des_names.addElement(EdaDesignInfoImpl.readString(owner, stream));
         ref_des_lengths.addElement(Integer.valueOf(stream.readInt()));
      }
      Vector net_names = new Vector();
      Vector net_lengths = new Vector();
      for (int j = 0; j < net_count; j++)
      {
         net_names.addElement(EdaDesignInfoImpl.readString(owner, stream));
         net_lengths.addElement(Integer.valueOf(stream.readInt()));
      }
      // Payloads come after all names, so the k-th payload pairs with the k-th recorded name and
      // length.
      for (int k = 0; k < ref_des_count; k++)
      {
         byte[] array = readBytes(stream, ((Integer) ref_des_lengths.elementAt(k)).intValue());
         refDeses.addElement(new RefDesEntry(owner, (String) ref_des_names.elementAt(k), array, asBlock));
      }
      for (int l = 0; l < net_count; l++)
      {
         byte[] array = readBytes(stream, ((Integer) net_lengths.elementAt(l)).intValue());
         nets.addElement(new NetEntry(owner, (String) net_names.elementAt(l), array, asBlock));
      }
   }

   /**
    * Lengths up to READ_CHUNK are read into one array; longer ones are copied 8192 bytes at a
    * time, e.g. 20000 bytes as 8192, 8192 and 3616, so a declared length beyond the remaining
    * stream fails in readFully with an EOFException after buffering only the bytes actually
    * present.
    */
   private static byte[] readBytes(DataInput stream, int length) throws IOException
   {
      if (length < 0)
      {
         throw new IOException("Invalid length in design data: " + length);
      }
      if (length <= READ_CHUNK)
      {
         byte[] data = new byte[length];
         stream.readFully(data);
         return data;
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream(READ_CHUNK);
      byte[] buffer = new byte[READ_CHUNK];
      int remaining = length;
      while (remaining > 0)
      {
         int count = Math.min(remaining, buffer.length);
         stream.readFully(buffer, 0, count);
         out.write(buffer, 0, count);
         remaining -= count;
      }
      return out.toByteArray();
   }

   //--------------------------- Public Member Functions --------------------------------------------

   public String getName()
   {
      return owner.getDesignName(index);
   }

   public int[] getSchematicPages()
   {
      return schematicPages;
   }

   public int getPCBPage()
   {
      return pcbPage;
   }

   public int getPCB3DPage()
   {
      return pcb3DPage;
   }

   public Enumeration getRefDeses()
   {
      return refDeses.elements();
   }

   public Enumeration getNets()
   {
      return nets.elements();
   }

   //--------------------------- Private Member Data ------------------------------------------------

   private final EdaDesignInfoImpl owner;
   private final Vector refDeses;
   private final Vector nets;
   private int index;
   private int[] schematicPages;
   private int pcb3DPage;
   private int pcbPage;

   private static final int READ_CHUNK = 8192;
}
