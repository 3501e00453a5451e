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
import java.awt.Shape;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * A container that lays out a client area, a top container and
 * optional horizontal and vertical scrollbars.
 */

//********************* Begin Class definition. **********************./

public class ScrolledComponent extends Container
{    
    public static final byte AWT_ENV_HINT      = 0;
    public static final byte SWING_ENV_HINT    = 1;
	public static final int SCROLLBARS_ALLWAYS   = 1;
	public static final int SCROLLBARS_NEVER     = 2;
	public static final int SCROLLBARS_AS_NEEDED = 0;


	public static byte ENV_HINT = AWT_ENV_HINT;

	//*************** Begin Class Methods/Interface. *********************./
	
	/**
	 * Default Constructor
	 */
	public ScrolledComponent( )
	{
		// The hidden canvas is given a nonzero size so it can realize itself. It stays invisible
		// and takes no part in layout.
		m_component.setBounds( 0, 0, 2, 2 ); // so that it sees itself
		m_component.setVisible( false );
		super.add( m_component );
		// The top container is added after the canvas, so it comes later in the child order.
		installTopContainer();
	}

	private void installTopContainer()
	{ 
	    try {	
	        // Called by reflection, so the code still loads where this JDK-private class is
	        // missing. Any failure is ignored. An empty cutout shape is meant to stop the
	        // lightweight top container from cutting holes in heavyweight siblings.
	        Class.forName("com.sun.awt.AWTUtilities")
	        .getMethod("setComponentMixingCutoutShape", 
	                new Class[] {Component.class, Shape.class})
	                .invoke(null, new Object[] {m_topContainer, new Rectangle()});
	    } catch(Throwable t) {
	        // ignore.
	    }
	    super.add(m_topContainer);
	}
	
	/**
	 * Get the shareable component for this scrolled component.
	 */
	public Component getShareableComponent()
    {
		return m_component;
	}
	
	
	/** set the shareable component in the scrolled canvas.
	 */
	void setShareableComponent( Component shareable )
	{
		// Only the field is replaced; the new component is not added as a child and the old canvas
		// is not removed.
		m_component = shareable;
	}

	
    /**
     * We will use our own layout management, so this is effectively a no-op
     */
	public void setLayout( LayoutManager layoutManager ) { }


    /**
     * We will use our own layout management, so this is effectively a no-op
     */
	public void addComponent( Component comp ) { }
	
 
    /**
     * We will use our own layout management, so this is effectively a no-op
     */
	public void addComponent( Component comp, int index ) { }


    /**
     * We will use our own layout management, so this is effectively a no-op
     */
	public void addComponent( Component comp, Object param ) { }


    /**
     * We will use our own layout management, so this is effectively a no-op
     */
	public void addComponent( Component comp, Object param, int index ) { }


    /**
     * We will use our own layout management, so this is effectively a no-op
     */
	public void addComponent( String param, Component comp ) { }


	/**
	 * Access the client area of the scrollable component.
	 */
	public Component getClientArea( )
    {
		return m_client;
	}
    
    protected Container getTopContainer()
    {
        return m_topContainer;
    }
	
	
	
	/**
	 * Install or replace the current client area with the specified 
     * external component. This method will automatically un-install 
     * the current client area if it is currently installed.
	 */
	void setClientArea( Component component )
	{
		// Don't bother replacing itself.
		if ( m_client == component )
			return;

		// Remove ourself if we are already installed
		if ( m_client != null ) {
			// super.remove and super.add are used directly to reach Container behaviour.
			super.remove( m_client );
		}

		// Install new component
		m_client = component;
		if ( m_client != null ) {
			super.add( m_client );
		}
	}


	/**
	 * Access the specified scrollbar
	 */
	private Component getScrollbar( boolean isVertical ) {
		Component component = null;

		if ( isVertical ) {
			component = m_vScroll;
		} else {
			component = m_hScroll;
		}
		return component;
	}


