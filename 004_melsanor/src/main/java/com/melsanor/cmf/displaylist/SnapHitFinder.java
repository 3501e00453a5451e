/*
 * Hit-tests a snap point against display-list records, either every record of the model or the
 * records of each link on the current page. searchRecords does the work: it culls whole pages by
 * their extent and filters records by layer visibility, geometry filter, state flags and snap
 * shape. It then maps the point into each record's coordinates, through the context transform and
 * any repeat offsets, and lets a HitCollector visit the record. State, shape, context state,
 * linked geometry and style are cached by index, so consecutive records sharing them need one
 * lookup.
 */
package com.melsanor.cmf.displaylist;

import com.melsanor.cmf.DisplayContext;
import com.melsanor.cmf.model.StateRecord;
import com.melsanor.cmf.model.StateStyle;
import com.melsanor.cmf.records.MetaRecord;
import com.melsanor.cmf.records.ReadContext;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_LINK;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_Shape;
import com.melsanor.core.PAN_Snap;
import com.melsanor.core.Pan2DHitInfo;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.util.MathUtil;

import java.io.IOException;
import java.util.ArrayList;

class SnapHitFinder {

   private ModelAccessor context;
   private static final Pan2DHitInfo[] EMPTY_HITS = new Pan2DHitInfo[0];

   SnapHitFinder(DocumentModel context) {
      this.context = new ModelAccessor(context);
   }

   private ModelAccessor getContext() {
      return context;
   }

   Pan2DHitInfo[] findLinkHits(
      PAN_Snap snap, DisplayContext ctx, boolean continueSearching)
      throws IOException, InterruptedException {
      PAN_LINK[] links = ctx.getLinks();
      ArrayList hits = null;
      // Skips null links, links on other pages and range-based links; each remaining link is
      // searched on its own, with no state flags masked, no layer check on bare hits and a single
      // hit.
      for (int i = 0; links != null && i < links.length; i++) {
         PAN_LINK link = links[i];
         if (link == null || link.getPage() != ctx.getPage() || link.isRangeBased()) {
            continue;
         }
         RecordCursor recs = getContext().getLinkRecords(i);
         if (recs != null) {
            Pan2DHitInfo[] linkHits = searchRecords(snap, ctx, recs, 0, false, true);
            if (linkHits != null && linkHits.length > 0) {
               if (hits == null) {
                  hits = new ArrayList();
               }
               // Only the first hit of a link is kept, with its handle replaced by the link index;
               // without continueSearching, the first link that has a hit ends the scan; no hits
               // give null.
               Pan2DHitInfo hit = linkHits[0];
               hit.setHandle(i);   // returned hit 'handle' = link index
               hits.add(hit);
               if (!continueSearching) {
                  break;
               }
            }
         }
      }
      if (hits != null) {
         return (Pan2DHitInfo[]) hits.toArray(EMPTY_HITS);
      }
      return null;
   }

   Pan2DHitInfo[] findHits(PAN_Snap snap, DisplayContext ctx)
      throws IOException, InterruptedException {
      // Searches every record, skipping states with flag bit 2 set; one hit is enough unless
      // snapping to entities.
      return searchRecords(
         snap, ctx, getContext().getAllRecords(), 
         2, true, !snap.isSnapToEntity());
   }
   
