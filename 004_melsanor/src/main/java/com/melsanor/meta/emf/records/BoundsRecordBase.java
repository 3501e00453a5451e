package com.melsanor.meta.emf.records;

/**
 * Base of the EMF drawing records, which report the bounds of what they draw through
 * {@link #computeBounds}.
 */
public abstract class BoundsRecordBase extends EmfBoundedRecord
{
}
