package com.melsanor.cmf.records;

import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.io.DataReader;

import java.io.DataInput;
import java.io.IOException;

/**
 * Represents a polygon record.
 *
 */
public class PolygonRecord extends MetaRecord
{
    /**
     * One polygon is refilled on each read. getPolygon returns this live instance.
     */
    private PAN_CtlPolygon polygon = new PAN_CtlPolygon();
    
    private static final byte FLAG_CLOSED = 0x1;
    
    private static final byte FLAG_ALT = 0x2;
    
    private byte flags;

    /**
     * Reads the record, which contains point data.
     * 
     * @param dataInStream
     * The stream to read from.
     * @param readContext
     * The read context.
     * @exception IOException
     * Thrown if an IO error occurs.
     */
    @Override
    public void read(DataInput dataInStream, ReadContext readContext)
    throws IOException
    {
        DataReader.readPolygon(dataInStream, this.polygon);
        // The winding rule is reset to 0 after every read. An alternate fill rule is reported only
        // through isAlternate.
        this.polygon.setWindingRule(0x0);
        // The flags byte follows the point data.
        flags = dataInStream.readByte();
        super.read(dataInStream, readContext);
    }

    /**
     * See superclass comment.
     * 
     * @param metaVisitor The caller supplied MetaVisitor.
     * @exception IOException Thrown if a IO error occurs.
     * @exception InterruptedException Thrown if the current Thread is
     * interrupted.
     */
    @Override
    public void accept(MetaVisitor metaVisitor)
    throws IOException, InterruptedException
    {
        metaVisitor.visit(this);
    }

    /**
     * Finds and returns the bounding box of this record.
     * 
     * @param dataOutArg
     * The rectangle to store the results in.
     * @return The bounding box of this record.
     */
    @Override
    public PAN_Rectangle getBounds(PAN_Rectangle dataOutArg)
    {
        dataOutArg = this.polygon.getBounds(dataOutArg);
        return dataOutArg;
    }
    
    /**
     * Returns the polygon.
     * @return The polygon.
     */
    public PAN_CtlPolygon getPolygon()
    {
        return this.polygon;
    }

    /**
     * Returns true if this record fills its area.
     * @return True if the poly is filled.
     */
    @Override
    public boolean isFilled()
    {
        // Filling is taken from the closed bit.
        return (this.flags & FLAG_CLOSED) != 0;
    }
    
    /**
     * Indicates if the poly has an alternate fill rule.
     * @return True if there is an alternate rule.
     */
    public boolean isAlternate()
    {
        return (this.flags & FLAG_ALT) != 0;
    }
}
