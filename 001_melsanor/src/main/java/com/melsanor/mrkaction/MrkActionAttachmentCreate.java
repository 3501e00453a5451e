package com.melsanor.mrkaction;

/***
 * <p>Generic markup attachment action class.  This action class selects the
 * attachment hyperlink tool.</p>
 */


public class MrkActionAttachmentCreate extends AbstractMarkupAction {

    /***
     * <p>The constructor for a generic markup attachment action class.</p>
     */
    public MrkActionAttachmentCreate() {
        super("ENTITIES_ATTACHMENT");
        setActive(false);
        // The text after the bar names the hyperlink variant to create.
        setEntityClassName("com.melsanor.markupbean.MarkupHyperlink|Attachment");
    }

}
