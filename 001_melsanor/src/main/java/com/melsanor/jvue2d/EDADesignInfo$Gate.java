package com.melsanor.jvue2d;

/**
 * A gate: a named pin group placed on one page.
 */
public interface EDADesignInfo$Gate
{
    public String getName();
    
    public String[] getPins();
    
    public int getPage();
}
