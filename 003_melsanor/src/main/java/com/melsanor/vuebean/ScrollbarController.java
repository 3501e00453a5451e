/*
 * Drives the horizontal and vertical scrollbars of a VueBean and swaps the bean's mouse listeners.
 * The constructor creates both bars by reflection (Swing or AWT, depending on ENV_HINT), hides
 * them and registers this object for their adjustment and mouse events. updateScrollbars maps page
 * and markup extents to client coordinates, sets ranges and visibility, and holds the adjusting
 * flag so its own changes are not taken as user scrolling. adjustmentValueChanged turns a new
 * scrollbar value into a view origin, and the drag anchor fields let it skip some positions during
 * a drag until mouse release commits the view extents.
 */
package com.melsanor.vuebean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.util.Messages;

import java.awt.Adjustable;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.lang.reflect.Constructor;

class ScrollbarController implements AdjustmentListener, MouseListener
{
    /**
     * Scroll distance for one arrow step, in client units.
     */
    private final static int UNIT_STEP=10;

    /**
     * Space added around the stack of pages in paged view; half goes above the first page and half
     * below the last.
     */
    final static int PADDING=5;

    /**
     * scrollLock guards only the adjusting flag; listenerLock guards autoListen and both listener
     * swaps.
     */
    private final Object      scrollLock = new Object();
    private final Object listenerLock = new Object();
    private final VueBean owner;
    private final ViewportListener viewListener;
    private MouseListener mouseListener = null;
    private MouseMotionListener mouseMotionListener = null;
    /**
     * Cursor that was shown before the most recent setClientCursor call.
     */
    private Cursor savedCursor = null;

    private boolean autoListen = true;
    /**
     * Set by updateScrollbars so that the adjustment events its own setters cause are ignored.
     */
    private boolean adjusting = false;

    /**
     * Set when a mouse button is pressed on either scrollbar and cleared on release.
     */
    private boolean mouseDown=false;

    /**
     * Both positions are measured from the scrollbar minimum; anchorPos is where the drag filter
     * started and lastPos is the last position it saw.
     */
    private int anchorPos=0;
    private int lastPos=0;

    /**
     * A null bean is rejected. A failure to create the scrollbars is only logged, and the bean is
     * then left without them.
     */
    public ScrollbarController(VueBean vueBean)
    {
        if (vueBean == null )
        {
            throw new IllegalArgumentException("Owner must be non NULL");
        }

        owner = vueBean;

        viewListener = new ViewportListener(this);

        // viewListener must exist first, because with no listener installed the swaps fall back to
        // it when autoListen is on.
        this.swapMouseListener(getMouseListener());
        this.swapMouseMotionListener(getMouseMotionListener());

        Class scrollBarClass = null;

        try
        {
            if(VueBean.ENV_HINT==1)
                scrollBarClass = Class.forName("javax.swing.JScrollBar");
            else
                scrollBarClass = Class.forName("java.awt.Scrollbar");

            // Both scrollbar classes take the orientation as their single int constructor
            // argument.
            Constructor sbConstructor = scrollBarClass.getConstructor(new Class[] {int.class});

            Object temp = sbConstructor.newInstance(new Object[] {new Integer(Adjustable.HORIZONTAL)});

            // A bar is installed only if it is both a Component and an Adjustable; it stays hidden
            // until updateScrollbars decides.
            if (temp instanceof Component && temp instanceof Adjustable)
            {
                ((Component)temp).setVisible(false);

                getOwner().setHorizontalScrollbar(((Component)temp));

                ((Adjustable)temp).addAdjustmentListener(this);
                ((Component)temp).addMouseListener(this);
            }

            temp = sbConstructor.newInstance(new Object[] {new Integer(Adjustable.VERTICAL)});

            if (temp instanceof Component && temp instanceof Adjustable)
            {
                ((Component)temp).setVisible(false);

                getOwner().setVerticalScrollbar(((Component)temp));

                ((Adjustable)temp).addAdjustmentListener(this);
                ((Component)temp).addMouseListener(this);
            }
        }
        catch(Exception ex)
        {
            Messages.error("Unable to create the scrollbars.",ex);
        }
    }

    VueBean getOwner()
    {
        return owner;
    }

    /**
     * Unregisters the viewport listener from the bean's broadcaster before releasing it.
     */
    public void dispose()
    {
        getOwner().getVueEventBroadcaster().removeViewListener(viewListener);

        viewListener.release();
    }

