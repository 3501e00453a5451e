package com.melsanor.jvue3d.gl;

import com.melsanor.util.Messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * DisplayListPool is a container for managing a set of cached display
 * lists. The <code>put()</code> call caches a display list under the given
 * settings. The <code>remove()</code> call should eventually be used to
 * clear the cache of an unused item and retrieve the ID for deletion.
 */

class DisplayListPool
{
    private static final int MAX_RES_LEVEL = 5;
    private static final int MIN_RES_LEVEL = 0;
    private static final long DEFAULT_MAX_SIZE = 100000L;
    
    private final Map entries = new HashMap(); // Map of pool entries
    private final OutlineCache outlineCache = new OutlineCache();
    
    private long maxSize = DEFAULT_MAX_SIZE; // Total resolution above which cleanup removes display lists
    private long usedSize; // Total resolution of the cached display lists
    private int minKeep; // Number of items to keep in pool regardless of size
    
    /**
     * Caches a display list for the given settings.
     * @param displayList the display list ID
     * @return the previous display list of the settings used to cache
     *         the new display list. If a previous did not exist, returns 0.
     */
    int put(DisplayListSettings settings, int displayList)
    {
    	Messages.debugMsg("Add list " + displayList + " to pool " + settings);
        // Replacing an entry keeps usedSize unchanged, since the key's resolution was already
        // counted when it was first added.
        PoolEntry prev = (PoolEntry)entries.put(settings, new PoolEntry(displayList));
        int prevList = touchEntry(prev);
        if (prevList != 0)
        	Messages.debugMsg("\told list was " + prevList);
        // Only a new key adds to usedSize; a replacement would otherwise count the same settings
        // twice.
        if (prev == null) usedSize += settings.getResolution();
        return prevList;
    }
    
    /**
	 * Attempts to find an display list for the given settings and if found
	 * updates the last used time for the item and returns the display list ID.
	 * If not found, return 0.
	 */
    int touch(DisplayListSettings settings)
    {
        return touchEntry((PoolEntry)entries.get(settings));
    }
    
    /**
     * Attempts to find an available resolution level display list for the given settings.
     * Returns 0 if no resolution level display list is available.
     * @return the display list ID found. The resolution level of the settings is
     * restored to the original
     */ 
    int findAvailableLevel(DisplayListSettings settings)
    {
        int dl = touch(settings);
        if (dl != 0) return dl;
        
        int initialLevel = settings.getResLevel();
        
        // Searches outward from the requested level, trying one step higher before one step lower
        // at each distance, so the nearest level wins and a higher one wins ties.
        for (int i = 1; i <= MAX_RES_LEVEL; i++)
        {
            if (initialLevel + i <= MAX_RES_LEVEL)
            {
                settings.setResLevel(initialLevel + i);
                dl = touch(settings);
                if (dl != 0) break;
            }
            // The test is strictly greater, so level MIN_RES_LEVEL itself is never reached by
            // stepping down.
            if (initialLevel - i > MIN_RES_LEVEL)
            {
                settings.setResLevel(initialLevel - i);
                dl = touch(settings);
                if (dl != 0) break;
            }
        }
        
        // The caller's settings object is used as a probe, so its level must be put back whether
        // or not a list was found.
        settings.setResLevel(initialLevel); // return resolution level to original
        return dl;
    }
    
    /**
     * Removes the entry for the given settings from the cache
     * and returns the display list ID. If not in cache, 0 is returned.
     */
    int remove(DisplayListSettings settings)
    {
    	Messages.debugMsg("Remove settings from pool " + settings);
        PoolEntry entry = (PoolEntry)entries.remove(settings);
        // Subtracts the resolution of the passed settings, not the stored key, so both must agree
        // for usedSize to stay correct.
        if (entry != null) usedSize -= settings.getResolution();
        return touchEntry(entry);
    }
    
    int size()
    {
        return entries.size();
    }
    
    private int touchEntry(PoolEntry entry)
    {
        int dl = 0;
        if (entry != null)
        {
            entry.touch();
            dl = entry.getList();
        }
        return dl;
    }
    
    void setMinKeep(int minKeep)
    {
        this.minKeep = minKeep;
    }
    
    int getMinKeep()
    {
        return minKeep;
    }
    
    int[] cleanupStale()
    {
        return cleanup(false);
    }
    
    int[] cleanup(boolean full)
    {
        List cleanIds = new ArrayList();
        // A full cleanup ignores size and minKeep and removes every entry.
        if (full || (usedSize > maxSize) && (size() > getMinKeep()))
        {
            List byAge = listByAge();
            long totalSize = 0L;
            for (int i = 0; i < byAge.size(); i++)
            {
                DisplayListSettings settings = (DisplayListSettings)byAge.get(i);
                // Walking from newest to oldest, entries are kept while the running total is
                // within maxSize or while fewer than minKeep have been seen. With maxSize 100 and
                // sizes 60, 50, 30, the first two are kept because the total is 60 when the second
                // is checked, and the third goes.
                if (! full && ((totalSize <= maxSize) || (i < getMinKeep())))
                {
                    totalSize += settings.getResolution();
                    continue;
                }
                // Removing here is safe for the walk because byAge is a separate list, not a view
                // of the map.
                int dl = remove(settings);
                cleanIds.add(new Integer(dl));
            }
        }
        
        int[] ids = new int[cleanIds.size()];
        for (int i = 0; i < cleanIds.size(); i++)
        {
            ids[i] = ((Integer)cleanIds.get(i)).intValue();
        	Messages.debugMsg("Cleanup - removing settings " + ids[i]);
        }
        return ids;
    }
    
    // Returns the settings ordered from most to least recently used.
    private List listByAge()
    {
        List byAge = new ArrayList();
        for (Iterator e = entries.keySet().iterator(); e.hasNext(); )
        {
            DisplayListSettings settings = (DisplayListSettings)e.next();
            PoolEntry entry = (PoolEntry)entries.get(settings);
            int j = 0;
            while (j < byAge.size())
            {
                DisplayListSettings ref = (DisplayListSettings)byAge.get(j);
                PoolEntry refEntry = (PoolEntry)entries.get(ref);
                if (refEntry.getLastUsed() <= entry.getLastUsed()) break;
                j++;
            }
            byAge.add(j, settings);
        }
        return byAge;
    }
    
    long sizeOf(DisplayListSettings settings)
    {
        // Returns the resolution stored on the pooled key, which can differ from the probe's since
        // resolution is not part of equality. Returns -1 when absent.
        for (Iterator e = entries.keySet().iterator(); e.hasNext(); )
        {
            DisplayListSettings set = (DisplayListSettings)e.next();
            if (set.equals(settings)) return set.getResolution();
        }
        return -1L;
    }
    
    int retain(DisplayListSettings settings)
    {
    	PoolEntry entry = (PoolEntry)entries.get(settings);
    	// -1 means no entry; a counted entry never returns -1 unless release drives its count that
    	// low.
    	return (entry != null) ? entry.retain() : -1;
    }
    
    int release(DisplayListSettings settings)
    {
    	PoolEntry entry = (PoolEntry)entries.get(settings);
    	// The count is not checked against zero and release never removes the entry.
    	return (entry != null) ? entry.release() : -1;
    }

	public OutlineCache getOutlineCache( ) 
	{
		return outlineCache;
	}
}
