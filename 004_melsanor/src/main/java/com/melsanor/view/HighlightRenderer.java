package com.melsanor.view;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.Vec2DShowEntity;
import com.melsanor.core.VueRemoteException;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.gui.CTimer;
import com.melsanor.gui.GUIFactory;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityDefinition;
import com.melsanor.jvue2d.Vue2DEntityDefinitionEnumerator;
import com.melsanor.jvue2d.Vue2DEntityEnumerator;
import com.melsanor.model.CachedOverlay;
import com.melsanor.model.EcadDesignModel;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.VueBean;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class is in charge of rendering highlights
 * 
 */
public class HighlightRenderer extends EntityRenderer
{
  // for highlight flashing
  private static final int BASE_SIZE = 6;
  private static final int FLASH_COUNT = 24;
  private static final int SIZE_STEP = 6;
  private static final int MIN_AREA_RATIO = 10000;
  private static final int TIMER_DELAY_MS = 50;
  private static final Color XOR_COLOR = new Color( 255, 255, 255 );
  private static final int STROKE_WIDTH = 3;

  private Vector lastHighlights = new Vector();
  private CTimer timer = null;
  private int flashCount = 0;
  private Object lock = new Object();
  
  /**
   * Render the highlighted entities of cached overlay in the
   * specified graphic context using the specified options and 
   * termProc.
   * @param g0
   * @param renderOptions
   * @param cachedOverlay
   * @param termProc
   * @exception InterruptedException
   * @return the termProc that was set as a result of this method
   */
  @Override
  public int render( Graphics g0, RenderOptions renderOptions,
    CachedOverlay cachedOverlay, int termProc ) throws InterruptedException
  {
    int rvTermProc = 0;
    // The model decides whether highlights are drawn entity by entity or from a prebuilt image.
    // Either path returns the termProc it produced.
    if ( ( ( EcadDesignModel ) cachedOverlay ).isEntityRendering() ){
      rvTermProc = renderHighlightedEntities(g0,renderOptions,cachedOverlay, termProc);
    } else {
      rvTermProc = renderHighlightedImage(g0,renderOptions, cachedOverlay, termProc);
    }
    return rvTermProc;
  }

  /**
   * Render the highlighted entities based on the specified params.
   * @param g graphics
   * @param renderOptions
   * @param cachedOverlay
   * @param termProc
   * @throws InterruptedException
   * @return the updated terProc
   */
  public int renderHighlightedEntities(Graphics g, RenderOptions renderOptions, 
      CachedOverlay cachedOverlay, int termProc) throws InterruptedException
  {
    int rvTermProc = termProc;
    if ( renderOptions.isShowHighlights() )
    {
      EcadDesignModel ecadDesignModel = (EcadDesignModel)cachedOverlay;
      if ( ecadDesignModel.getEntityModel() != null )
      {
        Vec2DShowEntity[] showEnts = expandHighlights( ecadDesignModel );
        if ( showEnts != null && showEnts.length > 0 )
        {
          rvTermProc = renderHighlights(g,renderOptions, cachedOverlay, showEnts, 
            termProc);
        }
      }
      // Flashing runs only when rendering returned 3, and even without an entity model it still
      // compares the highlighted set.
      if ( rvTermProc == 3 )
      {
        flashHighlights( ecadDesignModel );
      }
    } // end if (isShowHighlights)
    return rvTermProc;
  }

