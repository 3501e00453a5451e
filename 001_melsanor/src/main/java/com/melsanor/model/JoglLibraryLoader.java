/*
 * Supplies the bytes of a named OpenGL library by asking the server control, reached through the
 * streaming loader's bean, with the name and path; the other two arguments are empty strings.
 */
package com.melsanor.model;

import com.melsanor.util.DataLoader;
import com.melsanor.util.Messages;

class JoglLibraryLoader implements DataLoader {
	private final Streaming3DLoader loader;
	private final String libraryName;
	private final String libraryPath;

	JoglLibraryLoader(final Streaming3DLoader loader, final String libraryName, final String libraryPath) {
		this.loader = loader;
		this.libraryName = libraryName;
		this.libraryPath = libraryPath;
	}
	
	public byte[] load() {
		try {
			return loader.getVueBean().getServerControl().fileGetOpenGLLibrary(libraryName, "", libraryPath, "");
		} catch (final Exception e) {
			// Any failure is logged and reported as a null result.
			Messages.error("Unable to doanload JOGL library", e);
			return null;
		}
	}
}
