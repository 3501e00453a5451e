package com.melsanor.meta.emf.records;

/**
 * EMR_SELECTPALETTE: selects the palette with the given handle.
 */
public class SelectPaletteRecord extends EmfObjectHandleRecord
{
	/**
	 * Reads the handle through EmfObjectHandleRecord; only the visitor callback and the name
	 * differ.
	 */
	@Override
	public void accept(EmfRecordVisitor visitor) throws InterruptedException
	{
		visitor.visit(this);
	}

	@Override
	public String toString()
	{
		return "EMF SelectPalette: 0x" + Integer.toHexString(getObjectHandle());
	}
}
