package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

/**
 * ExtTextOut record: text, an optional box from the option bits and optional spacing values.
 */
public class ExtTextOutRecord
    extends WmfTextOut
{
    private int options = 0;
    private PAN_Rectangle bbox 
        = new PAN_Rectangle();
    private short[] spaces = null;
    private boolean decoded = false;
    
    public ExtTextOutRecord()
    {
        setDescription("ExtTextOut");
    }
    
    @Override
    public void read(DataInput in, WmfRecordHeader hdr)
        throws IOException
    {
        // The shared body is read before the text length and options.
        readBody(in, hdr);
        
        short textLength = in.readShort();
        
        options = in.readShort();
        
        // Four words come before the text, plus four more for the box when present.
        int offset = 4; // words of the record read before the text
        if (hasBbox())
        {
            readPanRectangleCorners(in, bbox);
            offset += 4;
        }
        
        // check for odd byte and align
       int alignedTextLength = (textLength % 2 == 0)
           ? textLength
           : textLength + 1;               
           
       readBytes(in, textLength, alignedTextLength);       
    
       // the text is decoded on first access
       decoded = false;
        
       // the remaining words hold the character spacing values
        final int numberOfExpectedShorts 
        	= hdr.getParamSize() - (offset + alignedTextLength / 2);
        if (numberOfExpectedShorts > 0)
        {        	
            spaces = new short[numberOfExpectedShorts];
            for (int i = 0; i < numberOfExpectedShorts; i++)
            {
                spaces[i] = in.readShort();
            }
        }
    }
   
    /*
     * Spaces represents an array of x offsets between characters. When there
     * are more values than characters, the non-zero values are moved to the
     * front of the array.
     */
    private void compactSpaces()
    {
        // Runs only when there are more values than characters; slots past newIndex keep their old
        // values.
        if (spaces != null && charCount < spaces.length)
        {
            int newIndex = 0;
            for (int i = 0; i < spaces.length; i++)
            {
                if (spaces[i] != 0)
                {
                    spaces[newIndex] = spaces[i];
                    newIndex++;
                }
            }
        }
        
    }
    
    @Override
    public void accept(RecordVisitor player)
    	throws IOException, InterruptedException
    {
        player.visit(this);
    }
    
    // option bit 0x02 (ETO_OPAQUE)
    public boolean isOpaque()
    {
        // Option bit 0x02 fills the box with the background colour before the text.
        return (options & 0x02) != 0;
    }
    
    public PAN_Rectangle getBbox()
    {
    	return bbox;
    }

    @Override
    public char[] getChars(String encoding)
    {
    	// The text is decoded once, with the encoding of the first call, and later encodings are
    	// ignored.
    	if (!decoded)
    	{
    		decodeText(encoding);
    		if (charCount > 0)
    			compactSpaces();
    		decoded = true;
    	}
    	return chars.array();
    }
    
    @Override
    public int getCharCount(String encoding)
    {
    	if (!decoded)
    	{
    		decodeText(encoding);
    		if (charCount > 0)
    			compactSpaces();
    		decoded = true;
    	}
    	return charCount;
    }
    
    public short[] getSpaces(String encoding)
    {
    	// Compacting happens on the first decoding call, whichever getter makes it.
    	if (!decoded)
    	{
    		decodeText(encoding);
    		if (charCount > 0)
    			compactSpaces();
    		decoded = true;
    	}
        return spaces;
    }
    
	@Override
	public PAN_Rectangle getBounds(PAN_Rectangle rect)
	{
		return null;
	}

    @Override
    protected String describeText()
    {
        // The raw bytes are turned into a String with the platform default charset, for display
        // only.
        return "\nbyte length = " + byteCount 
            + ", raw bytes: " + new String(bytes.array(), 0, byteCount);
    }

    @Override
    public String toString()
    {
        StringBuffer buffer 
            = new StringBuffer(super.toString() + '\n');
	    buffer.append("    options : " + options);
        buffer.append("\n    BBox    : ");
	    if (hasBbox())
	    	buffer.append(bbox);
	    else
	    	buffer.append("none");
	    if (spaces != null)
	    {
	    	buffer.append("\n    ");
	    	for (int i = 0; i < spaces.length; i++)
	    	{
	    		buffer.append("space[" + i + "] = " + spaces[i]);
	    	}
	    }
        return buffer.toString();
    }

    private boolean hasBbox()
    {
        // Either option bit 0x02 or 0x04 means a box follows the options.
        return (options & 0x06) != 0;
    }
}
