package com.melsanor.geom3d.mesh;

import com.melsanor.geom3d.Geometry;
import com.melsanor.geom3d.GeometryCache;
import com.melsanor.geom3d.MeshSolid;
import com.melsanor.geom3d.SolidCache;
import com.melsanor.io.CacheEntry;
import com.melsanor.io.FileSeekStream;
import com.melsanor.util.Messages;

import java.io.File;
import java.util.HashMap;
import java.util.Random;

/**
 * This mesh cache class stores geometry in local file on disk for use with
 * scenes too large to load in memory at the same time.
 * <p>
 * Access to the cache entries is synchronized on the entries table.
 * <p>
 * Does NOT support RE-INITIALIZING AFTER DISPOSE .
 * 
 * @see SolidCache
 */
class FileMeshCache implements GeometryCache
{
    /**
     * Cache entries keyed by the associated geometry.
     */
    private HashMap entries;

    /**
     * Stream containing geometry data for all meshable objects in the scene.
     */
    private FileSeekStream cacheStream;

    /**
     * The location where cache files should be written.
     */
    private String directory;

    /**
     * This is the current cache file storing all mesh data during editing
     * while this component is active.
     */
    private File cacheFile;

    /**
     * Used to report the current cache file version. This number is used to
     * validate cache entries associated with each geometry and may be
     * incremented as data is stored to the file.
     */
    private int maxVersion;

    /**
     * Constructs an mesh cache for the specified geometry cache to maintain
     * mesh data in.
     * 
     * @param cacheLocation
     *            Local file system location where cache files my be written.
     */
    public FileMeshCache(String cacheLocation)
    {
        super();

        directory = cacheLocation;
        // With no directory, entries stays null and any method that synchronizes on it throws a
        // NullPointerException.
        entries = directory != null ? new HashMap() : null;
        cacheFile = null;
        cacheStream = null;

        // cache file doesn't exist yet
        maxVersion = 0;
    }

    /**
     * Removes the cache entry if any for the specified geometry.
     * 
     * @param geom
     *            The geometry to clear cache data for.
     */
    public void removeEntry(Geometry geom)
    {
        synchronized (entries)
        {
            entries.remove(geom);
        }
    }

    /**
     * Stores the specified cache entry.
     * <p>
     * Note: the entry should be removed from the mesh cache before
     * modification and re-stored after completing. The storage of the cache
     * handle with each geometry is just an optimization.
     * 
     * @param geom
     *            The associated geometry.
     * @param entry
     *            The entry to store.
     */
    public void storeEntry(Geometry geom, CacheEntry entry)
    {
        if (entry != null)
        {
            if (entry.getValueCount() > 0)
            {
                // Only entries that hold values advance maxVersion. An entry with no values is
                // removed from the table instead of being kept.
                synchronized (entries)
                {
                    entries.put(geom, entry);
                }
                maxVersion = Math.max(maxVersion, entry.getVersion());
            }
            else
            {
                // Remove if no values
                removeEntry(geom);
            }
        }
    }

    /**
     * Gets the cache entry associated with the specified geometry object. If
     * no entry exists and <code>returnNew</code> is set, a new entry is
     * created and inserted.
     * 
     * @param geom
     *            The geometry to find a cache entry for.
     * @param returnNew
     *            If true, a new empty entry should be returned if no entry is
     *            found.
     * @return The requested cache entry.
     */
    public CacheEntry getEntry(Geometry geom, boolean returnNew)
    {
        CacheEntry ret;

        synchronized (entries)
        {
            ret = (CacheEntry)entries.get(geom);

            if (ret == null && returnNew)
            {
                try
                {
                    if (cacheStream == null)
                    {
                        // Up to six random names are tried to find one that is not already taken.
                        // If all of them exist, the last name is used anyway.
                        int numTries = 5;
                        String tmp;
                        Random rand = new Random();
                        do
                        {
                            // The directory string is joined to the name with no separator, so it
                            // must end with one itself. The "jmc" prefix is what deleteStaleFiles
                            // looks for.
                            tmp = directory + "jmc"
                                    + Integer.toHexString(rand.nextInt());
                            cacheFile = new File(tmp);
                        }
                        while (cacheFile.exists() && numTries-- > 0);

                        cacheStream = new FileSeekStream(cacheFile);
                    }
                    // New entries start at the highest version stored so far.
                    ret = new CacheEntry(cacheStream, maxVersion);
                    // Store the empty entry.
                    entries.put(geom, ret);
                }
                catch (Exception e)
                {
                    // On failure this returns null even though returnNew was set.
                    Messages.error("Failed to create mesh cache file.", e);
                }
            }
        }

        return ret;
    }

    /**
     * Cleans up this cache's resources including clearing storage. Should be
     * called before removal of any associated scene. Files cleared include
     * those kept by previous cache objects as well.
     */
    public void close()
    {
        release(true);
    }

    /**
     * Cleans up this cache's resources and deletes the cache file.
     * <p>
     * Does NOT support RE-INITIALIZING AFTER DISPOSE of entries table.
     * 
     * @param disposeEntries
     *            if true, this indicates the cache will never be used again.
     */
    public void release(boolean disposeEntries)
    {
        // Dispose of our part.
        if (entries != null)
        {
            synchronized (entries)
            {
                entries.clear();
                if (disposeEntries)
                {
                    // After this the cache cannot be used again, since entries is null and
                    // getEntry would throw.
                    entries = null;
                }
            }
        }

        if (cacheFile != null)
        {
            try
            {
                // Must close the file before deleting.
                cacheStream.close();
                cacheStream = null;

                if (!cacheFile.delete())
                {
                    Messages.error("Failed to delete mesh cache files.");
                }
                cacheFile = null;
            }
            catch (Exception e)
            {
                Messages.error("Failed to delete mesh cache files.", e);
            }
        }

        // Always try to delete any remaining stale files.
        if (directory != null)
        {
            // Deletes every "jmc" file in the directory, including files belonging to other cache
            // instances that share the directory.
            deleteStaleFiles();
        }
    }

    /**
     * This scans the cache directory for potentially stale cache files left
     * from other cache instances. If any are encountered, they are deleted.
     */
    private void deleteStaleFiles()
    {
        try
        {
            File tmpDir = new File(directory);
            String[] fileNames = tmpDir.list();

            String curName;
            for (int ii = 0; fileNames != null && ii < fileNames.length; ++ii)
            {
                curName = fileNames[ii];

                if (curName.startsWith("jmc"))
                {
                    File curFile = new File(tmpDir.getAbsolutePath()
                            + File.separator + curName);

                    if (curFile.isFile() && !curFile.delete())
                    {
                        Messages.debugMsg("Failed to delete mesh cache file: "
                                + curFile.getPath());
                    }
                }
            }
        }
        catch (Exception e)
        {
            Messages.msg("Exception while clearing dirty files.", e);
        }
    }

    /**
     * Writes the mesh data of the specified geometry to its existing cache
     * entry.
     * 
     * @param geom
     *            The geometry to write data for.
     * @return true if data was written to the cache, false otherwise.
     */
    public boolean writeBack(Geometry geom)
    {
        if (geom instanceof MeshSolid)
        {
            SolidCache meshData = ((MeshSolid)geom).getMeshData();

            if (meshData != null)
            {
                // This writes only to an existing entry and never creates a new one.
                CacheEntry entry = getEntry(geom, false);
                if (entry != null)
                {
                    meshData.store(meshData.getData(), entry, false);
                    return true;
                }
            }
        }

        return false;
    }
}
