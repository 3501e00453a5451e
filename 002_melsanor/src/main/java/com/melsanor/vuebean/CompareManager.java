package com.melsanor.vuebean;

import com.melsanor.core.CompareState;
import com.melsanor.core.HMatrix;
import com.melsanor.geom3d.Geometry;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueEntityDefinition;
import com.melsanor.jvue3d.VueEntityDefinitionAttribute;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vuebean.event.VueModelListener;

import java.util.Enumeration;
import java.util.Hashtable;

/*
 * Provides compare marking for 3D entities, pairing up matching entities.
 */
public class CompareManager implements VueModelListener
{	
	/** the bean whose 3D entities are compared **/
	private VueBean vueBean;

	/**
	 * Registers itself as a model listener at once; destroy() must be called to remove it.
	 */
	public CompareManager(VueBean vueBean)
	{
		this.vueBean = vueBean;
		vueBean.getVueEventBroadcaster().addModelListener(CompareManager.this);
	}
	/** initialize the compare markings
	 *  first entity is marked as present only in the first model, second as present only in the second */
	public void init(VueEntity firstEntity, VueEntity secondEntity)
	{
		// State 8 marks the entity and its whole subtree as present only in the first model, and
		// 16 as present only in the second.
		markEntityState(firstEntity, true, 8);
		markEntityState(secondEntity, true, 16);
	}

	public void init(VueEntity[] firstEntities, VueEntity[] secondEntities)
	{
		for (int index = 0; (firstEntities != null) && (index < firstEntities.length); index++)
		{
			markEntityState(firstEntities[index], true, 8);
		}
		for (int index = 0; (secondEntities != null) && (index < secondEntities.length); index++)
		{
			markEntityState(secondEntities[index], true, 16);
		}
	}

	/** Recompares the entities targeted by a model event of type 3 with their comparison partners. */
	@Override
	public void onModelEvent(VueModelEvent me)
	{
		// Ignores events after destroy() has cleared vueBean, and on non-3D pages.
		if (vueBean == null || !(vueBean.is3dPage()))
		{
			return;	
		}
		
		switch (me.getType())
		{
			case VueModelEvent.ONENTITYCHANGED:
            // Type 3 events carry a VueEntity array as their target.
            VueEntity[] entities = (VueEntity[])me.getTarget();
			for (int index = 0; (entities != null) && (index < entities.length); index++)
				{
				compareWithPartner(entities[index]);
				}
			break;
		}		
	}

	//update the comparing partner
	private void compareWithPartner(VueEntity entity)
	{
		CompareState compareState = (CompareState)getAttribute(entity, VueEntityAttributes.ATTRIB_COMPARE_STATE);
		// Only entities that already have a partner (both IDs nonzero) are compared again;
		// children are not revisited.
		if ((compareState != null) && (compareState.getFirstEntityID() != 0) && (compareState.getSecondEntityID() != 0))
		{
			if (compareState.getFirstEntityID() == entity.getID())
			{
				compare(entity, getEntityById(compareState.getSecondEntityID()), false);
			}
			else
			{
				compare(getEntityById(compareState.getFirstEntityID()), entity, false);
			}
		}
	}
	private VueEntity getEntityById(int id)
	{
		return vueBean.getController().get3DController().getEntity(id);
	}
	
