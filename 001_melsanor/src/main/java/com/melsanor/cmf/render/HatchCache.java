package com.melsanor.cmf.render;

import com.melsanor.cmf.model.PatternFill;
import com.melsanor.graphics2d.CPaint;

import java.awt.Color;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * A cache of recently used hatch texture paints.  To maximize efficiency
 * of the local linked list, this cache is set to a static capacity and
 * will not be permitted grow or shrink (but will "cycle" as required).
 * 
 */
class HatchCache {
    /**
     * The list always holds exactly CAPACITY entries; validCount says how many of them, counting
     * from the front, hold real data.
     */
    private static final int CAPACITY = 5;
    private int validCount;
    private List entries; // linked list for entries.
    private final HatchFillRenderer owner;

    public HatchCache(HatchFillRenderer owner, int tileWidth, int tileHeight) {
        this.owner = owner;
        validCount = 0;
        entries = new LinkedList();
        for(int i=0;i<CAPACITY;i++) {
            entries.add(new HatchCacheEntry(owner, tileWidth, tileHeight));
        }
        validCount = 0;
    }
    
    /**
     * Search the cache for an entry that matches the provided parameters.  If one is found, it will be moved
     * to the top of the cache and the entry is returned.  If no match is found return null.
     * @param pf PatternFill object for fill style.
     * @param foreColor Foreground colour.
     * @param backColor Background colour.
     * @return matching cache entry or null if no match found.
     */
    public HatchCacheEntry find(PatternFill pf, Color foreColor, Color backColor) {
        ListIterator iterator = entries.listIterator();
        HatchCacheEntry entry;
        // Only the first validCount entries are searched, because unfilled entries sit at the back
        // of the list.
        for(int i=0;i<validCount;i++) {
            entry = ((HatchCacheEntry)iterator.next());
            if(entry.matches(pf,foreColor,backColor)) {
                // A hit is moved to the front, so the back of the list is always the least
                // recently used entry.
                if(i != 0) {
                    iterator.remove();
                    entries.add(0,entry);
                }
                return entry;
            }
        }
        return null;
    }

    /**
     * Insert the provided parameters and paint into the cache.  If no space
     * is available, remove the oldest entry.
     * @param pf PatternFill object for fill style.
     * @param foreColor Foreground colour.
     * @param backColor Background colour.
     * @param newPaint Matching JDK Paint entry generated from the specified parameters.
     */
    public void insert(PatternFill pf, Color foreColor, Color backColor, CPaint newPaint) {
        // The last entry is taken out and reused at the front, so the list size stays at CAPACITY.
        HatchCacheEntry entry = (HatchCacheEntry)entries.remove(CAPACITY-1);
        entry.store(pf,foreColor,backColor,newPaint);
        entries.add(0,entry);
        if(validCount < CAPACITY) ++validCount;
    }
    
    /**
     * @return the last entry in the internal list.
     */
    public HatchCacheEntry getOldest() {
        // This is the entry that the next insert() will recycle.
        return (HatchCacheEntry)entries.get(CAPACITY-1);
    }
} // end class HatchCache