   private Pan2DHitInfo[] searchRecords(
      PAN_Snap snap, 
      DisplayContext ctx,
      RecordCursor recs,
      int stateFlags, 
      boolean includeCdHidden,
      boolean singleHit)
      throws IOException, InterruptedException {

      HitCollector hitCol = new HitCollector(getContext(), ctx);
      PAN_CtlPoint p = new PAN_CtlPoint(snap.getOrigin());
      final PAN_Rectangle search = new PAN_Rectangle();
      final PAN_Rectangle bb = new PAN_Rectangle();
      final Transform2D forward = new Transform2D();
      final Transform2D inverse = new Transform2D();

      ArrayList list = null;

      int lastState = -1;
      int lastShape = -1;
      int lastStyle = -1;
      int lastType = -1;
      int lastStyleRef = -1;

      StateRecord state = null;
      PAN_Shape shape = null;
      ContextState cs = null;
      StateStyle style = null;
      LinkedGeometry lg = null;

      int gFilter = snap.getGeometryFilter();
      
      boolean[] layers = ctx.getLayerVisibility();

      boolean found = false;
      int minPage = -1;

      // found is reset for each record, so with singleHit the loop ends right after the first
      // record that adds a hit.
      while (recs.hasNext() && (!singleHit || !found)) {
         found = false;
         getContext().checkInterrupt();
         double d = snap.getSnapRadius();

         RecordProxy rp = recs.next();
         int page = recs.getPage();
         // Culling runs for the first record and whenever the page number drops below the lowest
         // page seen. A search square of side 2d around the origin is tested against the page
         // extent, and a page wholly outside it is skipped; a null extent culls nothing.
         if (minPage < 0 || page < minPage) {
            p.setPoint(snap.getOrigin());
            search.setRectangle(
               p.x - d, p.y - d, 
               (d + d), (d + d));
            minPage = page;
            PAN_Rectangle pageExtent = getContext().getPageExtent(
               page, /* origin */-1);
            if (pageExtent != null) {
               if (pageExtent.contains(search)) {
                  /* assume everything is inside */
               } else if (search.intersects(pageExtent)) {
                  /* something may be inside, must check each item */
               } else {
                  recs.skipPage();
                  continue;
               }
            }
         }
         
         int flags = rp.getFlags();

         // Layer visibility is checked only when not snapping to entities and when the context has
         // no links.
         if (!(snap.isSnapToEntity()) 
            && ctx.getLinks() == null 
            && isFilteredOut(flags, layers)) {
            /* invisible layer */
            continue;
         }

         ReadContext rc = getContext().getReadContext(rp);
         if (isExcludedByFilter(rc.getType(), gFilter)) {
            continue;
         }

         if (rc.getStateIndex() != lastState) {
            state = getContext().getState(rc);
            lastState = rc.getStateIndex();
         }

         // States with any stateFlags bit set are skipped; with 0, as for links, no state is
         // skipped.
         if ((state.getFlags() & stateFlags) != 0) {
            continue;
         }

         // The snap shape is cached by shape index, so a new state with the same index keeps the
         // earlier shape.
         if (lastShape != state.getShapeIndex()) {
            shape = getContext().getSnapShape(state, (PAN_Rectangle) null);
            lastShape = state.getShapeIndex();
         }
            
         /* skip records whose snap shape does not contain the point */
         if (shape != null) {
            if (!shape.contains(snap.getOrigin())) {
               continue;
            }
         }

         boolean newStyle = false;
         if (lastStyle != rp.getRecordKind()) {
            lastStyle = rp.getRecordKind();
            cs = getContext().getContextState(lastStyle);
            newStyle = true;
         }

         hitCol.setState(state);
         Transform2D nested = null;
         double d2 = d;
         // The radius is scaled into record coordinates, so radius 4 with transform scale 2 gives
         // d2 = 2. Without a context state, the linked-geometry cache is cleared.
         if (cs != null) {
            if (cs.getLinkedGeometryIndex() != lastStyleRef) {
               lg = getContext().getLinkedGeometry(cs.getLinkedGeometryIndex());
               lastStyleRef = cs.getLinkedGeometryIndex();
            }
            nested = cs.getTransform();
            d2 /= nested.getScaleDouble();
         } else {
            lg = null;
            lastStyleRef = -1;
         }

         hitCol.setTransform(nested);
         MetaRecord rec = getContext().getRecord(rp, rc);
         // A linked geometry repeats the record; each repetition shifts the point by its offset
         // and gives the collector the context transform translated by the same offset.
         int repCount = lg == null ? 1 : lg.getRepeatCount();
         for (int i = 0; i < repCount; i++) {
            p.setPoint(snap.getOrigin());
            if (lg != null) {
               /* compute the de-transform of the point to map the rep. coordinates */
               PAN_CtlPoint offset = lg.getOffset(i);
               p.offset(offset);

               forward.setTransform(nested);
               forward.translate(offset);
               hitCol.setTransform(forward);
            }
            /* compute the rest of the de-transform */
            if (nested != null) {
               // The inverse is recomputed only when the context state changed, and is otherwise
               // reused from earlier records.
               if (newStyle) {
                  nested.inverse(inverse);
               }
               p = inverse.transform(p, p);
            }
            search.setRectangle(p.x - d2, p.y - d2, d2 + d2, d2 + d2);

            if (lastType != state.getStyleIndex()) {
               style = getContext().getStyle(state);
               lastType = state.getStyleIndex();
            }
            // Style is cached by style index; a non-hairline style expands the search area by half
            // its line width, for example 1.5 for width 3.
            if (style != null && !style.isHairline()) {
               /* take in account fat lines */
               double w = style.getLineWidth() * 0.5;
               search.expand(w);
            }
            /* get the bounds of the meta record, filled into 'bb' */
            final PAN_Rectangle bounds = rec.getBounds(bb);
            // Missing bounds count as a possible hit, so the collector still visits the record.
            if (bounds == null || bounds.contains(search) || search.intersects(bounds)) {
               hitCol.setStyle(style);
               hitCol.setHitTest(p, d2, snap.getHitMode(), gFilter, !(snap.isSnapToEntity()));
               rec.accept(hitCol);

               Pan2DHitInfo hit = hitCol.getHit();
               if (hit != null) {
                  // In a search that checks hidden layers, a hit without a hit point is dropped
                  // unless its record's layer exists and is visible; continue skips only this
                  // repetition.
                  if (hit.getHitPoint() == null && includeCdHidden) {
                     int layer = MathUtil.layerOf(flags);
                     if (!MathUtil.hasLayer(flags)
                        || layers == null || !layers[layer]) {
                        continue;
                     }
                  }
                  hit.setHandle(flags);
                  if (list == null) {
                     list = new ArrayList();
                  }
                  list.add(hit);
                  found = true;
               }
            }
         }
         // A completed collector ends the whole search after a hit, except for record types 256
         // and 32768, which let it continue.
         if (found && hitCol.isComplete()) {
            final int type = rc.getType();
            if (type != 256
               && type != 32768) {
               break;
            }
         }
      }
      if (list != null) {
         return (Pan2DHitInfo[]) list.toArray(EMPTY_HITS);
      }
      return null;
   }

