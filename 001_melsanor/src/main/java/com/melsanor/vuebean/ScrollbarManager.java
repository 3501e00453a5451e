/*
 * Keeps a pair of scrollbars in step with a VueBean's view and turns user scrolling into pans.
 * updateScrollbars sizes the ranges from the page extents (pages stacked when the bean has a
 * layout hint, widened by visible markup) and the client bounds, then shows or hides the bars by
 * the bean's policy; adjustmentValueChanged maps a moved bar to a shifted client rectangle and
 * pans the bean by the difference. An adjusting flag keeps programmatic updates from being read
 * back as user scrolls, and the drag fields damp thumb moves during a drag. The bean's mouse and
 * motion listeners are swapped under a separate lock.
 */
package com.melsanor.vuebean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.util.Messages;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.lang.reflect.Constructor;

class ScrollbarManager implements java.awt.event.AdjustmentListener, java.awt.event.MouseListener
{
   /**
    * Unit increment for both bars, in the client units of their ranges.
    */
   private static final int SCROLL_STEP = 10;
   /**
    * Added once above the first page and once below the last in computeScrollExtents.
    */
   static final int PAGE_GAP = 5;

   /**
    * viewLock guards only the adjusting flag; propertyLock, returned by getLock, guards
    * forwardingEnabled and the two installed listener fields.
    */
   private final Object viewLock = new Object();
   private final Object propertyLock = new Object();

   private final VueBean bean;
   private final VueMouseHandler scrollListener;

   private java.awt.event.MouseListener mouseListener = null;
   private java.awt.event.MouseMotionListener mouseMotionListener = null;
   private java.awt.Cursor savedCursor = null;

   private boolean forwardingEnabled = true;
   /**
    * True while updateScrollbars rewrites scrollbar values, so the adjustment events those writes
    * fire are ignored instead of panning.
    */
   private boolean adjusting = false;

   /**
    * dragging is true between a press and a release on either bar. lastOffset and lastValue are
    * thumb positions relative to the bar minimum; while they differ, adjustmentValueChanged
    * suppresses moves that stay between them.
    */
   private boolean dragging = false;
   private int lastOffset = 0;
   private int lastValue = 0;

   public ScrollbarManager(VueBean bean)
   {
      // A null bean fails here, since every later step dereferences it.
      if(bean == null)
      {
         throw new IllegalArgumentException("Owner must be non NULL");
      }

      this.bean = bean;

      // The handler is built before the swaps so they can install it on the bean as the default
      // listeners.
      scrollListener = new VueMouseHandler(this);
      swapMouseListener(getMouseListener());
      swapMouseMotionListener(getMouseMotionListener());

      try
      {
         Class clazz;

         // ENV_HINT 1 selects Swing's JScrollBar and any other value the AWT Scrollbar; both are
         // loaded by reflection through their int-orientation constructor, so one path builds
         // either.
         if(VueBean.ENV_HINT == 1)
         {
            clazz = Class.forName("javax.swing.JScrollBar");
         }
         else
         {
            clazz = Class.forName("java.awt.Scrollbar");
         }

         Constructor cons = clazz.getConstructor(new Class[] { Integer.TYPE });

         Object obj = cons.newInstance(new Object[] { new Integer(java.awt.Adjustable.HORIZONTAL) });

         // An object that is not both a Component and an Adjustable is dropped, and the bean gets
         // no bar on that axis; the casts elsewhere rely on this check.
         if((obj instanceof java.awt.Component) && (obj instanceof java.awt.Adjustable))
         {
            ((java.awt.Component)obj).setVisible(false);
            // Bars start hidden and updateScrollbars decides visibility. Adjustment events drive
            // panning, and presses and releases on the bar drive the drag state.
            getBean().setHorizontalScrollbar((java.awt.Component)obj);
            ((java.awt.Adjustable)obj).addAdjustmentListener(this);
            ((java.awt.Component)obj).addMouseListener(this);
         }

         obj = cons.newInstance(new Object[] { new Integer(java.awt.Adjustable.VERTICAL)});

         if((obj instanceof java.awt.Component) && (obj instanceof java.awt.Adjustable))
         {
            ((java.awt.Component)obj).setVisible(false);
            getBean().setVerticalScrollbar((java.awt.Component)obj);
            ((java.awt.Adjustable)obj).addAdjustmentListener(this);
            ((java.awt.Component)obj).addMouseListener(this);
         }
      }
      catch(Exception e)
      {
         // A failure leaves one or both bars unset, which updateScrollbars allows for by checking
         // for null.
         Messages.error("Unable to create the scrollbars.", e);
      }
   }

