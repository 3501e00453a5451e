/*
 * Holds an int whose reads and updates all lock the instance, so concurrent inc and dec calls do
 * not lose updates. inc() and dec() re-enter the same monitor through the versions that take an
 * amount.
 */
package com.melsanor.util;

/**
 * An integer value whose accessors are synchronized.
 */
public class SyncInteger
{
    private int value;

    public SyncInteger()
    {
        this(0);
    }

    public SyncInteger(int value)
    {
        this.value = value;
    }

    synchronized public void inc()
    {
        this.inc(1);
    }

    synchronized public void inc(int value)
    {
        // There is no overflow check: Integer.MAX_VALUE plus 1 wraps to Integer.MIN_VALUE.
        this.value += value;
    }

    synchronized public void dec()
    {
        this.dec(1);
    }

    synchronized public void dec(int value)
    {
        this.value -= value;
    }

    synchronized public void setValue(int value)
    {
        this.value = value;
    }

    synchronized public int getValue()
    {
        return this.value;
    }
}
