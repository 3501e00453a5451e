/*
 * Validates and plays EMF streams that are opened and closed through the inherited openStream and
 * closeStream pair. isFileHeaderValid reads only the first record and accepts the stream if it is
 * a header record with the expected signature. play reads every record in turn, builds each one
 * through a RecordTable, keeps the stream aligned with each record's declared size and hands each
 * record to an EmfRenderer. Both methods store the header frame in bounds, which getFrame then
 * returns, and both are synchronized because they share the one open stream.
 */
package com.melsanor.meta.emf;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_Shape;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.meta.BaseMetaFormat;
import com.melsanor.meta.PlayOptions;
import com.melsanor.meta.emf.records.EmfBoundedRecord;
import com.melsanor.meta.emf.records.EmfReadContext;
import com.melsanor.meta.emf.records.MetafileHeaderRecord;
import com.melsanor.meta.emf.records.RecordTable;
import com.melsanor.util.CancelToken;
import com.melsanor.util.Messages;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;

/**
 * EMF Player.
 */
class EmfPlayer extends BaseMetaFormat {

   /**
    * Metafile frame (in device units).
    */
   private PAN_Rectangle bounds;

   /**
    * Default constructor.
    */
   EmfPlayer() {
      // Stays an empty default rectangle until a header has been read by isFileHeaderValid or
      // play.
      this.bounds = new PAN_Rectangle();
   }

   /*
    * (non-Javadoc)
    * @see com.melsanor.meta.BaseMetaFormat#isFileHeaderValid()
    */
   public synchronized boolean isFileHeaderValid() {
      try {
         ConvertedInputStream istream = openStream();
         EmfReadContext ctxt = new EmfReadContext();
         // Reads only the record's type and size prefix, leaving the stream at the record body so
         // the header record can read on from there.
         ctxt.read(istream);
         int recordCode = ctxt.getType();
         // 1 is the EMF header record type
         if (recordCode != 1) {
            throw new IOException(
               "INVALID_METAFILE : EMF mising EMF header");
         }
         MetafileHeaderRecord record = new MetafileHeaderRecord();
         record.read(istream, ctxt);
         if (record.getSignature() != 1179469088) {
            throw new IOException("INVALID_METAFILE: EMF signature");
         }
         // Caches the frame so getFrame works after detection alone, without playing the file.
         this.bounds.setRectangle(record.getFrame());
         return true;
      } catch (Exception e) {
         // Any failure, including the IOExceptions thrown just above, is logged and turned into a
         // false result instead of being propagated.
         Messages.debugMsg("File detection failed for EMF format", e);
      } finally {
         closeStream();
      }
      return false;
   }

