package com.melsanor.mrkaction;

/***
 * <p>Generic markup arc action class.  This action class selects the 
 * specific markup arc entity tool to be activated.</p>
 */


public class MrkActionArc extends AbstractMarkupAction {

    /***
     * <p>The constructor for a generic action class to create markup arcs.</p>
     */
    public MrkActionArc() {
        super("ENTITIES_ARC");
        setActive(true);
        // The tool for this action is taken from the markup arc entity class.
        setEntityClassName("com.melsanor.markupbean.MarkupArc");
    }

}
