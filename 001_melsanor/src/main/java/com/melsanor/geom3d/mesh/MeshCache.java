package com.melsanor.geom3d.mesh;

import com.melsanor.geom3d.AttributeHandler;
import com.melsanor.geom3d.GeomEntity;
import com.melsanor.geom3d.MeshEntity;
import com.melsanor.geom3d.TopologyCounts;
import com.melsanor.io.CacheFile;
import com.melsanor.io.TileCache;
import com.melsanor.util.Messages;

import java.io.File;
import java.util.HashMap;
import java.util.Random;

/**
 * Handle tiles associated to a mesh on disk.
 */
class MeshCache implements AttributeHandler {
  private File cacheFileHandle; // Cache file handle
  private CacheFile cacheFile; // Cache file
  /**
   * This is null only once the cache is destroyed; the synchronized methods need a non-null map.
   */
  private HashMap cache; // Keys are the meshes, data are tile caches
  private String cacheDir; // Cache directory
  /**
   * The largest tile size seen so far; new tile caches are sized with it.
   */
  private int maxSize; // Maximum size of a tile in cache

  /**
   * Create the cache manager.
   * @param cacheDir Directory for file cache.
   */
  public MeshCache(String cacheDir) {
    this.cacheDir = cacheDir;
    // With no directory no file cache is used.
    this.cache = new HashMap();
    this.cacheFileHandle = null;
    this.cacheFile = null;
    maxSize = 0;
  }

  /**
   * Forget about a mesh.
   */
  public void removeAttribute(final GeomEntity data) {
    synchronized(cache) {
      cache.remove(data);
    }
  }

  /**
   * Store the tile cache of a mesh, or forget the mesh if its cache is empty.
   */
  public void storeAttribute(final GeomEntity data, final TileCache attr) {
    if (attr != null) {
      if (attr.getTileCount() > 0) {
        synchronized (cache) {
          cache.put(data, attr);
        }
        maxSize = Math.max(maxSize, attr.getTileSize());
      } else {
        // A cache with no tiles is dropped so the mesh is not kept in the map.
        removeAttribute(data);
      }
    }
  }

  /**
   * Return the tile cache of a mesh, creating it if requested and not already in cache.
   */
  public TileCache openAttribute(final GeomEntity data, final boolean createIfNotFound) {
    TileCache cached;

    synchronized (cache) {
      cached = (TileCache)cache.get(data);

      if (cached == null && createIfNotFound && cacheDir != null) {
        try {
          // One shared file on disk backs every mesh's tile cache and is created on first use.
          if (cacheFile == null) {
            final int MAX_RETRIES = 5;
            int nRetries = 0;

            do {
              // The directory string is used as a prefix, so it must end with a separator.
              final StringBuffer buf = new StringBuffer(cacheDir);

              buf.append("jmc");
              buf.append(Integer.toHexString(new Random().nextInt()));
              cacheFileHandle = new File(buf.toString());
            } while (cacheFileHandle.exists() && (nRetries++ < MAX_RETRIES));

            cacheFile = new CacheFile(cacheFileHandle);
          }

          cached = new TileCache(cacheFile, maxSize);
          cache.put(data, cached);
        } catch (Exception exc) {
          Messages.error("Failed to create mesh cache file.", exc);
        }
      }
    }

    return cached;
  }

  /**
   * Delete a cache.
   */
  public void clearAttributes() {
    reset(true);
  }

  public void reset(final boolean destroyToo) {
    if (cache != null) {
      synchronized (cache) {
        cache.clear();

        if (destroyToo) {
          // Destroying drops the map, so later calls that synchronize on it are not allowed.
          cache = null;
        }
      }
    }

    // Delete the cache
    if (cacheFileHandle != null) {
      try {
        cacheFile.close();
        cacheFile = null;
        cacheFileHandle.delete();
        cacheFileHandle = null;
      } catch (Exception exc) {
        Messages.error("Failed to delete mesh cache files.", exc);
      }
    }

    // Leftover files from earlier runs share the "jmc" prefix and are deleted here.
    if (cacheDir != null) { // Clean dirty cache files if any
      deleteDirtyFiles();
    }
  }

  private void deleteDirtyFiles() {
    try {
      final java.io.File cacheHandle = new File(cacheDir);
      final String[] files = cacheHandle.list();

      for (int i = 0; (files != null) && (i < files.length); i++) {
        if (files[i].startsWith("jmc")) {
          File child = new File(cacheHandle.getAbsolutePath() + File.separator + files[i]);

          if (child.isFile()) {
            child.delete();
          }
        }
      }
    } catch (Exception exc) {
      Messages.msg("Exception while clearing dirty files.", exc);
    }
  }

  /**
   * Return whether a tile cache exists for a mesh.
   */
  public boolean hasAttribute(final GeomEntity data) {
    if (data instanceof MeshEntity) {
      final TopologyCounts counts = ((MeshEntity)data).getCounts();

      if (counts != null) {
        final TileCache attr = openAttribute(data, false);

        if (attr != null) {
          // Looking up the index of the point count also binds the counts to this tile cache.
          counts.getIndexFor(counts.getPointCount(), attr, false);
          return true;
        }
      }
    }

    return false;
  }
}
