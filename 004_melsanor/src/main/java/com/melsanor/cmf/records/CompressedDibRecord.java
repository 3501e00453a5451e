package com.melsanor.cmf.records;

import com.melsanor.cmf.util.StreamReader;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.DataReader;
import com.melsanor.meta.dib.DibBitmap;
import com.melsanor.util.CompositeGeometry;
import com.melsanor.util.Messages;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.IOException;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Represents a compressed DIB record.  The image data is stored deflated and
 * is inflated into a DIB on demand.
 *
 */
public class CompressedDibRecord extends MetaRecord
{
    /**
     * Passed unchanged to DibBitmap.read as its last argument.
     */
    private byte flags;
    
    /**
     * Zero makes decompress tell the bitmap that no bit count is required.
     */
    private int bitCount;
    
    /**
     * Deflated image bytes. Set to null after a successful decompress, so a later decompress
     * relies on read having filled it again.
     */
    private byte[] compressed;

    private PAN_CtlRange bounds;
    
    private HMatrix transform;
    
    /**
     * Returns false.
     * 
     * @return  False.
     */
    @Override
    public boolean isBoundsFixed()
    {
        return false;
    }

    /**
     * Returns false.
     * 
     * @return  False.
     */
    @Override
    public boolean isTextEmbedded()
    {
        return false;
    }

    /**
     * Reads the compressed DIB record.
     * 
     * @param dataInStream  The data input stream.
     * @param readContext The read context.
     * @exception IOException An exception occurred when attempting to read the data.
     */
    @Override
    public void read(DataInput dataInStream, ReadContext readContext)
    throws IOException
    {
        flags = dataInStream.readByte();
        bitCount = dataInStream.readInt();
        // These two ints are not kept, but they must be consumed so the fields that follow line
        // up.
        dataInStream.readInt();
        dataInStream.readInt();
        int size = dataInStream.readInt();
        // A negative length is rejected here, because new byte[size] would throw
        // NegativeArraySizeException.
        if (size < 0)
        {
            throw new IOException("Invalid compressed data length: " + size);
        }
        compressed = new byte[size];
        dataInStream.readFully(compressed);
        this.bounds = DataReader.readRange(dataInStream, this.bounds);
        // The matrix is allocated once and refilled in place on later reads.
        if (this.transform == null)
        {
            this.transform = new HMatrix();
        }
        StreamReader.readMatrix(dataInStream, this.transform);
        // The superclass fields follow the record-specific ones, so this call must come last.
        super.read(dataInStream, readContext);
    }

    /**
     * Decompresses the compressed data associated with this record into a
     * DIB bitmap.  The compressed data is released on success.
     * 
     * @return The bitmap, or null if the data could not be read.
     */
    public DibBitmap decompress()
    {
        // A new Inflater for each call. It is ended in the finally block so its native memory is
        // freed on failure too.
        Inflater inflater = new Inflater();
        InflaterInputStream iis = new InflaterInputStream(
            new ByteArrayInputStream(this.compressed), inflater, 1024);
        DibBitmap bitmap = new DibBitmap();
        try
        {
            if (bitCount == 0)
            {
                bitmap.setBitCountRequired(false);
            }
            bitmap.read(new ConvertedInputStream(iis), false, 
                bitCount, false, flags);
            iis.close();
            // The deflated data is released only on success. After a failure it is kept.
            compressed = null;
        }
        catch (IOException ioEx)
        {
            Messages.error(
                "MetaDIB: error reading decompressed data:  ", ioEx);
            // Read errors are logged and reported as a null bitmap, not thrown.
            bitmap = null;
        }
        finally
        {
            inflater.end();
        }
        return bitmap;
    }

    /**
     * Finds the bounding box of this record.
     * 
     * @param dataOutArg The rectangle to store the bounds in.
     * @return The bounds affected by this record.
     */
    @Override
    public PAN_Rectangle getBounds(PAN_Rectangle dataOutArg)
    {
        dataOutArg.setFrameFromDiagonal(bounds.min, bounds.max);
        if (transform != null)
        {
            // The frame is turned into a polygon so that all four corners are transformed. Under a
            // rotation the result is the bounds of the rotated frame, not just of two corners.
            PAN_CtlPolygon polygon = dataOutArg.to2DPolygon(null);
            CompositeGeometry.transform(this.transform, polygon, polygon);
            dataOutArg = polygon.getBounds(dataOutArg);
        }

        return dataOutArg;
    }

    /**
     * Returns a rectangle representing the (un-transformed) frame
     * of the image.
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
     * Tells the visitor to visit this record.
     * 
     * @param metaVisitor  The visitor.
     * @exception IOException Thrown if a IO error occurs.
     * @exception InterruptedException Thrown if the current Thread is interrupted.
     */
    @Override
    public void accept(MetaVisitor metaVisitor)
    throws IOException, InterruptedException
    {
        metaVisitor.visit(this);
    }

    /**
     * Returns the transform to apply to the image.
     * 
     * @return The transform.
     */
    public HMatrix getTransform()
    {
        return this.transform;
    }

}
