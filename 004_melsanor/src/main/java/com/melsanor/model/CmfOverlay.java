/*
 * Wraps a page's CMF content as an overlay. When built with enhanced support it holds a CMF
 * session and an enhanced CMF that load band-list data and answer hit tests, extents, text
 * searches and geometry queries; without them it defers to BaseOverlay and the overlay manager's
 * hit tester. Band-list data enters through handleData: synchronous calls are processed at once,
 * while asynchronous ones go to a request job with at most three pending, and processRequest later
 * processes each one and frees its slot. A copy made from another CmfOverlay shares that source's
 * session and enhanced CMF, forwards added overlays to it, and gets its own enhanced CMF on
 * updateRenderer. Queries build a fresh DisplayContext from page data, configuration, hints and
 * render options.
 */
package com.melsanor.model;

import com.melsanor.cmf.BandListCallback;
import com.melsanor.cmf.CmfEntity;
import com.melsanor.cmf.CmfFactory;
import com.melsanor.cmf.CmfSession;
import com.melsanor.cmf.DisplayContext;
import com.melsanor.cmf.EnhancedCmf;
import com.melsanor.cmf.ProgressListener;
import com.melsanor.common.Configuration;
import com.melsanor.core.BandData;
import com.melsanor.core.BandListData;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_CtlSearchInfo;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.PAN_LINK;
import com.melsanor.core.PAN_Overlay;
import com.melsanor.core.PAN_OverlayData;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_Snap;
import com.melsanor.core.PAN_VIEWPORT;
import com.melsanor.core.PAN_XREF;
import com.melsanor.core.PageInfo;
import com.melsanor.core.Pan2DHitInfo;
import com.melsanor.core.Path;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.Vec2DMinimumDistance;
import com.melsanor.core.VueRemoteException;
import com.melsanor.graphics.RangeUtil;
import com.melsanor.graphics.TransformUtil;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.job.RequestHandlerJob;
import com.melsanor.job.RequestListener;
import com.melsanor.util.CancelToken;
import com.melsanor.util.LongHashtable;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;
import com.melsanor.view.EntityRenderer;
import com.melsanor.view.RenderEntity;
import com.melsanor.vuebean.VueBean;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.RGBImageFilter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

public class CmfOverlay extends BaseOverlay implements RequestListener {
   /**
    * Session used to read bands and mark band lists loaded; null for non-enhanced overlays, and
    * cleared when a top-level overlay is detached.
    */
   private CmfSession cmfSession;
   /**
    * Enhanced CMF used for rendering and queries; a copy starts out holding its source's instance
    * until updateRenderer replaces it.
    */
   private EnhancedCmf enhancedCmf;
   /**
    * Source overlay of a copy, null for a top-level overlay; when set, it changes how overlays are
    * bound, created, detached and released.
    */
   private CmfOverlay parent = null;
   /**
    * Number of asynchronous requests queued but not yet finished; guarded by lock, raised in
    * handleData and lowered in processRequest.
    */
   private int pendingRequests = 0;
   /**
    * Monitor for pendingRequests only; band-list completion waits and notifies on this object's
    * own monitor instead.
    */
   private final Object lock = new Object();
   /**
    * Becomes true once band list 0 reports fully loaded; waitForBandListComplete waits for this.
    */
   private boolean bandListComplete = false;
   /**
    * Time in milliseconds of the last notifyUpdated call, -1 before the first; used to limit
    * updates to one per 250 ms except on completion.
    */
   private long lastUpdateTime = -1;
   
   /**
    * With enhanced set, the session is created from the document source and the init map, and the
    * enhanced CMF from that session; otherwise both stay null, so queries either fall back to the
    * viewer or throw IllegalStateException.
    */
   CmfOverlay(ViewContext context, OverlayContext ovlContext, Map init, 
      boolean enhanced)
   {
      super(context, ovlContext);
      
      if (enhanced) {
         cmfSession = CmfFactory.createSession(getViewContext().getDocumentSource(), init);
         enhancedCmf = CmfFactory.createEnhancedCmf(cmfSession);
      } else {
         cmfSession = null;
         enhancedCmf = null;
      }
   }
   /**
    * Copy constructor: shares the source's session and enhanced CMF and rebinds each of the
    * source's overlays to newContext, reusing the same cached overlay objects.
    */
   CmfOverlay(CmfOverlay source, OverlayContext newContext) {
      super(source.getViewContext(), newContext);
      cmfSession = source.cmfSession;
      enhancedCmf = source.enhancedCmf;
      
      PAN_Overlay[] ovls = source.getOverlays();
      if (ovls != null) {
         for (int i = 0; i < ovls.length; i++) {
            OverlayBinding oldBinding = 
               source.getBinding(ovls[i]);
            OverlayBinding newBinding = new OverlayBinding(newContext.getViewContext(),
               newContext, ovls[i], oldBinding.getCachedOverlay());
            
            // Calls super.addOverlay directly, and parent is only assigned after the loop, so
            // these bindings are not forwarded back to the source, which already has them.
            super.addOverlay(ovls[i], newBinding);
         }
      }
      parent = source;
   }


