package com.melsanor.vuebean;

/**
 * Identifiers for the various dynamic rendering types supported.
 */
public interface RenderTypes {
	/** Automatic rendering mode type */
	public static final int TYPE_AUTO = 0;
	/** Metafile rendering mode type */
	public static final int TYPE_METAFILE = 1;
	/** Tiled rendering mode type */
	public static final int TYPE_TILED = 2;
	/** Bitmap rendering mode type */
	public static final int TYPE_BITMAP = 3;
	/** Native rendering mode type */
	public static final int TYPE_NATIVE = 4;
}
