/*
 * Holds a map mode read by SetModeRecord and prints it as a raw number through its describe
 * override.
 */
package com.melsanor.meta.wmf.records;

import java.io.IOException;

public class SetMapModeRecord
	extends SetModeRecord
{
	/* mapping modes */
	private final short MM_TEXT = 1;
	private final short MM_LOMETRIC = 2;
	private final short MM_HIMETRIC = 3;
	private final short MM_LOENGLISH = 4;
	private final short MM_HIENGLISH = 5;
	private final short MM_TWIPS = 6;
	private final short MM_ISOTROPIC = 7;
	private final short MM_ANISOTROPIC = 8;

	public SetMapModeRecord()
	{
		setDescription("SetMapMode");
	}
	
    @Override
    public void accept(RecordVisitor player)
    	throws IOException, InterruptedException
	{
		player.visit(this);
	}

    /**
     * Example: a stored mode of 8 prints as "mapmode = 8", with no leading space, unlike the base
     * version.
     */
    @Override
    public String describe()
    {
        return "mapmode = " + getMode();
    }
}