	/**
	 * A short-hand method for access the horizontal scrollbar
	 */
	public Component getHorizontalScrollbar( )
	{
		return getScrollbar( false );
	}


	/**
	 * A short-hand method for access the vertical scrollbar
	 */
	public Component getVerticalScrollbar( )
	{
		return getScrollbar( true );
	}


    /**
     * Convenience routine for disabling / enabling both scrollbars at once
     * 
     * @param isEnabled flag indicating if enabled or disabled
     */
	public void setScrollbarsEnabled( boolean isEnabled )
	{
		if ( m_hScroll != null ) {
			m_hScroll.setEnabled( isEnabled );
		}

		if ( m_vScroll != null ) {
			m_vScroll.setEnabled( isEnabled );
		}
	}


    /**
     * Convenience routine for hiding both scrollbars at once
     */
	void hideScrollbars( )
    {
		 if ( m_hScroll != null )
				m_hScroll.setVisible( false );
		 if ( m_vScroll != null )
			 m_vScroll.setVisible( false );
	}

    /**
     * Set horizontal scrollbar.
     * 
     * @param scrollbar replacing scollbar
     */
	void setHorizontalScrollbar( Component scrollbar )
	{
		// Anything that is not Adjustable, including null, is silently ignored, so a scrollbar can
		// be replaced but never removed here.
		if ( scrollbar instanceof java.awt.Adjustable ) 
        {
			if ( m_hScroll != null ) {
				super.remove( m_hScroll );
			}
			m_hScroll = scrollbar;
			if ( m_hScroll != null ) {
				super.add( m_hScroll );
			}
		}
	}


    /**
     * Set vertical scrollbar.
     * 
     * @param scrollbar replacing scollbar
     */
	void setVerticalScrollbar( Component scrollbar )
	{
		if ( scrollbar instanceof java.awt.Adjustable ) 
        {
			if ( m_vScroll != null ) {
				super.remove( m_vScroll );
			}
			m_vScroll = scrollbar;
			if ( m_vScroll != null ) {
				super.add( m_vScroll );
			}
		}
	}


    /**
     * Retrieve inner client bounds of the scrolledcomponent.
     * 
     * @return bounds being requested
     */
	protected Rectangle getInnerBounds( )
	{
        // note bounds are relative to parent
		Rectangle bounds = getBounds();
		Insets    insets = getInsets();

		// With no insets, the origin is reset to 0,0 because getBounds is relative to the parent.
		if ( insets == null ) {
			bounds.x = bounds.y = 0;
		} else {
			bounds.x      = insets.left;
			bounds.y      = insets.top;
			bounds.width  = bounds.width  - (insets.left + insets.right);
			bounds.height = bounds.height - (insets.top  + insets.bottom);
		}
		
		return bounds;
	}


	//********************* Begin Public Methods. ***********************./

	/**
	 * Main Layout routine
	 */
	public void doLayout( )
	{
		Rectangle hRect = getInnerBounds( );
		Component hScroll = this.getHorizontalScrollbar( );
		Component vScroll = this.getVerticalScrollbar( );
        int scrollbarThickness = getScrollbarThickness();

		// Adjust the size of the client area so that it doesn't overlap with
		// either scroll bar
		if ( hScroll != null && hScroll.isVisible() ) hRect.height -= scrollbarThickness;
		// Only visible scrollbars take up space; a hidden one gives its strip back to the client
		// area.
		if ( vScroll != null && vScroll.isVisible() ) hRect.width  -= scrollbarThickness;

		// Place the client area.
		if ( m_client != null )
        {
			m_client.setBounds( hRect );
		}
        // The top container always covers exactly the client rectangle so its children overlay the
        // client.
        m_topContainer.setBounds(hRect);

		// Specify the horizontal scrollbar
		if ( hScroll != null && hScroll.isVisible() )
		{
			hScroll.setBounds( hRect.x,
                               hRect.y + hRect.height,
                               hRect.width,
                               scrollbarThickness );
		}

		// Specify the vertical scrollbar
		if ( vScroll != null && vScroll.isVisible() )
		{
			// Each scrollbar is placed just past the reduced client rectangle, so the bottom-right
			// corner square stays empty when both are visible.
			vScroll.setBounds( hRect.x + hRect.width,
                               hRect.y,
                               scrollbarThickness,
                               hRect.height );
		}
	}