	/** Compares two entities, setting their compare state.
	 *  Supports isolated entity comparison or comparing trees.
	 *  @param firstEntity the first entity in the compare
	 *  @param secondEntity the second entity in the compare
	 *  @param compareChildren should recursively compare children too
	 */
	public void compare(VueEntity firstEntity, VueEntity secondEntity, boolean compareChildren)
	{
		// With one side null the other side and its subtree are marked one-sided (16 or 8).
		if ((firstEntity == null) && (secondEntity == null))
		{
			return;
		}
		if ((firstEntity == null) || (secondEntity == null))
		{
			if (firstEntity == null)
			{
				markEntityState(secondEntity, compareChildren, 16);
			}
			else
			{
				markEntityState(firstEntity, compareChildren, 8);
			}
		}
		else
		{
			CompareState firstState = null, secondState = null;
			// Compound types (5 and 6) skip the geometry check. Equal attributes and geometry give
			// state 2 when only the transform differs, otherwise 1; any other difference gives 4.
			// Both entities share one CompareState instance.
			if (haveSameAttributes(firstEntity, secondEntity) &&
				(isCompoundType(firstEntity) || haveSameGeometry(firstEntity, secondEntity)))
			{
				if (!(haveSameTransform(firstEntity, secondEntity)))
				{
					firstState = secondState = new CompareState(firstEntity.getID(), secondEntity.getID(),
													2);
				}
			}
			else
			{
				firstState = secondState = new CompareState(firstEntity.getID(), secondEntity.getID(),
												4);
			
			}
			if (firstState == null)
			{
				firstState = secondState = new CompareState(firstEntity.getID(), secondEntity.getID(),
                                                1);
				
			}
			setAttribute(firstEntity, VueEntityAttributes.ATTRIB_COMPARE_STATE, firstState);
			setAttribute(secondEntity, VueEntityAttributes.ATTRIB_COMPARE_STATE, secondState);
			if (compareChildren)
			{
				compare(firstEntity.getChildren(), secondEntity.getChildren(), true);
			}
		}
	}

	private String getAttributeString(VueEntity entity, Object id)
	{
		Object value = entity.getEntityAttributes().getPartAttribute(id);
		return (value != null)? value.toString(): null;
	}
	/** Compares two entity arrays, setting their compare state.
	 *  Compares children entities using the id and name as indicators to the partner.
	 *  @param firstEntities the first set of entities in the compare, which provides the "base"
	 *  	to compare to the second set.
	 *  @param secondEntities the second set of entities in the compare
	 *  @param compareChildren should recursively compare children too
	 */
	public void compare(VueEntity[] firstEntities, VueEntity[] secondEntities, boolean compareChildren)
	{
		for (int index = 0; (firstEntities != null) && (index < firstEntities.length); index++)
		{
			VueEntity entity = firstEntities[index];
			// Entities that have a mockup are skipped entirely.
			if (vueBean.getMockup(entity.getID()) == null)
			{
				VueEntity partner = null;
				if (secondEntities != null)
				{
					//search for a partner
					String id = getAttributeString(entity, VueEntityAttributes.ATTRIB_IDENTIFIER);
					String name = getAttributeString(entity, VueEntityAttributes.ATTRIB_NAME);
					VueEntity testPartner;
                    boolean nameAndId = false;
					// A match on both id and name ends the search at once. Otherwise an id match
					// outranks a name match, and the first candidate found is kept within each
					// rank.
					for (int testIndex = 0; testIndex < secondEntities.length; testIndex++)
					{
						testPartner = secondEntities[testIndex];
						CompareState compareState = (CompareState)(getAttribute(testPartner,
                                                      VueEntityAttributes.ATTRIB_COMPARE_STATE));
						//only consider entities that are not yet paired with a partner
						if ((compareState == null) || (compareState.getState() == 16))
						{
							if (entity.getType() == testPartner.getType())
							{
								VueEntity idPartner = null, namePartner;
								if ((id != null) && id.equals(getAttributeString(testPartner,
												VueEntityAttributes.ATTRIB_IDENTIFIER)))
								{
									idPartner = testPartner;
									if ((partner == null) || !nameAndId)
									{
										partner = idPartner;
										nameAndId = true;
									}
								}
                                namePartner = null;
								if ((name != null) && name.equals(getAttributeString(testPartner,
												VueEntityAttributes.ATTRIB_NAME)))
								{
									namePartner = testPartner;
									if (partner == null)
									{
										partner = namePartner;
									}
								}
								//found the id and name partner
								if (idPartner != null && idPartner == namePartner)
								{
									partner = idPartner;
									break;
								}
							}
						}
					}
				}
				// With no partner found, the entity is marked as present only in the first model.
				compare(entity, partner, compareChildren);
			}
		}
	}

	public void destroy()
	{
		vueBean.getVueEventBroadcaster().removeModelListener(this);
		vueBean = null;
	}

