package com.melsanor.jvue2d.impl;

import java.util.Vector;

/**
 * Collects entities of the given types whose named attribute equals the given value exactly. A
 * missing attribute never matches.
 */
class AttributeValueMatcher implements com.melsanor.jvue2d.Vue2DEntityEnumerator
{
   //--------------------------- Public Constructor -------------------------------------------------
   /**
    * Constructs an enumerator for the specified types that collects all entities whose
    * specified attribute holds the given value.
    */
   AttributeValueMatcher(EntityModel iview, Vector itypes, String ivalue, String iattribute_name, Vector imatches)
   {
      view = iview;
      types = itypes;
      this.value = ivalue;
      attributeName = iattribute_name;
      matches = imatches;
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
   public int getNumEntities(String type)
   {
      return -1;
   }

   /**
    * Returns the name of the required entity of the specified type.
    */
   public String getEntityName(String type, int index)
   {
      return null;
   }

   /**
    * Hands the specified entity back to the application.
    */
   public void nextEntity(com.melsanor.jvue2d.Vue2DEntity ientity)
   {
      Object attr = ientity.getAttribute(attributeName);
      // value is the receiver, so a null attribute gives false. A null value throws.
      if (value.equals(attr))
      {
         matches.addElement(ientity);
      }
   }

   //--------------------------- Private Member Data ------------------------------------------------

   private final EntityModel view;
   private final Vector matches;                                         //-- This Container Will Accumulate Matches
   private final Vector types;                                           //-- Which Types to Examine
   private final String value;                                           //-- The Value to Search For
   private final String attributeName;                                   //-- The Attribute to Search
};
