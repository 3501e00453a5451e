/*
 * Decides whether a mesh element's detail has changed for a requested level and, when needed, asks
 * the owning model to rescale its geometry. updateMesh picks the distance path for levels above
 * the element's count, and the cache path otherwise. Both paths read the element's TopologyCounts
 * while holding a lock on the element, nesting a lock on the attribute cache when one exists. The
 * cache is built once in the constructor from a temp directory and may stay null, in which case
 * lookups pass null instead of a cached tile. dispose clears the cache and drops it.
 */
package com.melsanor.jvue3d.common;

import com.melsanor.geom3d.AttributeHandler;
import com.melsanor.geom3d.GeomEntity;
import com.melsanor.geom3d.GeomFactory;
import com.melsanor.geom3d.MeshEntity;
import com.melsanor.geom3d.TopologyCounts;
import com.melsanor.io.TileCache;
import com.melsanor.util.LibraryLoader;
import com.melsanor.util.Messages;

class MeshCache {
   
   private AbstractVueModel owner;
   private AttributeHandler cache;
   
   public MeshCache(AbstractVueModel model) {
      owner = model;
      initCache();
   }
   
   // updateMesh -- determines if the data should be requested
   public boolean updateMesh(GeomEntity element, int level, double distance, 
         boolean forceRefresh) {
      // Example: for a mesh of 100 vertices, level 150 takes the distance path and level 40 takes
      // the cache path.
      if (level > getMaxLevel(element))
         return updateMeshByDistance(element, level, distance);
      return updateMeshByCache(element, level, forceRefresh);
   }
   
   public boolean updateMeshByDistance(GeomEntity element, int level, 
         double distance) {
      boolean changed = false;
      boolean scheduleUpdate = true;

      if (owner.getStrategyManager().getOptions().isMeshCacheEnabled()) {
         //here we get the number of vertex indices and then calculate 
         //the parameters
         TopologyCounts counts = getMesh(element);
         // Non-mesh elements, or a disabled mesh cache, skip this block and leave scheduleUpdate
         // true, so those elements are always rescaled.
         if (counts != null)
            synchronized (element) {
               int oldCount = counts.getVertexCount();
               int newCount = -1;
               if (cache != null)
                  synchronized (cache) {
                     newCount = counts.getIndexFor(level, 
                           cache.openAttribute(element, false), false);
                  }
               else
                  newCount = counts.getIndexFor(level, null, false);
               changed = oldCount != newCount;
               // Schedules an update only while the level still exceeds the index found. For
               // example, level 150 against index 120 schedules one.
               scheduleUpdate = level > newCount;
            }
      }
      if (scheduleUpdate)
         owner.applyGeometryScale(element, level, distance);
      
      return changed;
   }
   
   // need the attribute for more granulated refreshes
   public boolean updateMeshByCache(GeomEntity element, int level, 
         boolean forceRefresh) {
      // here we get the number of vertex indices and then calculate the
      // parameters
      TopologyCounts counts = getMesh(element);
      if (counts == null)
         return false;

      boolean changed;
      synchronized (element) {
         int oldCount = counts.getVertexCount();
         int newCount = -1;

         // Only a forced refresh with an existing cache opens the tile for writing and stores it
         // back afterwards.
         if (forceRefresh && cache != null) {
            synchronized (cache) {
               TileCache def = cache.openAttribute(element, true);
               newCount = counts.getIndexFor(level, def, true);
               cache.storeAttribute(element, def);
            }
         } else
            newCount = counts.getIndexFor(level, null, forceRefresh);
         // Reports a change when the new index falls below the old vertex count or the level is
         // below the loop count.
         changed = (newCount < oldCount)
               || (level < counts.getLoopCount());
      }
      return changed;
   }

   public void dispose() {
      if (cache != null) {
         cache.clearAttributes();
         cache = null;
      }
   }

   
   private TopologyCounts getMesh(GeomEntity element) {
      if (element instanceof MeshEntity) {
         MeshEntity mesh = (MeshEntity)element;
         return mesh.getCounts();
      }
      return null;
   }
   
   private int getMaxLevel(GeomEntity element) {
      if (element == null)
         return 0;
      if (element instanceof MeshEntity)
         return ((MeshEntity)element).getVertexCount();
      return element.getCount();
   }
   
   public AttributeHandler getCache() {
      return cache;
   }

   private void initCache() {
      try {
         String tempDir = LibraryLoader.setupTempDir();
         if (tempDir != null && !tempDir.equals(""))
            cache = GeomFactory.getAttributeHandler(tempDir);
      } catch (Exception e) {
         Messages.error("Failed to initialize mesh cache!", e);
      }
   }
}
