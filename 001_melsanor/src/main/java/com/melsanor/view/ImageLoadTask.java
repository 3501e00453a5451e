/*
 * Wraps one PlaceholderModel.loadImage call as a Runnable so ImageRenderer can hand it to a
 * SafelyStopableThread, storing the result in the renderer's image field for drawing afterwards.
 */
package com.melsanor.view;

import com.melsanor.core.RenderOptions;
import com.melsanor.model.PlaceholderModel;
import com.melsanor.util.Messages;

/**
 * Task executing the PlaceholderModel#loadImage(RenderOptions).
 * Run as an uninterrupted task of a SafelyStopableThread.
 */
class ImageLoadTask implements Runnable {

    private final ImageRenderer owner;
    private final PlaceholderModel model;
    private final RenderOptions options;

    ImageLoadTask(ImageRenderer owner, PlaceholderModel model, RenderOptions options) {
        super();
        this.owner = owner;
        this.model = model;
        this.options = options;
    }
    
    public void run() {
        try {
            owner.image = model.loadImage(options);
        } catch (Exception e) {
            Messages.debugMsg("Exception while loading image", e);
            // Any load failure is rethrown as a NullPointerException, the same form ImageRenderer
            // uses for remote errors.
            throw new NullPointerException("Error loading image");
        }
    }
}