   private CmfSession getCmfSession() {
      return cmfSession;
   }

   public final EnhancedCmf getEnhancedCmf() {
      return enhancedCmf;
   }

   public final boolean hasEnhancedCmf() {
      return getEnhancedCmf() != null;
   }

   /**
    * The cast requires the overlay context to be a TiledContext; any other context raises
    * ClassCastException.
    */
   public final boolean isTiledRendering() {
      return ((TiledContext)getOverlayContext()).isTiledRendering();
   }

   public final boolean isBandListComplete() {
      return bandListComplete;
   }

   /**
    * Returns at once if band list 0 is already complete; otherwise waits once on this object's
    * monitor, which processBandListsWith signals with notifyAll when band list 0 is fully loaded.
    */
   public void waitForBandListComplete() throws InterruptedException {   
      synchronized (this) {
         if (bandListComplete) {
            return;
         }
         wait();
      }
   }
   
   @Override
   public void handleData(Object data, CancelToken ct, boolean async) {
      if (hasEnhancedCmf()) {
         if (!async) {
            BandListData[] bListData = (BandListData[])data;
            try {
               processBandLists(bListData);
            } catch (Throwable e) {
               Messages.error("Failed to process band list data", e);
            }
         } else {
            // blocking call to produce data
            RequestHandlerJob reqHandlerJob = getRequestJob();
            synchronized (lock) {
               // Throttles asynchronous producers: a caller blocks here until fewer than three
               // requests are pending, rechecking every 100 ms so a missed notify only delays it.
               // The counter is raised after the wait, when the caller takes its slot, so at most
               // three requests are pending.
               while (pendingRequests >= 3) {
                  try {
                     lock.wait(100);
                  } catch (InterruptedException e) {
                  }
               }
               pendingRequests++;
            }
            // The slot was already counted above, so the decrement in processRequest balances this
            // request once the job runs it.
            reqHandlerJob.addRequest(data);
         }     
         
      } else {
         super.handleData(data, ct, async);
      }
   }

   /**
    * Uses the same limit of three as handleData; the answer can be stale by the time a caller
    * submits, in which case handleData blocks until a slot frees.
    */
   public boolean hasCapacity() {
      synchronized (lock) {
         return (pendingRequests < 3);
      }
   }


   /**
    * process a set of band lists
    *
    * @param bListData the band lists to process
    */
   private void processBandLists(BandListData[] bListData) {
      // Each call gets a fresh callback that sends the requested band lists to the tiled context
      // without an overlay ID.
      processBandListsWith(bListData, newBandListCallback());
   }


   /**
    * For each band list not fully loaded, reads its bands through the session and then processes
    * its nested overlay data. A fully loaded list is only marked loaded; for band list 0 that also
    * sets the completion flag and wakes waiters. Listeners are then notified, at most once every
    * 250 ms unless loading is complete.
    */
   private void processBandListsWith(BandListData[] bListData, 
      BandListCallback bandListCallback)
   {
      CmfSession cmf = getCmfSession();
      // A null array skips the loop but still reaches the update notification below.
      for (int idx = 0; bListData != null && idx < bListData.length; idx++) {
         BandListData iter = bListData[idx];
         if (!iter.isFullyLoaded()) {
            // An end index of -1 means the count is unknown, so the loop stops only when
            // getBandData returns null; for example start 2 and end 4 reads bands 2, 3 and 4
            // unless one of them is null first.
            for (int bandIndex = iter.getStartBandIndex();
                 bandIndex <= iter.getEndBandIndex() ||
                 iter.getEndBandIndex() == -1; bandIndex++)
            {
               BandData iter2 = iter.getBandData(bandIndex);
               if (iter2 == null) {
                  break;
               }

               try {
                  int estBandCount = iter.getEndBandIndex() + 1;
                  // One past the last band when the end index is positive, e.g. end 4 gives 5; an
                  // end of 0 or -1 gives -1.
                  int lostBandIndex =  iter.getEndBandIndex() > 0 ?
                     iter.getEndBandIndex() + 1 : -1;
                  cmf.readBand(iter.getBandListIndex(),
                        bandIndex, lostBandIndex, iter2,
                        bandListCallback);
               } catch (IOException e) {
                  // A failed read is logged and the loop goes on with the next band.
                  Messages.error("Failed to read band data", e);
               }
            }
            processOverlayData(iter.getOverlays());
         } else {
            cmf.markBandListLoaded(iter.getBandListIndex());
            // Only band list 0 signals completion; other lists are just marked loaded in the
            // session.
            if (iter.getBandListIndex() == 0) {
               bandListComplete = true;
               synchronized (this) {
                  notifyAll();
               }
            }
         }
      }

      long currentTime = System.currentTimeMillis();
      // Notifies on the first call, on completion, or after more than 250 ms; e.g. last update at
      // 1000 and now 1200 skips notifying unless complete, while now 1300 notifies.
      if (lastUpdateTime < 0 || bandListComplete || 
          (currentTime - lastUpdateTime > 250))
      {
         lastUpdateTime = currentTime;
         notifyUpdated();
      }
   }