   VueBean getBean() { return bean; }

   /**
    * Unregisters the handler from the bean's view events and stops it.
    */
   public void dispose()
   {
      getBean().getVueEventBroadcaster().removeViewListener(scrollListener);
      scrollListener.stop();
   }

   public void attachTo(java.awt.Component comp)
   {
      // Nothing happens when comp is already the bean's client area. Otherwise the current
      // listeners are read by swapping them out and straight back in, which leaves the bean's
      // registration as it was (an empty slot gets the default handler while forwarding is
      // enabled), and those same listeners are then removed from comp.
      if(getBean().getClientArea() != comp)
      {
         java.awt.event.MouseListener preMouseListener = swapMouseListener(null);
         java.awt.event.MouseMotionListener preMouseMotion = swapMouseMotionListener(null);
         swapMouseListener(preMouseListener);
         swapMouseMotionListener(preMouseMotion);

         if(comp != null)
         {
            if(preMouseListener != null)
            {
               comp.removeMouseListener(preMouseListener);
            }
            if(preMouseMotion != null)
            {
               comp.removeMouseMotionListener(preMouseMotion);
            }
         }
      }
   }

   public void applyCursor(java.awt.Cursor cursor)
   {
      // Null means restore: applyCursor(wait) saves the old cursor D and shows wait, then
      // applyCursor(null) shows D and saves wait in turn.
      if(cursor == null)
      {
         cursor = savedCursor;
      }

      java.awt.Component comp = getBean().getClientArea();
      savedCursor = comp.getCursor();
      comp.setCursor(cursor);
   }

   /**
    * Callers can synchronize on this lock to act atomically with the swaps and
    * setForwardingEnabled.
    */
   public final Object getLock() { return propertyLock; }

   public void setForwardingEnabled(boolean isEnabled)
   {
      synchronized(getLock())
      {
         forwardingEnabled = isEnabled;
      }
   }

   java.awt.event.MouseListener getMouseListener() { return (java.awt.event.MouseListener)scrollListener; }

   java.awt.event.MouseMotionListener getMouseMotionListener() { return (java.awt.event.MouseMotionListener)scrollListener; }

   /**
    * Returns the previously installed listener, which may be null. Null installs the default
    * handler while forwarding is enabled, or leaves none when it is disabled. Holding the lock
    * keeps the remove, the add and the field write together.
    */
   public java.awt.event.MouseListener swapMouseListener(java.awt.event.MouseListener newListener)
   {
      synchronized(getLock())
      {
         java.awt.event.MouseListener ret = mouseListener;

         if(mouseListener != null)
         {
            getBean().removeMouseListener(mouseListener);
         }

         if((newListener == null) && forwardingEnabled)
         {
            newListener = getMouseListener();
         }

         if(newListener != null)
         {
            getBean().addMouseListener(newListener);
         }

         mouseListener = newListener;
         return ret;
      }
   }

