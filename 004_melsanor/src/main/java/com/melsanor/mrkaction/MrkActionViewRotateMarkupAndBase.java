/*
 * Rotates the markups and the drawing together in 90-degree steps. choiceAction reads the
 * performer's current rotation, steps it once, and applies the same angle to both the markup bean
 * and the performer. When the performer's flip is 1 or 2, the clockwise and counterclockwise
 * choices are swapped.
 */
package com.melsanor.mrkaction;

/**
 * Supports +/-90degs for Markups and drawing
 */
public class MrkActionViewRotateMarkupAndBase extends MrkActionViewTransformMenu
{
    private static final String ROTATE_ACTION_NAME = "VIEW_ROTATE";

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
     * Each angle's position in this array is the angle divided by 90; angleToIndex maps back, with
     * any other angle falling to index 0.
     */
    private static final int ROTATIONS[] = new int[]
    {
	0,
	90,
	180,
	270,
    };

    /**
     * rotates markup and base together.
     */
    public MrkActionViewRotateMarkupAndBase()
    {
	super(ROTATE_ACTION_NAME,true,CHOICE_MESSAGES,CHOICE_LABELS);
        setToolBarButtonMenuView();
        setCheckboxes(false);
	setExclusion(false);
	setCollaborationEventListener(true);
    }

    private void applyRotation(int rotate)
    {
        getMarkupBean().setRotate(rotate);
        // The same angle goes to both, keeping markups aligned with the drawing.
        getPerformer().setRotate(rotate);
    }

    @Override
    public void choiceAction(int choice)
    {
	// Take flip into account to allow screen buttons to behave instinctively:
        int flip = getPerformer().getFlip();
        if ( flip==1 ||
             flip==2 )
        {
	    choice = (choice==0) ? 1 : 0 ;   // swap cw/ccw
	}

        // The step starts from the performer's rotation, not the bean's.
        int index = angleToIndex(getPerformer().getRotate());
	switch (choice)
    	{
            case 0 :     // CW
    	        // Adding 3 mod 4 steps back one slot: at 0 degrees, index 0 becomes 3, giving 270;
    	        // at 90, index 1 becomes 0.
    	        index = (index + 3) % 4; 
    	        break;
    	    case 1 :     // CCW
            default :
	        // Any choice other than 0 steps forward; at 270, index 3 becomes 0, giving 0 degrees.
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

    /**
    * Re-evaluates the enabled state the same way as on view activation
    */
    @Override
    protected void setEnabledByCurrentState()
    {
        // The enabled state is decided by the same code that runs on view activation.
        viewActivated();
    }

}
