package com.melsanor.core;

/**
 * Options of a conversion of a 3D model: flags and the entities to convert.
 */
public class ConvertOptions3D extends ConvertOptions
{
	static final long serialVersionUID = -2384066155785893725L;

	/** convert from the streamed metafile instead of the original file */
	public static final int CONVERT_FROM_METAFILE = 0x01;
	/** orient all triangles positively */
	public static final int POSITIVE_TRIANGULATION = 0x02;

	/**
	 * A bit set of the constants above, combined with |: 0x03 sets both, 0 neither.
	 */
	private int flags;
	private int[] selectedEntities;

	public int getFlags() { return flags; }
	public void setFlags(int flags) { this.flags = flags; }

	/** @return the IDs of the entities to convert, null for all */
	public int[] getSelectedEntities() { return selectedEntities; }
	public void setSelectedEntities(int[] ids) { this.selectedEntities = ids; }
}
