package com.melsanor.graphics;

import java.awt.Image;
import java.awt.image.ImageProducer;
import java.util.Hashtable;

/**
 * Cache for images.
 */
class ImageCache
{
    /**
     * Maximum number of elements allowed in the tables
     */
    private int maxEntries = 2;

    /**
     * Table keyed by image holding per-transform tables of entries,
     * and keyed by entry holding the entry's image.
     */
    private static Hashtable imageTables = new Hashtable();

    /**
     * Table for storing the image producers.
     * The key in this table is an Image, the element its ImageProducer.
     */
    private static Hashtable imageProducers = new Hashtable();

    /**
     * Clear the tables if they are full.
     */
    private synchronized void evictIfFull()
    {
        // The size limit covers both tables together, and reaching it clears everything at once
        // instead of removing single entries.
        if (imageTables.size() + imageProducers.size() > maxEntries)
        {
            imageTables.clear();
            imageProducers.clear();
        }
    }

    /**
     * Remove an image from the cache
     * @param image the image to remove
     * @param transform the transform used to generate the image
     */
    public void removeImage(Image image, OffsetTransform transform)
    {
        // This method is not synchronized, unlike the other accessors.
        if(image == null)
            return;
        // The producer is dropped even when no transform is given.
        imageProducers.remove(image);
        Hashtable t =(Hashtable)imageTables.get(image);
        if(t != null && transform != null)
        {
            // The inverse mapping from entry back to image is removed as well.
            ClipImageFilter key = (ClipImageFilter)t.remove(transform);
            if(key != null)
                imageTables.remove(key);
            imageTables.remove(image);
            // Flushes the image only when both its table and the transform exist.
            image.flush();
        }
    }

    /**
     * Places an entry in the cache and indexes it by the image and transform
     * @param image the image represented by the entry
     * @param producer the entry
     * @param transform the transform used to generate the image
     */
    public synchronized void putEntry(Image image,
                                      OffsetTransform transform, ClipImageFilter producer)
    {
        // Returns early only when both are null; a call with just one of them null still stores an
        // entry.
        if(image == null && transform == null)
            return;
        // Eviction runs before the insert, so the new entry survives the clear.
        evictIfFull();
        Hashtable t =(Hashtable)imageTables.get(image);
        if(t == null)
        {
            t = new Hashtable();
            imageTables.put(image, t);
        }
        t.put(transform, producer);
    }

    /**
     * Place the image indexed by an entry
     */
    public synchronized void putImageForKey(ClipImageFilter producer, Image image)
    {
        evictIfFull();
        imageTables.put(producer, image);
    }

    /**
     * Place the image producer indexed by an image
     */
    public synchronized void putProducer(Image image, ImageProducer producer)
    {
        evictIfFull();
        imageProducers.put(image, producer);
    }

    /**
     * Returns the entry
     * @param image the image the entry represents
     * @param transform the transform used to generate the image
     */
    public synchronized ClipImageFilter getEntry(Image image,
            OffsetTransform transform)
    {
        if(image == null && transform == null)
            return null;
        Hashtable t =(Hashtable)imageTables.get(image);
        if(t == null)
            return null;
        return (ClipImageFilter)t.get(transform);
    }

    /**
     * Returns the image indexed by an entry
     */
    public synchronized Image getImage(ClipImageFilter key)
    {
        return (Image)imageTables.get(key);
    }

    /**
     * Returns the image producer
     */
    public synchronized ImageProducer getProducer(Image image)
    {
        return (ImageProducer)imageProducers.get(image);

    }

    /**
     * Constructor. Created through the AccessTag constructor.
     */
    private ImageCache() { }
    /**
     * The only way to build an instance from outside; it requires an AccessTag.
     */
    ImageCache(AccessTag tag) { this(); }
}
