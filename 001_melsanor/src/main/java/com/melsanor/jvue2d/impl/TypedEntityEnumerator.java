package com.melsanor.jvue2d.impl;

import java.util.Vector;

/**
 * Collects every entity of the listed types into the shared vector with no filtering. The count
 * and name queries are not supported.
 */
class TypedEntityEnumerator implements com.melsanor.jvue2d.Vue2DEntityEnumerator
{
   //--------------------------- Public Constructor -------------------------------------------------

   /**
    * Constructs an enumerator for the specified types that collects every entity handed to it.
    */
   TypedEntityEnumerator(EntityModel iview, Vector itypes, Vector ientities)
   {
      view = iview;
      types = itypes;
      entities = ientities;
   }

   //--------------------------- Public Member Functions --------------------------------------------

   /**
    * Returns the number of object types.
    */
   public int getNumTypes()
   {
      return types.size();
   }

   /**
    * Returns the ID for the requested type. No more than getNumTypes calls to this method
    * can be made.
    */
   public String getType(int index)
   {
      return (String) (types.elementAt(index));
   }

   /**
    * Returns the number of objects of the given type.
    */
   public int getNumEntities(String itype)
   {
      // -1 tells the caller the count is not known in advance.
      return -1;
   }

   /**
    * Returns the name of the required entity of the specified type.
    */
   public String getEntityName(String itype, int index)
   {
      return null;
   }

   /**
    * Hands the specified entity back to the application.
    */
   public void nextEntity(com.melsanor.jvue2d.Vue2DEntity ientity)
   {
      // Adds every entity handed in, including duplicates.
      entities.addElement(ientity);
   }

   //--------------------------- Private Member Data ------------------------------------------------

   private final EntityModel view;
   private final Vector entities;                                        //-- The Accumulated List
   private final Vector types;                                           //-- The Type Lists to Check
};