	/**
	 * Invalidates, validates and repaints this component.
	 */
	public final void redoLayout( )
    {
		invalidate();
		validate();
		repaint();
	}

	public final int  getScrollbarThickness( )         
    { 
        return m_sbThickness; 
    }

	public final void setScrollbarThickness( int thickness )
	{
		// Thicknesses of 4 or less are ignored, and an unchanged value avoids an extra relayout.
		if ( thickness > 4 && m_sbThickness != thickness )
		{
			m_sbThickness = thickness;
			redoLayout();
		}
    }

    /**
     * Used to force the scrollbars to be always on/or auto scrolling.
     */
    public final int getScrollbarPolicy()
    {
        return m_scrollBarPolicy;
    }
    
    public final void setScrollbarPolicy(int scrollbars)
    {
        if(m_scrollBarPolicy != scrollbars) {
            m_scrollBarPolicy = scrollbars;
            redoLayout();
        }
    }
    
	public final void setDefaultScrollbarPolicy( int scrollbarPolicy )
	{
        m_defaultScrollBarPolicy = scrollbarPolicy;
	}

	public final int getDefaultScrollbarPolicy()
	{
	    return m_defaultScrollBarPolicy;
	}
	
    /**
     * Is the scrollbars on by intention.
     */
    public final boolean isScrollbarsAlwaysOn()
    {
        return m_scrollBarPolicy == SCROLLBARS_ALLWAYS;
    }

    // Events get normalized to scrolle component by default.  Mouse/Key listeners
    // get added to client area, but should appear on the scrolledComponent.
    
    public void addMouseListener(MouseListener l)
    {
        // Listeners go to the client, so m_client must be set before listeners are added, or this
        // throws NullPointerException.
        m_client.addMouseListener(l);
    }
    
    public void removeMouseListener(MouseListener l)
    {
        m_client.removeMouseListener(l);
    }
    
    public void addMouseMotionListener(MouseMotionListener l)
    {
        m_client.addMouseMotionListener(l);
    }
    
    public void removeMouseMotionListener(MouseMotionListener l)
    {
        m_client.removeMouseMotionListener(l);
    }
    
	//********************* Begin Member Variables. ***********************./
	private int	m_scrollBarPolicy       = SCROLLBARS_AS_NEEDED;
    private int m_defaultScrollBarPolicy = SCROLLBARS_AS_NEEDED;
	private int	m_sbThickness      	    = 17;
    
	private Component 				m_hScroll;			// horizontal scrollbar
	private Component 				m_vScroll;			// vertical scrollbar
	
    // the shareable component.
    private Component	            m_component        = new Canvas();

    // the client area of this scrolledcomponent.
	protected Component		m_client           = null;

    // the top container that is added as a child to the scrolledcomponent.
    private Container       m_topContainer     = new TopContainer();

        private class TopContainer extends Container
    {
        TopContainer()
        {
        }
        
        public void update(Graphics g)
        {
          // Painting without clearing first avoids flicker over the client area.
          paint(g); 
        }
            
        public Cursor getCursor()
        {
            // Reports the client's cursor so the cursor does not change over the overlaid
            // container.
            return m_client.getCursor();
        }
            
        public void addMouseListener(MouseListener l)
        {
            // Only the Swing popup menu mouse grabber is accepted. Every other listener is dropped
            // so events fall through to the client.
            if("javax.swing.plaf.basic.BasicPopupMenuUI$MouseGrabber".
                equals(l.getClass().getName()))
                super.addMouseListener(l);
        }

    }  
    
}
