package com.melsanor.vuelink.util;

import com.melsanor.vuelink.io.Base64Decoder;
import com.melsanor.vuelink.io.Base64DecoderInputStream;
import com.melsanor.vuelink.io.Base64Encoder;
import com.melsanor.vuelink.io.Base64EncoderOutputStream;
import com.melsanor.vuelink.io.Transfer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
* Static class that converts buffers to others buffers' format.
* Provide the following conversion: <ul>
* 				<li>De/Compression
* 				<li>De/Encoding Base64
* 				</ul>
*/

public final class DMSDataConverter
{
   /**
    * Used both as the stream's internal buffer and as the copy buffer in every conversion.
    */
   private static final int BUFFER_SIZE = 1024;

   /**
    * Uncompressed the gzipped bytes read from an InputStream and write them
    * to an OutputStream.
    * @param in InputStream which gzipped bytes are read.
    * @param out OutputStream which ungzipped bytes need to be written.
    * @return number of bytes written
    * @throws IOException if an I/O error occurs
    */
   public static int GZIPDecompress(InputStream in, OutputStream out) throws IOException
   {
      // The GZIP header is read here, so input that is not GZIP fails with IOException before
      // anything is copied.
      GZIPInputStream gzipin = new GZIPInputStream(in, BUFFER_SIZE);
      // byte buffer size is currently always same as buffer size of GZIPInputStream
      int count = Transfer.copyTo(gzipin, out, new byte[BUFFER_SIZE]);
      gzipin.close();
      // The count is taken from the decompressed side, so it is the size of the output, not of the
      // gzipped input.
      return count;
   }


   /**
    * Compress the bytes read from an InputStream and write them
    * in GZIP format to an OutputStream.
    * @param in InputStream which uncompressed bytes are read.
    * @param out OutputStream which gzipped bytes need to be written.
    * @return number of bytes read
    * @throws IOException if an I/O error occurs
    */
   public static int GZIPCompress(InputStream in, OutputStream out) throws IOException
   {
      GZIPOutputStream gzipout = new GZIPOutputStream(out, BUFFER_SIZE);
      int count = Transfer.copyTo(in, gzipout, new byte[BUFFER_SIZE]);
      // close() writes the GZIP trailer and closes out. The compressed data in out is incomplete
      // until then.
      gzipout.close();
      // The count is uncompressed input bytes, not the size of the gzip output.
      return count;
   }


   /**
    * Decode a Base64 buffer and write the result to an OuputStream.
    * @param in InputStream that have Base64 encoded data
    * @param out OuputStream where the decoded data will be written.
    * @return number of decoded bytes written.
    * @throws IOException throws when an IOException occurs.
    */
   public static int Base64Decode(InputStream in, OutputStream out) throws IOException
   {
      Base64DecoderInputStream b64Decoder = new Base64DecoderInputStream(in, BUFFER_SIZE);
      // byte buffer size is currently always same as buffer size of Base64DecoderInputStream
      int count = Transfer.copyTo(b64Decoder, out, new byte[BUFFER_SIZE]);
      b64Decoder.close();
      return count;
   }


   /**
    * Decode a Base64 buffer and write the result to an OuputStream.
    * @param in Base64 String
    * @param out OuputStream where the decoded data will be written.
    * @return number of decoded bytes written.
    * @throws IOException throws when an IOException occurs.
    */
   public static int Base64Decode(String in, OutputStream out) throws IOException
   {
      Base64Decoder b64Decoder = new Base64Decoder(new StringReader(in), BUFFER_SIZE);
      // byte buffer size is currently always same as buffer size of Base64Decoder
      int count = Transfer.copyTo(b64Decoder, out, new byte[BUFFER_SIZE]);
      b64Decoder.close();
      return count;
   }


   /**
	 * Encode a buffer to Base64, data is read from in and written to out.
	 * @param in InputStream where the buffer to be encoded is read.
	 * @param out OuputStream where the encoded data will be written.
	 * @return number of bytes read
	 * @throws IOException throws when an IOException occurs.
	 */
   public static int Base64Encode(InputStream in, OutputStream out) throws IOException
   {
      Base64EncoderOutputStream b64Encoder = new Base64EncoderOutputStream(out, BUFFER_SIZE);
      int count = Transfer.copyTo(in, b64Encoder, new byte[BUFFER_SIZE]);
      b64Encoder.close();
      return count;
   }


   /**
	* Encode a buffer to Base64 and returns it.
	* @param in buffer to be encoded.
	* @return Base64 encoded buffer.
	* @throws IOException throws when an IOException occurs.
	*/
   public static String Base64Encode(InputStream in) throws IOException
   {
      StringWriter sw = new StringWriter();
      Base64Encoder b64Encoder = new Base64Encoder(sw, BUFFER_SIZE);
      // The byte count is discarded. Only the text collected in sw is returned.
      Transfer.copyTo(in, b64Encoder, new byte[BUFFER_SIZE]);
      b64Encoder.close();
      // sw is read only after the encoder is closed, so all of its buffered output has been
      // written. Empty input gives an empty string.
      return new String( sw.getBuffer() );
   }

}
