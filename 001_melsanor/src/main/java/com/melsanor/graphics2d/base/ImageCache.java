/*
 * Caches transformed image data in two Hashtables. The entries table mixes two kinds of key: an
 * image maps to an inner table from transform to TransformImageFilter, and a filter maps to an
 * image. The producers table maps an image to its ImageProducer. Every put first calls
 * evictIfFull, which counts both tables together against a limit of 2. removeImage drops the
 * producer and, when a transform is given, drops the filter and the image entries and then flushes
 * the image.
 */
package com.melsanor.graphics2d.base;

import com.melsanor.graphics2d.Transform2D;

import java.awt.Image;
import java.awt.image.ImageProducer;
import java.util.Hashtable;

class ImageCache
{
  private int limit;
  /**
   * Both key kinds share this table and its size, so filter-to-image entries and per-image inner
   * tables use up the same limit.
   */
  private Hashtable entries;
  private Hashtable producers;
  private final ImageRenderer imageRenderer;

  ImageCache(ImageRenderer imageRenderer)
  {
    this.imageRenderer = imageRenderer;

    // Because the check runs before the put, the combined size can reach 3: with 3 entries stored,
    // the next put clears both tables and leaves 1.
    limit = 2;
    entries = new Hashtable();
    producers = new Hashtable();
  }

  // Once the cache holds more than the limit, everything is dropped at once.
  private void evictIfFull()
  {
    if (entries.size() + producers.size() > limit) {
      entries.clear();
      producers.clear();
    }
  }

  public void removeImage(Image image, Transform2D transform)
  {
    if (image == null) return;
    producers.remove(image);

    Hashtable secondTable = (Hashtable)entries.get(image);
    if ((secondTable == null) || (transform == null))
    {
      return;
    }

    TransformImageFilter filter = (TransformImageFilter)secondTable.remove(transform);
    entries.remove(filter);
    entries.remove(image);
    image.flush();
  }

  public void putImage(Image image, Transform2D transform, TransformImageFilter filter)
  {
    // Returns only when both arguments are null. With just one of them null, execution carries on
    // into the Hashtable calls.
    if (image == null && transform == null) return;
    evictIfFull();

    Hashtable secondTable = (Hashtable)entries.get(image);
    if (secondTable == null)
    {
      secondTable = new Hashtable();
      entries.put(image, secondTable);
    }
    secondTable.put(transform, filter);
  }

  public void putImageByKey(TransformImageFilter key, Image image)
  {
    evictIfFull();
    entries.put(key, image);
  }

  public void putProducer(Image image, ImageProducer producer)
  {
    evictIfFull();
    producers.put(image, producer);
  }

  public TransformImageFilter getEntry(Image image, Transform2D transform)
  {
    if (image == null && transform == null) return null;

    Hashtable secondTable = (Hashtable)entries.get(image);
    if (secondTable == null)
    {
      return null;
    }

    // Looks up in two steps, first the image's inner table and then the transform inside it. A
    // missing inner table gives null.
    return (TransformImageFilter)secondTable.get(transform);
  }

  public Image getImage(TransformImageFilter key)
  {
    return (Image)entries.get(key);
  }

  public ImageProducer getProducer(Image image)
  {
    return (ImageProducer)producers.get(image);
  }
}
