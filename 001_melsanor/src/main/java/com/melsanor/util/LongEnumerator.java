/*
 * Iterator over primitive long values; next throws once no values remain.
 */
package com.melsanor.util;

import java.util.NoSuchElementException;

public abstract interface LongEnumerator
{
  public abstract boolean hasNext();
  
  public abstract long next()
    throws NoSuchElementException;
}