   /**
    * For each overlay data item, looks up the shared cached overlay by its share ID, creating and
    * registering one through OverlayFactory if absent, then feeds it the data that matches its
    * type and binds it to this overlay the first time it is seen.
    */
   private void processOverlayData(PAN_OverlayData[] ovlData) {
      if (ovlData != null) {
         for (int i = 0; i < ovlData.length; i++) {
            long shareId = 
               ovlData[i].getOverlay().getShareID();
            CachedOverlay ovl = getViewContext().getOverlayManager().getShared(shareId);
            if (ovl == null) {
               // A copy creates shared overlays against its parent, so the cached overlay is tied
               // to the top-level source rather than to the copy.
               ovl = OverlayFactory.create(ovlData[i], 
                                           parent != null ? parent : this);
               getViewContext().getOverlayManager().putShared(shareId, ovl);
            }

            if (ovl instanceof RasterOverlay) {
               // Raster and byte data are handed over synchronously with no cancel token.
               ovl.handleData(ovlData[i].getRasterData(),
                          null, false);
            } else if (ovl instanceof ByteOverlay) {
               ovl.handleData(ovlData[i].getByteData(), null, false);
            } else if (ovl instanceof CmfOverlay) {
               BandListData[] ovlBandData = (BandListData[])ovlData[i].getBandListData();
               try {
                  final String overlayId = ovlData[i].getOverlay().getOverlayID();
                  // Nested CMF overlays get a callback that requests further band lists through
                  // this overlay's tiled context tagged with the nested overlay's ID, unlike
                  // newBandListCallback, which sends indexes alone.
                  BandListCallback callback = new BandListCallback() {
                        public void requestBandLists(int[] blIndexes) {
                           ((TiledContext)CmfOverlay.this.getOverlayContext()).addBandListRequests(overlayId, blIndexes);
                        }
                     };
                  ((CmfOverlay)ovl).processBandListsWith(ovlBandData, callback);
               } catch (Throwable e) {
                  Messages.error("Failed to process band list data", e);
               }
            } else if (ovl instanceof BaseOverlay) {               
               ;
            }
            // Binds each overlay only once; a copy binds with its parent's context, and addOverlay
            // then forwards that binding to the parent and rebinds it to the copy.
            if (getBinding(ovlData[i].getOverlay()) == null) {
               // The local variable shadows the field but holds the same value.
               CmfOverlay parent = getParent();
               OverlayContext context = (OverlayContext)
                  (parent != null ? parent.getOverlayContext() : getOverlayContext());
               OverlayBinding binding = new OverlayBinding(context.getViewContext(),
                                                           context, 
                                                           ovlData[i].getOverlay(), ovl);
               addOverlay(ovlData[i].getOverlay(), binding);
            }
         }
      }
   }


   @Override
   public void addOverlay(PAN_Overlay overlay, 
                          OverlayBinding binding) 
   {
      if (parent != null) {
         parent.addOverlay(overlay, binding);
         // rebind the overlay to this overlay's own context
         OverlayContext childContext = (OverlayContext)getOverlayContext();
         binding = new OverlayBinding(childContext.getViewContext(), childContext, 
                                     overlay, binding.getCachedOverlay());
      }
      
      super.addOverlay(overlay, binding);
   }

   /**
    * Without an enhanced CMF the viewer's hit tester answers. Otherwise entity types enabled by
    * the snap's filters are put on a fresh context, the CMF hit-tests, and a non-empty result goes
    * through postProcessHits, which in this class returns null unless a subclass overrides it.
    */
   protected Pan2DHitInfo[] hitTest(PAN_Snap snap) {
      EnhancedCmf cmf = getEnhancedCmf();
      if (cmf == null) {
         return hitTestViewer(snap);
      }

      Pan2DHitInfo[] hits = null;
      try {
         // getEntityTypeNames returns null here unless overridden, which makes matchEntityTypes
         // return null too.
         String[] entityTypeNames = getEntityTypeNames();
         boolean[] entityTypeEnabled = 
            matchEntityTypes(entityTypeNames, 
                             snap.getEntityTypeFilters());
         DisplayContext context = newRenderContext();
         context.setEntityTypesEnabled(entityTypeEnabled);
         hits = cmf.hitTest(snap, context);
         if (hits != null && hits.length > 0) {
            hits = filterHits(snap, entityTypeNames, hits);
         }
      } catch (IOException e) {
         // The hit test throws before hits is assigned, so both caught cases return null.
         Messages.error("Failed hit test", e);
      } catch (InterruptedException e) {
         Messages.debugMsg("Hit test interrupted", e);
      }
      return hits;
   }


