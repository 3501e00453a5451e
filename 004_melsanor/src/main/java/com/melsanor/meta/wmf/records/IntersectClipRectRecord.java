/*
 * Reads one clip rectangle through the base class's corner-ordering helper and hands the record to
 * the visitor, which can fetch the rectangle with getClipRect.
 */
package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

public class IntersectClipRectRecord
	extends WmfRecord
{
     
      protected PAN_Rectangle clipRect = 
      new PAN_Rectangle(); 
      
      public IntersectClipRectRecord()
      {
          setDescription("IntersectClipRect");
      }
      
      @Override
      public void read(DataInput in, WmfRecordHeader hdr) throws IOException 
      {    
          clipRect = readPanRectangle(in, clipRect) ;
      }

    @Override
    public void accept(RecordVisitor player)
    	throws IOException, InterruptedException
      {
          player.visit(this);
      } 

      public PAN_Rectangle getClipRect()
      {
          return clipRect;
      }
      
      /**
       * The clip area is not reported as drawn bounds: getBounds returns null and ignores rect,
       * and the clip area can be read only through getClipRect.
       */
      @Override
      public PAN_Rectangle getBounds(PAN_Rectangle rect)
      {
    	  return null;
      }
    	 
    @Override
    public String toString()
    {
    	return super.toString() + clipRect;
    }
}
