package com.melsanor.vuebean;

import java.awt.Adjustable;
import java.awt.Canvas;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * AWT and Swing scrollable component.
 */

public class ScrolledComponent extends Container
{

  /** mode of this component in AWT mode. */
  public static final byte AWT_ENV_HINT  = 0;

  /** mode of this component in Swing mode. */
  public static final byte SWING_ENV_HINT = 1;

  /** always draw the scroll bars. */
  public static final int SCROLLBARS_ALLWAYS = 1;

  /** never draw the scroll bars. */
  public static final int SCROLLBARS_NEVER = 2;

  /** draw the scroll bars as needed. */
  public static final int SCROLLBARS_AS_NEEDED = 0;

  /** my current operation mode, depending on VueBean AWT/Swing context. */
  public static byte ENV_HINT = AWT_ENV_HINT;

  /** current scroll bar policy. default is AS NEEDED */
  private int m_scrollBarPolicy = SCROLLBARS_AS_NEEDED;

  /** the default scroll bar policy. */
  private int m_defaultScrollBarPolicy = SCROLLBARS_AS_NEEDED;

  /** the scroll bar thickness. */
  private int m_sbThickness = 17;

  /** the horizontal scroll bar. */
  private Component m_hScroll;

  /** the vertical scroll bar. */
  private Component m_vScroll;

  /** the resizing component. */
  protected Component m_client = null;

  /** my container with the real size. */
  private Container m_topContainer = new TopContainer();

  /** hidden shareable component. */
  private Component m_component = new Canvas();

  /** version code. */
  static final long serialVersionUID = 7883317696098319934L;

  //--------------------------------------------------------------------------+
  // Construction                                                             |
  //--------------------------------------------------------------------------+

  /**
   * default construction. AWT mode.
   */
  public ScrolledComponent()
  {
    // A hidden 2 by 2 canvas is added first and kept as the shareable component for scroll pane
    // events.
    m_component.setBounds(0, 0, 2, 2);
    m_component.setVisible(false);
    // super.add is used because this class hides the usual add paths behind no-op methods.
    super.add(m_component);
    // The top container lets the client under it show and take the mouse, so it cuts no hole in a
    // heavyweight client (a GL canvas) when light- and heavyweight components are mixed.
    m_topContainer.setMixingCutoutShape(new Rectangle());
    super.add(m_topContainer);
  }

  //--------------------------------------------------------------------------+
  // Scrollbars                                                               |
  //--------------------------------------------------------------------------+

  /**
   * get the shared component used to process scroll pane event.
   * @return the m_component member variable.
   * @see #m_component
   */
  public Component getShareableComponent()
  {
    return m_component;
  }

  /**
   * set the shared component used to process scroll pane event.
   * @see #getShareableComponent
   */
  void setShareableComponent(Component comp)
  {
    // Only the field changes; the new component is not added to the container.
    m_component = comp;
  }

  /**
   * Layout managers are not used here; this does nothing.
   * @param mgr the Component layout manager. Unused here.
   */
  public void setLayout(LayoutManager mgr)
  {
  } // setLayout

  /**
   * @param comp the component to add. ignored.
   */
  public void addComponent(Component comp)
  {
  } // addComponent

  /**
   * @param comp the component to add. ignored.
   * @param index the index of the component should have in the hierarchy.
   */
  public void addComponent(Component comp, int index)
  {
  } // addComponent

  /**
   * @param comp the component to add. ignored.
   * @param constraints something used by a layout manager. ignored for now.
   */
  public void addComponent(Component comp, Object constraints)
  {
  } // addComponent

  /**
   * @param comp the component to add. ignored.
   * @param constraints something used by a layout manager. ignored for now.
   * @param index the index of the component should have in the hierarchy.
   */
  public void addComponent(Component comp, Object constraints, int index)
  {
  } // addComponent

  /**
   * @param name component name associated to the component. ignored for now.
   * @param comp the component to add. ignored.
   */
  public void addComponent(String name, Component comp)
  {
  } // addComponent

  /**
   * get the client area, the resized component.
   * @return the client area of the scroll pane.
   */
  public Component getClientArea()
  {
    return m_client;
  } // getClientArea

  /**
   * get the top container.
   * @return the top container.
   */
  protected Container getTopContainer() {
		return m_topContainer;
	}

  /**
   * add the client area to this scroll pane.
   * @param clientArea the client to add to me.
   */
  void setClientArea(Component clientArea)
  {
    // Setting the same client again does nothing; a previous client is removed before the new one
    // is added.
    if(m_client == clientArea)
      return;
    if(m_client!=null) {
      super.remove(m_client);
    }
    m_client = clientArea;
    if(m_client!=null)    // drop a valid client in us
      super.add(m_client);
  } // setClientArea

