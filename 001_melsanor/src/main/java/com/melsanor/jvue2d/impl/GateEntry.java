/*
 * Value holder for one decoded gate: its name, its pin names and its page, as built by
 * GateListReader. getPins returns the stored array itself, so changes made through it are visible
 * to later callers; the owner reference is only held.
 */
package com.melsanor.jvue2d.impl;

import com.melsanor.jvue2d.EDADesignInfo;

public class GateEntry implements EDADesignInfo.Gate
{
   //--------------------------- Package Member Functions -------------------------------------------

   GateEntry (EdaDesignInfoImpl iowner, String iname, String[] ipins, int ipage)
   {
      owner = iowner;
      name = iname;
      pins = ipins;
      page = ipage;
   }

   //--------------------------- Public Member Functions --------------------------------------------

   public String getName()
   {
      return name;
   }

   public String[] getPins()
   {
      return pins;
   }

   public int getPage()
   {
      return page;
   }

   //--------------------------- Private Member Data ------------------------------------------------

   private final EdaDesignInfoImpl owner;
   private String name;
   private String[] pins;
   private int page;
}
