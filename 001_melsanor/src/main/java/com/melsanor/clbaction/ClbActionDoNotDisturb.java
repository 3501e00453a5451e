/*
 * Keeps a do-not-disturb checkbox in step with the Collaboration profile. The stored value sets
 * the check state when the view is added. Each choice makes the controller non-interruptible while
 * the box is checked and writes the current state back to the profile.
 */
package com.melsanor.clbaction;

public class ClbActionDoNotDisturb extends CollaborationAction
{
    private static final String ACTION_NAME      = "CLBVIEW_DONOTDISTURB";
    private static final String DO_NOT_DISTURB_KEY = "DONOTDISTURB";

    public ClbActionDoNotDisturb()
    {
        super(ACTION_NAME);

        setCheckboxes(true);
        setItemView((byte) 0, 1);
    }

    public void addViewToContext(Object context, String viewName)
    {
        super.addViewToContext(context, viewName);

        setChoice(0, readDoNotDisturb());
        setEnabled(true);
    }

    public void choiceAction(int choice)
    {
        boolean doNotDisturb = getChoice(0);
        getFrame().getController().setInterruptible( !doNotDisturb);
        getProfile().addBoolean("Collaboration", DO_NOT_DISTURB_KEY, doNotDisturb);
    }

    private boolean readDoNotDisturb()
    {
        return getProfile().getBoolean("Collaboration", DO_NOT_DISTURB_KEY, false);
    }
}
