package com.melsanor.jvue2d.impl;

import java.util.Vector;

/**
 * Collects entities whose attribute, keyed by the reference entity's type, equals the reference
 * entity's name.
 */
class NamedEntityMatcher implements com.melsanor.jvue2d.Vue2DEntityEnumerator
{
   //--------------------------- Public Constructor -------------------------------------------------
   /**
    * Constructs an enumerator for the specified type that collects all entities whose attribute
    * named after the given entity's type holds the given entity's name.
    */
   NamedEntityMatcher(EntityModel iview, String itype, com.melsanor.jvue2d.Vue2DEntity ientity, Vector imatches)
   {
      view = iview;
      type = itype;
      entity = ientity;
      matches = imatches;
   }

   //--------------------------- Public Member Functions --------------------------------------------

   /**
    * Returns the number of object types.
    */
   public int getNumTypes()
   {
      return 1;
   }

   /**
    * Returns the ID for the requested type. No more than getNumTypes calls to this method
    * can be made.
    */
   public String getType(int index)
   {
      return type;
   }

   /**
    * Returns the number of objects of the given type.
    */
   public int getNumEntities(String itype)
   {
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
      // Throws if the reference entity's name is null. An entity without the attribute (null)
      // never matches.
      if (entity.getName().equals(ientity.getAttribute(entity.getType())))
      {
         matches.addElement(ientity);
      }
   }

   //--------------------------- Private Member Data ------------------------------------------------

   private final EntityModel view;
   private final Vector matches;                                         //-- This Container Will Accumulate Matches
   private final String type;                                            //-- Which Type to Examine
   private final com.melsanor.jvue2d.Vue2DEntity entity;                 //-- Which Entity to Search For
};
