/*
 * Wraps an ordered pair of markup entities as an EntityAction. testFirst and testSecond each call
 * attachEntity on the given list with the pair in opposite orders and return its result. The
 * direct and reverse relation records carry the same pair, A then B or B then A.
 */
package com.melsanor.markupbean;

/**
 * This class encapsulates the Action applied on markup entity pair
 */

class EntityPairRelation extends EntityAction
{
    protected MarkupEntityImpl entityA = null;
    protected MarkupEntityImpl entityB = null;
    
    public EntityPairRelation(MarkupEntityImpl a, MarkupEntityImpl b) throws InstantiationException
    {
        // A null on either side fails construction, so no later method checks the fields for null.
        if (a==null || b==null)
            throw new InstantiationException(this.getClass().getName() +
                " : constructor called with null entity");
            

        this.entityA = a;
        this.entityB = b;
    }
    
    @Override
    boolean testFirst(EntityList entities)
    {
         return entities.attachEntity(entityB, entityA);
    }
    
    @Override
    boolean testSecond(EntityList entities)
    {
        return entities.attachEntity(entityA, entityB);        
    }
    
    // relation type 3 links the first entity to the second
    @Override
    RelationRecord getReverseRelation()
    {
        return new RelationRecord(3,
                                  entityB, entityA);
    }
    
    @Override
    RelationRecord getDirectRelation()
    {
        return new RelationRecord(3, 
                                  entityA, entityB);
    }

}