   /**
    * Returns an array parallel to typeNames, true where that name appears in enabledTypes; e.g.
    * names {"A","B","C"} with enabled {"C","A"} give {true,false,true}. Enabled names not in
    * typeNames are ignored, and null for either input gives null.
    */
   private boolean[] matchEntityTypes(String[] typeNames, 
                                      String[] enabledTypes) 
   {
      boolean[] enabledOffsets = null;
      if (typeNames != null && enabledTypes != null) {
         enabledOffsets = new boolean[typeNames.length];
         for (int i = 0; i < enabledTypes.length; i++) {
            for (int j = 0; j < typeNames.length; j++) {
               if (enabledTypes[i].equals(typeNames[j])) {
                  enabledOffsets[j] = true;
                  break;
               }
            }
         }
      }
      return enabledOffsets;
   }


   /**
    * Delegates to the postProcessHits hook; the snap is not passed on.
    */
   private Pan2DHitInfo[] filterHits(PAN_Snap snap, String[] typeNames, 
                                     Pan2DHitInfo[] hits) 
   {
      return postProcessHits(typeNames, hits);
   }

   protected Pan2DHitInfo[] postProcessHits(String[] typeNames, 
                                            Pan2DHitInfo[] hits) {
      // Do nothing for base class implementation
      return null;
   }

   /**
    * Returns null without an enhanced CMF or on any exception; otherwise asks the CMF for the
    * link's bounds using a fresh context carrying the page's links.
    */
   public PAN_Rectangle getHyperlinkBounds(int iHandle, 
                                           PAN_Rectangle maxExtents) 
   {
      EnhancedCmf cmf = getEnhancedCmf();
      if (cmf == null) {
         return null;
      }

      DisplayContext context = newRenderContext();
      try {
         context.setLinks(getViewContext().getPageData().getLinks());
         return cmf.getHyperlinkBounds(context, iHandle, maxExtents);
      } catch (Exception e) {
         Messages.debugMsg("Failed to get hyperlink bounds", e);
         return null;
      }
   }


   /**
    * Without an enhanced CMF, only selRect is used, through the viewer's link hit tester.
    * Otherwise selRect is rebuilt in place from two corner points, a snap centred on it is
    * hit-tested against the given links, and the hit handles are returned in hit order; no hits or
    * an error give null.
    */
   public int[] getHyperlinkHits(PAN_LINK[] links, 
                                 PAN_Rectangle selRect, boolean singlePix) 
   {
      EnhancedCmf cmf = getEnhancedCmf();
      if (cmf == null) {
         return getLinkHits(selRect);
      }

      // The caller's rectangle is rewritten here from its location plus width and height, so the
      // caller sees the rebuilt value.
      PAN_CtlPoint pt1 = new PAN_CtlPoint(selRect.getLocation());
      PAN_CtlPoint pt2 = new PAN_CtlPoint(pt1.x + selRect.getWidth(),
                                          pt1.y + selRect.getHeight());
      selRect.setRectangle(pt1.x, pt1.y, pt2.x - pt1.x,
                           pt2.y - pt1.y);

      // The snap is centred on the rectangle and sized by its width; the height is not passed.
      PAN_Snap snap = 
         new PAN_Snap(
            new PAN_CtlPoint(selRect.getCenterX(),
                             selRect.getCenterY()),
                             selRect.getWidth(), 0, 0, 0, 255, null, false);

      DisplayContext context = newRenderContext();
      try {
         context.setLinks(links);
         Pan2DHitInfo[] hits = 
            cmf.hitTestLinks(snap, context, singlePix);
         if (hits != null && hits.length > 0) {
            int[] handles = new int[hits.length];
            for (int idx = 0; idx < hits.length; idx++) {
               handles[idx] = hits[idx].getHandle();
            }
            return handles;
         }
      } catch (Exception e) {
         Messages.debugMsg("Failed to get hyperlink hits", e);
      }
      return null;
   }

   protected final CmfOverlay getParent() {
      return parent;
   }


   @Override
   public void updateRenderer() {
      if (parent != null && hasEnhancedCmf()) {
         // still sharing the parent's enhanced CMF: create an own one
         if (enhancedCmf == ((CmfOverlay)parent).enhancedCmf)
         {
            // The new instance comes from the shared session, so release can later dispose it
            // without touching the parent's instance.
            enhancedCmf = 
               CmfFactory.createEnhancedCmf(cmfSession);
            enhancedCmf.setRenderContext(newRenderContext());
         } else {
            enhancedCmf.setRenderContext(newRenderContext());
         }
      } else {
         EnhancedCmf cmf = getEnhancedCmf();
         if (cmf != null) {
            cmf.setRenderContext(newRenderContext());
         } else {
            super.updateRenderer();
         }
      }
   }


