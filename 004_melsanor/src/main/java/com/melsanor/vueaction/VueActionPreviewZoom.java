/*
 * Handles zooming in preview mode from menu choices, '+' and '-' keys, and left clicks on the page
 * area, and shows the current mode through the cursor. zoomMode holds in or out: pressing Control
 * flips it and releasing Control flips it back, while a Control-click flips it only for that click
 * if the press was not already seen. Zooming in is applied only while the image is under five
 * times the view size on both axes. Zooming out is applied only while the image is larger than the
 * view on either axis. addViewToContext attaches the mouse listeners to the preview component and
 * the key listener to the frame, and removeViewFromContext detaches them.
 */
package com.melsanor.vueaction;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.graphics.CursorFactory;
import com.melsanor.util.Util;
import com.melsanor.vueframe.FrameView;
import com.melsanor.vueframe.PreviewView;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * Action to handle zooming in preview mode.
 */
public class VueActionPreviewZoom extends VueActionMultiMenu implements KeyListener,
        MouseListener, MouseMotionListener {

    /**
     * The order of these keys gives the choice indexes 0, 1 and 2 that choiceAction switches on.
     */
    private static final String[] zoomActionKeys = {
            "PREVIEW_ZOOM_IN", "PREVIEW_ZOOM_OUT",
            "PREVIEW_ZOOM_FIT"
    };

    private static final String[] zoomLabels = {
            "In", "Out", "Fit"
    };

    private static final int ZOOM_STEP = 1;

    /**
     * Upper limit on the image-to-view size ratio; zoomIn stops once either axis reaches it.
     */
    private static final int MAX_ZOOM_RATIO = 5;

    private static final int ZOOM_IN_MODE = 0;

    private static final int ZOOM_OUT_MODE = 1;

    private static Cursor defaultCursor = CursorFactory.createCursor(Cursor.DEFAULT_CURSOR);

    private static Cursor zoomInCursor = CursorFactory.createCursor(14);

    private static Cursor zoomOutCursor = CursorFactory.createCursor(15);

    /**
     * True while the mouse last moved inside the page area; updateCursor uses it to pick a zoom
     * cursor or the default one.
     */
    private boolean hovering = false;

    private int zoomMode = ZOOM_IN_MODE;

    /**
     * Set by every keyPressed and cleared by every keyReleased, so the Control toggle runs once
     * per press even when the key auto-repeats.
     */
    private boolean controlHeld = false;

    public VueActionPreviewZoom() {
        super(null, null, null, null, zoomActionKeys, null, zoomLabels);
    }

    @Override
    public void addViewToContext(Object view, String name) {
        super.addViewToContext(view, name);
        PreviewView frameView = getPreviewView();
        if (frameView != null) {
            // Listeners are removed before they are added because AWT accepts duplicates, and
            // repeated calls would otherwise deliver each event more than once.
            frameView.getPreviewComponent().removeMouseListener(this);
            frameView.getPreviewComponent().removeMouseMotionListener(this);
            frameView.getPreviewComponent().addMouseListener(this);
            frameView.getPreviewComponent().addMouseMotionListener(this);
        }
        // Same remove-then-add step for the frame key listener.
        getFrame().removeKeyListener(this);
        getFrame().addKeyListener(this);
    }

    /**
     * Removes the mouse and key listeners added in addViewToContext.
     */
    @Override
    public void removeViewFromContext(Object view) {
        super.removeViewFromContext(view);
        PreviewView frameView = getPreviewView();
        if (frameView != null) {
            // Detaches from the current active view only if that view is still a preview.
            frameView.getPreviewComponent().removeMouseListener(this);
            frameView.getPreviewComponent().removeMouseMotionListener(this);
        }
        getFrame().removeKeyListener(this);
    }

    /**
     * Intentionally does nothing.
     */
    @Override
    public void setEnabled(boolean value) {
    }

    private PreviewView getPreviewView() {
        FrameView view = getFrame().getActiveView();
        if (view instanceof PreviewView) {
            return (PreviewView) view;
        }
        return null;
    }

    /**
     * Ignored unless a preview is active. Fit resets the mode to zoom in.
     */
    @Override
    public void choiceAction(int choice) {
        PreviewView frameView = getPreviewView();
        if (frameView == null)
            return;
        if (!frameView.isPreviewActive())
            return;
        switch (choice) {
            case 0: // ZOOM_IN
                zoomIn(frameView);
                zoomMode = ZOOM_IN_MODE;
                break;
            case 1: // ZOOM_OUT
                zoomOut(frameView);
                zoomMode = ZOOM_OUT_MODE;
                break;
            case 2: // ZOOM_FIT
                frameView.zoomToFit();
                zoomMode = ZOOM_IN_MODE;
                break;
        }
        // Refreshes the cursor so a mode change shows at once.
        updateCursor(frameView);
        // make sure that focus is back on VueFrame for key strokes
        getFrame().getTopLevelParentFrame().requestFocus();
    }

    // override from KeyListener
    public void keyPressed(KeyEvent e) {
        PreviewView frameView = getPreviewView();
        if (frameView != null && frameView.isPreviewActive()) {
            // '+' and '-' are matched by key character and zoom without changing zoomMode.
            if (e.getKeyChar() == '+') {
                zoomIn(frameView);
            } else if (e.getKeyChar() == '-') {
                zoomOut(frameView);
            } else if (e.getKeyCode() == KeyEvent.VK_CONTROL && !controlHeld) {
                // toggle the zoom mode once when control is first pressed
                if (zoomMode == ZOOM_IN_MODE)
                    zoomMode = ZOOM_OUT_MODE;
                else if (zoomMode == ZOOM_OUT_MODE)
                    zoomMode = ZOOM_IN_MODE;
                updateCursor(frameView);
            }
        }
        // Set even when no preview is active, so the next Control press will not toggle the mode.
        controlHeld = true;
    }

    public void keyReleased(KeyEvent e) {
        controlHeld = false; // key is released, so unheld
        PreviewView frameView = getPreviewView();
        if (frameView == null)
            return;
        if (!frameView.isPreviewActive())
            return;
        // Undoes the toggle from keyPressed: with mode in, pressing Control switches to out and
        // releasing it switches back to in.
        if (e.getKeyCode() == KeyEvent.VK_CONTROL) {
            if (zoomMode == ZOOM_IN_MODE)
                zoomMode = ZOOM_OUT_MODE;
            else if (zoomMode == ZOOM_OUT_MODE)
                zoomMode = ZOOM_IN_MODE;
            updateCursor(frameView);
        }
    }

    public void keyTyped(KeyEvent e) {
    }

    // override from MouseListener
    public void mouseClicked(MouseEvent e) {
        PreviewView frameView = getPreviewView();
        if (frameView != null && frameView.isPreviewActive()) {
            // A click zooms only when it is inside the pages area and the left button is used.
            PAN_CtlPoint pt = new PAN_CtlPoint(e.getPoint());
            if (frameView.getPagesArea().contains(pt) && Util.isLeftButtonPressed(e)) {
                // if user is holding down the control key, change zoom mode
                int tempZoomMode = zoomMode;
                // When controlHeld is true, keyPressed has already flipped zoomMode, and flipping
                // again would cancel it. This covers a Control-click whose key press never reached
                // the frame.
                if (e.isControlDown() && !controlHeld) {
                    if (tempZoomMode == ZOOM_IN_MODE)
                        tempZoomMode = ZOOM_OUT_MODE;
                    else if (tempZoomMode == ZOOM_OUT_MODE)
                        tempZoomMode = ZOOM_IN_MODE;
                }
                // Zooming in centres on the clicked point, while zooming out ignores it.
                if (tempZoomMode == ZOOM_IN_MODE) {
                    // zoom in to this position
                    zoomIn(frameView, pt);
                } else if (tempZoomMode == ZOOM_OUT_MODE) {
                    zoomOut(frameView);
                }
            }
        }
        // make sure that focus is back on VueFrame for key strokes
        getFrame().getTopLevelParentFrame().requestFocus();
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    // override from MouseMotionListener
    public void mouseDragged(MouseEvent e) {
    }

    public void mouseMoved(MouseEvent e) {
        PreviewView frameView = getPreviewView();
        if (frameView == null)
            return;
        if (!frameView.isPreviewActive())
            return;
        // hovering drives the cursor choice, and the cursor is reapplied on every move within an
        // active preview.
        if (frameView.getPagesArea().contains(
                                   new PAN_CtlPoint(e.getPoint()))) {
            hovering = true;
        } else if (hovering) {
            hovering = false;
        }
        updateCursor(frameView);
    }

    // common zoom in method
    private void zoomIn(PreviewView frView) {
        zoomIn(frView, null);
    }

    /**
     * The ratios compare the image range with the component size. For example, a 2000-wide image
     * in a 500-wide view gives 4, which is below 5, so it zooms; 2500 gives 5, so it does not. A
     * null point is passed by the keyboard and menu paths.
     */
    private void zoomIn(PreviewView frView, PAN_CtlPoint hoveredPt) {
        PAN_CtlRange imageRange = frView.getImageRange();
        Dimension viewSize = getViewSize();
        double xRatio = imageRange.getWidth() / (double) viewSize.width;
        double yRatio = imageRange.getHeight() / (double) viewSize.height;
        // zoom in only while the image is below the maximum ratio
        if (xRatio < MAX_ZOOM_RATIO && yRatio < MAX_ZOOM_RATIO) {
            frView.zoomIn(hoveredPt);
        }
    }

    // common zoom out method
    private void zoomOut(PreviewView frView) {
        // Zooms out only while either ratio exceeds 1. For example, 600/500 = 1.2 zooms out, while
        // 500/500 leaves the view unchanged.
        PAN_CtlRange imageRange = frView.getImageRange();
        Dimension viewSize = getViewSize();
        double xRatio = imageRange.getWidth() / (double) viewSize.width;
        double yRatio = imageRange.getHeight() / (double) viewSize.height;
        // zoom out only while the image is larger than the view
        if (xRatio > 1 || yRatio > 1) {
            frView.zoomOut();
            imageRange = frView.getImageRange();
            xRatio = imageRange.getWidth() / (double) viewSize.width;
            yRatio = imageRange.getHeight() / (double) viewSize.height;
        }
    }

    /**
     * Outside the pages area the default cursor is shown whatever the mode.
     */
    private void updateCursor(PreviewView frameView) {
        if (hovering) {
            if (zoomMode == ZOOM_IN_MODE) {
                frameView.setCursor(zoomInCursor);
            } else if (zoomMode == ZOOM_OUT_MODE) {
                frameView.setCursor(zoomOutCursor);
            }
        } else {
            frameView.setCursor(defaultCursor);
        }
    }

    /**
     * Returns the preview component's current size, or null when the active view is not a preview.
     */
    private Dimension getViewSize() {
        PreviewView frameView = getPreviewView();
        if (frameView != null)
            return frameView.getPreviewComponent().getSize();
        return null;
    }

}
