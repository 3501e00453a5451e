package com.melsanor.jvue2d;

import java.util.Enumeration;

/**
 * One design, linking its pages to its reference designators and nets.
 */
public interface EDADesignInfo$Design
{
    public String getName();
    
    public int[] getSchematicPages();
    
    public int getPCBPage();
    
    public int getPCB3DPage();
    
    public Enumeration getRefDeses();
    
    public Enumeration getNets();
}