    /**
     * Acts only when newClient differs from the bean's current client area. The current listeners
     * are taken off the bean and put straight back by the two swap pairs, and are then removed
     * from newClient when it is non-null.
     */
    public void attachToClientArea(Component newClient)
    {
        MouseListener savedListener=null;
        MouseMotionListener savedMotionListener=null;

        if (getOwner().getClientArea()!=newClient)
        {
            // save current, silence clients
            savedListener = swapMouseListener(null);
            savedMotionListener = swapMouseMotionListener(null);

            swapMouseListener(savedListener);
            swapMouseMotionListener(savedMotionListener);

            if (newClient!=null)
            {
                if (savedListener!=null)
                {
                    newClient.removeMouseListener(savedListener);
                }

                if (savedMotionListener!=null)
                {
                    newClient.removeMouseMotionListener(savedMotionListener);
                }
            }
        }
    }

    /**
     * @param cursor  The new clientCursor value; null restores the previous one
     */
    public void setClientCursor(Cursor cursor)
    {
        // The current cursor is saved after a null has been replaced by the saved one, so repeated
        // null calls alternate. Example: with D showing, set A, then null shows D, and null again
        // shows A.
        if (cursor == null)
        {
            cursor = savedCursor;
        }

        Component c=getOwner().getClientArea();

        savedCursor = c.getCursor();
        c.setCursor(cursor);
    }

    public final Object getListenerLock()
    {
        return listenerLock;
    }

    public void setAutoListen(boolean on)
    {
        synchronized(getListenerLock())
        {
            autoListen = on;
        }
    }

    MouseListener getMouseListener()
    {
        return viewListener;
    }

    MouseMotionListener getMouseMotionListener()
    {
        return viewListener;
    }

    /**
     * @param listener  The new mouseListener value
     * @return          Returns the previous member.
     */
    public MouseListener swapMouseListener(MouseListener listener)
    {
        // Detaches the old listener from the bean. When null is passed and autoListen is on, the
        // viewport listener is installed instead. Example: swapMouseListener(null) reinstalls
        // viewListener and returns whatever was there before.
        MouseListener inSwap = null;

        synchronized (getListenerLock())
        {
            inSwap = mouseListener;

            if (mouseListener!=null)
            {
                getOwner().removeMouseListener(mouseListener);
            }

            if (listener==null && autoListen)
            {
                listener=getMouseListener();
            }

            if(listener!=null)
            {
                getOwner().addMouseListener(listener);
            }

            mouseListener = listener;
        }

        return inSwap;
    }

    /**
     * @param listener  The new mouseMotionListener value
     * @return          Returns the previous member.
     */
    public MouseMotionListener swapMouseMotionListener(MouseMotionListener listener)
    {
        MouseMotionListener inSwap = null;

        synchronized (getListenerLock())
        {
            inSwap = mouseMotionListener;

            if (mouseMotionListener != null)
            {
                getOwner().removeMouseMotionListener(mouseMotionListener);
            }

            if (listener==null && autoListen)
            {
                listener=getMouseMotionListener();
            }

            if(listener!=null)
            {
                getOwner().addMouseMotionListener(listener);
            }

            mouseMotionListener = listener;
        }

        return inSwap;
    }

    private final boolean isAdjusting()
    {
        boolean holder = false;

        synchronized (scrollLock)
        {
            holder = adjusting;
        }

        return holder;
    }

    private final void setAdjusting(boolean v)
    {
        synchronized (scrollLock)
        {
            adjusting = v;
        }
    }

    /**
     * During a drag, when the program moves the value away from the bar's current value, the
     * anchor and last position are reset relative to each range. The minimum and maximum are set
     * before the value so it falls inside the new range.
     */
    private void setScrollbarRange(Adjustable scroller,
                                   int currentValue,
                                   int visibleAmount,
                                   int minRange,
                                   int maxRange)
    {
        if(mouseDown && currentValue!=scroller.getValue())
        {
            anchorPos = currentValue - minRange;
            lastPos = scroller.getValue()-scroller.getMinimum();
        }

        scroller.setMinimum        ( minRange );
        scroller.setMaximum ( maxRange );
        scroller.setValue          ( currentValue );
        scroller.setVisibleAmount  ( visibleAmount );
    }

