package com.melsanor.jvue3d;

/**
 * An interface to a class that represents the current selection of entities.
 *
 */
public interface VueSelector {
   
   /**
    * Number of entities in the current selection.
    */
   int count();
   
   /**
    * set replaces the current selection, while add extends it.
    */
   void set(VueEntity[] vueEntities);
   /**
    * The data object travels with the entities; its meaning is left to the implementation.
    */
   void set(VueEntity[] vueEntities, Object data);
   
   void add(VueEntity[] vueEntities);
   void add(VueEntity[] vueEntities, Object data);
   
   void add(VueEntity vueEntity);
   void add(VueEntity vueEntity,     Object data);
   
   void remove(VueEntity[] vueEntities);
   void remove(VueEntity vueEntity);
   
   VueEntity[] get();
}
