package com.melsanor.jvue3d.gl;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

/**
 * Loads image data to be used for texture map information in OpenGL
 * contexts. Produces a buffer of 24-bit RGB or 32-bit RGBa data that
 * can be uploaded to a GL context, depending on the image source.
 */
public class ImageLoader {
  /**
   * Create a wrapper for texture data from a Java image.
   * @param image java image source.
   * @return the TextureData created from this source.
   */
  public static TextureData toTextureData(BufferedImage image) {
    int width = image.getWidth();
    int height = image.getHeight();
    // Width and height are raised to powers of two, for example 300 by 100 becomes 512 by 128, and
    // the image is scaled to fit.
    int texWidth = nextPowerOfTwo(width);
    int texHeight = nextPowerOfTwo(height);
    if ((texWidth != width) || (texHeight != height)) {
      image = resize(image, texWidth, texHeight);
    }

    int type;
    int size;
    if (image.getColorModel().hasAlpha()) {
      type = TextureData.TYPE_RGBA;
      // Four bytes per pixel with alpha, three without; the loop below writes exactly that many.
      size = image.getWidth() * image.getHeight()*4;
    } else {
      type = TextureData.TYPE_RGB;
      size = image.getWidth() * image.getHeight()*3;
    }

    // Read data from the raster into nio format.
    ByteBuffer buffer = ByteBuffer.allocateDirect(size);
    // note the inversion, for "proper" top/bottom orientation.
    for (int j = image.getHeight()-1; j >=0; j --) {
      for (int i = 0; i < image.getWidth(); i++) {
        int pixel = image.getRGB(i,j);
        buffer.put((byte)((pixel>>16)&0xff));
        buffer.put((byte)((pixel>>8)&0xff));
        buffer.put((byte)((pixel)&0xff));

        if (type == TextureData.TYPE_RGBA) {
          // getRGB gives ARGB, so alpha from the top byte is written last, giving RGBA order.
          buffer.put((byte)((pixel>>24)&0xff));
        }
      }
    }
    // The puts moved the position to the end; GL reads from the current position.
    buffer.rewind(); // rewind buffer to position 0: important for GL context usage
    TextureData textureData = new TextureData(buffer, image.getWidth(), image.getHeight(), type);

    // save the size of the original source. The rest are padding.
    textureData.setDisplayWidth(width);
    textureData.setDisplayHeight(height);
    return textureData;
  }


  /**
   * Load an image asset as texture data
   * @param resourceName name of the resource to load.
   * @return texture data loaded and ready for upload to GL context.
   * @throws IOException a resource with the specified name was not found
   */
  public static TextureData loadTexture(String resourceName) throws IOException {
    InputStream in = openResource(resourceName);
    BufferedImage img = ImageIO.read(in);
    TextureData textureData = null;
    // ImageIO.read returns null for an unrecognized format, so null is returned rather than
    // thrown.
    if (img != null) {
      textureData = toTextureData(img);
    }
    return textureData;
  }

  /**
   * Load the image resource as texture data. Image format is specified 
   * by the input stream.
   * @param in input stream expressing the resource to load.
   * @return texture data loaded and ready for upload to GL context.
   * @throws IOException a resource with the specified name was not found
   */
  public static TextureData loadTexture(InputStream in) throws IOException {
    BufferedImage img = ImageIO.read(in);
    // Unlike the other overload, an unreadable format reaches toTextureData as null and fails
    // there.
    return toTextureData(img);
  }


  private static InputStream openResource(String resourceName) throws IOException {
    InputStream in = ImageLoader.class.getResourceAsStream(resourceName);
    if (in == null) {
      // fall back to opening it as a file
      in = new BufferedInputStream(new FileInputStream(resourceName));
    }
    return in;
  }
  
  private static BufferedImage resize(BufferedImage image, int width, int height) {
    AffineTransform transform = new AffineTransform();
    transform.scale(((double)width)/image.getWidth(), ((double)height)/image.getHeight());
    AffineTransformOp xformOp =
      new AffineTransformOp(transform, AffineTransformOp.TYPE_BILINEAR);
    return xformOp.filter(image, null);
  }

  private static int nextPowerOfTwo(int size) {
    // The result is never below 2: sizes 0, 1 and 2 all give 2, and 3 gives 4.
    int pow = 2;
    while (pow < size) {
      pow = pow<<1;
    }
    return pow;
  }
}
