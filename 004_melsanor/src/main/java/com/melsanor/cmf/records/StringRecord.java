package com.melsanor.cmf.records;

import com.melsanor.cmf.util.StreamReader;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.io.DataReader;
import com.melsanor.util.MathUtil;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.io.DataInput;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;

/**
 * Represents a string record whose text is stored as encoded bytes.
 *
 */
public class StringRecord extends MetaRecord implements GlyphSource
{
    /**
     * The low five bits of flags hold the byte length. The value 0x1F means the length follows as
     * an int.
     */
    private static final int MASK_LENGTH = 0x1F;
    
    private static final int FLAG_NONE = 0x0;
    
    private static final int FLAG_LENGTH = 32;
    
    private static final int FLAG_CHARS = 64;
    
    private static final int FLAG_VALUE = 128;
    
    private static final int FLAG_REF = 256;
    
    private static final int FLAG_W = 512;
    
    private static final int FLAG_X = 1024;
    
    private static final int FLAG_Y = 2048;
    
    private static final int FLAG_Z = 4096;
    
    private static final int FLAG_MATRIX = 8192;
    
    private static final int FLAG_RANGE = 16384;
    
    private static final int FLAG_EXTRA = 32768;
    
    /**
     * The flags are read as a signed short. The bit masks still work, because only single bits are
     * tested.
     */
    private short flags = 0x0;
    
    private int charCount;
    
    /**
     * Reused across reads. Position and limit mark the current record's bytes.
     */
    private ByteBuffer rawBytes = null;
    
    protected CharBuffer chars = null;

    private int decodedLength;
    
    private CharsetDecoder decoder = null;
    
    /**
     * Cleared by read, so that the next getter decodes the new bytes.
     */
    private boolean decoderReady = false;
    
    private int value = 0;
    
    private PAN_CtlPoint reference;
    
    private double valueW = 0.0d;
  
    private double valueX = 0.0d;
  
    private double valueY = 0.0d;
   
    private double valueZ = 0.0d;

    private HMatrix matrix;
    
    private PAN_CtlRange range;

    private int extraA = 0;
    
    private int extraB = 0;

    private int[] scratch = new int[2];

    /**
     * Returns the decoded length of any text in the character buffer.
     * 
     * @return The decoded length.
     */
    public int getDecodedLength()
    {
        // The decode is lazy and uses the default charset name from Util.
        if (!decoderReady) 
        {
            decode(Util.getDefaultCharsetName());
            decoderReady = true;
        }
        return this.decodedLength;
    }
    
    /**
     * Returns the decoded characters, decoding them first if needed.
     * 
     * @return The backing array of the character buffer.
     */
    public char[] getChars()
    {
        if (!decoderReady) 
        {
            decode(Util.getDefaultCharsetName());
            decoderReady = true;
        }
        // This is the whole backing array. It can be longer than the decoded text and hold
        // characters from earlier records, so use getDecodedLength for the count.
        return this.chars.array();
    }
    
    /**
     * Returns the value or -1.
     * 
     * @return  The value or -1.
     */
    public int getValue()
    {
        int v = -1;
        // Returns -1 when the value bit is clear, even if an earlier read stored a value.
        if ((this.flags & 0x20) != 0x0)
        {
            v = this.value;
        }
        return v;
    }

    /**
     * Returns the reference point.
     * 
     * @return The reference point.
     */
    public PAN_CtlPoint getReference()
    {
        // Never null after read; it is a fresh zero point when the reference bit is clear.
        return this.reference;
    }
    
    /**
     * Returns the W value or 0.
     * 
     * @return The W value or 0.
     */
    public double getValueW()
    {
        double w = 0.0d;
        if ((this.flags & 0x80) != 0x0)
        {
            w = this.valueW;
        }
        return w;
    }

    /**
     * Returns the x value or 0.
     * 
     * @return The x value or 0.
     */
    public double getValueX()
    {
        double x = 0.0d;
        if ((this.flags & 0x100) != 0x0)
        {
            x = this.valueX;
        }
        return x;
    }

    /**
     * Returns the y value or 0.
     * 
     * @return The y value or 0.
     */
    public double getValueY()
    {
        double y = 0.0d;
        if ((this.flags & 0x200) != 0x0)
        {
            y = this.valueY;
        }
        return y;
    }

    /**
     * Returns the z value or 0.
     * 
     * @return The z value or 0.
     */
    public double getValueZ()
    {
        double z = 0.0d;
        if ((this.flags & 0x400) != 0x0)
        {
            z = this.valueZ;
        }
        return z;
    }
    
    /**
     * Returns the transformation matrix.
     * 
     * @return The matrix or null.
     */
    public HMatrix getMatrix()
    {
        HMatrix m = null;
        if ((this.flags & 0x800) != 0x0)
        {
            m = this.matrix;
        }
        return m;
    }
    
    /**
     * Returns the extra A value.
     * 
     * @return The extra A value or -1.
     */
    public int getExtraA()
    {
        int value = -1;
        if ((this.flags & 0x1000) != 0x0)
        {
            value = this.extraA;
        }
        return value;
    }
    
    /**
     * Returns the extra B value.
     * 
     * @return The extra B value or -1.
     */
    public int getExtraB()
    {
        int value = -1;
        if ((this.flags & 0x1000) != 0x0)
        {
            value = this.extraB;
        }
        return value;
    }
    
