/*
 * Composites source pixels onto a destination through a stack of blend stages, using the separable
 * and non-separable blend modes on integer channels from 0 to 255. A base BlendStage blends
 * straight onto the backdrop. Each pushed BlendLayer is a transparency group that keeps per-pixel
 * caches of its backdrop, its own accumulated content and its accumulated alpha, all addressed in
 * root-raster coordinates. compose finds the root raster and stores it as the shared source. It
 * then hands each covered pixel to the top stage, which blends into its caches and passes its
 * result to its parent until a stage with no parent writes the output pixel. Stages are set up
 * with addBaseStage and pushLayer before compose, and popLayer removes them in reverse order.
 */
package com.melsanor.cmf.displaylist;

import com.melsanor.graphics2d.CCompositeContext;
import com.melsanor.util.PixelCache;

import java.awt.image.Raster;
import java.awt.image.WritableRaster;

public class BlendCompositeContext
    implements CCompositeContext
{
  /**
   * Codes 0 to 11 are blended per channel by blendChannel, and 12 to 15 work on the whole colour
   * in blendPixel; isSeparable draws the line at 11.
   */
  static final byte MODE_NORMAL = 0;
  
  static final byte MODE_MULTIPLY = 1;
  
  static final byte MODE_SCREEN = 2;
  
  static final byte MODE_OVERLAY = 3;
  
  static final byte MODE_DARKEN = 4;
  
  static final byte MODE_LIGHTEN = 5;
  
  static final byte MODE_COLOR_DODGE = 6;
  
  static final byte MODE_COLOR_BURN = 7;
  
  static final byte MODE_HARD_LIGHT = 8;
  
  static final byte MODE_SOFT_LIGHT = 9;
  
  static final byte MODE_DIFFERENCE = 10;
  
  static final byte MODE_EXCLUSION = 11;
  
  static final byte MODE_HUE = 12;
  
  static final byte MODE_SATURATION = 13;
  
  static final byte MODE_COLOR = 14;
  
  static final byte MODE_LUMINOSITY = 15;
  
  /**
   * Root raster of the destination from the latest compose call; stages read original backdrop
   * pixels from it and size their caches by it.
   */
  private Raster sourceRaster;
  
  /**
   * Innermost stage, the one compose calls first; each BlendLayer links back to the stage below it
   * through its parent.
   */
  private BlendStage topLayer;
  
  /**
   * First stage created; popLayer clears it when the last stage goes, so the next pushLayer starts
   * a new chain.
   */
  private BlendStage bottomLayer;
  
  /**
   * Optional coverage raster, sampled in compose from band 0 at root-raster coordinates; null
   * means full coverage of 255.
   */
  private Raster mask;
  
  /**
   * Creates a BlendStage only when the stack is empty; otherwise it reconfigures whatever stage is
   * on top, which may be a pushed layer. The second byte is the opacity read as unsigned, so
   * (byte)-1 gives 255.
   */
  public void addBaseStage(byte paramByte1, byte paramByte2, SoftMask paramSoftMask)
  {
    if (topLayer == null)
    {
      topLayer = new BlendStage();
      bottomLayer = topLayer;
    }
    topLayer.configure(paramByte1, paramByte2, paramSoftMask);
  }
  
  public void setMask(Raster paramRaster)
  {
    mask = paramRaster;
  }
  
  /**
   * The three flags become the new layer's knockout, useBackdropAlpha and blendWithBackdrop
   * settings in that order. The old top becomes its parent and gets the new layer as its next
   * link, so the parent can read the child's backdrop snapshot.
   */
  public void pushLayer(boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3)
  {
    BlendLayer localBlendLayer = new BlendLayer(paramBoolean1, paramBoolean2, paramBoolean3, topLayer);
    if (topLayer != null) {
      topLayer.setNext(localBlendLayer);
    }
    topLayer = localBlendLayer;
    if (bottomLayer == null) {
      bottomLayer = topLayer;
    }
  }
  
  /**
   * Expects a non-empty stack. Moving to the parent and clearing its next link drops the popped
   * layer together with its caches; popping a base BlendStage empties the stack because its parent
   * is always null.
   */
  public void popLayer()
  {
    if (topLayer == bottomLayer) {
      bottomLayer = null;
    }
    topLayer = topLayer.getParent();
    if (topLayer != null) {
      topLayer.setNext(null);
    }
  }
  
  public boolean isLayered()
  {
    return (topLayer != null) && ((topLayer instanceof BlendLayer));
  }
  
  /**
   * A layer on top always counts, since BlendLayer.needsBlend returns true; a base stage counts
   * only with a non-normal mode, partial opacity or a soft mask.
   */
  public boolean hasEffects()
  {
    return (topLayer != null) && ((topLayer.needsBlend()) || (isLayered()));
  }
  
  /**
   * paramRaster1 is the source and paramRaster2 the destination input; results go to
   * paramWritableRaster at the same local coordinates. Pixels are read as four samples with alpha
   * at index 3. Nothing happens while the stack is empty.
   */
  public void compose(Raster paramRaster1, Raster paramRaster2, WritableRaster paramWritableRaster)
  {
    if (topLayer != null)
    {
      // The negated sample-model translate is the destination's position inside its root raster;
      // adding the loop indices gives the root coordinates that the mask and every stage cache
      // use.
      int i = -paramRaster2.getSampleModelTranslateX();
      int j = -paramRaster2.getSampleModelTranslateY();
      // Walk up to the root raster; the destination's translate already includes ancestor offsets
      Raster localRaster = paramRaster2;
      while (localRaster.getParent() != null)
      {
        localRaster = localRaster.getParent();
      }
      setSourceRaster(localRaster);
      
      int[] arrayOfInt1 = new int[4];
      int[] arrayOfInt2 = new int[4];
      
      int k = 255;
      int m = paramWritableRaster.getHeight();
      for (int n = 0; n < m; n++)
      {
        int i1 = paramWritableRaster.getWidth();
        for (int i2 = 0; i2 < i1; i2++)
        {
          // A zero mask sample skips the pixel entirely, so the output pixel keeps whatever it
          // held.
          k = mask == null ? 255 : mask.getSample(
              i + i2, 
              j + n, 0);
          if (k != 0)
          {
            paramRaster1.getPixel(i2, n, arrayOfInt1);
            paramRaster2.getPixel(i2, n, arrayOfInt2);
            // Fully transparent source pixels are skipped as well, so they never reach a layer's
            // caches.
            if (arrayOfInt1[3] != 0)
            {
              // Mask coverage scales source alpha: alpha 200 under a mask sample of 128 becomes
              // 200*128/255 = 100.
              arrayOfInt1[3] = (arrayOfInt1[3] * k / 255);
              // The destination array serves as both backdrop and output, so a stage must read
              // each backdrop value before overwriting it; true lets a top layer follow its child
              // link when it has one.
              topLayer.composePixel(i + i2, j + n, arrayOfInt1, 
                  arrayOfInt2, arrayOfInt2, true);
              paramWritableRaster.setPixel(i2, n, arrayOfInt2);
            }
          }
        }
      }
    }
  }
  
  public void dispose() {}
  
  private void setSourceRaster(Raster paramRaster)
  {
    sourceRaster = paramRaster;
  }
  
  private Raster getSourceRaster()
  {
    return sourceRaster;
  }
  
  /**
   * Codes up to 11 go channel by channel; any other value goes to the non-separable switch.
   */
  private static boolean isSeparable(byte paramByte)
  {
    return paramByte <= 11;
  }
  
  /**
   * Alpha union a + b - ab/255, used for combined coverage: 128 with 128 gives 256 - 64 = 192.
   */
  private static int screenBlendChannel(int paramInt1, int paramInt2)
  {
    return paramInt1 + paramInt2 - paramInt1 * paramInt2 / 255;
  }
  
  private static int multiplyChannel(int paramInt1, int paramInt2)
  {
    return paramInt1 * paramInt2 / 255;
  }
  
  /**
   * Screen with a single rounding: 100 and 200 give (25500 + 51000 - 20000)/255 = 221.
   */
  private static int screenChannel(int paramInt1, int paramInt2)
  {
    return (paramInt1 * 255 + paramInt2 * 255 - paramInt1 * paramInt2) / 255;
  }
  
  /**
   * The first argument is the source channel and picks the branch: below 128 it multiplies the
   * backdrop by twice the source, otherwise it screens with 2s - 255. Source 64 over backdrop 200
   * gives 200*128/255 = 100.
   */
  private static int hardLightChannel(int paramInt1, int paramInt2)
  {
    return paramInt1 < 128 ? 
        multiplyChannel(paramInt2, 2 * paramInt1) : 
        screenChannel(paramInt2, 2 * paramInt1 - 255);
  }
  
  /**
   * Calls hardLightChannel with its arguments swapped, so the choice depends on the backdrop.
   */
  private static int overlayChannel(int paramInt1, int paramInt2)
  {
    return hardLightChannel(paramInt2, paramInt1);
  }
  
  private static int darkenChannel(int paramInt1, int paramInt2)
  {
    return paramInt1 < paramInt2 ? paramInt1 : paramInt2;
  }
  
  private static int lightenChannel(int paramInt1, int paramInt2)
  {
    return paramInt1 > paramInt2 ? paramInt1 : paramInt2;
  }
  
  /**
   * A source of 255 returns 255 before 255 - s could be a zero divisor. Source 128 over backdrop
   * 64 gives 64/127, about 0.504, times 255 = 128.
   */
  private static int colorDodgeChannel(int paramInt1, int paramInt2)
  {
    if (paramInt1 == 255) {
      return paramInt1;
    }
    double d1 = paramInt2 / (255.0D - paramInt1);
    return (int)(255.0D * (1.0D < d1 ? 1.0D : d1));
  }
  
  /**
   * A zero source returns 0 before it could be divided by; otherwise the ratio (255 - b)/s is
   * capped at 1, so a backdrop of 255 stays 255.
   */
  private static int colorBurnChannel(int paramInt1, int paramInt2)
  {
    if (paramInt1 == 0) {
      return paramInt1;
    }
    double d1 = (255.0D - paramInt2) / paramInt1;
    return (int)(255.0D * (1.0D - (1.0D < d1 ? 1.0D : d1)));
  }
  
  /**
   * Works on values from 0 to 1 with d1 the source and d2 the backdrop. Below a source of 0.5 it
   * darkens by (1 - 2s)·b·(1 - b); otherwise it lightens towards a curve that is a cubic for
   * backdrops under 0.25 and the square root above. The result is truncated.
   */
  private static int softLightChannel(int paramInt1, int paramInt2)
  {
    double d1 = paramInt1 / 255.0D;
    double d2 = paramInt2 / 255.0D;
    if (d1 < 0.5D) {
      return (int)(255.0D * (d2 - 
        (1.0D - 2.0D * d1) * d2 * (1.0D - d2)));
    }
    double d3 = d2 < 0.25D ? ((16.0D * d2 - 12.0D) * d2 + 4.0D) * d2 : 
      StrictMath.sqrt(d2);
    return (int)(255.0D * (d2 + (2.0D * d1 - 1.0D) * (d3 - d2)));
  }
  
  private static int differenceChannel(int paramInt1, int paramInt2)
  {
    return paramInt1 < paramInt2 ? paramInt2 - paramInt1 : paramInt1 - paramInt2;
  }
  
  private static int exclusionChannel(int paramInt1, int paramInt2)
  {
    // a + b - 2ab/255 with one rounding: 255 with 255 gives 0.
    return (paramInt1 * 255 + paramInt2 * 255 - 2 * paramInt1 * paramInt2) / 255;
  }
  
  /**
   * Channels 0, 1 and 2 weighted 0.3, 0.59 and 0.11, truncated: (100, 200, 50) gives 30 + 118 +
   * 5.5, so 153.
   */
  private static int luminosityOf(int[] paramArrayOfInt)
  {
    return (int)(0.3D * paramArrayOfInt[0] + 0.59D * paramArrayOfInt[1] + 0.11D * 
        paramArrayOfInt[2]);
  }
  
  /**
   * Shifts all three channels by the same amount so the luminosity reaches the target, then
   * clipColor pulls out-of-range channels back towards that luminosity.
   */
  private static void setLuminosity(int[] paramArrayOfInt, int paramInt)
  {
    int i = paramInt - luminosityOf(paramArrayOfInt);
    paramArrayOfInt[0] += i;
    paramArrayOfInt[1] += i;
    paramArrayOfInt[2] += i;
    clipColor(paramArrayOfInt);
  }
  
  /**
   * Channels below 0 are scaled towards the luminosity by lum/(lum - min); otherwise channels
   * above 255 are scaled by (255 - lum)/(max - lum). At most one of the two corrections runs.
   */
  private static void clipColor(int[] paramArrayOfInt)
  {
    int j = luminosityOf(paramArrayOfInt);
    int i = minChannel(paramArrayOfInt);
    if (i < 0)
    {
      paramArrayOfInt[0] = (j + (paramArrayOfInt[0] - j) * j / (j - i));
      paramArrayOfInt[1] = (j + (paramArrayOfInt[1] - j) * j / (j - i));
      paramArrayOfInt[2] = (j + (paramArrayOfInt[2] - j) * j / (j - i));
    }
    else
    {
      i = maxChannel(paramArrayOfInt);
      if (i > 255)
      {
        paramArrayOfInt[0] = (j + (paramArrayOfInt[0] - j) * (255 - j) / (
          i - j));
        paramArrayOfInt[1] = (j + (paramArrayOfInt[1] - j) * (255 - j) / (
          i - j));
        paramArrayOfInt[2] = (j + (paramArrayOfInt[2] - j) * (255 - j) / (
          i - j));
      }
    }
  }
  
  private static int saturationOf(int[] paramArrayOfInt)
  {
    return maxChannel(paramArrayOfInt) - minChannel(paramArrayOfInt);
  }
  
  /**
   * After the sort, the max channel becomes the target saturation, the min becomes 0 and the mid
   * is scaled in proportion. For example, (200, 100, 50) with target 60 gives a mid of
   * (100-50)*60/150 = 20, so the result is (60, 20, 0). A colour with all channels equal becomes
   * (0, 0, 0).
   */
  private static void setSaturation(int[] paramArrayOfInt, int paramInt)
  {
    // i, j, k end up as the indices of the max, mid and min channels
    int i = 0;int j = 1;int k = 2;
    if (paramArrayOfInt[i] < paramArrayOfInt[j])
    {
      i = 1;
      j = 0;
    }
    // A min candidate above the current max rotates all three indices; otherwise it may only need
    // swapping with the mid.
    if (paramArrayOfInt[k] > paramArrayOfInt[i])
    {
      int i2 = i;
      i = k;
      k = j;
      j = i2;
    }
    else if (paramArrayOfInt[k] > paramArrayOfInt[j])
    {
      int i1 = j;
      j = k;
      k = i1;
    }
    if (paramArrayOfInt[i] > paramArrayOfInt[k])
    {
      paramArrayOfInt[j] = ((paramArrayOfInt[j] - paramArrayOfInt[k]) * paramInt / (
        paramArrayOfInt[i] - paramArrayOfInt[k]));
      paramArrayOfInt[i] = paramInt;
    }
    else
    {
      paramArrayOfInt[i] = 0;
      paramArrayOfInt[j] = 0;
    }
    paramArrayOfInt[k] = 0;
  }
  
  /**
   * The first array is the source and the second the backdrop: the source's hue is kept, with
   * saturation and luminosity taken from the backdrop. Only indices 0 to 2 of the output are
   * written.
   */
  private static void blendHue(int[] paramArrayOfInt1, int[] paramArrayOfInt2, int[] paramArrayOfInt3)
  {
    paramArrayOfInt3[0] = paramArrayOfInt1[0];
    paramArrayOfInt3[1] = paramArrayOfInt1[1];
    paramArrayOfInt3[2] = paramArrayOfInt1[2];
    setSaturation(paramArrayOfInt3, saturationOf(paramArrayOfInt2));
    setLuminosity(paramArrayOfInt3, luminosityOf(paramArrayOfInt2));
  }
  
  /**
   * Backdrop hue with the source's saturation, then the backdrop's luminosity restored.
   */
  private static void blendSaturation(int[] paramArrayOfInt1, int[] paramArrayOfInt2, int[] paramArrayOfInt3)
  {
    paramArrayOfInt3[0] = paramArrayOfInt2[0];
    paramArrayOfInt3[1] = paramArrayOfInt2[1];
    paramArrayOfInt3[2] = paramArrayOfInt2[2];
    setSaturation(paramArrayOfInt3, saturationOf(paramArrayOfInt1));
    setLuminosity(paramArrayOfInt3, luminosityOf(paramArrayOfInt2));
  }
  
  /**
   * Source hue and saturation with the backdrop's luminosity.
   */
  private static void blendColor(int[] paramArrayOfInt1, int[] paramArrayOfInt2, int[] paramArrayOfInt3)
  {
    paramArrayOfInt3[0] = paramArrayOfInt1[0];
    paramArrayOfInt3[1] = paramArrayOfInt1[1];
    paramArrayOfInt3[2] = paramArrayOfInt1[2];
    setLuminosity(paramArrayOfInt3, luminosityOf(paramArrayOfInt2));
  }
  
  /**
   * Backdrop colour with the source's luminosity.
   */
  private static void blendLuminosity(int[] paramArrayOfInt1, int[] paramArrayOfInt2, int[] paramArrayOfInt3)
  {
    paramArrayOfInt3[0] = paramArrayOfInt2[0];
    paramArrayOfInt3[1] = paramArrayOfInt2[1];
    paramArrayOfInt3[2] = paramArrayOfInt2[2];
    setLuminosity(paramArrayOfInt3, luminosityOf(paramArrayOfInt1));
  }
  
  private static int maxChannel(int[] paramArrayOfInt)
  {
    return Math.max(Math.max(paramArrayOfInt[0], paramArrayOfInt[1]), 
      paramArrayOfInt[2]);
  }
  
  private static int minChannel(int[] paramArrayOfInt)
  {
    return Math.min(Math.min(paramArrayOfInt[0], paramArrayOfInt[1]), 
      paramArrayOfInt[2]);
  }
  
  /**
   * Separable dispatch with the source channel first; normal mode and any unmatched code return
   * the source channel unchanged.
   */
  private static int blendChannel(byte paramByte, int paramInt1, int paramInt2)
  {
    switch (paramByte)
    {
    case 0: 
      return paramInt1;
    case 1: 
      return multiplyChannel(paramInt1, paramInt2);
    case 2: 
      return screenChannel(paramInt1, paramInt2);
    case 3: 
      return overlayChannel(paramInt1, paramInt2);
    case 4: 
      return darkenChannel(paramInt1, paramInt2);
    case 5: 
      return lightenChannel(paramInt1, paramInt2);
    case 6: 
      return colorDodgeChannel(paramInt1, paramInt2);
    case 7: 
      return colorBurnChannel(paramInt1, paramInt2);
    case 8: 
      return hardLightChannel(paramInt1, paramInt2);
    case 9: 
      return softLightChannel(paramInt1, paramInt2);
    case 10: 
      return differenceChannel(paramInt1, paramInt2);
    case 11: 
      return exclusionChannel(paramInt1, paramInt2);
    }
    return paramInt1;
  }
  
  /**
   * Writes only indices 0 to 2 of the output and leaves alpha to the caller.
   */
  private static void blendPixel(byte paramByte, int[] paramArrayOfInt1, int[] paramArrayOfInt2, int[] paramArrayOfInt3)
  {
    if (isSeparable(paramByte))
    {
      paramArrayOfInt3[0] = blendChannel(paramByte, paramArrayOfInt1[0], paramArrayOfInt2[0]);
      paramArrayOfInt3[1] = blendChannel(paramByte, paramArrayOfInt1[1], paramArrayOfInt2[1]);
      paramArrayOfInt3[2] = blendChannel(paramByte, paramArrayOfInt1[2], paramArrayOfInt2[2]);
    }
    else
    {
      switch (paramByte)
      {
      case 12: 
        blendHue(paramArrayOfInt1, paramArrayOfInt2, paramArrayOfInt3);
        break;
      case 13: 
        blendSaturation(paramArrayOfInt1, paramArrayOfInt2, paramArrayOfInt3);
        break;
      case 14: 
        blendColor(paramArrayOfInt1, paramArrayOfInt2, paramArrayOfInt3);
        break;
      case 15: 
        blendLuminosity(paramArrayOfInt1, paramArrayOfInt2, paramArrayOfInt3);
        break;
      }
    }
  }
  
  /**
   * Channel 0 goes to the top byte and channel 3 to the low byte; each is expected within 0 to
   * 255, as unpackArgb recovers them by masking single bytes.
   */
  private static int packArgb(int[] paramArrayOfInt)
  {
    return paramArrayOfInt[0] << 24 | paramArrayOfInt[1] << 16 | paramArrayOfInt[2] << 8 | 
      paramArrayOfInt[3];
  }
  
  private static void unpackArgb(int paramInt, int[] paramArrayOfInt)
  {
    paramArrayOfInt[0] = (paramInt >> 24 & 0xFF);
    paramArrayOfInt[1] = (paramInt >> 16 & 0xFF);
    paramArrayOfInt[2] = (paramInt >> 8 & 0xFF);
    paramArrayOfInt[3] = (paramInt & 0xFF);
  }
  
  // A transparency group stacked on a parent stage; caches per-pixel backdrop, result and alpha
  private class BlendLayer
    extends BlendCompositeContext.BlendStage
  {
    /**
     * When set, the group starts transparent instead of from a copy of its backdrop, and its
     * colour is copied out directly rather than going through mixCoverage.
     */
    private boolean knockout;
    
    /**
     * Selects blendAgainstBackdrop and makes the content alpha the union of the backdrop alpha
     * with only the current source alpha.
     */
    private boolean useBackdropAlpha;
    
    /**
     * When set, the result is mixed over the backdrop by group coverage and passed on as opaque.
     */
    private boolean blendWithBackdrop;
    
    /**
     * Backdrop per root-raster pixel, taken on first read and kept for the layer's lifetime.
     */
    private PixelCache sourceCache;
    
    /**
     * The group's own accumulated colour and alpha per pixel, packed by packArgb.
     */
    private PixelCache resultCache;
    
    /**
     * Accumulated source coverage of the group per pixel, joined by screenBlendChannel across
     * compose calls.
     */
    private PixelCache alphaCache;
    
    /**
     * Stage this layer composites into; null makes the layer read backdrops from the root source
     * raster and write straight to compose's output.
     */
    private BlendCompositeContext.BlendStage parent;
    
    /**
     * Layer pushed on top of this one; only pushLayer sets it to a non-null value and always to a
     * BlendLayer, which fetchPixel relies on when casting.
     */
    private BlendCompositeContext.BlendStage next;
    
    /**
     * Scratch arrays reused for every pixel; backdropPixel is also handed to the parent as its
     * backdrop.
     */
    private int[] layerPixel;
    
    private int[] backdropPixel;
    
    private int[] layerResult;
    
    private BlendLayer(boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3, BlendCompositeContext.BlendStage paramBlendStage)
    {
      super();
      
      knockout = false;
      useBackdropAlpha = false;
      blendWithBackdrop = false;
      
      parent = null;
      next = null;
      
      layerPixel = new int[4];
      backdropPixel = new int[4];
      layerResult = new int[4];
      
      knockout = paramBoolean1;
      useBackdropAlpha = paramBoolean2;
      blendWithBackdrop = paramBoolean3;
      parent = paramBlendStage;
    }
    
    @Override
    protected BlendCompositeContext.BlendStage getParent()
    {
      return parent;
    }
    
    @Override
    protected void setNext(BlendCompositeContext.BlendStage paramBlendStage)
    {
      next = paramBlendStage;
    }
    
    @Override
    protected boolean needsBlend()
    {
      return true;
    }
    
    /**
     * Gives the layer's current content at a root-raster pixel. With the flag set and a child
     * pushed, it returns the child's backdrop snapshot instead. Otherwise it uses the result
     * cache, filled on first access with transparent black under knockout or with a copy of the
     * backdrop.
     */
    @Override
    protected void fetchPixel(int paramInt1, int paramInt2, int[] paramArrayOfInt, boolean paramBoolean)
    {
      if ((paramBoolean) && (next != null))
      {
        ((BlendLayer)next).fetchCachedPixel(paramInt1, paramInt2, paramArrayOfInt);
      }
      else
      {
        ensureCaches();
        
        long l = resultCache.get(paramInt1, paramInt2);
        // A cache result of Long.MAX_VALUE is treated as an empty entry.
        if (l != Long.MAX_VALUE)
        {
          unpackArgb((int)l, paramArrayOfInt);
        }
        else
        {
          if (knockout)
          {
            paramArrayOfInt[3] = (paramArrayOfInt[2] = paramArrayOfInt[1] = paramArrayOfInt[0] = 0);
          }
          else
          {
            fetchCachedPixel(paramInt1, paramInt2, paramArrayOfInt);
          }
          resultCache.put(paramInt1, paramInt2, packArgb(paramArrayOfInt));
        }
      }
    }
    
    /**
     * Backdrop of this layer: the root raster pixel when there is no parent, else the parent's
     * current content. It is cached on first access, so later changes below this layer don't show
     * through.
     */
    private void fetchCachedPixel(int paramInt1, int paramInt2, int[] paramArrayOfInt)
    {
      ensureCaches();
      
      long l = sourceCache.get(paramInt1, paramInt2);
      if (l != Long.MAX_VALUE)
      {
        unpackArgb((int)l, paramArrayOfInt);
      }
      else
      {
        if (parent == null) {
          getSourceRaster().getPixel(paramInt1, paramInt2, paramArrayOfInt);
        } else {
          // false keeps the parent from following its next link, which points back to this layer.
          parent.fetchPixel(paramInt1, paramInt2, paramArrayOfInt, false);
        }
        sourceCache.put(paramInt1, paramInt2, packArgb(paramArrayOfInt));
      }
    }
    
    @Override
    protected int getWidth()
    {
      return parent == null ? 
        getSourceRaster().getWidth() : parent.getWidth();
    }
    
    @Override
    protected int getHeight()
    {
      return parent == null ? 
        getSourceRaster().getHeight() : parent.getHeight();
    }
    
    /**
     * The backdrop argument isn't read; the layer uses its own cached backdrop and content. First
     * it computes this source's alpha and updates the group coverage. It then blends the source
     * into the layer content, caches it and derives the colour to pass on, which goes to the
     * parent with the backdrop snapshot.
     */
    @Override
    protected void composePixel(int paramInt1, int paramInt2, int[] paramArrayOfInt1, int[] paramArrayOfInt2, int[] paramArrayOfInt3, boolean paramBoolean)
    {
      if (opacity == 0) {
        return;
      }
      ensureCaches();
      
      int[] arrayOfInt1 = backdropPixel;
      fetchCachedPixel(paramInt1, paramInt2, arrayOfInt1);
      
      int[] arrayOfInt2 = layerPixel;
      fetchPixel(paramInt1, paramInt2, arrayOfInt2, paramBoolean);
      
      // Source alpha times opacity, and times the soft mask value when one is set: alpha 255 at
      // opacity 128 gives 128.
      int i = mask == null ? paramArrayOfInt1[3] * 
        opacity / 255 : (int)(
        mask.getValue(paramInt1, paramInt2) * paramArrayOfInt1[3] * 
        opacity / 255.0D);
      
      long l = alphaCache.get(paramInt1, paramInt2);
      // Group coverage so far joined with this source: 128 on top of an earlier 128 gives 192.
      int j = screenBlendChannel(l == Long.MAX_VALUE ? 0 : (int)l, i);
      
      // Alpha of the layer content after this pixel: the backdrop alpha joined with either this
      // source alone or the whole group coverage.
      int k = screenBlendChannel(arrayOfInt1[3], 
        useBackdropAlpha ? i : j);
      
      alphaCache.put(paramInt1, paramInt2, j);
      
      int[] arrayOfInt3 = paramArrayOfInt3;
      // With a parent, the result goes to the scratch array and the parent writes the caller's
      // output; without one, it goes straight to the output.
      if (parent != null) {
        arrayOfInt3 = layerResult;
      }
      if (useBackdropAlpha) {
        blendAgainstBackdrop(blendMode, i, k, arrayOfInt1, arrayOfInt2, paramArrayOfInt1);
      } else {
        blendSourceChannels(blendMode, i, k, arrayOfInt2, paramArrayOfInt1);
      }
      // Set after the blend because blendSourceChannels reads the previous content alpha from
      // index 3.
      arrayOfInt2[3] = k;
      resultCache.put(paramInt1, paramInt2, packArgb(arrayOfInt2));
      if (!knockout) {
        // Removes the backdrop's share from the composited content in proportion to group
        // coverage; see scaleAlpha.
        mixCoverage(j, arrayOfInt2, arrayOfInt1, arrayOfInt3);
      } else {
        System.arraycopy(arrayOfInt2, 0, arrayOfInt3, 0, 3);
      }
      if (blendWithBackdrop)
      {
        // Interpolates from backdrop to result by group coverage: j = 128 with backdrop 0 and
        // result 255 gives 128*255/255 = 128.
        arrayOfInt3[0] = (((255 - j) * arrayOfInt1[0] + j * arrayOfInt3[
          0]) / 255);
        arrayOfInt3[1] = (((255 - j) * arrayOfInt1[1] + j * arrayOfInt3[
          1]) / 255);
        arrayOfInt3[2] = (((255 - j) * arrayOfInt1[2] + j * arrayOfInt3[
          2]) / 255);
        arrayOfInt3[3] = 255;
      }
      else
      {
        arrayOfInt3[3] = j;
      }
      if (parent != null) {
        // backdropPixel is this layer's snapshot of the parent's content, so the parent blends the
        // group result over what lay below the group.
        parent.composePixel(paramInt1, paramInt2, arrayOfInt3, 
          backdropPixel, paramArrayOfInt3, true);
      }
    }
    
    /**
     * Blends the source (second array) over the layer content (first array) in place. Each channel
     * becomes ((k - i)·Cl + i·((1 - al)·Cs + al·B))/k in 0 to 255 units, with al the content's
     * previous alpha. A result alpha k of 0 skips the blend and the zero divisor in mixChannel.
     */
    private void blendSourceChannels(byte paramByte, int paramInt1, int paramInt2, int[] paramArrayOfInt1, int[] paramArrayOfInt2)
    {
      if (paramInt2 <= 0) {
        return;
      }
      int[] arrayOfInt = new int[3];
      
      BlendCompositeContext.blendPixel(paramByte, paramArrayOfInt2, paramArrayOfInt1, arrayOfInt);
      
      paramArrayOfInt1[0] = mixChannel(paramInt2, paramInt1, paramArrayOfInt1[3], paramArrayOfInt2[0], 
        paramArrayOfInt1[0], arrayOfInt[0]);
      paramArrayOfInt1[1] = mixChannel(paramInt2, paramInt1, paramArrayOfInt1[3], paramArrayOfInt2[1], 
        paramArrayOfInt1[1], arrayOfInt[1]);
      paramArrayOfInt1[2] = mixChannel(paramInt2, paramInt1, paramArrayOfInt1[3], paramArrayOfInt2[2], 
        paramArrayOfInt1[2], arrayOfInt[2]);
    }
    
    /**
     * Rebuilds the layer content from the backdrop and the current source. The blend colour comes
     * from the source against the layer content, while the mix weights use the backdrop alpha and
     * colour. A zero result alpha returns early, so the divisor in compositeChannelAlt is never
     * zero.
     */
    private void blendAgainstBackdrop(byte paramByte, int paramInt1, int paramInt2, int[] paramArrayOfInt1, int[] paramArrayOfInt2, int[] paramArrayOfInt3)
    {
      if (paramInt2 <= 0) {
        return;
      }
      int[] arrayOfInt = new int[3];
      
      BlendCompositeContext.blendPixel(paramByte, paramArrayOfInt3, paramArrayOfInt2, arrayOfInt);
      
      paramArrayOfInt2[0] = compositeChannelAlt(paramInt2, paramInt1, 
        paramArrayOfInt1[3], paramArrayOfInt3[0], paramArrayOfInt1[0], 
        arrayOfInt[0]);
      paramArrayOfInt2[1] = compositeChannelAlt(paramInt2, paramInt1, 
        paramArrayOfInt1[3], paramArrayOfInt3[1], paramArrayOfInt1[1], 
        arrayOfInt[1]);
      paramArrayOfInt2[2] = compositeChannelAlt(paramInt2, paramInt1, 
        paramArrayOfInt1[3], paramArrayOfInt3[2], paramArrayOfInt1[2], 
        arrayOfInt[2]);
    }
    
    /**
     * Writes only when group coverage is positive, and otherwise leaves the output as it was.
     */
    private void mixCoverage(int paramInt, int[] paramArrayOfInt1, int[] paramArrayOfInt2, int[] paramArrayOfInt3)
    {
      if (paramInt <= 0) {
        return;
      }
      paramArrayOfInt3[0] = scaleAlpha(paramArrayOfInt1[0], 
        paramArrayOfInt2[0], paramArrayOfInt2[3], paramInt);
      paramArrayOfInt3[1] = scaleAlpha(paramArrayOfInt1[1], 
        paramArrayOfInt2[1], paramArrayOfInt2[3], paramInt);
      paramArrayOfInt3[2] = scaleAlpha(paramArrayOfInt1[2], 
        paramArrayOfInt2[2], paramArrayOfInt2[3], paramInt);
    }
    
    /**
     * With source and result alpha both 255 and content alpha 255, the expression reduces to the
     * blend colour B.
     */
    private int mixChannel(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6)
    {
      return (255 * (paramInt1 - paramInt2) * paramInt5 + paramInt2 * ((255 - paramInt3) * paramInt4 + paramInt3 * paramInt6)) / (255 * paramInt1);
    }
    
    /**
     * With backdrop alpha 0 and source and result alpha 255, this returns the source channel.
     */
    private int compositeChannelAlt(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6)
    {
      return ((255 - paramInt2) * paramInt3 * paramInt5 + (255 - paramInt3) * paramInt2 * paramInt4 + paramInt3 * paramInt2 * paramInt6) / (255 * paramInt1);
    }
    
    /**
     * Returns c + (c - cb)·ab·(255 - a)/(255·a), with c the content channel, cb and ab the
     * backdrop channel and alpha, and a the group coverage. Full coverage (a = 255) or a
     * transparent backdrop leaves c unchanged.
     */
    private int scaleAlpha(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
    {
      if (paramInt3 <= 0) {
        return paramInt1;
      }
      return paramInt1 + (
        paramInt1 - paramInt2) * (255 * paramInt3 - 
        paramInt3 * paramInt4) / (255 * paramInt4);
    }
    
    /**
     * Creates all three caches together, sized to the root source raster, so testing sourceCache
     * alone is enough; compose has to set the source raster before the first call.
     */
    void ensureCaches()
    {
      if (sourceCache == null)
      {
        int i = getWidth();
        int j = getHeight();
        
        sourceCache = new PixelCache(i, j);
        resultCache = new PixelCache(i, j);
        alphaCache = new PixelCache(i, j);
      }
    }
  }
  
  // Base stage blending directly onto the source raster
  private class BlendStage
  {
    /**
     * One of the mode codes above; 0 by default.
     */
    protected byte blendMode;
    
    /**
     * From 0 to 255; a stage at 0 composites nothing.
     */
    protected int opacity;
    
    /**
     * Optional soft mask whose value multiplies source alpha per root-raster pixel.
     */
    protected SoftMask mask;
    
    private BlendStage()
    {
      blendMode = 0;
      opacity = 255;
    }
    
    private void configure(byte paramByte1, byte paramByte2, SoftMask paramSoftMask)
    {
      blendMode = paramByte1;
      opacity = (0xFF & paramByte2);
      mask = paramSoftMask;
    }
    
    /**
     * Opacity 0 doesn't count, since composePixel then leaves pixels untouched anyway.
     */
    protected boolean needsBlend()
    {
      return (blendMode != 0) || ((opacity > 0) && (opacity < 255)) || (mask != null);
    }
    
    protected BlendCompositeContext.BlendStage getParent()
    {
      return null;
    }
    
    protected void setNext(BlendCompositeContext.BlendStage paramBlendStage) {}
    
    protected void fetchPixel(int paramInt1, int paramInt2, int[] paramArrayOfInt, boolean paramBoolean)
    {
      getSourceRaster().getPixel(paramInt1, paramInt2, paramArrayOfInt);
    }
    
    protected int getWidth()
    {
      return getSourceRaster().getWidth();
    }
    
    protected int getHeight()
    {
      return getSourceRaster().getHeight();
    }
    
    /**
     * The flag is ignored here. Result alpha is the union of scaled source alpha and backdrop
     * alpha: source 128 over an opaque backdrop gives 255.
     */
    protected void composePixel(int paramInt1, int paramInt2, int[] paramArrayOfInt1, int[] paramArrayOfInt2, int[] paramArrayOfInt3, boolean paramBoolean)
    {
      if (opacity <= 0) {
        return;
      }
      int i = mask == null ? paramArrayOfInt1[3] * 
        opacity / 255 : (int)(
        mask.getValue(paramInt1, paramInt2) * paramArrayOfInt1[3] * 
        opacity / 255.0D);
      
      int j = screenBlendChannel(i, paramArrayOfInt2[3]);
      
      blendPixel(blendMode, j, i, paramArrayOfInt1, paramArrayOfInt2, paramArrayOfInt3);
    }
    
    /**
     * paramInt1 is the result alpha and paramInt2 the scaled source alpha.
     */
    private void blendPixel(byte paramByte, int paramInt1, int paramInt2, int[] paramArrayOfInt1, int[] paramArrayOfInt2, int[] paramArrayOfInt3)
    {
      int[] arrayOfInt = new int[3];
      
      BlendCompositeContext.blendPixel(paramByte, paramArrayOfInt1, paramArrayOfInt2, arrayOfInt);
      // A zero result alpha leaves the colour channels as they were and only sets alpha to 0,
      // avoiding the division in compositeChannel.
      if (paramInt1 != 0)
      {
        paramArrayOfInt3[0] = compositeChannel(paramInt1, paramArrayOfInt1[0], paramArrayOfInt2[0], paramInt2, 
          paramArrayOfInt2[3], arrayOfInt[0]);
        paramArrayOfInt3[1] = compositeChannel(paramInt1, paramArrayOfInt1[1], paramArrayOfInt2[1], paramInt2, 
          paramArrayOfInt2[3], arrayOfInt[1]);
        paramArrayOfInt3[2] = compositeChannel(paramInt1, paramArrayOfInt1[2], paramArrayOfInt2[2], paramInt2, 
          paramArrayOfInt2[3], arrayOfInt[2]);
      }
      // Alpha is written last because compose passes the same array as backdrop and output, and
      // the backdrop alpha is read for every colour channel.
      paramArrayOfInt3[3] = paramInt1;
    }
    
    /**
     * Computes (ab·(255 - as)·Cb + (255 - ab)·as·Cs + ab·as·B)/(255·ar). For example, normal mode
     * with source 255 at alpha 128 over an opaque backdrop of 0 gives (0 + 0 +
     * 255·128·255)/(255·255) = 128.
     */
    private int compositeChannel(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6)
    {
      return (paramInt5 * (255 - paramInt4) * paramInt3 + (255 - paramInt5) * paramInt4 * paramInt2 + paramInt5 * paramInt4 * paramInt6) / (255 * paramInt1);
    }
  }
}
