package com.melsanor.mrkaction;

/**
 * Supports +/-90degs for Markups, not the drawing
 */
public class MrkActionViewRotateMarkup extends MrkActionViewTransformMenu
{
    private static final String ROTATE_ACTION_NAME = "MARKUP_ROTATE";

    private static final String[] CHOICE_LABELS =
    {
        "CW",
        "CCW",
    };

    private static final String[] CHOICE_MESSAGES =
    {
        "VIEW_ROTATE_CLOCKWISE",
        "VIEW_ROTATE_COUNTER_CLOCKWISE",
    };

    /**
     * Indexed by angleToIndex. Index steps of ±1 move the angle by 90 degrees, wrapping modulo 4.
     */
    private static final int ROTATIONS[] = new int[]
    {
	0,
	90,
	180,
	270,
    };

    /**
     * Rotate the markup independently of the drawing.
     */
    public MrkActionViewRotateMarkup()
    {
	super(ROTATE_ACTION_NAME,false,CHOICE_MESSAGES,CHOICE_LABELS);
        setCheckboxes(false);
	setExclusion(false);
	setCollaborationEventListener(true);
    }

    @Override
    public void viewActivated()
    {
        // Without a markup bean the action is disabled and the superclass activation is skipped.
        if(getMarkupBean() == null)
            setEnabled(false);
        else
            super.viewActivated();
    }

    private void applyRotation(int rotate)
    {
        getMarkupBean().setRotate(rotate);

	// in a collaboration, notify the other participants of the view change
	if ( getPerformer().getCollaborationBean() != null )
	    getPerformer().notifyVueEvent(2, 3020);
    }

    @Override
    public void choiceAction(int choice)
    {
        // Markup rotation is independent of the drawing.
	// Take flip into account to allow screen buttons to behave instinctively:
        int flip = getPerformer().getFlip();
        // Under flip 1 or 2, CW and CCW are swapped so that the on-screen direction still matches
        // the button.
        if ( flip==1 ||
             flip==2 )
        {
	    choice = (choice==0) ? 1 : 0 ;   // swap cw/ccw
	}

        // The markup's own rotation is the base, not the drawing's. An angle other than 0, 90, 180
        // or 270 is treated as 0.
        int index = angleToIndex(getMarkupBean().getRotate());
	switch (choice)
    	{
            case 0 :     // CW
    	        // Adding 3 modulo 4 steps back by one: 90 becomes 0, and 0 becomes 270.
    	        index = (index + 3) % 4; 
    	        break;
    	    case 1 :     // CCW
            default :
	        // Any choice other than 0 counts as CCW: 270 wraps to 0.
	        index = (index + 1) % 4;
	        break;
	}

    	applyRotation(ROTATIONS[index]);
    }

    private static int angleToIndex(int angle)
    {
        int index = 0;
        switch (angle)
        {
            case 90:
                index = 1;
                break;
            case 180:
                index = 2;
                break;
            case 270:
                index = 3;
                break;
        }
        return index;
    }

}
