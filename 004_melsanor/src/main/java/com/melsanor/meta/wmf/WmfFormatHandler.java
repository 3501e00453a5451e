/*
 * Plays a Windows Metafile onto a CGraphics2D and checks whether a stream holds a readable
 * metafile header. play saves the graphics state, reads the file header and configures a
 * WmfRenderVisitor from the PlayOptions. It then loops: it reads a record header, asks the factory
 * for a record, lets the record read its body and hands the record to the visitor. Both public
 * methods open the stream through the base class, read into the one WmfHeader field and close the
 * stream in a finally block. They are synchronized because that header reader belongs to the
 * instance.
 */
package com.melsanor.meta.wmf;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Shape;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.meta.BaseMetaFormat;
import com.melsanor.meta.PlayOptions;
import com.melsanor.meta.wmf.records.WmfRecord;
import com.melsanor.meta.wmf.records.WmfRecordFactory;
import com.melsanor.meta.wmf.records.WmfRecordHeader;
import com.melsanor.util.Messages;

import java.awt.Color;
import java.io.IOException;

/**
 * Format handler for Windows Metafile files (.WMF).  
 * Saves the graphics state before playing the file and restores it once playing is complete.
 */
class WmfFormatHandler extends BaseMetaFormat
{
    private static final boolean DEBUG_ENABLED = false;
    
    private WmfHeader reader = new WmfHeader();
    
    
    public synchronized boolean isFileHeaderValid()
    {
        try
        {
            ConvertedInputStream in = openStream();
            // Any exception from opening or parsing, not only an IOException, counts as an invalid
            // header.
            reader.read(in);
            
            return true;
        }
        catch(Exception e)
        {
            Messages.debugMsg("File detection failed for WMF format", e);
            return false;
        }
        finally
        {
            closeStream();
        }
    }
    
    

    public synchronized void play(CGraphics2D g, PAN_CtlRange rows, PlayOptions options) throws
        IOException, InterruptedException
    {
        // save the graphics state, restored once playing is done
        PAN_Shape oldClip = g.getClip();
        Transform2D oldXform = g.getTransform();
        int        oldInterpolation = g.getInterpolation();
        boolean     oldIsAntiAliasing = g.isImageAntiAliasing();
        int     oldColorOpt = g.getImageColorOption();
        
        
        
        try
        {
            ConvertedInputStream in = openStream();
            // Reading the file header first leaves the stream at the first record.
            reader.read(in);
            
            if(options.isAntiAliasing())
            {
                g.setImageAntiAliasing(true);
            }
        
            WmfRenderVisitor visitor = new WmfRenderVisitor(g, in);
            WmfRecordFactory factory = new WmfRecordFactory();
            
            visitor.setBackgroundColor(options.getBackgroundColor());
            visitor.setBackgroundFlag(options.isTransparent());
            visitor.setTextFlag(options.isMonochrome());
            
            // monochrome output
            if(options.isMonochrome())
            {
                g.setImageColorOption(2);
            }
            
            visitor.setRangeClip(rows);
            visitor.setPaintModeOpaque();
            
            {
	        	// A forced foreground colour replaces the metafile colours (white excepted).
	        	Color fillColor = options.getForegroundColor();
	        	if(fillColor != null)
	        	{
		        		visitor.setPenColor(fillColor);
	        	}
            }
            
            
            
            WmfRecordHeader header = new WmfRecordHeader();
            
            long p0 = 0;
            long p1 = 0;
            
            
            // The loop ends only when the factory returns null or a read throws; the finally block
            // then restores the saved state either way.
            for(;;)
            {
        		// Taken before the record header is read, so p1 - p0 includes the header bytes and
        		// can be compared with the full record size.
        		p0 = in.getFilePointer();
                header.read(in);
                
                WmfRecord rec = factory.readRecord(header);
                if(rec == null)
                {
                    // trying to read past the end of the file.
                    break;
                }
                
                rec.read(in, header);
                
                p1 = in.getFilePointer();
                
                // A record that reads less than its declared size is padded out by skipping: with
                // 20 bytes declared and 14 read, 6 are skipped. Reading more than declared means
                // the stream no longer lines up with record boundaries, so play stops with an
                // IOException.
                if((p1 - p0) != header.getByteSize())
                {
                    Messages.msg
                    (
                        "Record 0x" + Integer.toHexString(header.getFunction())
                        + " size = " + header.getSize() + "==>" + header.getByteSize()
                        + ", bytes read = " + (p1 - p0)
                    );
                    
                    long skipCount = header.getByteSize() - (p1 - p0);
                    if(skipCount > 0)
                    {
                        Messages.msg("skipping " + skipCount + " bytes");
                        
                        in.skip(skipCount);
                    }
                    else
                    {
                        throw new IOException("Corrupted data : read bytes do not correspond to record size");
                    }
                }
                
                // The visitor sees the record only after the stream has been moved to the start of
                // the next record.
                rec.accept(visitor);
            }
        }
        finally
        {
            // restore the graphics state
            g.setTransform(oldXform);
            g.setClip(oldClip);
            g.setInterpolation(oldInterpolation);
            g.setImageAntiAliasing(oldIsAntiAliasing);
            g.setImageColorOption(oldColorOpt);
            
            closeStream();
        }
    }
}
