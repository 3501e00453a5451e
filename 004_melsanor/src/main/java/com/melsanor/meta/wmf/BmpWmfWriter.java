package com.melsanor.meta.wmf;

import com.melsanor.io.ConvertedOutputStream;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Converts an image to a Windows Metafile holding the image as a single StretchDIB record.
 */
public class BmpWmfWriter
{

    
  /**
   * Writes a WMF whose only drawing record is a StretchDIB holding the image as a BMP.
   */
  public byte[] convertToWmf(BufferedImage image) throws IOException
  {
      if(image == null)
      {
          throw new IllegalArgumentException("Trying to convert null image");
      }

      String formats[] = ImageIO.getWriterFormatNames();
      boolean found = false;
      
      for(int i = 0; i < formats.length; i++)
      {
          // The format name is matched exactly and in lower case.
          if("bmp".equals(formats[i]))
          {
              found = true;
          }
      }
      
      if(!found)
      {
          throw new IllegalStateException("bmp format is not supported by ImageIO");
      }
      
      int width = image.getWidth();
      int height = image.getHeight();

      ByteArrayOutputStream bmpStream = new ByteArrayOutputStream();
      
      // ImageIO.write returns false when no bmp writer accepts this image type.
      boolean done = ImageIO.write(image, "bmp", bmpStream);
      
      // no bmp writer for this image type, retry with an RGB copy
      if(!done)
      {
          BufferedImage rgbImage = copyWithType(image, BufferedImage.TYPE_INT_RGB);
          bmpStream = new ByteArrayOutputStream();
          // The retry result is not checked; if it also fails the bitmap array is empty.
          ImageIO.write(rgbImage, "bmp", bmpStream);
      }
      
      byte bitmap[] = bmpStream.toByteArray();
      
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      ConvertedOutputStream cos = new ConvertedOutputStream(bout, false);
      
      // Record size in 16-bit words: 28 bytes of record fields plus the bitmap less its 14 byte
      // file header, e.g. a 1078 byte BMP gives (28+1064)/2 = 546.
      int maxRecordSize = (28 + bitmap.length - 14) / 2;
      // The 18 byte header is 9 words and the two window records are 5 each, giving 19; the end
      // record adds 3.
      writeHeader(cos, 19 + maxRecordSize + 3, maxRecordSize);
      writeWindowOrigin(cos, 0,0);
      writeWindowExtent(cos, width, height);
      writeBitmapRecord(cos, bitmap, width, height);
      writeEndOfFile(cos);
      
      byte wmf[] = bout.toByteArray();
      
      return wmf;
  }
  
  
  private BufferedImage copyWithType(BufferedImage image, int type)
  {
      int width = image.getWidth();
      int height = image.getHeight();
      
      BufferedImage copy = new BufferedImage(width, height, type);
      Graphics2D graphics = copy.createGraphics();
      
      try
      {
          graphics.drawImage(image, 0, 0, null);  
      }
      finally
      {
          graphics.dispose();
      }
      
      return copy;
  }
  
  
  
  private void writeHeader(DataOutput output, int size, int maxRecordSize) throws IOException
  {
      // Header fields in order: file type, header size in words and version.
      output.writeShort(1);
      output.writeShort(9);
      output.writeShort(0x300);
      output.writeInt(size);                 //  file size in words
      output.writeShort(16);                 //  number of objects
      output.writeInt(maxRecordSize);        //  max record size
      output.writeShort(0);                  //  num params
  }
  
  
  
  private void writeWindowOrigin(DataOutput output, int x, int y) throws IOException
  {
      output.writeInt(5);         // record size in words
      output.writeShort(0x20B);   // set window origin
      // WMF record parameters are written in reverse order, so y comes before x.
      output.writeShort(y);
      output.writeShort(x);
  }
  
  

  
  private void writeWindowExtent(DataOutput output, int w, int h) throws IOException
  {
      output.writeInt(5);        // record size in words
      output.writeShort(0x20C);  // set window extent
      // Reversed order as well: height before width.
      output.writeShort(h);
      output.writeShort(w);
  }
  
 
  private void writeBitmapRecord(DataOutput output, byte bitmap[], int w, int h) throws IOException
  {
      // record size in words
      output.writeInt( (28 + (bitmap.length - 14)) / 2); 
      
      output.writeShort(0x00000F43);  //    stretch dib
      // Raster op 0x00CC0020 is written as two words, low word first.
      output.writeShort(0x00000020); // raster op, low word
      output.writeShort(0x000000CC); // raster op, high word
      output.writeShort(0);                // color usage
      output.writeShort(h);                // source size
      output.writeShort(w);
      output.writeShort(0);                // source pos
      output.writeShort(0);
      output.writeShort(h);                // dest size
      output.writeShort(w);
      output.writeShort(0);                // dest pos
      output.writeShort(0);
      
      
      // bitmap without its 14 byte file header
      output.write(bitmap, 14, bitmap.length - 14);
  }
  
  

  private void writeEndOfFile(DataOutput output) throws IOException
  {
      // The end record is three words long: a two-word size and a one-word function of zero.
      output.writeInt(3);        // record size in words
      output.writeShort(0);      // end of file
  }
 
}
