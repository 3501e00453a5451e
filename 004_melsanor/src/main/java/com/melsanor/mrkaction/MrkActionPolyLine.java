package com.melsanor.mrkaction;

/**
 * Draw PolyLine Markups in the View
 */
public class MrkActionPolyLine extends EntityCreateMenuAction {

    /**
     * Arms creation of MarkupPolyline entities. The state flag is false.
     */
    public MrkActionPolyLine() {
        super("ENTITIES_POLYLINE");
        setStateFlag(false);
        setEntityClassName("com.melsanor.markupbean.MarkupPolyline");
    }

}
