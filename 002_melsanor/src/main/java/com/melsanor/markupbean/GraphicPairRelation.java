/*
 * Holds two graphic specs as an EntityAction: testFirst applies the first to the given entity list
 * and testSecond the second, each returning the list's result.
 */
package com.melsanor.markupbean;

/**
 * This class encapsulates the Action applied on markup graphic pair
 */

class GraphicPairRelation extends EntityAction
{
    private MarkupGraphicSpec graphicA = null;
    private MarkupGraphicSpec graphicB = null;
    
    public GraphicPairRelation(MarkupGraphicSpec a, MarkupGraphicSpec b) throws InstantiationException
    {
        // Either spec null fails construction with InstantiationException, so the test methods
        // need no null checks.
        if (a==null || b==null)
            throw new InstantiationException(this.getClass().getName() +
                " : constructor called with null entity");
            

        this.graphicA = a;
        this.graphicB = b;
    }
    
    @Override
    boolean testFirst(EntityList entities)
    {
         return entities.applyGraphicSpec(graphicA);
    }
    
    @Override
    boolean testSecond(EntityList entities)
    {
        return entities.applyGraphicSpec(graphicB);        
    }
}
