/*
 * Flag bit constants, plus the length RenderState uses for its default palette.
 */
package com.melsanor.cmf;

public interface RenderFlags {
	
	int FLAG_BASE = 0x1;
	int FLAG_EXTENDED = 0x2;
	int FLAG_COMPAT = 0x2;
	int FLAG_WIDE = 0x4;
	int PALETTE_SIZE = 0x100;

}
