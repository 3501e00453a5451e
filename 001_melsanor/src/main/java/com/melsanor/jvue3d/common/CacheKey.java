/*
 * Bundles a mesh element with the level, distance and refresh flag of one request. Two keys are
 * equal when they hold the same element object, whatever their other values.
 */
package com.melsanor.jvue3d.common;

import com.melsanor.geom3d.GeomEntity;

class CacheKey {
   private GeomEntity element;

   private int level;

   private double distance;

   private boolean forceRefresh;

   private final AbstractVueModel owner;

   CacheKey(AbstractVueModel owner, GeomEntity element, int level,
            double distance, boolean forceRefresh) {
      this.owner = owner;
      this.element = element;
      this.level = level;
      this.distance = distance;
      this.forceRefresh = forceRefresh;
   }

   GeomEntity getElement() {
      return element;
   }

   int getLevel() {
      return level;
   }

   double getDistance() {
      return distance;
   }

   boolean isForceRefresh() {
      return forceRefresh;
   }

   /**
    * Compares element references, not contents. A key whose element is null equals only itself.
    */
   public boolean equals(Object obj) {
      if (obj == null)
         return false;
      if (element == null)
         return this == obj;
      if (obj instanceof CacheKey)
         return element == ((CacheKey) obj).element;
      return false;
   }
}
