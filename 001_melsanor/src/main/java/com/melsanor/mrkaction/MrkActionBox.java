package com.melsanor.mrkaction;

/***
 * <p>Generic markup box action class.  This action class selects the 
 * markup box tool.</p>
 */


public class MrkActionBox extends AbstractMarkupAction {

    /***
     * <p>The constructor for a generic action class to create markup boxes.</p>
     */
    public MrkActionBox() {
        super("ENTITIES_BOX");
        setActive(false);
        // The text after the bar picks the Box variant of the rectangle entity.
        setEntityClassName("com.melsanor.markupbean.MarkupRectangle|Box");
    }

}
