package com.melsanor.mrkaction;

/***
 * <p>Generic markup cloud action class.  This action class selects the 
 * cloud tool.</p>
 */


public class MrkActionCloud extends AbstractMarkupAction {

    /***
     * <p>The constructor for a generic markup cloud action class.</p>
     */
    public MrkActionCloud() {
        super("ENTITIES_CLOUD");
        setActive(false);
        setEntityClassName("com.melsanor.markupbean.MarkupCloud");
    }


    public int getDefaultLineType() {
        // Clouds use line type 6 by default instead of the inherited default.
        return 6;
    }
}
