/*
 * Drives zooming of the active preview frame from the In/Out/Fit menu choices, from the '+', '-'
 * and Ctrl keys on the frame, and from left clicks on the preview's client area. The zoomMode
 * field decides whether a click zooms in or out: menu choices set it, and a Ctrl press and the
 * following release each flip it. updateCursor shows the matching zoom cursor while
 * pointerOverFrame is true. Zooming in is refused once the page range reaches five times the
 * client size in either direction, and zooming out applies only while the page range is larger
 * than the client area. addViewToContext and removeViewFromContext attach and detach the
 * listeners, removing before adding so a repeated call leaves one registration.
 */
package com.melsanor.vueaction;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.graphics.CursorFactory;
import com.melsanor.util.Util;
import com.melsanor.vueframe.AbstractInternalFrame;
import com.melsanor.vueframe.PreviewInternalFrame;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public class VueActionPreviewZoom extends VueActionMultiMenu implements KeyListener,
                                                                        MouseListener,
                                                                        MouseMotionListener {

    /* constants for zoom resources and labels for choices */
    private final static String zoomResourceKeys[] = {"PREVIEW_ZOOM_IN",
                                                      "PREVIEW_ZOOM_OUT", 
                                                      "PREVIEW_ZOOM_FIT"};
                                                      
    /**
     * Labels pair by index with zoomResourceKeys, and choiceAction's cases 0, 1 and 2 follow the
     * same In, Out, Fit order.
     */
    private final static String zoomLabels[] ={"In","Out","Fit"};
    
    private final static int ZOOM_OUT_MODE = 1;
    /**
     * Ratio of page range to client size, not a percent. zoomInAt allows zooming only while both
     * ratios are below 5.
     */
    private final static int ZOOM_IN_LIMIT = 5;
    
    private final static int ZOOM_IN_MODE = 0;
    
    private final static int ZOOM_CTRL_MODE = 1;
    
    
    /**
     * Cursor indices 0, 14 and 15 are CursorFactory identifiers for the default, zoom-in and
     * zoom-out cursors.
     */
    private static Cursor defaultCursor = CursorFactory.getCursor(0);
   
    private static Cursor zoomInCursor = CursorFactory.getCursor(14);
    
    private static Cursor zoomOutCursor = CursorFactory.getCursor(15);
    
    /**
     * Updated only by mouseMoved, so it stays false until the pointer first moves within the
     * preview's visible range.
     */
    private boolean pointerOverFrame = false;
    
    //0 = ZoomIn, 1 = ZoomOut
    private int zoomMode = ZOOM_IN_MODE;
    
    //True while a key is held down, so that a held Ctrl key does not toggle the zoom mode again
    private boolean ctrlPressed = false;
    
    /** constructor calls superclass constructor with necessary parameters */ 
    public VueActionPreviewZoom() {
        // The key and label arrays go to the superclass positionally; the other slots are null.
        super(null, null, null, null, zoomResourceKeys, null, zoomLabels);
    }
    


    /**
     * Mouse listeners attach only if a preview is active at this moment, while the key listener
     * always goes on the frame.
     */
    public void addViewToContext( Object context, String key) {
      super.addViewToContext(context,key);
      /**Only listen for mouse events if we are building this context
         for the Preview rather than just Preview tab. 
       **/
      PreviewInternalFrame aFrame = getPreviewFrame();
      if (aFrame != null) {
          // Removing before adding means calling this twice does not deliver each mouse event
          // twice.
          aFrame.getClientArea().removeMouseListener(this);
          aFrame.getClientArea().removeMouseMotionListener(this);
          aFrame.getClientArea().addMouseListener(this);
          aFrame.getClientArea().addMouseMotionListener(this);
      }
      
      //While Ctrl is pressed the cursor may be on different places, 
      //so we use the KeyListener and MouseMotionListener.
      getFrame().removeKeyListener(this);
      getFrame().addKeyListener(this);
      
   }
    
    /**
     * Detaches from whichever preview is active now, then drops the frame key listener.
     */
    public void removeViewFromContext( Object context) {
      super.removeViewFromContext(context);
      /**Only listen for mouse events if we are building this context
         for the Preview rather than just Preview tab. 
       **/
      PreviewInternalFrame aFrame = getPreviewFrame();
      if (aFrame != null) {
          aFrame.getClientArea().removeMouseListener(this);
          aFrame.getClientArea().removeMouseMotionListener(this);
      }
      
      //remove the KeyListener
      getFrame().removeKeyListener(this);
    }

       
    /** override to do nothing so the zoom choices are never enabled or disabled */
    public void setEnabled(boolean onOff) {
    }
    
    
    private PreviewInternalFrame getPreviewFrame() {
       AbstractInternalFrame aFrame = getFrame().getActiveView();
       if (aFrame instanceof  PreviewInternalFrame) {
           return (PreviewInternalFrame) aFrame;
       }
       return null;
    }
    
    ////////////////////////////////////////////////////////////
    //    V u e A c t i o n      O v e r r i d e    methods    //
    ////////////////////////////////////////////////////////////
    public void choiceAction( int choice) {
        // Choices are ignored without an initialized preview. Fit resets the zoom and returns
        // click mode to zoom-in.
        PreviewInternalFrame aFrame = getPreviewFrame();
         if (aFrame != null  && aFrame.isInitialized()) {          
            switch (choice) {
               case 0:
                    zoomIn(aFrame);
                    zoomMode = ZOOM_IN_MODE;
                    break;
               case 1:
                    zoomOut(aFrame);
                    zoomMode = ZOOM_OUT_MODE;
                    break;
                case 2:
                    aFrame.resetZoom();
                    zoomMode = ZOOM_IN_MODE;
                    break;
                default:
                    break;        
            }
            // The cursor is refreshed because the choice may have changed zoomMode.
            updateCursor(aFrame);
            // Return to original window
            getFrame().getOwnerFrame().requestFocus();
         }
    }
    
        
    /*
       releasing Ctrl switches the zoom mode back
    */
    public void keyReleased(KeyEvent e) {
        // Cleared on release of any key, not only Ctrl, which lets the next Ctrl press flip the
        // mode again.
        ctrlPressed = false;
        PreviewInternalFrame aFrame = getPreviewFrame();
        if (aFrame != null && aFrame.isInitialized()) {
              // Undoes the flip made on the press. For example, mode in, press Ctrl gives out,
              // release gives in again.
              if ((e.getKeyCode() == KeyEvent.VK_CONTROL)) {
                  if (zoomMode == ZOOM_IN_MODE)
                     zoomMode = ZOOM_OUT_MODE;
                  else if (zoomMode == ZOOM_OUT_MODE) 
                      zoomMode = ZOOM_IN_MODE;
                  
                 updateCursor(aFrame);
              }
        }
    }
    
    
    /*
       '+' zooms in, '-' zooms out and pressing Ctrl toggles the zoom mode
    */
    public void keyPressed(KeyEvent e) {
        // '+' and '-' are matched by typed character and zoom without touching zoomMode.
        PreviewInternalFrame aFrame = getPreviewFrame();   
        if (aFrame != null && aFrame.isInitialized()) {
            if (e.getKeyChar() == '+') {
               zoomIn(aFrame);
               
            } else if (e.getKeyChar() == '-') {
               zoomOut(aFrame);
              
            } else if (e.getKeyCode() == KeyEvent.VK_CONTROL &&
                       !ctrlPressed) {
                // Guarded by ctrlPressed so repeated press events while Ctrl is held flip the mode
                // only once.
                if (zoomMode == ZOOM_IN_MODE)
                     zoomMode = ZOOM_OUT_MODE;
                else if (zoomMode == ZOOM_OUT_MODE) 
                     zoomMode = ZOOM_IN_MODE;
                updateCursor(aFrame);
            }
            
         }   
        // Set after every press of any key, so Ctrl pressed while another key is held does not
        // flip the mode.
        ctrlPressed = true; 
    }
    
        
    public void keyTyped(KeyEvent e){
    }
    
    public void mouseClicked(MouseEvent e)
    {
        PreviewInternalFrame aFrame = getPreviewFrame();
        if (aFrame != null && aFrame.isInitialized()) {
            PAN_CtlPoint clientPoint = new PAN_CtlPoint(e.getPoint());
            if (aFrame.getVisibleRange().contains(clientPoint)) {
               if (Util.isLeftButtonPressed(e)) {
                   // Ctrl held on the click inverts the mode for that click only, unless the key
                   // listener already flipped zoomMode (ctrlPressed true). For example, with mode
                   // in and Ctrl seen by keyPressed, zoomMode is already out and the click zooms
                   // out.
                   int actualZoomMode = zoomMode;
                   if (e.isControlDown() && !ctrlPressed) {
                       if (zoomMode == ZOOM_IN_MODE)
                          actualZoomMode = ZOOM_OUT_MODE;
                       else if (zoomMode == ZOOM_OUT_MODE) 
                          actualZoomMode = ZOOM_IN_MODE;
                   }
                   if (actualZoomMode == ZOOM_IN_MODE) {
                       // Only zooming in uses the clicked point; zooming out ignores it.
                       zoomInAt(aFrame, clientPoint);  
                   } else if (actualZoomMode == ZOOM_OUT_MODE) {
                       zoomOut(aFrame);
                   }
               } 
            } 
       
        }

        // Focus returns to the owner window after every click, including clicks outside the
        // visible range.
        getFrame().getOwnerFrame().requestFocus();
    }

     public void mousePressed(MouseEvent e)
     {      
     }

     public void mouseReleased(MouseEvent e)
     {
     }

     public void mouseEntered(MouseEvent e)
     {

     }

     public void mouseExited(MouseEvent e)
     {
         
     }
    
     public void mouseDragged(MouseEvent e) {
     
     }
     /**
      * Tracks whether the pointer is within the preview's visible range and refreshes the cursor
      * on every move.
      */
     public void mouseMoved(MouseEvent e) {
         PreviewInternalFrame aFrame = getPreviewFrame();
         if (aFrame != null && aFrame.isInitialized()) {
             PAN_CtlPoint clientPoint = new PAN_CtlPoint(e.getPoint());
             if (aFrame.getVisibleRange().contains(clientPoint)) {
                 pointerOverFrame = true;
             } else if (pointerOverFrame)  {
                pointerOverFrame = false;
             }
             updateCursor(aFrame);
         }
     
     }
     
     private void zoomIn(PreviewInternalFrame frame) {
          // Passes a null point, leaving the choice of zoom centre to the frame.
          zoomInAt(frame, null);
     }
     
     /**
      * For example, a page range 2000 wide in a 500-pixel client gives a ratio of 4, so zooming
      * proceeds; 2600 gives 5.2 and is refused. Both width and height ratios must be under the
      * limit.
      */
     private void zoomInAt(PreviewInternalFrame frame, PAN_CtlPoint point) {
          PAN_CtlRange range = frame.getPageRange();
          Dimension frameSize = getFrameSize();
          double rangeWidth = range.getWidth();
          double rangeHeight = range.getHeight();
          double widthPercent = rangeWidth/frameSize.width;
          double heightPercent = rangeHeight/frameSize.height;
          
          if ((widthPercent < ZOOM_IN_LIMIT) && 
                   (heightPercent < ZOOM_IN_LIMIT)) {
                   frame.zoomInAt(point);
          }
     }
     
     
     /**
      * Zooms out only while either ratio exceeds 1. For example, a width ratio of 1.2 zooms out,
      * while 0.9 for width and 0.8 for height does nothing.
      */
     private void zoomOut(PreviewInternalFrame frame) {
          PAN_CtlRange range = frame.getPageRange();
          Dimension frameSize = getFrameSize(); 
          double widthPercent = range.getWidth();
          double heightPercent = range.getHeight();
          widthPercent = widthPercent/frameSize.width;
          heightPercent = heightPercent/frameSize.height;  
          if ((widthPercent > 1) || 
                   (heightPercent >  1)) {
                frame.zoomOut();
                range = frame.getPageRange();
                widthPercent = range.getWidth();
                heightPercent = range.getHeight();
                widthPercent = widthPercent/frameSize.width;
                heightPercent = heightPercent/frameSize.height;  
          }
     }
    
     /**
      * Outside the visible range the default cursor is shown whatever the mode.
      */
     private void updateCursor(PreviewInternalFrame aFrame) {
          if (pointerOverFrame) {
              if (zoomMode == ZOOM_IN_MODE)
                    aFrame.setCursor(zoomInCursor);
              else if (zoomMode == ZOOM_OUT_MODE) 
                    aFrame.setCursor(zoomOutCursor);
          } else 
               aFrame.setCursor(defaultCursor);
     }
     
     /**
      * Returns the active preview's client area size, or null without a preview.
      */
     private Dimension getFrameSize() {
         Dimension retVal = null;
         PreviewInternalFrame aFrame = getPreviewFrame();
         if (aFrame != null) {
             retVal = aFrame.getClientArea().getSize();
         }
         return retVal;
     }
     
     
    
}
