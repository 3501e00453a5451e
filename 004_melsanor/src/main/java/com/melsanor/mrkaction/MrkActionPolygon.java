package com.melsanor.mrkaction;

/**
 * Draw Polygon Markups in the View
 */
public class MrkActionPolygon extends EntityCreateMenuAction {

    /**
     * Arms creation of MarkupPolygon entities. The state flag is true.
     */
    public MrkActionPolygon() {
        super("ENTITIES_POLYGON");
        setStateFlag(true);
        setEntityClassName("com.melsanor.markupbean.MarkupPolygon");
    }
}