  /**
   * try to access the horizontal or vertical scroll bar.
   * @param vertical true to get the vertical scrollbar, false for the
   *  horizontal one.
   * @return the required scroll bar. may be null.
   */
  private Component getScrollbar(boolean vertical)
  {
    Component res;
    res = null;
    if(vertical)
      res = m_vScroll;
    else
      res = m_hScroll;
    return res;
  } // getScrollbar

  /**
   * get the Component used to rule the horizontal scroller.
   * @return the Component managing horizontal scrolling.
   */
  public Component getHorizontalScrollbar()
  {
    return getScrollbar(false);
  } // getHorizontalScrollbar

  /**
   * get the Component used to rule the vertical scroller.
   * @return the Component managing vertical scrolling.
   */
  public Component getVerticalScrollbar()
  {
    return getScrollbar(true);
  } // getVerticalScrollbar

  /**
   * Forwards the call to the scroll bars, if specified.
   * @param bEnabled the scroll bars' setEnabled will receive this.
   */
  public void setScrollbarsEnabled(boolean bEnabled)
  {
  	if(m_hScroll!=null)
    	m_hScroll.setEnabled(bEnabled);
    if(m_vScroll!=null)
      	m_vScroll.setEnabled(bEnabled);
  } // setScrollbarsEnabled

  /**
   * hide both scroll bars.
   */
  void hideScrollbars()
  {
    if(m_hScroll!=null)
      m_hScroll.setVisible(false);
    if(m_vScroll!=null)
      m_vScroll.setVisible(false);
  } // hideScrollbars

  /**
   * assigning a new component as the horizontal scroll bar.
   * @param scrollbar a Component implementing the Adjustable interface. the
   *        object will be ignored if it's not an Adjustable.
   */
  void setHorizontalScrollbar(Component scrollbar)
  {
    // A component that is not Adjustable is ignored and the current scroll bar is kept, so null
    // cannot clear it.
    if(scrollbar instanceof Adjustable) {
      if(m_hScroll!=null)
         super.remove(m_hScroll);
      m_hScroll = scrollbar;
      if(m_hScroll!=null)
        super.add(m_hScroll);
    }
  } // setHorizontalScrollbar

  /**
   * assigning a new component as the vertical scroll bar.
   * @param scrollbar a Component implementing the Adjustable interface. the
   *        object will be ignored if it's not an Adjustable.
   */
  void setVerticalScrollbar(Component scrollbar)
  {
    if(scrollbar instanceof Adjustable) {
      if(m_vScroll!=null)
         super.remove(m_vScroll);
      m_vScroll = scrollbar;
      if(m_vScroll!=null)
        super.add(m_vScroll);
    }
  } // setVerticalScrollbar

  //--------------------------------------------------------------------------+
  // Layout                                                                   |
  //--------------------------------------------------------------------------+

  /**
   * get the bounds of this component inside its insets.
   * @return the inner bounds.
   */
  protected Rectangle getInnerBounds() {
    // The returned rectangle is located at the inset origin, not at this component's own position.
    Rectangle bounds = getBounds();
    Insets    insets = getInsets();
    // With no insets only the origin is reset and the full size is kept.
    if(insets==null)
      {
      bounds.y = 0;
      bounds.x = 0;
      }
    else {
      bounds.x = insets.left;
      bounds.y = insets.top;
      bounds.width -= (insets.left+insets.right);
      bounds.height -= (insets.top+insets.bottom);
    }
    return bounds;
  }

  /**
   * lays out the client area, the top container and the visible scroll bars.
   */
  public void doLayout()
  {
    Component hsb, vsb;
    Rectangle bounds = getInnerBounds();
    hsb = getHorizontalScrollbar();
    vsb = getVerticalScrollbar();
    int thick = getScrollbarThickness();
    // A visible scroll bar takes its thickness from the client area, which sits above or to the
    // left of it.
    if(hsb!=null && hsb.isVisible())
      bounds.height -= thick; // client must fit above hsb.
    if(vsb!=null && vsb.isVisible()) {
      bounds.width -= thick;
    }
    if(m_client != null)
        m_client.setBounds(bounds);
    // The top container always gets the same bounds as the client so it lies exactly over it.
    m_topContainer.setBounds(bounds);
    if(hsb!=null && hsb.isVisible()) {
      // locate hsb under client
      hsb.setBounds(bounds.x, bounds.y+bounds.height,
                    bounds.width, thick);
    }
    if(vsb!=null && vsb.isVisible()) {
      // locate vsb right of client
      vsb.setBounds(bounds.x+bounds.width,
                    bounds.y, thick, bounds.height);
    }
  } // doLayout

  /**
   * force a recalculation of this component layout.
   */
  public final void redoLayout() {
    // Invalidating before validating forces doLayout to run even when the container was already
    // valid.
    invalidate();
    validate();
    repaint();
  }

  /**
   * getter for thickness of the scroll bars.
   * @return width and/or height of the scrollbars
   */
  public final int getScrollbarThickness()
  {
    return m_sbThickness;
  } // getScrollbarThickness