   /**
    * Same contract as swapMouseListener, for motion listeners.
    */
   public java.awt.event.MouseMotionListener swapMouseMotionListener(java.awt.event.MouseMotionListener listener)
   {
      synchronized(getLock())
      {
         java.awt.event.MouseMotionListener ret = mouseMotionListener;

         if(mouseMotionListener != null)
         {
            getBean().removeMouseMotionListener(mouseMotionListener);
         }

         if((listener == null) && forwardingEnabled)
         {
            listener = getMouseMotionListener();
         }

         if(listener != null)
         {
            getBean().addMouseMotionListener(listener);
         }

         mouseMotionListener = listener;
         return ret;
      }
   }

   private final boolean isAdjusting()
   {
      synchronized(viewLock) {  return adjusting; }
   }

   private final void setAdjusting(boolean isAdj)
   {
      synchronized(viewLock) {  adjusting = isAdj; }
   }

   private void updateScrollbar(java.awt.Adjustable adj, int value, int visibAmout, int min, int max)
   {
      // Only during a drag, and only when the value actually changes, are the offsets recorded:
      // e.g. min 0, thumb at 40 and new value 100 give lastOffset 100 and lastValue 40.
      if(dragging && (value != adj.getValue()))
      {
         lastOffset = value - min;
         lastValue = adj.getValue() - adj.getMinimum();
      }

      // Minimum and maximum are set before the value, so the value is applied against the new
      // range.
      adj.setMinimum(min);
      adj.setMaximum(max);
      adj.setValue(value);
      adj.setVisibleAmount(visibAmout);
   }

   public void adjustmentValueChanged(java.awt.event.AdjustmentEvent evt)
   {
      java.awt.Adjustable adj = evt.getAdjustable();
      PAN_CtlRange oldTransform = getBean().getViewExtents();

      // Events while adjusting come from updateScrollbars, and with no view extents there is
      // nothing to pan.
      if(isAdjusting() ||(adj == null) || (oldTransform == null))
      {
         return;
      }

      java.awt.Adjustable hScroll = (java.awt.Adjustable)getBean().getHorizontalScrollbar();
      java.awt.Adjustable vScroll = (java.awt.Adjustable)getBean().getVerticalScrollbar();

      // Adjustment events from any other Adjustable are ignored.
      if((adj != hScroll) && (adj != vScroll))
      {
         return;
      }

      int value = adj.getValue() - adj.getMinimum();
      int savedDist = lastOffset - lastValue;
      int dist = lastOffset - value;

      // Drag damping: with lastOffset 100 and lastValue 40 (savedDist 60), a move to 70 gives dist
      // 30, with the same sign and no larger, so it is only recorded; a move to 130 gives dist -30
      // and pans. When the two are equal, savedDist is 0, the product is 0 and every move pans.
      if((savedDist*dist > 0) && (Math.abs(savedDist) >= Math.abs(dist)))
      {
         lastValue = value;
         return;
      }

      // Closes the pending gap, so the next event is not damped.
      lastOffset = lastValue;
		PAN_CtlRange oldClientRect = new PAN_CtlRange(getBean().getClientRect());
      PAN_CtlRange newClientRect = new PAN_CtlRange(oldClientRect);
      PAN_CtlPoint transDelta = new PAN_CtlPoint();

      // Only the moved bar's axis changes; the other axis keeps the current client rectangle's
      // edges.
      if(hScroll == adj)
      {
         newClientRect.min.x = adj.getValue();
         newClientRect.max.x = adj.getValue() + adj.getVisibleAmount();
      }
      else if(vScroll == adj)
      {
         newClientRect.min.y = adj.getValue();
         newClientRect.max.y = adj.getValue() + adj.getVisibleAmount();
      }

      // Both rectangles go through computeViewExtents in place, so the delta below is taken
      // between their converted minimum corners, not between raw scrollbar values.
      getBean().computeViewExtents(oldClientRect);
      getBean().computeViewExtents(newClientRect);
      transDelta.setPoint(newClientRect.getMinX() - oldClientRect.getMinX(), newClientRect.getMinY() - oldClientRect.getMinY());

      // A zero delta means the move lands on the current view, so no pan is issued.
      if(transDelta.equals(new PAN_CtlPoint(0.0, 0.0)))
      {
         return;
      }

      // Adding the current view's minimum corner turns the delta into the absolute point passed to
      // panPoint.
      transDelta.x += oldTransform.min.x;
      transDelta.y += oldTransform.min.y;
      getBean().panPoint(transDelta, true);
   }

