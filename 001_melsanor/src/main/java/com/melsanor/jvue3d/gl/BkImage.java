package com.melsanor.jvue3d.gl;

/**
 * Used by BackgroundRenderer to render background images.
 *
 *
 */
class BkImage
{
    // Various stretch modes
    final static int MODE_PLAIN            = 0;
    /**
     * MODE_PLAIN (0) means draw at the texture's own size; every other value makes isScaled()
     * true.
     */
    final static int MODE_UNIFORM          = 1;
    final static int MODE_UNIFORM_TO_FILL  = 2;
    final static int MODE_FILL             = 3;
      
    /**
     * The path to the background image.
     */
    String imagePath;
    
    /**
     * Specifies how the image will be aligned with the view.
     */
    String alignment;
   
    /**
     * Describes how to scale the image.
     */
    int scaleMode;
   
    /**
     * A TextureData instance that contains the actual image data.
     */
    TextureData texture;
    
    /**
     * The owner is the BackgroundRenderer instance that created this instance.
     */
    private final BackgroundRenderer owner;
    
    /**
     * Create an instance from an image path, alignment, and
     * scale mode.
     */
    BkImage(BackgroundRenderer owner, 
               String imagePath,
               String alignString,
               int scaleMode)
    {
        // Stored but not used by any method here.
        this.owner = owner;
        this.imagePath = imagePath;
        this.alignment = alignString;
        this.scaleMode = scaleMode;
    }
    
    /**
     * Sets the TextureData instance used to render the image.
     *
     * @param texture the texture data
     */
    void setTexture(TextureData texture)
    {
        this.texture = texture;
    }
    
    /**
     * Gets the TextureData instance used to render the image.
     *
     * @return the texture data
     */
    TextureData getTexture()
    {
        return texture;
    }
    
    /**
     * Gets the image path to the background image.
     *
     * @return the image path
     */
    String getImagePath()
    {
        return imagePath;
    }
    
    /**
     * Gets the alignment for the image.
     *
     * @return the alignment
     */
    String getAlignment()
    {
        return alignment;
    }
    
    /**
     * Determines if the image will be scaled.
     *
     * @return true if the image will be scaled
     */
    boolean isScaled()
    {
        return scaleMode != MODE_PLAIN;
    }
    
    /**
     * Gets the scale mode.
     *
     * @return the scale mode
     */
    int getScaleMode()
    {
        return scaleMode;
    }
    
  
}
