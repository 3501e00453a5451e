package com.melsanor.geom3d.pmi;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.DoubleArrayReader;
import com.melsanor.util.Messages;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CharOutline
{
    public static final int CMD_END_CONTOUR = 0;
    public static final int CMD_LINE_TO = 1;
    public static final int CMD_QUAD_TO = 2;
    public static final int CMD_QUAD_TO_CLOSED = 3;
    public static final int CMD_CUBIC_TO = 4;
    public static final int CMD_CUBIC_TO_CLOSED = CMD_CUBIC_TO + 1;
    public static final int CMD_MARK = CMD_CUBIC_TO_CLOSED + 1;

    private static final int FORMAT_ONE = 1;
    private static final int FORMAT_TWO = 2;

    private static final int KIND_NONE = 0;
    private static final int KIND_ONE = 1;
    private static final int KIND_TWO = 2;
    private static final int KIND_THREE = 3;
    private static final int KIND_FOUR = 4;
    
    static final int FLAG_COMPACT = 0x01;
    static final int FLAG_EXTENDED = 0x02;
    static final int FLAG_POINT_LIST = 0x04;		// PointList

    private static final double SUBDIVISION_STEP = 0.2;

    private PAN_CtlPoint[] points = null;
    private PAN_CtlPoint origin = null;
    private int[] indices = null;
    private int kind = KIND_NONE;
    private char character = '\u0000';
    private int size = 0;

    private byte[] commands = null;
    private double[] coords = null;
    
    private boolean closed;

    private double height;
    private double width;

    // horizontal settings...
    private double horizontalAscent;
    private double horizontalDescent;
    private double horizontalPreSpacing;
    private double horizontalPostSpacing;
    private double horizontalAdvance;

    // vertical settings...
    private double verticalAscent;
    private double verticalDescent;
    private double verticalPreSpacing;
    private double verticalPostSpacing;
    private double verticalAdvance;
    
    private int[] extraIndices = null;
    private boolean filled = false;
    
    private final PAN_CtlRange bounds = new PAN_CtlRange();
    private boolean boundsValid = false;
    private final int key;

    public CharOutline(char c, int s)
    {
        this.character = c;
        this.size = s;
        this.key = makeKey(this.character, this.size);
    }

    public char getCharacter()
    {
        return (this.character);
    }
    
    public int[] getIndices()
    {
    	return (this.indices);
    }
    
    public void setIndices(int[] indices)
    {
    	this.indices = indices;
    }
    
    public PAN_CtlPoint[] getPoints()
    {
    	return (this.points);
    }
    
    public void setPoints(PAN_CtlPoint[] points)
    {
    	this.points = points;
    	this.boundsValid = false;
    }
        
    public PAN_CtlPoint getOrigin()
    {
        return (this.origin);
    }
    
    public void setFilled(boolean filled)
    {
    	this.filled = filled;
    }
    
    public boolean isFilled()
    {
    	return (this.filled);
    }


    public int[] getExtraIndices()
    {
        return (extraIndices);
    }
    
    public void setExtraIndices(int[] value)
    {
    	extraIndices = value;
    }


    public boolean isKindThree()
    {
        return (this.kind == KIND_THREE);
    }
    
    public boolean isKindFour()
    {
        return (this.kind == KIND_FOUR);
    }
    
    public boolean isKindZero()
    {
    	return (this.kind == KIND_NONE);
    }

    public boolean readOutline(ConvertedInputStream in, int fmt) throws IOException
    {
        boolean valid = false;
        
        if ((fmt & FLAG_POINT_LIST) != 0)
        {
        	valid = readPointList(in);
        }
        else if ((fmt & FLAG_COMPACT) != 0)
        {
            valid = readCompact(in);
        }
        else
        {
        	Messages.error("Unexpectedly received something else than an supported Outline from VCET!");
        }

        return (valid);
    }
    
    private boolean readPointList(ConvertedInputStream in) throws IOException
    {
    	this.boundsValid = false;

    	int count = in.readInt();
    	if (count < 0)
    	{
    		return (false);
    	}
    	
    	this.points = new PAN_CtlPoint[count];
    	for (int i = 0; i < count; i++)
    	{
    		this.points[i] = in.readPoint(this.points[i]);
    	}
    	
    	count = in.readInt();
    	if (count < 0)
    	{
    		return (false);
    	}
    	this.indices = new int[count];
    	for (int i = 0; i < count; i++)
    	{
    		this.indices[i] = in.readInt();
    	}
    	
    	count = in.readInt();
    	switch (count)
    	{
    	case FORMAT_ONE:
    		this.kind = KIND_THREE;
    		break;
    		
    	case FORMAT_TWO:
    		this.kind = KIND_FOUR;
    		break;
    	}
    	
    	this.origin = in.readPoint(this.origin);
    	
    	return (true);
    }
    
    private boolean readCompact(ConvertedInputStream in) throws IOException
    {
        this.boundsValid = false;
        
        int s;

        this.kind = in.readByte();
        
        s = in.readInt();
        if (s < 0)
        {
            return (false);
        }
        this.commands = new byte[s];
        in.readFully(this.commands, 0, this.commands.length);
        
        int coordCount = in.readInt();
        if ((coordCount < 0) || (coordCount > (Integer.MAX_VALUE / 2)))
        {
            return (false);
        }
        this.coords = new double[(coordCount * 2)];
        DoubleArrayReader.read(in, this.coords);

        this.closed = (in.readByte() == FORMAT_ONE);

        this.height = in.readDouble();
        this.width = in.readDouble();
        
        this.horizontalAscent = in.readDouble();
        this.horizontalDescent = in.readDouble();
        this.horizontalPreSpacing = in.readDouble();
        this.horizontalPostSpacing = in.readDouble();
        this.horizontalAdvance = in.readDouble();
        
        this.verticalAscent = in.readDouble();
        this.verticalDescent = in.readDouble();
        this.verticalPreSpacing = in.readDouble();
        this.verticalPostSpacing = in.readDouble();
        this.verticalAdvance = in.readDouble();
        
        // bounds...
        in.readPoint(this.bounds.min);
        in.readPoint(this.bounds.max);
        this.boundsValid = true;
        
        // origin...
        this.origin = new PAN_CtlPoint(this.horizontalAdvance, 0.0, 0.0);
        
        // contour(s)...
        ArrayList contour = new ArrayList();
        ArrayList indices = new ArrayList();
		
        this.collectContours(contour, indices);
        
        this.points = (PAN_CtlPoint[]) contour.toArray(new PAN_CtlPoint[contour.size()]);
        this.indices = new int[indices.size()];
        for (int i = 0; i < this.indices.length; i++)
        {
        	this.indices[i] = (Integer)indices.get(i);
        }
        
        return (true);
    }
    
    public int getKey()
    {
    	return (this.key);
    }
    
    public static int makeKey(char c, int s)
    {
    	return ((s << 16) + ((int) c));
    }
    
    public PAN_CtlRange computeBounds(PAN_CtlRange r)
    {
    	PAN_CtlRange range = (r == null) ? new PAN_CtlRange() : r;
    	
    	if (! this.boundsValid)
    	{
	    	PAN_CtlPoint[] pts = getPoints();
	        boolean once = true;
	        PAN_CtlPoint sample = null;
	        for (int i = 0; i < pts.length; i++)
	        {
	            sample = pts[i];
	            if (sample != null)
	            {
	                if (once)
	                {
	                    once = false;
	                    this.bounds.setRange(sample, sample);
	                }
	                else
	                {
	                    this.bounds.add(sample);
	                }
	            }
	        }
	        this.boundsValid = true;
    	}

        range.setRange(this.bounds);
        
        return (range);
    }

    public byte[] getCommands()
    {
        return (this.commands);
    }

    public double[] getCoords()
    {
        return (this.coords);
    }

    public double getWidth()
    {
        return (this.width);
    }

    public double getHeight()
    {
        return (this.height);
    }
    
    public double getHorizontalAdvance()
    {
        return (this.horizontalAdvance);
    }
    
    public double getHorizontalDescent()
    {
    	return (this.horizontalDescent);
    }
    
    public double getHorizontalPreSpacing()
    {
    	return (this.horizontalPreSpacing);
    }
    
    private void collectContours(List contours, List indices)
    {
        int count = -1;
        int idx = 0;
        
    	double[][] point = new double[3][2];
    	int n;
    	commandLoop:
    	for (int i = 0; i < this.commands.length; i++)
    	{
    		switch (this.commands[i])
    		{
    		case CMD_END_CONTOUR:
    			if (isKindZero())
    			{
        			if (count > 0)
        			{
        			    indices.add(new Integer(count));
        			}
    			}
    		case CMD_LINE_TO:
    			if (! hasCoords(idx, 2))
    			{
    				break commandLoop;
    			}
    			contours.add(new PAN_CtlPoint(this.coords[idx++], this.coords[idx++]));
    			count++;
    			break;
    			
    		case CMD_QUAD_TO:
    			if (! hasCoords((idx - 2), 6))
    			{
    				break commandLoop;
    			}
    			n = subdivideQuad(this.coords, (idx - 2), false, point, contours);
    			count += n;
    			idx += 4;
    			break;

    		case CMD_QUAD_TO_CLOSED:
    			if (! hasCoords((idx - 2), 6))
    			{
    				break commandLoop;
    			}
    			n = subdivideQuad(this.coords, (idx - 2), true, point, contours);
    			count += n;
    			idx += 4;
    			break;
    			
    		case CMD_CUBIC_TO:
    			if (! hasCoords((idx - 2), 8))
    			{
    				break commandLoop;
    			}
    			n = subdivideCubic(this.coords, (idx - 2), false, point, contours);
    			count += n;
    			idx += 6;
    			break;

    		case CMD_CUBIC_TO_CLOSED:
    			if (! hasCoords((idx - 2), 8))
    			{
    				break commandLoop;
    			}
    			n = subdivideCubic(this.coords, (idx - 2), true, point, contours);
    			count += n;
    			idx += 6;
    			break;

    		case CMD_MARK:
    	        indices.add(new Integer(count));
    			break;
    		}
    	}
    	
        if (isKindZero() && (contours.size() > count))
        {
            indices.add(new Integer(count));
        }
    }

    private boolean hasCoords(int from, int count)
    {
    	return ((from >= 0) && (from <= (this.coords.length - count)));
    }

    private int subdivideQuad(double[] coords, int idx, boolean closed, double[][] d2, List points)
    {
    	double sx = coords[idx++];
    	double sy = coords[idx++];
    	double cx = coords[idx++];
    	double cy = coords[idx++];
    	double ex = coords[idx++];
    	double ey = coords[idx++];
    	
    	int n = 0;
    	int ni = (int) (1.0 / SUBDIVISION_STEP);
    	double lr = 0.0;
    	for (int i = 1; i < ni; i++)
    	{
    		lr = i * SUBDIVISION_STEP;
    		d2[0][0] = (((1.0 - lr) * sx) + (lr * cx));
    		d2[0][1] = (((1.0 - lr) * sy) + (lr * cy));
    		
    		d2[1][0] = (((1.0 - lr) * cx) + (lr * ex));
    		d2[1][1] = (((1.0 - lr) * cy) + (lr * ey));
    		
    		d2[0][0] = (((1.0 - lr) * d2[0][0]) + (lr * d2[1][0]));
    		d2[0][1] = (((1.0 - lr) * d2[0][1]) + (lr * d2[1][1]));
    		
    		double x = d2[0][0];
    		double y = d2[0][1];
    		PAN_CtlPoint point = new PAN_CtlPoint(x, y);
    		points.add(point);
    		n++;
    	}
    	if (! closed)
    	{
        	points.add(new PAN_CtlPoint(ex, ey));
    		n++;
    	}
    	
    	return (n);
    }
    
    private int subdivideCubic(double[] coords, int idx, boolean closed, double[][] d2, List points)
    {
    	double sx = coords[idx++];
    	double sy = coords[idx++];
    	double c1x = coords[idx++];
    	double c1y = coords[idx++];
    	double c2x = coords[idx++];
    	double c2y = coords[idx++];
    	double ex = coords[idx++];
    	double ey = coords[idx++];
    	
    	int n = 0;
    	int ni = (int) (1.0 / SUBDIVISION_STEP);
    	double lr = 0.0;
    	for (int i = 1; i < ni; i++)
    	{
    		lr = i * SUBDIVISION_STEP;
    		d2[0][0] = (((1.0 - lr) * sx) + (lr * c1x));
    		d2[0][1] = (((1.0 - lr) * sy) + (lr * c1y));
    		
    		d2[1][0] = (((1.0 - lr) * c1x) + (lr * c2x));
    		d2[1][1] = (((1.0 - lr) * c1y) + (lr * c2y));
    		
    		d2[2][0] = (((1.0 - lr) * c2x) + (lr * ex));
    		d2[2][1] = (((1.0 - lr) * c2y) + (lr * ey));
    		
    		d2[0][0] = (((1.0 - lr) * d2[0][0]) + (lr * d2[1][0]));
    		d2[0][1] = (((1.0 - lr) * d2[0][1]) + (lr * d2[1][1]));
    		
    		d2[1][0] = (((1.0 - lr) * d2[1][0]) + (lr * d2[2][0]));
    		d2[1][1] = (((1.0 - lr) * d2[1][1]) + (lr * d2[2][1]));
    		
    		d2[0][0] = (((1.0 - lr) * d2[0][0]) + (lr * d2[1][0]));
    		d2[0][1] = (((1.0 - lr) * d2[0][1]) + (lr * d2[1][1]));
    		
    		double x = d2[0][0];
    		double y = d2[0][1];
    		PAN_CtlPoint point = new PAN_CtlPoint(x, y);
    		points.add(point);
    		n++;
    	}
    	if (! closed)
    	{
        	points.add(new PAN_CtlPoint(ex, ey));
    		n++;
    	}
    	
    	return (n);
    }
    
    public String toString()
    {
        return (
            "[CharOutline, " +
            this.character + ", " + this.size +
            "\n               height : " + this.height +
            "\n               width  : " + this.width +
            
            "\n      horizontalAscent: " + this.horizontalAscent +
            "\n     horizontalDescent: " + this.horizontalDescent +
            "\n  horizontalPreSpacing: " + this.horizontalPreSpacing + 
            "\n horizontalPostSpacing: " + this.horizontalPostSpacing +
            "\n     horizontalAdvance: " + this.horizontalAdvance +
            
            "\n        verticalAscent: " + this.verticalAscent +
            "\n       verticalDescent: " + this.verticalDescent +
            "\n    verticalPreSpacing: " + this.verticalPreSpacing + 
            "\n   verticalPostSpacing: " + this.verticalPostSpacing +
            "\n       verticalAdvance: " + this.verticalAdvance +
            "]");
    }
}
