package com.melsanor.vueaction;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.graphics.CursorFactory;
import com.melsanor.util.Util;
import com.melsanor.vueframe.PreviewView;
import com.melsanor.vueframe.View;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * A VueAction class for zooming in and out on preview documents.
 */
public class VueActionPreviewZoom extends VueActionMultiMenu implements KeyListener, MouseListener, MouseMotionListener {

    /**
     * True while the mouse is over the page area; it decides between the zoom cursors and the
     * default cursor.
     */
    private boolean hovering;

    /**
     * Holds ZOOM_IN_CHOICE or ZOOM_OUT_CHOICE; Ctrl flips it while held down.
     */
    private int zoomMode;

    /**
     * Set on any key press and cleared on any release, so the Ctrl toggle runs only once per press
     * despite key repeat.
     */
    private boolean ctrlDown;

    private static final String[] zoomLabelKeys = new String[] {"PREVIEW_ZOOM_IN", "PREVIEW_ZOOM_OUT", "PREVIEW_ZOOM_FIT"};

    private static final String[] zoomChoiceNames = new String[] {"In", "Out", "Fit"};
    
    private static final int DEFAULT_ZOOM_MODE = 1;
    
    private static final int MAX_ZOOM_RATIO = 5;
    
    private static final int ZOOM_IN_CHOICE = 0;
    private static final int ZOOM_OUT_CHOICE = 1;

    private static Cursor defaultCursor = CursorFactory.createCursor(Cursor.DEFAULT_CURSOR);
    private static Cursor zoomInCursor = CursorFactory.createCursor(14);
    private static Cursor zoomOutCursor = CursorFactory.createCursor(15);

    public VueActionPreviewZoom() {
        super( null, null, null, null, zoomLabelKeys, null, zoomChoiceNames);
        hovering = false;
        zoomMode = 0;
        ctrlDown = false;
    }
    
    public void addViewToContext(Object context, String path) {
    	super.addViewToContext(context, path);
    	PreviewView preview = getPreviewView();
        if (preview != null) {
        	// Removing the listeners before adding them keeps them from being registered twice
        	// when this method runs more than once.
        	preview.getCanvas().removeMouseListener(this);
            preview.getCanvas().removeMouseMotionListener(this);
            preview.getCanvas().addMouseListener(this);
        	preview.getCanvas().addMouseMotionListener(this);
        }
        getFrame().removeKeyListener(this);
        getFrame().addKeyListener(this);
    }
    
    public void removeViewFromContext(Object context) {
    	super.removeViewFromContext(context);
    	PreviewView preview = getPreviewView();
        if (preview != null) {
        	preview.getCanvas().removeMouseListener(this);
            preview.getCanvas().removeMouseMotionListener(this);
        }
        getFrame().removeKeyListener(this);
    }

    public void setEnabled(boolean flag) {
    }

    private PreviewView getPreviewView() {
        View v = getFrame().getActiveView();
        if ( v instanceof PreviewView )
            return (PreviewView) v;
        return null;
    }
    
    /**
     * Zooms the preview file in, out, or to fit the window depending upon which
     * choice is selected.
     *
     * @param choiceNum the choice number the user selected
     */
    public void choiceAction(int choiceNum) {
        PreviewView preview = getPreviewView();
        
        if (preview != null && preview.isReady())
        {
            switch(choiceNum)
            {
            case ZOOM_IN_CHOICE:
                zoomIn(preview);
                // let choice overwrite current zoom mode.
                zoomMode = ZOOM_IN_CHOICE; 
                break;
                
            case ZOOM_OUT_CHOICE:
                zoomOut(preview);
                // let choice overwrite current zoom mode.
                zoomMode = ZOOM_OUT_CHOICE; 
                break;
                
            // Fit leaves the mode at zoom in, so the next click zooms in.
            case 2: // Zoom fit
                preview.zoomFit();
                
                // let choice overwrite current zoom mode
                zoomMode = ZOOM_IN_CHOICE; 
                break;
            }
    
            updateCursor(preview);
    
            // Need the calling form's window to be active to receive
            // keystrokes.
            getFrame().getTopLevelParentFrame().requestFocus();
        }
    }
    
    /**
     * Switches between zooming in and out based on what modifier key was 
     * pressed.
     */
    public void keyPressed(KeyEvent e) {
        PreviewView preview = getPreviewView();
        if ( preview != null && preview.isReady() ){
            if (e.getKeyChar() == '+') {
                zoomIn(preview);
            } else if (e.getKeyChar() == '-') {
                zoomOut(preview);
            } else if (e.getKeyCode() == KeyEvent.VK_CONTROL && !ctrlDown) {
                if (zoomMode == ZOOM_IN_CHOICE) {
                    zoomMode = ZOOM_OUT_CHOICE;
                } else if (zoomMode == ZOOM_OUT_CHOICE) {
                    zoomMode = ZOOM_IN_CHOICE;
                }
                updateCursor(preview);
            }
        }
        // Set for every key, not only Ctrl, so a Ctrl press that follows another held key does not
        // flip the mode.
        ctrlDown = true;
    }

