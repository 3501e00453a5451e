package com.melsanor.jvue3d.gl;

/**
 * This class represents a cache entry identifying a texture image.
 */
class TextureCacheEntry{
    private String name;
    private int width, height;
    private int usageCount=0;
    private int priority=0;
    private byte[] data;
    private int slot;
    private long timestamp;

    /**
     * Creates a new instance.
     */
    public TextureCacheEntry(String name,int shape,int size,byte[] data,int slot){
        // The shape parameter is stored as the width and size as the height.
        this.name=name;
        this.width=shape;
        this.height=size;
        this.data=data;
        this.slot=slot;
        // The timestamp starts at creation and is updated by touch(), so it can drive age-based
        // eviction.
        this.timestamp=System.currentTimeMillis();
    }//TextureCacheEntry

    /**
     * Get the name of the texture.
     */
    public String getName(){
        return this.name;
    }//getName

    /**
     * Get the width of the texture.
     */
    public int getWidth(){
        return width;
    }//getWidth

    /**
     * Get the height of the texture.
     */
    public int getHeight(){
        return height;
    }//getHeight

    /**
     * Get the texture-data for this texture.
     */
    public byte[] getData(){
        return data;
    }//getData

    /**
     * Set the associated texture name for this texture (similar to glBindTexture).
     */
    public void setSlot(int slotNumber){
        // A slot value of 0 means no GL texture is assigned; OutlineCache.drainSlots skips such
        // entries.
        this.slot=slotNumber;
    }//setSlot

    /**
     * Get the associated texture name for this texture (similar to glBindTexture).
     */
    public int getSlot(){
        return this.slot;
    }//getSlot

    /**
     * Set the usage count of this cache entry.
     */
    public void setUsageCount(int usageCount){
        this.usageCount=usageCount;
    }//setUsageCount

    /**
     * Get the usage count of this cache entry.
     */
    public long getUsageCount(){
        // Widens the int count to long; setUsageCount still takes an int.
        return usageCount;
    }//getUsageCount

    /**
     * Set the priority of this cache entry.
     */
    public void setPriority(int priority){
        this.priority=priority;
    }//setPriority
    
    /**
     * Get the priority of this cache entry.
     */
    public int getPriority(){
        return this.priority;
    }//getPriority
    
    /**
     * Updates the internal time-stamp to the current time.
     */
    public void  touch(){
        this.timestamp=System.currentTimeMillis();
    }//touch

    /**
     * Returns the time-stamp of the last access to this object.
     */
    public long getTimestamp(){
        return this.timestamp;
    }//getTimestamp



}//TextureCacheEntry