   private PAN_CtlRange computeScrollExtents()
   {
      // The page size is converted from world to client coordinates in place; with no page size
      // this returns null, which stops updateScrollbars.
      PAN_CtlRange newTransform = getBean().getPageSizeEx();

      if(newTransform != null)
      {
         getBean().worldToClient(newTransform);
      }
      else
      {
         return newTransform;
      }

      if(getBean().hasLayoutHint())
      {
         int currentPage = getBean().getPage();
         // A page count of zero or less is treated as one page.
         int lastPage = (getBean().getPagesNumber() > 0) ? getBean().getPagesNumber() : 1;
         PAN_CtlRange currentTransform = getBean().getViewExtents();
         getBean().worldToClient(currentTransform);

         // Each page takes pageHeight plus 10, where pageHeight is the larger of the page and
         // current view heights. E.g. page 3 of 5 with pageHeight 800 lowers min.y by 2*810+5 =
         // 1625 and raises max.y by 2*810+5 = 1625.
         double pageHeight = Math.max(Math.abs(newTransform.height()), Math.abs(currentTransform.height()));
         newTransform.min.y -= (currentPage - 1)*(pageHeight + 10.0) + PAGE_GAP;  //add borders between pages
         newTransform.max.y += (lastPage - currentPage)*(pageHeight + 10.0) + PAGE_GAP;
      }

      return newTransform;
   }