   /**
    * Builds a copy of source in which pixels whose colour exactly matches srcRGB1 or srcRGB2
    * become destRGB1 or destRGB2, keeping their alpha, and blocks until the new image is produced.
    * The first pair is tested first, so it wins if both sources are equal.
    */
   private Image recolorImage(Image source, 
                              final int srcRGB1, final int destRGB1,
                              final int srcRGB2, final int destRGB2) 
   {
      RGBImageFilter colorFilter = 
         new RGBImageFilter() {
            @Override
            public final int filterRGB(int x, int y, int rgb) {
            int alpha = rgb & 0xFF000000;
            // Alpha is masked off before comparing, so the source colours match only when given
            // without alpha bits; e.g. 0x80FF0000 with srcRGB1 0xFF0000 and destRGB1 0x00FF00
            // becomes 0x8000FF00.
            int pixRGB = rgb & 0x00FFFFFF;
            if (pixRGB == srcRGB1) {
               return destRGB1 | alpha;
            } 
            if (pixRGB == srcRGB2) {
               return destRGB2 | alpha;
            }
            return rgb;
         }
         };
      FilteredImageSource imageSource = 
         new FilteredImageSource(source.getSource(), 
                                 colorFilter);
      Image recolored = 
         Toolkit.getDefaultToolkit().createImage(imageSource);
      // MediaTracker needs a Component, so an empty anonymous one is used just to wait for the
      // image.
      Component component = 
         new Component() {};
      MediaTracker tracker = new MediaTracker(component);
      tracker.addImage(recolored, 0);
      try {
         tracker.waitForID(0);
         if (tracker.isErrorAny()) {
            Messages.msg("Error regenerating image");
         }
      } catch (Exception e) {
         Messages.debugMsg("Error in tracker", e);
      }
      return recolored;
   }

   /**
    * Compares each channel difference rgb1 minus rgb2 against 65; e.g. red 150 against 100 differs
    * by 50 and passes, while 170 against 100 differs by 70 and fails.
    */
   private boolean isSimilarColor(int rgb1, int rgb2) {
      int threshold = 65;
      Color color1 = new Color(rgb1);
      Color color2 = new Color(rgb2);
      
      int redDiff = color1.getRed() - color2.getRed();
      int greenDiff = color1.getGreen() - color2.getGreen();
      int blueDiff = color1.getBlue() - color2.getBlue();
      
      return (redDiff <  threshold && 
              greenDiff <  threshold &&
              blueDiff <  threshold) ;
   } 

   /**
    * Returns white when all three channels are below 128, black otherwise; e.g. 0x404040 gives
    * 0xFFFFFF, while 0x804040 gives 0 because red is 128.
    */
   private int darkToWhite(int rgb) {
      Color color = new Color(rgb);
         
      if (color.getRed() < 128 && color.getGreen() < 128 && 
          color.getBlue() < 128) 
      {
         return 0xFFFFFF;
      }
      return 0;
   }

   @Override
   public void detach() {
      OverlayManager om = getViewContext().getOverlayManager();
      if (om != null) {
         om.remove(this);
      }
      if (parent == null) {
         if (getCmfSession() != null) {
            cmfSession = null;
         } else {
            super.detach();
         }
      }
   }

   /**
    * The returned callback sends requested indexes to the tiled context, so the overlay context
    * must be a TiledContext when it is called.
    */
   public BandListCallback newBandListCallback() {
      return new BandListCallback() {
            public void requestBandLists(int[] ovlHandles) {
               ((TiledContext)CmfOverlay.this.getOverlayContext()).addBandListRequests(ovlHandles);
            }
         };
   }

   /**
    * The returned listener sets the bean state by exact comparison with 1.0 and reports the
    * percentage truncated to an integer, e.g. 0.456 becomes 45.
    */
   public ProgressListener newStateCallback() {
      return new ProgressListener() {
            public void progressChanged(double pctComplete) {
               if (pctComplete == 1.0) {
                  CmfOverlay.this.getViewContext().getOverlayManager().getVueBean().setState(
                     "CLIENT_IDLE", "STATE_GENERATING");
               } else {
                  CmfOverlay.this.getViewContext().getOverlayManager().getVueBean().setState(
                     "STATE_GENERATING", "CLIENT_IDLE");
               }
               CmfOverlay.this.getViewContext().getOverlayManager().getVueBean().notifyVueEvent(
                  1, 
                  9, 
                  new Integer((int)(100 * pctComplete)));
            }
         };
   }

   /**
    * Whatever this returns is put on every context built by buildRenderContext.
    */
   public boolean[] getEntityFilters() {
      // subclass must override to get type filter refinement
      return null;
   }
   public String[] getEntityTypeNames() {
      // subclass must override to get type filter refinement
      return null;
   }

   /**
    * Hook returning null here; getMinDistance and getPhysicalLayerId put its result on the context
    * they use.
    */
   protected LongHashtable getPenCache() {
      return null;
   }

   /**
    * Builds a context without render options, so the printing, colour and image settings are left
    * unset; it is null when the page is not loaded.
    */
   public final DisplayContext newRenderContext() {
      return createRenderContext((RenderOptions)null);
   }

   private PageInfo getPageInfo() {
      return getViewContext().getPageInfo();
   }
   private PAN_VIEWPORT[] getViewports() throws VueRemoteException {
      return getViewContext().getPageData().getViewports();
   }
   private PAN_VIEWPORT[] getViewportList() 
      throws VueRemoteException 
   {
      return getViewContext().getPageData().getViewportList();
   }
   private PAN_XREF[] getXRefs() throws VueRemoteException {
      return getViewContext().getPageData().getXRefs();
   }

