package com.melsanor.jvue2d;

/**
 * A net with the pages it appears on and its pins per page.
 */
public interface EDADesignInfo$Net
{
    public String getName();
    
    public int[] getPages();
    
    public String[] getPins(final int p0);
}