	private void setAttribute(VueEntity entity, Object id, Object value)
	{
		entity.getEntityAttributes().setUserAttribute(id, value);
	}
	
	private Object getAttribute(VueEntity entity, Object id)
	{
		return entity.getEntityAttributes().getUserAttribute(id);
	}
	
	/**
	 * Only state 8 stores the ID in the first slot; every other state stores it in the second
	 * slot.
	 */
	private void markEntityState(VueEntity entity, boolean markChildren, int state)
	{
		CompareState compareState;
		if (state == 8)
		{
			compareState = new CompareState(entity.getID(), 0, state);
		}
		else
		{
			compareState = new CompareState(0, entity.getID(), state);
		}
		setAttribute(entity, VueEntityAttributes.ATTRIB_COMPARE_STATE, compareState);
		if (markChildren)
		{
			VueEntity[] children = entity.getChildren();
			for (int index = 0; (children != null) && (index < children.length); index++)
			{
				markEntityState(children[index], true, state);
			}
		}
	}

	//looks up the attribute definition
	private Enumeration getAttributeDefinitions(VueEntity entity)
	{
		String type = Vue3DUtil.entityTypeIntegerToString(entity.getType());
		VueEntityDefinition definition = vueBean.getController().get3DController().getEntityDefinition(type);
		return (definition != null)? definition.getAttributes(): null;
	}

	//compile all the attributes for this entity
	private Hashtable collectEffectiveAttributes(VueEntity entity)
	{
		Hashtable attributes = new Hashtable();
		Enumeration attDefs = getAttributeDefinitions(entity);
		while ((attDefs != null) && attDefs.hasMoreElements())
		{
			VueEntityDefinitionAttribute attDef = (VueEntityDefinitionAttribute)attDefs.nextElement();
			String name = attDef.getName();
			Object value = entity.getEntityAttributes().getEffectiveAttribute(attDef.getName());
			if ((name != null) && (value != null))
			{
				attributes.put(name, value);
			}
		}
		return attributes;
	}

	private boolean sameAttributes(Hashtable table1, Hashtable table2)
	{
		return ((table1 == table2) || (table1 != null && table1.equals(table2)));
	}
	//for the attribute definition get the attribute from each entity and compare
	private boolean haveSameAttributes(VueEntity firstEntity, VueEntity secondEntity)
	{
        boolean result = true;
        Enumeration attDefs = getAttributeDefinitions(firstEntity);
        Object firstValue, secondValue;
		while (result && (attDefs != null) && attDefs.hasMoreElements())
		{
			VueEntityDefinitionAttribute attDef = (VueEntityDefinitionAttribute)attDefs.nextElement();
			firstValue = firstEntity.getEntityAttributes().getEffectiveAttribute(attDef.getName());
			secondValue = secondEntity.getEntityAttributes().getEffectiveAttribute(attDef.getName());
			result = ((firstValue == secondValue) || 
									(firstValue != null) && firstValue.equals(secondValue));
		}
		return result;
	}
	
	private boolean haveSameTransform(VueEntity firstEntity, VueEntity secondEntity)
	{
		HMatrix firstMatrix = firstEntity.getEntityTransform().getCompleteTransform(null);
		HMatrix secondMatrix = secondEntity.getEntityTransform().getCompleteTransform(null);
		// Transforms count as equal when within a tolerance of 1e-12; two nulls also count as
		// equal.
		return ((firstMatrix == secondMatrix) || 
				(firstMatrix != null) && firstMatrix.equals(secondMatrix, 1e-12));
	}
	
	private boolean haveSameGeometry(VueEntity firstEntity, VueEntity secondEntity)
	{
		Geometry firstGeometry = firstEntity.getGeometry();
		Geometry secondGeometry = secondEntity.getGeometry();
		return ((firstGeometry == secondGeometry) || ((firstGeometry != null) && (firstGeometry.equals(secondGeometry))));
	}
	
	private boolean isCompoundType(VueEntity entity)
	{
		return ((entity.getType() == 5) || (entity.getType() == 6));
	}
}