    /**
     * Reads the data.
     * 
     * @param dataInStream The data input stream.
     * @param readContext The read context.
     * @exception IOException Thrown if an IO error occurs.
     */
    @Override
    public void read(DataInput dataInStream, ReadContext readContext)
    throws IOException
    {
        // Invalidates any cached decode before new bytes are read.
        this.decoderReady = false;
        this.flags = dataInStream.readShort();
        this.charCount = flags & MASK_LENGTH;
        // 31 is the escape value; the real length follows.
        if (charCount == 0x1F)
        {
            StreamReader.readInts(dataInStream, 1, scratch);
            this.charCount = scratch[0];
        }
        if (this.charCount < 0)
        {
            throw new IOException("Invalid string length: " + this.charCount);
        }
        // The byte buffer only grows. Otherwise it is cleared and reused.
        if (this.rawBytes == null || this.rawBytes.capacity() < this.charCount)
        {
            this.rawBytes = ByteBuffer.allocate(this.charCount);
        }
        else
        {
            this.rawBytes.clear();
        }
        dataInStream.readFully(this.rawBytes.array(), 0, this.charCount);
        // Position 0 and limit charCount make decode consume exactly this record's bytes.
        this.rawBytes.position(0);
        this.rawBytes.limit(this.charCount);
        // The optional fields follow in the stream in this fixed order: value, reference, W, X, Y,
        // Z, extras with range, and matrix. Reordering these blocks would misread the stream.
        if ((this.flags & 0x20) != 0)
        {
            StreamReader.readInts(dataInStream, 2, this.scratch);
            this.value = MathUtil.combine(
                this.scratch[0], this.scratch[1]);
        }
        if ((this.flags & 0x40) != 0)
        {
            this.reference = DataReader.readPoint(dataInStream, this.reference);
        }
        else
        {
            this.reference = new PAN_CtlPoint();
        }
        // When a bit is clear, the old field value stays. The getters return 0 or -1 because they
        // test the same bit.
        if ((this.flags & 0x80) != 0)
        {
            this.valueW = dataInStream.readDouble();
        }
        if ((this.flags & 0x100) != 0)
        {
            this.valueX = dataInStream.readDouble();
        }
        if ((this.flags & 0x200) != 0)
        {
            this.valueY = dataInStream.readDouble();
        }
        if ((this.flags & 0x400) != 0)
        {
            this.valueZ = dataInStream.readDouble();
        }
        // The range is present only with the extras. getBounds tests the same bit.
        if ((this.flags & 0x1000) != 0)
        {
            StreamReader.readInts(dataInStream, 2, this.scratch);
            this.extraA = this.scratch[0];
            this.extraB = this.scratch[1];
            this.range = DataReader.readRange(dataInStream, this.range);
        }
        // The matrix bit is lower than the extras bit, but the matrix is read after the extras
        // block.
        if ((this.flags & 0x800) != 0)
        {
            if (this.matrix == null)
            {
                this.matrix = new HMatrix();
            }
            StreamReader.readMatrix(dataInStream, this.matrix);            
        }
        super.read(dataInStream, readContext);
    }

    /**
     * Reads the data again.
     * 
     * @param dataInStream The data input stream.
     * @param readContext The read context.
     * @exception IOException Thrown if an IO error occurs.
     */
    public void readAgain(DataInput dataInStream, ReadContext readContext)
    throws IOException
    {
        read(dataInStream, readContext);
    }

    /**
     * String records are not filled.
     *
     * @see com.melsanor.cmf.records.MetaRecord#isFilled()
     * 
     * @return False.
     */
    @Override
    public boolean isFilled()
    {
        return false;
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
     * Returns the bounds.
     *
     * @see com.melsanor.cmf.records.MetaRecord#getBounds(PAN_Rectangle)
     * 
     * @param dataOutArg  The rectangle to populate.
     * @return  The bounds, or null if the record has no range.
     */
    @Override
    public PAN_Rectangle getBounds(PAN_Rectangle dataOutArg)
    {
        PAN_Rectangle bounds = null;
        // Returns null when there is no range, so callers must check the result.
        if ((this.flags & 0x1000) != 0x0)
        {
            dataOutArg.setFrameFromDiagonal(this.range.min, this.range.max);
            bounds = dataOutArg;
        }
        return bounds;
    }
    
    /**
     * Decodes the data using the given character encoding.
     * The decoded length is set to 0 if the decoder reports an error.
     * 
     * @param platText The name of the encoding to use.
     */
    protected void decode(String platText)
    {
        // The decoder is created from the first name given. Later calls only reset it, so a
        // different platText has no effect.
        if (decoder == null) 
        {
            decoder = StringRecord.newDecoder(platText);
        } 
        else
        {
            decoder.reset();
        }
        // The character buffer is sized to the byte count and only grows.
        if (this.chars == null || this.chars.capacity() < this.charCount)
        {
            this.chars = CharBuffer.allocate(this.charCount);
        }
        else 
        {
            this.chars.clear();
        }
        CoderResult cr = null;
        cr = decoder.decode(this.rawBytes, this.chars, true);
        // An overflow result is not an error. In that case decodedLength counts only the
        // characters that fit.
        if (cr.isError()) 
        {
            Messages.debugMsg(
                "MetaTString.decode: error for" +
                " decode is " + cr +
                " (Is OS default charset appropriate for this multibyte text?)");
            decodedLength = 0;
        }
        else
        {
            // The position after decoding is the number of characters written.
            decodedLength = this.chars.position();
        }
    }
    
    /**
     * Creates a new CharsetDecoder for the given name.
     * 
     * @param charsetName The Charset name.
     * @return The CharsetDecoder.
     */
    static CharsetDecoder newDecoder(String charsetName)
    {
        // Charset.forName throws for an illegal or unsupported name.
        Charset charset = Charset.forName(charsetName);
        CharsetDecoder decoder = charset.newDecoder();
        return decoder;
    }

    /**
     * Returns a string representation of this object.
     * 
     * @return A string.
     */
    @Override
    public String toString()
    {
        String s = "TString : ";
        return s;
    }

}