   /**
    * An IllegalStateException raised while building becomes a null result when the page is not
    * loaded; with the page loaded it is rethrown.
    */
   public final DisplayContext createRenderContext(RenderOptions options) {
      DisplayContext context = null;
      try {
         context = buildRenderContext(options);
      } catch (IllegalStateException e) {
         if (!getViewContext().isPageLoaded()) {
            return null;
         }
         throw e;
      }
      return context;
   }

   /**
    * Assembles a context from the bean's profile, the page's layers, viewports, external
    * references and blocks, the page hint bits, the file options and, when given, the render
    * options. A VueRemoteException from the page data becomes an IllegalStateException, which
    * createRenderContext handles.
    */
   private final DisplayContext buildRenderContext(RenderOptions options) {
      DisplayContext context = new DisplayContext();
      ViewContext viewContext = getViewContext();
      PageInfo info = getPageInfo();
      VueBean bean = viewContext.getOverlayManager().getVueBean();

      Configuration config = new Configuration();
      config.setProfile(bean.getProfile());

      String inputRoot = viewContext.getInputRoot();
      context.setInputRoot(inputRoot);
      context.setConfiguration(config);
      context.setLayers(viewContext.getPageData().getLayers());

      try {
         if (config.isXRefsEnabled()) {
            context.setXRefs(getXRefs());
         }
         context.setViewports(getViewports());
         context.setViewportList(getViewportList()); 
         // Either of the masked hint bits makes the page live; a live page also has generation
         // suspended and always gets its blocks, as does any page not loading by blocks.
         boolean brdLive = (info.getHints() & 0x1180000) != 0;
         context.setLive(brdLive);
         context.setGenerationSuspended(brdLive);

         if (brdLive || !info.isBlockLoading()) {
            context.setBlocks(viewContext.getPageData().getBlocks());
         }

      } catch (VueRemoteException e) {
         throw new IllegalStateException("Invalid page state");
      }
      // Each remaining context flag is taken from one hint bit.
      context.setTessellating((info.getHints() & 0x200) != 0);
      context.setAutoCustomColoring((info.getHints() & 0x100000) != 0);
      context.setGeneratePads((info.getHints() & 0x80) != 0);
      context.setNetlistFile((info.getHints() & 0x100) != 0);

      context.setPalette(info.getPalette());
      context.setEntityFilters(getEntityFilters());
      context.setDocument(viewContext.getDocument());
      context.setBandListCallback(newBandListCallback());
      context.setProgressListener(newStateCallback());
      boolean smartPadViewsEnabled = 
         getViewContext().getOverlayManager().isSmartPadViewsEnabled();
      context.setSmartPadViews(smartPadViewsEnabled);
      context.setAutoCadColorSwapping(info.getFileOptions().
                   isAutoCadColorSwapping());
      context.setPlatedHoleVisibility(info.getFileOptions().
                  getPlatedHoleVisibility());
      context.setNonPlatedHoleVisibility(info.getFileOptions().
                  getNonPlatedHoleVisibility());
      context.setPadFilling(info.getFileOptions().
                  getPadFilling());
      context.setLineCapsJoins(info.getFileOptions().
                  getLineCapsJoins());
      context.setPolarityRegion(info.getFileOptions().
                   getPolarityRegion());
      
      PAN_CtlRange maxExtents = info.getPageSize(null);
      // The page extents are copied into a new rectangle, so later changes to it do not touch the
      // range returned by getPageSize.
      context.setPageExtents(new PAN_Rectangle(maxExtents));
      if (options != null) {
         context.setPrinting(options.isPrinting());
      }

      if (options != null) {
         PAN_CtlRange source = options.getSource();
         // Full page when the source range contains both the minimum and maximum corners of the
         // page extents.
         context.setFullPage(source.contains(maxExtents.min) &&
                      source.contains(maxExtents.max));

         context.setBackgroundColor(options.getBackgroundColor());
         
         if (options.isModeEnabled(256)) {
            context.setForeground(new Color(Util.winToJRGB(options.getForeground())));         
         }
         
         context.setInverting(options.isModeEnabled(8388608));
         context.setPen(options.getPen());
         context.setDGNPens(options.getDGNPens());
         context.setDisplayListIndex(options.getDisplayListIndex());

         context.setComponent(options.getComponent());
         context.setImageLock(options.getImageLock());
         context.setImage(options.getImage());
         context.setAntiAliasing(options.isAntiAliasing());
         context.setTextAntiAliasing(options.isTextAntiAliasing());
         context.setTransparent(options.isTransparent());
         context.setPrintPreview(options.isPrintPreview());
      }

      return context;
   }


   /**
    * Throws IllegalStateException without an enhanced CMF; any failure in the CMF call is logged
    * and null returned.
    */
   protected PAN_CtlRange[] getEntityExtents(int[] iHandles) {
      EnhancedCmf cmf = getEnhancedCmf();
      if (cmf == null) {
         throw new IllegalStateException("No enhanced CMF support");
      }
      PAN_CtlRange[] ranges = null;
      try {
         ranges = cmf.getEntityExtents(iHandles, newRenderContext());
      } catch (Exception e) {
         Messages.error("failed to compute entity extents", e);
      }
      return ranges;
   }


