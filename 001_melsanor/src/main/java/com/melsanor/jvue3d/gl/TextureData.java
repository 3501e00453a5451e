/*
 * Holds a texture's pixel buffer with its size, pixel format and the display size of the source
 * image, and uploads it into a GL texture object. The first upload generates the texture name;
 * later uploads reuse that name and replace its contents.
 */
package com.melsanor.jvue3d.gl;

import java.nio.Buffer;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

/**
 * Wrapper for data used by openGL textures, such as textures
 * generated from image sources.
 */
class TextureData {
  private GLU glu = new GLU();
 
  public static final int TYPE_RGB  = 0;
  public static final int TYPE_RGBA = 1;

  private int type;
  private Buffer buffer;
  private int width;
  private int height;
  private int displayWidth;
  private int displayHeight;
  /**
   * 0 marks that no texture name has been generated yet.
   */
  private int textureId = 0;

  public TextureData(Buffer buffer, int width, int height, int type) {
    this.buffer = buffer;
    this.width = width;
    this.height = height;
    this.type = type;
    // Display size defaults to the full size; the loader narrows it when the image was resized up
    // to a power of two.
    this.displayWidth = width;
    this.displayHeight = height;
  }

  public int getType() {
    return type;
  }
  public int getHeight() {
    return height;
  }
  public int getWidth() {
    return width;
  }
  public int getDisplayWidth() {
    return displayWidth;
  }
  public int getDisplayHeight() {
    return displayHeight;
  }
  void setDisplayWidth(int w) {
    displayWidth = w;
  }
  void setDisplayHeight(int h) {
    displayHeight = h;
  }
  public Buffer getBuffer() {
    return buffer;
  }
  public int getTextureId() {
    return textureId;
  }

  public int upload(GL gl, boolean useMipMaps) {
    if (textureId == 0) {
      int[] id = new int[1];
      gl.glGenTextures(1,id, 0);
      textureId = id[0];
    }
    // Rows are tightly packed, so alignment 1 is required: an RGB row 2 pixels wide is 6 bytes,
    // which the default 4-byte alignment would read as 8.
    gl.glPixelStorei(GL.GL_UNPACK_ALIGNMENT, 1);
    gl.glBindTexture(GL.GL_TEXTURE_2D, textureId);
    gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_REPEAT);
    gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_REPEAT);

    if (useMipMaps) {
      switch(type) {
       case (TYPE_RGB) :
         // Mipmapped upload builds every reduced level from the buffer so the minifying filter
         // below can pick from them.
         glu.gluBuild2DMipmaps(GL.GL_TEXTURE_2D, GL.GL_RGB8, width, height,
                               GL.GL_RGB, GL.GL_UNSIGNED_BYTE, buffer);
         break;
       case (TYPE_RGBA) :
         glu.gluBuild2DMipmaps(GL.GL_TEXTURE_2D, GL.GL_RGBA, width, height,
                               GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, buffer);
         break;
       default:
         // An unknown type throws only after the texture name is generated and bound.
         throw new RuntimeException("Unknown texture type: "+type);
      }

      // note these paramters must be set after loading texture.
      gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
      gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER,
                         GL.GL_LINEAR_MIPMAP_NEAREST);
      // MODULATE multiplies texel colors by the incoming fragment color, so lighting still shades
      // textured surfaces.
      gl.glTexEnvf(GL.GL_TEXTURE_ENV, GL.GL_TEXTURE_ENV_MODE, GL.GL_MODULATE);

    } else {
      switch(type) {
       case (TYPE_RGB) :
         gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_RGB, width, height,
                         0, GL.GL_RGB, GL.GL_UNSIGNED_BYTE, buffer);

         break;
       case (TYPE_RGBA) :
         gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_RGBA, width, height,
                         0, GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, buffer);
         break;
       default:
         throw new RuntimeException("Unknown texture type: "+type);
      }

      // note these paramters must be set after loading texture.
      gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
      gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
      gl.glTexEnvf(GL.GL_TEXTURE_ENV, GL.GL_TEXTURE_ENV_MODE, GL.GL_MODULATE);
    }
    return textureId;
  }
}
