package com.melsanor.geom3d;

import com.melsanor.io.TileCache;

/**
 * Class for handling attributes on a {@link GeomEntity}.
 */
public interface AttributeHandler
{
    /**
     * Opens an attribute on the specified entity.
     *
     * @param ent entity.
     * @param add indicates whether to add if it doesn't exist.
     * @return the attribute container, null otherwise.
     */
    public TileCache openAttribute(GeomEntity ent, boolean add);
    
    /**
     * Determines whether a given entity has an associated
     * attribute container.
     * @param ent entity.
     * @return true if there is an associated container.
     */
    public boolean hasAttribute(GeomEntity ent);
    
    /**
     * Removes an attribute from a given entity.
     * @param ent entity to clean.
     */
    public void removeAttribute(GeomEntity ent);
    
    /**
     * Stores an attribute for a given entity.
     * @param ent the entity.
     * @param attr attributes to be stored.
     */
    public void storeAttribute(GeomEntity ent, TileCache attr);
    
    /**
     * Clears all attributes handled by this handler.
     */
    public void clearAttributes();
}
