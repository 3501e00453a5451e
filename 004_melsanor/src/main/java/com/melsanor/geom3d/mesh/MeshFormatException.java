/*
 * Checked IOException subtype raised for malformed mesh data in a stream.
 */
package com.melsanor.geom3d.mesh;

import java.io.IOException;

class MeshFormatException extends IOException {

	public MeshFormatException(String paramString) {
		super(paramString);
	}
}
