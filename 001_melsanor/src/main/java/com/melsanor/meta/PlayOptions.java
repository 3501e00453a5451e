package com.melsanor.meta;

import com.melsanor.core.PAN_Rectangle;
import com.melsanor.util.CancelToken;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.ImageObserver;

/**
 * Options for playing a metafile: colours forced onto the drawing, anti-aliasing and the target
 * the overlay draws into.
 */
public class PlayOptions {
    /**
     * All fields start as false or null, so an unset instance forces no colours and leaves
     * anti-aliasing off.
     */
    private Object renderState;
    private boolean playbackEnabled;
    private boolean fullyVisible;
    private PAN_Rectangle pageBounds;
    private Color backgroundColor;
    private Color foregroundColor;
    private boolean transparent;
    /**
     * Any AWT component qualifies, since Component implements ImageObserver.
     */
    private ImageObserver component;
    private Object imageLock;
    private Image image;
    private boolean antiAliasing;
    private boolean monochrome;
    private CancelToken cancelToken;

    public void setRenderState(Object renderState) {
        this.renderState = renderState;
    }

    public void setPlaybackEnabled(boolean playbackEnabled) {
        this.playbackEnabled = playbackEnabled;
    }

    public void setFullyVisible(boolean fullyVisible) {
        this.fullyVisible = fullyVisible;
    }

    /**
     * Stored by reference, not copied; later changes to the rectangle show through these options.
     */
    public void setPageBounds(PAN_Rectangle pageBounds) {
        this.pageBounds = pageBounds;
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * @return the colour that replaces every colour but white, or null to keep the metafile colours
     */
    public Color getForegroundColor() {
        return foregroundColor;
    }

    public void setForegroundColor(Color foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    /**
     * @return true if the metafile is drawn over a page: colours equal to the background are
     * inverted so that they stay visible
     */
    public boolean isTransparent() {
        return transparent;
    }

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

    public void setComponent(ImageObserver component) {
        this.component = component;
    }

    public void setImageLock(Object imageLock) {
        this.imageLock = imageLock;
    }

    /**
     * Stored by reference; the same Image object stays shared with the caller.
     */
    public void setImage(Image image) {
        this.image = image;
    }

    public boolean isAntiAliasing() {
        return antiAliasing;
    }

    public void setAntiAliasing(boolean antiAliasing) {
        this.antiAliasing = antiAliasing;
    }

    /**
     * @return true to draw in black and white: the foreground colour is forced to black
     */
    public boolean isMonochrome() {
        return monochrome;
    }

    public void setMonochrome(boolean monochrome) {
        this.monochrome = monochrome;
    }

    public CancelToken getCancelToken() {
        return cancelToken;
    }
}
