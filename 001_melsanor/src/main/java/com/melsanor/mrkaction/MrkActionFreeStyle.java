package com.melsanor.mrkaction;

/**
 * FreeStyle creation action.
 */
public class MrkActionFreeStyle extends AbstractMarkupAction {
    /** Creates an instance of this class. */
    public MrkActionFreeStyle() {
        super("ENTITIES_FREESTYLE");
        setActive(false);
        // The class is named by string, so renaming that markup class breaks this action only at
        // run time.
        setEntityClassName("com.melsanor.markupbean.MarkupFreeStyle");
    }
}
