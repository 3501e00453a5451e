/*
 * Turns the inherited mode into a polygon fill rule name, used only in the text description.
 */
package com.melsanor.meta.wmf.records;

import java.io.IOException;

public class SetPolyFillModeRecord
	extends SetModeRecord
{
	/**
	 * These are public so that callers can compare getMode against them.
	 */
	public final static int FILL_ALTERNATE = 1;
	public final static int FILL_WINDING = 2;
	
	public SetPolyFillModeRecord()
	{
		setDescription("SetPolyFillMode");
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
    	final String fillModeStr;
    	// Example: mode 2 describes as " mode = winding", and mode 5 gives " mode = Not supported:
    	// 5".
    	switch (getMode())
    	{
    		case FILL_ALTERNATE:
    			fillModeStr = "alternate";
    			break;
    		case FILL_WINDING:
    			fillModeStr = "winding";
    			break;
    		default:
    			fillModeStr = "Not supported: " + getMode();
    	}
        return " mode = " + fillModeStr;
    }
}
