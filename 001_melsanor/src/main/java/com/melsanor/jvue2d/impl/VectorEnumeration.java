/*
 * Enumerates a gate vector by position; it reads the vector live, so later size changes show up,
 * and calling nextElement past the end lets the vector's index exception through. The owner is
 * only held.
 */
package com.melsanor.jvue2d.impl;

import java.util.Enumeration;
import java.util.Vector;

class VectorEnumeration implements Enumeration
{
   //--------------------------- Public Constructor -------------------------------------------------

   VectorEnumeration(RefDesEntry iowner, Vector iitems)
   {
      owner = iowner;
      items = iitems;
      index = 0;
   }


   //--------------------------- Public Member Functions --------------------------------------------

   public boolean hasMoreElements()
   {
      return index < items.size();
   }

   public Object nextElement()
   {
      return items.elementAt(index++);
   }

   //--------------------------- Private Member Data ------------------------------------------------

   private int index;
   private final RefDesEntry owner;
   private final Vector items;
}