  /**
   * Render highlights using an image
   * @param g0 graphics
   * @param renderOptions
   * @param cachedOverlay
   * @param termProc
   * @throws InterruptedException
   * @return the updated terProc
   */
  public int renderHighlightedImage( Graphics g0, 
    RenderOptions renderOptions, CachedOverlay cachedOverlay, int termProc ) 
    throws InterruptedException
  {
    int rvTermProc = termProc;
    if ( renderOptions.isShowHighlights() ) {  
      EcadDesignModel edm = ( EcadDesignModel )cachedOverlay;
      //only do highlights if there are any
      if ( edm.getHighlight().getHighlightedEntities().hasMoreElements() ) {
        //dim visible and highlights 
        CGraphics2D g2D = null;
        if ( renderOptions.isModeEnabled( 4194304 ) )
        {
          g2D = Graphics2DFactory.createGraphics2D(g0);
          dimVisible(g2D, renderOptions,
            renderOptions.getDimLevel() );
        }
  
        // The highlight image is only drawn when termProc is 3. Other values leave just the
        // dimming applied above.
        if ( termProc == 3 ) {
          // render the highlights into an image using a copy of the options
          // and draw that image
          
          try {
            RenderOptions saveRenderOptions = null;
            boolean isRendered = false;
            // The copy of the options, the image fetch and the draw all happen under the render
            // lock.
            synchronized( getRenderLock() ) {
              // The options are copied so the mode changes below do not alter the caller's
              // options.
              saveRenderOptions = new RenderOptions( renderOptions );
              saveRenderOptions.disableMode( 4194304 );
              saveRenderOptions.disableMode( 134217728 );
              saveRenderOptions.enableMode( 32768 );
  
              Image image = edm.getHighlightImage( saveRenderOptions );
              if ( image != null )
              {
                PAN_CtlRange dest = renderOptions.getDestination();
                // The destination's minimum corner is rounded to the nearest pixel to place the
                // image.
                int x = (int)Math.rint( dest.min.x );
                int y = (int)Math.rint( dest.min.y );
                
                synchronized ( renderOptions.getImageLock() )
                {
                  isRendered = g0.drawImage( image, x, y, 
                    (Color) null, renderOptions.getComponent() );
                }
                // The image is flushed right after drawing, whether or not the draw completed.
                image.flush();
                if ( !isRendered )
                {
                  Messages.error( "Failed to draw Image !" );
                  // A failed draw returns 0 instead of the incoming termProc.
                  return 0;
                }
              }
            }
          } catch (VueRemoteException e) {
            Messages.debugMsg("Exception while loading image", e);
            // A remote failure is logged and surfaces to the caller as a NullPointerException.
            throw new NullPointerException( "Error loading image" );
          }
        }
  
      } // end if (hasMoreElements())
    } // end if (isShowHighlights)
    return rvTermProc;
  }

  /**
   * Expand highlights in the model: a highlighted entity of an abstract
   * type is replaced by the entities that refer to it by name.
   * 
   * @return the expanded highlights, or null if there are none
   */
  private Vec2DShowEntity[] expandHighlights( EcadDesignModel ecadDesignModel )
  {
    // Entities come out of the highlight enumeration in its own order, and the result keeps that
    // order, with abstract entries replaced in place by their expansions.
    Enumeration e = ecadDesignModel.getHighlight().getHighlightedEntities();
    Vector expandedList = new Vector();

    while ( e.hasMoreElements() )
    {
      Vue2DEntity entity = (Vue2DEntity)e.nextElement();
      Vue2DEntityDefinition def = 
          ecadDesignModel.getEntityDefinition( entity.getType() );
      // An abstract highlight is never added itself. If no entity refers to it by name, it adds
      // nothing, so it can vanish from the result entirely.
      if ( def.isAbstract() )
      {
        Vector sameNameEntities = findSameNameEntities( 
          ecadDesignModel, entity );
        // Every linked entity inherits the abstract highlight's mode, color and action, so they
        // all render alike.
        Vec2DShowEntity highlight = 
          ecadDesignModel.getHighlight().getHighlight(entity);
        int mode = highlight.getMode();
        int color = highlight.getColor();
        int action = highlight.getAction();

        // highlight the entities with the same name
        for ( int i = 0; i < sameNameEntities.size(); i++ )
        {
          Vue2DEntity linkedEntity = (Vue2DEntity)sameNameEntities.elementAt( i );
          Vec2DShowEntity showEntity = 
            new Vec2DShowEntity( linkedEntity.getType(), linkedEntity
            .getName(), mode, color, action );
          // The handle is copied so each new show entity points at the concrete entity, not only
          // at its type and name.
          showEntity.setHandle( linkedEntity.getHandle() );
          expandedList.addElement( showEntity );
        }
      }
      else
      {
        expandedList.addElement( ecadDesignModel.getHighlight()
              .getHighlight( entity ) );
      }
    }
    Vec2DShowEntity[] showEnts = null;
    // An empty expansion yields null rather than an empty array, and callers test for both.
    if ( expandedList.size() > 0 )
    {
      showEnts = new Vec2DShowEntity[expandedList.size()];
      expandedList.copyInto( showEnts );
    }            
    return showEnts;
  }

