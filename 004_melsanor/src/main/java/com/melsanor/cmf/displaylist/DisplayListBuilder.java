/*
 * Walks the records of one page, layer by layer and record by record, and feeds each record to a
 * RecordRenderer. It also tracks whether that work is idle, running or finished. update is the
 * entry point: it fetches the page info, or asks the page requester for the page when it is not
 * loaded yet. buildLayers then runs until the page ends or the renderer holds a mark, so a later
 * update can resume there. The volatile state field is shared by invalidate and checkValid, so an
 * invalidation from another thread aborts a running build at its next record.
 */
package com.melsanor.cmf.displaylist;

import com.melsanor.cmf.DisplayContext;
import com.melsanor.cmf.PageRequester;
import com.melsanor.cmf.ProgressListener;
import com.melsanor.cmf.model.LayerInfo;
import com.melsanor.cmf.model.PageInfo;
import com.melsanor.cmf.records.MetaRecord;
import com.melsanor.cmf.records.ReadContext;
import com.melsanor.cmf.records.RecordRegistry;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.util.Messages;

import java.io.IOException;

/**
 * Builds the display list of the displayed page layer by layer,
 * reporting progress and resuming from a marked record.
 */

class DisplayListBuilder {

   /**
    * State moves from NONE to BUSY in update, and to DONE when a pass ends with no mark;
    * invalidate returns it to NONE.
    */
   private final static byte TYPE_NONE = (byte) 0;
   private final static byte TYPE_BUSY = (byte) 1;
   private final static byte TYPE_DONE = (byte) 2;
   private static final long TIMEOUT_MASK =
      (((((0xFFFFFFFFL)))));
   private static final int CHUNK = 32;

   private ModelAccessor model;
   private RecordRenderer renderPass = null;
   private volatile byte state = TYPE_NONE;
   /**
    * Page number whose progress is reported; buildLayers raises it by one after finishing a
    * complete, single-layer page at this depth.
    */
   private int depth = 0;
   /**
    * Time of the last progress report, used to keep reports at least 250 ms apart.
    */
   private long lastReportTime = 0;
   private PAN_CtlPolygon polygon = new PAN_CtlPolygon();
   private PAN_Rectangle bounds = new PAN_Rectangle();
   private PAN_Rectangle tmpBounds = new PAN_Rectangle();

   DisplayListBuilder(DocumentModel model) {
      this.model = new ModelAccessor(model);
   }

   private RecordRenderer getRenderPass(DisplayContext ctx) {
      // The renderer is created once and later reused with the new context's options; invalidate
      // drops it so the next update starts with a fresh one.
      if (renderPass == null) {
         renderPass = new RecordRenderer(ctx, getAccessor(), this);
      } else {
         renderPass.setOptions(ctx);
      }
      return renderPass;
   }

   /* package */
   final void invalidate() {
      Messages
         .debugMsg(
            "Invalidating the display list");
      state = TYPE_NONE;
      renderPass = null;
   }

   /* package */
   final void flushCache() {
      getAccessor().flushCache();
   }

   /* package */
   final boolean isBuilt() {
      return (state == TYPE_DONE);
   }

   /* package */
   final void checkValid() throws InterruptedException {
      // Runs before every record in buildLayer; the accessor is released before the exception, so
      // an invalidated build unwinds from the next record on.
      if (state == TYPE_NONE) {
         getAccessor().release();
         throw new InterruptedException(
            "Display list has been invalidated");
      }
   }

   boolean update(DisplayContext ctx)
      throws IOException, InterruptedException {
      Messages
         .debugMsg(
            "Updating the display list");
      long start = System.currentTimeMillis();
      int displayedPage = 0;
      {
         // Requested page numbers of zero or below fall back to page 0.
         displayedPage =
            (ctx.getRequestedPage() > 0) ? ctx.getRequestedPage() : 0;
      }
      PageInfo pInfo =
         getAccessor().getPageInfo(displayedPage);
      if (pInfo != null) {
         RecordRenderer mp = getRenderPass(ctx);
         mp.setOriginX(displayedPage);
         state = TYPE_BUSY;
         buildLayers(ctx, pInfo, mp);
         mp.setOptions(null);
         // No mark means every layer was built, so the list becomes DONE, pending updates are
         // cleared and progress is set to 1.0.
         if (!mp.hasMark()) {
            state = TYPE_DONE;
            if (ctx.hasPendingUpdates()) {
               ctx.setPendingUpdates(0);
            }
            Messages
               .debugMsg(
                  "Done updating in "
                     + (System.currentTimeMillis() - start)
                     + "ms.");
            ProgressListener progress =
               ctx.getProgress();
            progress.setProgress(1.0);
            return true;
         }
         // A mark means the pass stopped early; the renderer is asked to restore, false is
         // returned and state stays BUSY.
         mp.requestRestore();
      } else {
         // Page info is missing, so the page is requested, false is returned and state is left as
         // it was.
         PageRequester pageRequester =
            ctx.getPageRequester();
         if (pageRequester != null) {
            pageRequester
               .requestPages(new int[] { displayedPage });
         }
      }
      return false;
   }