   /**
    * Returns -1 when the CMF call fails; throws without an enhanced CMF.
    */
   protected double computeMinAcuteAngle(int[] iHandles) {
      EnhancedCmf cmf = getEnhancedCmf();
      if (cmf == null) {
         throw new IllegalStateException("No enhanced CMF support");
      }
      double angle = -1;
      try {
         angle = cmf.getMinAcuteAngle(iHandles, newRenderContext());
      } catch (Exception e) {
         Messages.debugMsg("Failed to get min acute angle of net", e);
      }
      return angle;      
   }
   
   
   /**
    * Returns null when the CMF call fails; throws without an enhanced CMF.
    */
   public String[] getPageText() {
       EnhancedCmf cmf = getEnhancedCmf();
       if (cmf == null) {
          throw new IllegalStateException("No enhanced CMF support");
       }
       String[] text = null;
       try {
          text = cmf.getAllText(newRenderContext());
       } catch (Exception e) {
          Messages.debugMsg("Failed to get all text from current page of base file.", e);  
       }
       return text;
    }
   
   /**
    * The CMF updates searchInfo in place, and the same object is returned; null on failure.
    */
   public PAN_CtlSearchInfo findNextText(PAN_CtlSearchInfo searchInfo) {
      EnhancedCmf cmf = getEnhancedCmf();
      if (cmf == null) {
         throw new IllegalStateException("No enhanced CMF support");
      }
      try {
         cmf.findNextText(newRenderContext(), searchInfo);
         return searchInfo;
      } catch (Exception e) {
         Messages.debugMsg("Failed to find next text string in base file.", e);  
      }
      return null;
  }
   
   /**
    * Matches are added by the CMF to the caller's list; failures are only logged.
    */
   public void findAllText(PAN_CtlSearchInfo searchInfo, List matches) {
      EnhancedCmf cmf = getEnhancedCmf();
      if (cmf == null) {
         throw new IllegalStateException("No enhanced CMF support");
      }
      try {
         cmf.findAllText(newRenderContext(), searchInfo, matches);
      } catch (Exception e) {
         Messages.debugMsg("Failed to find next text string in base file.", e);  
      }
   }
   
   /**
    * Unions the CMF's extents with those of overlays drawn above or below, then, if the context
    * has a mask and a layer with non-zero state and false polarity exists, with the mask's bounds.
    * Failures are logged and whatever was computed so far is returned.
    */
   protected PAN_CtlRange getMaxExtents() {
      EnhancedCmf cmf = getEnhancedCmf();
      if (cmf == null) {
         throw new IllegalStateException("No enhanced CMF support");
      }
      PAN_CtlRange maxExtents = null;
      try {
         DisplayContext context = newRenderContext();
         maxExtents = cmf.getMaxExtents(context);
         PAN_CtlRange union = getOverlayExtents();
         if (union != null) {
            if (maxExtents == null) {
               maxExtents = union;
            } else {
               maxExtents = maxExtents.union(union);
            }
         }

         Path mask = context.getMask();
         if (mask != null) {
            PAN_LAYER[] layers = context.getLayers(0);
            boolean maskGlass = false;
            // The loop ends at the first matching layer, so the mask bounds are added at most
            // once.
            for (int idx = 0; idx < layers.length && !maskGlass; idx++) {
               if (layers[idx].getState() != 0 && !layers[idx].getPolarity()) {
                  maskGlass = true;
                  maxExtents = maxExtents.union(mask.getBounds(null));
               }
            }
         }
      } catch (Exception e) {
         Messages.error("Failed to compute max extents", e);
      }
      return maxExtents;
   }


   /**
    * For overlays with z-order -1 or 1, maps the unit square through each overlay's transform and
    * unions the results; null when there are no such overlays.
    */
   private PAN_CtlRange getOverlayExtents() {
      PAN_Overlay[] ovls = getOverlays();
      PAN_CtlRange union = null;
      for (int idx = 0; ovls != null && idx < ovls.length; idx++) {
         int ovlZOrder = ovls[idx].getZOrder();
         if (ovlZOrder == -1 || ovlZOrder == 1) {
            PAN_CtlRange ovlExtents = 
               RangeUtil.transform(new Transform2D(ovls[idx].getTransform()), 
                                         new PAN_CtlRange(0, 0, 1, 1), new PAN_CtlRange());
            if (union == null) {
               union = ovlExtents;
            } else {
               union = union.union(ovlExtents);
            }
         }
      }
      return union;
   }