   /**
    * @see com.melsanor.meta.BaseMetaFormat#play(com.melsanor.graphics2d.CGraphics2D, com.melsanor.core.PAN_CtlRange, com.melsanor.meta.PlayOptions)
    */
   public synchronized void play(CGraphics2D graphics2D,
                                 PAN_CtlRange context,
                                 PlayOptions options)
      throws IOException, InterruptedException {
      // These six settings are restored in the finally block, so renderer and option changes do
      // not outlive this call even on cancellation or error.
      PAN_Shape savedShape = graphics2D.getClip();
      Transform2D savedTransform = graphics2D.getTransform();
      int savedInterpolation = graphics2D.getInterpolation();
      boolean savedAntiAliasing = graphics2D.isImageAntiAliasing();
      int savedTextAntialias = graphics2D.getTextAntialiasing();
      int savedImageColorOption = graphics2D.getImageColorOption();
      int recordCount = 0;
      try {
         final ConvertedInputStream istream = openStream();
         RecordTable recordTable = new RecordTable();
         // Enable image anti-aliasing?
         if (options.isAntiAliasing()) {
            graphics2D.setImageAntiAliasing(true);
         }
         // Enable text anti-aliasing?
         if (!options.isAntiAliasing()) {
            // Text antialiasing is restored below only under this same condition, because only
            // then was it changed.
            graphics2D.setTextAntialiasing(1);
         }
         final EmfRenderer renderer = new EmfRenderer(graphics2D, istream,
            recordTable);
         renderer.setTargetRange(context);
         renderer.setBackgroundColor(options.getBackgroundColor());
         renderer.setBackgroundFlag(options.isTransparent());
         renderer.setForceToBlack(options.isMonochrome());
         if (options.isMonochrome()) {
            graphics2D.setImageColorOption(2);
         }
         final Color selectionColor = options.getForegroundColor();
         if (selectionColor != null) {
            renderer.setSelectionColor(selectionColor);
         }
         // Process all records
         final CancelToken cancelToken = options.getCancelToken();
         EmfReadContext ctxt = new EmfReadContext();
         // Shares the renderer's state with the read context used for every record in the loop.
         ctxt.setState(renderer.getState());
         while (true) {
            if (null != cancelToken) {
               // Checked once per record, so cancellation takes effect between records and not
               // within one.
               cancelToken.checkState();
            }
            final long pos = istream.getFilePointer();
            ctxt.read(istream);
            final EmfBoundedRecord record = recordTable.createRecord(ctxt);
            // A null record is the loop's only normal exit; anything else ends it by exception.
            if (null == record) {
               break;
            }
            // Read/initialize record
            record.read(istream, ctxt);
            long diff = istream.getFilePointer() - pos;
            // Keeps the stream aligned with the record's declared size: with size 24 and 16 bytes
            // read, 8 bytes are skipped; reading more than the size is treated as corruption.
            if (diff != ctxt.getSize()) {
               if (Messages.isInfoEnabled()) {
                  Messages.msg("Record " + RecordTable.getRecordName(ctxt.getType())
                           + " size = " + ctxt.getSize() + ", bytes read = " + diff);
               }
               final long compensate = ctxt.getSize() - diff;
               if (compensate <= 0) {
                  throw new IOException("Corrupted data : read bytes "
                     + "do not correspond to record size");
               }
               skipFully(istream, compensate);
            }
            // check header
            if (recordCount == 0) {
               if (!(record instanceof MetafileHeaderRecord)) {
                  throw new IOException(
                     "INVALID_METAFILE : EMF mising EMF header");
               }
               final MetafileHeaderRecord emfHeader
                  = (MetafileHeaderRecord) record;
               if (emfHeader.getSignature() != 1179469088) {
                  throw new IOException("INVALID_METAFILE: EMF signature");
               }
               this.bounds.setRectangle(emfHeader.getFrame());
            }
            // Apply changes to target graphics
            record.accept(renderer);
            recordCount++;
         }
      } finally {
         graphics2D.setTransform(savedTransform);
         graphics2D.setClip(savedShape);
         graphics2D.setInterpolation(savedInterpolation);
         graphics2D.setImageAntiAliasing(savedAntiAliasing);
         graphics2D.setImageColorOption(savedImageColorOption);
         if (!options.isAntiAliasing()) {
            graphics2D.setTextAntialiasing(savedTextAntialias);
         }
         closeStream();
      }
   }

   /**
    * Skips over and discards the specified number of bytes from the
    * specified stream.
    * @param istream The stream to skip.
    * @param skipSize The number of bytes to skip in the stream.
    * @return The actual number of bytes skipped.
    * @throws IOException If the stream throws an exception.
    */
   private long skipFully(final InputStream istream, final long skipSize)
      throws IOException {
      // A single skip may discard fewer bytes than asked, so the loop repeats; it also stops when
      // a skip returns 0, so a stream that cannot advance does not loop forever. Asking for 8 with
      // skips of 5 then 3 returns 8.
      long bytesSkipped = istream.skip(skipSize);
      long bytesRemaining = skipSize - bytesSkipped;
      while (bytesRemaining > 0 && bytesSkipped != 0) {
         bytesSkipped = istream.skip(bytesRemaining);
         bytesRemaining -= bytesSkipped;
      }
      return (skipSize - bytesRemaining);
   }

   /* (non-Javadoc)
    * @see com.melsanor.meta.BaseMetaFormat#getFrame(
    * com.melsanor.core.PAN_Rectangle)
    */
   @Override
   public PAN_Rectangle getFrame(PAN_Rectangle frame) {
      // A null frame gets a new copy of bounds; otherwise the caller's rectangle is filled and
      // returned, so the caller never holds bounds itself.
      if (frame == null) {
         frame = new PAN_Rectangle(this.bounds);
      } else {
         frame.setRectangle(this.bounds);
      }
      return frame;
   }
}
