/*
 * Keeps the list of selected entities for an EntityModel and reports changes to it. Every mutator
 * works under the lock of the entity vector and ignores null and duplicate entities. add and
 * remove call the model's onStateChanged with code 9, a fresh array from get() and the caller's
 * source only when the list actually changed; set follows its own rules and clear never notifies.
 * The snap radius and limit are plain settings stored beside the selection.
 */
package com.melsanor.jvue2d.impl;

import java.util.Vector;

class EntitySelection implements com.melsanor.jvue2d.Vue2DSelector
{
   //--------------------------- Package Member Functions -------------------------------------------

   EntitySelection(EntityModel iview)
   {
      view = iview;
      entities = new Vector();                                           //-- Create Empty List
   }

   //--------------------------- Public Member Functions --------------------------------------------

   public int count()
   {
      return entities.size();
   }

   /**
    * Replaces the selection. With a non-null array the notification comes from add when something
    * was added, or once here when a previously non-empty selection ended up empty (e.g. an array
    * of nulls), with get() then giving null; a null array always notifies, even if nothing was
    * selected before.
    */
   public void set(com.melsanor.jvue2d.Vue2DEntity[] ientities, Object source)
   {
      synchronized (entities)
      {
         boolean hadSelection = count() > 0;
         entities.removeAllElements();
         if (ientities != null)
         {
            // add takes the same monitor again, which Java allows for the thread already holding
            // it.
            add(ientities, source);
            if (hadSelection && (count() == 0))
            {
               view.onStateChanged(9, get(), source);
            }
         }
         else
         {
            view.onStateChanged(9, get(), source);
         }
      }
   }

   /**
    * Adds each non-null entity not yet present and notifies once for the whole array, not per
    * element.
    */
   public void add(com.melsanor.jvue2d.Vue2DEntity[] ientities, Object source)
   {
      synchronized (entities)
      {
         if (ientities != null)
         {
            boolean notify = false;
            for (int i = 0; i < ientities.length; i++)
            {
               if (((ientities[i]) != null) && !containsEntity(ientities[i]))
               {
                  entities.addElement(ientities[i]);
                  notify = true;
               }
            }
            if (notify)
            {
               view.onStateChanged(9, get(), source);
            }
         }
      }
   }

   public void add(com.melsanor.jvue2d.Vue2DEntity ientity, Object source)
   {
      synchronized (entities)
      {
         if ((ientity != null) && !containsEntity(ientity))
         {
            entities.addElement(ientity);
            view.onStateChanged(9, get(), source);
         }
      }
   }

   public void remove(com.melsanor.jvue2d.Vue2DEntity[] ientities, Object source)
   {
      synchronized (entities)
      {
         if (ientities != null)
         {
            boolean notify = false;
            for (int i = 0; i < ientities.length; i++)
            {
               // The removal is evaluated before the flag so every element is removed; written the
               // other way round, the || would skip removals after the first hit.
               notify = entities.removeElement(ientities[i]) || notify;
            }
            if (notify)
            {
               view.onStateChanged(9, get(), source);
            }
         }
      }
   }

   public void remove(com.melsanor.jvue2d.Vue2DEntity ientity, Object source)
   {
      synchronized (entities)
      {
         if ((ientity != null) && entities.removeElement(ientity))
         {
            view.onStateChanged(9, get(), source);
         }
      }
   }

   /**
    * Returns null rather than an empty array when nothing is selected, otherwise a new array
    * copied from the vector.
    */
   public com.melsanor.jvue2d.Vue2DEntity[] get()
   {
      synchronized (entities)
      {
         com.melsanor.jvue2d.Vue2DEntity[] array = null;
         if (count() > 0)
         {
            array = new com.melsanor.jvue2d.Vue2DEntity[count()];
            entities.copyInto(array);
         }
         return array;
      }
   }

   public void setSnapRadius(int isnap_radius)
   {
      snapRadius = isnap_radius;
   }

   public int getSnapRadius()
   {
      return snapRadius;
   }

   public void setSnapLimit(int isnap_limit)
   {
      snapLimit = isnap_limit;
   }

   public int getSnapLimit()
   {
      return snapLimit;
   }

   //--------------------------- Private Member Functions -------------------------------------------

   private boolean containsEntity(com.melsanor.jvue2d.Vue2DEntity ientity)
   {
      return (entities.contains(ientity));
   }

   /**
    * Empties the selection without notifying the model.
    */
   void clear()
   {
      synchronized (entities)
      {
         entities.removeAllElements();
      }
   }

   //--------------------------- Private Member Data ------------------------------------------------

   private EntityModel view = null;
   private Vector entities = null;
   /**
    * The snap radius starts at 5 and the snap limit at 0; neither value is checked here.
    */
   private int snapRadius = 5;
   private int snapLimit;
}