   /**
    * A null context is replaced by a fresh one; failures are logged and null returned.
    */
   protected Enumeration getEntityEnumeration(int outputFormat, 
                                              DisplayContext context) 
   {
      EnhancedCmf cmf = getEnhancedCmf();
      if (cmf == null) {
         throw new IllegalStateException("No enhanced CMF support");
      }
      Enumeration entityEnum = null;
      try {
         if (context == null) {
            context = newRenderContext();
         }
         entityEnum = cmf.getEntityEnumeration(context, outputFormat);
      } catch (Exception e) {
         Messages.debugMsg("Failed to get min acute angle of net", e);
      }
      return entityEnum;      
   }
   
   
   /**
    * A supplied context is modified: the pen cache is set on it when the entity uses pens.
    * Failures are logged and null returned.
    */
   protected Vec2DMinimumDistance getMinDistance(CmfEntity entity, 
                                                 DisplayContext context,                                                   
                                                 int maxEntityDistance, int roughTolerance) 
   {
      EnhancedCmf cmf = getEnhancedCmf();
      if (cmf == null) {
         throw new IllegalStateException("No enhanced CMF support");
      }
      Vec2DMinimumDistance minDistance = null;
      try {
         if (context == null) {
            context = newRenderContext();
         }
         if (entity.usesPens()) {
            context.setPenCache(getPenCache());
         }
         minDistance = cmf.getMinDistance(context, entity, 
                             maxEntityDistance, roughTolerance);
      } catch (Exception e) {
         Messages.debugMsg("Failed to get min distance", e);
      }
      return minDistance;      
   }

   /**
    * Returns -4 when the lookup fails; a supplied context always gets the pen cache set on it.
    */
   protected int getPhysicalLayerId(int layerId, DisplayContext context) {
      EnhancedCmf cmf = getEnhancedCmf();
      if (cmf == null) {
         throw new IllegalStateException("No enhanced CMF support");
      }
      int physicalId = -4;
      try {
         if (context == null) {
            context = newRenderContext();
         }
         context.setPenCache(getPenCache());
         physicalId = cmf.getPhysicalLayerId(layerId, context);
      } catch (Exception e) {
         Messages.debugMsg("Failed to get physical layer id", e);
      }
      return physicalId;
   }
   

   @Override
   public RenderEntity newRenderEntity() {
      return new EntityRenderer();
   }  


   /**
    * Returns null when there is no overlay manager.
    */
   protected RequestHandlerJob getRequestJob() {
      OverlayManager manager = getViewContext().getOverlayManager();
      if (manager != null) {
         return manager.getRequestJob(this);
      }
      return null;
   }


   /**
    * Runs queued asynchronous band lists. The finally block frees the slot even when processing
    * throws, and notify wakes one producer blocked in handleData.
    */
   public void processRequest(Object request) {
      try {
         processBandLists((BandListData[])request);
      } finally {
         // request is finished
         synchronized (lock) {
            pendingRequests--;
            lock.notify();
         }
      }
   }
   /**
    * Sets the snap's view scale and returns the manager hit tester's single result wrapped in a
    * one-element array; any exception gives null.
    */
   protected Pan2DHitInfo[] hitTestViewer(PAN_Snap snap) {
      try {
         snap.setViewScaleFactor(getViewScale());
         Pan2DHitInfo hitInfo =
            getViewContext().getOverlayManager().getHitTester().hitTest(snap);
         return new Pan2DHitInfo[] { hitInfo };
      } catch (Exception e) {
         Messages.debugMsg("Failed to get hits", e);
      }
      return null;
   }
   
   /**
    * Converts the rectangle to a range for the manager's hit tester; any exception gives null.
    */
   protected int[] getLinkHits(PAN_Rectangle rect) {
      try {
         PAN_CtlRange sr = new PAN_CtlRange(rect);
         return 
            getViewContext().getOverlayManager().getHitTester().getLinkHits(sr);
      } catch (Exception e) {
         Messages.debugMsg("Failed to get link hits", e);
      }
      return null;
   }
   
   /**
    * Fits the page size into the bean's client rectangle and returns the length of the (M11, M12)
    * pair, so a rotation does not change it; e.g. 0.6 and 0.8 give 1.0. Returns 0 when there is no
    * client rectangle.
    */
   private double getViewScale() {
      VueBean bean = getViewContext().getOverlayManager().getVueBean();
      Rectangle clientRect = bean.getClientRect();
      if (clientRect != null) {
         PAN_CtlRange viewWin = new PAN_CtlRange(clientRect);
         Transform2D t = new Transform2D();
         t = TransformUtil.fit(t, 
                                                         viewWin, 
                                                         bean.getFileInfo().getPageSize());
         double scale1 = t.getM11();
         double scale2 = t.getM12();
         return Math.sqrt(scale1 * scale1 + scale2 * scale2);
      }
      return 0;
   }
   @Override
   public void release() {
      super.release();
      EnhancedCmf localEnhancedCmf = 
         enhancedCmf;
      // Disposes the enhanced CMF, on copies too, except when a copy that has not yet called
      // updateRenderer still holds the parent's instance.
      if (localEnhancedCmf != null
          && (parent == null || localEnhancedCmf != parent.enhancedCmf)) {
         localEnhancedCmf.dispose();
      }
   }
}
