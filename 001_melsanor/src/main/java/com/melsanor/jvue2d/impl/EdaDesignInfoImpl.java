/*
 * Decodes block-delivered EDA design information and answers page, design, reference-designator
 * and net queries from it. Each call to loadEntityList handles one data block: the first call
 * reads the page and design name tables, each call then finds the design named in the request and
 * has its DesignEntry decode the block, and the returned EntityListData names the block to supply
 * next, or is null when there is none. Decoded payloads go through obtainEntry into EntityBlock
 * instances that share one lazily created DataCache, and package-level static helpers give the
 * entry classes access to the private reader, block allocator and design array. exportToXml writes
 * the loaded data as an XML file.
 */
package com.melsanor.jvue2d.impl;

import com.melsanor.core.EntityListData;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.jvue2d.EDADesignInfo;
import com.melsanor.util.Messages;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Enumeration;

public class EdaDesignInfoImpl implements EDADesignInfo
{
   //--------------------------- Public Member Functions --------------------------------------------

   public EntityListData loadEntityList(EntityListData init_data)
   {
      try
      {
         ByteArrayInputStream bais = new ByteArrayInputStream(init_data.getData());
         ConvertedInputStream stream = new ConvertedInputStream(bais, true, true);
         // pageNames and designNames are null only before the first block, so only that block is
         // read with the header tables; later blocks are read as starting at the design data.
         if (pageNames == null)
         {
            int num_pages;
            num_pages = stream.readShort();
            pageNames = new String[num_pages];
            for (int i = 0; i < num_pages; i++)
            {
               pageNames[i] = readString(stream);
            }
         }
         if (designNames == null)
         {
            int num_designs;
            num_designs = stream.readShort();
            designNames = new String[num_designs];
            designs = new DesignEntry[num_designs];
            for (int i = 0; i < num_designs; i++)
            {
               designNames[i] = readString(stream);
            }
         }
         int design_index;
         DesignEntry design = null;
         design_index = 0;
         String design_name = init_data.getListName();
         // A blank list name selects the first design in the table.
         if (design_name.trim().equals(""))
         {
            design_name = designNames[0];
         }
         // Linear search by exact name; the DesignEntry is created on first use and reused for
         // every later block of the same design.
         while (design_index < designNames.length)
         {
            if (designNames[design_index].equals(design_name))
            {
               design = designs[design_index];
               if (design == null)
               {
                  design = new DesignEntry(this, design_index);
                  designs[design_index] = design;
               }
               break;
            }
            ++design_index;
         }
         // The stream's converted flag is passed on as asBlock for every entry this block creates.
         design.load(stream, stream.isConverted());
         if (!init_data.isFullyLoaded())
         {
            // For a partial block the start index moves past the entities just received, e.g.
            // start 0 with 50 entities gives 50, and the same object is returned to request the
            // following part.
            init_data.setStartIndex(init_data.getStartIndex()
               + init_data.getNumberOfEntities());
            // A blank request name is replaced by the resolved name so the follow-up request names
            // the design explicitly.
            if (init_data.getListName().trim().equals(""))
            {
               init_data.setListName(design_name);
            }
            // Clears the consumed data so the object can carry the next part.
            init_data.setData(null, 0);
         }
         else // We got the whole block
         {
            if (design_index < designNames.length - 1)
            {
               // A complete design moves on to the next name in the table, starting at entity 0;
               // e.g. after design 0 of three the request is for designNames[1].
               return new EntityListData(designNames[design_index + 1], 0);
            }
            else
            {
               // If can pack memory block do it
               if (currentEntry != null)
               {
                  // After the last design's final block the current block is packed, as
                  // obtainEntry does before replacing a full block, and null ends the sequence.
                  currentEntry.pack();
               }
               return null;
            }
         }
      }
      catch (Exception ex)
      {
         // Any exception while decoding is logged and reported as null, the same result as after
         // the last design.
         Messages.error("Unexpected error while loading EDA design information", ex);
         return null;
      }
      return init_data;
   }