  /**
   * Gather the entities whose attribute named after the handled entity's
   * type holds the handled entity's name.
   * @param edm
   * @param handledEntity
   * @return the matching entities
   */
  private Vector findSameNameEntities(final EcadDesignModel edm, 
	      final Vue2DEntity handledEntity) 
  {
    // This works in two passes: first collect the types that define an attribute named after the
    // handled entity's type, then enumerate only entities of those types.
    final Vector types = new Vector();
    Vue2DEntityDefinitionEnumerator defEnumer = 
      new Vue2DEntityDefinitionEnumerator()
    {
      public int getNumTypes() 
      {
        return -1;
      }
      public String getType( int typeIndex )
      {
        return null;
      }
      public void nextDefinition( Vue2DEntityDefinition def )
      {
        // check if this type has an attribute named after the handled
        // entity's type; if yes add to types vector to be enumerated
        // in the next step
        if ( def.isAttributeDefined( handledEntity.getType() ) )
        {
          types.addElement( def.getType() );
        }
      }
    };
    edm.enumEntityDefinitions( defEnumer );
    final Vector entities = new Vector();
    Vue2DEntityEnumerator ve = 
      new Vue2DEntityEnumerator()
    {
      public int getNumTypes()
      {
        return types.size();
      }
      public String getType( int index )
      {
        return (String) types.elementAt(index);
      }
      public int getNumEntities( String type )
      {
        return -1;
      }
      public String getEntityName( String type, int index )
      {
        return null;
      }
      public void nextEntity( Vue2DEntity ent )
      {
        // highlight entities with same handled entity name.
        if ( handledEntity.getName().equals(
            ent.getAttribute( handledEntity.getType() ) ) )
        {
          entities.addElement( ent );
        }
      }
    };
    edm.enumEntities( ve );
    return entities; 
  }
  
  
  /**
   * Flash a shrinking box around small highlighted entities
   */
  private void flashHighlights( EcadDesignModel ecadDesignModel )
  { 
    // The count is reset on every render, even when nothing changed, so a flash in progress
    // restarts its shrinking sequence.
    resetFlashCount();
    
    // Flashing starts only when the highlighted set differs from the previous call. Repeated
    // renders of the same highlights do not flash again.
    if ( !highlightsChanged( ecadDesignModel ) ) 
      return;
    
    // Only one timer runs at a time. The old one is stopped before a new one is created for the
    // new highlight set.
    if ( timer != null )
    {
      timer.stop();
      timer = null;
      resetFlashCount();
    }

    // locate all entities to be highlighted
    PAN_CtlRange[] boxes = collectHighlightRanges( ecadDesignModel );
    
    // if no qualified boxes, we don't need to flash anything
    if ( boxes == null || boxes.length <= 0 ) return;
    
    // grab everything needed by the listener
    VueBean vueBean = ecadDesignModel.getOwner().getViewer().getVueBean();
    timer = GUIFactory.createTimer( TIMER_DELAY_MS, 
        new FlashListener( vueBean, boxes ) );
    timer.restart();
  }

  private void resetFlashCount()
  {
    synchronized (lock)
    {
      flashCount = 0;
    }
  }
  
  /** Determine if highlights have changed since the last flashing.
   */
  private boolean highlightsChanged( EcadDesignModel ecadDesignModel )
  {
    Enumeration e = ecadDesignModel.getHighlight().getHighlightedEntities();
    Vector newHighlights = new Vector();
    while ( e.hasMoreElements() )
    {
      Vue2DEntity highlight = (Vue2DEntity) e.nextElement();
      newHighlights.addElement( highlight );
    }      

    // first, check if we have any change
    boolean changed = true;
    int size = newHighlights.size();
    if ( lastHighlights.size() == size )
    {
      changed = false;
      if ( size != 0 )
      {
        for ( int i = 0; i < size; i++ )
        {
          // now check if we have different entities
          if ( lastHighlights.elementAt(i) != newHighlights.elementAt(i) )
          {
            changed = true;
            break;
          }
        }
      }
    }
    
    // The stored list is replaced only on change. Two empty lists count as unchanged, and that
    // empty list is kept.
    if ( changed ) lastHighlights = newHighlights;
    
    return changed;
  }
  /**
   * Returns an array of CtlRange instances, in client coordinates, for the
   * highlighted entities that qualify for flashing.
   * @return an array of highlight bounds information
   */
  private PAN_CtlRange[] collectHighlightRanges( EcadDesignModel ecadDesignModel )
  {
    Vector ranges = new Vector();
    
    Enumeration e = ecadDesignModel.getHighlight().getHighlightedEntities();

    VueBean vueBean = ecadDesignModel.getOwner().getViewer().getVueBean();

    while ( e.hasMoreElements() )
    {
      Vue2DEntity ent = (Vue2DEntity)e.nextElement();
      PAN_CtlRange boundsInfo = ent.getExtents();
      if ( boundsInfo == null ) continue;
      
      // The extents are copied because worldToClient converts its argument in place.
      boundsInfo = new PAN_CtlRange( boundsInfo );
      vueBean.worldToClient( boundsInfo );
      if ( isLargeVisibleRange( vueBean, boundsInfo ) )
        ranges.addElement( boundsInfo );        
    }
    
    PAN_CtlRange[] boxes = null;
    if ( ranges.size() > 0 )
    {
      boxes = new PAN_CtlRange[ranges.size()];
      ranges.copyInto( boxes );
    }    
    return boxes;
  }

