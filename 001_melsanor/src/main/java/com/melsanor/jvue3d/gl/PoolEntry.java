/*
 * Pairs a display list ID with its last use time and a reference count that starts at one. The
 * pool sorts entries by that time during cleanup, and retain and release return the updated count.
 */
package com.melsanor.jvue3d.gl;

/**
 * Represents a pool entry for a cached display list.
 */

class PoolEntry
{
    private int list;
    private long lastUsed;
    private int refCount;
    
    PoolEntry(int list)
    {
        this.list = list;
        this.lastUsed = System.currentTimeMillis();
        this.refCount = 1;
    }
    
    void touch() { lastUsed = System.currentTimeMillis(); }
    
    long getLastUsed() { return lastUsed; }
    
    int getList() { return list; }
    
    int retain()
    { 
    	++refCount; 
    	return refCount;
    }
    
    int release() 
    { 
    	--refCount; 
    	return refCount;
    }
}
