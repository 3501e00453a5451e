package com.melsanor.jvue2d.drc;

import com.melsanor.core.Vec2DMinimumDistance;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityDefinition;

import java.util.Enumeration;
import java.util.Vector;

/**
	Context interface between the DRC processors and the entity data. */


public interface DrcContext {
	/** Returns an Enumeration of the entities of the given type.
	@param type Entity type name to be searched	*/
	public Enumeration getEntitiesOfType (String type);

	/** Method to find all entities attached to a given entity.
	@param entity Entity in question
	@return Vector of entities found */
	public Vector getAttachedEntities(Vue2DEntity entity);
	
 	/** Method to get an entity definition.
      @param entityTypeName 	Name of the entity type to fetch. */
	public Vue2DEntityDefinition getEntityDefinition(String entityTypeName);


 	/**
	  Method to reset an entity type definition.
      @param entityTypeName 	Name of the entity type to refresh.
    */
	public void resetEntityType(String entityTypeName);

    /**
	Method to collect the entities attached to a given entity into a list */
    public Vector collectAttached(Vue2DEntity entity, Vector list);

    /** Method to get the entities that are on the same NET as the
    given entity.
    @param entity entity on the NET in question
    */
    public Vector getNetEntities(Vue2DEntity entity);


    /**
	Returns an object identifying the current context.
	*/
    public Object getContext();

    /**
	Returns the entities related to an entity.
	*/
    public Enumeration getRelatedEntities(Vue2DEntity entity, Object queryKey);

    /**
      Method to look up an entity based on entity type and name.

	@param entityType	Entity type name
	@param entityName	Entity name
    */
    public Vue2DEntity findEntity(String entityType, String entityName);

    /**
 	Method to enumerate entities for a given name
     */
    public Enumeration enumerateEntities(String name);

    /** Method to compute the minimum distance between two entities, and stores the results
	in a Vec2DMinimumDistance object.
	@param entity1 First entity to check distance
    @param entity2 Second entity to check distance */
    public Vec2DMinimumDistance computeMinimumDistance(DistanceCallback callback, Object queryKey, Vue2DEntity entity1, Vue2DEntity entity2);

    public int countConnections(Vue2DEntity entity, Object queryKey);

    public String nameForIndex(int index);

}
