package com.melsanor.jvue3d.common;

import com.melsanor.core.AttributeData;

import java.io.IOException;

/**
 * The store keeps attributes per model, chosen through a cursor index.
 */
public interface AttributeStore {
   /**
    * Cursor value meaning no model has focus.
    */
   public static final int NO_INDEX   = -1;

   /**
    * Use this method to set the current cursor index on the
    * AttributeStore. The cursor indicates which model has focus.
    * @param index index of model to which attributes relate.
    */
   void setIndex(int index);
   
   /**
    * Queries the Store to determine which model currently has
    * focus. 
    * 
    */
   int getIndex();

   /**
    * Queries the Store to find out if it is in a state such
    * that queries and updates can be processed.
    */
   boolean isReady();

   /**
    * Use this method to reset the attribute store.
    */
   void reset();

   /**
    * Tell the Store to load the data found in the argument AttributeData 
    * package.
    * @param inAtts Initial attribute package
    */
   void loadAttributes(AttributeData inAtts) throws IOException;

   /**
    * Get the  attribute at this index.
    * Returns default if nothing set at this index.
    *
    * @param index        int 
    * @param defaultValue  Object
    */
   Object getAttribute(int index, Object defaultValue);

   /**
    * Removes the assignment of the current AttributeData package to the
    * argument index array.
    * @param index index to filter from list.
    * @return Boolean indicating success or failure of operation.
    */
   boolean removeIndices(int [] index);

   /**
    * Adds the argument integer indices to the current AttributeData package's
    * indices array.
    * @param index index to add to list.
    * @return Boolean indicating success or failure of operation.
    */
   boolean addIndices(int [] index);

   /**
    * Checks for an attribute using the given integer and search key String.
    * @param index integer to filter by.
    * @param search String containing search key to use.
    * @return Boolean indicating success or failure of operation.
    */
   boolean hasAttribute(int index, String search);

}