  /**
   * @param thickness new width (also height) of the scroll bars. ignored if
   *        not greater than 4 or unchanged.
   */
  public final void setScrollbarThickness(int thickness)
  {
    // Thicknesses of 4 or less are ignored, and an unchanged value does not redo the layout.
    if(thickness>4 && m_sbThickness!=thickness) {
      m_sbThickness = thickness;
      redoLayout();
    }
  } // setScrollbarThickness

  /**
   * public getter for the inner scroll bar policy.
   * @return the inner policy member variable.
   * @see #setScrollbarPolicy
   * @see #SCROLLBARS_ALLWAYS
   * @see #SCROLLBARS_NEVER
   * @see #SCROLLBARS_AS_NEEDED
   */
  public final int getScrollbarPolicy()
  {
    return m_scrollBarPolicy;
  } // getScrollbarPolicy

  /**
   * set the scroll bar policy to use for the scroll pane and redo the layout
   * if it changed.
   * @param scrollBarPolicy - a new value for the policy.
   * @see #getScrollbarPolicy
   * @see #setDefaultScrollbarPolicy
   * @see #SCROLLBARS_ALLWAYS
   * @see #SCROLLBARS_NEVER
   * @see #SCROLLBARS_AS_NEEDED
   */
  public final void setScrollbarPolicy(int scrollBarPolicy)
  {
    // Only a change of policy redoes the layout.
    if(m_scrollBarPolicy != scrollBarPolicy) {
      m_scrollBarPolicy = scrollBarPolicy;
      redoLayout();
    }
  } // setScrollbarPolicy

  /**
   * change the default scroll bar policy.
   * @param scrollBarPolicy - a new value for the default scroll bar policy,
   *        one of the three constants defined above.
   * @see #SCROLLBARS_ALLWAYS
   * @see #SCROLLBARS_NEVER
   * @see #SCROLLBARS_AS_NEEDED
   */
  public final void setDefaultScrollbarPolicy(int scrollBarPolicy)
  {
    m_defaultScrollBarPolicy = scrollBarPolicy;
  } // setDefaultScrollbarPolicy

  /**
   * getter for the default scroll bar policy.
   * @return the default scroll bar policy.
   * @see #setDefaultScrollbarPolicy
   * @see #getScrollbarPolicy
   * @see #SCROLLBARS_ALLWAYS
   * @see #SCROLLBARS_NEVER
   * @see #SCROLLBARS_AS_NEEDED
   */
  public final int getDefaultScrollbarPolicy()
  {
    return m_defaultScrollBarPolicy;
  } // getDefaultScrollbarPolicy

  /**
   * getter for the scroll bar policy.
   * @return true if the scroll bar policy is SCROLLBARS_ALLWAYS.
   */
  public final boolean isScrollbarsAlwaysOn()
  {
    return (m_scrollBarPolicy == SCROLLBARS_ALLWAYS);
  } // isScrollbarsAlwaysOn


  /**
   * Forwards the listener to the client area.
   * @param listener the MouseListener to add to the client.
   */
  public void addMouseListener(MouseListener listener) {
    // Listeners go to the client, so this throws if no client area has been set.
    m_client.addMouseListener(listener);
  }

  /**
   * Forwards the listener to the client area.
   * @param listener the MouseListener to remove from the client.
   */
  public void removeMouseListener(MouseListener listener) {
    m_client.removeMouseListener(listener);
  }

  /**
   * Forwards the listener to the client area.
   * @param listener the MouseMotionListener to add to the client.
   */
  public void addMouseMotionListener(MouseMotionListener listener) {
    m_client.addMouseMotionListener(listener);
  }

  /**
   * Forwards the listener to the client area.
   * @param listener the MouseMotionListener to remove from the client.
   */
  public void removeMouseMotionListener(MouseMotionListener listener) {
    m_client.removeMouseMotionListener(listener);
  }


  /** Container laid out over the client area; it takes its cursor from the
   * client.
   */
  class TopContainer
    extends Container
  {

    /** version code. */
    static final long serialVersionUID = -7890098332401337878L;

    /**
     * override of the update method; paints without clearing.
     * @param g the graphics context to paint on
     */
    public void update(Graphics g)
    {
      paint(g);
    } // update

    /**
     * override of the getCursor method.
     * @return the client area's cursor.
     */
    public Cursor getCursor()
    {
      // The cursor comes from the client; this fails while no client is set.
      return m_client.getCursor();
    } // getCursor

    /** only accepts the popup menu's mouse grabber as listener */
    public void addMouseListener(MouseListener listener) {
      // Any other listener is dropped, so mouse events reach the client under this container.
      if ("javax.swing.plaf.basic.BasicPopupMenuUI$MouseGrabber".equals(
          listener.getClass().getName())) {
        super.addMouseListener(listener);
      }
    }
  } // member class

} // class ScrolledComponent
