package com.melsanor.meta.emf.records;

/**
 * A record of a type that is not drawn: nothing is read (the player skips its data) and no
 * visitor is called.
 */
final class IgnoredRecord extends NoOpRecord
{
	/**
	 * Calls no visitor, which is why EmfRecordVisitor has no overload for this class.
	 */
	@Override
	public void accept(EmfRecordVisitor visitor)
	{
	}

	@Override
	public String toString()
	{
		return "EMF record (ignored)";
	}
}
