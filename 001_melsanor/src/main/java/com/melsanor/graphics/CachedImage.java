package com.melsanor.graphics;

import java.awt.Image;

/**
 * Holds an image together with its owner and the key identifying it.
 */
class CachedImage
{
    /** The owning graphics object. */
    private final BaseGraphics owner;

    /** The held image. */
    private Image image;

    /** The key which is used to identify the image. */
    private CollisionOptionsDialog key;

    /**
     * Initialize a CachedImage with an optional image.
     */
    CachedImage(BaseGraphics owner, Image image, CollisionOptionsDialog key)
    {
        // The owner cannot change after construction; the image and key fields are not final.
        this.owner = owner;
        this.image = image;
        this.key = key;
    }
}