   /**
    * Build drawing operations for the layers for a particular page.
    */
   /* package */
   void buildLayers(
      DisplayContext ctx,
      PageInfo pInfo,
      RecordRenderer pen)
      throws IOException, InterruptedException {

      int layerIndex = 0, recordIndex = 0;
      // restart from any marked record
      RecordProxy mark = pen.takePendingMark();
      // Resuming takes the layer from the mark's slot and the record from its record offset; only
      // this first layer starts mid-way, since recordIndex resets to 0 after it.
      if (mark != null) {
         layerIndex = mark.getSlot();
         recordIndex = mark.getRecordOffset();
      }

      int page = pInfo.getPageNumber();
      boolean isDone = pInfo.isComplete();
      int layerCount = pInfo.getLayerCount();

      // Only a finished, single-layer page that matches depth may advance depth, and only when a
      // missing layer shows the page has ended.
      boolean advance = page == depth && isDone && layerCount <= 1;

      while (!pen.hasMark()) {
         LayerInfo lInfo =
            pInfo.getLayer(layerIndex);
         pen.setOriginY(layerIndex);
         pen.setDepth(recordIndex);
         if (lInfo != null) {
            buildLayer(
               pInfo,
               lInfo,
               recordIndex,
               pen,
               ctx.getProgress());
         } else {
            // With no layer at this index, a complete page ends the build; an incomplete page
            // saves a mark in the renderer, and hasMark then decides whether the loop goes on.
            if (pInfo.isComplete()) {
               if (advance) {
                  depth++;
               }
               return;
            }
            pen.saveMark();
         }
         recordIndex = 0;
         layerIndex++;
      }
   }

   private void buildLayer(
      PageInfo pInfo,
      LayerInfo lInfo,
      int recordIndex,
      RecordRenderer m,
      ProgressListener progress)
      throws IOException, InterruptedException {

      int len = lInfo.getRecordCount();
      ReadContext rc = getAccessor().newReadContext();
      RecordRegistry reg = getAccessor().getRegistry();
      int page = pInfo.getPageNumber();
      boolean isDone = pInfo.isComplete();
      int layerCount = pInfo.getLayerCount();
      int layer = lInfo.getIndex();

      // Stops at the end of the layer, or as soon as visiting a record leaves a mark in the
      // renderer; the renderer's depth follows each record index.
      while (recordIndex < len && !m.hasMark()) {
         checkValid();
         m.setDepth(recordIndex);
         {
            reportProgress(
               page,
               isDone,
               layerCount,
               layer,
               len,
               recordIndex,
               progress);
         }
         // The previous read context is passed back in for each record.
         rc = lInfo.getReadContext(recordIndex, rc);
         MetaRecord mr = lInfo.getRecord(rc, reg);
         m.setRecord(rc);
         mr.accept(m);
         recordIndex++;
      }
   }

   private boolean reportProgress(
      int page,
      boolean isDone,
      int layerCount,
      int layer,
      int len,
      int recordIndex,
      ProgressListener progress) {
      long now = System.currentTimeMillis();
      // Reports are throttled to one per 250 ms and are made only for the page at depth.
      if (now - lastReportTime < 250) {
         return false;
      }
      if (page == depth) {
         double position;
         // An incomplete page reports -0.5. Otherwise the fraction is (layer*len + recordIndex +
         // 1)/(layerCount*len), with len the current layer's record count; for example, layer 1,
         // len 10, record 4 and two layers give 15/20 = 0.75.
         if (!isDone) {
            position = -0.5;
         } else {
            position =
               (layer * len + recordIndex + 1)
                  / (double) (layerCount * len);
         }
         progress.setProgress(position);
         lastReportTime = System.currentTimeMillis();
         return true;
      }
      return false;
   }

   private ModelAccessor getAccessor() {
      return model;
   }
}
