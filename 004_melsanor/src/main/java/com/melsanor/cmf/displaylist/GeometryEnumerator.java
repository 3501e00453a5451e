/*
 * Enumerates the drawable geometry of a run of display-list records, starting at a given index, by
 * visiting each record with a GeometryBuilder. It always holds one geometry ahead: the constructor
 * and each nextElement call advance to the next record that yields a geometry and park it in
 * pending. State, style and context-state lookups are cached by index across calls. The builder
 * alternates between two pools, so the geometry handed out and the one built next come from
 * different builders.
 */
package com.melsanor.cmf.displaylist;

import com.melsanor.cmf.DisplayContext;
import com.melsanor.cmf.model.StateRecord;
import com.melsanor.cmf.model.StateStyle;
import com.melsanor.cmf.records.MetaRecord;
import com.melsanor.cmf.records.ReadContext;
import com.melsanor.core.Pan2DGeometry;
import com.melsanor.core.Pan2DGeometryPool;

import java.io.IOException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

class GeometryEnumerator implements Enumeration {

   /* record types that can produce a geometry */
   private static final int LIMIT_FLAGS = 0x8019f;

   private ModelAccessor context;
   private DisplayContext displayContext;
   private GeometryBuilder firstPool, secondPool;
   private boolean useFirstPool = true; 
   private RecordCursor cursor = null;
   private Pan2DGeometry pending = null;

   private StateRecord state = new StateRecord();
   private StateRecord currentState = null;
   private int cachedStateIndex = -1;
   private boolean initialized = false;
   private ContextState contextState = null;
   private int lastIndex = -1;

   GeometryEnumerator(DocumentModel context, DisplayContext displayContext, int index) {
      this.context = new ModelAccessor(context);
      this.displayContext = displayContext;
      seek(index);
   }

   private ModelAccessor getModel() {
      return context;
   }

   private void seek(int index) {
      cursor = getModel().getRecordsAt(index);
      // Any failure while finding the first geometry surfaces as a NoSuchElementException carrying
      // the failure's text.
      try {
         advance();
      } catch (Exception e) {
         throw new NoSuchElementException(e.toString());
      }
   }

   private void advance()
      throws IOException, InterruptedException {

      GeometryBuilder gb = 
         useFirstPool ? getFirstPool() : getSecondPool();
      useFirstPool = !useFirstPool;
      ModelAccessor maccess = getModel();
      boolean mustComputeState = false;
      boolean mustComputePE = false;

      while (cursor.hasNext()) {
         RecordProxy rp = cursor.next();
         ReadContext rc = maccess.getReadContext(rp);
         // Only record types within LIMIT_FLAGS are visited; any other record is skipped before
         // any state lookup.
         if ((rc.getType() & LIMIT_FLAGS) > 0) {
            // A new state index loads the state once and marks the merged layer state for
            // recomputation.
            if (rc.getStateIndex() != cachedStateIndex) { // new State
               currentState = maccess.getState(rc);
               cachedStateIndex = rc.getStateIndex();
               mustComputeState = true;
            }

            // Records whose state has any bit of 0x30 set yield nothing.
            if ((currentState.getFlags()
               & 0x30) > 0) {
               continue;
            }

            // Drawable needs a nonzero entity index and entity info that reports itself drawable.
            boolean drawable =
               currentState.getEntityIndex() != 0
                  && maccess.getEntityInfo(currentState) != null
                  && maccess.getEntityInfo(currentState).isDrawable();

            MetaRecord meta = maccess.getRecord(rp,rc);
            StateStyle style = maccess.getStyle(currentState);

            // The context state is cached by record kind, so it is looked up again only when the
            // kind changes.
            if (lastIndex != rp.getRecordKind()) {
               lastIndex = rp.getRecordKind();
               contextState = getModel().getContextState(lastIndex);
               mustComputePE = true;
            }
            gb.prepare(
               drawable,
               style,
               contextState != null
                  ? contextState.getTransform()
                  : null);
            meta.accept(gb);

            Pan2DGeometry g = gb.getGeometry();
            // A record that builds no geometry is skipped and the loop moves on.
            if (g == null) {
               continue;
            }

            // The merged state is rebuilt only when the state or context state changed during this
            // call; otherwise the state from the previous geometry is reused.
            if (mustComputePE || mustComputeState) {
               state.copyFrom(currentState);
               if (contextState != null) {
                  state =
                     maccess.applyContext(state, contextState);
               }
            }

            g.setLayerIndex(state.getLayerIndex());

            pending = g;
            break;
         }
      }
   }

   public boolean hasMoreElements() {
      return pending != null;
   }

   public Object nextElement() {
      // Returns the parked geometry, then looks one geometry ahead; with nothing pending it
      // returns null.
      Pan2DGeometry current = pending;
      pending = null;
      try {
         advance();
      } catch (Exception e) {
         throw new NoSuchElementException(e.toString());
      }
      return current;
   }
   private GeometryBuilder getFirstPool() {
      if (firstPool == null) {
         firstPool = new GeometryBuilder(new Pan2DGeometryPool());
      }
      return firstPool;
   }
   private GeometryBuilder getSecondPool() {
      if (secondPool == null) {
         secondPool = new GeometryBuilder(new Pan2DGeometryPool());
      }
      return secondPool;
   }
}