  private boolean isLargeVisibleRange( VueBean vueBean, PAN_CtlRange boundsInfo )
  {
    final int minSize = 16;
    // if the width or the height reaches minSize, the range is not flashed
    if ( boundsInfo != null 
          && ( boundsInfo.width() >= minSize || boundsInfo.height() >= minSize ) )
      return false;
    
    PAN_CtlRange viewBox = vueBean.getViewExtents();
    // The view extents are converted to client coordinates so they can be compared with the
    // already converted box.
    vueBean.worldToClient( viewBox );
    
    // if the center point is not visible, return false
    if ( !viewBox.contains( boundsInfo.center() ) )
      return false;
    
    // if the view is large enough compared to the box, return true, otherwise false
    double boxArea = Math.abs( boundsInfo.width() * boundsInfo.height() );
    double viewArea = Math.abs( viewBox.width() * viewBox.height() );

    // For example, a 1000x800 view (800000) against an 8x8 box (64) gives a ratio of 12500. That
    // exceeds 10000, so the box flashes. A zero-area box gives an infinite ratio when the view
    // area is positive.
    return ( 1.0 * viewArea / boxArea ) > MIN_AREA_RATIO;
  }
  
  //
  // Listener to actually draw the flashing XOR boxes
  //
  class FlashListener implements ActionListener
  {
    VueBean bean = null;
    PAN_CtlRange[] ranges = null;
    
    public FlashListener( VueBean vueBean, PAN_CtlRange[] boxes )
    {
      this.bean = vueBean;
      this.ranges = boxes;
    }
    
    public void actionPerformed(ActionEvent e)
    {
      // This shares the lock with resetFlashCount, so a count reset from the render path cannot
      // interleave with a tick's read and increment.
      synchronized ( lock )
      {
        // prepare for the drawing
        Graphics graphics = bean.getClientArea().getGraphics();
        if ( graphics == null ) return;
        
        // paint on the client area surface
        CGraphics2D g = Graphics2DFactory.createGraphics2D(graphics);
        try
        {
          g.setBackground( bean.getBackground() );
          g.setStroke( Graphics2DFactory.createBasicStroke( (float) STROKE_WIDTH ) );
          g.setXORMode( XOR_COLOR );

          // With FLASH_COUNT 24, SIZE_STEP 6 and ticks 0 to 5, the half-widths are 24, 24, 18, 18,
          // 12, 12. In XOR mode, drawing the same box twice restores the pixels, so each size
          // appears on one tick and is erased on the next, leaving the screen unchanged after six
          // ticks.
          int boxWidth = FLASH_COUNT - ( flashCount / 2 ) * SIZE_STEP;

          for ( int i = 0; i < ranges.length; i++ )
          {
            PAN_CtlPoint boxCenter = ranges[i].center();
            g.drawRect( boxCenter.x-boxWidth, boxCenter.y-boxWidth,
              2*boxWidth, 2*boxWidth );
          }

          flashCount++;
          // BASE_SIZE (6) is even, so the last box drawn is also erased before the timer stops.
          if ( flashCount >= BASE_SIZE )
          {
            timer.stop();
            timer = null;
            resetFlashCount();
          }
        }
        finally
        {
          g.dispose();
        }
      }
    }
  }
}