    /**
     * Ignored while ranges are being set, when there are no view extents, or when the event comes
     * from a different Adjustable.
     */
    @Override
    public void adjustmentValueChanged(AdjustmentEvent evt)
    {
        java.awt.Adjustable adjustable = (java.awt.Adjustable) evt.getAdjustable();

        PAN_CtlRange viewExtents = getOwner().getViewExtents();

        if(!isAdjusting() && adjustable!=null && viewExtents!=null)
        {
            Adjustable hScroller = (Adjustable) getOwner().getHorizontalScrollbar();
            Adjustable vScroller = (Adjustable) getOwner().getVerticalScrollbar();

            if (adjustable!=hScroller && adjustable!=vScroller) return;

            // Example: anchor 100 and last 80 give oldDelta 20. A position of 90 gives newDelta
            // 10, so it is only recorded and skipped. A position of 70 gives newDelta 30, which
            // moves the anchor to 80 and lets the scroll go through.
            int cpos = adjustable.getValue()-adjustable.getMinimum();
            int oldDelta = anchorPos-lastPos;
            int newDelta = anchorPos-cpos;

            //skip positions that keep moving in the already recorded direction
            if (oldDelta * newDelta > 0 && Math.abs(oldDelta) >= Math.abs(newDelta))
            {
                lastPos=cpos;
                return;
            }
            else
            {
                anchorPos = lastPos;
            }

            // The next extents copy the client rectangle and replace only the scrolled axis with
            // the bar's value and visible amount.
            PAN_CtlRange clientExtents = new PAN_CtlRange(getOwner().getClientRect());
            PAN_CtlRange nextClientExtents = new PAN_CtlRange(clientExtents);
            PAN_CtlPoint nextOrigin = new PAN_CtlPoint();


            if (hScroller==adjustable)
            {
                nextClientExtents.min.x = adjustable.getValue();
                nextClientExtents.max.x = adjustable.getValue() + adjustable.getVisibleAmount();
            }
            else if (vScroller==adjustable)
            {
                nextClientExtents.min.y = adjustable.getValue();
                nextClientExtents.max.y = adjustable.getValue() + adjustable.getVisibleAmount();
            }

            // APPLY NEXT
            getOwner().computeViewExtents(clientExtents);
            getOwner().computeViewExtents(nextClientExtents);

            // After both extents are converted to view coordinates, their minimum difference is
            // added to the current view minimum to give the new origin. A zero difference leaves
            // the view alone.
            nextOrigin.setPoint(nextClientExtents.getMinX() - clientExtents.getMinX(),
                                nextClientExtents.getMinY() - clientExtents.getMinY());

            if(!nextOrigin.equals(new PAN_CtlPoint(0,0)))
            {
                nextOrigin.x += viewExtents.min.x;
                nextOrigin.y += viewExtents.min.y;

                getOwner().setViewOrigin(nextOrigin,true);
            }
        }
    }

    //===========================================[ C A L C U L A T E
    // S C R O L L E R S   S I Z E S ]========

    private PAN_CtlRange getPagedExtents()
    {
        // Page size in client coordinates, or null when the bean has none.
        PAN_CtlRange pageExtents = getOwner().getPageSizeEx();

        if(pageExtents==null) return pageExtents;

        getOwner().worldToClient(pageExtents);

        if(getOwner().isPagedView()) //paged
        {
            int pageNr = getOwner().getPage();
            int pagesNr = getOwner().getPagesNumber() > 0?getOwner().getPagesNumber():1;

            PAN_CtlRange vExtents = getOwner().getViewExtents();

            getOwner().worldToClient(vExtents);

            double maxH = Math.max(Math.abs(pageExtents.height()),Math.abs(vExtents.height()));
            // Stacks the other pages above and below using the larger of page and view height plus
            // a gap of 10. Example: page 2 of 3 with maxH 500 extends each side by 510 + 2.5.
            pageExtents.min.y -= (pageNr-1)*(maxH+10)+PADDING/2.0;
            pageExtents.max.y += (pagesNr-pageNr)*(maxH+10)+PADDING/2.0;
        }

        return pageExtents;
    }

