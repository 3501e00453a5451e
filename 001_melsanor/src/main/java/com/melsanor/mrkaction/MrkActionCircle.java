package com.melsanor.mrkaction;

/***
 * <p>Generic markup circle action class.  This action class selects the 
 * markup circle tool.</p>
 */


public class MrkActionCircle extends AbstractMarkupAction {

    /***
     * <p>The constructor for a generic action class to create markup circles.</p>
     */
    public MrkActionCircle() {
        super("ENTITIES_CIRCLE");
        setActive(true);
        // The tool for this action is taken from the markup circle entity class.
        setEntityClassName("com.melsanor.markupbean.MarkupCircle");
    }

}
