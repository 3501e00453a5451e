package com.melsanor.cmf.records;

import com.melsanor.cmf.util.StreamReader;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.io.DataReader;

import java.io.DataInput;
import java.io.IOException;

/**
 * Represents a metafile escape record.
 *
 */
public class EscapeRecord extends MetaRecord
{
    /**
     * The "none" escape kind
     */
    public static final byte KIND_NONE = 0;

    /**
     * The "escape" kind
     */
    public static final byte KIND_ESCAPE = 1;

    private byte kind;

    private int dataLength;

    private byte[] data;

    private PAN_CtlRange bounds;

    private HMatrix transform;


    /**
     * Returns the kind code for this record.
     * 
     * @return The kind code.
     */
    public final byte getKind()
    {
        return this.kind;
    }

    /**
     * Returns the data length.
     * 
     * @return The data length.
     */
    public final int getDataLength()
    {
        return this.dataLength;
    }

    /**
     * Returns the data (could be null).
     * 
     * @return The data.
     */
    public final byte[] getData()
    {
        return this.data;
    }

    /**
     * The bounds.
     * 
     * @return The bounds.
     */
    public final PAN_CtlRange getBounds()
    {
        return this.bounds;
    }

    /**
     * The transform.
     * 
     * @return The transform.
     */
    public final HMatrix getTransform()
    {
        return this.transform;
    }
    
    /**
     * Reads the record.
     * 
     * @param dataInStream The data input stream.
     * @param readContext The read context.
     * @exception IOException An exception occurred when attempting to read the
     * record.
     */
    @Override
    public void read(DataInput dataInStream, ReadContext readContext)
    throws IOException
    {
        kind = dataInStream.readByte();
        dataInStream.readInt();
        dataInStream.readInt();
        int size = dataInStream.readInt();
        if (size < 0)
        {
            throw new IOException("Invalid escape data length: " + size);
        }
        dataLength = size;
        if (data == null || data.length < size)
        {
            data = new byte[size];
        }
        dataInStream.readFully(data, 0, size);
        this.bounds = DataReader.readRange(dataInStream, this.bounds);
        if (this.transform == null)
        {
            this.transform = new HMatrix();
        }
        StreamReader.readMatrix(dataInStream, this.transform);        
        super.read(dataInStream, readContext);
    }
    
    /**
     * Finds the bounding box of this record.
     * 
     * @param dataOutArg The rectangle to store the bounds in.
     * @return The bounds.
     */
    @Override
    public PAN_Rectangle getBounds(PAN_Rectangle dataOutArg)
    {
        dataOutArg.setFrameFromDiagonal(bounds.min, bounds.max);
        if (transform != null)
        {
            PAN_CtlPoint curPt = dataOutArg.getMin();
            PAN_CtlPoint maxPt = dataOutArg.getMax();
            PAN_CtlPoint minMaxPt = new PAN_CtlPoint(curPt.x, maxPt.y);
            PAN_CtlPoint maxMinPt = new PAN_CtlPoint(maxPt.x, curPt.y);
            dataOutArg.setFrameFromDiagonal(
                transform.transform(curPt, curPt),
                transform.transform(maxPt, maxPt));
            dataOutArg.add(transform.transform(minMaxPt, minMaxPt));
            dataOutArg.add(transform.transform(maxMinPt, maxMinPt));
        }
        
        return dataOutArg;
    }

    /**
     * Returns a rectangle representing the un-transformed frame
     * of the record.
     * 
     * @param dataOutArg The rectangle to store the frame in.
     * @return The frame.
     */
    public PAN_Rectangle getFrameBounds(PAN_Rectangle dataOutArg)
    {
        dataOutArg.setFrameFromDiagonal(bounds.min, bounds.max);
        return dataOutArg;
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
}
