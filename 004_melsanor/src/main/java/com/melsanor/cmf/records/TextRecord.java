package com.melsanor.cmf.records;

import com.melsanor.cmf.util.StreamReader;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.io.DataReader;
import com.melsanor.util.MathUtil;

import java.io.DataInput;
import java.io.IOException;

/**
 * Represents a text record.
 *
 */
public class TextRecord extends MetaRecord 
implements GlyphSource
{
    private static final int MASK_LENGTH = 0x000000F;
    
    private static final int FLAG_NONE = 0x0000000;
    
    private static final int FLAG_CHARS = 0x0000010;

    private static final int FLAG_EXT = 0x0000020;

    private static final int FLAG_SPACING = 0x0000040;

    private static final int FLAG_OPTIONS = 0x0000080;
    
    public static final int OPT_CLIP = 0x0000010;
    
    public static final int OPT_OPAQUE = 0x0000020;

    public static final int OPT_BORDER = 0x0000040;
  
    public static final int OPT_FILL = 0x0000080;
    
    public static final int OPT_BOLD = 0x0000100;
    
    public static final int OPT_ITALIC = 0x0000200;
    
    public static final int OPT_UNDERLINE = 0x0000400;
    
    public static final int OPT_STRIKE = 0x0000800;
    
    public static final int OPT_VERTICAL = 0x0001000;

    public static final int OPT_RTL = 0x0002000;

    public static final int OPT_ROTATED = 0x0004000;

    public static final int OPT_FLIPPED = 0x0008000;

    public static final int OPT_NOCROP = 0x0010000;

    public static final int OPT_SHADOW = 0x0020000;

    public static final int OPT_OUTLINE = 0x0040000;

    /**
     * Option mask.
     */
    public static final int MASK_ALL = 0x00040C4;

    public static final int FLAG_COLOR = 0x80000;
    
    public static final int FLAG_ORIGIN = 0x100000;
    
    public static final int FLAG_X = 0x200000;
    
    public static final int FLAG_Y = 0x400000;
    
    public static final int FLAG_ANGLE = 0x800000;
    
    public static final int FLAG_WIDTH = 0x1000000;
    
    public static final int FLAG_HEIGHT = 0x2000000;
    
    public static final int FLAG_EXTRA = 0x4000000;
    
    public static final int FLAG_MORE = 0x8000000;    
    
    public static final int ALIGN_LEFT = 0x00;
 
    public static final int ALIGN_CENTER = 0x01;
 
    public static final int ALIGN_RIGHT = 0x02;
 
    public static final int ALIGN_TOP = 0x04;
 
    public static final int ALIGN_BOTTOM = 0x08;
 
    public static final int NONE = 0x0;
  
    public static final int MASK_HIGH = 0x8;
 
    /**
     * Mask for the vertical alignment bits.
     */
    public static final int MASK_FULL = 0x18;
    
    public static final int MODE_NONE = 0x0;
  
    public static final int MODE_A = 0x2;

    public static final int MODE_B = 0x6;
    
    private int textLength = 0;
    
    private byte flagsByte = 0;

    private int extLength = -1;

    private double x = 0.0d;

    private double y = 0.0d;

    private char[] chars = null;

    private double[] charSpacing = null;

    private int colorIndex = -1;

    private PAN_CtlPoint origin = new PAN_CtlPoint();
       
    private int options = 0;
    
    private int angle = 0;
    
    private short alignment = 0;
   
    private double extra = 0.0d;

    private double boxX = 0.0d;
    
    private double boxY = 0.0d;
    
    private double boxHeight = 0.0d;
    
    private double boxWidth = 0.0d;
    
    private int[] scratch = new int[2];
    
    private Transform2D transform = new Transform2D();
    
    private PAN_CtlPolygon polygon = new PAN_CtlPolygon();

    /**
     * Returns the record origin.
     * 
     * @return The origin.
     */
    public PAN_CtlPoint getOrigin()
    {
        return this.origin;
    }

    /**
     * Returns the length of any text contained in this record.
     * 
     * @return The length.
     */
    public int getTextLength()
    {
        return this.textLength;
    }
    
    /**
     * Returns ones or more character values.
     * 
     * @return The character values.
     */
    public char[] getChars() 
    {
        return this.chars;
    
    }
    
    /**
     * Returns the extended length value.
     * 
     * @return The extended length value.
     */
    public int getExtLength()
    {
        return this.extLength;
    }
    
    /**
     * Returns the char spacing array (or null).
     * 
     * @return The char spacing array (or null).
     */
    public double[] getCharSpacing()
    {
        return this.charSpacing;
    }
    
    /**
     * The x value.
     * 
     * @return The x value.
     */
    public double getX()
    {
        return this.x;
    }
 
    /**
     * The y value.
     * 
     * @return The y value.
     */
    public double getY()
    {
        return this.y;
    }

    /**
     * Returns the options value.
     * 
     * @return The options.
     */
    public int getOptions()
    {
        return this.options;
    }

    /**
     * Returns the angle in tenths of a degree.
     * 
     * @return The angle.
     */
    public int getAngle()
    {
        return this.angle;
    }

    /**
     * Returns the alignment value.
     * 
     * @return The alignment.
     */
    public short getAlignment()
    {
        return this.alignment;
    }

    /**
     * Returns the extra value.
     * 
     * @return The extra value.
     */
    public double getExtra()
    {
        return this.extra;
    }

    
    /**
     * Returns the x-value of the text box.
     * 
     * @return The value.
     */
    public double getBoxX()
    {
        return this.boxX;
    }

    /**
     * Returns the y-value of the text box.
     * 
     * @return The value.
     */
    public double getBoxY()
    {
        return this.boxY;
    }

    /**
     * Returns the width of the text box.
     * 
     * @return The width.
     */
    public double getBoxWidth()
    {
        return this.boxWidth;
    }

    /**
     * Returns the height.
     * 
     * @return The height.
     */
    public double getBoxHeight()
    {
        return this.boxHeight;
    }

    /**
     * Indicates whether text is vertical.
     * 
     * @return True if text is vertical.
     */
    public boolean isVertical()
    {
        return (options & 0x400000) != 0x0;
    }
    
    /**
     * Indicates whether text is upside down.
     * 
     * @return True if text is flipped.
     */
    public boolean isFlipped()
    {
        return (options & 0x800000) != 0x0;        
    }

    /**
     * Indicates whether text is cropped.
     * 
     * @return True if text is cropped.
     */
    public boolean isCropped()
    {
        return (options & OPT_NOCROP) == 0x0;
    }

    /**
     * True if text has a border.
     * 
     * @return True if text has a box.
     */
    public boolean hasBorder()
    {
        return (options & 0x4) != 0x0;
    }

    /**
     * True if text has a fill.
     * 
     * @return True if text has a fill.
     */
    public boolean hasFill()
    {
        return (options & 0x8) != 0x0;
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
        flagsByte = (byte) dataInStream.readByte();
        textLength = flagsByte & 0xF; // 4 bits of length        
        if (textLength == 0xF)
        {
            StreamReader.readInts(dataInStream, 2, scratch);
            this.textLength = this.scratch[0];
            this.extLength = this.scratch[1];
        }
        else
        {
            StreamReader.readInts(dataInStream, 1, scratch);
            this.extLength = scratch[0];
        }
        if (this.textLength < 0)
        {
            throw new IOException("Invalid text length: " + this.textLength);
        }
        this.x = dataInStream.readDouble();
        this.y = dataInStream.readDouble();
        if (this.chars == null || this.chars.length < this.textLength)
        {
            this.chars = new char[this.textLength];
        }
        for (int i = 0; i < this.textLength; i++)
        {
            this.chars[i] = dataInStream.readChar();
        }
        if (this.charSpacing == null || this.charSpacing.length < this.textLength)
        {
            this.charSpacing = new double[this.textLength];
        }
        DataReader.readDoubles(dataInStream, this.charSpacing, 0, this.textLength);
        if ((flagsByte & 0x10) != 0x0)
        {
            StreamReader.readInts(dataInStream, 2, scratch);
            this.colorIndex = MathUtil.combine(
                this.scratch[0], this.scratch[1]);
        }
        else
        {
            this.colorIndex = -1;
        }
        this.origin = DataReader.readPoint(dataInStream, this.origin);
        if ((flagsByte & 0x20) != 0x0)
        {
            this.options = dataInStream.readInt();
        }
        else
        {
            this.options = 0;
        }
        if ((flagsByte & 0x40) != 0x0)
        {
            this.angle = dataInStream.readInt();
        }
        else
        {
            this.angle = 0;
        }
        if ((flagsByte & 0x80) != 0x0)
        {
            this.alignment = dataInStream.readShort();
        }
        else
        {
            this.alignment = 0;
        }
        if ((options & 0x40000) != 0)
        {
            this.extra = dataInStream.readDouble();
        }
        else
        {
            this.extra = 0.0;
        }
        this.boxX = dataInStream.readDouble();
        this.boxY = dataInStream.readDouble();
        this.boxWidth = dataInStream.readDouble();
        this.boxHeight = dataInStream.readDouble();
    }

    /**
     * Returns true if the color flag is set and the color index is valid.
     * 
     * @return True if this record specifies a color.
     */
    @Override
    public boolean isFilled()
    {
        return (this.flagsByte & 0x10) != 0x0 &&
            MathUtil.isValidIndex(this.colorIndex);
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
     * Finds the bounding box of this record.
     * 
     * @param dataOutArg  The rectangle to store the results in.
     * @return The bounding box of this record.
     */
    @Override
    public PAN_Rectangle getBounds(PAN_Rectangle dataOutArg)
    {
        double rotationAngle = this.angle / 10.0;
        boolean vertical = isVertical();
        boolean flipped = isFlipped();
        if (vertical && flipped) 
        {
            // vertical+flipped is really just rotated 180
            rotationAngle += 180;
            vertical = false;
            flipped = false;
        }
        double bx = (flipped ? -this.boxX : this.boxX);
        double by = (flipped ? -this.boxY : this.boxY);   
        double ox = 0;
        double oy = 0;
        
        // calculate (unrotated) bounds of the text box.
        double originX = origin.x;
        double xa = originX;
        if ((this.alignment & MODE_B) == MODE_B)
        {
            xa -= (this.boxWidth / 2.0d);
        }
        else if ((this.alignment & MODE_A) == MODE_A)
        {
            xa -= this.boxWidth;
        }
        double ya;
        if ((this.alignment & MASK_FULL) == MASK_FULL)
        {
            ya = origin.y;
        }
        else if ((this.alignment & ALIGN_BOTTOM) != NONE)
        {
            ya = origin.y + by;
        }
        else
        {
            ya = origin.y - bx;
        }
        this.polygon.reset(0);
        double ya2 = ya + bx;
        this.polygon.addPoint(xa, ya2);
        this.polygon.addPoint(xa + this.boxWidth, ya2);

        double xa2 = xa + this.boxWidth;
        ya2 = ya - by;
        this.polygon.addPoint(xa2, ya2);
        this.polygon.addPoint(xa, ya2);
        this.polygon.addPoint(xa, origin.y);
        
        double angleInRadians;
        if (rotationAngle != 0)
        {
            if (vertical)
            {
                angleInRadians = -rotationAngle;
            }
            else
            {
                angleInRadians = rotationAngle;
            }
            angleInRadians = Math.PI * angleInRadians / 180.0;
            this.transform.identity();
            this.transform.translate(-origin.x, -origin.y);
            this.transform.rotate(angleInRadians);
            this.transform.translate(origin.x, origin.y);
            this.polygon = 
                transform.transform(this.polygon, this.polygon);
        }
        
        // mirror the box corners in x about the origin point
        if (vertical)
        {
            PAN_CtlPoint tmp = this.polygon.points[4];
            for (int i = 0; i < 4; i++)
            {
                PAN_CtlPoint delta = polygon.points[i];
                this.polygon.points[i].x = tmp.x - (delta.x - tmp.x);
            }
        }
        
        dataOutArg = this.polygon.getBounds(dataOutArg);
        return dataOutArg;
    }

    /**
     * Returns a nicely formatted string representation of this record.
     * 
     * @return The string representation.
     */
    @Override
    public String toString()
    {
        String s = "TText : " + " " +
            this.textLength + " " +
            this.flagsByte + " " +
            this.extLength + " " +
            this.x + " " +
            this.y + " " +
            this.chars + " " +
            this.charSpacing + " " +
            this.colorIndex + " " +
            this.origin + " " +
            "0x" + Integer.toHexString(options) + " " +
            this.angle + " " +
            "0x" + Integer.toHexString(alignment) + " " +
            this.extra + " " +
            this.boxX + " " +
            this.boxY + " " +
            this.boxHeight + " " +
            this.boxWidth;
        return s;
    }

    /**
     * Returns the color index.
     *
     * @see com.melsanor.cmf.records.GlyphSource#getColorIndex()
     * 
     * @return The color index, or -1 if none.
     */
    @Override
    public int getColorIndex()
    {
        int index = -1;
        if (isFilled())
        {
            index = colorIndex;
        }
        return index;
    }

}