    /**
     * Sets the bar ranges from the content extents and the client rectangle, and chooses which
     * bars are visible.
     */
    public void updateScrollbars(Rectangle ctlCliRec)
    {
        setAdjusting(true);

        boolean hsVisible = false;
        boolean vsVisible = false;

        final PAN_CtlRange ctlCliRang = new PAN_CtlRange(ctlCliRec);
        PAN_CtlRange ctlBbRang = getPagedExtents();

        if ( ctlBbRang == null ) return;

        // Markup extents are added only when markup mode is on, markup is visible, a markup bean
        // exists and the file type is not 5.
        if(!getOwner().isMarkupModeEnabled()
           || !getOwner().isMarkupVisible()
           ||getOwner().getMarkupBean() == null
           ||getOwner().getFileType() == 5)
        {
            //
            // don't include markup extents
        }
        else
        {
            PAN_CtlRange rubberEx = getOwner().getMarkupBean().getWorldExtents();

            if ( rubberEx != null )
            {
                getOwner().getMarkupBean().worldToDevice ( rubberEx );

                ctlBbRang = ctlBbRang.union(rubberEx );
            }
        }

        // Sorting puts min ≤ max on both ranges before they are compared and used for the bar
        // ranges.
        ctlBbRang.sortpoints();
        ctlCliRang.sortpoints();

        double hwidth  = 0.0;
        double vheight = 0.0;

        // Policy 2 hides both bars and policy 1 shows both without shrinking the client area; any
        // other value decides from the content.
        switch(getOwner().getScrollbarPolicy())
        {
            case 2:
                hsVisible=false;
                vsVisible=false;
                break;
            case 1:
                hsVisible=true;
                vsVisible=true;
                break;
            default:
                // two passes: showing one scrollbar may make room for the other one necessary
                for ( int i = 0; i < 2; i++ )
                {
                    // Content within one unit of the client edges counts as fitting. A vertical
                    // bar takes its thickness from the width and a horizontal bar from the height,
                    // so content that only just fits horizontally can need a horizontal bar on the
                    // second pass.
                    if ( (ctlBbRang.min.x >= ctlCliRang.min.x-1.0)
                         && (ctlBbRang.max.x <= ctlCliRang.max.x - hwidth+1.0))
                    {
                        hsVisible =  false;
                    }
                    else
                    {
                        hsVisible =  true;
                    }

                    if ( (ctlBbRang.min.y >= ctlCliRang.min.y-1.0)
                         && (ctlBbRang.max.y  <= ctlCliRang.max.y - vheight+1.0))
                    {
                        vsVisible =  false;
                    }
                    else
                    {
                        vsVisible =  true;
                    }

                    if ( vsVisible )
                    {
                        hwidth = getScrollbarWidth();
                    }

                    if ( hsVisible )
                    {
                        vheight = getScrollbarWidth();
                    }
                }

                // Shrinks the client area by the bars that will show, so the visible amounts below
                // leave out the space they take.
                ctlCliRang.max.x -= hwidth;
                ctlCliRang.max.y -= vheight;
        }

        Adjustable  hScroller = (Adjustable) getOwner().getHorizontalScrollbar();
        Adjustable  vScroller = (Adjustable) getOwner().getVerticalScrollbar();

        if(hsVisible && hScroller != null)
        {
            // The range covers both the content and the client area. Example: content 0..2000 and
            // client 100..900 give minimum 0, maximum 2000, value 100 and visible amount 800.
            setScrollbarRange
                ( hScroller,
                (int) ctlCliRang.min.x,
                (int) ctlCliRang.width(),
                (int) Math.min(ctlBbRang.min.x,ctlCliRang.min.x),
                (int) Math.max(ctlBbRang.max.x , ctlCliRang.max.x) );

            hScroller.setUnitIncrement(UNIT_STEP);
            hScroller.setBlockIncrement((int)ctlCliRang.width());
        }

        if(vsVisible && vScroller!= null)
        {
            setScrollbarRange
                ( vScroller,
                (int) ctlCliRang.min.y,
                (int) ctlCliRang.height(),
                (int) Math.min(ctlBbRang.min.y,ctlCliRang.min.y),
                (int) Math.max(ctlBbRang.max.y , ctlCliRang.max.y) );

            vScroller.setUnitIncrement(UNIT_STEP);
            vScroller.setBlockIncrement((int)ctlCliRang.height());
        }

        // Visibility is applied after the ranges, and a hidden bar keeps its old range.
        if (hScroller!= null) ((Component)hScroller).setVisible(hsVisible);
        if (vScroller!= null) ((Component)vScroller).setVisible(vsVisible);

        setAdjusting(false);
    }

    public int getScrollbarWidth()
    {
        return getOwner().getScrollbarThickness();
    }

    private final boolean isComponentShowing(Component comp )
    {
        return comp!=null &&  comp.isShowing();
    }

    public boolean isVerticalScrollbarShowing()
    {
        return isComponentShowing(getOwner().getVerticalScrollbar());
    }

    public boolean isHorizontalScrollbarShowing()
    {
        return isComponentShowing(getOwner().getHorizontalScrollbar());
    }

    @Override
    public void mouseClicked(MouseEvent e) {  }

    @Override
    public void mouseEntered(MouseEvent e) { }

    @Override
    public void mouseExited(MouseEvent e) { }

    /**
     * Only the scrollbars register this listener, so this tracks drags on them.
     */
    @Override
    public void mousePressed(MouseEvent e)
    {
        mouseDown=true;
    }

    /**
     * When the drag skipped positions, the anchor and last position differ, and the current view
     * extents are set again to commit them. The anchor is then reset for the next drag.
     */
    @Override
    public void mouseReleased(MouseEvent e)
    {
        mouseDown=false;
        if(anchorPos!=lastPos)
        {
            getOwner().setViewExtents(getOwner().getViewExtents());
        }
        anchorPos=lastPos;
    }
}