   //--------------------------- Private Member Functions -------------------------------------------

   private EntityBlock obtainEntry(boolean asBlock)
   {
      // Reuses the current block while hasCapacity holds; a full block is packed before a new one
      // bound to the shared cache replaces it, so later chunks go to the new block.
      if (currentEntry == null || !currentEntry.hasCapacity())
      {
         if (currentEntry != null) currentEntry.pack();
         currentEntry = new EntityBlock(getCache(), asBlock);
      }
      return currentEntry;
   }

   private DataCache getCache()
   {
      // The cache, with its storage named EDADesignInfo, is created on first use and kept for all
      // later blocks.
      if (cache == null)
      {
         cache = new DataCache("EDADesignInfo");
      }
      return cache;
   }

   /**
    * Strings are stored as a four-byte length followed by raw bytes, which are decoded with the
    * platform default charset.
    */
   private String readString(DataInput stream) throws IOException
   {
      int length;
      length = stream.readInt();
      byte[] astring = readBytes(stream, length);
      return new String(astring);
   }

   /**
    * Same bounded read as in DesignEntry: a negative length is rejected and lengths over
    * READ_CHUNK are copied 8192 bytes at a time, so memory grows only with data actually read.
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

   public int getNumPages()
   {
      return pageNames.length;
   }

   public String getPageName(int page)
   {
      // Page numbers are 1-based: page 1 is pageNames[0].
      return pageNames[page - 1];
   }

   public Enumeration getDesigns()
   {
      return new DesignEnumeration(this);
   }

   EDADesignInfo.Design[] getDesignArray()
   {
      return designs;
   }

   String getDesignName(int index)
   {
      return designNames[index];
   }

   /**
    * Writes page names, then each design with its PCB pages, schematic pages, reference
    * designators with gates and pins, and nets with per-page pins; returns true only when every
    * write and close completed, while an IOException is logged and yields false.
    */
   public boolean exportToXml(String fileName)
   {
      boolean rc = false;

      try
      {
         // Open the file
         FileOutputStream fos = new FileOutputStream(fileName);
         OutputStreamWriter osw = new OutputStreamWriter(fos);
         BufferedWriter bw = new BufferedWriter(osw);
         PrintWriter pw = new PrintWriter(bw);

         pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
         pw.println("<DesignInfo name=\"CPanEDADesignInfo data from VCET (obtained by PM_CTLGETATTRIBUTE)\">");

         pw.println("<PageNames>");
         // Counts from 1 to getNumPages inclusive to match the 1-based getPageName.
         for(int pageCtr = 1; pageCtr < this.getNumPages() + 1; pageCtr++)
         {
            pw.println("<Page index=\"" + pageCtr + "\" name=\"" + this.getPageName(pageCtr) + "\" />");
         }
         pw.println("</PageNames>");

         pw.println("<Designs>");
         EDADesignInfo.Design designs[] = this.getDesignArray();
         for(int designCounter = 0; designCounter < designs.length; ++designCounter)
         {
            EDADesignInfo.Design design = designs[designCounter];
            pw.println("<Design name=\"" + design.getName() + "\" >");

            int pcbPage = design.getPCBPage();
            // The -1 markers that DesignEntry stores for absent pages suppress these elements.
            if (pcbPage != NO_PCB_PAGE)
            {
               pw.println("<PCB_Page index=\"" + pcbPage + "\" />");
            }
            int pcb3DPage = design.getPCB3DPage();
            if (pcb3DPage != NO_PCB3D_PAGE)
            {
               pw.println("<PCB_3D_Page index=\"" + pcb3DPage + "\" />");

            }

            int[] schematicPages = design.getSchematicPages();
            // Reference designators and nets are written only inside this check, so a design
            // without a schematic page array gets no RefDeses or Nets elements.
            if (schematicPages != null)
            {
               pw.println("<SCH_Pages>");
               for(int schematicPageCtr = 0; schematicPageCtr < schematicPages.length; ++schematicPageCtr)
               {
                  pw.println("<Page index=\"" + schematicPages[schematicPageCtr] + "\" />");
               }
               pw.println("</SCH_Pages>");

               Enumeration refDeses = design.getRefDeses();
               if (refDeses != null)
               {
                  pw.println("<RefDeses>");
                  while (refDeses.hasMoreElements())
                  {
                     EDADesignInfo.RefDes refDes = (EDADesignInfo.RefDes)refDeses.nextElement();
                     pw.println("<RefDes name=\"" + refDes.getName() + "\" >");

                     // Each getGates call decodes the gates again from the entry's stored chunk.
                     Enumeration gates = refDes.getGates();
                     while (gates.hasMoreElements())
                     {
                        EDADesignInfo.Gate gate = (EDADesignInfo.Gate)gates.nextElement();
                        pw.println("<Gate name=\"" + gate.getName() + " \" page=\"" + gate.getPage() + "\" >");

                        String pins[] = gate.getPins();
                        if (pins != null)
                        {
                           pw.println("<Pins>");
                           for (int pinCount=0; pinCount<pins.length; ++pinCount)
                           {
                              pw.println("<Pin name=\"" + pins[pinCount] + "\" />");
                           }
                           pw.println("</Pins>");
                        }
                        pw.println("</Gate>");
                     }
                     pw.println("</RefDes>");
                  }
                  pw.println("</RefDeses>");
               }

               Enumeration nets = design.getNets();
               pw.println("<Nets>");
               while (nets.hasMoreElements())
               {
                  EDADesignInfo.Net net = (EDADesignInfo.Net)nets.nextElement();
                  pw.println("<Net name=\"" + net.getName() + "\" >");

                  // A net's pages are decoded from its stored chunk on each call, and pins are
                  // then requested page by page.
                  int[] pages = net.getPages();
                  if (pages != null)
                  {
                     for (int pageCtr = 0; pageCtr < pages.length; ++pageCtr)
                     {
                        pw.println("<Page index=\"" + pages[pageCtr] + "\" >");
                        String[] pins = net.getPins(pages[pageCtr]);
                        pw.println("<Pins>");
                        if (pins != null)
                        {
                           for (int pinCount = 0; pinCount < pins.length; ++pinCount)
                           {
                              pw.println("<Pin name=\"" + pins[pinCount] + "\" />");
                           }
                        }
                        pw.println("</Pins>");
                        pw.println("</Page>");
                     }
                  }

                  pw.println("</Net>");
               }
               pw.println("</Nets>");
            }

            pw.println("</Design>");

         }
         pw.println("</Designs>");

         pw.println("</DesignInfo>");

         // close the file and cleanup
         pw.close();
         // Closing the outermost writer first flushes the buffered text through the chain before
         // the inner streams are closed.
         bw.close();
         osw.close();
         fos.close();

         // set return value;
         rc = true;
      }
      catch (IOException ex)
      {
         Messages.error("Exception when dump EDA design info into a file", ex);
      }

      return rc;
   }

   //--------------------------- Package Member Functions -------------------------------------------

   static DesignEntry[] getDesignEntries(EdaDesignInfoImpl iowner)
   {
      // These static accessors let the entry classes in the package reach private state and
      // helpers through an owner reference.
      return iowner.designs;
   }

   static String readString(EdaDesignInfoImpl iowner, DataInput stream) throws IOException
   {
      return iowner.readString(stream);
   }

   static EntityBlock obtainEntry(EdaDesignInfoImpl iowner, boolean asBlock)
   {
      return iowner.obtainEntry(asBlock);
   }

   //--------------------------- Private Member Data ------------------------------------------------

   private String[] pageNames = null;
   private String[] designNames = null;
   private DataCache cache = null;
   private EntityBlock currentEntry = null;
   /**
    * One slot per name in designNames; a slot stays null until that design's first block has been
    * loaded.
    */
   private DesignEntry[] designs = null;

   private static final int READ_CHUNK = 8192;
   private static final int NO_PCB_PAGE = -1;
   private static final int NO_PCB3D_PAGE = -1;
}
