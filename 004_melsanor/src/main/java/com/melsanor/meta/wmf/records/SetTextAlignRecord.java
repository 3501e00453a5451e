/*
 * Stores a text alignment word and offers two static helpers that reduce such a word to small
 * codes. Horizontal codes are 0 for left, 1 for center and 2 for right; vertical codes are 0 for
 * bottom, 2 for top and 3 for baseline.
 */
package com.melsanor.meta.wmf.records;

import java.io.IOException;

public class SetTextAlignRecord extends SetModeRecord
{
	public SetTextAlignRecord()
	{
		setDescription("SetTextAlign");
	}
	
    /* align flag */
    private static final short TA_TOP = 0;
    private static final short TA_UPDATECP = 1;
    private static final short TA_NOUPDATECP = 0;
    private static final short TA_RIGHT = 2;
    private static final short TA_CENTER = 6;
    private static final short TA_LEFT = 0;
    private static final short TA_BOTTOM = 8;
    private static final short TA_BASELINE = 24;
    private static final short TA_RTLREADING = 256;

    private static final short ALIGN_HORZ_MASK = TA_RIGHT | TA_CENTER;
    private static final short ALIGN_VERT_MASK = TA_BOTTOM | TA_BASELINE;
    
    public static int horizontalAlignment(int value)
    {
        // The mask is 2 | 6 = 6. So a value of 6 matches TA_CENTER, a value of 2 matches TA_RIGHT,
        // and a value of 4 alone falls through to left.
        switch (value & ALIGN_HORZ_MASK)
        {
            case TA_RIGHT:
            	// right
            	return 2;
            case TA_CENTER:
            	// center
            	return 1;
            default:
            // left
            return 0;
        }
    }

    public static int verticalAlignment(int value)
    {
        // The mask is 8 | 24 = 24. A value of 8 gives bottom and 24 gives baseline, while 16 alone
        // or 0 falls through to top.
        switch (value & ALIGN_VERT_MASK)
        {
            case TA_BOTTOM:
        	// bottom
        	return 0;
            case TA_BASELINE:
        	// baseline
        	return 3;
            default:
            // top
            	return 2;
        }
    }


    @Override
    public void accept(RecordVisitor player)
    	throws IOException, InterruptedException
	{
		player.visit(this);
	}
    
    @Override
    public String describe()
    {
        return "align = " + getMode();
    }
}
