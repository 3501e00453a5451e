package com.melsanor.jvue2d;

import java.util.Enumeration;

/**
 * A reference designator with its gates.
 */
public interface EDADesignInfo$RefDes
{
    public String getName();
    
    public Enumeration getGates();
}