    /**
     * Toggles the zoom mode when the Ctrl key is released.
     */
    public void keyReleased(KeyEvent e) {
        ctrlDown = false;
        PreviewView preview = getPreviewView();
        if ( preview != null && preview.isReady() ){
            if (e.getKeyCode() == KeyEvent.VK_CONTROL) {
                if (zoomMode == ZOOM_IN_CHOICE) {
                    zoomMode = ZOOM_OUT_CHOICE;
                } else if (zoomMode == ZOOM_OUT_CHOICE) {
                    zoomMode = ZOOM_IN_CHOICE;
                }
                updateCursor(preview);
            }
        }
    }

    public void keyTyped(KeyEvent e) {
    }
    
    /**
     * Zooms in or out based on the current zoom mode.
     */
    public void mouseClicked(MouseEvent e) {
        PreviewView view = getPreviewView();
        if (view != null && view.isReady()) {
            PAN_CtlPoint pt = new PAN_CtlPoint(e.getPoint());
            if (view.getPageArea().contains(pt) && Util.isLeftButtonPressed( e )) {
                // initialize with current zoom mode
                int localZoomMode = zoomMode;
                
                // if ctrl is down but no key press toggled the mode, toggle here.
                if (e.isControlDown() && !ctrlDown) {
                	if (localZoomMode == ZOOM_IN_CHOICE) {
                		localZoomMode = ZOOM_OUT_CHOICE;
                	} else if (localZoomMode == ZOOM_OUT_CHOICE) {
                		localZoomMode = ZOOM_IN_CHOICE;
                	}
                }

                // Zoom in centres on the clicked point, while zoom out ignores the point.
                if (localZoomMode == ZOOM_IN_CHOICE) {
                    zoomInAt(view, pt);
                } else if (localZoomMode == ZOOM_OUT_CHOICE) {
                    zoomOut(view);
                }
            }
        }
        getFrame().getTopLevelParentFrame().requestFocus();
    }

    public void mouseEntered( MouseEvent evt ){
    }

    public void mouseExited( MouseEvent evt ){
    }

    public void mousePressed( MouseEvent evt ){
    }

    public void mouseReleased( MouseEvent evt ){
    }

    public void mouseDragged( MouseEvent evt ){
    }
    
    public void mouseMoved( MouseEvent evt ){
        PreviewView view = getPreviewView();
        if ( view != null && view.isReady() ){
            PAN_CtlPoint pt = new PAN_CtlPoint(evt.getPoint());
            
            if (view.getPageArea().contains(pt)) {
                hovering = true;
            } else if (hovering) {
                hovering = false;
            }
            updateCursor(view);
        }
    }

    /**
     * Zooms in on the document if its image is less than the maximum zoom ratio of the view size.
     */
    private void zoomIn(PreviewView view) {
        zoomInAt(view, null);
    }
    
    /**
     * Zooms in on the document at the given point if its image is less than the maximum
     * zoom ratio of the view size.
     */
    private void zoomInAt(PreviewView view, PAN_CtlPoint pt) {
        
        PAN_CtlRange range = view.getImageRange();
        
        Dimension d = getViewSize();
        
        // The ratio is image size over canvas size, e.g. a 5000-wide image on a 1000-wide canvas
        // gives 5, which is not below MAX_ZOOM_RATIO, so no further zoom in. A zero canvas size
        // gives infinity, which also blocks the zoom.
        double hRatio = range.getWidth() / d.width;
        double vRatio = range.getHeight() / d.height;
        
        if (hRatio < MAX_ZOOM_RATIO && vRatio < MAX_ZOOM_RATIO) {
        	view.zoomIn(pt);
        }
    }

    /**
     * Zooms out on the document while its image is larger than the view.
     */
    private void zoomOut(PreviewView view) {
        
        PAN_CtlRange range = view.getImageRange();
        
        Dimension d = getViewSize();
        
        double hRatio = range.getWidth() / d.width;
        double vRatio = range.getHeight() / d.height;
        
        // Only zoom out while the image exceeds the view.
        if (hRatio > 1 || vRatio > 1)
        {
        	view.zoomOut();
        	
            // Recompute the ratios after zooming.
            range = view.getImageRange();

            hRatio = range.getWidth() / d.width;
            vRatio = range.getHeight() / d.height;
        }
    }

    private void updateCursor(PreviewView view) {
        if (hovering) {
            if (zoomMode == ZOOM_IN_CHOICE) {
                view.setCursor(zoomInCursor);
            }
            else if (zoomMode == ZOOM_OUT_CHOICE) {
                view.setCursor(zoomOutCursor);
            }
        } else {
            view.setCursor(defaultCursor);
        }
    }

    /**
     * Returns null when no preview view is active; the zoom methods only run with an active view.
     */
    private Dimension getViewSize() {
        PreviewView view = getPreviewView();
        if (view != null) {
            return view.getCanvas().getSize();
        }
        return null;
    }
}