   public void updateScrollbars(Rectangle bounds)
   {
      // Set first, so none of the setters below can trigger a pan through adjustmentValueChanged.
      setAdjusting(true);

      boolean needHorizontal = false;
      boolean needVertical = false;
		boolean truncateVertical;
		boolean truncateHorizontal;

      PAN_CtlRange clientBounds = new PAN_CtlRange(bounds);
      PAN_CtlRange scrollExtents = computeScrollExtents();

      if(scrollExtents == null)
      {
         return;
      }

      // Visible markup, converted to device coordinates, widens the scroll extents, except when
      // getFileType() returns 5.
      if(getBean().isMarkupModeEnabled() && getBean().isMarkupVisible()
         && (getBean().getMarkupBean() != null)
         && (getBean().getFileType() != 5))
      {
         PAN_CtlRange markupExtents = getBean().getMarkupBean().getWorldExtents();

         if(markupExtents != null)
         {
            getBean().getMarkupBean().worldToDevice(markupExtents);
            scrollExtents = scrollExtents.union(markupExtents);
         }
      }

      scrollExtents.sortpoints();
      clientBounds.sortpoints();

      switch(getBean().getScrollbarPolicy())
      {
         // ALWAYS and NEVER fix both bars on or off whatever the content size, and the client
         // bounds are not reduced by bar thickness.
         case java.awt.ScrollPane.SCROLLBARS_ALWAYS:
           needVertical = truncateVertical = needHorizontal = truncateHorizontal = true;
           break;

         case java.awt.ScrollPane.SCROLLBARS_NEVER:
           needVertical = truncateVertical = needHorizontal = truncateHorizontal = false;
           break;

         // Unknown policy values fall back to as-needed.
         case java.awt.ScrollPane.SCROLLBARS_AS_NEEDED:
         default:
         {
           double vAdj = 0.0;
           double hAdj = 0.0;

           // second pass accounts for the space taken by the other scrollbar
           for(int index = 0; index < 2; index++)
           {
             // Content counts as cut off only when it reaches more than 1 past a client edge. The
             // second pass exists because one bar shrinks the room for the other: with client
             // width 500, content width 495 and thickness 16, pass one finds only vertical
             // overflow and sets hAdj to 16, then pass two tests 495 > 500-16+1 = 485 and turns
             // the horizontal bar on.
             truncateHorizontal = (scrollExtents.min.x < clientBounds.min.x - 1) || (scrollExtents.max.x > clientBounds.max.x - hAdj  + 1);
             truncateVertical = (scrollExtents.min.y < clientBounds.min.y - 1) || (scrollExtents.max.y > clientBounds.max.y - vAdj + 1);

             needHorizontal = truncateHorizontal;
             needVertical = truncateVertical;

             if(needVertical)
             {
               hAdj = (double)getThickness();
             }

             if(needHorizontal)
             {
               vAdj = (double)getThickness();
             }
           }

           // Shrinking by bar thickness makes the visible amount and block increment match the
           // area left for content.
           clientBounds.max.x -= hAdj;
           clientBounds.max.y -= vAdj;
         }
      }

      java.awt.Adjustable hscroll = (java.awt.Adjustable)getBean().getHorizontalScrollbar();
      java.awt.Adjustable vscroll = (java.awt.Adjustable)getBean().getVerticalScrollbar();

      if(hscroll != null)
      {
         if(needHorizontal)
         {
            int clientWidth = (int)clientBounds.width();
            // The range is the union of content and view, so the value (client min) and visible
            // amount always fit: content 0..2000 with view 300..800 gives range 0..2000, value 300
            // and visible 500.
            updateScrollbar(hscroll, (int)clientBounds.min.x, clientWidth,
                            (int)Math.min(scrollExtents.min.x, clientBounds.min.x), (int)Math.max(scrollExtents.max.x, clientBounds.max.x));
            hscroll.setUnitIncrement(SCROLL_STEP);
            // A block step scrolls one full client width, or one full height for the vertical bar
            // below.
            hscroll.setBlockIncrement(clientWidth);
         }
      }

      if(vscroll != null)
      {
         if(needVertical)
         {
            int clientHeight = (int)clientBounds.height();
            updateScrollbar(vscroll, (int)clientBounds.min.y, clientHeight,
                               (int)Math.min(scrollExtents.min.y, clientBounds.min.y), (int)Math.max(scrollExtents.max.y, clientBounds.max.y));
            vscroll.setUnitIncrement(SCROLL_STEP);
            vscroll.setBlockIncrement(clientHeight);
         }
      }

      // Visibility is set after the values, and a bar that isn't needed is hidden without its
      // range being updated.
      if(hscroll != null)
      {
         ((java.awt.Component)hscroll).setVisible(needHorizontal);
      }

      if(vscroll != null)
      {
         ((java.awt.Component)vscroll).setVisible(needVertical);
      }

      // Cleared so later user moves pan the view again.
      setAdjusting(false);
   }

   public int getThickness() { return getBean().getScrollbarThickness(); }

   private final boolean isShownComponent(java.awt.Component comp)
   {
      return (comp != null) && comp.isShowing();
   }

   public boolean isVerticalScrollbarShowing() { return isShownComponent(getBean().getVerticalScrollbar()); }

   public boolean isHorizontalScrollbarShowing() { return isShownComponent(getBean().getHorizontalScrollbar()); }

   public void mouseClicked(MouseEvent evt) {}

   public void mouseEntered(MouseEvent evt) {}

   public void mouseExited(MouseEvent evt) {}

   /**
    * Marks a drag on either bar; updateScrollbar only records offsets while this is set.
    */
   public void mousePressed(MouseEvent evt)
   {
      dragging = true;
   }

   public void mouseReleased(MouseEvent evt)
   {
      dragging = false;

      // If a damped drag left lastOffset and lastValue apart, the bean's current view extents are
      // passed back through setViewExtents once the drag ends.
      if(lastOffset != lastValue)
      {
         getBean().setViewExtents(getBean().getViewExtents());
      }

      // Making the two equal gives savedDist 0, so the next move is never damped.
      lastOffset = lastValue;
   }
}

// end of file.
