package com.melsanor.markupbean;

/**
 * PositionDesigner encapsulates a Markup Path Position.
 *
 */
class PositionDesigner
    extends EntityPositionTransition
{

    /**
     * Position Designer Constructor
     *
     * @throws InstantiationException if the position index is negative
     */
    public PositionDesigner( MarkupEntityImpl stateItem,
                             int index )
        throws InstantiationException
    {

        // The superclass is built before the index check, so a negative index still reaches its
        // constructor before the exception is thrown.
        super( stateItem, index );

        if( index < 0 ) {
            throw new InstantiationException( getClass().getName()
                                              + " : constructor called with negative position index" );
        }
    }


    /**
     * Returns true if the layer holds the entity at this position.
     */
    @Override
    boolean canApplyStart( MarkupLayerImpl layer )
    {

        // The start can be applied only while the layer holds this entity at the recorded
        // position.
        if( layer.indexOfPosition( m_stateItem, m_position ) < 0 ) {
            return false;
        }

        return true;
    }


    /**
     * Returns true if the layer holds the entity.
     */
    @Override
    boolean canApplyEnd( MarkupLayerImpl layer )
    {

        // The end check needs only the entity to be somewhere in the layer, at any position.
        if( layer.indexOfEntity( m_stateItem ) < 0 ) {
            return false;
        }

        return true;
    }


    /**
     * Creates the start command.
     *
     * @return com.melsanor.markupbean.MarkupCommand
     */
    @Override
    MarkupCommand createStartAction()
    {
        // The start uses command code 1 and the end uses code 2, both on the same entity.
        return new MarkupCommand( 1, m_stateItem );
    }


    /**
     * Creates the end command.
     *
     * @return com.melsanor.markupbean.MarkupCommand
     */
    @Override
    MarkupCommand createEndAction()
    {
        return new MarkupCommand( 2, m_stateItem );
    }

}
