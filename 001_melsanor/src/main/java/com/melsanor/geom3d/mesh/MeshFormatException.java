/*
 * An IOException subtype that carries nothing but a message string.
 */
package com.melsanor.geom3d.mesh;

import java.io.IOException;

class MeshFormatException extends IOException {
  public MeshFormatException(String s) {
    super(s);
  }
}