   private boolean isFilteredOut(int flags, boolean[] layers) {
      // Records without a layer are always filtered out. A record with a layer is filtered out
      // only when the visibility array is non-empty and has that layer off, so a null or empty
      // array means every layer is visible.
      final boolean cd = MathUtil.hasLayer(flags);
      if (!cd) {
         return true;
      } else
         if (cd
            && layers != null && layers.length > 0
            && !layers[MathUtil.layerOf(flags)]) {
            /* invisible layer */
            return true;
         }
      return false;
   }

   /* true when the record type is not accepted by the geometry filter */
   private boolean isExcludedByFilter(int type, int gFilter) {
      // Each listed record type is kept only when its bit in gFilter is set; for example, type 8
      // needs bit 4. Types 32 and 262144 always pass, and unlisted types never do.
      switch (type) {
         case 1 :
         case 128 :
            return (gFilter & 2) == 0;
         case 2 :
         case 256 :
            return (gFilter & 8) == 0;
         case 4 :
            return (gFilter & 0x20) == 0;
         case 8 :
         case 16 :
            return (gFilter & 4) == 0;
         case 32 :
         case 262144 :
            return false;
         case 32768 :
            return (gFilter & 0x80) == 0;
         case 524288 :
            return (gFilter & 0x10) == 0;
         case 16777216 :
            return (gFilter & 1) == 0;
         default :
            return true;
      }
   }

}
