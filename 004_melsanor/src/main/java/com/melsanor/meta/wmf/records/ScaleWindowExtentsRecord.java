/*
 * Adds only a description and dispatch to the visitor's ScaleWindowExtentsRecord overload; reading
 * is inherited from WmfScaling.
 */
package com.melsanor.meta.wmf.records;

import java.io.IOException;

public class ScaleWindowExtentsRecord 
    extends WmfScaling
{
    
    public ScaleWindowExtentsRecord()
    {
        setDescription("ScaleWindowExtents");
    }
    

    @Override
    public void accept(RecordVisitor player)
    	throws IOException, InterruptedException
    {
        player.visit(this);
    }
}
