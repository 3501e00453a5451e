/*
 * Narrows the zoom action to three fit items and translates each one into a zoom choice index for
 * VueActionViewZoom.choiceAction.
 */
package com.melsanor.vueaction;

public class VueActionViewFit extends VueActionViewZoom
{
    private static final String fitMenuKey	= "VIEW_ZOOM_FIT";

    private static final String[] fitKeys =
    {
        "VIEW_ZOOM_FIT_HOR",          // horizontal fit
        "VIEW_ZOOM_FIT_VER",          // vertical fit
        "VIEW_ZOOM_FIT_BOTH",         // fit both directions
    };
    private static final String[] fitNames =
    {
        "FitHoriz",	       // horizontal fit
        "FitVer", 	       // vertical fit
        "FitBoth",	       // fit both directions
    };

    public VueActionViewFit()
    {
	super(fitMenuKey, null, null, fitKeys, fitKeys, null, fitNames);
    }
    /**
     * Item 0 maps to zoom choice 6 and item 1 to 5. Item 2 and any other value, including -1, map
     * to 2.
     */
    public void     choiceAction(int item)
    {
        switch(item)
        {
        case 0:
            super.choiceAction(6);
            break;
        case 1:
            super.choiceAction(5);
            break;
        default:
            super.choiceAction(2);
            break;
        }
    }
}
