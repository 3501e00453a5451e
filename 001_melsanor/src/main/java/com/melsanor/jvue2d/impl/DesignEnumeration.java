/*
 * Walks the owner's design array by position, fetching the array anew on each call so it sees
 * designs created after the enumeration was made; with no array yet it reports no elements, and
 * slots of designs not loaded yet come back as null.
 */
package com.melsanor.jvue2d.impl;

import java.util.Enumeration;

class DesignEnumeration implements Enumeration
{
   //--------------------------- Public Constructor -------------------------------------------------

   DesignEnumeration(EdaDesignInfoImpl iowner)
   {
      owner = iowner;
      index = 0;
   }


   //--------------------------- Public Member Functions --------------------------------------------

   public boolean hasMoreElements()
   {
      return (EdaDesignInfoImpl.getDesignEntries(owner) != null &&
                             index < EdaDesignInfoImpl.getDesignEntries(owner).length);
   }

   public Object nextElement()
   {
      return (EdaDesignInfoImpl.getDesignEntries(owner)[index++]);
   }

   //--------------------------- Private Member Data ------------------------------------------------

   private int index;
   private final EdaDesignInfoImpl owner;
}
