package com.melsanor.meta.emf.records;

/**
 * Base of the block-transfer records (BitBlt, MaskBlt, SetDIBitsToDevice): bitmap records whose
 * destination extent is also the source extent unless the record gives one.
 */
public abstract class BitBltRecordBase extends EmfBitmapRecord
{
	/**
	 * The scratch buffers supply the record bounds rectangle used by EmfBitmapRecord.
	 */
	protected BitBltRecordBase(ScratchBuffers scratch)
	{
		super(scratch);
	}
}
